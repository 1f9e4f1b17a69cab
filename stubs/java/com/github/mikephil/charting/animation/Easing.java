// Stand-in for MPAndroidChart 2.x's Easing (not served here): names the easing of an animation.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutCirc
    }
}
