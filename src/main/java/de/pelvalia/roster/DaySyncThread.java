/*
 * Runs a day tap's work off the tap handler: it posts DaySyncTask to the UI thread, then closes
 * the shared progress dialog after a 40 ms pause if it is still showing.
 */
package de.pelvalia.roster;

import calendarutils.CalendarDay;

class DaySyncThread extends Thread {
	final DayClickListener clickListener;
	final CalendarDay day;

	DaySyncThread(DayClickListener listener, CalendarDay clickedDay) {
		this.clickListener = listener;
		this.day = clickedDay;
	}

	@Override
	public void run() {

		// runOnUiThread only queues the task, so the code below can run before, during or after
		// it.
		clickListener.editActivity.runOnUiThread(new DaySyncTask(this));

		try {
			if(clickListener.editActivity.progressDialog.isShowing()) {
				Thread.sleep(40);
				clickListener.editActivity.progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
