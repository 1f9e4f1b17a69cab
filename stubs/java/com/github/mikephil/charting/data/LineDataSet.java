// Stand-in for MPAndroidChart 2.x's LineDataSet (not served here): the entries of one line and its
// style. LineChart draws the line (colour, width) and the fill.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {

    private final List<Entry> yVals;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private boolean drawFilled;
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private boolean drawCubic;
    private float cubicIntensity = 0.2f;
    private boolean drawCircles = true;
    private boolean drawHorizontalHighlight = true;
    private float highlightLineWidth = 1f;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<Entry> getYVals() { return yVals; }
    public String getLabel() { return label; }

    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }

    /**
     * Keeps the width as given, unlike MPAndroidChart, which clamps it to 0.2 to 10 and converts
     * it from dp to pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }
    public float getLineWidth() { return lineWidth; }

    public void setDrawFilled(boolean enabled) { drawFilled = enabled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }

    public void setFillColor(int color) { fillColor = color; }
    public int getFillColor() { return fillColor; }

    public void setFillAlpha(int alpha) { fillAlpha = alpha; }
    public int getFillAlpha() { return fillAlpha; }

    // Kept only; the chart draws straight segments, no circles and no highlight.
    public void setDrawCubic(boolean enabled) { drawCubic = enabled; }
    /**
     * Kept unclamped here, while MPAndroidChart limits the intensity to 0.05 to 1.
     */
    public void setCubicIntensity(float intensity) { cubicIntensity = intensity; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { drawHorizontalHighlight = enabled; }
    public void setHighlightLineWidth(float width) { highlightLineWidth = width; }
}
