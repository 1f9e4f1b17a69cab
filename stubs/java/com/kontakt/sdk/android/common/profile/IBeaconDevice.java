// Stand-in for the Kontakt.io beacon SDK's IBeaconDevice (not served here): one iBeacon in range.
package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

public interface IBeaconDevice {

    UUID getProximityUUID();

    int getMajor();

    int getMinor();
}
