// Stand-in for the Kontakt.io beacon SDK's ProximityManager (not served here). There is no radio:
// while scanning it checks BeaconsInRange (the device's part) once a second on the main looper and
// reports each iBeacon whose proximity UUID is that of a configured region, once per scan.
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.configuration.scan.ScanMode;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.device.BeaconsInRange;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ProximityManager {

    private static final long CHECK_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Configuration configuration = new Configuration();
    private final Spaces spaces = new Spaces();
    /** Beacons already reported in this scan, as "uuid:major:minor". */
    private final Set<String> reported = new HashSet<>();
    private IBeaconListener iBeaconListener;
    private boolean scanning;

    public ProximityManager(Context context) {
        if (!KontaktSDK.isInitialized()) {
            throw new IllegalStateException("KontaktSDK.initialize(apiKey) must be called first");
        }
    }

    public void setIBeaconListener(IBeaconListener listener) {
        iBeaconListener = listener;
    }

    public Configuration configuration() {
        return configuration;
    }

    public Spaces spaces() {
        return spaces;
    }

    public void connect(final OnServiceReadyListener listener) {
        // No service is bound here: the listener is just called on the main thread at the looper's
        // next turn, while the SDK first binds its scanning service and only then calls
        // onServiceReady.
        handler.post(new Runnable() {
            public void run() {
                listener.onServiceReady();
            }
        });
    }

    public void startScanning() {
        if (scanning) {
            return;
        }
        scanning = true;
        reported.clear();
        handler.post(checkBeacons);
    }

    public void stopScanning() {
        scanning = false;
        handler.removeCallbacks(checkBeacons);
    }

    /** Ends the scan and the connection, including a service-ready call still on its way. */
    public void disconnect() {
        scanning = false;
        handler.removeCallbacksAndMessages(null);
    }

    private final Runnable checkBeacons = new Runnable() {
        public void run() {
            for (IBeaconDevice beacon : BeaconsInRange.get()) {
                // The listener may stop the scan; nothing more is reported after that.
                if (!scanning) {
                    return;
                }
                IBeaconRegion region = spaces.regionOf(beacon);
                String key = beacon.getProximityUUID() + ":" + beacon.getMajor() + ":" + beacon.getMinor();
                if (region != null && reported.add(key) && iBeaconListener != null) {
                    iBeaconListener.onIBeaconDiscovered(beacon, region);
                }
            }
            if (scanning) {
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    /**
     * Both settings are stored but never read, so the check runs every second whatever mode or
     * period is set, while the SDK uses them to tune its Bluetooth scanning.
     */
    public static class Configuration {
        private ScanMode scanMode = ScanMode.BALANCED;
        private ScanPeriod scanPeriod = ScanPeriod.RANGING;

        public Configuration scanMode(ScanMode mode) {
            scanMode = mode;
            return this;
        }

        public Configuration scanPeriod(ScanPeriod period) {
            scanPeriod = period;
            return this;
        }
    }

    public static class Spaces {
        private final Collection<IBeaconRegion> iBeaconRegions = new ArrayList<>();

        public Spaces iBeaconRegions(Collection<IBeaconRegion> regions) {
            iBeaconRegions.clear();
            iBeaconRegions.addAll(regions);
            return this;
        }

        IBeaconRegion regionOf(IBeaconDevice beacon) {
            for (IBeaconRegion region : iBeaconRegions) {
                // Only the proximity UUID is compared; the SDK's regions can also be narrowed by
                // major and minor.
                if (region.getProximity().equals(beacon.getProximityUUID())) {
                    return region;
                }
            }
            return null;
        }
    }
}
