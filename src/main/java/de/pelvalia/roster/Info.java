package de.pelvalia.roster;

import android.content.Intent;
import android.os.Bundle;

/**
 * The hub of the app's tools; each entry opens one screen, the first leads back to the calendar.
 */
public class Info extends EdgeToEdgeActivity {

	private static final Object[][] ENTRIES = {
			{R.id.info_calendar, CalendarView.class},
			{R.id.info_sync, EntryCalendar.class},
			{R.id.info_purchase, ChoosePurchase.class},
			{R.id.info_more, More.class},
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		for (Object[] entry : ENTRIES) {
			findViewById((Integer) entry[0]).setOnClickListener(v -> startActivity(
					new Intent(this, (Class<?>) entry[1]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		}
	}
}
