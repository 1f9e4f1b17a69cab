// Stand-in for MPAndroidChart 2.x's YAxis (not served here): label formatter, label count and
// whether the range starts at zero.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {

    private ValueFormatter valueFormatter;
    private boolean startAtZero = true;
    private int labelCount = 6;

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    /** The formatter's text, or the plain value without a formatter. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.valueOf(value);
    }

    public void setStartAtZero(boolean startAtZero) { this.startAtZero = startAtZero; }
    public boolean isStartAtZero() { return startAtZero; }

    /** The chart always draws exactly count labels, evenly from the bottom to the top of the range. */
    public void setLabelCount(int count, boolean force) { labelCount = count; }
    public int getLabelCount() { return labelCount; }
}
