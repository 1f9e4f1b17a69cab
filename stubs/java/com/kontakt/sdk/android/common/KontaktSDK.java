// Stand-in for the Kontakt.io beacon SDK's KontaktSDK (not served here): remembers the API key;
// ProximityManager refuses to be made before initialize was called, as the real SDK does.
package com.kontakt.sdk.android.common;

public final class KontaktSDK {

    private static String apiKey;

    public static void initialize(String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
