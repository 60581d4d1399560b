package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad request; the app only passes it on.
 */
public class AdRequest {
}
