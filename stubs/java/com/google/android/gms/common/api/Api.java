package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (not served here): a token that GoogleApiClient.Builder
 * accepts. Every API is always available in the stand-in.
 */
public class Api {
}
