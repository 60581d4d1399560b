/*
 * Drives the backup screen and the share screen against servers started on this machine and checks
 * that data survive the round trip. storeData writes one set of rows into all seven tables,
 * tables() dumps every row with its id, and emptyApp wipes the tables and preferences, so a test
 * can store, send, wipe, fetch and compare the two dumps as strings. Clicks and background tasks
 * are waited on through their toasts, with the polling helpers of CalendarViewTest. Each test gets
 * fresh servers, and the property Servers.url reads is cleared after it.
 */
package de.pelvalia.roster;

import static de.pelvalia.roster.CalendarViewTest.toastAfterClick;
import static de.pelvalia.roster.CalendarViewTest.cell;
import static de.pelvalia.roster.CalendarViewTest.day;
import static de.pelvalia.roster.CalendarViewTest.openFromInfo;
import static de.pelvalia.roster.CalendarViewTest.settle;
import static de.pelvalia.roster.CalendarViewTest.text;
import static de.pelvalia.roster.CalendarViewTest.type;
import static de.pelvalia.roster.CalendarViewTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import servers.LocalServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class BackupTest {

    /**
     * The server of the current test, started before it and stopped after it.
     */
    private HttpServer servers;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance, so the rows storeData writes and the cells
     * assertCalendarShowsData checks fall in the month the calendar opens on.
     */
    private final Calendar month = Calendar.getInstance();

    @Before
    public void startServers() throws Exception {
        servers = LocalServers.start();
    }

    @After
    public void stopServers() {
        servers.stop(0);
        // With the property cleared, a later startApp sees none and starts servers of its own.
        System.clearProperty("roster.server");
    }

    /** Fills in the register tab and sends it; returns the toast. */
    static String register(Backup backup, String username, String password, String confirmation) {
        type(backup, R.id.usernameEditText, username);
        type(backup, R.id.passwordEditText, password);
        type(backup, R.id.confirmPasswordEditText, confirmation);
        // Waits up to 500 steps of 20 ms for the toast that ends the registration.
        return toastAfterClick(backup, R.id.button_register);
    }

    /** Templates with a gap in their ids, both shifts, a note, overtime, a vacation type with a gap and its days. */
    private void storeData() {
        // The stored month is two digits and 1-based, as March gives month index 2 and "03";
        // CalendarDbTest shows that "3" finds nothing.
        String mm = String.format(Locale.US, "%02d", month.get(Calendar.MONTH) + 1);
        String yyyy = String.valueOf(month.get(Calendar.YEAR));
        TemplatesDbAdapter templates = new TemplatesDbAdapter(app).open();
        int early = (int) templates.insertTemplate("F", "Early", 0xFF2196F3, "Ward", false, "06:00", "14:00", "00:30");
        // Inserting and deleting a template between the two leaves a gap: in a fresh table Early
        // gets id 1 and Late id 3, so a restore that renumbered rows would break the shifts that
        // point at them.
        templates.deleteTemplate(templates.insertTemplate("X", "Gone", 0xFF000000, "", true, "", "", "00:00"));
        int late = (int) templates.insertTemplate("S", "Late", 0xFFFFEB3B, "Ward", false, "14:00", "22:00", "00:30");
        // EventsDbAdapter2 holds the first shift of a day and EventsDbAdapter the second; day 11
        // has one of each, which the calendar shows in its second and third text fields.
        EventsDbAdapter2 shifts = new EventsDbAdapter2(app).open();
        shifts.insertEvent(early, day(month, 10), mm, yyyy);
        shifts.insertEvent(late, day(month, 11), mm, yyyy);
        new EventsDbAdapter(app).open().insertEvent(early, day(month, 11), mm, yyyy);
        new NotesDbAdapter(app).open().insertNote(day(month, 12), mm, yyyy, "Dentist");
        // One hour of overtime on day 10, for Early, which the cell marks with its overtime icon.
        new OvertimeDbAdapter(app).open().insertOvertime(day(month, 10), mm, yyyy, "00:00", "00:00", "+ 01:00", "+ 00:00", early, -1);
        ExtraTable vacationTypes = new ExtraTable(app).open();
        // The same id gap for vacation types as for templates.
        vacationTypes.deleteVacation(vacationTypes.insert("Gone", 0xFF000000, "", "", ""));
        int vacation = (int) vacationTypes.insert("Holiday", 0xFF4CAF50, "", "", "");
        new VacationEventsDbAdapter(app).open().insertVacationEvent(vacation, day(month, 14), mm, yyyy);
    }

    /** Every row of every table, ids included. */
    private String tables() {
        // The seven tables in a fixed order, so two dumps compare as one string.
        return rows(new TemplatesDbAdapter(app).open().fetchAll()) + rows(new EventsDbAdapter2(app).open().fetchAll())
                + rows(new EventsDbAdapter(app).open().fetchAll()) + rows(new NotesDbAdapter(app).open().fetchAll())
                + rows(new OvertimeDbAdapter(app).open().fetchAll()) + rows(new ExtraTable(app).open().fetchAll())
                + rows(new VacationEventsDbAdapter(app).open().fetchAll());
    }

    /**
     * Each row becomes its columns as strings joined by spaces, ended by a newline, and each table
     * ends with "--\n", so an empty table dumps as just "--\n"; a null column is appended as the
     * text "null".
     */
    private static String rows(Cursor cursor) {
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) rows.append(cursor.getString(i)).append(' ');
            rows.append('\n');
        }
        cursor.close();
        return rows.append("--\n").toString();
    }

    /** The app as newly installed: no rows, no saved account. */
    private void emptyApp() {
        // recreateTable starts each table empty with ids from 1 again, so ids that match after a
        // restore must come from the backup itself.
        new TemplatesDbAdapter(app).open().recreateTable();
        new EventsDbAdapter2(app).open().recreateTable();
        new EventsDbAdapter(app).open().recreateTable();
        new NotesDbAdapter(app).open().recreateTable();
        new OvertimeDbAdapter(app).open().recreateTable();
        new ExtraTable(app).open().recreateTable();
        new VacationEventsDbAdapter(app).open().recreateTable();
        // Clears the saved account too, so the screens behave as on a new install and show the
        // register button again.
        app.getSharedPreferences("MyPreferences", 0).edit().clear().commit();
    }

    /** Writes the file and runs the screen's task on it; returns the toast that ends it. */
    private static String toastAfterTask(File file, String contents, AsyncTask<String, Void, String> task) throws Exception {
        // The file the task sends is written first; the task then runs with no arguments and the
        // helper waits up to 1500 steps of 20 ms for a new toast, failing the test if none comes.
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        int shown = ShadowToast.shownToastCount();
        task.execute();
        until(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertCalendarShowsData() {
        Activity calendar = CalendarViewTest.startApp();
        settle();
        assertEquals("F", text(cell(calendar, day(month, 10)), R.id.dateTextEvent1));
        assertEquals(View.VISIBLE, cell(calendar, day(month, 10)).findViewById(R.id.overtimeImageView).getVisibility());
        assertEquals("S", text(cell(calendar, day(month, 11)), R.id.dateTextEvent2).trim());
        assertEquals("F", text(cell(calendar, day(month, 11)), R.id.dateTextEvent3).trim());
        assertEquals(View.VISIBLE, cell(calendar, day(month, 12)).findViewById(R.id.noteImageView).getVisibility());
        // A vacation day gets a layered background rather than the plain cell drawable.
        assertTrue(cell(calendar, day(month, 14)).getBackground() instanceof LayerDrawable);
    }

    @Test
    public void registerUploadAndRestoreWithTheSameIds() throws Exception {
        Backup backup = openFromInfo(R.id.info_backup, Backup.class);
        // Password and confirmation differ only in the first letter's case, yet registration
        // succeeds and the saved password is the confirmation's.
        assertEquals(backup.getString(R.string.registerSuccessful), register(backup, "anna", "Secret1", "secret1"));
        assertEquals("secret1", app.getSharedPreferences("MyPreferences", 0).getString("pw", ""));

        storeData();
        String stored = tables();
        backup.findViewById(R.id.tabUpload).performClick();
        assertEquals(View.VISIBLE, backup.findViewById(R.id.button_upload).getVisibility());
        assertEquals(backup.getString(R.string.backupuploadSuccessful), toastAfterClick(backup, R.id.button_upload));
        // A successful upload fills the last-backup label.
        assertTrue(((TextView) backup.findViewById(R.id.lastBackupTextView)).getText().toString().startsWith("Backup: "));

        emptyApp();
        backup = openFromInfo(R.id.info_backup, Backup.class);
        assertEquals(View.VISIBLE, backup.findViewById(R.id.button_register).getVisibility());
        // After the wipe no one registers again: name and password are typed and the upload tab is
        // used straight away.
        type(backup, R.id.usernameEditText, "anna");
        type(backup, R.id.passwordEditText, "secret1");
        backup.findViewById(R.id.tabUpload).performClick();
        assertEquals(backup.getString(R.string.restoredownloadSuccessful), toastAfterClick(backup, R.id.button_restore));
        // Checks the dump begins with the gap: Early with id 1 and its colour 0xFF2196F3 read back
        // as the signed int -14575885, then Late with id 3.
        assertTrue(stored.startsWith("1 F Early -14575885 Ward 0 06:00 14:00 00:30 \n3 S Late "));
        assertEquals(stored, tables());
        // A restore sets the isRestore flag in the preferences.
        assertTrue(app.getSharedPreferences("MyPreferences", 0).getBoolean("isRestore", false));
        assertCalendarShowsData();

        // an older backup without notes: the sections after them are still restored
        File file = new File(backup.getFilesDir(), "Android/data/org.example.roster/roster/backup.json");
        JSONObject older = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // After a backup without "Notes" is restored, the tables still equal the stored dump,
        // Dentist note included, so a restore leaves a table whose section is missing as it was.
        older.remove("Notes");
        assertEquals(backup.getString(R.string.backupuploadSuccessful), toastAfterTask(file, older.toString(), backup.new UploadTask(backup)));
        assertEquals(backup.getString(R.string.restoredownloadSuccessful), toastAfterClick(backup, R.id.button_restore));
        assertEquals(stored, tables());

        // a backup cut short restores nothing and says so
        String lastRestore = app.getSharedPreferences("MyPreferences", 0).getString("lastRestore", "");
        // The first 100 characters are not whole JSON: the restore must refuse it, change no table
        // and keep lastRestore as it was.
        toastAfterTask(file, older.toString().substring(0, 100), backup.new UploadTask(backup));
        assertEquals(backup.getString(R.string.file_read_failed), toastAfterClick(backup, R.id.button_restore));
        assertEquals(stored, tables());
        assertEquals(lastRestore, app.getSharedPreferences("MyPreferences", 0).getString("lastRestore", ""));
    }

    @Test
    public void exportOnOneAppAndImportIntoAFreshOne() throws Exception {
        Backup backup = openFromInfo(R.id.info_backup, Backup.class);
        assertEquals(backup.getString(R.string.registerSuccessful), register(backup, "ben", "secret2", "secret2"));
        storeData();
        String stored = tables();

        // The share screen is reached through Info like the backup screen and fills its user field
        // from the account registered there.
        ShareDataOs share = openFromInfo(R.id.info_share, ShareDataOs.class);
        assertEquals("ben", ((EditText) share.findViewById(R.id.editUser)).getText().toString());
        assertEquals(share.getString(R.string.vExport_server), toastAfterClick(share, R.id.button1Ex));
        assertTrue(((TextView) share.findViewById(R.id.showLastExport)).getText().toString().startsWith("Export: "));

        emptyApp();
        share = openFromInfo(R.id.info_share, ShareDataOs.class);
        // Empty after the wipe, since the account went with the preferences.
        assertEquals("", ((EditText) share.findViewById(R.id.editUser)).getText().toString());
        type(share, R.id.editUser, "ben");
        type(share, R.id.editPW, "secret2");
        assertEquals(share.getString(R.string.vImport_server), toastAfterClick(share, R.id.button1Im));
        assertEquals(stored, tables());
        assertCalendarShowsData();

        // an older export without overtime: the arrays after it are still imported
        File file = new File(share.getFilesDir(), "Android/data/de.pelvalia.roster/roster/share.json");
        JSONObject older = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        older.remove("Overtime");
        assertEquals(share.getString(R.string.vExport_server), toastAfterTask(file, older.toString(), share.new UploadTask(share)));
        // The overtime dump is taken before the import, as the import of a file without "Overtime"
        // leaves that table empty.
        String overtime = rows(new OvertimeDbAdapter(app).open().fetchAll());
        assertEquals(share.getString(R.string.vImport_server), toastAfterClick(share, R.id.button1Im));
        // The overtime dump ends with its own "--\n", so replacing it by "--\n" alone yields the
        // dump of an empty overtime table between the others.
        stored = stored.replace(overtime, "--\n");
        assertEquals(stored, tables());

        // a file cut short imports nothing and says so
        toastAfterTask(file, older.toString().substring(0, 100), share.new UploadTask(share));
        assertEquals(share.getString(R.string.file_read_failed), toastAfterClick(share, R.id.button1Im));
        assertEquals(stored, tables());

        // the share host keeps its own file: the backup host has none for this account
        backup = openFromInfo(R.id.info_backup, Backup.class);
        // error7, the answer for a missing file, since only the share host holds this account's
        // data.
        assertEquals(backup.getString(R.string.error7), toastAfterClick(backup, R.id.button_restore));
    }

    @Test
    public void registrationIsCheckedBeforeItIsSent() {
        Backup backup = openFromInfo(R.id.info_backup, Backup.class);
        assertEquals(backup.getString(R.string.password_mismatch), register(backup, "carl", "secret3", "secret4"));
        assertEquals(backup.getString(R.string.password_too_short), register(backup, "carl", "abc", "abc"));
        assertEquals(backup.getString(R.string.username_empty), register(backup, "", "secret3", "secret3"));
        assertFalse(app.getSharedPreferences("MyPreferences", 0).getBoolean("isRegister", false));

        // nothing reached the server: the name is still free
        assertEquals(backup.getString(R.string.registerSuccessful), register(backup, "carl", "secret3", "secret3"));
    }

    @Test
    public void theServersRefuseATakenNameAWrongPasswordAndAMissingFile() {
        Backup backup = openFromInfo(R.id.info_backup, Backup.class);
        assertEquals(backup.getString(R.string.registerSuccessful), register(backup, "dora", "secret5", "secret5"));
        assertEquals(backup.getString(R.string.error3), toastAfterClick(backup, R.id.button_register));

        backup.findViewById(R.id.tabUpload).performClick();
        assertEquals(backup.getString(R.string.error7), toastAfterClick(backup, R.id.button_restore));
        type(backup, R.id.passwordEditText, "secret6");
        assertEquals(backup.getString(R.string.error1), toastAfterClick(backup, R.id.button_upload));
        assertEquals(backup.getString(R.string.error1), toastAfterClick(backup, R.id.button_restore));
        assertEquals(backup.getString(R.string.noBackup), ((TextView) backup.findViewById(R.id.lastBackupTextView)).getText().toString());

        // Only the password is typed: the share screen takes the name from the account registered
        // above.
        ShareDataOs share = openFromInfo(R.id.info_share, ShareDataOs.class);
        type(share, R.id.editPW, "secret6");
        assertEquals(share.getString(R.string.error1), toastAfterClick(share, R.id.button1Ex));
        assertEquals(share.getString(R.string.error1), toastAfterClick(share, R.id.button1Im));
    }
}
