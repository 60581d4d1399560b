/*
 * Runnable that starts one interstitial load for the calendar activity with the task's ad request,
 * and hands the result to a new AdLoadCallback.
 */
package de.pelvalia.roster;

import com.google.android.gms.ads.interstitial.InterstitialAd;

class AdLoader implements Runnable {

    final AdTimerTask adTimerTask;

    AdLoader(AdTimerTask adTimerTask) {
        this.adTimerTask = adTimerTask;
    }

    @Override
    public void run() {
        InterstitialAd.load(adTimerTask.calendarView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adTimerTask.request, new AdLoadCallback(this));
    }
}
