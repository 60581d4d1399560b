package de.pelvalia.roster;

import M0.k_2;

import android.content.SharedPreferences;

import java.util.TimerTask;

/**
 * Holds what the ad load and its callbacks need. run is called on the Timer's thread, so the load
 * is posted to the activity's UI thread.
 */
class AdTimerTask extends TimerTask {

    final CalendarView calendarView;
    final M0.f_2 request;
    final k_2 contentCallback;
    final SharedPreferences prefs;
    final SharedPreferences.Editor editor;

    AdTimerTask(CalendarView calendarView, M0.f_2 request, k_2 contentCallback, SharedPreferences prefs, SharedPreferences.Editor editor) {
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
