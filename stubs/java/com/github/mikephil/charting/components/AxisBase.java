// Stand-in for MPAndroidChart 2.x's AxisBase (not served here): what both axes of a LineChart
// keep: shown or not, label colour and grid lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private boolean drawGridLines = true;
    private int gridColor = Color.GRAY;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
}
