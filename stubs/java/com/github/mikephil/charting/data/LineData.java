// Stand-in for MPAndroidChart 2.x's LineData (not served here): the x labels and the data sets of
// a LineChart, and the y range over all of them. The value-text settings are only kept.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets = new ArrayList<>();
    private float valueTextSize = 10f;
    private boolean drawValues = true;

    public LineData(List<String> xVals) {
        this.xVals = xVals;
    }

    public void addDataSet(LineDataSet dataSet) { dataSets.add(dataSet); }

    public int getDataSetCount() { return dataSets.size(); }

    public LineDataSet getDataSetByIndex(int index) { return dataSets.get(index); }

    public List<String> getXVals() { return xVals; }

    public void setValueTextSize(float size) { valueTextSize = size; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    /** The smallest (min) or largest y value of all entries, or 0 without entries. */
    public float getYBound(boolean min) {
        float bound = min ? Float.MAX_VALUE : -Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            for (Entry e : set.getYVals()) {
                bound = min ? Math.min(bound, e.getVal()) : Math.max(bound, e.getVal());
            }
        }
        return Math.abs(bound) == Float.MAX_VALUE ? 0f : bound;
    }
}
