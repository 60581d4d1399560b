/*
 * Exercises the app's website sync end to end under Robolectric. Each test gets a fresh local HTTP
 * server, then either acts as a user on the app's screens or enqueues WebsiteWorker jobs directly.
 * It then checks the outcome on both sides: the server's state through plain form POSTs, and the
 * app's SharedPreferences and local databases. The preferences carry the linked accounts under
 * "users", where each entry is calendar name, username, password hash and website id joined by
 * "-__-", along with the active id and a list of failed uploads. Helpers build the same Data the
 * app's screens would hand to the worker, run it through WorkManager, and wait for it to finish.
 */
package de.pelvalia.roster;

import static de.pelvalia.roster.CalendarViewTest.until;
import static de.pelvalia.roster.CalendarViewTest.type;
import static de.pelvalia.roster.CalendarViewTest.follow;
import static de.pelvalia.roster.CalendarViewTest.cell;
import static de.pelvalia.roster.CalendarViewTest.day;
import static de.pelvalia.roster.CalendarViewTest.settle;
import static de.pelvalia.roster.CalendarViewTest.startApp;
import static de.pelvalia.roster.CalendarViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import servers.LocalServers;

/**
 * Fixes the screen at 400dp by 900dp, so the row widths and positions used by the touch and swipe
 * helpers come out the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class WebsiteCalendarsTest {

    static final String SECRET_MD5 = "e5e86212b9af265ceaa0d65f329d0f32"; // md5 of "secret1"

    /**
     * A new server is started before each test and stopped after it, so accounts and shifts posted
     * in one test never reach another.
     */
    HttpServer server;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests both seed this file and read values the app writes to it, so its name must match
     * the one the app uses.
     */
    SharedPreferences prefs = app.getSharedPreferences("MyPreferences", 0);
    /**
     * Captured when the test instance is built, so every day() date and the mm/yyyy strings refer
     * to the current month.
     */
    Calendar month = Calendar.getInstance();
    /**
     * Calendar.MONTH counts from zero, hence the +1; for example, March gives 2 + 1 and is
     * formatted as "03".
     */
    String mm = String.format(Locale.US, "%02d", month.get(Calendar.MONTH) + 1);
    String yyyy = String.valueOf(month.get(Calendar.YEAR));

    @Before
    public void startServers() throws Exception {
        server = LocalServers.start();
        // WorkManager must be ready before any test enqueues work or the app's screens enqueue it.
        CalendarViewTest.startWorkManager();
    }

    @After
    public void stopServers() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    // ---- the jobs, as a user runs them ----

    @Test
    public void registersAWebsiteAccountFromInfoAndSendsTheAppsCalendar() throws Exception {
        // Local templates, shifts, overtime and a note are stored before setup opens, so the
        // registration has something to upload.
        int early = storeShiftsAndNote();
        SetupCalendar setup = follow(openFromInfo(R.id.info_setup_calendar), SetupCalendar.class);
        shadowOf(setup).clickMenuItem(R.id.btnAddSetup);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.showName)).setText("Work");
        dialog.findViewById(R.id.btnContinue).performClick();
        setup = follow(setup, SetupCalendar.class);
        ListView list = setup.findViewById(R.id.userView);
        // Before it is linked, the new calendar's row shows the share_reader status.
        assertEquals(app.getString(R.string.lbl_share_reader), text(list.getChildAt(0), R.id.status));

        shadowOf(list).performItemClick(0);
        RegisterUserforWebsite register = follow(setup, RegisterUserforWebsite.class);
        type(register, R.id.loginName, "nurse");
        // The two password fields differ only in case, yet registration succeeds and the stored
        // hash equals SECRET_MD5, so case does not matter here.
        type(register, R.id.pwdFirst, "Secret1");
        type(register, R.id.pwdSecond, "secret1");
        register.findViewById(R.id.btnCreateUser).performClick();
        // Registering ends by starting SetupCalendar again; the test waits for that intent rather
        // than assuming it arrives at once.
        Intent back = awaitNextActivity(register);

        assertEquals(SetupCalendar.class.getName(), back.getComponent().getClassName());
        assertEquals(app.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
        // The website id is known only to the server, so it is looked up with the same credentials
        // to build the expected "users" entry.
        String userId = post("/process.php", "type", "checkUserAndPasswort", "username", "nurse", "password", SECRET_MD5).getString("userid");
        assertEquals("[\"Work-__-nurse-__-" + SECRET_MD5 + "-__-" + userId + "\"]", prefs.getString("users", ""));
        // After the upload that follows registration, the counter is expected to be -1.
        assertEquals(-1, prefs.getInt("counterGetDataWebsite", 0));
        assertEquals("1", post("/process.php", "type", "checkUser", "username", "nurse").getString("count"));

        // The server returns templates under the key "Vorlagen"; both local templates arrive, with
        // the ARGB color sent as "#2196F3".
        JSONArray templates = post("/jsonTemplates.php", "userid", userId).getJSONArray("Vorlagen");
        assertEquals(2, templates.length());
        assertEquals("Early", templates.getJSONObject(0).getString("name"));
        assertEquals("#2196F3", templates.getJSONObject(0).getString("color"));
        // Three shifts are expected: the two first shifts from EventsDbAdapter2 and the one second
        // shift from EventsDbAdapter, which arrives with "shift" 2.
        JSONArray shifts = postArray("/json.php", "userid", userId);
        assertEquals(3, shifts.length());
        JSONObject first = shifts.getJSONObject(0);
        assertEquals(day(month, 10) + "T06:00", first.getString("start"));
        assertEquals(String.valueOf(early), first.getString("idTemplate"));
        // The overtime comes from the OvertimeDbAdapter row stored for day 10 and is attached to
        // that day's first shift.
        assertEquals("+ 01:00", first.getString("overtime"));
        assertEquals(2, shifts.getJSONObject(2).getInt("shift"));
        JSONArray notes = postArray("/notes.php", "userid", userId);
        assertEquals(1, notes.length());
        assertEquals("Zahnärztin", notes.getJSONObject(0).getString("title"));

        // the calendar now shows as linked to its account
        setup = Robolectric.buildActivity(SetupCalendar.class, back).setup().get();
        list = setup.findViewById(R.id.userView);
        // Reopened, the same row now shows the underscore_writer status, and the new account is
        // the active one.
        assertEquals(app.getString(R.string.lbl_underscore_writer), text(list.getChildAt(0), R.id.status));
        assertEquals(userId, prefs.getString("activeId", ""));
    }

    @Test
    public void logsInToAnExistingAccountAndRefusesAWrongPassword() throws Exception {
        // The account exists only on the server; locally, "Home" is listed as a calendar with no
        // account.
        String userId = post("/process.php", "type", "addUser", "username", "nurse", "password", SECRET_MD5).getString("userid");
        prefs.edit().putString("unregisterUsers", "[\"Home\"]").commit();
        SetupCalendar setup = follow(openFromInfo(R.id.info_setup_calendar), SetupCalendar.class);
        TextView hint = setup.findViewById(R.id.textView);
        // The switch puts the screen into existing-account mode, which the hint text confirms.
        setup.findViewById(R.id.switch1).performClick();
        assertEquals(app.getString(R.string.setup_existing_account), hint.getText().toString());
        shadowOf((ListView) setup.findViewById(R.id.userView)).performItemClick(0);
        // getNextStartedActivity takes the intent off the queue, so it is read once and then used
        // to build the login screen.
        Intent login = shadowOf(setup).getNextStartedActivity();
        assertEquals(UserIsRegistedforWebsite.class.getName(), login.getComponent().getClassName());
        assertEquals("Home", login.getStringExtra("calendarName"));
        UserIsRegistedforWebsite screen = Robolectric.buildActivity(UserIsRegistedforWebsite.class, login).setup().get();

        type(screen, R.id.txtUsername, "nurse");
        type(screen, R.id.txtPassword, "wrong1");
        screen.findViewById(R.id.btnLogon).performClick();
        // A wrong password gives only the error toast, and nothing is written to "users".
        until(() -> app.getString(R.string.dict_registrationError).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains("users"));

        // An upper-case form of the same password is accepted, so the password check is also
        // case-insensitive.
        type(screen, R.id.txtPassword, "SECRET1");
        screen.findViewById(R.id.btnLogon).performClick();
        // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the question
        // dialog rather than the progress spinner.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.dict_registrationOK), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"Home-__-nurse-__-" + SECRET_MD5 + "-__-" + userId + "\"]", prefs.getString("users", ""));

        // "no": the app's calendar stays off the website
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Answering "no" still leads back to SetupCalendar.
        assertEquals(SetupCalendar.class.getName(), awaitNextActivity(screen).getComponent().getClassName());
        // The counter is 0 here, unlike the -1 seen after an upload.
        assertEquals(0, prefs.getInt("counterGetDataWebsite", -1));
        // No local shift is sent to the server.
        assertEquals(0, postArray("/json.php", "userid", userId).length());
    }

    @Test
    public void registrationRefusesBadInputAndATakenName() throws Exception {
        post("/process.php", "type", "addUser", "username", "taken", "password", SECRET_MD5);
        prefs.edit().putString("unregisterUsers", "[\"Work\"]").commit();
        Intent intent = new Intent(app, RegisterUserforWebsite.class).putExtra("calendarName", "Work");
        RegisterUserforWebsite register = Robolectric.buildActivity(RegisterUserforWebsite.class, intent).setup().get();
        // Each row gives username, password, confirmation, and the toast that must follow.
        String[][] cases = {
                {"nurse", "secret1", "secret2", app.getString(R.string.password_mismatch)},
                {"nurse", "abc", "abc", app.getString(R.string.password_too_short)},
                {"", "secret1", "secret1", app.getString(R.string.username_empty)},
                {"taken", "secret1", "secret1", app.getString(R.string.username_taken)},
        };
        // One screen is reused for every case, and each case's toast is awaited before the next
        // input is typed.
        for (String[] input : cases) {
            type(register, R.id.loginName, input[0]);
            type(register, R.id.pwdFirst, input[1]);
            type(register, R.id.pwdSecond, input[2]);
            register.findViewById(R.id.btnCreateUser).performClick();
            // The "taken" case needs an answer from the server, so each case waits for its toast
            // instead of reading it right away.
            until(() -> input[3].equals(ShadowToast.getTextOfLatestToast()));
        }
        // None of the refused attempts links an account.
        assertFalse(prefs.contains("users"));
        // None of them creates one on the server either.
        assertEquals("0", post("/process.php", "type", "checkUser", "username", "nurse").getString("count"));
    }

    @Test
    public void templateChangesReachTheWebsite() throws Exception {
        String userId = activeAccount();
        // Templates are addressed by the app's own id: 1 and 2 here, and 1 again when it is
        // updated.
        assertEquals(WorkInfo.State.SUCCEEDED, run(template("addTemplate", 1, "Early", "06:00")));
        assertEquals(WorkInfo.State.SUCCEEDED, run(template("addTemplate", 2, "Late", "14:00")));
        // The update replaces the first template in place rather than adding a third.
        assertEquals(WorkInfo.State.SUCCEEDED, run(template("updateTemplate", 1, "Day", "07:00")));
        JSONArray templates = post("/jsonTemplates.php", "userid", userId).getJSONArray("Vorlagen");
        assertEquals(2, templates.length());
        assertEquals("Day", templates.getJSONObject(0).getString("name"));
        assertEquals("07:00", templates.getJSONObject(0).getString("von"));
        // The location is "Ward 3" because template() always sends it.
        assertEquals("Ward 3", templates.getJSONObject(0).getString("location"));

        // A delete carries only the app template id and a uuid; the server keeps the other
        // template.
        assertEquals(WorkInfo.State.SUCCEEDED, run(new Data.Builder().putString("workType", "deleteTemplate")
                .putString("id", userId).putString("appTemplateId", "1").putString("uuid", uuid()).build()));
        templates = post("/jsonTemplates.php", "userid", userId).getJSONArray("Vorlagen");
        assertEquals(1, templates.length());
        assertEquals("Late", templates.getJSONObject(0).getString("name"));
    }

    @Test
    public void shiftAndOvertimeChangesReachTheWebsite() throws Exception {
        String userId = activeAccount();
        // App shift 1 is the first shift on day 11, and app shift 2 is the second shift on day 12.
        run(shift("addShift", 1, 11, 1, "Early", "06:00"));
        run(shift("addShift", 2, 12, 2, "Early", "06:00"));
        JSONArray shifts = postArray("/json.php", "userid", userId);
        assertEquals(2, shifts.length());
        assertEquals(day(month, 11) + "T06:00", shifts.getJSONObject(0).getString("start"));
        assertEquals(2, shifts.getJSONObject(1).getInt("shift"));

        // the template's edit carries over to its shifts; overtime goes to the shift of the day
        run(shift("updateShift", 1, 11, 1, "Day", "07:00"));
        // Overtime is matched by date plus whichShift, not by shift id, so it lands on the second
        // shift of day 12.
        run(new Data.Builder().putString("workType", "updateOvertime").putString("id", userId).putString("overtime", "+ 00:45")
                .putString("uuid", uuid()).putString("date", day(month, 12)).putInt("whichShift", 2).build());
        shifts = postArray("/json.php", "userid", userId);
        assertEquals("Day", shifts.getJSONObject(0).getString("title"));
        assertEquals(day(month, 11) + "T07:00", shifts.getJSONObject(0).getString("start"));
        // The first shift has no overtime of its own and reads as "+ 00:00".
        assertEquals("+ 00:00", shifts.getJSONObject(0).getString("overtime"));
        assertEquals("+ 00:45", shifts.getJSONObject(1).getString("overtime"));

        // After deleting app shift 1 on day 11, only the day-12 shift remains.
        assertEquals(WorkInfo.State.SUCCEEDED, run(new Data.Builder().putString("workType", "deleteShift").putString("id", userId)
                .putString("appShiftId", "1").putString("uuid", uuid()).putString("date", day(month, 11)).putInt("whichShift", 1).build()));
        shifts = postArray("/json.php", "userid", userId);
        assertEquals(1, shifts.length());
        assertEquals(day(month, 12) + "T06:00", shifts.getJSONObject(0).getString("start"));
    }

    @Test
    public void noteChangesReachTheWebsite() throws Exception {
        String userId = activeAccount();
        // Only the add carries appNoteId; the update and delete name the note by its date.
        run(note("addNote", 12, "Dentist").putString("appNoteId", "5").build());
        run(note("updateNote", 12, "Dentist at 9").build());
        JSONArray notes = postArray("/notes.php", "userid", userId);
        assertEquals(1, notes.length());
        assertEquals("Dentist at 9", notes.getJSONObject(0).getString("title"));
        assertEquals(day(month, 12), notes.getJSONObject(0).getString("start"));
        // Notes go to their own endpoint and never appear among the shifts.
        assertEquals(0, postArray("/json.php", "userid", userId).length());

        // Passing null text leaves out the "note" key, which is how a delete is sent.
        assertEquals(WorkInfo.State.SUCCEEDED, run(note("deleteNote", 12, null).build()));
        assertEquals(0, postArray("/notes.php", "userid", userId).length());

        // the website answers the notes with an error page: the work fails
        server.removeContext("/notes.php");
        // With the notes path removed, the fetch cannot read notes and ends FAILED instead of
        // SUCCEEDED.
        assertEquals(WorkInfo.State.FAILED, run(new Data.Builder().putString("workType", "getDataWebsite").putString("id", userId).build()));
    }

    @Test
    public void fetchesTheWebsiteCalendarIntoAFreshApp() throws Exception {
        // Everything in this test is seeded on the server only; the app starts with no local data.
        String userId = post("/process.php", "type", "addUser", "username", "nurse", "password", SECRET_MD5).getString("userid");
        // The server's field names are as shown; only "Early" exists there as a template.
        post("/process.php", "type", "addTemplate", "userid", userId, "start", "06:00", "ende", "14:00", "color", "#2196F3",
                "ganztags", "0", "name", "Early", "kuerzel", "F", "pause", "00:30", "ort", "Ward 3");
        // The event id returned for the Early shift is used to attach overtime to it.
        String early = postShift(userId, 10, "1", "Early", "F", "#2196F3", "06:00", "14:00");
        post("/process.php", "type", "updateOvertime", "id", early, "overtime", "+ 01:00");
        postShift(userId, 10, "2", "Late", "S", "#FFEB3B", "14:00", "22:00");
        // Night runs 22:00 to 06:00 and is the first shift of day 12.
        postShift(userId, 12, "1", "Night", "N", "#303F9F", "22:00", "06:00");
        post("/process.php", "type", "addNote", "userid", userId, "textColor", "#000000", "idTemplate", "0", "start", day(month, 13),
                "end", day(month, 13), "color", "#fff799", "allDay", "true", "title", "Dentist", "note", "1");

        // the drag listener's work for a calendar that became the active one
        assertEquals(WorkInfo.State.SUCCEEDED, run(new Data.Builder().putString("workType", "getDataWebsite").putString("id", userId).build()));
        CalendarView calendar = startApp();
        settle();
        // Day 10 holds both a first and a second shift, and the cell shows both short codes.
        View both = cell(calendar, day(month, 10));
        // The short codes are trimmed before comparison because surrounding spaces may pad them.
        assertEquals("F", text(both, R.id.dateTextEvent2).trim());
        assertEquals("S", text(both, R.id.dateTextEvent3).trim());
        assertEquals(View.VISIBLE, both.findViewById(R.id.overtimeImageView).getVisibility());
        // Day 12 has a single first shift, whose short code shows in the first event slot.
        assertEquals("N", text(cell(calendar, day(month, 12)), R.id.dateTextEvent1));
        assertEquals(View.VISIBLE, cell(calendar, day(month, 13)).findViewById(R.id.noteImageView).getVisibility());

        // the templates the website lacked are sent to it, each once
        JSONArray templates = post("/jsonTemplates.php", "userid", userId).getJSONArray("Vorlagen");
        // Late and Night existed on the server only as shift titles; the fetch adds them as
        // templates, and Early is not added a second time.
        assertEquals(3, templates.length());
        assertEquals("Early", templates.getJSONObject(0).getString("name"));
        // The order of the two new templates is not fixed, so they are sorted through a TreeSet;
        // "Late" sorts before "Night".
        assertEquals("Late Night", String.join(" ", new java.util.TreeSet<>(List.of(
                templates.getJSONObject(1).getString("name"), templates.getJSONObject(2).getString("name")))));

        // the website answers the templates with an error page: the work fails and sends no template again
        server.removeContext("/jsonTemplates.php");
        // With the templates path removed, the same fetch ends FAILED.
        assertEquals(WorkInfo.State.FAILED, run(new Data.Builder().putString("workType", "getDataWebsite").putString("id", userId).build()));
    }

    @Test
    public void draggingACalendarToTheTopMakesItTheActiveOne() throws Exception {
        // Two server accounts are created; only Work has a shift.
        String home = post("/process.php", "type", "addUser", "username", "home", "password", SECRET_MD5).getString("userid");
        String work = post("/process.php", "type", "addUser", "username", "work", "password", SECRET_MD5).getString("userid");
        postShift(work, 10, "1", "Early", "F", "#2196F3", "06:00", "14:00");
        String homeEntry = "Home-__-home-__-" + SECRET_MD5 + "-__-" + home;
        String workEntry = "Work-__-work-__-" + SECRET_MD5 + "-__-" + work;
        // Home is listed first and is the active calendar.
        prefs.edit().putString("users", "[\"" + homeEntry + "\",\"" + workEntry + "\"]").putString("activeId", home).commit();
        ChangeCalendarsWebsite screen = follow(openFromInfo(R.id.info_change_calendars), ChangeCalendarsWebsite.class);
        DragNDropListView list = screen.findViewById(R.id.userlist);
        assertEquals("Home", text(list.getChildAt(0), R.id.text1));
        assertEquals("Work", text(list.getChildAt(1), R.id.text1));

        // Dragging starts on the handle of the second row; x is the handle's horizontal center.
        View handle = list.getChildAt(1).findViewById(R.id.handle);
        int x = handle.getLeft() + handle.getWidth() / 2;
        // The handle's top is relative to its row, so the row's top is added to reach list
        // coordinates.
        touch(list, MotionEvent.ACTION_DOWN, x, list.getChildAt(1).getTop() + handle.getTop() + handle.getHeight() / 2);
        // Moving to 5 pixels below the first row's top drops the dragged row into first place.
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(0).getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(0).getTop() + 5);
        // The list order in "users" follows the drop.
        assertEquals("[\"" + workEntry + "\",\"" + homeEntry + "\"]", prefs.getString("users", ""));
        // The calendar now on top becomes the active one.
        assertEquals(work, prefs.getString("activeId", ""));

        // After the drop, the screen restarts itself with a reload intent.
        Intent reload = awaitNextActivity(screen);
        assertEquals(ChangeCalendarsWebsite.class.getName(), reload.getComponent().getClassName());
        assertEquals(-1, prefs.getInt("counterGetDataWebsite", 0));
        // The Work account's website shift on day 10 is now stored locally as a first shift.
        Cursor shift = new EventsDbAdapter2(app).open().fetchByDate(day(month, 10));
        // Column 2 of the template row holds the name; column 1, used further down, holds the
        // short code.
        assertEquals("Early", new TemplatesDbAdapter(app).open().fetchById(shift.getInt(shift.getColumnIndex("idTemplate"))).getString(2));
        screen = Robolectric.buildActivity(ChangeCalendarsWebsite.class, reload).setup().get();
        // The reloaded screen lists Work first.
        assertEquals("Work", text(((ListView) screen.findViewById(R.id.userlist)).getChildAt(0), R.id.text1));
    }

    @Test
    public void theFirstCalendarDraggedDownHandsOverToTheOneBelow() {
        // Three calendars with website ids 1 to 3; the first one is active.
        prefs.edit().putString("users", "[\"A-__-a-__-x-__-1\",\"B-__-b-__-x-__-2\",\"C-__-c-__-x-__-3\"]").putString("activeId", "1").commit();
        ChangeCalendarsWebsite screen = Robolectric.buildActivity(ChangeCalendarsWebsite.class).setup().get();
        DragNDropListView list = screen.findViewById(R.id.userlist);
        View handle = list.getChildAt(0).findViewById(R.id.handle);
        int x = handle.getLeft() + handle.getWidth() / 2;
        // The finger goes down on the first row's handle and lifts over the third row, with no
        // move in between.
        touch(list, MotionEvent.ACTION_DOWN, x, handle.getTop() + handle.getHeight() / 2);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 5);
        // The calendar that moves up into first place, B with id 2, becomes active.
        assertEquals("2", prefs.getString("activeId", ""));
        assertTrue(prefs.getString("users", "").startsWith("[\"B-__-"));
        // Waits for all work the drop enqueued, so none of it is still running when the test ends.
        until(this::allWorkDone);
    }

    @Test
    public void swipingACalendarAwayRemovesItAndItsAccount() throws Exception {
        String userId = post("/process.php", "type", "addUser", "username", "nurse", "password", SECRET_MD5).getString("userid");
        // Work is both unlinked in the list and linked to an account; Home is only unlinked.
        prefs.edit().putString("unregisterUsers", "[\"Work\",\"Home\"]")
                .putString("users", "[\"Work-__-nurse-__-" + SECRET_MD5 + "-__-" + userId + "\"]").commit();
        SetupCalendar setup = follow(openFromInfo(R.id.info_setup_calendar), SetupCalendar.class);
        ListView list = setup.findViewById(R.id.userView);
        View work = list.getChildAt(0);

        // swiped away, then tapped: it comes back
        swipe(list, work);
        // Idling the main looper for a second lets the swipe animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A swiped row sits translated by its own width, to within a pixel.
        assertEquals(work.getWidth(), work.getTranslationX(), 1);
        shadowOf(list).performItemClick(0);
        // Tapping a swiped row starts no activity; it only brings the row back.
        assertNull(shadowOf(setup).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the tap, the row is back at its original position.
        assertEquals(0, work.getTranslationX(), 0);

        // swiped away, then the list is touched elsewhere: it goes
        swipe(list, work);
        View home = list.getChildAt(1);
        // A touch on another row, after a swipe, confirms the removal.
        touch(list, MotionEvent.ACTION_DOWN, 10, home.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, 10, home.getTop() + 5);
        // The setup screen restarts itself once the calendar is removed.
        assertEquals(SetupCalendar.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // Work is taken out of the unlinked list, and its "users" and "activeId" keys are cleared.
        assertEquals("[\"Home\"]", prefs.getString("unregisterUsers", ""));
        assertFalse(prefs.contains("users"));
        assertFalse(prefs.contains("activeId"));
        // WorkManager tags each request with its worker's class name, so this finds the single job
        // that the removal enqueued.
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosByTag(WebsiteWorker.class.getName()).get();
        assertEquals(1, works.size());
        until(this::allWorkDone);
    }

    // ---- the rules the sync rests on ----

    @Test
    public void aSecondShiftReplacedOnFetchKeepsTheFirstShift() throws Exception {
        String userId = post("/process.php", "type", "addUser", "username", "nurse", "password", SECRET_MD5).getString("userid");
        postShift(userId, 10, "1", "Early", "F", "#2196F3", "06:00", "14:00");
        postShift(userId, 10, "2", "Late", "S", "#FFEB3B", "14:00", "22:00");
        // The second shift of day 10 is posted twice; the later one, Night, is the one that should
        // remain.
        postShift(userId, 10, "2", "Night", "N", "#303F9F", "22:00", "06:00");
        run(new Data.Builder().putString("workType", "getDataWebsite").putString("id", userId).build());
        TemplatesDbAdapter templates = new TemplatesDbAdapter(app).open();
        // EventsDbAdapter2 holds first shifts; the first shift is still Early, with short code F.
        Cursor first = new EventsDbAdapter2(app).open().fetchByDate(day(month, 10));
        assertEquals("F", templates.fetchById(first.getInt(first.getColumnIndex("idTemplate"))).getString(1));
        // EventsDbAdapter holds second shifts; exactly one row is left for day 10, and it is
        // Night.
        Cursor second = new EventsDbAdapter(app).open().fetchByDate(day(month, 10));
        assertEquals(1, second.getCount());
        assertEquals("N", templates.fetchById(second.getInt(second.getColumnIndex("idTemplate"))).getString(1));

        // the website answers the shifts with an error page: the work fails and keeps the stored shifts and notes
        String stored = prefs.getString("websiteShiftTwo", "");
        // A local note is stored so the test can see whether a failed fetch clears notes.
        new NotesDbAdapter(app).open().insertNote(day(month, 12), mm, yyyy, "Dentist");
        server.removeContext("/json.php");
        // With the shifts path removed, the fetch fails before replacing anything:
        // "websiteShiftTwo" and the note are left as they were.
        assertEquals(WorkInfo.State.FAILED, run(new Data.Builder().putString("workType", "getDataWebsite").putString("id", userId).build()));
        assertEquals(stored, prefs.getString("websiteShiftTwo", ""));
        assertEquals(1, new NotesDbAdapter(app).open().fetchAll().getCount());
    }

    @Test
    public void workThatFailsOfflineIsKeptAndRetriedForItsShift() throws Exception {
        String userId = activeAccount();
        String online = System.getProperty("roster.server");
        // Port 1 on the loopback address has nothing listening, so the uploads cannot connect; the
        // old address is restored afterwards.
        System.setProperty("roster.server", "http://127.0.0.1:1");
        // App shift 7 is the second shift of day 14.
        run(shift("addShift", 7, 14, 2, "Late", "14:00"));
        run(note("addNote", 15, "Dentist").putString("appNoteId", "3").build());
        // Each failed upload adds one entry to "errorList".
        assertEquals(2, errors());
        System.setProperty("roster.server", online);

        // the never synced note is deleted: its waiting upload goes too
        assertEquals(WorkInfo.State.SUCCEEDED, run(note("deleteNote", 15, null).build()));
        // Deleting a note that never reached the server also removes its waiting upload, so only
        // the shift's entry is left.
        assertEquals(1, errors());
        // checkUpdateErrors retries what is left: the shift is sent and the list empties.
        assertEquals(WorkInfo.State.SUCCEEDED, run(new Data.Builder().putString("workType", "checkUpdateErrors").putString("id", userId).build()));
        assertEquals(0, errors());
        JSONArray shifts = postArray("/json.php", "userid", userId);
        assertEquals(1, shifts.length());
        // The retried shift keeps its whichShift of 2.
        assertEquals(2, shifts.getJSONObject(0).getInt("shift"));
        assertEquals(0, postArray("/notes.php", "userid", userId).length());
    }

    // ---- helpers ----

    int storeShiftsAndNote() {
        // Returns the local id of the Early template, which the first test expects to see as
        // "idTemplate" on the server.
        TemplatesDbAdapter templates = new TemplatesDbAdapter(app).open();
        // Colors are stored as ARGB ints; the server later shows them without alpha, for example
        // "#2196F3".
        int early = (int) templates.insertTemplate("F", "Early", 0xFF2196F3, "Ward 3", false, "06:00", "14:00", "00:30");
        int late = (int) templates.insertTemplate("S", "Late", 0xFFFFEB3B, "Ward 3", false, "14:00", "22:00", "00:30");
        EventsDbAdapter2 shifts = new EventsDbAdapter2(app).open();
        // Days 10 and 11 get Early as their first shift.
        shifts.insertEvent(early, day(month, 10), mm, yyyy);
        shifts.insertEvent(early, day(month, 11), mm, yyyy);
        // Day 11 also gets Late as its second shift.
        new EventsDbAdapter(app).open().insertEvent(late, day(month, 11), mm, yyyy);
        // Attaches "+ 01:00" overtime to the Early shift of day 10.
        new OvertimeDbAdapter(app).open().insertOvertime(day(month, 10), mm, yyyy, "00:00", "00:00", "+ 01:00", "+ 00:00", early, -1);
        new NotesDbAdapter(app).open().insertNote(day(month, 12), mm, yyyy, "Zahnärztin");
        return early;
    }

    /** An account on the website, linked to this app as its active calendar. */
    String activeAccount() throws Exception {
        // Creates the account on the server, then links it locally and makes it active, just as a
        // completed login would.
        String userId = post("/process.php", "type", "addUser", "username", "nurse", "password", SECRET_MD5).getString("userid");
        prefs.edit().putString("users", "[\"Work-__-nurse-__-" + SECRET_MD5 + "-__-" + userId + "\"]").putString("activeId", userId).commit();
        return userId;
    }

    /** What CreateTemplate and EditTemplate send. */
    Data template(String workType, int appTemplateId, String name, String from) {
        // The short code is the first letter of the name, so "Day" gives "D"; an empty name would
        // make substring throw.
        return new Data.Builder().putString("workType", workType).putString("id", prefs.getString("activeId", ""))
                .putString("appTemplateId", String.valueOf(appTemplateId)).putString("uuid", uuid())
                .putString("kuerzel", name.substring(0, 1)).putString("name", name).putString("location", "Ward 3")
                .putBoolean("ganztags", false).putString("von", from).putString("bis", "15:00").putString("pause", "00:30")
                .putString("color", "#2196F3").build();
    }

    /** What the day screen (addShift) and EditTemplate (updateShift) send. */
    Data shift(String workType, int appShiftId, int dayOfMonth, int whichShift, String name, String from) {
        // The template id is always "1" and the color is fixed; only the ids, day, shift slot,
        // name and start time vary.
        return new Data.Builder().putString("workType", workType).putString("id", prefs.getString("activeId", ""))
                .putString("appTemplateId", "1").putString("appShiftId", String.valueOf(appShiftId)).putString("uuid", uuid())
                .putString("kuerzel", name.substring(0, 1)).putString("name", name).putString("location", "Ward 3")
                .putBoolean("ganztags", false).putString("von", from).putString("bis", "15:00").putString("pause", "00:30")
                .putString("color", "#303F9F").putInt("intColor", 0xFF303F9F).putString("date", day(month, dayOfMonth))
                .putInt("whichShift", whichShift).build();
    }

    /**
     * Returns the builder rather than Data, so a caller can add appNoteId before build().
     */
    Data.Builder note(String workType, int dayOfMonth, String text) {
        // The date comes from the current month, like every other helper's date.
        Data.Builder note = new Data.Builder().putString("workType", workType).putString("id", prefs.getString("activeId", ""))
                .putString("uuid", uuid()).putString("date", day(month, dayOfMonth));
        return text == null ? note : note.putString("note", text);
    }

    /** A shift event that another device of the account has put on the website. */
    String postShift(String userId, int dayOfMonth, String whichShift, String title, String kuerzel, String color, String from, String to) throws Exception {
        // Dates have the form day(month, n), and start and end are that date plus "T" and the
        // time.
        String date = day(month, dayOfMonth);
        // Returns the server's event id, which can then be used for overtime.
        return post("/process.php", "type", "addShift", "userid", userId, "textColor", "#000000", "idTemplate", "0",
                "start", date + "T" + from, "end", date + "T" + to, "color", color, "allDay", "", "title", title,
                "kuerzel", kuerzel, "pause", "00:30", "ort", "Ward 3", "shift", whichShift).getString("eventid");
    }

    int errors() {
        // A missing "errorList" counts as an empty list.
        String errors = prefs.getString("errorList", "[]");
        // Counts occurrences of the "errorType" key: text with two occurrences splits into three
        // pieces, giving 2.
        return errors.equals("[]") ? 0 : errors.split("\"errorType\"").length - 1;
    }

    static String uuid() {
        // Each job gets a fresh random uuid.
        return UUID.randomUUID().toString();
    }

    /** Runs the work as WorkManager does and waits for its end. */
    WorkInfo.State run(Data input) throws Exception {
        // Only the input data varies; every job runs the same worker class.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WebsiteWorker.class).setInputData(input).build();
        WorkManager.getInstance(app).enqueue(request);
        // Waits until the job has reached a finished state: succeeded, failed or cancelled.
        until(() -> workDone(request.getId()));
        // Returns the final state so each test can assert SUCCEEDED or FAILED.
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
    }

    boolean workDone(UUID id) {
        try {
            // Future.get throws checked exceptions, which are wrapped here so the method can serve
            // as a lambda condition.
            return WorkManager.getInstance(app).getWorkInfoById(id).get().getState().isFinished();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    boolean allWorkDone() {
        try {
            // Matches every WebsiteWorker job, whether the test or the app enqueued it; an empty
            // list counts as done.
            return WorkManager.getInstance(app).getWorkInfosByTag(WebsiteWorker.class.getName()).get().stream().allMatch(w -> w.getState().isFinished());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Activity openFromInfo(int entry) {
        // Opens the info screen and clicks one of its entries; the caller then follows the
        // activity that click started.
        Info info = Robolectric.buildActivity(Info.class).setup().get();
        info.findViewById(entry).performClick();
        return info;
    }

    static Intent awaitNextActivity(Activity from) {
        // peekNextStartedActivity leaves the intent queued, so the get that follows still returns
        // it.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    static void touch(View view, int action, int x, int y) {
        // The down time and the event time are both the current time, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to the pool after dispatch.
        event.recycle();
    }

    static void swipe(ListView list, View row) {
        // Touches go down at x 10, then move in 30-pixel steps from 40 up to three quarters of the
        // row width, and lift there.
        int y = row.getTop() + row.getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        // For a 400-pixel row, the moves run through 40, 70, …, 280, stopping before 310 passes
        // 300, and the lift is at 300.
        for (int x = 40; x <= row.getWidth() * 3 / 4; x += 30) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, row.getWidth() * 3 / 4, y);
    }

    static String send(String path, String... fields) throws Exception {
        // Builds a form body from name/value pairs; only values are URL-encoded. For example,
        // ("type","checkUser","username","nurse") gives type=checkUser&username=nurse. An odd
        // count overruns the array.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // The base address comes from the "roster.server" property, the same one the offline test
        // points elsewhere.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("roster.server") + path).openConnection();
        // Turning on output makes HttpURLConnection send the body as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // On an HTTP error status, getInputStream throws, so a removed path makes these helpers
        // throw.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static JSONObject post(String path, String... fields) throws Exception {
        // The reply must be a JSON object.
        return new JSONObject(send(path, fields));
    }

    static JSONArray postArray(String path, String... fields) throws Exception {
        // The reply must be a JSON array, as the shift and note lists are.
        return new JSONArray(send(path, fields));
    }
}
