// Stand-in for the Kontakt.io beacon SDK's OnServiceReadyListener (not served here): told when the
// scanning service is connected.
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {

    void onServiceReady();
}
