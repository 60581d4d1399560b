/*
 * Hosts the month widget and keeps currentMonth in step with it. showMonth sets the month from the
 * intent, and the page listeners move it one month at a time. The placing and overtime screens
 * receive it as "month" or "mmonth". A tapped day offers overtime or note. openOvertime reads both
 * shift tables and the overtime table to choose the screen and its extras. editNote writes the
 * notes table, then passes the change to enqueue, which queues a WebsiteWorker job only while a
 * website calendar is active.
 */
package de.pelvalia.roster;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import calendarexception.CalendarDateException;

/**
 * The main screen: the month calendar, starting at this month or at the month that a returning
 * screen hands back. A tapped day opens its overtime or its note; the shift buttons open the
 * placing of shift 1 or shift 2.
 */
public class CalendarView extends EdgeToEdgeActivity {

	InterstitialAd interstitialAd;
	de.pelvalia.roster.calendar.CalendarView calendarView;
	/**
	 * First of the shown month. The page listeners change this same object in place.
	 */
	GregorianCalendar currentMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		calendarView = (de.pelvalia.roster.calendar.CalendarView) findViewById(R.id.calendar);
		calendarView.initialize();
		// add rolls the year, so December plus one month gives January of the next year.
		calendarView.setOnForwardPageChangeListener(() -> currentMonth.add(GregorianCalendar.MONTH, 1));
		calendarView.setOnPreviousPageChangeListener(() -> currentMonth.add(GregorianCalendar.MONTH, -1));
		calendarView.setOnDayClickListener(day -> {
			// Locale.US keeps the yyyy-MM-dd key in Western digits, matching the stored dates
			// under any device locale.
			String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getCalendar().getTime());
			new AlertDialog.Builder(this).setTitle(date)
					.setItems(new String[] {getString(R.string.overtime), getString(R.string.note)},
							(dialog, which) -> {
								// which is the item index: 0 is overtime, 1 is note.
								if (which == 0) openOvertime(day.getCalendar(), date);
								else editNote(day.getCalendar(), date);
							})
					.show();
		});
		findViewById(R.id.buttonShift1).setOnClickListener(v -> placeShifts(1));
		findViewById(R.id.buttonShift2).setOnClickListener(v -> placeShifts(2));
		findViewById(R.id.buttonInfo).setOnClickListener(v -> startActivity(new Intent(this, Info.class)));
		// Runs after the listeners are in place and sets currentMonth, which they and the shift
		// buttons read.
		showMonth(getIntent());

		// An interstitial is asked for on each start until ads are bought off; a failed load takes
		// the count back.
		SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);
		if (!prefs.getBoolean("de.pelvalia.roster.ads", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("countViewInterAdmob", prefs.getInt("countViewInterAdmob", 0) + 1).apply();
			// The counter rises before the task is scheduled; the Timer runs the task on its own
			// thread after 1000 ms.
			new Timer().schedule(new AdTimerTask(this, new AdRequest(), new FullScreenContentCallback() {}, prefs, editor), 1000);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls then see this intent instead of the one that created the activity.
		setIntent(intent);
		showMonth(intent);
	}

	private void showMonth(Intent intent) {
		currentMonth = new GregorianCalendar();
		if (intent.getSerializableExtra("month") != null) {
			currentMonth = (GregorianCalendar) intent.getSerializableExtra("month");
		}
		// Any day of the chosen month is moved to the 1st; for example, the 17th becomes the 1st.
		currentMonth.set(GregorianCalendar.DAY_OF_MONTH, 1);
		try {
			calendarView.setDate(currentMonth);
		} catch (CalendarDateException e) {
		}
	}

	private void placeShifts(int shift) {
		// CalendarViewEdit receives the shown month and the chosen shift number, 1 or 2.
		startActivity(new Intent(this, CalendarViewEdit.class).putExtra("month", currentMonth).putExtra("choosedShift", shift));
	}

	/** The day's overtime: EditOvertime where the day has a row, else CreateOvertime. */
	private void openOvertime(Calendar day, String date) {
		EventsDbAdapter2 shift1Db = new EventsDbAdapter2(this).open();
		EventsDbAdapter shift2Db = new EventsDbAdapter(this).open();
		OvertimeDbAdapter overtimeDb = new OvertimeDbAdapter(this).open();
		// A non-null overtime cursor picks EditOvertime. "month" is two-digit text, e.g.
		// zero-based 2 gives "03". idOne and idTwo are template ids, or -1 for no shift.
		Intent intent = new Intent(this, overtimeDb.fetchByDate(date) != null ? EditOvertime.class : CreateOvertime.class)
				.putExtra("month", String.format(Locale.US, "%02d", day.get(Calendar.MONTH) + 1))
				.putExtra("year", String.valueOf(day.get(Calendar.YEAR)))
				.putExtra("date", date)
				.putExtra("idOne", templateId(shift1Db.fetchByDate(date)))
				.putExtra("idTwo", templateId(shift2Db.fetchByDate(date)))
				.putExtra("mmonth", currentMonth);
		// Closed only after the extras have been read from their cursors.
		shift1Db.close();
		shift2Db.close();
		overtimeDb.close();
		startActivity(intent);
	}

	private static int templateId(Cursor shift) {
		// fetchByDate gives null for no row, otherwise a cursor already on its first row, so the
		// value is read directly.
		return shift == null ? -1 : shift.getInt(shift.getColumnIndex("idTemplate"));
	}

	/** Writes, changes or deletes the day's note, and sends it to the website calendar. */
	private void editNote(Calendar day, String date) {
		// Stays open while the dialog shows; the save, cancel and delete buttons each close it.
		NotesDbAdapter notesDb = new NotesDbAdapter(this).open();
		Cursor note = notesDb.fetchByDate(date);
		String month = String.format(Locale.US, "%02d", day.get(Calendar.MONTH) + 1);
		String year = String.valueOf(day.get(Calendar.YEAR));
		EditText text = new EditText(this);
		// An existing note's text is read from column 2 to prefill the field.
		if (note != null) text.setText(note.getString(2));
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.note) + " " + date).setView(text)
				.setNegativeButton(R.string.cancel, (dialog, which) -> notesDb.close())
				.setPositiveButton(R.string.save, (dialog, which) -> {
					Data.Builder work = new Data.Builder().putString("note", text.getText().toString()).putString("date", date);
					if (note == null) {
						long id = notesDb.insertNote(date, month, year, text.getText().toString());
						// A new note sends its local row id as appNoteId; updates and deletes send
						// none.
						enqueue(work.putString("workType", "addNote").putString("appNoteId", String.valueOf(id)));
					} else {
						notesDb.updateNote(note.getLong(0), date, month, year, text.getText().toString());
						enqueue(work.putString("workType", "updateNote"));
					}
					notesDb.close();
					// Redraws the shown month, so the day's note marker follows the change.
					calendarView.pageAdapter.refresh();
				});
		// Delete is offered only when the date already has a note.
		if (note != null) {
			builder.setNeutralButton(R.string.delete, (dialog, which) -> {
				notesDb.deleteNote(note.getLong(0));
				enqueue(new Data.Builder().putString("workType", "deleteNote").putString("date", date));
				notesDb.close();
				calendarView.pageAdapter.refresh();
			});
		}
		builder.show();
	}

	/** With a website calendar active, the work goes to WebsiteWorker. */
	private void enqueue(Data.Builder work) {
		SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);
		// Without "activeId" nothing is queued; with it, each request gets the active id and a
		// fresh uuid.
		if (prefs.contains("activeId")) {
			work.putString("id", prefs.getString("activeId", "")).putString("uuid", UUID.randomUUID().toString());
			WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(WebsiteWorker.class).setInputData(work.build()).build());
		}
	}
}
