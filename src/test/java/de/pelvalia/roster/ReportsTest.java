/*
 * Checks the report screens end to end under Robolectric. Calculate sums shift hours and overtime
 * for a period of March 2026 into CalculateList, which shares the result as a PDF. AutoCycle
 * copies a pattern of templates over a range of days, AutoDelete clears shifts along with their
 * overtime, and ExportPdf writes a range or a whole year to a one-page PDF. Each test first fills
 * the template, shift-one, shift-two and overtime tables through their adapters. It then drives
 * the screens by clicking views and answering date and number pickers. Results that arrive later
 * are awaited with until, which polls for a started activity or a toast.
 */
package de.pelvalia.roster;

import static de.pelvalia.roster.CalendarViewTest.until;
import static de.pelvalia.roster.CalendarViewTest.openFromInfo;
import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Each adapter is opened on the test's application. As they are used below, EventsDbAdapter2
     * holds the first shift of a day and EventsDbAdapter the second.
     */
    final TemplatesDbAdapter templates = new TemplatesDbAdapter(RuntimeEnvironment.getApplication()).open();
    final EventsDbAdapter2 shiftOne = new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open();
    final EventsDbAdapter shiftTwo = new EventsDbAdapter(RuntimeEnvironment.getApplication()).open();
    final OvertimeDbAdapter overtime = new OvertimeDbAdapter(RuntimeEnvironment.getApplication()).open();

    /** FileProvider keeps each authority's roots in a static map, but each test has its own files. */
    @Before
    public void forgetFileRoots() throws Exception {
        // Reflection on a private static field: if the library renames it, getDeclaredField throws
        // NoSuchFieldException and every test fails before it starts. Clearing it makes the next
        // share rebuild its roots from this test's files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A day of March 2026 (the 2nd is a Monday) as the tables key it. */
    static String march(int day) {
        // %02d pads single digits, so march(2) gives 2026-03-02.
        return String.format("2026-03-%02d", day);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, so its dialog or toast exists
        // when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the date field and picks a day of March 2026 in its date picker. */
    static void pickDate(Activity activity, int field, int day) {
        click(activity, field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH is 2, the zero-based month the picker expects; the positive button hands
        // the date to the field.
        picker.updateDate(2026, Calendar.MARCH, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        // Null when no toast has been shown since the last ShadowToast.reset, which lets the until
        // loops wait for the next message.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** The PDF that the screen offers to share (no app here takes it, so the plain send goes out). */
    static Uri shared(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so a second export on the same
        // screen finds only its own.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The shared file in the app's own folder named after the authority (no external storage here). */
    static File file(Activity activity, Uri shared) {
        // The path is built from the Uri's authority and last segment, for example
        // files/Android/data/<authority>/roster/<name>.
        return new File(activity.getFilesDir(), "Android/data/" + shared.getAuthority() + "/roster/" + shared.getLastPathSegment());
    }

    int template(String kuerzel, String name, boolean allDay, String from, String to, String pause) {
        // Every template gets the same blue and a location made from its short name, so E gives
        // Ward E, which the export text checks. The row id is narrowed to int because the shift
        // tables take an int.
        return (int) templates.insertTemplate(kuerzel, name, 0xFF2196F3, "Ward " + kuerzel, allDay, from, to, pause);
    }

    /** Calculates days of March 2026 on the chosen shift as a user does and opens the list. */
    static CalculateList calculate(int from, int to, int shift, boolean breaks) {
        return calculate(openFromInfo(R.id.info_calculate, Calculate.class), from, to, shift, breaks);
    }

    static CalculateList calculate(Calculate calculate, int from, int to, int shift, boolean breaks) {
        pickDate(calculate, R.id.startDate, from);
        pickDate(calculate, R.id.endDate, to);
        // The shift view chooses the tables that are summed. With shiftThree, the first test lists
        // Early from shift one and Night from shift two. With shiftTwo, the Off of March 3 in
        // shift one is left out.
        click(calculate, shift);
        if (breaks) {
            // breaks is a toggle. Once clicked, each template's pause comes off its hours, so
            // Early from 06:00 to 14:00 with a 00:30 pause counts 07:30.
            click(calculate, R.id.breaks);
        }
        click(calculate, R.id.btnClose);
        // peekNextStartedActivity leaves the intent queued so the next line can build the list
        // from it.
        until(() -> shadowOf(calculate).peekNextStartedActivity() != null);
        // getNextStartedActivity removes that intent, so the same Calculate can run another period
        // afterwards.
        return Robolectric.buildActivity(CalculateList.class, shadowOf(calculate).getNextStartedActivity()).setup().get();
    }

    /** The list's rows: the end of each name and its value (none for the totals). */
    static void assertRows(CalculateList list, String[][] expected) {
        ListView rows = list.findViewById(R.id.listView);
        // The count is checked first, so an extra or missing row fails before any content check.
        assertEquals(expected.length, rows.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(i);
            // col_0 holds the name and col_1 the value. The name only has to match at its end, and
            // the failure message shows the whole name.
            assertTrue(row.get("col_0") + "", row.get("col_0").toString().endsWith(expected[i][0]));
            assertEquals(expected[i][1], row.get("col_1"));
        }
    }

    @Test
    public void calculatesAPeriodAndSharesItAsPdf() throws Exception {
        int early = template("E", "Early", false, "06:00", "14:00", "00:30");
        int night = template("N", "Night", false, "22:00", "06:00", "00:30");
        int off = template("O", "Off", true, "", "", "00:00");
        int brief = template("B", "Brief", false, "08:50", "09:10", "00:00");
        shiftOne.insertEvent(early, march(2), "03", "2026");
        // Each overtime row holds a signed text and a template id for both shifts of a day, with
        // -1 where that shift has none.
        overtime.insertOvertime(march(2), "03", "2026", "00:00", "00:00", "+ 01:30", "+ 00:00", early, -1);
        shiftOne.insertEvent(off, march(3), "03", "2026");
        shiftOne.insertEvent(brief, march(4), "03", "2026");
        shiftTwo.insertEvent(night, march(5), "03", "2026");
        overtime.insertOvertime(march(5), "03", "2026", "00:00", "00:00", "+ 00:00", "- 02:00", -1, night);
        shiftTwo.insertEvent(night, march(9), "03", "2026");

        // Days 2 to 8 include everything except the night of March 9. Early is 8:00 less 0:30,
        // giving 07:30. The night from 22:00 to 06:00 crosses midnight, so it is 8:00 less 0:30,
        // also 07:30. Brief is 00:20 and Off is 00:00. In all, 07:30 + 00:20 + 07:30 = 15:20.
        CalculateList list = calculate(2, 8, R.id.shiftThree, true);
        // Each overtime row follows its shift. The +01:30 on Early and the -02:00 on the night
        // give -00:30 in all, and 15:20 - 00:30 = 14:50. Off's value carries two leading spaces.
        assertRows(list, new String[][] {
                {"Early", "07:30"}, {"Overtime", "01:30"}, {"Off", "  00:00"}, {"Brief", "00:20"},
                {"Night", "07:30"}, {"Overtime", "- 02:00"},
                {"Hours of the shifts: 15:20", null}, {"Overtime: -00:30", null}, {"Hours with overtime: 14:50", null}});
        // The period appears in short M/d/yy form under the test's default locale.
        assertEquals("Period: (3/2/26 - 3/8/26)", ((TextView) list.findViewById(R.id.datecalc)).getText().toString());

        click(list, R.id.export);
        until(() -> shadowOf(list).peekNextStartedActivity() != null);
        Uri pdf = shared(list);
        assertEquals("de.pelvalia.roster", pdf.getAuthority());
        // Reads page one of the shared file with iText and looks for two lines taken from the
        // list.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(file(list, pdf).getPath()), 1);
        assertTrue(text, text.contains("Brief 00:20") && text.contains("Hours with overtime: 14:50"));
    }

    @Test
    public void calculateKeepsOneSignOnNegativeTotals() {
        int off = template("O", "Off", true, "", "", "00:00");
        shiftTwo.insertEvent(off, march(2), "03", "2026");
        // Only shift two has overtime here: -01:30 on the Off day.
        overtime.insertOvertime(march(2), "03", "2026", "00:00", "00:00", "+ 00:00", "- 01:30", -1, off);
        shiftOne.insertEvent(off, march(3), "03", "2026");
        // noon to evening on a 12-hour clock
        shiftTwo.insertEvent(template("M", "Midday", false, "12:00  PM", "08:00  PM", "00:00"), march(4), "03", "2026");
        // one space before the suffix, and a timed template without times
        shiftTwo.insertEvent(template("D", "Day", false, "09:00 AM", "05:00 PM", "00:00"), march(5), "03", "2026");
        // Days 4 to 6: Midday from 12:00 PM to 08:00 PM and Day from 09:00 AM to 05:00 PM are 8
        // hours each. Without has no times and counts 00:00, so the shifts total 16:00.
        shiftTwo.insertEvent(template("W", "Without", false, "", "", "00:00"), march(6), "03", "2026");

        Calculate calculate = openFromInfo(R.id.info_calculate, Calculate.class);
        // On shiftTwo the shifts sum to 00:00, so the total is the overtime alone and keeps a
        // single minus sign: -01:30.
        assertRows(calculate(calculate, 2, 3, R.id.shiftTwo, false), new String[][] {
                {"Off", "  00:00"}, {"Overtime", "- 01:30"},
                {"Hours of the shifts: 00:00", null}, {"Overtime: -01:30", null}, {"Hours with overtime: -01:30", null}});
        // after the list, the same screen runs another period
        assertRows(calculate(calculate, 4, 6, R.id.shiftTwo, false), new String[][] {
                {"Midday", "  08:00"}, {"Day", "  08:00"}, {"Without", "  00:00"},
                {"Hours of the shifts: 16:00", null}, {"Overtime: 00:00", null}, {"Hours with overtime: 16:00", null}});
    }

    @Test
    public void calculateRefusesAMissingOrReversedPeriod() {
        Calculate calculate = openFromInfo(R.id.info_calculate, Calculate.class);
        // Only the end is set on this screen, so the missing-start message comes first.
        pickDate(calculate, R.id.endDate, 2);
        click(calculate, R.id.btnClose);
        assertEquals("Please pick a start date", toast());

        // A new screen, so no start date is left over from the first check.
        calculate = openFromInfo(R.id.info_calculate, Calculate.class);
        pickDate(calculate, R.id.startDate, 5);
        click(calculate, R.id.btnClose);
        assertEquals("Please pick an end date", toast());
        // An end of March 2 falls before the start of March 5.
        pickDate(calculate, R.id.endDate, 2);
        click(calculate, R.id.btnClose);
        assertEquals("End date < Start date", toast());
        // settle lets posted work run, so a list screen started late would still be caught by the
        // null check.
        CalendarViewTest.settle();
        assertNull(shadowOf(calculate).getNextStartedActivity());

        // a shift whose template is gone stops the calculation with a message, not an empty list
        int gone = template("E", "Early", false, "06:00", "14:00", "00:00");
        // The template row is gone before any shift refers to its id, so the shift points at no
        // template.
        templates.deleteTemplate(gone);
        shiftOne.insertEvent(gone, march(2), "03", "2026");
        // The end of March 2 is still set, so a start on March 2 gives a valid one-day period that
        // holds the broken shift.
        pickDate(calculate, R.id.startDate, 2);
        click(calculate, R.id.btnClose);
        until(() -> "Error".equals(toast()));
        assertNull(shadowOf(calculate).getNextStartedActivity());
    }

    /** Picks the cycle length in the number picker dialog. */
    static void pickLength(Activity activity, int field, int count, int unit) {
        // NumberPicker01 takes the count and NumberPicker02 the unit. In the tests, unit 1 means
        // weeks and unit 0 days: 9 with unit 0 fills March 2 to 10.
        click(activity, field);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.NumberPicker01)).setValue(count);
        ((NumberPicker) dialog.findViewById(R.id.NumberPicker02)).setValue(unit);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void addToPattern(AutoCycle cycle, String name) {
        click(cycle, R.id.templatePickerView);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Clicks each item whose title equals name, through the shadow's item listener. If no
        // title matches, nothing is added, and the pattern count check in the test fails.
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(name)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    int templateOn(Object table, String day) {
        // Either shift adapter is passed as Object and the cast is chosen by type; any other type
        // throws ClassCastException. A null from fetchByDate gives -1. The column is read with no
        // moveToFirst here.
        Cursor row = table instanceof EventsDbAdapter ? ((EventsDbAdapter) table).fetchByDate(day) : ((EventsDbAdapter2) table).fetchByDate(day);
        return row == null ? -1 : row.getInt(row.getColumnIndex("idTemplate"));
    }

    @Test
    public void autoCycleRepeatsAChosenPatternOverAWeek() {
        int early = template("E", "Early", false, "06:00", "14:00", "00:30");
        int late = template("L", "Late", false, "14:00", "22:00", "00:30");
        // The pattern overwrites shift one's Late on March 2; shift two's Late on March 3 is kept.
        shiftOne.insertEvent(late, march(2), "03", "2026");
        shiftTwo.insertEvent(late, march(3), "03", "2026");

        AutoCycle cycle = openFromInfo(R.id.info_autocycle, AutoCycle.class);
        // alternativSwitch shows the pattern form, whose views end in Alt. The checks below show
        // the shifts land in shift one.
        click(cycle, R.id.alternativSwitch);
        pickDate(cycle, R.id.startDateViewAlt, 2);
        // One week from March 2 covers March 2 to 8, which is seven days.
        pickLength(cycle, R.id.cycleLengthViewAlt, 1, 1);
        addToPattern(cycle, "Early");
        addToPattern(cycle, "Late");
        assertEquals("A pattern of 2 shifts is repeated over 1 weeks from the start date",
                ((TextView) cycle.findViewById(R.id.textView5)).getText().toString());
        assertEquals(2, ((ListView) cycle.findViewById(R.id.listView5)).getAdapter().getCount());
        click(cycle, R.id.startButton);
        until(() -> toast() != null);

        // Seven days are filled and none skipped. The pattern runs Early, Late, Early, so even
        // days get Early, odd days get Late, and March 9 stays empty.
        assertEquals("Shifts applied: 7\nDays skipped: 0", toast());
        for (int day = 2; day <= 8; day++) {
            assertEquals(day % 2 == 0 ? early : late, templateOn(shiftOne, march(day)));
        }
        assertEquals(-1, templateOn(shiftOne, march(9)));
        assertEquals(late, templateOn(shiftTwo, march(3)));
    }

    @Test
    public void autoCycleRepeatsTheDaysOfARangeOnShiftTwo() {
        int early = template("E", "Early", false, "06:00", "14:00", "00:30");
        int late = template("L", "Late", false, "14:00", "22:00", "00:30");
        shiftTwo.insertEvent(early, march(2), "03", "2026");
        shiftTwo.insertEvent(late, march(4), "03", "2026");
        shiftTwo.insertEvent(early, march(6), "03", "2026");
        shiftOne.insertEvent(late, march(6), "03", "2026");

        AutoCycle cycle = openFromInfo(R.id.info_autocycle, AutoCycle.class);
        // extraShiftSwitch sends the copies to shift two.
        click(cycle, R.id.extraShiftSwitch);
        pickDate(cycle, R.id.startDateView, 2);
        pickDate(cycle, R.id.endDateView, 4);
        // March 2 to 4 of shift two form the pattern Early, none, Late, which repeats over nine
        // days from March 2 to 10.
        pickLength(cycle, R.id.cycleLengthView, 9, 0);
        click(cycle, R.id.startButton);
        until(() -> toast() != null);

        // Days 3, 6 and 9 fall on the empty pattern day and count as skipped. March 6 of shift two
        // ends up with no shift although it held Early before, while its shift-one Late stays. The
        // other six days are applied.
        assertEquals("Shifts applied: 6\nDays skipped: 3", toast());
        int[] pattern = {early, -1, late};
        for (int day = 2; day <= 10; day++) {
            assertEquals(pattern[(day - 2) % 3], templateOn(shiftTwo, march(day)));
        }
        assertEquals(late, templateOn(shiftOne, march(6)));

        // a range that ends before it starts touches no shift
        ShadowToast.reset();
        // A start of March 5 after the end of March 4.
        pickDate(cycle, R.id.startDateView, 5);
        click(cycle, R.id.startButton);
        until(() -> toast() != null);
        assertEquals("Shifts applied: 0\nDays skipped: 0", toast());
        // March 5 keeps the Early the first run wrote there, because (5 - 2) % 3 = 0.
        assertEquals(early, templateOn(shiftTwo, march(5)));
    }

    @Test
    public void autoDeleteRemovesShiftOneOfARangeAndKeepsShiftTwo() {
        int early = template("E", "Early", false, "06:00", "14:00", "00:30");
        int late = template("L", "Late", false, "14:00", "22:00", "00:30");
        for (int day = 2; day <= 4; day++) {
            shiftOne.insertEvent(early, march(day), "03", "2026");
            shiftTwo.insertEvent(late, march(day), "03", "2026");
        }
        // March 2 has overtime for both shifts, March 3 only for shift one, and March 4 none.
        overtime.insertOvertime(march(2), "03", "2026", "00:00", "00:00", "+ 01:00", "- 00:30", early, late);
        overtime.insertOvertime(march(3), "03", "2026", "00:00", "00:00", "+ 01:00", "+ 00:00", early, -1);

        AutoDelete delete = openFromInfo(R.id.info_autodelete, AutoDelete.class);
        // textView12 sets the first day of the range and textView11 the last; panelColor1 selects
        // shift one alone.
        pickDate(delete, R.id.textView12, 2);
        pickDate(delete, R.id.textView11, 3);
        click(delete, R.id.panelColor1);
        click(delete, R.id.start);
        until(() -> toast() != null);

        // Two shift-one rows are deleted; March 4 and all of shift two remain.
        assertEquals("Deleted: 2\nNot deleted: 0", toast());
        assertEquals(-1, templateOn(shiftOne, march(2)));
        assertEquals(-1, templateOn(shiftOne, march(3)));
        assertEquals(early, templateOn(shiftOne, march(4)));
        for (int day = 2; day <= 4; day++) {
            assertEquals(late, templateOn(shiftTwo, march(day)));
        }
        Cursor kept = overtime.fetchByDate(march(2));
        // On March 2 the shift-one half of the overtime row is reset to + 00:00 and -1, and the
        // shift-two half stays. The March 3 row had nothing for shift two, so it is removed
        // entirely.
        assertEquals("+ 00:00", kept.getString(kept.getColumnIndex("overtimeOne")));
        assertEquals("- 00:30", kept.getString(kept.getColumnIndex("overtimeTwo")));
        assertEquals(-1, kept.getInt(kept.getColumnIndex("idTemplateOne")));
        assertEquals(late, kept.getInt(kept.getColumnIndex("idTemplateTwo")));
        assertNull(overtime.fetchByDate(march(3)));

        // both shifts of a day that has only shift 2 take its overtime with them
        shiftTwo.insertEvent(late, march(5), "03", "2026");
        overtime.insertOvertime(march(5), "03", "2026", "00:00", "00:00", "+ 00:00", "+ 02:00", -1, late);
        ShadowToast.reset();
        pickDate(delete, R.id.textView12, 5);
        pickDate(delete, R.id.textView11, 5);
        // panelColor3 selects both shifts.
        click(delete, R.id.panelColor3);
        click(delete, R.id.start);
        until(() -> toast() != null);
        assertEquals("Deleted: 1\nNot deleted: 0", toast());
        assertEquals(-1, templateOn(shiftTwo, march(5)));
        // With both shifts gone, the day's overtime row goes too.
        assertNull(overtime.fetchByDate(march(5)));
    }

    String export(ExportPdf export) throws Exception {
        // import2 is the button that exports. The shared file must have exactly one page, and that
        // page's text is returned.
        click(export, R.id.import2);
        until(() -> shadowOf(export).peekNextStartedActivity() != null);
        Uri pdf = shared(export);
        assertEquals("org.example.roster", pdf.getAuthority());
        PdfReader reader = new PdfReader(file(export, pdf).getPath());
        assertEquals(1, reader.getNumberOfPages());
        return PdfTextExtractor.getTextFromPage(reader, 1);
    }

    @Test
    public void exportsTheRosterOfARangeWithAndWithoutDetails() throws Exception {
        int early = template("E", "Early", false, "06:00", "14:00", "00:30");
        int off = template("H", "Holiday", true, "", "", "00:00");
        int late = template("L", "Late", false, "14:00", "22:00", "00:30");
        shiftOne.insertEvent(early, march(2), "03", "2026");
        shiftOne.insertEvent(off, march(3), "03", "2026");
        shiftTwo.insertEvent(late, march(3), "03", "2026");
        NotesDbAdapter notes = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
        notes.insertNote(march(2), "03", "2026", "Dentist");
        notes.insertNote(march(5), "03", "2026", "Party");

        ExportPdf export = openFromInfo(R.id.info_exportpdf, ExportPdf.class);
        // eintrag1 chooses a date range.
        click(export, R.id.eintrag1);
        pickDate(export, R.id.startdate, 2);
        pickDate(export, R.id.enddate, 6);
        String text = export(export);
        // Without details, only shift one is listed and notes are left out: Early with its times,
        // and the all-day Holiday as Day off.
        assertTrue(text, text.startsWith("Duty roster: 3/2/26 - 3/6/26\n"));
        assertTrue(text, text.endsWith("\nDate Time Shift Location Note\n"
                + "Mon 3/2/26 06:00-14:00 Early Ward E\nTue 3/3/26 Day off Holiday Ward H"));

        // detail adds each note to its line, shift two's Late on March 3, and a note-only line for
        // March 5. March 6 has nothing and is left out.
        click(export, R.id.detail);
        text = export(export);
        assertTrue(text, text.endsWith("Note\nMon 3/2/26 06:00-14:00 Early Ward E Dentist\nTue 3/3/26 Day off Holiday Ward H\n"
                + "Tue 3/3/26 14:00-22:00 Late Ward L\nThu 3/5/26 Party"));
    }

    @Test
    public void exportsTheYearOntoItsTemplate() throws Exception {
        int early = template("ZQ", "Early", false, "06:00", "14:00", "00:30");
        template("H", "Holiday shift name", true, "", "", "00:00");
        shiftOne.insertEvent(early, "2026-03-02", "03", "2026");
        shiftOne.insertEvent(early, "2026-12-31", "12", "2026");

        ExportPdf export = openFromInfo(R.id.info_exportpdf, ExportPdf.class);
        // eintrag2 chooses a whole year, and the start field then opens a year picker instead of a
        // date picker.
        click(export, R.id.eintrag2);
        click(export, R.id.startdate);
        AlertDialog years = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) years.findViewById(R.id.yearPicker)).setValue(2026);
        years.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String text = export(export);
        // the template's rows hold the weekday and one day of each month; the shift's label sits on its day
        assertTrue(text, text.startsWith("2026\nJanuary February March"));
        // The first line checked is the row of each month's first Monday: January 5, February 2,
        // March 2 followed by ZQ, and so on to December 7. The second is a Thursday row that ends
        // with December 31 and its ZQ.
        assertTrue(text, text.contains("\nMo 5 2 2 ZQ 6 4 8 6 3 7 5 2 7\n") && text.contains("\nTh 29 26 26 30 28 30 27 29 26 31 ZQ\n"));
        // The legend lists both templates, including Holiday, which has no shift. A long name is
        // cut to twelve characters plus a dot, so Holiday shift name becomes Holiday shif., and an
        // all-day template shows Day off.
        assertTrue(text, text.endsWith("\nZQ Early 06:00 - 14:00\nH Holiday shif. Day off"));
    }
}
