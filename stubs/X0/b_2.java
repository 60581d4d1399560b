package X0;

/**
 * Stand-in for the Google Mobile Ads interstitial load callback: b is onAdLoaded, a is
 * onAdFailedToLoad.
 */
public abstract class b_2 {

    public void b(Object interstitialAd) {
    }

    public void a(M0.l_2 loadAdError) {
    }
}
