/*
 * Receives the result of an interstitial ad load, reaching all shared state through the AdLoader's
 * AdTimerTask. On success it stores the ad on the calendar activity, attaches the shared
 * full-screen callback and shows the ad at once. On failure it clears the stored ad and lowers the
 * saved view counter by one.
 */
package de.pelvalia.roster;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class AdLoadCallback extends InterstitialAdLoadCallback {

    final AdLoader adLoader;

    AdLoadCallback(AdLoader adLoader) {
        this.adLoader = adLoader;
    }

    // the ad has been loaded
    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        showInterstitial(interstitialAd);
    }

    public void showInterstitial(InterstitialAd interstitialAd) {
        adLoader.adTimerTask.calendarView.interstitialAd = interstitialAd;
        // The callback is set before show so that it receives the ad's full-screen events from the
        // start.
        adLoader.adTimerTask.calendarView.interstitialAd.setFullScreenContentCallback(adLoader.adTimerTask.contentCallback);
        adLoader.adTimerTask.calendarView.interstitialAd.show(adLoader.adTimerTask.calendarView);
    }

    // loading failed: drop the ad and take back the view count
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        adLoader.adTimerTask.calendarView.interstitialAd = null;
        // A failed load does not count as a view: a stored 3 becomes 2, and with nothing stored
        // the result is -1.
        int countView = adLoader.adTimerTask.prefs.getInt("countViewInterAdmob", 0) - 1;
        adLoader.adTimerTask.editor.putInt("countViewInterAdmob", countView);
        adLoader.adTimerTask.editor.apply();
    }

}
