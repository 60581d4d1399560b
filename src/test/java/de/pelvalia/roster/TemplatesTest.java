/*
 * Drives the template and vacation screens under Robolectric on a 400 by 900 dp screen. Templates
 * are created, edited, recoloured, reordered by dragging and deleted. The tests check the stored
 * rows, the order kept as a JSON list of ids under sortedIds in the shared preferences, and what a
 * delete does to shifts and overtime. A vacation is saved as a range plus one row per day and,
 * with calendar sync on, as one whole-day event per day in a content provider set up for the test.
 * A local HTTP server runs around each test, and dialogs are answered through ShadowDialog with
 * the main looper idled after each button.
 */
package de.pelvalia.roster;

import static de.pelvalia.roster.CalendarViewTest.cell;
import static de.pelvalia.roster.CalendarViewTest.day;
import static de.pelvalia.roster.CalendarViewTest.follow;
import static de.pelvalia.roster.CalendarViewTest.openFromInfo;
import static de.pelvalia.roster.CalendarViewTest.settle;
import static de.pelvalia.roster.CalendarViewTest.startApp;
import static de.pelvalia.roster.CalendarViewTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import devicecalendar.DeviceCalendarProvider;
import servers.LocalServers;

import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class TemplatesTest {

    HttpServer servers;

    @Before
    public void startServers() throws IOException {
        // Started before each test and stopped after it with no delay, so no test sees a server
        // left over from another.
        servers = LocalServers.start();
    }

    @After
    public void stopServers() {
        servers.stop(0);
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when the view has a click listener, so a field that
        // ignores clicks fails here instead of at the later dialog lookup.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Picks a time in the dialog that the field opened. */
    static void pickTime(Activity activity, int field, int hour, int minute) {
        click(activity, field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The positive button hands the time to the field, and idling lets the field update before
        // the next step.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a day of the month in the dialog that the field opened. */
    static void pickDate(Activity activity, int field, Calendar month, int day) {
        click(activity, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The year and the zero-based month come from the caller's Calendar; the day comes from
        // the argument.
        dialog.updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog shown last. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of a colour list that shows the colour. */
    static void clickColour(Activity activity, int listId, int colour) {
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is built for each position. Its background must be a ColorDrawable
            // whose colour matches in all four bytes, alpha included. Only the first matching row
            // is clicked.
            if (((ColorDrawable) list.getAdapter().getView(i, null, list).getBackground()).getColor() == colour) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row in colour " + Integer.toHexString(colour));
    }

    /** Takes a colour already in use: the colour dialog's other button lists them, a click hands one back to the form. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T colourInUse(T form, int button, Class<? extends Activity> screen, int listId, int colour) {
        // The colour button opens a dialog whose negative button leads to the colours in use.
        // Clicking a row there returns to a new instance of the form, and callers must use that
        // instance from then on, as the tests do by reassigning it.
        click(form, button);
        answer(DialogInterface.BUTTON_NEGATIVE);
        Activity colours = follow(form, screen);
        clickColour(colours, listId, colour);
        return follow(colours, (Class<T>) form.getClass());
    }

    /** Drags a template row by its handle onto another row. */
    static void drag(DragNDropListView list, int fromChild, int toChild, boolean drop) {
        View row = list.getChildAt(fromChild);
        View handle = row.findViewById(R.id.imgDrag);
        // The centre of the drag handle in list coordinates is the handle's offset in its row plus
        // the row's own position. The target keeps x and uses the same handle offset within the
        // target row.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float to = list.getChildAt(toChild).getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Down, move and up are 10 ms apart. Without drop, the drag is left in progress, which the
        // scroll test needs.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, to, 0));
        if (drop) list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** Mixes red, green and blue in the colour dialog that the button opened and takes it. */
    static void pickColour(Activity activity, int button, int red, int green, int blue) {
        click(activity, button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> sliders = new ArrayList<>();
        // SeekBars are collected depth first in layout order, and the first three are taken as
        // red, green and blue.
        collect(dialog.getWindow().getDecorView(), sliders);
        sliders.get(0).setProgress(red);
        sliders.get(1).setProgress(green);
        sliders.get(2).setProgress(blue);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void collect(View view, List<SeekBar> sliders) {
        if (view instanceof SeekBar) sliders.add((SeekBar) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sliders);
        }
    }

    static List<String> rows(Activity activity, int textId) {
        // Always reads R.id.list and builds every row through the adapter, so rows off screen are
        // counted too.
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return rows;
    }

    static TemplatesDbAdapter templates() {
        return new TemplatesDbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);
    }

    static String shortDate(Calendar month, int day) {
        // Clones first so the caller's month is left unchanged, then formats with the context's
        // short date format, which the vacation list rows are compared against.
        Calendar date = (Calendar) month.clone();
        date.set(Calendar.DAY_OF_MONTH, day);
        return DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(date.getTime());
    }

    /** The website work queued so far (startApp starts WorkManager). */
    static int queuedWork() throws Exception {
        // Counts the work items tagged with WebsiteWorker's class name, in any state; get blocks
        // until WorkManager answers.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(WebsiteWorker.class.getName()).get().size();
    }

    static int calendarEvents() {
        // Counts every event the registered calendar provider returns, across all calendars.
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(CalendarContract.Events.CONTENT_URI, null, null, null, null).getCount();
    }

    /** Each device calendar event of a vacation day runs from midnight to midnight UTC. */
    static void assertWholeDays() {
        Cursor events = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        while (events.moveToNext()) {
            long start = events.getLong(events.getColumnIndex(CalendarContract.Events.DTSTART));
            // 86400000 ms is one day. A start that divides by it evenly is midnight UTC, and the
            // end must fall exactly one day later.
            assertEquals(0, start % 86400000);
            assertEquals(start + 86400000, events.getLong(events.getColumnIndex(CalendarContract.Events.DTEND)));
        }
    }

    @Test
    public void createsATimedAndAnAllDayTemplateWithColours() {
        Templates list = openFromInfo(R.id.info_templates, Templates.class);
        click(list, R.id.buttonAdd);
        CreateTemplate create = follow(list, CreateTemplate.class);
        // The values 0x20, 0x80 and 0xC0 are stored as the opaque colour 0xFF2080C0.
        pickColour(create, R.id.create_farbe, 0x20, 0x80, 0xC0);
        type(create, R.id.create_kuerzel, "S");
        type(create, R.id.create_name, "Late");
        type(create, R.id.create_location, "Ward 3");
        // The switch starts at all day. One click makes the template timed and shows the pause
        // field.
        create.findViewById(R.id.allDaySwitch).performClick();
        assertEquals(View.VISIBLE, create.findViewById(R.id.pauseTimeLayout).getVisibility());
        pickTime(create, R.id.create_von, 14, 30);
        click(create, R.id.create_bis);
        // the next picker opens at the time of day picked last
        assertEquals(14, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
        // Dismissed without choosing, so the end is still unset when pickTime opens a new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        pickTime(create, R.id.create_bis, 22, 0);
        pickTime(create, R.id.create_pause, 0, 45);
        shadowOf(create).clickMenuItem(R.id.action_create);
        list = follow(create, Templates.class);

        // Columns by index: 2 name, 3 colour, 4 location, 5 all-day flag, 6 start, 7 end, 8 pause.
        Cursor row = templates().fetchById(1);
        assertEquals("Late", row.getString(2));
        assertEquals(0xFF2080C0, row.getInt(3));
        assertEquals("Ward 3", row.getString(4));
        assertEquals(0, row.getInt(5));
        // The picked 14:30 is stored as 12-hour text with two spaces before the suffix, 02:30  PM;
        // the pause stays 00:45.
        assertEquals("02:30  PM", row.getString(6));
        assertEquals("10:00  PM", row.getString(7));
        assertEquals("00:45", row.getString(8));
        assertEquals(List.of("Late (S)\n02:30  PM - 10:00  PM"), rows(list, R.id.name));

        // an all-day one takes the colour already in use
        click(list, R.id.buttonAdd);
        create = follow(list, CreateTemplate.class);
        type(create, R.id.create_name, "Day off");
        // The first template's colour is now in use. The name typed before the round trip must
        // survive it.
        create = colourInUse(create, R.id.create_farbe, ChooseColor.class, R.id.colorList, 0xFF2080C0);
        assertEquals("Day off", ((TextView) create.findViewById(R.id.create_name)).getText().toString());
        shadowOf(create).clickMenuItem(R.id.action_create);
        list = follow(create, Templates.class);
        row = templates().fetchById(2);
        assertEquals(0xFF2080C0, row.getInt(3));
        assertEquals(1, row.getInt(5));
        // An all-day template stores an empty start, and its list row shows the all-day label
        // instead of times.
        assertEquals("", row.getString(6));
        assertEquals(List.of("Late (S)\n02:30  PM - 10:00  PM", "Day off\nganztägig"), rows(list, R.id.name));
        // The order is kept as a JSON array of id strings, with each new template appended.
        assertEquals("[\"1\",\"2\"]", prefs().getString("sortedIds", null));
    }

    @Test
    public void reordersTemplatesByDraggingTheirHandles() {
        for (String name : new String[] {"Early", "Late", "Night"}) templates().insertTemplate("", name, 0xFF000000, "", true, "", "", "00:00");
        Templates list = openFromInfo(R.id.info_templates, Templates.class);
        // Dragging the third row onto the first moves template 3 to the front, so 1, 2, 3 becomes
        // 3, 1, 2.
        drag(list.findViewById(R.id.list), 2, 0, true);
        assertEquals("[\"3\",\"1\",\"2\"]", prefs().getString("sortedIds", null));
        // The drop starts a new list screen, which must show the saved order.
        list = follow(list, Templates.class);
        assertEquals(List.of("Night\nganztägig", "Early\nganztägig", "Late\nganztägig"), rows(list, R.id.name));
    }

    @Test
    public void draggingNearTheTopOfAScrolledListScrollsUpByARow() {
        for (int i = 0; i < 40; i++) templates().insertTemplate("", "T" + i, 0xFF000000, "", true, "", "", "00:00");
        Templates list = openFromInfo(R.id.info_templates, Templates.class);
        DragNDropListView view = list.findViewById(R.id.list);
        // With row 20 at the top, child 4 is row 24. Dragging it to child 0 holds it at the top
        // edge without a drop.
        view.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        drag(view, 4, 0, false);
        // Two seconds of clock let the list scroll. A first visible row of 18 or 19 means it moved
        // up one or two rows and did not run to the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int first = view.getFirstVisiblePosition();
        assertTrue("scrolled to " + first, first >= 18 && first < 20);
    }

    @Test
    public void editsATemplateAndDeletesItWithItsShiftsAndOvertime() {
        int early = (int) templates().insertTemplate("F", "Early", 0xFF2196F3, "Ward", false, "06:00", "14:00", "00:30");
        int late = (int) templates().insertTemplate("S", "Late", 0xFFFFEB3B, "", true, "", "", "00:00");
        EventsDbAdapter2 firstShifts = new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open();
        EventsDbAdapter secondShifts = new EventsDbAdapter(RuntimeEnvironment.getApplication()).open();
        OvertimeDbAdapter overtime = new OvertimeDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Early has shift one on March 2, shift two on March 3, and a part in both overtime rows;
        // Late has shift one on March 3.
        firstShifts.insertEvent(early, "2026-03-02", "03", "2026");
        firstShifts.insertEvent(late, "2026-03-03", "03", "2026");
        secondShifts.insertEvent(early, "2026-03-03", "03", "2026");
        overtime.insertOvertime("2026-03-02", "03", "2026", "00:00", "00:00", "+ 01:00", "+ 00:00", early, -1);
        overtime.insertOvertime("2026-03-03", "03", "2026", "00:00", "00:00", "+ 00:15", "+ 00:30", late, early);

        Templates list = openFromInfo(R.id.info_templates, Templates.class);
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
        EditTemplate edit = follow(list, EditTemplate.class);
        assertEquals("06:00", ((TextView) edit.findViewById(R.id.textView_von_edit)).getText().toString());
        // The shift name field of the edit form; saving writes it to column 2.
        type(edit, R.id.textView_dienst, "Early shift");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        list = follow(edit, Templates.class);
        assertEquals("Early shift", templates().fetchById(early).getString(2));

        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
        edit = follow(list, EditTemplate.class);
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        settle();
        list = follow(edit, Templates.class);
        // Deleting Early removes its template row, its id in sortedIds, and every shift that used
        // it in either table. Late's shift one on March 3 stays.
        assertEquals(0, templates().fetchById(early).getCount());
        assertEquals(List.of("Late (S)\nganztägig"), rows(list, R.id.name));
        assertEquals("[\"2\"]", prefs().getString("sortedIds", null));
        assertEquals(1, firstShifts.fetchAll().getCount());
        assertEquals(0, secondShifts.fetchAll().getCount());
        // The March 2 overtime belonged to Early alone and goes. On March 3 only the shift-two
        // half, which was Early's, is reset to + 00:00 and -1.
        assertNull(overtime.fetchByDate("2026-03-02"));
        Cursor kept = overtime.fetchByDate("2026-03-03");
        assertEquals("+ 00:15", kept.getString(kept.getColumnIndex("overtimeOne")));
        assertEquals("+ 00:00", kept.getString(kept.getColumnIndex("overtimeTwo")));
        assertEquals(-1, kept.getInt(kept.getColumnIndex("idTemplateTwo")));

        // opened with no id, the form makes a new template
        edit = Robolectric.buildActivity(EditTemplate.class).setup().get();
        type(edit, R.id.textView_dienst, "Night");
        pickTime(edit, R.id.textView_von_edit, 22, 0);
        pickTime(edit, R.id.textView_bis_edit, 6, 0);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The highest id left is 2, so the new row gets id 3 and is appended to sortedIds.
        assertEquals("Night", templates().fetchById(3).getString(2));
        assertEquals("[\"2\",\"3\"]", prefs().getString("sortedIds", null));
    }

    @Test
    public void anAllDayTemplateMadeTimedTakesAColourInUseAndKeepsItsTimes() {
        long id = templates().insertTemplate("D", "Day", 0xFF000000, "", true, "", "", "00:00");
        new ExtraTable(RuntimeEnvironment.getApplication()).open().insert("Holiday", 0xFF4CAF50, "", "", "");
        Templates list = openFromInfo(R.id.info_templates, Templates.class);
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
        EditTemplate edit = follow(list, EditTemplate.class);
        // INVISIBLE, not GONE, while the template is all day.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.layout_pause).getVisibility());
        edit.findViewById(R.id.switch_ganztags).performClick();
        pickTime(edit, R.id.textView_von_edit, 8, 0);
        pickTime(edit, R.id.textView_bis_edit, 16, 30);
        // The colour comes from a vacation in ExtraTable, so the colours in use include those of
        // vacations.
        edit = colourInUse(edit, R.id.button_template_color, ChooseColorEdit.class, R.id.colorListview, 0xFF4CAF50);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_pause).getVisibility());
        // The picked 8:00 shows as 8:00  AM with no leading zero and survives the colour round
        // trip; the stored end reads 04:30  PM.
        assertEquals("8:00  AM", ((TextView) edit.findViewById(R.id.textView_von_edit)).getText().toString());
        shadowOf(edit).clickMenuItem(R.id.action_save);
        follow(edit, Templates.class);
        Cursor row = templates().fetchById(id);
        assertEquals(0xFF4CAF50, row.getInt(3));
        assertEquals(0, row.getInt(5));
        assertEquals("04:30  PM", row.getString(7));
    }

    @Test
    public void templateFormsRefuseAnEmptyNameALongShortNameAndMissingTimes() {
        CreateTemplate create = Robolectric.buildActivity(CreateTemplate.class).setup().get();
        // no colour is in use yet to choose from
        click(create, R.id.create_farbe);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("There are no colours in use yet", ShadowToast.getTextOfLatestToast());
        // The checks run in order: an empty name first, then a short name longer than 5 characters
        // (LATE-1 has 6), then a timed template with no start and end.
        shadowOf(create).clickMenuItem(R.id.action_create);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        type(create, R.id.create_name, "Late");
        type(create, R.id.create_kuerzel, "LATE-1");
        shadowOf(create).clickMenuItem(R.id.action_create);
        assertEquals("The short name may have at most 5 characters", ShadowToast.getTextOfLatestToast());
        type(create, R.id.create_kuerzel, "S");
        create.findViewById(R.id.allDaySwitch).performClick();
        shadowOf(create).clickMenuItem(R.id.action_create);
        assertEquals("Please enter the start and the end", ShadowToast.getTextOfLatestToast());
        // No refused save left the form or stored a row.
        assertNull(shadowOf(create).getNextStartedActivity());
        assertEquals(0, templates().fetchAll().getCount());

        long id = templates().insertTemplate("", "Late", 0, "", true, "", "", "00:00");
        // _id is passed as a long, and the edit form opened this way loads the stored template.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditTemplate.class).putExtra("_id", id);
        EditTemplate edit = Robolectric.buildActivity(EditTemplate.class, open).setup().get();
        type(edit, R.id.textView_dienst, "");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
        // The refused save leaves the stored name unchanged.
        assertEquals("Late", templates().fetchById(id).getString(2));
    }

    @Test
    public void withAnActiveAccountTemplateAndShiftWorkIsQueued() throws Exception {
        // A stored activeId turns on the website work. Each count is compared with the value read
        // before the step, so work queued earlier does not matter.
        prefs().edit().putString("activeId", "7").commit();
        int early = (int) templates().insertTemplate("F", "Early", 0, "", true, "", "", "00:00");
        new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open().insertEvent(early, "2026-03-02", "03", "2026");
        new EventsDbAdapter(RuntimeEnvironment.getApplication()).open().insertEvent(early, "2026-03-03", "03", "2026");

        int queued = queuedWork();
        CreateTemplate create = Robolectric.buildActivity(CreateTemplate.class).setup().get();
        type(create, R.id.create_name, "Late");
        shadowOf(create).clickMenuItem(R.id.action_create);
        // Creating a template queues one item.
        assertEquals(queued + 1, queuedWork());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditTemplate.class).putExtra("_id", (long) early);
        EditTemplate edit = Robolectric.buildActivity(EditTemplate.class, open).setup().get();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Saving Early, which has one shift in each table, queues three more, and deleting it
        // queues another three.
        assertEquals(queued + 1 + 3, queuedWork());

        edit = Robolectric.buildActivity(EditTemplate.class, open).setup().get();
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(queued + 1 + 3 + 3, queuedWork());
    }

    @Test
    public void createsAVacationTypeOverThreeDaysThatTheCalendarShows() {
        Calendar month = Calendar.getInstance();
        // Registers the test calendar provider under the platform calendar authority and grants
        // both calendar permissions. autoSync 1 with calId 1 makes saves reach calendar 1.
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        prefs().edit().putString("autoSync", "1").putString("calId", "1").commit();
        // A template in this colour exists, so the in-use colour list has a row to click.
        templates().insertTemplate("", "Late", 0xFF4CAF50, "", true, "", "", "00:00");
        Vacations list = openFromInfo(R.id.info_vacations, Vacations.class);
        click(list, R.id.buttonAdd);
        CreateVacation create = follow(list, CreateVacation.class);
        type(create, R.id.etName, "Holiday");
        // Days 10 to 12 of the current month exist in every month, so the test holds whenever it
        // runs.
        pickDate(create, R.id.von1, month, 10);
        pickDate(create, R.id.bis1, month, 12);
        create = colourInUse(create, R.id.btnColorPicker, ChooseColorVacation.class, R.id.colorListview, 0xFF4CAF50);
        shadowOf(create).clickMenuItem(R.id.menu_save);
        settle();
        list = follow(create, Vacations.class);
        assertEquals(List.of("Holiday\n" + shortDate(month, 10) + " - " + shortDate(month, 12)), rows(list, R.id.line1));
        Cursor days = new VacationEventsDbAdapter(RuntimeEnvironment.getApplication()).open().fetchAll();
        // One day row and one calendar event per day gives 3 for days 10 to 12.
        assertEquals(3, days.getCount());
        // The vacation itself is row 1 of ExtraTable, with its colour in column 2.
        assertEquals(0xFF4CAF50, new ExtraTable(RuntimeEnvironment.getApplication()).open().fetchById(1).getInt(2));
        assertEquals(3, calendarEvents());
        assertWholeDays();

        click(list, R.id.buttonInfo);
        Info info = follow(list, Info.class);
        click(info, R.id.info_calendar);
        CalendarView calendar = follow(info, CalendarView.class);
        settle();
        for (int day = 10; day <= 12; day++) {
            // Vacation days get a layered background in the calendar; day 13, just outside the
            // range, does not.
            assertTrue(cell(calendar, day(month, day)).getBackground() instanceof LayerDrawable);
        }
        assertFalse(cell(calendar, day(month, 13)).getBackground() instanceof LayerDrawable);
    }

    @Test
    public void changesAVacationRangeAndDeletesItWithItsCalendarEvents() {
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        prefs().edit().putString("autoSync", "1").putString("calId", "1").commit();
        Calendar month = Calendar.getInstance();
        // The vacation is stored directly, with its range as short date text and one day row per
        // day, but no calendar events yet.
        long id = new ExtraTable(RuntimeEnvironment.getApplication()).open().insert("Holiday", 0xFF4CAF50, "", shortDate(month, 10), shortDate(month, 12));
        VacationEventsDbAdapter days = new VacationEventsDbAdapter(RuntimeEnvironment.getApplication()).open();
        for (int day = 10; day <= 12; day++) days.insertVacationEvent((int) id, day(month, day), "", "");

        Vacations list = openFromInfo(R.id.info_vacations, Vacations.class);
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
        EditVacation edit = follow(list, EditVacation.class);
        type(edit, R.id.editName, "Leave");
        edit = colourInUse(edit, R.id.buttonColor, ChooseColorVacationEdit.class, R.id.colorListview, 0xFF4CAF50);
        assertEquals("Leave", ((TextView) edit.findViewById(R.id.editName)).getText().toString());
        pickDate(edit, R.id.editDateTo, month, 14);
        // Extending the end to 14 gives five days and five events. Since no events existed before,
        // saving writes events for the whole range, not only the two new days.
        shadowOf(edit).clickMenuItem(R.id.save);
        settle();
        list = follow(edit, Vacations.class);
        assertEquals(List.of("Leave\n" + shortDate(month, 10) + " - " + shortDate(month, 14)), rows(list, R.id.line1));
        assertEquals(5, days.fetchAll().getCount());
        // Nothing is added before the start.
        assertNull(days.fetchByDate(day(month, 9)));
        assertEquals(5, calendarEvents());
        assertWholeDays();

        // cut back to three days, the dropped days' events go
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
        edit = follow(list, EditVacation.class);
        pickDate(edit, R.id.editDateTo, month, 12);
        shadowOf(edit).clickMenuItem(R.id.save);
        settle();
        list = follow(edit, Vacations.class);
        // Ending on 12 again drops the events of 13 and 14.
        assertEquals(3, calendarEvents());
        assertWholeDays();

        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
        edit = follow(list, EditVacation.class);
        // The delete takes effect without any dialog being answered.
        shadowOf(edit).clickMenuItem(R.id.delete);
        settle();
        list = follow(edit, Vacations.class);
        assertEquals(List.of(), rows(list, R.id.line1));
        assertEquals(0, days.fetchAll().getCount());
        // The vacation, its day rows and all its events are gone.
        assertEquals(0, calendarEvents());
    }

    @Test
    public void vacationFormsRefuseAnEmptyNameAndAnEndBeforeTheStart() {
        Calendar month = Calendar.getInstance();
        CreateVacation create = Robolectric.buildActivity(CreateVacation.class).setup().get();
        shadowOf(create).clickMenuItem(R.id.menu_save);
        // The checks run in order: the name, then a missing last day, then a last day before the
        // first. The reversed-range message appears after settle.
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        type(create, R.id.etName, "Holiday");
        pickDate(create, R.id.von1, month, 12);
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertEquals("Please enter the last day", ShadowToast.getTextOfLatestToast());
        pickDate(create, R.id.bis1, month, 10);
        shadowOf(create).clickMenuItem(R.id.menu_save);
        settle();
        assertEquals("To < From", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());
        // No refused save stored a vacation.
        assertEquals(0, new ExtraTable(RuntimeEnvironment.getApplication()).open().fetchAll().getCount());
    }
}
