/*
 * Robolectric tests that drive the calendar screen and its shift-placing screen through real
 * clicks, then check the results in the app's database adapters, the grid cells, toasts, a
 * registered device calendar provider and the scheduled WorkManager jobs. The static helpers
 * create templates, tap grid cells by date string, open the placing screen with a chosen template
 * row and pick from a day's menu. They build on the helpers imported from CalendarViewTest and
 * call settle after each click, before a test reads any state. Tests that need a date derive it
 * from the shared month field, so the dates fall in the month of the run.
 */
package de.pelvalia.roster;

import static de.pelvalia.roster.CalendarViewTest.cell;
import static de.pelvalia.roster.CalendarViewTest.day;
import static de.pelvalia.roster.CalendarViewTest.settle;
import static de.pelvalia.roster.CalendarViewTest.startApp;
import static de.pelvalia.roster.CalendarViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;

import devicecalendar.DeviceCalendarProvider;
import servers.LocalServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class DayActionsTest {

    /**
     * Taken once when the class loads. Tests turn it into day strings with day(month, n), and into
     * the two-digit, one-based month and the year that insertEvent takes.
     */
    static Calendar month = Calendar.getInstance();

    /**
     * Every template gets the same colour, the location "Ward 3" and the false flag. The row id is
     * narrowed to int because tests compare it with column 2 of event rows and with int intent
     * extras.
     */
    static int template(String kuerzel, String name, String von, String bis, String pause) {
        return (int) new TemplatesDbAdapter(RuntimeEnvironment.getApplication()).open()
                .insertTemplate(kuerzel, name, 0xFF2196F3, "Ward 3", false, von, bis, pause);
    }

    /**
     * Looks up the cell for a date string and asks the grid for that cell's adapter position. It
     * clicks with that position as both position and id, so the item listener sees the same call a
     * user tap makes.
     */
    static void tap(Activity activity, String date) {
        GridView grid = activity.findViewById(R.id.calendar_grid);
        View cell = cell(activity, date);
        int position = grid.getPositionForView(cell);
        grid.performItemClick(cell, position, position);
        settle();
    }

    /** Opens the shift screen from the calendar's button and picks the first template. */
    static Activity placing(Activity calendar, int button, int row) {
        calendar.findViewById(button).performClick();
        // Robolectric only records the started intent, so the placing screen is built by hand from
        // the intent that the calendar's button started.
        Activity edit = Robolectric.buildActivity(CalendarViewEdit.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
        ListView templates = edit.findViewById(R.id.listview_calendar_names);
        // Fills the list's children, so that getChildAt(row) returns a view instead of null.
        shadowOf(templates).populateItems();
        templates.performItemClick(templates.getChildAt(row), row, templates.getItemIdAtPosition(row));
        settle();
        return edit;
    }

    /** The calendar's day menu: item 0 overtime, item 1 note. */
    static void dayMenu(Activity calendar, String date, int item) {
        tap(calendar, date);
        // The day menu is taken to be the latest dialog shown, and to be a list AlertDialog whose
        // item index selects the action.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(item);
        settle();
    }

    @Test
    public void placeAndRemoveShiftsOfBothKinds() {
        // The template ids are kept to check what each placed day points to; early is inserted
        // first, so it is row 0 in the template list.
        int early = template("F", "Early", "06:00", "14:00", "00:30");
        int late = template("S", "Late", "14:00", "22:00", "00:30");
        CalendarViewTest.startWorkManager();
        ActivityController<CalendarView> controller = Robolectric.buildActivity(CalendarView.class).setup();
        CalendarView calendar = controller.get();

        // buttonShift1 with row 0 places the early template on the first shift.
        Activity edit = placing(calendar, R.id.buttonShift1, 0);
        tap(edit, day(month, 10));
        // Tapping day 11 twice places the shift and then removes it, so no row is left for that
        // day.
        tap(edit, day(month, 11));
        tap(edit, day(month, 11));
        // Column 2 of an event row holds the template id; EventsDbAdapter2 is the store for the
        // first shift.
        assertEquals(early, new EventsDbAdapter2(edit).open().fetchByDate(day(month, 10)).getInt(2));
        assertNull(new EventsDbAdapter2(edit).open().fetchByDate(day(month, 11)));
        // The cell shows the template's short code, here "F".
        assertEquals("F", text(cell(edit, day(month, 10)), R.id.dateTextEvent1));

        // buttonShift2 with row 1 places the late template on the second shift, stored through
        // EventsDbAdapter.
        edit = placing(calendar, R.id.buttonShift2, 1);
        tap(edit, day(month, 10));
        assertEquals(late, new EventsDbAdapter(edit).open().fetchByDate(day(month, 10)).getInt(2));
        // a day of another month is refused
        GridView grid = edit.findViewById(R.id.calendar_grid);
        // Child 41 is a grid cell that the test takes to lie outside the displayed month; clicking
        // it must show the refusal toast and add no row.
        grid.performItemClick(grid.getChildAt(41), 41, 41);
        settle();
        assertEquals(edit.getString(R.string.event_not_in_selected_period), ShadowToast.getTextOfLatestToast());
        // Only the late shift on day 10 is in the second-shift store; the refused click added
        // nothing.
        assertEquals(1, new EventsDbAdapter(edit).open().fetchAll().getCount());

        edit.findViewById(R.id.change_shift_type).performClick();
        // The placing screen's intent is delivered to the calendar that is already running, as a
        // new intent rather than a new activity.
        controller.newIntent(shadowOf(edit).getNextStartedActivity());
        settle();
        // After the return, day 10 shows the second shift's code in dateTextEvent3 and the first
        // shift's code in dateTextEvent2.
        assertEquals("S", text(cell(calendar, day(month, 10)), R.id.dateTextEvent3).trim());
        assertEquals("F", text(cell(calendar, day(month, 10)), R.id.dateTextEvent2).trim());
    }

    @Test
    public void createEditAndDeleteOvertime() {
        // noon to one on a 12-hour clock, one space before the suffix
        int noon = template("F", "Noon", "12:00 PM", "01:00 PM", "00:00");
        new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open()
                .insertEvent(noon, day(month, 10), String.format("%02d", month.get(Calendar.MONTH) + 1), String.valueOf(month.get(Calendar.YEAR)));
        // and on shift two a timed template without times
        int without = template("W", "Without", "", "", "00:00");
        // The template without times goes on the second shift of the same day.
        new EventsDbAdapter(RuntimeEnvironment.getApplication()).open()
                .insertEvent(without, day(month, 10), String.format("%02d", month.get(Calendar.MONTH) + 1), String.valueOf(month.get(Calendar.YEAR)));
        CalendarView calendar = startApp();
        settle();
        // Item 0 opens the overtime screen; with no overtime row stored yet, that is
        // CreateOvertime.
        dayMenu(calendar, day(month, 10), 0);
        Intent create = shadowOf(calendar).getNextStartedActivity();
        assertEquals(CreateOvertime.class.getName(), create.getComponent().getClassName());
        // The intent carries the template ids of both shifts of the day, under idOne and idTwo.
        assertEquals(noon, create.getIntExtra("idOne", 0));
        assertEquals(without, create.getIntExtra("idTwo", 0));
        CreateOvertime overtime = Robolectric.buildActivity(CreateOvertime.class, create).setup().get();
        overtime.findViewById(R.id.overtime1).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Three hours are entered for shift one and confirmed with the neutral button.
        picker.updateTime(3, 0);
        picker.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        settle();
        // one hour of work less three hours
        assertTrue(((TextView) overtime.findViewById(R.id.result1)).getText().toString().contains("-02:00"));
        overtime.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        Cursor row = new OvertimeDbAdapter(overtime).open().fetchByDate(day(month, 10));
        // The stored value is "- 03:00", the entered hours with a minus sign and a space.
        assertEquals("- 03:00", row.getString(2));
        // Saving returns to the calendar screen.
        assertEquals(CalendarView.class.getName(), shadowOf(overtime).getNextStartedActivity().getComponent().getClassName());

        // Now that day 10 has an overtime row, the same menu item opens EditOvertime.
        dayMenu(calendar, day(month, 10), 0);
        Intent edit = shadowOf(calendar).getNextStartedActivity();
        assertEquals(EditOvertime.class.getName(), edit.getComponent().getClassName());
        EditOvertime editing = Robolectric.buildActivity(EditOvertime.class, edit).setup().get();
        editing.findViewById(R.id.textViewOvertimeOne).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(4, 0);
        picker.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        settle();
        // Four hours entered against one hour worked shows -03:00.
        assertTrue(((TextView) editing.findViewById(R.id.textViewDiffShiftOne)).getText().toString().contains("-03:00"));
        editing.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals("- 04:00", new OvertimeDbAdapter(editing).open().fetchByDate(day(month, 10)).getString(2));

        // A fresh EditOvertime built from the same intent deletes the row just saved.
        editing = Robolectric.buildActivity(EditOvertime.class, edit).setup().get();
        editing.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        assertNull(new OvertimeDbAdapter(editing).open().fetchByDate(day(month, 10)));
    }

    @Test
    public void addChangeAndDeleteNoteWithWebsiteWork() throws Exception {
        // The active id "7" is expected later as the id in each scheduled job's input.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit().putString("activeId", "7").commit();
        CalendarView calendar = startApp();
        settle();
        // The first pass adds a note to day 12 and the second changes it, so add and update jobs
        // are both scheduled.
        for (String note : new String[] {"Dentist", "Dentist 9:00"}) {
            dayMenu(calendar, day(month, 12), 1);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText text = (EditText) shadowOf(dialog).getView();
            text.setText(note);
            // The positive button saves the text of the dialog's EditText.
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(note, new NotesDbAdapter(calendar).open().fetchByDate(day(month, 12)).getString(2));
        }
        // A day with a note shows the note icon.
        assertEquals(View.VISIBLE, cell(calendar, day(month, 12)).findViewById(R.id.noteImageView).getVisibility());
        dayMenu(calendar, day(month, 12), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertNull(new NotesDbAdapter(calendar).open().fetchByDate(day(month, 12)));
        assertEquals(View.INVISIBLE, cell(calendar, day(month, 12)).findViewById(R.id.noteImageView).getVisibility());

        // Each job is written as "workType id dateMatches uuidPresent;", so one contains check
        // covers all four input fields.
        StringBuilder work = new StringBuilder();
        WorkSpecDao specs = WorkManagerImpl.getInstance(calendar).getWorkDatabase().workSpecDao();
        // Room is not read on the main thread
        for (WorkSpec spec : Executors.newSingleThreadExecutor().submit(() -> specs.getWorkSpecs(specs.getAllWorkSpecIds())).get()) {
            work.append(spec.input.getString("workType")).append(' ').append(spec.input.getString("id")).append(' ')
                    .append(spec.input.getString("date").equals(day(month, 12))).append(spec.input.getString("uuid") != null).append(';');
        }
        // Each of the three note actions must have queued one job for id 7, with day 12's date and
        // a uuid.
        assertTrue(work.toString(), work.toString().contains("addNote 7 truetrue;"));
        assertTrue(work.toString(), work.toString().contains("updateNote 7 truetrue;"));
        assertTrue(work.toString(), work.toString().contains("deleteNote 7 truetrue;"));
    }

    /**
     * Runs with a German locale, where 25 and 26 December are public holidays and 24 December is
     * not.
     */
    @Test
    @Config(qualifiers = "de-rDE-w400dp-h900dp")
    public void holidaysOfTheReplacementShowRed() throws Exception {
        // Local servers are started before the calendar screen opens.
        LocalServers.start();
        // The month extra opens December 2026, whatever the date of the run.
        Intent december = new Intent(RuntimeEnvironment.getApplication(), CalendarView.class).putExtra("month", new GregorianCalendar(2026, Calendar.DECEMBER, 1));
        CalendarView calendar = Robolectric.buildActivity(CalendarView.class, december).setup().get();
        settle();
        assertEquals(Color.RED, ((TextView) cell(calendar, "2026-12-25").findViewById(R.id.date)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) cell(calendar, "2026-12-26").findViewById(R.id.date)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) cell(calendar, "2026-12-24").findViewById(R.id.date)).getCurrentTextColor());
    }

    @Test
    public void autoSyncWritesAndDeletesDeviceEvents() {
        // A fake calendar provider is registered under the authority that CalendarContract URIs
        // use.
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        Uri calendars = Uri.parse("content://com.android.calendar/calendars");
        ContentValues device = new ContentValues();
        device.put("calendar_displayName", "Work");
        // The new calendar's id is the last segment of the returned row URI.
        long calId = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(calendars, device).getLastPathSegment());
        // autoSync "1" and calId make placing a shift also write it to that device calendar.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit()
                .putString("autoSync", "1").putString("calId", String.valueOf(calId)).commit();
        // one space and two before PM
        template("M", "Midday", "12:30 PM", "08:00  PM", "00:30");
        Activity edit = placing(startApp(), R.id.buttonShift1, 0);

        tap(edit, day(month, 10));
        // The device event id is kept in prefs under "date 1"; the suffix 1 matches shift one,
        // which buttonShift1 placed.
        String eventId = edit.getSharedPreferences("MyPreferences", 0).getString(day(month, 10) + " 1", null);
        assertNotNull(eventId);
        Cursor event = edit.getContentResolver().query(Uri.parse("content://com.android.calendar/events/" + eventId), null, null, null, null);
        assertTrue(event.moveToFirst());
        assertEquals("Midday", event.getString(event.getColumnIndex("title")));
        assertEquals("Ward 3", event.getString(event.getColumnIndex("eventLocation")));
        Calendar start = Calendar.getInstance();
        start.setTime(new Date(event.getLong(event.getColumnIndex("dtstart"))));
        // 12:30 PM starts in hour 12 and 08:00 PM (two spaces before PM) ends in hour 20.
        assertEquals(12, start.get(Calendar.HOUR_OF_DAY));
        start.setTime(new Date(event.getLong(event.getColumnIndex("dtend"))));
        assertEquals(20, start.get(Calendar.HOUR_OF_DAY));

        // Tapping the day again removes the shift, its prefs key and the device event.
        tap(edit, day(month, 10));
        assertNull(edit.getSharedPreferences("MyPreferences", 0).getString(day(month, 10) + " 1", null));
        assertEquals(0, edit.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null, null, null, null).getCount());
    }

    @Test
    public void placingPagesWholeMonthsFromTheLastDays() {
        // Starting on 31 January checks that each page turn lands on the next or previous month
        // and skips none, although February has no 31st.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarViewEdit.class)
                .putExtra("month", new GregorianCalendar(2027, Calendar.JANUARY, 31)).putExtra("choosedShift", 1);
        CalendarViewEdit edit = Robolectric.buildActivity(CalendarViewEdit.class, intent).setup().get();
        edit.findViewById(R.id.calendar_next).performClick();
        assertEquals(Calendar.FEBRUARY, edit.currentMonth.get(Calendar.MONTH));
        edit.findViewById(R.id.calendar_next).performClick();
        assertEquals(Calendar.MARCH, edit.currentMonth.get(Calendar.MONTH));
        edit.findViewById(R.id.calendar_previous).performClick();
        edit.findViewById(R.id.calendar_previous).performClick();
        assertEquals(Calendar.JANUARY, edit.currentMonth.get(Calendar.MONTH));
    }
}
