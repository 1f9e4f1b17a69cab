// Stands in for the device: the iBeacons its Bluetooth radio would hear right now. The Kontakt.io
// SDK is not served here and there is no radio, so a run or a test adds and clears beacons here;
// ProximityManager reads this list while it scans.
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BeaconsInRange {

    private static final List<IBeaconDevice> beacons = new CopyOnWriteArrayList<>();

    public static void add(UUID proximityUUID, int major, int minor) {
        beacons.add(new Beacon(proximityUUID, major, minor));
    }

    public static void clear() {
        beacons.clear();
    }

    public static List<IBeaconDevice> get() {
        return new ArrayList<>(beacons);
    }

    private static final class Beacon implements IBeaconDevice {
        private final UUID proximityUUID;
        private final int major;
        private final int minor;

        Beacon(UUID proximityUUID, int major, int minor) {
            this.proximityUUID = proximityUUID;
            this.major = major;
            this.minor = minor;
        }

        @Override
        public UUID getProximityUUID() {
            return proximityUUID;
        }

        @Override
        public int getMajor() {
            return major;
        }

        @Override
        public int getMinor() {
            return minor;
        }

        @Override
        public String toString() {
            return "IBeaconDevice[uuid=" + proximityUUID + ", major=" + major + ", minor=" + minor + "]";
        }
    }
}
