package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads full-screen content callback; the app only passes it on.
 */
public abstract class FullScreenContentCallback {
}
