/*
 * Lets the user record overtime for up to two shifts on one day. Shift templates named by ids in
 * the launching intent are read from the template store, and each shift's work time is computed
 * from its start, end and break. A signed overtime amount picked in a dialog is then added to or
 * subtracted from that work time for display. The picker writes the picked hours and minutes into
 * activity fields, and the sign buttons call refreshOvertimeViews, which reads those fields and
 * the flags naming the shift the dialog belongs to. Saving writes both overtime strings to the
 * overtime store and, when a login id is stored in shared preferences, queues one background
 * request per selected shift; both the left button and save return to the calendar view with the
 * month and the selected day.
 */
package de.pelvalia.roster;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.joda.time.Duration;
import org.joda.time.Period;

import androidx.appcompat.app.ActionBar;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Expects the extras month, year, date, idOne and idTwo, and optionally mmonth, in its starting
 * intent.
 */
public class CreateOvertime extends EdgeToEdgeActivity {

	/**
	 * Opened in onCreate and closed when the screen returns to the calendar.
	 */
	private OvertimeDbAdapter overtimeStore;
	private TemplatesDbAdapter templateStore;
	/**
	 * Defaults to now, is replaced by the "mmonth" extra when present, and is handed back to the
	 * calendar as its "month" extra.
	 */
	private GregorianCalendar calendar;

	/**
	 * Date from the intent; its third dash-separated part is read as the day of month when
	 * returning to the calendar.
	 */
	private String dateText;
	private String monthName = "";
	private String yearNumber = "";
	/**
	 * Template ids from the intent; 0 or below means no shift, which disables that shift's
	 * overtime text and skips its sync request.
	 */
	private Integer firstShiftId = -1;
	private Integer secondShiftId = -1;
	/**
	 * Sign chosen with the dialog's "+" or "-" button; it becomes the first character of the
	 * overtime string.
	 */
	private String firstSign = "+";
	private String secondSign = "+";
	/**
	 * Last values reported by the picker; shared by both shifts, with the picker-open flags
	 * deciding which shift they go to.
	 */
	private int pickedHours = 0;
	private int pickedMinutes = 0;

	/**
	 * Overtime as sign, space and zero-padded HH:mm, e.g. "- 01:15"; this is the form combineTime
	 * splits and saveOvertime stores.
	 */
	private String firstOvertime = "+" + " " + "00:00";
	private String secondOvertime = "+" + " " + "00:00";

	/**
	 * Filled by computeWorkTime; stays 00:00 when no shift is selected, which makes combineTime
	 * return the overtime alone.
	 */
	private String firstWorkTime = "00:00";
	private String secondWorkTime = "00:00";

	/**
	 * Work time combined with overtime, as last shown in the result text.
	 */
	private String firstResult = "00:00";
	private String secondResult = "00:00";

	/**
	 * Set when a shift's overtime text is clicked, so the refresh triggered by a sign button
	 * updates only that shift.
	 */
	Boolean firstPickerOpen = false;
	Boolean secondPickerOpen = false;
	/**
	 * Set by the picker when its wheel moves and cleared at the end of each refresh, so a refresh
	 * without movement counts the amount as 00:00.
	 */
	Boolean timeChanged = false;

	/**
	 * Accepts "HH:mm" (under six characters) or a longer form whose minutes are followed by AM or
	 * PM. PM adds 12 to the hours but 12, so "09:30  PM" gives 21, "12:00  PM" 12 and "12:00  AM" 0.
	 */
	private Integer parseHour(String shiftHour) {
		// Parse displayed shift time from String to Integer

		Integer shiftHoursAsIntegers;
		String[] separated = shiftHour.split(":");
		// Five characters is the plain "HH:mm" form; anything longer is read as a time followed by
		// an AM/PM marker.
		if (shiftHour.length() < 6) {
			shiftHoursAsIntegers = Integer.parseInt(separated[0]);
		} else {
			// Splitting on runs of spaces puts the marker in the second part whether one or two
			// spaces precede it, e.g. "30  PM" gives ["30", "PM"].
			String[] partHour = separated[1].split(" +");
			if (partHour[1].equals("PM") || partHour[1].equals(" PM")) {
				shiftHoursAsIntegers = Integer.parseInt(separated[0]) % 12 + 12;
			} else {
				shiftHoursAsIntegers = Integer.parseInt(separated[0]) % 12;
			}
		}
		return shiftHoursAsIntegers;

	}

