/*
 * Timer task that, each time it fires, moves to the calendar activity's UI thread and starts an ad
 * load there. It bundles the activity, the ad request, the full-screen callback and the
 * preferences with their editor, which AdLoader and AdLoadCallback read through it.
 */
package de.pelvalia.roster;

import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.util.TimerTask;

class AdTimerTask extends TimerTask {

    final CalendarView calendarView;
    final AdRequest request;
    final FullScreenContentCallback contentCallback;
    final SharedPreferences prefs;
    final SharedPreferences.Editor editor;

    AdTimerTask(CalendarView calendarView, AdRequest request, FullScreenContentCallback contentCallback, SharedPreferences prefs, SharedPreferences.Editor editor) {
        this.calendarView = calendarView;
        this.request = request;
        this.contentCallback = contentCallback;
        this.prefs = prefs;
        this.editor = editor;
    }

    @Override
    public void run() {
        calendarView.runOnUiThread(new AdLoader(this));
    }

}
