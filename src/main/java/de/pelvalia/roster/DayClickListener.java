/*
 * Reacts to a tap on a calendar day by showing a fresh progress dialog on CalendarViewEdit and
 * starting a DaySyncThread for that day, which leads to DaySyncTask.
 */
package de.pelvalia.roster;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

import calendarutils.CalendarDay;
import calendarlistener.OnDayClickListener;

class DayClickListener implements OnDayClickListener {

	/**
	 * Kept so that DaySyncThread and DaySyncTask can reach the activity and its preferences
	 * through this listener.
	 */
	final CalendarViewEdit editActivity;
	final SharedPreferences preferences;

	DayClickListener(CalendarViewEdit activity, SharedPreferences preferences) {
		editActivity = activity;
		this.preferences = preferences;
	}

	@Override
	public void onDayClick(final CalendarDay day) {

		editActivity.progressDialog = null;		
		// The dialog is stored on the activity because DaySyncThread and DaySyncTask both check it
		// and dismiss it.
		editActivity.progressDialog = new ProgressDialog(editActivity);
		editActivity.progressDialog.setMessage(editActivity.getString(R.string.synchronizing));
		editActivity.progressDialog.show();

		new DaySyncThread(this, day).start();

	}
}