	/**
	 * Counterpart of parseHour: "HH:mm" gives the part after the colon, while the longer AM/PM
	 * form gives the digits before the first space after the colon, so "09:30  PM" yields 30.
	 */
	private Integer parseMinute(String shiftHour) {

		Integer shiftMinutesAsIntegers;
		String[] separated = shiftHour.split(":");
		if (shiftHour.length() < 6) {
			shiftMinutesAsIntegers = Integer.parseInt(separated[1]);
		} else {
			String[] partHour = separated[1].split(" ");
			shiftMinutesAsIntegers = Integer.parseInt(partHour[0]);
		}
		return shiftMinutesAsIntegers;
	}

	/**
	 * Returns the shift length minus the break as "HH:mm". A shift with "1" in column 5, or
	 * without times, returns 00:00 without its times being parsed.
	 */
	private String computeWorkTime(Cursor cursor) {

		String firstShiftTimeStart = cursor.getString(6); // get shift begin (hh:mm)
		String firstShiftTimeEnd = cursor.getString(7); // get shift end (hh:mm)
		String break_time = cursor.getString(8); // break time as String (hh:mm)
		String noWork = cursor.getString(5); // used to indicate shifts without work

		// Only the day difference between these two instances matters; both are set to the same
		// fixed date below, with the end moved one day on when needed.
		Calendar dateOne = Calendar.getInstance();
		Calendar dateTwo = Calendar.getInstance();

		// overall work time
		String shiftDuration;
		long diff;

		// shift has no work, or no times
		if (noWork.equals("1") || (firstShiftTimeStart.equals("") && firstShiftTimeEnd.equals(""))) {
			return "00:00";
		} else {
			// if shift does not end after its start then add another day for time difference!
			// example one: 14:00 - 22:00 => no day addition
			// example two: 16:00 - 03:00 => day addition because else difference will be
			// -13.00 hours instead of 11.00 hours!!!
			if (parseHour(firstShiftTimeStart) >= parseHour(firstShiftTimeEnd)) {
				// Equal hours also land here: 14:00 to 14:30 is measured as 24h30m, and the modulo
				// 24 below turns that back into 00:30.
				dateOne.set(2014, 11, 1, parseHour(firstShiftTimeStart), parseMinute(firstShiftTimeStart));
				dateTwo.set(2014, 11, 2, parseHour(firstShiftTimeEnd), parseMinute(firstShiftTimeEnd));
			} else {
				dateOne.set(2014, 11, 1, parseHour(firstShiftTimeStart), parseMinute(firstShiftTimeStart));
				dateTwo.set(2014, 11, 1, parseHour(firstShiftTimeEnd), parseMinute(firstShiftTimeEnd));
			}
			long timeOne = dateOne.getTimeInMillis();
			long timeTwo = dateTwo.getTimeInMillis();

			diff = timeTwo - timeOne;
			// Minutes and hours are cut out of the millisecond span; 16:00 to 03:00 next day is 11
			// hours, giving 11 and 0.
			long diffMinutes = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000) % 24;
			// Identical start and end, such as 06:00 to 06:00, span a full day and wrap to 00:00,
			// so they are shown as 24:00.
			if ((diffHours == 0) && (diffMinutes == 0)) {
				diffHours = 24;
			}
			shiftDuration = String.format("%02d:%02d", diffHours, diffMinutes);
		}

