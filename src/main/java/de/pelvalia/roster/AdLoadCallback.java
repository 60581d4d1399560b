package de.pelvalia.roster;

/**
 * Result callback for the interstitial load started by AdLoader.
 */
class AdLoadCallback extends X0.b_2 {

    final AdLoader adLoader;

    AdLoadCallback(AdLoader adLoader) {
        this.adLoader = adLoader;
    }

    // the ad has been loaded
    @Override
    public void b(Object interstitialAd) {
        showInterstitial((X0.a_2) interstitialAd);
    }

    public void showInterstitial(X0.a_2 interstitialAd) {
        // The ad is kept on the calendar view before it is given the content callback and the
        // activity.
        adLoader.adTimerTask.calendarView.adHelper = interstitialAd;
        adLoader.adTimerTask.calendarView.adHelper.c(adLoader.adTimerTask.contentCallback);
        adLoader.adTimerTask.calendarView.adHelper.e(adLoader.adTimerTask.calendarView);
    }

    // loading failed: drop the ad and take back the view count
    @Override
    public void a(M0.l_2 loadAdError) {
        adLoader.adTimerTask.calendarView.adHelper = null;
        // A stored count of 3 becomes 2; with no stored value the result is -1.
        int countView = adLoader.adTimerTask.prefs.getInt("countViewInterAdmob", 0) - 1;
        adLoader.adTimerTask.editor.putInt("countViewInterAdmob", countView);
        adLoader.adTimerTask.editor.apply();
    }

}
