// Stand-in for MPAndroidChart 2.x's XAxis (not served here). LineChart draws the x labels along
// the bottom, the only position the app uses.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
