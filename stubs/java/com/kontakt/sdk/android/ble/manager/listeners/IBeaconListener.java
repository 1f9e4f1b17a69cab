// Stand-in for the Kontakt.io beacon SDK's IBeaconListener (not served here): told of each iBeacon
// found in a scanned region.
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

public interface IBeaconListener {

    void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region);
}
