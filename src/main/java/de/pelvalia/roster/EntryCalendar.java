/*
 * Lets the user pick a device calendar and set the sync options, storing both in "MyPreferences".
 * The calendar list is filled only once WRITE_CALENDAR is granted, either at creation or in the
 * permission callback; until then the empty view shows. A tapped row stores its id, and
 * showCalendars checks the row whose id equals the stored one.
 */
package de.pelvalia.roster;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The device calendar: which of the device's calendars the shifts are written to ("calId", its row
 * id; "-1" while none is picked), whether days are synced as they are set ("autoSync", "1" on), and
 * the way to ManSync and ManDeleteSync.
 */
public class EntryCalendar extends EdgeToEdgeActivity {

	private static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

	private ListView calendars;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry_calendar);
		SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);
		calendars = findViewById(R.id.entry_calendars);
		calendars.setEmptyView(findViewById(R.id.entry_no_calendar));
		// The id is the row's _id, which SimpleCursorAdapter reports as the item id.
		calendars.setOnItemClickListener((parent, view, position, id) ->
				prefs.edit().putString("calId", String.valueOf(id)).apply());
		Switch autoSync = findViewById(R.id.entry_autosync);
		autoSync.setChecked(prefs.getString("autoSync", "0").equals("1"));
		autoSync.setOnCheckedChangeListener((button, on) -> prefs.edit().putString("autoSync", on ? "1" : "0").apply());
		findViewById(R.id.entry_mansync).setOnClickListener(v -> startActivity(new Intent(this, ManSync.class)));
		findViewById(R.id.entry_mandelete).setOnClickListener(v -> startActivity(new Intent(this, ManDeleteSync.class)));
		// Only WRITE_CALENDAR is tested, though both permissions are requested together.
		if (ContextCompat.checkSelfPermission(this, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
			showCalendars();
		} else {
			// Request code 1 is not checked when the result arrives.
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Checks the grant again instead of reading grantResults, so a denial leaves the list
		// empty.
		if (ContextCompat.checkSelfPermission(this, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
			showCalendars();
		}
	}

	/** The device's calendars, the picked one checked. */
	private void showCalendars() {
		Cursor cursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {
				CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null, null, null);
		calendars.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, cursor,
				new String[] {CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, new int[] {android.R.id.text1}, 0));
		// The id is stored as text and compared as a string; the default "-1" matches no row.
		String calId = getSharedPreferences("MyPreferences", 0).getString("calId", "-1");
		for (int i = 0; i < calendars.getCount(); i++) {
			if (String.valueOf(calendars.getItemIdAtPosition(i)).equals(calId)) {
				calendars.setItemChecked(i, true);
			}
		}
	}
}
