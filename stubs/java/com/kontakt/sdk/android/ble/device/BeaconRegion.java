// Stand-in for the Kontakt.io beacon SDK's BeaconRegion (not served here): a region matching every
// iBeacon with the given proximity UUID.
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.UUID;

public class BeaconRegion implements IBeaconRegion {

    private final UUID proximity;

    private BeaconRegion(UUID proximity) {
        this.proximity = proximity;
    }

    @Override
    public UUID getProximity() {
        return proximity;
    }

    public static class Builder {
        private UUID proximity;

        public Builder setProximity(UUID proximity) {
            this.proximity = proximity;
            return this;
        }

        public IBeaconRegion build() {
            return new BeaconRegion(proximity);
        }
    }
}
