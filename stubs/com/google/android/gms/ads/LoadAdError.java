package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads load error; the app only passes it on.
 */
public class LoadAdError {
}
