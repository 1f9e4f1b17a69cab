package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' BitmapDescriptorFactory (not served here). */
public class BitmapDescriptorFactory {

    /** The default marker pin tinted with a hue in degrees (0 to 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
