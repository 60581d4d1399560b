/*
 * Tests of the calendar screen, plus the static helpers BackupTest uses to drive the app. startApp
 * runs the app as its launcher would, from the splash screen to the calendar, with WorkManager
 * restarted and servers on this machine unless a test has started its own; follow and openFromInfo
 * walk on to other screens. The waiting helpers alternate 20 ms sleeps, which let background
 * threads work, with idling the main looper, which runs what those threads posted, until a toast,
 * a condition or a fixed time is reached. cell and day find a month's day in the grid by its
 * yyyy-MM-dd text.
 */
package de.pelvalia.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;

import calendar.adapter.CalendarAdapter;
import servers.LocalServers;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class CalendarViewTest {

    /**
     * The date text the tables store and cell() compares; a fixed US locale keeps its digits the
     * same whatever the default locale.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * WorkManager, which the manifest's InitializationProvider starts with the default
     * configuration; the library's instance outlives a test, so each test starts it anew.
     */
    static void startWorkManager() {
        Configuration configuration = new Configuration.Builder().build();
        // setDelegate replaces the instance the library hands out, so a test never gets the
        // previous test's one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /** Starts the app as its launcher does and follows it to the calendar. */
    static CalendarView startApp() {
        startWorkManager();
        // the app's servers: their replacements on this machine, unless the test has started its own
        if (System.getProperty("roster.server") == null) {
            try {
                LocalServers.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // setup runs the splash screen through create, start and resume; the calendar must be the
        // activity it starts next.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CalendarView.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CalendarView.class, next).setup().get();
    }

    /** Builds the screen that the activity started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // The intent the screen started last, checked to be for the expected screen before that
        // screen is built from it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        settle();
        return activity;
    }

    /** From the calendar through Info to one of its entries. */
    static <T extends Activity> T openFromInfo(int entry, Class<T> screen) {
        CalendarView calendar = startApp();
        calendar.findViewById(R.id.buttonInfo).performClick();
        Info info = follow(calendar, Info.class);
        info.findViewById(entry).performClick();
        return follow(info, screen);
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks and waits for the toast that ends the screen's chain of tasks; returns its text. */
    static String toastAfterClick(Activity activity, int button) {
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(button).performClick();
        // At most 500 steps of 20 ms, about 10 s; if no toast comes the loop just ends and the
        // older latest toast is returned, so the caller's comparison is what catches it.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets background threads and the main looper run until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Up to 1500 steps of 20 ms, about 30 s, after which the condition must hold or the test
        // fails.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the calendar's loader threads finish and the grid redraw. */
    static void settle() {
        // A fixed 50 steps of 20 ms, about 1 s, with no condition to end sooner.
        for (int i = 0; i < 50; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The grid cell that shows the day, as the screen holds it. */
    static View cell(android.app.Activity activity, String day) {
        GridView grid = activity.findViewById(R.id.calendar_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only laid-out children are searched: child i shows the item at the first visible
            // position plus i, and a day outside them ends in an AssertionError.
            if (DAY.format((Date) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).equals(day)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell for " + day);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String monthLabel(android.app.Activity activity, Calendar month) {
        // The same pattern and locale the month label is formatted with.
        return new SimpleDateFormat("MMMM yyyy", activity.getResources().getConfiguration().locale).format(month.getTime());
    }

    static String day(Calendar month, int dayOfMonth) {
        // Cloned so the caller's month stays put; Calendar is lenient, so day 31 of a 30-day month
        // would give the next month's 1st.
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return DAY.format(day.getTime());
    }

    @Test
    public void startsAtThisMonthAndPages() {
        // The label shows this month at start and follows one click forward and two back; the
        // page's month is also checked in currentMonth.
        CalendarView activity = startApp();
        Calendar month = Calendar.getInstance();
        TextView label = activity.findViewById(R.id.calendar_month);
        assertEquals(monthLabel(activity, month), label.getText().toString());

        activity.findViewById(R.id.calendar_next).performClick();
        month.add(Calendar.MONTH, 1);
        assertEquals(monthLabel(activity, month), label.getText().toString());
        // the new page's adapter tells the grid of its loaded month on the main thread
        List<Thread> told = new ArrayList<>();
        ((GridView) activity.findViewById(R.id.calendar_grid)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told.add(Thread.currentThread());
            }
        });
        until(() -> !told.isEmpty());
        assertEquals(Looper.getMainLooper().getThread(), told.get(0));
        activity.findViewById(R.id.calendar_previous).performClick();
        activity.findViewById(R.id.calendar_previous).performClick();
        month.add(Calendar.MONTH, -2);
        assertEquals(monthLabel(activity, month), label.getText().toString());
        assertEquals(month.get(Calendar.MONTH), activity.currentMonth.get(Calendar.MONTH));
    }

    @Test
    public void storedDaysAppearInTheirCells() {
        Calendar month = Calendar.getInstance();
        String mm = String.format(Locale.US, "%02d", month.get(Calendar.MONTH) + 1);
        String yyyy = String.valueOf(month.get(Calendar.YEAR));
        TemplatesDbAdapter templates = new TemplatesDbAdapter(RuntimeEnvironment.getApplication()).open();
        int early = (int) templates.insertTemplate("F", "Early", 0xFF2196F3, "Ward", false, "06:00", "14:00", "00:30");
        int late = (int) templates.insertTemplate("S", "Late", 0xFFFFEB3B, "Ward", false, "14:00", "22:00", "00:30");
        // Day 10 has Early in the first shift table; day 11 has Early there and Late in the
        // second; days 14 and 15 are vacation, 12 has a note and 10 has overtime.
        new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open().insertEvent(early, day(month, 10), mm, yyyy);
        new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open().insertEvent(early, day(month, 11), mm, yyyy);
        new EventsDbAdapter(RuntimeEnvironment.getApplication()).open().insertEvent(late, day(month, 11), mm, yyyy);
        int vacation = (int) new ExtraTable(RuntimeEnvironment.getApplication()).open().insert("Holiday", 0xFF4CAF50, "", "", "");
        VacationEventsDbAdapter vacations = new VacationEventsDbAdapter(RuntimeEnvironment.getApplication()).open();
        vacations.insertVacationEvent(vacation, day(month, 14), mm, yyyy);
        vacations.insertVacationEvent(vacation, day(month, 15), mm, yyyy);
        new NotesDbAdapter(RuntimeEnvironment.getApplication()).open().insertNote(day(month, 12), mm, yyyy, "Dentist");
        new OvertimeDbAdapter(RuntimeEnvironment.getApplication()).open().insertOvertime(day(month, 10), mm, yyyy, "00:00", "00:00", "+ 01:00", "+ 00:00", early, -1);

        CalendarView activity = startApp();
        settle();

        View shift = cell(activity, day(month, 10));
        assertEquals("F", text(shift, R.id.dateTextEvent1));
        assertEquals(View.VISIBLE, shift.findViewById(R.id.circleImageView).getVisibility());
        assertEquals(View.VISIBLE, shift.findViewById(R.id.overtimeImageView).getVisibility());
        View both = cell(activity, day(month, 11));
        // With two shifts on a day, the first table's shift shows in the second field and the
        // second table's in the third.
        assertEquals("F", text(both, R.id.dateTextEvent2).trim());
        assertEquals("S", text(both, R.id.dateTextEvent3).trim());
        assertEquals(View.VISIBLE, cell(activity, day(month, 12)).findViewById(R.id.noteImageView).getVisibility());
        // A day without a note keeps the note icon INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, cell(activity, day(month, 13)).findViewById(R.id.noteImageView).getVisibility());
        assertTrue(cell(activity, day(month, 14)).getBackground() instanceof LayerDrawable);
        assertTrue(cell(activity, day(month, 15)).getBackground() instanceof LayerDrawable);
        // A day with no data shows no shift text.
        assertEquals("", text(cell(activity, day(month, 16)), R.id.dateTextEvent1));
    }

    @Test
    public void shiftsOfDeletedTemplatesGoOnLoad() {
        Calendar month = Calendar.getInstance();
        String mm = String.format(Locale.US, "%02d", month.get(Calendar.MONTH) + 1);
        EventsDbAdapter2 shifts = new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open();
        shifts.insertEvent(99, day(month, 10), mm, String.valueOf(month.get(Calendar.YEAR)));
        startApp();
        settle();
        assertNull(shifts.fetchByDate(day(month, 10)));
    }

    @Test
    public void recycledCellsLoseTodayWeekendAndHiddenWeekNumber() {
        // Week numbers are switched on, so the first column of each row shows one.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit().putInt("weeknumbers", 1).commit();
        CalendarView activity = startApp();
        settle();
        GridView grid = activity.findViewById(R.id.calendar_grid);
        CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
        String today = DAY.format(new Date());
        int todayPosition = 0;
        while (!DAY.format((Date) adapter.getItem(todayPosition)).equals(today)) todayPosition++;
        // a Monday-first grid: column 6 is a Sunday, column 0 of the last row lies in the next month
        View recycled = adapter.getView(todayPosition, null, grid);
        // A weekend cell that is not today: position 6 is a Sunday, or 5 when today itself falls
        // in column 6.
        recycled = adapter.getView(todayPosition % 7 == 6 ? 5 : 6, recycled, grid);
        // The same view is passed through today's cell, a weekend cell and position 41, which is
        // column 6 of the last row (41 % 7 = 6), so no week number may stay from before.
        recycled = adapter.getView(41, recycled, grid);
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.weeknumber).getVisibility());

        // A weekday cell other than today, from the same recycled view: the today icon is hidden
        // and the plain cell drawable is back.
        View cell = adapter.getView(todayPosition == 15 ? 16 : 15, recycled, grid);
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.todayImageView).getVisibility());
        assertEquals(R.drawable.day_cell_background, shadowOf(cell.getBackground()).getCreatedFromResId());
        // Position 14 is column 0 (14 % 7 = 0), so the recycled view shows the week number again.
        cell = adapter.getView(14, cell, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.weeknumber).getVisibility());
    }

    @Test
    public void anAdIsAskedForUntilBoughtOffAndAFailedLoadTakesTheCountBack() {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);
        CalendarView activity = startApp();
        // Each start of the calendar adds one to the ad count in the preferences.
        assertEquals(1, prefs.getInt("countViewInterAdmob", 0));
        // no ad is served here: the load fails and gives the count back
        until(() -> prefs.getInt("countViewInterAdmob", 0) == 0);
        // With no ad to load, the failed load gives the count back to 0 and no interstitial is
        // kept.
        assertNull(activity.interstitialAd);

        // With the bought-off flag set, a new start must not add to the count.
        prefs.edit().putBoolean("de.pelvalia.roster.ads", true).commit();
        startApp();
        assertEquals(0, prefs.getInt("countViewInterAdmob", 0));
    }
}
