package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker (not served here): keeps the options it was added
 * with. Markers compare by identity, as the fragments key maps by them.
 */
public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
