package de.pelvalia.roster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.GregorianCalendar;
import java.util.Timer;

import calendarexception.CalendarDateException;

/**
 * The main screen: the month calendar, starting at this month or at the month that a returning
 * screen hands back.
 */
public class CalendarView extends EdgeToEdgeActivity {

	X0.a_2 adHelper;
	de.pelvalia.roster.calendar.CalendarView calendarView;
	GregorianCalendar currentMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		calendarView = (de.pelvalia.roster.calendar.CalendarView) findViewById(R.id.calendar);
		calendarView.initialize();
		calendarView.setOnForwardPageChangeListener(() -> currentMonth.add(GregorianCalendar.MONTH, 1));
		calendarView.setOnPreviousPageChangeListener(() -> currentMonth.add(GregorianCalendar.MONTH, -1));
		findViewById(R.id.buttonInfo).setOnClickListener(v -> startActivity(new Intent(this, Info.class)));
		showMonth(getIntent());

		// An interstitial is asked for on each start until ads are bought off; a failed load takes
		// the count back.
		SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);
		if (!prefs.getBoolean("de.pelvalia.roster.ads", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("countViewInterAdmob", prefs.getInt("countViewInterAdmob", 0) + 1).apply();
			new Timer().schedule(new AdTimerTask(this, new M0.f_2(), new M0.k_2(), prefs, editor), 1000);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showMonth(intent);
	}

	private void showMonth(Intent intent) {
		currentMonth = new GregorianCalendar();
		if (intent.getSerializableExtra("month") != null) {
			currentMonth = (GregorianCalendar) intent.getSerializableExtra("month");
		}
		try {
			calendarView.setDate(currentMonth);
		} catch (CalendarDateException e) {
		}
	}
}
