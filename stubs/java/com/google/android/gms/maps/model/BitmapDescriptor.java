package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' BitmapDescriptor (not served here): the default marker's hue. */
public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
