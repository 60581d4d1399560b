package de.pelvalia.roster;

/**
 * Posted to the UI thread by AdTimerTask; starts the interstitial load with the task's request.
 */
class AdLoader implements Runnable {

    final AdTimerTask adTimerTask;

    AdLoader(AdTimerTask adTimerTask) {
        this.adTimerTask = adTimerTask;
    }

    @Override
    public void run() {
        X0.a_2.b(adTimerTask.calendarView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adTimerTask.request, new AdLoadCallback(this));
    }
}
