// Stand-in for the Kontakt.io beacon SDK's ScanPeriod (not served here); RANGING is a continuous
// scan, which is what ProximityManager does.
package com.kontakt.sdk.android.ble.configuration;

public enum ScanPeriod {
    RANGING
}
