// Stand-in for the Kontakt.io beacon SDK's IBeaconRegion (not served here): a proximity UUID to
// scan for.
package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

public interface IBeaconRegion {

    UUID getProximity();
}
