/*
 * Wires each button of the info layout to the screen it is paired with in ENTRIES.
 */
package de.pelvalia.roster;

import android.content.Intent;
import android.os.Bundle;

/**
 * The hub of the app's tools; each entry opens one screen, the first leads back to the calendar.
 */
public class Info extends EdgeToEdgeActivity {

	/**
	 * Pairs of view id and activity class; each new entry needs both a view in the info layout and
	 * the activity.
	 */
	private static final Object[][] ENTRIES = {
			{R.id.info_calendar, CalendarView.class},
			{R.id.info_templates, Templates.class},
			{R.id.info_vacations, Vacations.class},
			{R.id.info_backup, Backup.class},
			{R.id.info_share, ShareDataOs.class},
			{R.id.info_calculate, Calculate.class},
			{R.id.info_autocycle, AutoCycle.class},
			{R.id.info_autodelete, AutoDelete.class},
			{R.id.info_exportpdf, ExportPdf.class},
			{R.id.info_setup_calendar, SetupCalendar.class},
			{R.id.info_change_calendars, ChangeCalendarsWebsite.class},
			{R.id.info_sync, EntryCalendar.class},
			{R.id.info_purchase, ChoosePurchase.class},
			{R.id.info_more, More.class},
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		for (Object[] entry : ENTRIES) {
			// If the target activity is already in the task, the activities above it are closed
			// first, so the calendar entry does not stack a second calendar.
			findViewById((Integer) entry[0]).setOnClickListener(v -> startActivity(
					new Intent(this, (Class<?>) entry[1]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		}
	}
}
