/*
 * Robolectric tests for the device calendar screens: EntryCalendar picks a calendar and turns
 * automatic sync on or off, ManSync writes the shifts of a date range to that calendar, and
 * ManDeleteSync removes them. Before each test, a fake provider is registered under the calendar
 * authority with read and write permission granted. The helpers create device calendars and bare
 * events, read and click list rows, set date fields through their picker dialogs and dump every
 * device event as a sortable string. Sync state is checked in the "MyPreferences" file: calId,
 * autoSync, and keys of the form "yyyy-MM-dd n", which hold the device event id of shift n on that
 * day.
 */
package de.pelvalia.roster;

import static de.pelvalia.roster.CalendarViewTest.toastAfterClick;
import static de.pelvalia.roster.CalendarViewTest.openFromInfo;
import static de.pelvalia.roster.CalendarViewTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import devicecalendar.DeviceCalendarProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class DeviceCalendarSyncTest {

    /**
     * A fixed US-locale pattern keeps the event strings independent of the default locale the
     * tests run under.
     */
    static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * This is the file that the screens under test read and write.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);

    @Before
    public void deviceWithCalendarProvider() {
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /** A calendar of the device, as the device's own calendar account makes it. */
    static long deviceCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
        // The new calendar's id is parsed from the row URI that the insert returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    static void pick(ListView list, int position) {
        // Gets a fresh view from the adapter instead of a laid-out child, so it works before the
        // list has been drawn.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    static String row(ListView list, int position) {
        // Assumes that the adapter's row view is itself a TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** Taps the date field and sets the day (yyyy-MM-dd) in its picker. */
    static void pickDate(Activity activity, int field, String day) {
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] parts = day.split("-");
        // DatePicker months count from zero, so "2031-05-05" becomes year 2031, month 4, day 5.
        dialog.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the date listener update the field before the next step
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens ManSync or ManDeleteSync from the device calendar screen and sets its range. */
    static <T extends Activity> T openWithRange(EntryCalendar entry, int button, Class<T> screen, int fromField, int toField, String from, String to) {
        entry.findViewById(button).performClick();
        T activity = follow(entry, screen);
        // The from field is set before the to field, in the order a user would fill them.
        pickDate(activity, fromField, from);
        pickDate(activity, toField, to);
        return activity;
    }

    /** The device's events: calendar, title, location, start, end. */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {"calendar_id", "title", "eventLocation", "dtstart", "dtend"}, null, null, "dtstart, title")) {
            while (c.moveToNext()) {
                // A row reads like "5 Early @Ward A 2031-05-05 06:00 - 2031-05-05 14:00". Rows are
                // ordered by start, then by title, so tests can compare whole lists.
                events.add(c.getLong(0) + " " + c.getString(1) + " @" + c.getString(2) + " "
                        + MINUTE.format(new Date(c.getLong(3))) + " - " + MINUTE.format(new Date(c.getLong(4))));
            }
        }
        return events;
    }

    /**
     * The event has only a calendar and a title; the delete test needs nothing more than an
     * existing row id.
     */
    static long addEvent(long calendar, String title) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendar);
        values.put("title", title);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }

    @Test
    public void picksTheDeviceCalendarAndAutomaticSync() {
        deviceCalendar("Personal");
        long work = deviceCalendar("Work");
        EntryCalendar entry = openFromInfo(R.id.info_sync, EntryCalendar.class);
        ListView calendars = entry.findViewById(R.id.entry_calendars);
        // Both device calendars are listed, and Work, inserted second, is row 1.
        assertEquals(2, calendars.getCount());
        assertEquals("Work", row(calendars, 1));
        pick(calendars, 1);
        // The chosen calendar's id is stored as a string; "-1" is only the default when nothing
        // was stored.
        assertEquals(String.valueOf(work), prefs.getString("calId", "-1"));

        Switch autoSync = entry.findViewById(R.id.entry_autosync);
        assertFalse(autoSync.isChecked());
        autoSync.performClick();
        assertEquals("1", prefs.getString("autoSync", ""));

        // Reopening the screen restores the checked calendar and the switch state from prefs.
        entry = openFromInfo(R.id.info_sync, EntryCalendar.class);
        assertEquals(1, ((ListView) entry.findViewById(R.id.entry_calendars)).getCheckedItemPosition());
        autoSync = entry.findViewById(R.id.entry_autosync);
        assertTrue(autoSync.isChecked());
        // Turning the switch off writes "0", not an empty value.
        autoSync.performClick();
        assertEquals("0", prefs.getString("autoSync", ""));
    }

    @Test
    public void syncWritesTheShiftsOfAWeekAndUpdatesThemAfter() {
        long calendar = deviceCalendar("Work");
        TemplatesDbAdapter templates = new TemplatesDbAdapter(RuntimeEnvironment.getApplication()).open();
        int early = (int) templates.insertTemplate("F", "Early", 0xFF2196F3, "Ward A", false, "06:00", "14:00", "00:30");
        // the 12-hour forms: one space and two before AM/PM, 12 PM is noon and 12 AM midnight
        int noon = (int) templates.insertTemplate("M", "Noon", 0xFF4CAF50, "Ward B", false, "12:00 PM", "12:30  AM", "00:30");
        // Night runs from 22:00 to 06:00 on the next day.
        int night = (int) templates.insertTemplate("N", "Night", 0xFF3F51B5, "Ward C", false, "10:00 PM", "6:00  AM", "00:30");
        EventsDbAdapter2 first = new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open();
        first.insertEvent(early, "2031-05-05", "05", "2031");
        first.insertEvent(noon, "2031-05-07", "05", "2031");
        // The early shift on the 12th lies outside the synced range 5 to 11 and must not be
        // written.
        first.insertEvent(early, "2031-05-12", "05", "2031");
        new EventsDbAdapter(RuntimeEnvironment.getApplication()).open().insertEvent(night, "2031-05-07", "05", "2031");

        EntryCalendar entry = openFromInfo(R.id.info_sync, EntryCalendar.class);
        pick((ListView) entry.findViewById(R.id.entry_calendars), 0);
        ManSync sync = openWithRange(entry, R.id.entry_mansync, ManSync.class, R.id.fromDate, R.id.toDate, "2031-05-05", "2031-05-11");
        // With shift one selected, the 5th and the 7th are written; the 12th is not counted.
        assertEquals("Success: 2\nError: 0", toastAfterClick(sync, R.id.bttnStart));
        // shiftTwo selects the second shift, which has only the night shift on the 7th.
        sync.findViewById(R.id.shiftTwo).performClick();
        assertEquals("Success: 1\nError: 0", toastAfterClick(sync, R.id.bttnStart));
        List<String> expected = new ArrayList<>(List.of(
                calendar + " Early @Ward A 2031-05-05 06:00 - 2031-05-05 14:00",
                calendar + " Noon @Ward B 2031-05-07 12:00 - 2031-05-08 00:30",
                calendar + " Night @Ward C 2031-05-07 22:00 - 2031-05-08 06:00"));
        // Both shifts of the 7th end after midnight, on the 8th.
        assertEquals(expected, events());

        // The template of an already synced shift changes in name, location and times.
        templates.updateTemplate(early, "F", "Early late", 0xFF2196F3, "Ward D", false, "07:00", "15:00", "00:30");
        sync.findViewById(R.id.shiftOne).performClick();
        // Syncing again updates the existing event instead of adding one: the list still has three
        // entries, and only the first has changed.
        assertEquals("Success: 2\nError: 0", toastAfterClick(sync, R.id.bttnStart));
        expected.set(0, calendar + " Early late @Ward D 2031-05-05 07:00 - 2031-05-05 15:00");
        assertEquals(expected, events());

        // an event that the user deleted on the device is written anew
        RuntimeEnvironment.getApplication().getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "title = 'Noon'", null);
        // The sync reports two successes and the event list is back to the expected three entries.
        assertEquals("Success: 2\nError: 0", toastAfterClick(sync, R.id.bttnStart));
        assertEquals(expected, events());
    }

    @Test
    public void deleteRemovesTheSyncedEventsOfTheChosenShift() {
        long calendar = deviceCalendar("Work");
        long early = addEvent(calendar, "Early");
        long late = addEvent(calendar, "Late");
        // the event ids as the sync stores them; one of them the user has deleted on the device
        prefs.edit().putString("2031-05-05 1", String.valueOf(early)).putString("2031-05-05 2", String.valueOf(late))
                .putString("2031-05-06 1", String.valueOf(late + 1)).commit();

        ManDeleteSync delete = openWithRange(openFromInfo(R.id.info_sync, EntryCalendar.class), R.id.entry_mandelete, ManDeleteSync.class,
                R.id.fromdate, R.id.todate, "2031-05-05", "2031-05-06");
        // For shift one in the range 5 to 6, the event on the 5th is deleted and the missing one
        // on the 6th counts as an error. Both prefs keys are removed either way.
        assertEquals("Success: 1\nError: 1", toastAfterClick(delete, R.id.Button_reset_generate));
        assertEquals(1, events().size());
        assertTrue(events().get(0).contains("Late"));
        assertFalse(prefs.contains("2031-05-05 1"));
        assertFalse(prefs.contains("2031-05-06 1"));

        // Button_second switches to the second shift, whose stored event on the 5th is the late
        // one.
        delete.findViewById(R.id.Button_second).performClick();
        assertEquals("Success: 1\nError: 0", toastAfterClick(delete, R.id.Button_reset_generate));
        assertEquals(0, events().size());
        assertFalse(prefs.contains("2031-05-05 2"));

        delete.findViewById(R.id.Button_list).performClick();
        // Button_list returns to the calendar choice screen.
        assertEquals(EntryCalendar.class.getName(), shadowOf(delete).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoCalendarPickedNothingIsWritten() {
        // A device calendar exists but none is picked, so calId stays unset.
        deviceCalendar("Work");
        int early = (int) new TemplatesDbAdapter(RuntimeEnvironment.getApplication()).open()
                .insertTemplate("F", "Early", 0xFF2196F3, "Ward A", false, "06:00", "14:00", "00:30");
        new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open().insertEvent(early, "2031-05-05", "05", "2031");

        ManSync sync = openWithRange(openFromInfo(R.id.info_sync, EntryCalendar.class), R.id.entry_mansync, ManSync.class,
                R.id.fromDate, R.id.toDate, "2031-05-05", "2031-05-05");
        // Without a picked calendar, the sync counts no success and no error, writes no event and
        // stores no key.
        assertEquals("Success: 0\nError: 0", toastAfterClick(sync, R.id.bttnStart));
        assertEquals(0, events().size());
        assertFalse(prefs.contains("2031-05-05 1"));

        // bttnext returns to the calendar choice screen.
        sync.findViewById(R.id.bttnext).performClick();
        assertEquals(EntryCalendar.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
    }
}
