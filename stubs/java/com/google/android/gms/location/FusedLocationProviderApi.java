package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' fused location provider (not served here): reads the
 * platform LocationManager, so whatever sets the device's location (a run, or Robolectric's
 * ShadowLocationManager) drives it.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** The newest last known location over all providers, or null if there is none. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Registers for updates from every provider but the passive one (which repeats the others),
     * on the main looper. Every location a provider reports is passed on: the request's intervals
     * are kept but not applied.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            // One platform listener per provider: the platform keeps one provider per listener.
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            locationManager.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
            client.addLocationListener(platformListener);
        }
    }
}
