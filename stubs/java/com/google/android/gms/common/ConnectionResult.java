package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not served here). The stand-in client never
 * fails to connect, so this only exists for the OnConnectionFailedListener signature.
 */
public class ConnectionResult {
}
