// Stand-in for the Kontakt.io beacon SDK's ScanMode (not served here); kept by the configuration
// only, since there is no radio to tune.
package com.kontakt.sdk.android.ble.configuration.scan;

public enum ScanMode {
    BALANCED
}
