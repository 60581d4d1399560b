/*
 * Applies one day tap on the UI thread as a toggle. If the day already has a shift of the active
 * type (CalendarViewEdit.shiftType 1 or 2), the shift is deleted; otherwise the selected template
 * is inserted as a shift. Each change updates the shift table, the activity's date and event
 * lists, the overtime row and, when enabled, a WebsiteWorker job and the device calendar. Finally
 * the lists are handed to the calendar adapter and the pages are refreshed. All state lives on the
 * activity reached through DaySyncThread and DayClickListener.
 */
package de.pelvalia.roster;

import android.database.Cursor;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

import calendarutils.DateUtils;

class DaySyncTask implements Runnable {

	final DaySyncThread syncThread;

	DaySyncTask(DaySyncThread thread) {
		syncThread = thread;
	}

	@Override
	public void run() {					
		try {							
			syncThread.clickListener.editActivity.templateDb.fetchById(syncThread.clickListener.editActivity.selectedTemplateId).close();
			// The tapped day becomes "yyyy-MM-dd". This form is used as the lookup key in the date
			// lists, the shift and overtime tables and the calendar event preference keys.
			String presetDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(syncThread.day.getCalendar().getTime());
			String[] dateParts = presetDate.split("-");
			// Leading zeros are stripped so that Integer.parseInt gets plain digits; for example,
			// "05" becomes "5".
			String day = dateParts[2].replaceFirst("^0*", ""); 				
			String autoSync = syncThread.clickListener.editActivity.getSharedPreferences("MyPreferences", 0).getString("autoSync", "0");
			// A tap on a day from the next or previous month is rejected. The dialog is closed and
			// a toast is shown.
			if ((DateUtils.isNextMonth(syncThread.clickListener.editActivity.currentMonth, syncThread.day.getCalendar()) || DateUtils.isPreviousMonth(syncThread.clickListener.editActivity.currentMonth, syncThread.day.getCalendar()))) {

				if(syncThread.clickListener.editActivity.progressDialog.isShowing()) { 
					syncThread.clickListener.editActivity.progressDialog.dismiss();
				}
				syncThread.clickListener.editActivity.showToast(syncThread.clickListener.editActivity.getString(R.string.event_not_in_selected_period));
			} else {
				syncThread.clickListener.editActivity.selectedDay = Integer.parseInt(day);

				// Type 1 works on shift1Db and the main event lists, and type 2 on shift2Db and
				// the alternate lists. Any other value changes nothing but still refreshes the
				// pages.
				switch (syncThread.clickListener.editActivity.shiftType) {
				case 1: 


					// A date already in the list means the day has a type 1 shift, so the tap
					// removes it.
					if (syncThread.clickListener.editActivity.shift1Dates.contains(presetDate)) {

						syncThread.clickListener.editActivity.shift1Dates.remove(presetDate);
						Cursor shiftData = syncThread.clickListener.editActivity.shift1Db.fetchByDate(presetDate);
						long shiftId = shiftData.getInt(0);
						// The template is fetched before the shift row is deleted, because
						// deleteCalendarEvent receives it later.
						Cursor templateData = syncThread.clickListener.editActivity.templateDb.fetchById(shiftData.getInt(shiftData.getColumnIndex("idTemplate")));
						syncThread.clickListener.editActivity.shift1Db.deleteEvent(shiftId);
						shiftData.close();
						// A remote delete job is queued only while an "activeId" is stored. The
						// random uuid makes each request distinct.
						if (syncThread.clickListener.preferences.contains("activeId")) {
							Data inputShiftData = new Data.Builder()
									.putString("date", presetDate)
									.putInt("whichShift", 1)
									.build();

							Data inputData = new Data.Builder()
									.putString("workType", "deleteShift")
									.putString("id", syncThread.clickListener.preferences.getString("activeId", ""))
									.putString("appShiftId", String.valueOf(shiftId))
									.putString("uuid", UUID.randomUUID().toString())
									.putAll(inputShiftData)
									.build();


							OneTimeWorkRequest saveRequest =
									new OneTimeWorkRequest.Builder(WebsiteWorker.class)
									.setInputData(inputData)
									.build();

							WorkManager.getInstance(syncThread.clickListener.editActivity)
							.enqueue(saveRequest);
						}


						// The overtime row for the day has one template slot for each shift type.
						// If the type 2 slot (idTemplateTwo) is still in use, the row is kept and
						// the type 1 slot is reset to 00:00, "+ 00:00" and template -1. Otherwise
						// the whole row is deleted.
						Cursor overtimeData = syncThread.clickListener.editActivity.overtimeDb.fetchByDate(presetDate);
						if (overtimeData != null && overtimeData.getCount() > 0) {
							String currentEarlysh = overtimeData.getString(overtimeData.getColumnIndexOrThrow("overtimeOne"));
							String currentLatesh = overtimeData.getString(overtimeData.getColumnIndexOrThrow("overtimeTwo"));
							String yearsh = overtimeData.getString(overtimeData.getColumnIndexOrThrow("year"));
							String monthsh = overtimeData.getString(overtimeData.getColumnIndexOrThrow("month"));

							Integer earlyid = overtimeData.getInt(overtimeData.getColumnIndexOrThrow("idTemplateOne"));
							Integer lateid = overtimeData.getInt(overtimeData.getColumnIndexOrThrow("idTemplateTwo"));

							if (lateid > 0){
								String extra = "+ 00:00";

								syncThread.clickListener.editActivity.overtimeDb.updateOvertime(overtimeData.getInt(overtimeData.getColumnIndexOrThrow("_id")), presetDate, monthsh, yearsh, "00:00",
				    					"00:00", extra, currentLatesh, -1, lateid);
							} else {
								syncThread.clickListener.editActivity.overtimeDb.deleteOvertime(overtimeData.getInt(overtimeData.getColumnIndexOrThrow("_id")));

							}



						}


						// Remove the day's entry from a copy of the list, then swap the copy in
						for (Dictionary d : (ArrayList<Dictionary>) syncThread.clickListener.editActivity.shift1Events) {

							if (d.get("date").equals(presetDate)) {

								// Removing from a clone is needed because removing from
								// shift1Events while a for-each loop walks it would throw
								// ConcurrentModificationException.
								syncThread.clickListener.editActivity.tempShift1Events = (ArrayList) syncThread.clickListener.editActivity.shift1Events.clone();												
								syncThread.clickListener.editActivity.tempShift1Events.remove(d);														
							}
						}
						syncThread.clickListener.editActivity.shift1Events = syncThread.clickListener.editActivity.tempShift1Events;




						// The device calendar is touched only when "autoSync" is "1" and the
						// calendar permission is granted.
						if (autoSync.equals("1")) {
							if (syncThread.clickListener.editActivity.hasCalendarPermissions()) {
								syncThread.clickListener.editActivity.deleteCalendarEvent(templateData, presetDate, "1");
							}
						}	
						templateData.close();


					} else { 

						if (syncThread.clickListener.editActivity.templateSelected
								&& !(DateUtils.isNextMonth(syncThread.clickListener.editActivity.currentMonth, syncThread.day.getCalendar()) && DateUtils.isPreviousMonth(syncThread.clickListener.editActivity.currentMonth, syncThread.day.getCalendar()))) {
							// The date is added first, so the day shows as taken even before the
							// table insert below.
							syncThread.clickListener.editActivity.shift1Dates.add(presetDate);	

							String sc[] = presetDate.split("-");
							String eventMonth = sc[1];
							String eventYear = sc[0];

							// Month and year are stored as the "MM" and "yyyy" strings split from
							// the date, the same form loadMonthEvents queries with.
							long shiftId = syncThread.clickListener.editActivity.shift1Db.insertEvent((int) syncThread.clickListener.editActivity.selectedTemplateId, presetDate, eventMonth, eventYear);
							// This map has the same keys as those built in loadMonthEvents except
							// "id", because the new row id is kept only in shiftId.
							Dictionary newDic = new Hashtable();
							Cursor w = syncThread.clickListener.editActivity.templateDb.fetchById(syncThread.clickListener.editActivity.selectedTemplateId);
							newDic.put("kuerzel", w.getString(1));
							newDic.put("name", w.getString(2));
							newDic.put("color", w.getInt(3));
							newDic.put("location", w.getString(4));
							newDic.put("von", w.getString(6));
							newDic.put("bis", w.getString(7));
							newDic.put("date", presetDate);
							Log.d("=====dateedit====", presetDate);		
							syncThread.clickListener.editActivity.shift1Events.add(newDic);
							if (syncThread.clickListener.preferences.contains("activeId")) {



								int intColor = w.getInt(3);
								// Only the lower 24 bits are kept, so an ARGB value of 0xFF3366CC
								// is sent as "#3366CC"; the raw int is sent as well under
								// "intColor".
								String colorStr = String.format("#%06X", 0xFFFFFF & intColor);
								Boolean ganztags;
								// Template column 5 is 1 for an all-day shift; it is sent as a
								// boolean.
								if (w.getInt(5) == 1) {
									ganztags = true;
								} else {
									ganztags = false;
								}


								Data inputShiftData = new Data.Builder()
										.putString("kuerzel", w.getString(1))
										.putString("name", w.getString(2))
										.putString("location", w.getString(4))
										.putBoolean("ganztags", ganztags)
										.putString("von", w.getString(6))
										.putString("bis", w.getString(7))
										.putString("pause", w.getString(8))
										.putString("color", colorStr)
										.putInt("intColor", intColor)
										.putString("date", presetDate)
										.putInt("whichShift", 1)
										.build();

								Data inputData = new Data.Builder()
										.putString("workType", "addShift")
										.putString("id", syncThread.clickListener.preferences.getString("activeId", ""))
										.putString("appTemplateId", String.valueOf(syncThread.clickListener.editActivity.selectedTemplateId))
										.putString("appShiftId", String.valueOf(shiftId))
										.putString("uuid", UUID.randomUUID().toString())
										.putAll(inputShiftData)
										.build();

								OneTimeWorkRequest saveRequest =
										new OneTimeWorkRequest.Builder(WebsiteWorker.class)
										.setInputData(inputData)
										.build();

								WorkManager.getInstance(syncThread.clickListener.editActivity)
								.enqueue(saveRequest);
							}
							if (autoSync.equals("1")) {
								if (syncThread.clickListener.editActivity.hasCalendarPermissions()) {	
									syncThread.clickListener.editActivity.addCalendarEvent(w, presetDate, "1");
								}
							}
							w.close();
						} else {									

							if(syncThread.clickListener.editActivity.progressDialog.isShowing()) { 
								syncThread.clickListener.editActivity.progressDialog.dismiss();
							}
							syncThread.clickListener.editActivity.showToast(syncThread.clickListener.editActivity.getString(R.string.no_preset_selected));
						}



					}
					// The adapter receives the updated lists, and the page refresh below redraws
					// them.
					syncThread.clickListener.editActivity.calendarAdapter.setEventDates(syncThread.clickListener.editActivity.shift1Dates);
					syncThread.clickListener.editActivity.calendarAdapter.setEventList(syncThread.clickListener.editActivity.shift1Events);
					break;
				// Mirrors case 1 for the second shift type, using shift2Db, the shift2 lists and
				// the alternate adapter setters.
				case 2:

					if (syncThread.clickListener.editActivity.shift2Dates.contains(presetDate)) {

						syncThread.clickListener.editActivity.shift2Dates.remove(presetDate);
						Cursor shiftData = syncThread.clickListener.editActivity.shift2Db.fetchByDate(presetDate);
						long shiftId = shiftData.getInt(0);
						Cursor templateData = syncThread.clickListener.editActivity.templateDb.fetchById(shiftData.getInt(shiftData.getColumnIndex("idTemplate")));
						syncThread.clickListener.editActivity.shift2Db.deleteEvent(shiftId);
						shiftData.close();
						if (syncThread.clickListener.preferences.contains("activeId")) {
							Data inputShiftData = new Data.Builder()
									.putString("date", presetDate)
									.putInt("whichShift", 2)
									.build();

							Data inputData = new Data.Builder()
									.putString("workType", "deleteShift")
									.putString("id", syncThread.clickListener.preferences.getString("activeId", ""))
									.putString("appShiftId", String.valueOf(shiftId))
									.putString("uuid", UUID.randomUUID().toString())
									.putAll(inputShiftData)
									.build();


							OneTimeWorkRequest saveRequest =
									new OneTimeWorkRequest.Builder(WebsiteWorker.class)
									.setInputData(inputData)
									.build();

							WorkManager.getInstance(syncThread.clickListener.editActivity)
							.enqueue(saveRequest);
						}

						// Mirror of the type 1 rule: if the type 1 slot (idTemplateOne) is in use,
						// only the type 2 slot is reset to 00:00, "+ 00:00" and template -1;
						// otherwise the row is deleted.
						Cursor overtimeData = syncThread.clickListener.editActivity.overtimeDb.fetchByDate(presetDate);
						if (overtimeData != null && overtimeData.getCount() > 0) {
							String currentEarlysh = overtimeData.getString(overtimeData.getColumnIndexOrThrow("overtimeOne"));
							String currentLatesh = overtimeData.getString(overtimeData.getColumnIndexOrThrow("overtimeTwo"));
							String yearsh = overtimeData.getString(overtimeData.getColumnIndexOrThrow("year"));
							String monthsh = overtimeData.getString(overtimeData.getColumnIndexOrThrow("month"));

							Integer earlyid = overtimeData.getInt(overtimeData.getColumnIndexOrThrow("idTemplateOne"));
							Integer lateid = overtimeData.getInt(overtimeData.getColumnIndexOrThrow("idTemplateTwo"));

							if (earlyid > 0){
								String extra = "+ 00:00";

								syncThread.clickListener.editActivity.overtimeDb.updateOvertime(overtimeData.getInt(overtimeData.getColumnIndexOrThrow("_id")), presetDate, monthsh, yearsh, "00:00",
				    					"00:00", currentEarlysh, extra, earlyid, -1);
							} else {
								syncThread.clickListener.editActivity.overtimeDb.deleteOvertime(overtimeData.getInt(overtimeData.getColumnIndexOrThrow("_id")));
							}
						}

						// Remove the day's entry from a copy of the list, then swap the copy in
						for (Dictionary d : (ArrayList<Dictionary>) syncThread.clickListener.editActivity.shift2Events) {

							if (d.get("date").equals(presetDate)) {

								syncThread.clickListener.editActivity.tempShift2Events = (ArrayList) syncThread.clickListener.editActivity.shift2Events.clone();												
								syncThread.clickListener.editActivity.tempShift2Events.remove(d);														
							}
						}
						syncThread.clickListener.editActivity.shift2Events = syncThread.clickListener.editActivity.tempShift2Events;


						if (autoSync.equals("1")) {
							if (syncThread.clickListener.editActivity.hasCalendarPermissions()) {	
								syncThread.clickListener.editActivity.deleteCalendarEvent(templateData, presetDate, "2");
							}
						}	
						templateData.close();



					} else {
						if (syncThread.clickListener.editActivity.templateSelected
								&& !(DateUtils.isNextMonth(syncThread.clickListener.editActivity.currentMonth, syncThread.day.getCalendar()) && DateUtils.isPreviousMonth(syncThread.clickListener.editActivity.currentMonth, syncThread.day.getCalendar()))) {
							syncThread.clickListener.editActivity.shift2Dates.add(presetDate);	

							String sc[] = presetDate.split("-");
							String eventMonth = sc[1];
							String eventYear = sc[0];

							long shiftId = syncThread.clickListener.editActivity.shift2Db.insertEvent((int) syncThread.clickListener.editActivity.selectedTemplateId, presetDate, eventMonth, eventYear);
							Dictionary newDic = new Hashtable();
							Cursor w = syncThread.clickListener.editActivity.templateDb.fetchById(syncThread.clickListener.editActivity.selectedTemplateId);
							newDic.put("kuerzel", w.getString(1));
							newDic.put("name", w.getString(2));
							newDic.put("color", w.getInt(3));
							newDic.put("location", w.getString(4));
							newDic.put("von", w.getString(6));
							newDic.put("bis", w.getString(7));
							newDic.put("date", presetDate);		
							syncThread.clickListener.editActivity.shift2Events.add(newDic);




							if (syncThread.clickListener.preferences.contains("activeId")) {




								int intColor = w.getInt(3);
								String colorStr = String.format("#%06X", 0xFFFFFF & intColor);
								Boolean ganztags;
								if (w.getInt(5) == 1) {
									ganztags = true;
								} else {
									ganztags = false;
								}


								// The payload matches case 1, except that "whichShift" is 2.
								Data inputShiftData = new Data.Builder()
										.putString("kuerzel", w.getString(1))
										.putString("name", w.getString(2))
										.putString("location", w.getString(4))
										.putBoolean("ganztags", ganztags)
										.putString("von", w.getString(6))
										.putString("bis", w.getString(7))
										.putString("pause", w.getString(8))
										.putString("color", colorStr)
										.putInt("intColor", intColor)
										.putString("date", presetDate)
										.putInt("whichShift", 2)
										.build();

								Data inputData = new Data.Builder()
										.putString("workType", "addShift")
										.putString("id", syncThread.clickListener.preferences.getString("activeId", ""))
										.putString("appTemplateId", String.valueOf(syncThread.clickListener.editActivity.selectedTemplateId))
										.putString("appShiftId", String.valueOf(shiftId))
										.putString("uuid", UUID.randomUUID().toString())
										.putAll(inputShiftData)
										.build();

								OneTimeWorkRequest saveRequest =
										new OneTimeWorkRequest.Builder(WebsiteWorker.class)
										.setInputData(inputData)
										.build();

								WorkManager.getInstance(syncThread.clickListener.editActivity)
								.enqueue(saveRequest);
							}
							if (autoSync.equals("1")) {
								if (syncThread.clickListener.editActivity.hasCalendarPermissions()) {	
									syncThread.clickListener.editActivity.addCalendarEvent(w, presetDate, "2");
								}
							}
							w.close();
						} else {									

							if(syncThread.clickListener.editActivity.progressDialog.isShowing()) { 
								syncThread.clickListener.editActivity.progressDialog.dismiss();
							}
							syncThread.clickListener.editActivity.showToast(syncThread.clickListener.editActivity.getString(R.string.no_preset_selected));
						}

					}
					syncThread.clickListener.editActivity.calendarAdapter.setAltEventDates(syncThread.clickListener.editActivity.shift2Dates);
					syncThread.clickListener.editActivity.calendarAdapter.setAltEventList(syncThread.clickListener.editActivity.shift2Events);

					break;
				}	

				// Redraws the calendar pages so that the added or removed shift shows.
				syncThread.clickListener.editActivity.calendarView.pageAdapter.refresh();

			}



		} catch (Exception e) 
		{
			// Any failure during the toggle is only logged. Steps that already ran, such as a list
			// change or a table delete, are not undone.
			Log.e("tag", e.getMessage());
		}

	}
}