				// without break:
				// --------------
				// parse hh:mm from shift time
				SimpleDateFormat f = new SimpleDateFormat("HH:mm");
				// Both strings are parsed with the same pattern, so their Date values share a base
				// day and their difference is the plain duration.
				Date t1 = null;
				try {
					t1 = f.parse("00:00");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Date t2 = null;
				try {
					t2 = f.parse(shiftDuration);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Duration dur1 = new Duration(t1.getTime(), t2.getTime());
				// include break:
				t1 = null;
				try {
					t1 = f.parse("00:00");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				t2 = null;
				try {
					t2 = f.parse(break_time);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Duration dur2 = new Duration(t1.getTime(), t2.getTime());
				// The break is subtracted as a duration: an 11:00 shift with a 00:45 break gives
				// 10h15m, formatted as "10:15".
				Duration dur_final = dur1.minus(dur2);
				// A Duration's period fills no days, so a 24:00 shift keeps 24 in its hours field
				// instead of rolling into a day.
				Period period = dur_final.toPeriod();
				long minutes = period.getMinutes();
				long hours = period.getHours();
				if (minutes < 0) {
					minutes = 0 - minutes;
				}
				String finalTime = String.format("%02d:%02d", hours, minutes);
				return finalTime;
	}

	/**
	 * Adds or subtracts a "<sign> HH:mm" overtime to an "HH:mm" work time and returns "HH:mm", or
	 * "-HH:mm" when the deduction exceeds the work time; a zero work time returns the overtime
	 * string itself, sign and space included.
	 */
	private String combineTime (String arbeitszeitString, String uberzeitString) {

		// parse string in minutes and hours
		String[] uberzeitsplit = uberzeitString.split(" ");
		// Index 1 is the time after the sign and space, so both parsers take their five-character
		// branch.
		Integer uberzeitMinute = parseMinute(uberzeitsplit[1]);
		Integer uberzeitHour = parseHour(uberzeitsplit[1]);

		// check if work time is 00:00 then return uberzeit
		if (arbeitszeitString.equals("00:00")) {
			return uberzeitString;
		}

		System.out.println("Arbeitszeit:" + arbeitszeitString);
		System.out.println("Überstunden:" + uberzeitString);

		// parse string in minutes and hours
		Integer arbeitszeitMinute = parseMinute(arbeitszeitString);
		Integer arbeitszeitHour = parseHour(arbeitszeitString);

		Integer finalMinute;
		Integer finalHour;
		Boolean negative = false;

		// Any sign other than "+" is treated as a deduction.
		if (uberzeitsplit[0].equals("+")) {
			// Überstunden --> plus
			finalMinute = arbeitszeitMinute + uberzeitMinute;
			finalHour = arbeitszeitHour + uberzeitHour;
		} else {
			// Überstunden --> minus
			finalMinute = arbeitszeitMinute - uberzeitMinute;
			finalHour = arbeitszeitHour - uberzeitHour;
			if (finalHour < 0) {
				// the deficit exceeds the work time: the result is its size, with a minus sign
				int deficit = -(finalHour * 60 + finalMinute);
				// Example: 02:00 minus 03:30 gives hour -1 and minute -30, a 90-minute deficit, so
				// 01:30 marked negative; the minutes are never negative after this.
				finalMinute = deficit % 60;
				finalHour = deficit / 60;
				negative = true;
 			}
		}
		// Carry for the plus case: 08:45 plus 00:30 gives 8 and 75, becoming 09:15.
		if (finalMinute >= 60) {
			finalMinute = finalMinute - 60;
			finalHour = finalHour + 1;
		}
		// Borrow for the minus case when the minutes went negative but the hours did not: 08:15
		// minus 00:30 gives 8 and -15, becoming 07:45.
		if (finalMinute < 0) {
			// Überstunden minuten ergeben Überstunden stunden --> minus am Anfang
			if (arbeitszeitHour <= uberzeitHour) {
				// Reached with equal hours, where the result is under an hour below zero; the
				// minutes become their size, so 02:10 minus 02:30 turns -20 into 20.
				finalMinute = finalMinute - finalMinute - finalMinute;
			} else {
				// ansonsten minuten ergeben keine Überstunden stunden hinzufügen
				finalMinute = finalMinute + 60;
				if (finalHour < 0) {
					finalHour = finalHour + 1;
				} else {
					finalHour = finalHour - 1;
				}
			}
			// With equal hours the result lies below zero, so 02:10 minus 02:30 is printed as
			// "-00:20".
			if ((finalHour == 0) && (arbeitszeitHour <= uberzeitHour)) {
				negative = true;
			}
		}
		// Hours are not capped at 24, so a long shift plus overtime can print values such as
		// 26:00.
		String erg = String.format("%02d:%02d", finalHour, finalMinute);
		if (negative) {
			erg = String.format("-%02d:%02d", finalHour, finalMinute);
		}
		return erg;
	}

	/**
	 * Stores the day's row first, then queues sync work; an overtime never picked is still stored
	 * as "+ 00:00", and the two fixed "00:00" values are passed as they stand.
	 */
	private void saveOvertime() {

		// INSERT THIS (OVERTIME) TO LOCAL DATABASE
		overtimeStore.insertOvertime(dateText, monthName, yearNumber, "00:00", "00:00", firstOvertime, secondOvertime,
				firstShiftId, secondShiftId);

		// SYNCHRONIZE TO ONLINE CALENDAR
		// get user id from shared preferences
		SharedPreferences loginCredentials = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// check is login credentials exist (if login OK)
		if (loginCredentials.contains("activeId")) {

			// create background task with the overtime as argument
			if (firstShiftId > 0) {
				// Only shifts with a positive id are sent; each request gets its own random uuid
				// and a whichShift of 1 or 2, and carries the stored login id, the date and that
				// shift's overtime string.
				Data input = new Data.Builder()
						.putString("workType", "updateOvertime")
						.putString("id", loginCredentials.getString("activeId", ""))
						.putString("overtime", firstOvertime)
						.putString("uuid", UUID.randomUUID().toString())
						.putString("date", dateText)
						.putInt("whichShift", 1)
						.build();
				OneTimeWorkRequest mWorkRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
						.setInputData(input)
						.build();
				WorkManager mWorkManager = WorkManager.getInstance(this);
				mWorkManager.enqueue(mWorkRequest);
			}
			if (secondShiftId > 0) {
				Data input = new Data.Builder()
						.putString("workType", "updateOvertime")
						.putString("id", loginCredentials.getString("activeId", ""))
						.putString("overtime", secondOvertime)
						.putString("uuid", UUID.randomUUID().toString())
						.putString("date", dateText)
						.putInt("whichShift", 2)
						.build();
				OneTimeWorkRequest mWorkRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
						.setInputData(input)
						.build();
				WorkManager mWorkManager = WorkManager.getInstance(this);
				mWorkManager.enqueue(mWorkRequest);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_overtime);

		// Writes "log" = "1" on opening; the left button and the save action write it again before
		// leaving.
		SharedPreferences sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("log", "1");
		editor.apply();

		// open databases
		overtimeStore = new OvertimeDbAdapter(this);
		overtimeStore.open();
		templateStore = new TemplatesDbAdapter(this);
		templateStore.open();

		calendar = (GregorianCalendar) Calendar.getInstance();

		/**
		 * This is to view the custom view AND EVENT LISTENER in Action Bar on Top
		 **/
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated custom action bar view supplies the button_left looked up below.
		View mCustomView = mInflater.inflate(R.layout.custom_actionbar_create_event, null);

		ActionBar mActionBar = getSupportActionBar();

		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setCustomView(mCustomView);
		Button abLeft = (Button) findViewById(R.id.button_left);
		abLeft.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("log", "1");
				editor.apply();
				// pass the month to the calendar
				String dayString = dateText.split("-")[2];
				// The third dash-separated part, e.g. "07" in "2014-12-07", becomes day 7 after
				// its leading zeros are stripped.
				int day = Integer.parseInt(dayString.replaceFirst("^0*", ""));
				Intent intent = new Intent(getApplicationContext(), CalendarView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("month", calendar);
				intent.putExtra("selectedDayEdit", day);
				startActivity(intent);
				overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
				overtimeStore.close();
			}
		});

		// Get the passed data (date)
		Intent passedIntent = getIntent();
		// Month, year and date are stored unchanged with the overtime row.
		monthName = passedIntent.getStringExtra("month");
		yearNumber = passedIntent.getStringExtra("year");
		dateText = passedIntent.getStringExtra("date");

		firstShiftId = passedIntent.getIntExtra("idOne", -1);
		secondShiftId = passedIntent.getIntExtra("idTwo", -1);

		// current month
		if (passedIntent.getSerializableExtra("mmonth") != null) {
			calendar = (GregorianCalendar) passedIntent.getSerializableExtra("mmonth");
		}

		TextView infoText1 = (TextView) findViewById(R.id.info_text1);
		TextView resultText1 = (TextView) findViewById(R.id.result1);
		TextView overtime1 = (TextView) findViewById(R.id.overtime1);
		String ue = getString(R.string.overtime1);
		// Default label before any pick, matching the initial "+ 00:00" overtime fields.
		overtime1.setText(ue + "\n" + "+" + " " + "00:00" + " " + getString(R.string.hours));
		overtime1.setTextColor(Color.GREEN);

		if (firstShiftId > 0) {
			// The cursor is read at once, so fetchById must return it positioned on the matching
			// row.
			Cursor c = templateStore.fetchById(firstShiftId);
			String firstShiftName = "";
			String firstShiftDetails;
			// Column 1 is the short name and column 2 the long name; with a short name the label
			// reads "long (short)".
			if (c.getString(1).equals("")) {
				// no short name
				firstShiftName = c.getString(2); // long name
				// No start and no end means a shift without times, shown with the perm_50 text
				// instead of times and break.
				if (c.getString(6).equals("") && c.getString(7).equals("")) {
					// no times
					firstShiftDetails = getString(R.string.perm_50);
				} else {
					// with times
					firstShiftDetails = c.getString(6) + " - " + c.getString(7) + "\n"
							+ getString(R.string.pause) + ": "
							+ c.getString(8) + " " + getString(R.string.hours);
				}

			} else {
				// short name
				firstShiftName = c.getString(2) + " (" + c.getString(1) + ")"; // long name
				if (c.getString(6).equals("") && c.getString(7).equals("")) {
					// no times
					firstShiftDetails = getString(R.string.perm_50);
				} else {
					// with times
					firstShiftDetails = c.getString(6) + " - " + c.getString(7) + "\n"
							+ getString(R.string.pause) + ": "
							+ c.getString(8) + " " + getString(R.string.hours);
				}
			}

			// Kept in a field because every later refresh combines it with the picked overtime.
			firstWorkTime = computeWorkTime(c);

			// update shift name with ( short name)
			infoText1.setText(getString(R.string.shift) + ": " + firstShiftName
				+ "\n" + firstShiftDetails + "\n" + getString(R.string.worktime1) + "= "
				+ firstWorkTime + " " + getString(R.string.hours));

			// work time
			resultText1.setText(" = " + getString(R.string.worktime1) + " "
					+ firstWorkTime + " " + getString(R.string.hours));

			// enable overtime text to open the picker
			overtime1.setEnabled(true);

		} else {
				// no first shift selected
				infoText1.setText(getString(R.string.shift) + ": " + getString(R.string.nonselected)
						+ "\n" + getString(R.string.worktime1) + "= 00:00"
						+ " " + getString(R.string.hours));

			// work time
			resultText1.setText(" = " + getString(R.string.worktime1) + " 00:00 "
					+ getString(R.string.hours));

			// disable overtime text
			overtime1.setEnabled(false);
		}

		// The second shift block repeats the first with the shift2 label and the second set of
		// fields.
		TextView infoText2 = (TextView) findViewById(R.id.info_text2);
		TextView resultText2 = (TextView) findViewById(R.id.result2);
		TextView overtime2 = findViewById(R.id.overtime2);
		String ue2 = getString(R.string.overtime1);
		overtime2.setText(ue2 + "\n" + "+" + " " + "00:00" + " " + getString(R.string.hours));
		overtime2.setTextColor(Color.GREEN);

		if (secondShiftId > 0) {
			Cursor c = templateStore.fetchById(secondShiftId);
			String secondShiftName = "";
			String secondShiftDetails;
			if (c.getString(1).equals("")) {
				// no short name
				secondShiftName = c.getString(2); // long name
				if (c.getString(6).equals("") && c.getString(7).equals("")) {
					// no times
					secondShiftDetails = getString(R.string.perm_50);
				} else {
					// with times
					secondShiftDetails = c.getString(6) + " - " + c.getString(7) + "\n" + getString(R.string.pause) + ": "
							+ c.getString(8) + " " + getString(R.string.hours);
				}
			} else {
				// short name
				secondShiftName = c.getString(2) + " (" + c.getString(1) + ")"; // long name
				if (c.getString(6).equals("") && c.getString(7).equals("")) {
					// no times
					secondShiftDetails = getString(R.string.perm_50);
				} else {
					// with times
					secondShiftDetails = c.getString(6) + " - " + c.getString(7) + "\n" + getString(R.string.pause) + ": "
							+ c.getString(8) + " " + getString(R.string.hours);
				}
			}

			secondWorkTime = computeWorkTime(c);

			// update shift name with ( short name)
			infoText2.setText(getString(R.string.shift2) + ": " + secondShiftName
				+ "\n" + secondShiftDetails + "\n" + getString(R.string.worktime1) + "= "
				+ secondWorkTime + " " + getString(R.string.hours));

			// work time
			resultText2.setText(" = " + getString(R.string.worktime1) + " "
					+ secondWorkTime + " " + getString(R.string.hours));

			// enable overtime text to open the picker
			overtime2.setEnabled(true);

		} else {
			// no second shift selected
				infoText2.setText(getString(R.string.shift2) + ": " + getString(R.string.nonselected)
						+ "\n" + getString(R.string.worktime1) + "= 00:00"
						+ " " + getString(R.string.hours));

			// work time
			resultText2.setText(" = " + getString(R.string.worktime1) + " 00:00 "
					+ getString(R.string.hours));

			// disable overtime text
			overtime2.setEnabled(false);
		}

		// picked time is read in OvertimePickerDialog.onTimeChanged
		TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

			// Left empty: picked values arrive through OvertimePickerDialog.onTimeChanged, and the
			// sign buttons apply them.
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			}
		};

		overtime1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new dialog starting at 0:00; earlier picks are not restored
				// into it.
				OvertimePickerDialog overtimePicker = new OvertimePickerDialog(
						CreateOvertime.this, timeListener, 0, 0);
				// Marks the first shift as the target, so the refresh triggered by a sign button
				// writes only firstOvertime.
				firstPickerOpen = true;
				secondPickerOpen = false;
				// Both sign buttons close the dialog and apply the current picked amount with the
				// chosen sign.
				overtimePicker.setButton(TimePickerDialog.BUTTON_NEUTRAL, "-",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								// set first overtime to "+" or "-"
								firstSign = "-";
								refreshOvertimeViews();
							}
						});
				overtimePicker.setButton(TimePickerDialog.BUTTON_NEGATIVE, "+",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								// set first overtime to "+" or "-"
								firstSign = "+";
								refreshOvertimeViews();
							}
						});
				// The positive button is blanked here and disabled after show, so only the sign
				// buttons apply an amount.
				overtimePicker.setButton(TimePickerDialog.BUTTON_POSITIVE, "",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								// do nothing
							}
						});

				overtimePicker.show();

				// The buttons are fetched after show, since a dialog's buttons exist only once it
				// has been shown.
				Button plus = overtimePicker.getButton(TimePickerDialog.BUTTON_NEGATIVE);
				Button minus = overtimePicker.getButton(TimePickerDialog.BUTTON_NEUTRAL);
				Button nothing = overtimePicker.getButton(TimePickerDialog.BUTTON_POSITIVE);

				nothing.setEnabled(false);

				minus.setTextSize(30);
				plus.setTextSize(30);

			}
		});

		overtime2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OvertimePickerDialog overtimePicker = new OvertimePickerDialog(
						CreateOvertime.this, timeListener, 0, 0);
				// Same as for the first shift, with the second-shift flag and sign.
				firstPickerOpen = false;
				secondPickerOpen = true;
				overtimePicker.setButton(TimePickerDialog.BUTTON_NEUTRAL, "-",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								// set second overtime to "+" or "-"
								secondSign = "-";
								refreshOvertimeViews();
							}
						});
				overtimePicker.setButton(TimePickerDialog.BUTTON_NEGATIVE, "+",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								// set second overtime to "+" or "-"
								secondSign = "+";
								refreshOvertimeViews();
							}
						});
				overtimePicker.setButton(TimePickerDialog.BUTTON_POSITIVE, "",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								// do nothing
							}
						});

				overtimePicker.show();

				Button plus = overtimePicker.getButton(TimePickerDialog.BUTTON_NEGATIVE);
				Button minus = overtimePicker.getButton(TimePickerDialog.BUTTON_NEUTRAL);
				Button nothing = overtimePicker.getButton(TimePickerDialog.BUTTON_POSITIVE);

				nothing.setEnabled(false);

				minus.setTextSize(30);
				plus.setTextSize(30);

			}
		});
	}

	/**
	 * TimePickerDialog in 24-hour mode whose title follows the wheel; as an inner class it writes
	 * the picked time straight into the activity's fields.
	 */
	public class OvertimePickerDialog extends TimePickerDialog {

		public OvertimePickerDialog(Context context,
				OnTimeSetListener callBack, int hourOfDay, int minute) {
			super(context, callBack, hourOfDay, minute, true);
			updateTitle(hourOfDay, minute);
		}

		/**
		 * Zero-pads single digits, e.g. 5 becomes "05"; the title pads minutes only.
		 */
		private String twoDigits(int n) {
			return (n <= 9) ? ("" + 0 + n) : (n + "");
		}

		public void updateTitle(int hourOfDay, int minute) {
			String ue = getString(R.string.overtime2);
			setTitle(ue + ": " + hourOfDay + ":" + twoDigits(minute));
		}

		@Override
		public void onTimeChanged(TimePicker timePicker, int hourOfDay,
								  int minute) {
			super.onTimeChanged(timePicker, hourOfDay, minute);
			updateTitle(hourOfDay, minute);
			// Recorded on every wheel change, so the sign buttons see the last value shown.
			pickedHours = hourOfDay;
			pickedMinutes = minute;
			timeChanged = true;
		}
	}

	/**
	 * Rebuilds the overtime and result text of the shift whose dialog was last opened, from the
	 * picked amount and that shift's sign, and combines the amount with that shift's work time.
	 */
	private void refreshOvertimeViews() {

		TextView resultText1 = (TextView) findViewById(R.id.result1);
		TextView overtime1 = (TextView) findViewById(R.id.overtime1);
		TextView resultText2 = (TextView) findViewById(R.id.result2);
		TextView overtime2 = findViewById(R.id.overtime2);

		// overtime was not changed
		if (!timeChanged) {
			// No wheel movement since the last refresh counts as 00:00, matching the dialog's
			// starting value.
			pickedMinutes = 0;
			pickedHours = 0;
		}

		if (firstPickerOpen) {
			// The four branches pad hours and minutes to two digits each: 3 hours 5 minutes with
			// "-" gives "- 03:05".
			if ((pickedMinutes < 10) && (pickedHours >= 10)) {
				firstOvertime = firstSign + " " + pickedHours + ":0" + pickedMinutes;
			} else if ((pickedHours < 10) && (pickedMinutes >= 10)) {
				firstOvertime = firstSign + " " + "0" + pickedHours + ":" + pickedMinutes;
			} else if ((pickedMinutes < 10) && (pickedHours < 10)) {
				firstOvertime = firstSign + " " + "0" + pickedHours + ":0" + pickedMinutes;
			} else {
				firstOvertime = firstSign + " " + pickedHours + ":" + pickedMinutes;
			}
			String ue1 = getString(R.string.overtime1);
			overtime1.setText(ue1 + "\n" + firstOvertime + " " + getString(R.string.hours));
			// Green for added and red for deducted time.
			if (firstSign.equals("+")) {
				overtime1.setTextColor(Color.GREEN);
			} else {
				overtime1.setTextColor(Color.RED);
			}
			// update final calculations
			firstResult = combineTime(firstWorkTime, firstOvertime);

			resultText1.setText(" = " + getString(R.string.worktime1) + " "
					+ firstResult + " " + getString(R.string.hours));
		}

		if (secondPickerOpen) {
			if ((pickedMinutes < 10) && (pickedHours >= 10)) {
				secondOvertime = secondSign + " " + pickedHours + ":0" + pickedMinutes;
			} else if ((pickedHours < 10) && (pickedMinutes >= 10)) {
				secondOvertime = secondSign + " " + "0" + pickedHours + ":" + pickedMinutes;
			} else if ((pickedMinutes < 10) && (pickedHours < 10)) {
				secondOvertime = secondSign + " " + "0" + pickedHours + ":0" + pickedMinutes;
			} else {
				secondOvertime = secondSign + " " + pickedHours + ":" + pickedMinutes;
			}
			String ue2 = getString(R.string.overtime1);
			overtime2.setText(ue2 + "\n" + secondOvertime + " " + getString(R.string.hours));
			if (secondSign.equals("+")) {
				overtime2.setTextColor(Color.GREEN);
			} else {
				overtime2.setTextColor(Color.RED);
			}
			// update final calculations
			secondResult = combineTime(secondWorkTime, secondOvertime);

			resultText2.setText(" = " + getString(R.string.worktime1) + " "
					+ secondResult + " " + getString(R.string.hours));
		}
		// Switch to false at end of the method
		timeChanged = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_create_overtime, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Save writes the row and queues sync before returning to the calendar with the same
			// month and day extras as the left button.
			case R.id.actionSave:
				SharedPreferences sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("log", "1");
				editor.apply();
				saveOvertime();
				// pass the month to the calendar
				String dayString = dateText.split("-")[2];
				int day = Integer.parseInt(dayString.replaceFirst("^0*", ""));
				Intent intent = new Intent(getApplicationContext(), CalendarView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("month", calendar);
				intent.putExtra("selectedDayEdit", day);
				startActivity(intent);
				overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
				overtimeStore.close();
				templateStore.close();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
