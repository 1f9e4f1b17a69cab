// Stand-in for MPAndroidChart 2.x's BarEntry (not served here): an Entry, as the app uses it.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
