package de.pelvalia.roster;

import static de.pelvalia.roster.CalendarViewTest.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    final TemplatesDbAdapter templates = new TemplatesDbAdapter(RuntimeEnvironment.getApplication()).open();
    final EventsDbAdapter2 shiftOne = new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open();
    final EventsDbAdapter shiftTwo = new EventsDbAdapter(RuntimeEnvironment.getApplication()).open();
    final OvertimeDbAdapter overtime = new OvertimeDbAdapter(RuntimeEnvironment.getApplication()).open();

    /** A day of March 2026 (the 2nd is a Monday) as the tables key it. */
    static String march(int day) {
        return String.format("2026-03-%02d", day);
    }

    /** Opens the tool from the Info screen as a user does. */
    static <T extends Activity> T open(int entry, Class<T> screen) {
        Info info = Robolectric.buildActivity(Info.class).setup().get();
        info.findViewById(entry).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the date field and picks a day of March 2026 in its date picker. */
    static void pickDate(Activity activity, int field, int day) {
        click(activity, field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.MARCH, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's background task run until the user would see its result. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            CalendarViewTest.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** The PDF that the screen offers to share (no app here takes it, so the plain send goes out). */
    static Uri shared(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    int template(String kuerzel, String name, boolean allDay, String from, String to, String pause) {
        return (int) templates.insertTemplate(kuerzel, name, 0xFF2196F3, "Ward " + kuerzel, allDay, from, to, pause);
    }

    @Test
    public void calculatesAPeriodAndSharesItAsPdf() throws Exception {
        int early = template("E", "Early", false, "06:00", "14:00", "00:30");
        int night = template("N", "Night", false, "22:00", "06:00", "00:30");
        int off = template("O", "Off", true, "", "", "00:00");
        int brief = template("B", "Brief", false, "08:50", "09:10", "00:00");
        shiftOne.insertEvent(early, march(2), "03", "2026");
        overtime.insertOvertime(march(2), "03", "2026", "00:00", "00:00", "+ 01:30", "+ 00:00", early, -1);
        shiftOne.insertEvent(off, march(3), "03", "2026");
        shiftOne.insertEvent(brief, march(4), "03", "2026");
        shiftTwo.insertEvent(night, march(5), "03", "2026");
        overtime.insertOvertime(march(5), "03", "2026", "00:00", "00:00", "+ 00:00", "- 02:00", -1, night);
        shiftTwo.insertEvent(night, march(9), "03", "2026");

        Calculate calculate = open(R.id.info_calculate, Calculate.class);
        pickDate(calculate, R.id.startDate, 2);
        pickDate(calculate, R.id.endDate, 8);
        click(calculate, R.id.shiftThree);
        click(calculate, R.id.breaks);
        click(calculate, R.id.btnClose);
        await(() -> shadowOf(calculate).peekNextStartedActivity() != null);

        CalculateList list = Robolectric.buildActivity(CalculateList.class, shadowOf(calculate).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        String[][] expected = {
                {"Early", "07:30"}, {"Overtime", "01:30"}, {"Off", "  00:00"}, {"Brief", "00:20"},
                {"Night", "07:30"}, {"Overtime", "- 02:00"},
                {"Hours of the shifts: 15:20", null}, {"Overtime: -00:30", null}, {"Hours with overtime: 14:50", null}};
        assertEquals(expected.length, rows.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(i);
            assertTrue(row.get("col_0") + "", row.get("col_0").toString().endsWith(expected[i][0]));
            assertEquals(expected[i][1], row.get("col_1"));
        }
        assertTrue(((TextView) list.findViewById(R.id.datecalc)).getText().toString().startsWith("Period: (3/2/26 - 3/8/26)"));

        click(list, R.id.export);
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Uri pdf = shared(list);
        assertEquals("de.pelvalia.roster", pdf.getAuthority());
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(list.getContentResolver().openInputStream(pdf)), 1);
        assertTrue(text, text.contains("Brief 00:20") && text.contains("Hours with overtime: 14:50"));
    }
}
