// Stand-in for the Kontakt.io beacon SDK's SimpleIBeaconListener (not served here): an empty
// IBeaconListener to override.
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

public abstract class SimpleIBeaconListener implements IBeaconListener {

    @Override
    public void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region) {
    }
}
