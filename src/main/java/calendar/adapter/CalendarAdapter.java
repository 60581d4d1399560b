/*
 * Backs a month grid of day cells. Each item is a Date, and getView turns it into a yyyy-MM-dd
 * string that it looks up in in-memory lists to draw shift bars, alternative-shift bars, vacation
 * backgrounds, note and overtime icons, holiday colouring and week numbers. The constructor reads
 * display preferences, opens seven database adapters and starts loadDataTask on its own thread.
 * That task fills the lists for the displayed month, days 24 to 31 of the month before and days 1
 * to 14 of the month after, posts notifyDataSetChanged to the main thread, then closes the
 * adapters. In parallel, HolidayFetchTask requests public holidays over HTTP and parses the JSON
 * reply into holidayDates on the main thread. The loader and getView hold this adapter's monitor,
 * so no cell is drawn while the loader is clearing or filling the lists.
 */
package calendar.adapter;

import cz.msebera.android.httpclient.HttpResponse;

import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;

import cz.msebera.android.httpclient.client.config.RequestConfig;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import cz.msebera.android.httpclient.client.methods.HttpPost;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelvalia.roster.ActionCallback;
import de.pelvalia.roster.EventsDbAdapter;
import de.pelvalia.roster.EventsDbAdapter2;
import de.pelvalia.roster.ExtraTable;
import de.pelvalia.roster.NotesDbAdapter;
import de.pelvalia.roster.OvertimeDbAdapter;
import de.pelvalia.roster.R;
import de.pelvalia.roster.Servers;
import de.pelvalia.roster.TemplatesDbAdapter;
import de.pelvalia.roster.VacationEventsDbAdapter;

import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import com.annimon.stream.Stream;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calendarutils.CalendarDay;
import calendarutils.CalendarSettings;
import calendarutils.DateUtils;
import calendarutils.HolidayChecker;
import calendarutils.ViewStyler;

/**
 * The adapter class for the grid view. This adapter defines the basic behaviour of the table cells.
 */
public class CalendarAdapter extends ArrayAdapter implements ActionCallback {
    /**
     * Supplies the item layout inflated for each cell, plus the start and end bounds, highlight
     * mode, colours and unavailable dates that styleDayCell and its helpers read.
     */
    public CalendarSettings settings;
    /**
     * Static, so every adapter instance shares it; each constructor overwrites it with the locale
     * of the context it was given.
     */
    public static Locale deviceLocale;
    /**
     * Captured once when the adapter is built and handed to ViewStyler.applyTodayStyle. getView
     * does not use this field to find today's cell; it builds a fresh Calendar on every call.
     */
    private Calendar today = DateUtils.now();
    /**
     * Starts at 1000. getView compares each cell position with it, choosing styleDayCell for
     * today's cell and the today selector background for adjacent-month cells. A grid needs more
     * than 1000 cells before a position can match this starting value.
     */
    public int todayPosition = 1000;

    /**
     * A clone taken before the constructor shifts displayedDate back one month, so it keeps the
     * month the caller passed in. It is used to build the fallback value of currentPageDate.
     */
    public GregorianCalendar originalDate;
    /**
     * Zero-based like Calendar.MONTH (0 is January, 11 is December), because isInActiveRange and
     * hasEvent compare it directly with date.get(Calendar.MONTH).
     */
    public int displayedMonth;
    public Context context;
    /**
     * The same Calendar object the caller passed as newDate, not a copy. After the constructor its
     * MONTH is one less than the passed date's. loadDataTask, getView and HolidayFetchTask all
     * derive the month and year they work on from it.
     */
    public Calendar displayedDate;
    /**
     * A yyyy-MM-dd string. The value saved in preferences under "currentPageDate" takes priority
     * over the one computed from originalDate.
     */
    String currentPageDate;
    /**
     * Read from preferences with default 0. The value 1 hides the day numbers of previous-month
     * and next-month cells and skips drawing their shifts; 0 shows both in light grey.
     */
    private Integer hideLastNext;
    /**
     * Read from preferences with default 0. Only 1 writes the week number into the first grid
     * column; any other value writes an empty string there.
     */
    private Integer showWeekNumbers;

    private LayoutInflater inflater;
    /**
     * Each date list holds yyyy-MM-dd strings and is filled in step with a matching list of
     * dictionaries (eventDates with eventList, vacationDates with vacationList, and so on).
     * getView first asks the date list whether the cell's date is present, then scans the
     * dictionary list for entries whose "date" equals it.
     */
    public ArrayList eventDates;
    public ArrayList extraDates;
    public ArrayList noteDates;
    public ArrayList holidayDates;
    /**
     * Provides the CalendarDay set that hasEvent tests for membership and that styleDayCell
     * searches for the matching day's own style.
     */
    public EventSource eventSource;
    public ArrayList eventList;
    private ArrayList altEventDates;
    private ArrayList altEventList;
    public ArrayList holidayList;
    public ArrayList vacationList;
    /**
     * Static and replaced by a new empty list in every constructor, so a second adapter discards
     * the list of the first.
     */
    public static List instanceRegistry;
    public ArrayList vacationDates;
    public ArrayList unusedList;
    /**
     * Shifts found on days 24 to 31 of the month before the displayed one. getView reads them only
     * for cells that DateUtils.isPreviousMonth reports as belonging to that month.
     */
    private ArrayList lateMonthShifts;
    private ArrayList lateMonthDates;
    /**
     * Shifts found on days 1 to 14 of the month after the displayed one, read only for cells that
     * DateUtils.isNextMonth reports as belonging to that month.
     */
    private ArrayList earlyMonthShifts;
    private ArrayList earlyMonthDates;
    private ArrayList lateAltShifts;
    private ArrayList lateAltDates;
    private ArrayList earlyAltDates;
    private ArrayList earlyAltShifts;
    /**
     * Dates taken from the overtime table. A cell of the displayed month whose date is in this
     * list shows the overtime icon.
     */
    private ArrayList flagDates;

    /**
     * Starts empty. fetchHolidays replaces it with the response body after a successful read, and
     * every notification to the listener passes its current value, so a failure before any read
     * passes the empty string.
     */
    private String holidayJson = "";
    private int unusedCounter = 0;
    /**
     * The seven adapters below are opened in the constructor and closed either at the end of
     * loadDataTask or in the loader thread's catch block. getView reads only the lists, never
     * these adapters.
     */
    private NotesDbAdapter noteDb;
    private TemplatesDbAdapter shiftTemplateDb;
    private EventsDbAdapter2 shiftEntryDb;
    private EventsDbAdapter altShiftEntryDb;
    private OvertimeDbAdapter overtimeDb;
    private ExtraTable vacationTemplateDb;
    private VacationEventsDbAdapter vacationEntryDb;

    /**
     * Defaults to 2. With 2, week numbers follow ISO weeks from Joda-Time and grid columns 5 and 6
     * get the weekend background. Any other value uses the Calendar week number and treats columns
     * 0 and 6 as the weekend.
     */
    private Integer startSunday;
    private SharedPreferences prefs;
    /**
     * Builds yyyy-MM-dd strings with Locale.US, so the digits and separators stay the same
     * whatever the device language. This is the key format that every date list and every database
     * date is compared in.
     */
    DateFormat isoDateFormat;

    /**
     * Initialises the lists, reads the preferences and opens the databases.
     * The month data is then loaded on a new thread via loadDataTask.run(),
     * and HolidayFetchTask looks up the public holidays and reports the result to onTaskFinished().
     */

    public CalendarAdapter(final EventSource _eventSource, Context context, CalendarSettings setting, ArrayList objects, int month, Calendar newDate) {
        // The objects list becomes the adapter's items. getView casts each item to Date, so every
        // element must be a java.util.Date.
        super(context, setting.getItemLayout(), objects);

        this.eventSource = _eventSource;
        this.settings = setting;
        // A negative month is clamped in the next step. The value is stored as it is before
        // displayedDate is moved back a month, so for a typical caller the two can disagree by one
        // month.
        this.displayedMonth = month;
        // month is 0-based, and -1 (the month before January) wraps to 11, December. Any value
        // below -1 also becomes 11; values above 11 are kept as given.
        if (month < 0) {
            this.displayedMonth = 11;
        }
        // Inflates a new cell in getView only when the grid offers no recycled view.
        this.inflater = LayoutInflater.from(context);
        instanceRegistry = new ArrayList();
        // Changes the default locale of the whole process, not just this adapter. Every later
        // Calendar.getInstance and new GregorianCalendar in the app then uses US week rules: weeks
        // start on Sunday, and the week containing 1 January is week 1.
        Locale.setDefault(Locale.US);
        Calendar calendar = DateUtils.now();

        // displayedDate aliases newDate, so the month shift below also changes the caller's
        // Calendar; originalDate is cloned first to keep the original. Example: a date of 15 March
        // (MONTH 2) leaves displayedDate in February (MONTH 1). A date in January sets MONTH to
        // -1, which the lenient Calendar resolves to December of the previous year on the next
        // read.
        displayedDate = newDate;
        originalDate = (GregorianCalendar) newDate.clone();
        this.context = context;
        // DisplayedMonth is now minus 1 of calendar month number
        this.displayedDate.set(Calendar.MONTH, newDate.get(Calendar.MONTH) - 1);
        // One shared formatter for the constructor. loadDataTask and getView create their own
        // SimpleDateFormat instances instead of sharing this one across threads.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String isoDate = isoDateFormat.format(newDate.getTime());

        this.eventDates = new ArrayList();
        this.noteDates = new ArrayList();
        this.flagDates = new ArrayList();
        this.eventList = new ArrayList();

        this.altEventDates = new ArrayList();
        this.altEventList = new ArrayList();

        this.holidayDates = new ArrayList();
        this.holidayList = new ArrayList();

        this.vacationList = new ArrayList();
        this.vacationDates = new ArrayList();

        this.lateMonthShifts = new ArrayList();
        this.lateMonthDates = new ArrayList();

        this.earlyMonthShifts = new ArrayList();
        this.earlyMonthDates = new ArrayList();

        this.lateAltShifts = new ArrayList();
        this.lateAltDates = new ArrayList();

        this.earlyAltShifts = new ArrayList();
        this.earlyAltDates = new ArrayList();

        this.extraDates = new ArrayList();

        // Fallback value, used in the next lines only if preferences hold no saved page date.
        currentPageDate = isoDateFormat.format(originalDate.getTime());

        // "MyPreferences" ist der Name der anzusprechenden Preferences-Datei, mit MODE_PRIVATE
        // legen wir fest, dass nur diese Applikation auf die Datei zugreifen kann.
        this.prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Nun lesen wir die gespeicherten Werte aus und legen zugleich einen Default-Wert fest,
        // der als Fallback dient. Beim allerersten Aufruf liefert getInt den Wert 2, da es noch
        // keine Datei mit Preference-Daten gibt.
        this.startSunday = prefs.getInt("startSunday", 2);
        // The keys "weeknumbers" and "hideLastNext" are read once here. A change in preferences
        // takes effect only in an adapter constructed afterwards.
        this.showWeekNumbers = prefs.getInt("weeknumbers", 0);
        this.hideLastNext = prefs.getInt("hideLastNext", 0);
        // The stored string overrides the date formatted from originalDate a few lines above.
        currentPageDate = prefs.getString("currentPageDate", currentPageDate);

        // Uses the context's configured locale; the Locale.setDefault call above does not affect
        // this value.
        deviceLocale = context.getResources().getConfiguration().locale;

        // All adapters must be open before the loader thread starts, because loadDataTask queries
        // each of them and closes them when it ends.
        this.shiftEntryDb = new EventsDbAdapter2(context);
        this.shiftEntryDb.open();
        this.shiftTemplateDb = new TemplatesDbAdapter(context);
        this.shiftTemplateDb.open();
        this.noteDb = new NotesDbAdapter(context);
        this.noteDb.open();
        this.altShiftEntryDb = new EventsDbAdapter(context);
        this.altShiftEntryDb.open();
        this.overtimeDb = new OvertimeDbAdapter(context);
        this.overtimeDb.open();
        this.vacationTemplateDb = new ExtraTable(context);
        this.vacationTemplateDb.open();
        this.vacationEntryDb = new VacationEventsDbAdapter(context);
        this.vacationEntryDb.open();

        // Created here but not read or filled anywhere else in this class.
        this.unusedList = new ArrayList();

        // loadDataTask is a field initializer, so it is already assigned when this constructor
        // body runs. The load runs on a plain thread, concurrently with HolidayFetchTask, and holds
        // this adapter's lock, which getView takes too, while it clears and fills the lists. An
        // exception inside it is logged and the databases are closed here instead.
        new Thread(new Runnable() {
            public void run() {
                try {
                    synchronized (CalendarAdapter.this) {
                        loadDataTask.run();
                    }
                } catch (final Exception ex) {
                    // The lists may be left half filled here, and no notifyDataSetChanged is
                    // posted because that post happens only at the end of a completed run. The
                    // adapters are closed so no connection stays open after a failed load.
                    Log.e("loadDataTask", ex.toString());
                    shiftTemplateDb.close();
                    shiftEntryDb.close();
                    altShiftEntryDb.close();
                    noteDb.close();
                    overtimeDb.close();
                    vacationEntryDb.close();
                    vacationTemplateDb.close();
                }
            }
        }).start();

        // AsyncTask.execute must be called on the main thread, so the adapter has to be
        // constructed there. This adapter is passed as the listener, so onTaskStarted runs before the
        // fetch and onTaskFinished runs after it.
        new HolidayFetchTask(this).execute(new String[0]);

        String d1 = isoDateFormat.format(newDate.getTime());

    }// End Constructor

    /**
     * Is date within the ranges allowed to be displayed?
     *
     * @param date day to check
     * @return true if the date day is within the ranged range
     */

    private boolean isInActiveRange(Calendar date) {
        // Checks are applied in order, and the first failing one returns false. Example: with
        // displayedMonth 1 (February) and no start or end date set, 10 February passes and 10
        // March fails on the month test. A null start or end date leaves that side unbounded.
        if (date.get(Calendar.MONTH) != displayedMonth)
            return false;
        if (settings.getStartDate() != null && date.before(settings.getStartDate()))
            return false;
        if (settings.getEndDate() != null && date.after(settings.getEndDate()))
            return false;
        return true;

    }// End isInActiveRange()

    /**
     * Is date a public holiday?
     *
     * @param date day to check
     * @return true if date is a public holiday
     */
    private boolean isHoliday(Calendar date) {
        // Delegates to HolidayChecker with the same settings. It is independent of holidayDates,
        // which HolidayFetchTask fills.
        return HolidayChecker.isPublicHoliday(date, settings);
    }// End is_Holiday()

    /**
     * Is date an event?
     *
     * @param date day to check
     * @return true if date is an event
     */

    private boolean hasEvent(Calendar date) {
        // A highlight mode of 0 turns events off entirely. Otherwise the date must be in the
        // displayed month, and a CalendarDay built from it must be found by contains in the event
        // source, so the match depends on how CalendarDay defines equals.
        if (settings.getHighlightMode() != 0 && date.get(Calendar.MONTH) == displayedMonth && eventSource.getDates().contains(new CalendarDay(date)))
            return true;
        return false;
    }// End hasEvent()


    private static boolean isSameDay(Calendar current, CalendarDay day) {
        // Uses Calendar.equals, which compares the exact time as well as the calendar settings, so
        // two Calendars on the same day but at different times do not match.
        return day.getDate().equals(current);
    }

    private static void applyDayStyle(TextView view, CalendarDay day) {
        // CalendarDay applies its own style to the label; this wrapper exists so the stream lambda
        // in styleDayCell can call it.
        day.applyTo(view);
    }

    private void logOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * Loads data for the given month and the adjacent days from SQLite.
     */
    public Runnable loadDataTask = new Runnable() {
        public void run() {
            // Every list this task fills is cleared first, so a rerun replaces the previous month
            // instead of appending to it. holidayDates, holidayList and extraDates are not touched
            // here; holiday data comes from HolidayFetchTask alone.
            eventDates.clear();
            eventList.clear();
            altEventDates.clear();
            altEventList.clear();
            vacationList.clear();
            vacationDates.clear();
            lateMonthShifts.clear();
            lateMonthDates.clear();
            lateAltShifts.clear();
            lateAltDates.clear();
            earlyMonthShifts.clear();
            earlyMonthDates.clear();
            earlyAltShifts.clear();
            earlyAltDates.clear();
            noteDates.clear();
            flagDates.clear();

            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Converts the zero-based Calendar month to the 1-based number stored in the database
            // dates. Example: displayedDate in February gives 1 + 1 = 2.
            Integer intCurMonth = displayedDate.get(Calendar.MONTH) + 1;
            Integer curYear = displayedDate.get(Calendar.YEAR);
            String curMonth = "";

            // Pads single-digit months so they match the two-digit month in yyyy-MM-dd strings.
            // Example: 2 becomes "02", while 11 stays "11".
            if (intCurMonth < 10) {
                curMonth = String.format("0%d", intCurMonth);
            } else {
                curMonth = intCurMonth.toString();
            }

            // Android's isAfterLast returns true on an empty cursor, so when no rows match, the
            // while loop body never runs.
            Cursor cursor = shiftEntryDb.fetchByMonthYear(curMonth, curYear.toString());
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // The expected month and year are recomputed for every row, then compared with the
                // row's own date split on "-". Example: "2024-02-07" splits into "2024", "02" and
                // "07", and only the first two parts are compared, so rows from another month or
                // year are skipped even if the query returned them.
                Integer intCurMonth2 = displayedDate.get(Calendar.MONTH) + 1;
                Integer curYear2 = displayedDate.get(Calendar.YEAR);
                String dbDate1 = cursor.getString(cursor.getColumnIndex("date"));
                String[] separated = dbDate1.split("-");
                String dbMonth = "";

                if (intCurMonth2 < 10) {
                    dbMonth = String.format("0%d", intCurMonth2);
                } else {
                    dbMonth = intCurMonth2.toString();
                }

                String monthPart = separated[1];
                String yearPart = separated[0];

                if (monthPart.equals(dbMonth) && yearPart.equals(curYear2.toString())) {
                    Dictionary<String, Object> shift = new Hashtable<String, Object>();
                    // Looks up the template row named by the entry's idTemplate. Columns 1 to 4, 6
                    // and 7 are copied into the dictionary under fixed keys; column 5 is not
                    // copied.
                    Cursor shiftDetails = shiftTemplateDb.fetchById(cursor.getInt(cursor.getColumnIndex("idTemplate")));

                    if (shiftDetails != null && shiftDetails.getCount() > 0) {
                        shift.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
                        shift.put("kuerzel", shiftDetails.getString(1));
                        shift.put("name", shiftDetails.getString(2));
                        shift.put("color", shiftDetails.getInt(3));
                        shift.put("location", shiftDetails.getString(4));
                        shift.put("von", shiftDetails.getString(6));
                        shift.put("bis", shiftDetails.getString(7));
                        shift.put("date", cursor.getString(cursor.getColumnIndex("date")));
                        // The dictionary and its date are appended together, so eventList and
                        // eventDates grow in step, one element each per row kept.
                        eventList.add(shift);
                        eventDates.add(cursor.getString(cursor.getColumnIndex("date")));
                    } else if (shiftDetails != null && shiftDetails.getCount() == 0) {
                        // An entry whose template lookup returns zero rows is deleted from the
                        // entry table, so an entry pointing at a removed template disappears after
                        // this load instead of being drawn.
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        shiftEntryDb.deleteEvent(id);
                    }
                    // A null result from fetchById is left alone: nothing is added, nothing is
                    // deleted and no close is needed.
                    if (shiftDetails != null)
                        shiftDetails.close();
                }
                cursor.moveToNext();
            }
            cursor.close();

            // Same procedure as the main shift loop, but rows come from the alternative entry
            // table and go into altEventList and altEventDates. Template details still come from
            // the shared template table.
            Cursor cursorAlt = altShiftEntryDb.fetchByMonthYear(curMonth, curYear.toString());
            cursorAlt.moveToFirst();
            while (!cursorAlt.isAfterLast()) {
                Integer intCurMonth2 = displayedDate.get(Calendar.MONTH) + 1;
                Integer curYear2 = displayedDate.get(Calendar.YEAR);
                String dbDate1 = cursorAlt.getString(cursorAlt.getColumnIndex("date")).toString();
                String[] separated = dbDate1.split("-");
                String dbMonth = "";

                if (intCurMonth2 < 10) {
                    dbMonth = String.format("0%d", intCurMonth2);
                } else {
                    dbMonth = intCurMonth2.toString();
                }

                String monthPart = separated[1];
                String yearPart = separated[0];

                if (monthPart.equals(dbMonth) && yearPart.equals(curYear2.toString())) {
                    Dictionary<String, Object> shift = new Hashtable<String, Object>();
                    Cursor shiftDetails = shiftTemplateDb.fetchById(cursorAlt.getInt(cursorAlt.getColumnIndex("idTemplate")));

                    if (shiftDetails != null && shiftDetails.getCount() > 0) {
                        shift.put("id", cursorAlt.getInt(cursorAlt.getColumnIndex("_id")));
                        shift.put("kuerzel", shiftDetails.getString(1));
                        shift.put("name", shiftDetails.getString(2));
                        shift.put("color", shiftDetails.getInt(3));
                        shift.put("location", shiftDetails.getString(4));
                        shift.put("von", shiftDetails.getString(6));
                        shift.put("bis", shiftDetails.getString(7));
                        shift.put("date", cursorAlt.getString(cursorAlt.getColumnIndex("date")));
                        altEventList.add(shift);
                        altEventDates.add(cursorAlt.getString(cursorAlt.getColumnIndex("date")));
                    } else if (shiftDetails != null && shiftDetails.getCount() == 0) {
                        int id = cursorAlt.getInt(cursorAlt.getColumnIndex("_id"));
                        altShiftEntryDb.deleteEvent(id);
                    }
                    if (shiftDetails != null)
                        shiftDetails.close();
                }
                cursorAlt.moveToNext();
            }
            cursorAlt.close();

            // Vacation entries name their template through idVacation, in the vacation template
            // table, whose column layout differs from the shift templates: name is column 1,
            // colour 2, location 3, and "von" and "bis" are columns 4 and 5.
            Cursor cursorVacations = vacationEntryDb.fetchByMonthYear(curMonth, curYear.toString());
            cursorVacations.moveToFirst();
            while (!cursorVacations.isAfterLast()) {
                Integer intCurMonth2 = displayedDate.get(Calendar.MONTH) + 1;
                Integer curYear2 = displayedDate.get(Calendar.YEAR);
                String dbDate1 = cursorVacations.getString(cursorVacations.getColumnIndex("date")).toString();
                String[] separated = dbDate1.split("-");
                String dbMonth = "";

                if (intCurMonth2 < 10) {
                    dbMonth = String.format("0%d", intCurMonth2);
                } else {
                    dbMonth = intCurMonth2.toString();
                }

                String monthPart = separated[1];
                String yearPart = separated[0];

                if (monthPart.equals(dbMonth) && yearPart.equals(curYear2.toString())) {
                    Dictionary<String, Object> shift = new Hashtable<String, Object>();
                    Cursor vacationDetails = vacationTemplateDb.fetchById(cursorVacations.getInt(cursorVacations.getColumnIndex("idVacation")));

                    if (vacationDetails != null && vacationDetails.getCount() > 0) {
                        // The entry's date is queried again to count how many vacation entries
                        // share that day. Example: two vacation entries on 2024-02-10 each get
                        // anzahl 2, and getView waits until it has collected both colours before
                        // drawing that cell's background.
                        String vacationRange = cursorVacations.getString(cursorVacations.getColumnIndex("date"));
                        Cursor noOfDaysVacation = vacationEntryDb.fetchByDate(vacationRange);
                        int noOfDays = noOfDaysVacation.getCount();
                        noOfDaysVacation.close();
                        shift.put("id", cursorVacations.getInt(cursorVacations.getColumnIndex("_id")));
                        shift.put("name", vacationDetails.getString(1));
                        shift.put("color", vacationDetails.getInt(2));
                        shift.put("location", vacationDetails.getString(3));
                        shift.put("von", vacationDetails.getString(4));
                        shift.put("bis", vacationDetails.getString(5));
                        shift.put("anzahl", noOfDays);
                        shift.put("date", cursorVacations.getString(cursorVacations.getColumnIndex("date")));
                        vacationList.add(shift);
                        vacationDates.add(cursorVacations.getString(cursorVacations.getColumnIndex("date")));
                    } else if (vacationDetails != null && vacationDetails.getCount() == 0) {
                        int id = cursorVacations.getInt(cursorVacations.getColumnIndex("_id"));
                        vacationEntryDb.deleteVacationEvent(id);
                    }
                    if (vacationDetails != null)
                        vacationDetails.close();
                }
                cursorVacations.moveToNext();
            }
            cursorVacations.close();
            // Notes contribute only their dates; any number of notes on a day produce entries in
            // noteDates, and getView only tests whether the date is present.
            Cursor cursor3 = noteDb.fetchByMonthYear(curMonth, curYear.toString());
            cursor3.moveToFirst();
            while (!cursor3.isAfterLast()) {
                noteDates.add(cursor3.getString(cursor3.getColumnIndex("date")));
                cursor3.moveToNext();
            }
            cursor3.close();

            // Overtime rows contribute only their dates, which drive the overtime icon in getView.
            Cursor cursor4 = overtimeDb.fetchByMonthYear(curMonth, curYear.toString());
            cursor4.moveToFirst();
            while (!cursor4.isAfterLast()) {
                flagDates.add(cursor4.getString(cursor4.getColumnIndex("date")));
                cursor4.moveToNext();
            }
            cursor4.close();

            // late in month shifts of the previous month
            Integer lastmonth = displayedDate.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based, so without adding 1 it already equals the previous
            // month's 1-based number. Example: displayed February (MONTH 1) gives 1, and the
            // queries use "01".
            Integer lastyear = displayedDate.get(Calendar.YEAR);

            // Zero means the displayed month is January, so the previous month is December of the
            // year before. Example: January 2024 yields month 12 and year 2023.
            if (lastmonth == 0) {
                lastmonth = 12;
                lastyear = lastyear - 1;
            }

            String lastmonthStr = "";

            if (lastmonth < 10) {
                lastmonthStr = String.format("0%d", lastmonth);
            } else {
                lastmonthStr = lastmonth.toString();
            }

            // Asks for each of the eight day strings "-24" to "-31" whatever the month's real
            // length, so a string such as "2024-04-31" is queried too. Days 24 and above are
            // already two digits, so no padding is needed.
            for (int x = 24; x <= 31; x++) {
                String dateString = lastyear.toString() + "-" + lastmonthStr + "-" + x;
                Cursor getLastMonthShift = shiftEntryDb.fetchByDate(dateString);
                Cursor getLastMonthAltShift = altShiftEntryDb.fetchByDate(dateString);

                // Only a cursor with exactly one row is used. A day with no entry, or with several
                // entries in the same table, adds nothing to the late-month lists.
                if (getLastMonthShift != null && getLastMonthShift.getCount() == 1) {
                    Dictionary<String, Object> shift = new Hashtable<String, Object>();
                    Cursor shiftDetails = shiftTemplateDb.fetchById(getLastMonthShift.getInt(getLastMonthShift.getColumnIndex("idTemplate")));

                    if (shiftDetails != null && shiftDetails.getCount() > 0) {
                        shift.put("id", getLastMonthShift.getInt(getLastMonthShift.getColumnIndex("_id")));
                        shift.put("kuerzel", shiftDetails.getString(1));
                        shift.put("name", shiftDetails.getString(2));
                        shift.put("color", shiftDetails.getInt(3));
                        shift.put("location", shiftDetails.getString(4));
                        shift.put("von", shiftDetails.getString(6));
                        shift.put("bis", shiftDetails.getString(7));
                        shift.put("date", getLastMonthShift.getString(getLastMonthShift.getColumnIndex("date")));
                        lateMonthShifts.add(shift);
                        lateMonthDates.add(getLastMonthShift.getString(getLastMonthShift.getColumnIndex("date")));
                    } else if (shiftDetails != null && shiftDetails.getCount() == 0) {
                        int id = getLastMonthShift.getInt(getLastMonthShift.getColumnIndex("_id"));
                        shiftEntryDb.deleteEvent(id);
                    }
                    if (shiftDetails != null)
                        shiftDetails.close();
                }
                // Closed whether or not a row was used, so each of the eight iterations releases
                // both cursors it opened.
                if (getLastMonthShift != null)
                    getLastMonthShift.close();

                // Same handling for the alternative table. Its results go to lateAltShifts and
                // lateAltDates, which getView combines with the main shifts on the same day.
                if (getLastMonthAltShift != null && getLastMonthAltShift.getCount() == 1) {
                    Dictionary<String, Object> shift = new Hashtable<String, Object>();
                    Cursor shiftDetails = shiftTemplateDb.fetchById(getLastMonthAltShift.getInt(getLastMonthAltShift.getColumnIndex("idTemplate")));

                    if (shiftDetails != null && shiftDetails.getCount() > 0) {
                        shift.put("id", getLastMonthAltShift.getInt(getLastMonthAltShift.getColumnIndex("_id")));
                        shift.put("kuerzel", shiftDetails.getString(1));
                        shift.put("name", shiftDetails.getString(2));
                        shift.put("color", shiftDetails.getInt(3));
                        shift.put("location", shiftDetails.getString(4));
                        shift.put("von", shiftDetails.getString(6));
                        shift.put("bis", shiftDetails.getString(7));
                        shift.put("date", getLastMonthAltShift.getString(getLastMonthAltShift.getColumnIndex("date")));
                        lateAltShifts.add(shift);
                        lateAltDates.add(getLastMonthAltShift.getString(getLastMonthAltShift.getColumnIndex("date")));
                    } else if (shiftDetails != null && shiftDetails.getCount() == 0) {
                        int id = getLastMonthAltShift.getInt(getLastMonthAltShift.getColumnIndex("_id"));
                        altShiftEntryDb.deleteEvent(id);
                    }
                    if (shiftDetails != null)
                        shiftDetails.close();
                }
                if (getLastMonthAltShift != null)
                    getLastMonthAltShift.close();
            }

            // early in month shifts
            Integer nextmonth = displayedDate.get(Calendar.MONTH) + 2;
            // The zero-based month plus 2 gives the next month's 1-based number. Example: November
            // (MONTH 10) gives 12; December gives 13, which is wrapped below.
            Integer nextyear = displayedDate.get(Calendar.YEAR);

            // Thirteen means the displayed month is December, so the next month is January of the
            // following year. Example: December 2024 yields month 1 and year 2025.
            if (nextmonth == 13) {
                nextmonth = 1;
                nextyear = nextyear + 1;
            }

            String nextmonthStr = "";

            if (nextmonth < 10) {
                nextmonthStr = String.format("0%d", nextmonth);
            } else {
                nextmonthStr = nextmonth.toString();
            }

            // Covers the first fourteen days of the next month, enough for the trailing rows of
            // the grid.
            for (int x = 1; x <= 14; x++) {
                String dateString = nextyear.toString() + "-" + nextmonthStr + "-0" + x;

                // Days 1 to 9 receive a leading zero through the "-0" prefix above. Days 10 to 14
                // replace the string with the unpadded form. Example: x = 3 gives "-03", and x =
                // 12 gives "-12".
                if (x >= 10)
                    dateString = nextyear.toString() + "-" + nextmonthStr + "-" + x;

                Cursor getNextMonthShift = shiftEntryDb.fetchByDate(dateString);
                Cursor getNextMonthAltShift = altShiftEntryDb.fetchByDate(dateString);

                if (getNextMonthShift != null && getNextMonthShift.getCount() == 1) {
                    Dictionary<String, Object> shift = new Hashtable<String, Object>();
                    Cursor shiftDetails = shiftTemplateDb.fetchById(getNextMonthShift.getInt(getNextMonthShift.getColumnIndex("idTemplate")));

                    if (shiftDetails != null && shiftDetails.getCount() > 0) {
                        shift.put("id", getNextMonthShift.getInt(getNextMonthShift.getColumnIndex("_id")));
                        shift.put("kuerzel", shiftDetails.getString(1));
                        shift.put("name", shiftDetails.getString(2));
                        shift.put("color", shiftDetails.getInt(3));
                        shift.put("location", shiftDetails.getString(4));
                        shift.put("von", shiftDetails.getString(6));
                        shift.put("bis", shiftDetails.getString(7));
                        shift.put("date", getNextMonthShift.getString(getNextMonthShift.getColumnIndex("date")));

                        earlyMonthShifts.add(shift);
                        earlyMonthDates.add(getNextMonthShift.getString(getNextMonthShift.getColumnIndex("date")));
                    } else if (shiftDetails != null && shiftDetails.getCount() == 0) {
                        int id = getNextMonthShift.getInt(getNextMonthShift.getColumnIndex("_id"));
                        shiftEntryDb.deleteEvent(id);
                    }
                    if (shiftDetails != null)
                        shiftDetails.close();
                }
                if (getNextMonthShift != null)
                    getNextMonthShift.close();

                if (getNextMonthAltShift != null && getNextMonthAltShift.getCount() == 1) {
                    Dictionary<String, Object> shift = new Hashtable<String, Object>();
                    Cursor shiftDetails = shiftTemplateDb.fetchById(getNextMonthAltShift.getInt(getNextMonthAltShift.getColumnIndex("idTemplate")));

                    if (shiftDetails != null && shiftDetails.getCount() > 0) {
                        shift.put("id", getNextMonthAltShift.getInt(getNextMonthAltShift.getColumnIndex("_id")));
                        shift.put("kuerzel", shiftDetails.getString(1));
                        shift.put("name", shiftDetails.getString(2));
                        shift.put("color", shiftDetails.getInt(3));
                        shift.put("location", shiftDetails.getString(4));
                        shift.put("von", shiftDetails.getString(6));
                        shift.put("bis", shiftDetails.getString(7));
                        shift.put("date", getNextMonthAltShift.getString(getNextMonthAltShift.getColumnIndex("date")));
                        earlyAltShifts.add(shift);
                        earlyAltDates.add(getNextMonthAltShift.getString(getNextMonthAltShift.getColumnIndex("date")));
                    } else if (shiftDetails != null && shiftDetails.getCount() == 0) {
                        int id = getNextMonthAltShift.getInt(getNextMonthAltShift.getColumnIndex("_id"));
                        altShiftEntryDb.deleteEvent(id);
                    }
                    if (shiftDetails != null)
                        shiftDetails.close();
                }
                if (getNextMonthAltShift != null)
                    getNextMonthAltShift.close();
            }
            // This is posted from the loader thread to the main thread after all lists are
            // filled, so the grid redraws with the complete month.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Runs on the main thread, where ArrayAdapter expects change notifications,
                    // after the loader has left every list complete.
                    notifyDataSetChanged();
                }
            });

            // close databases

            // table for shift templates close
            if (shiftTemplateDb != null) {
                // Closing happens after the redraw has been queued. That is possible because
                // getView reads only the in-memory lists and never these adapters.
                shiftTemplateDb.close();
            }

            // table for shift events close
            if (shiftEntryDb != null) {
                shiftEntryDb.close();
            }

            // table for alternative shift events
            if (altShiftEntryDb != null) {
                altShiftEntryDb.close();
            }

            // table for daily notes close
            if (noteDb != null) {
                noteDb.close();
            }

            // overtime hours table close
            if (overtimeDb != null) {
                overtimeDb.close();
            }

            // vacation table close
            if (vacationEntryDb != null) {
                vacationEntryDb.close();
            }

            // vacation templates table close
            if (vacationTemplateDb != null) {
                vacationTemplateDb.close();
            }

        }
    };

    /**
     * Ignores the alpha channel and uses the weighted sum 0.299 R + 0.587 G + 0.114 B, scaled to
     * 0..1.
     */
    public boolean isDarkColor(int color) {

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Example: pure blue (0, 0, 255) gives 0.114, pure red gives 0.299, mid grey (128, 128,
        // 128) gives about 0.502, and white gives 1.0.
        double lum = ((red * 0.299) + (green * 0.587) + (blue * 0.114)) / 255;

        // A colour counts as dark only when lum is at most 0.25. So pure blue is dark and gets
        // white shift text, while pure red and mid grey are light and get black text.
        if (1 - lum < 0.75) {
            return false; // It's a light color
        } else {
            return true;
        }
    }

    public void setEventDates(ArrayList<String> dateList) {
        // Pads one-character entries with a leading zero and changes the caller's list in place
        // before copying it. Example: "7" becomes "07", while a full "2024-02-07" is left
        // unchanged.
        for (int i = 0; i != dateList.size(); i++) {
            if (dateList.get(i).length() == 1) {
                dateList.set(i, "0" + dateList.get(i));
            }
        }
        eventDates.clear();
        eventDates.addAll(dateList);
    }

    /**
     * Replaces the contents but keeps the same list object, because getView and loadDataTask use
     * the field directly.
     */
    public void setEventList(ArrayList<Dictionary<String, Object>> list) {
        this.eventList.clear();
        this.eventList.addAll(list);
    }

    public void setAltEventList(ArrayList<Dictionary<String, Object>> list) {

        this.altEventList.clear();
        this.altEventList.addAll(list);
    }

    public void setAltEventDates(ArrayList<String> dateList) {
        for (int i = 0; i != dateList.size(); i++) {
            if (dateList.get(i).length() == 1) {
                dateList.set(i, "0" + dateList.get(i));
            }
        }

        altEventDates.clear();
        altEventDates.addAll(dateList);
    }

    /**
     * Synchronized on this adapter, the same monitor the loader thread holds for its whole run, so
     * the main thread waits here while a load is in progress instead of drawing from lists that
     * are half cleared.
     */
    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled cell keeps everything set on it for its previous date, which is why the steps
        // below reset labels, visibility and background before applying this date's state.
        if (view == null) {
            view = this.inflater.inflate(this.settings.getItemLayout(), parent, false);
        }

        // The item's Date is read in the process default time zone, and every later lookup uses
        // the yyyy-MM-dd string built from it.
        Calendar date = new GregorianCalendar();
        date.setTime((Date) this.getItem(position));
        TextView labelDate = (TextView) view.findViewById(R.id.date);
        TextView labelShiftKuerzel = (TextView) view.findViewById(R.id.dateTextEvent1);

        // Reset the shift labels.
        labelShiftKuerzel.setBackgroundColor(Color.TRANSPARENT);
        labelShiftKuerzel.setText("");
        labelShiftKuerzel.setGravity(4);

        TextView labelAltShiftKuerzel = (TextView) view.findViewById(R.id.dateTextEvent2);
        labelAltShiftKuerzel.setBackgroundColor(Color.TRANSPARENT);
        labelAltShiftKuerzel.setText("");
        labelAltShiftKuerzel.setGravity(4);

        TextView labelVacation = (TextView) view.findViewById(R.id.dateTextEvent3);
        labelVacation.setBackgroundColor(Color.TRANSPARENT);
        labelVacation.setText("");
        labelVacation.setGravity(4);

        TextView labelWeekNumber = (TextView) view.findViewById(R.id.weeknumber);
        // A recycled cell may still show the week number hidden, a weekend background or the today mark.
        labelWeekNumber.setVisibility(View.VISIBLE);
        view.setBackgroundResource(R.drawable.day_cell_background);
        view.findViewById(R.id.todayImageView).setVisibility(View.INVISIBLE);

        SimpleDateFormat sdfWeekNumbers = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // date1 is the key compared against every date list, so it must keep exactly the
        // yyyy-MM-dd form used in loadDataTask and parseHolidays.
        String date1 = sdfWeekNumbers.format(date.getTime());
        String[] separatedDate = date1.split("-");
        String dayOfMonth = separatedDate[2];
        // Removes leading zeros only. Example: "07" becomes "7", while "10" and "20" stay as they
        // are because their zeros are not leading.
        dayOfMonth = dayOfMonth.replaceFirst("^0*", "");

        // Cells of the neighbouring months are greyed out. The in-month branch resets visibility
        // because a recycled cell may have been hidden for an adjacent-month date.
        if (DateUtils.isPreviousMonth(displayedDate, date) || DateUtils.isNextMonth(displayedDate, date)) {
            labelDate.setTextColor(Color.LTGRAY);

            if (hideLastNext == 1) {
                labelDate.setVisibility(View.INVISIBLE);
            }
        } else {
            labelDate.setTextColor(Color.BLACK);
            if (hideLastNext == 1) {
                labelDate.setVisibility(View.VISIBLE);
            }
        }

        // Assumes a seven-column grid whose position 0 is the first column. Example: position 15
        // gives column 1, and position 21 gives column 0.
        int numberOfGridElements = position % 7;

        // Week numbers are written only into the first column of each row.
        if (numberOfGridElements == 0) {

            Date weekDate = null;

            try {
                // A format and parse round trip that yields midnight of the cell's day as a Date
                // for both week-number APIs.
                weekDate = sdfWeekNumbers.parse(date1);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(weekDate);

            LocalDate localDate = LocalDate.fromDateFields(weekDate);
            // With the default locale set to US by the constructor, this counts Sunday-first weeks
            // in which the week containing 1 January is week 1.
            int weekNumber = calendar.get(calendar.WEEK_OF_YEAR);

            // Nach ISO 8601
            if (startSunday == 2) {
                // For startSunday 2 the number comes from Joda-Time's ISO week instead. Example:
                // Friday 1 January 2021 is ISO week 53 of 2020, whereas the US Calendar rule above
                // calls it week 1.
                localDate.withDayOfWeek(DateTimeConstants.MONDAY);
                weekNumber = localDate.getWeekOfWeekyear();
            }

            // Computed either way, but shown only when the preference value is exactly 1.
            if (showWeekNumbers == 1) {
                labelWeekNumber.setText("" + weekNumber);
            } else {
                labelWeekNumber.setText("");
            }
        }

        SimpleDateFormat sdfToday = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Today is rebuilt on every call, so the marker moves to the new day after midnight when
        // cells are redrawn.
        Calendar today = Calendar.getInstance();
        String curday = sdfToday.format(today.getTime());

        // The cell whose date string equals today's string shows the orange-red marker image. All
        // other cells got it hidden during the reset above.
        if (curday.equals(date1)) {
            Drawable[] layers = new Drawable[2];
            layers[0] = view.getResources().getDrawable(R.drawable.round_rect_shape_orangered);
            layers[1] = view.getResources().getDrawable(R.drawable.round_rect_shape_black_stroke);

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            ImageView todayImageView = (ImageView) view.findViewById(R.id.todayImageView);
            todayImageView.setBackgroundResource(R.drawable.round_rect_shape_orangered);
            todayImageView.setVisibility(View.VISIBLE);

            // Today falling in a neighbouring month with hideLastNext 1 keeps the marker hidden,
            // matching the hidden day number.
            if ((DateUtils.isPreviousMonth(displayedDate, date) || DateUtils.isNextMonth(displayedDate, date)) && hideLastNext == 1) {
                todayImageView.setVisibility(View.INVISIBLE);
            }

            // Change background color for weekends
            if (startSunday == 2) { // Nach ISO 8601
                // Columns 5 and 6 get the weekend background. The same column rules are repeated
                // in the branch for all other days, so today's cell keeps its weekend background.
                if (numberOfGridElements == 5) {
                    view.setBackgroundResource(R.drawable.cells_selector_weekend);
                }
                if (numberOfGridElements == 6) {
                    view.setBackgroundResource(R.drawable.cells_selector_weekend);
                }
            } else {
                if (numberOfGridElements == 0) {
                    view.setBackgroundResource(R.drawable.cells_selector_weekend);
                }
                if (numberOfGridElements == 6) {
                    view.setBackgroundResource(R.drawable.cells_selector_weekend);
                }
            }

            // Only the cell at todayPosition, when it also holds today's date, receives
            // styleDayCell. Here the ranges, events, unavailable days and holidays from settings
            // decide the label's look.
            if (position == todayPosition) {
                layers[0] = view.getResources().getDrawable(R.drawable.round_rect_shape_green);
                layers[1] = view.getResources().getDrawable(R.drawable.round_rect_shape_black_stroke);
                LayerDrawable layerDrawable2 = new LayerDrawable(layers);
                styleDayCell(labelDate, date);
            }
        } else {
            // Change background color for weekends
            if (startSunday == 2) { // Nach ISO 8601
                if (numberOfGridElements == 5) {
                    view.setBackgroundResource(R.drawable.cells_selector_weekend);
                }
                if (numberOfGridElements == 6) {
                    view.setBackgroundResource(R.drawable.cells_selector_weekend);
                }
            } else {
                if (numberOfGridElements == 0) {
                    view.setBackgroundResource(R.drawable.cells_selector_weekend);
                }
                if (numberOfGridElements == 6) {
                    view.setBackgroundResource(R.drawable.cells_selector_weekend);
                }
            }

            // On a day other than today, matching todayPosition changes no view state in this
            // branch.
            if (position == todayPosition) {
                Drawable[] layers = new Drawable[2];
                layers[0] = view.getResources().getDrawable(R.drawable.round_rect_shape_green);
                layers[1] = view.getResources().getDrawable(R.drawable.round_rect_shape_black_stroke);

                LayerDrawable layerDrawable2 = new LayerDrawable(layers);
            }
        }

        // The day number is set after all reset steps, so it is never left over from a recycled
        // cell.
        labelDate.setText(dayOfMonth);
        ImageView noteImageView = (ImageView) view.findViewById(R.id.noteImageView);
        ImageView flagImageView = (ImageView) view.findViewById(R.id.overtimeImageView);
        ImageView circleImageView = (ImageView) view.findViewById(R.id.circleImageView);

        // handle shifts on days 24-31 of the adjacent month
        if (DateUtils.isPreviousMonth(displayedDate, date)) {
            // For previous-month cells, everything is reset first; the shift bar and labels are
            // shown again below only when a late-month shift exists and hideLastNext is 0.
            labelDate.setTextColor(Color.LTGRAY);
            circleImageView.setVisibility(View.VISIBLE);
            noteImageView.setVisibility(View.INVISIBLE);
            TextView labelShiftKuerzel2 = (TextView) view.findViewById(R.id.dateTextEvent1);
            labelShiftKuerzel2.setBackgroundColor(Color.TRANSPARENT);
            labelShiftKuerzel2.setText("");
            labelShiftKuerzel2.setGravity(4);
            flagImageView.setVisibility(View.INVISIBLE);

            // Replaces the weekend or default background when this adjacent-month cell sits at
            // todayPosition.
            if (position == todayPosition) {// Change background color for today's date
                view.setBackgroundResource(R.drawable.cells_selector_today);
            }

            // circle
            circleImageView.setVisibility(View.INVISIBLE);

            // date labels
            labelDate.setTextColor(Color.LTGRAY);
            noteImageView.setVisibility(View.INVISIBLE);// Note icon
            flagImageView.setVisibility(View.INVISIBLE);

            // The contains test on the date list avoids scanning the dictionaries for days that
            // have no late-month shift.
            if (date1.length() > 0 && lateMonthDates != null && lateMonthDates.contains(date1)) {
                if (hideLastNext == 0) {
                    TextView labelShiftKuerzel3 = (TextView) view.findViewById(R.id.dateTextEvent1);
                    // The loop works on a copy of the list, so adding to lateMonthShifts elsewhere
                    // cannot disturb the iteration.
                    ArrayList<Dictionary<String, Object>> dateList3 = new ArrayList<Dictionary<String, Object>>(lateMonthShifts);

                    for (Dictionary<String, Object> calData : dateList3) {
                        String dbDate = (String) calData.get("date");
                        String kuerzel3 = (String) calData.get("kuerzel");
                        Integer eventColor2 = (Integer) calData.get("color");

                        if (date1.length() > 0 && lateMonthShifts != null && dbDate.equals(date1)) {
                            if (dbDate.indexOf(date1) >= 0) {
                                if (dbDate.equals(date1)) {
                                    // Draws the shift colour over the whole 60 x 25 bitmap at
                                    // alpha 100 out of 255, so adjacent-month shifts look faded,
                                    // then layers the rounded rectangle outline on top.
                                    Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setColor(eventColor2);
                                    paint.setAlpha(100);
                                    canvas.drawRect(0, 0, 60, 25, paint);
                                    circleImageView.setImageBitmap(bitmap);
                                    Drawable[] layers = new Drawable[2];
                                    layers[0] = circleImageView.getDrawable();
                                    layers[1] = view.getResources().getDrawable(R.drawable.rounded_rectangle_shape);
                                    circleImageView.setImageDrawable(new LayerDrawable(layers));

                                    // With no alternative shift on the same day, the kuerzel is
                                    // centred in the first label. Otherwise it moves to the second
                                    // label, padded on the right so it sits to the left of the
                                    // alternative kuerzel.
                                    if (!lateAltDates.contains(date1)) {
                                        labelShiftKuerzel3.setTextColor(Color.LTGRAY);
                                        labelShiftKuerzel3.setText(kuerzel3);
                                        labelShiftKuerzel3.setGravity(Gravity.CENTER);
                                    } else {
                                        labelAltShiftKuerzel.setTextColor(Color.LTGRAY);
                                        labelAltShiftKuerzel.setGravity(Gravity.CENTER);

                                        if (kuerzel3.length() > 0) {
                                            // Pads with length plus 5 spaces. Example: "F" becomes
                                            // "F" plus 6 spaces, "ABC" gets 8, and a
                                            // five-character value is cut to its first four
                                            // characters plus 9 spaces. An empty kuerzel leaves
                                            // the label blank.
                                            int backCount = kuerzel3.length() + 5;

                                            if (kuerzel3.length() == 5) {
                                                labelAltShiftKuerzel.setText(kuerzel3.substring(0, 4) + "         ");
                                            } else {
                                                String space = "";
                                                for (int i = 0; i < backCount; i++)
                                                    space = space + " ";

                                                labelAltShiftKuerzel.setText(kuerzel3 + space);
                                            }
                                        }
                                    }
                                }
                                circleImageView.setVisibility(View.VISIBLE);
                            } else {
                                circleImageView.setVisibility(View.INVISIBLE);
                                labelShiftKuerzel3.setBackgroundColor(Color.TRANSPARENT);
                                labelShiftKuerzel3.setText("");
                                labelShiftKuerzel3.setGravity(4);
                                labelAltShiftKuerzel.setBackgroundColor(Color.TRANSPARENT);
                                labelAltShiftKuerzel.setText("");
                                labelAltShiftKuerzel.setGravity(4);
                            }
                        }
                    }
                }
            }

            // alternative shifts
            if (date1.length() > 0 && lateAltDates != null && lateAltDates.contains(date1)) {
                if (hideLastNext == 0) {
                    ArrayList<Dictionary<String, Object>> dateList2 = new ArrayList<Dictionary<String, Object>>(lateAltShifts);
                    for (Dictionary<String, Object> calData : dateList2) {
                        String dbDate = (String) calData.get("date");
                        String kuerzel2 = (String) calData.get("kuerzel");
                        Integer eventColor2 = (Integer) calData.get("color");

                        if (date1.length() > 0 && lateAltShifts != null && dbDate.equals(date1)) {
                            if (dbDate.indexOf(date1) >= 0) {
                                if (dbDate.equals(date1)) {
                                    // The main-shift block above runs first and leaves its bitmap
                                    // in the image view. With no main shift on this day, the
                                    // alternative colour fills only the right half (x 30 to 60) at
                                    // alpha 100.
                                    if (!lateMonthDates.contains(date1)) {
                                        Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setColor(eventColor2);
                                        paint.setAlpha(100);
                                        canvas.drawRect(30, 0, 60, 25, paint);
                                        circleImageView.setImageBitmap(bitmap);
                                        Drawable[] layers = new Drawable[2];
                                        layers[0] = circleImageView.getDrawable();
                                        layers[1] = view.getResources().getDrawable(R.drawable.rounded_rectangle_shape);
                                        circleImageView.setImageDrawable(new LayerDrawable(layers));
                                    } else {
                                        // When a main shift exists, the current drawable, already
                                        // the main shift's full-width bar, becomes the bottom
                                        // layer. The alternative colour goes on top at full
                                        // opacity in the right half, because this paint has no
                                        // alpha set.
                                        Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setColor(eventColor2);
                                        canvas.drawRect(30, 0, 60, 25, paint);
                                        Drawable[] layers2 = new Drawable[2];
                                        Drawable drw = new BitmapDrawable(bitmap);
                                        layers2[0] = circleImageView.getDrawable();
                                        layers2[1] = drw;
                                        LayerDrawable layerDrawable = new LayerDrawable(layers2);
                                        circleImageView.setImageDrawable(layerDrawable);
                                    }

                                    labelVacation.setTextColor(Color.LTGRAY);
                                    labelVacation.setGravity(Gravity.CENTER);

                                    // Mirrors the main kuerzel's padding, but the spaces go on the
                                    // left, so the alternative kuerzel sits to the right. Example:
                                    // "N" becomes 6 spaces plus "N", and "ABCDE" becomes 9 spaces
                                    // plus "ABCD".
                                    if (kuerzel2.length() > 0) {
                                        int backCount = kuerzel2.length() + 5;

                                        if (kuerzel2.length() == 5) {
                                            labelVacation.setText("         " + kuerzel2.substring(0, 4));
                                        } else {
                                            String space = "";
                                            for (int i = 0; i < backCount; i++)
                                                space = space + " ";

                                            labelVacation.setText(space + kuerzel2);
                                        }
                                    }
                                }
                                circleImageView.setVisibility(View.VISIBLE);
                            } else {
                                circleImageView.setVisibility(View.INVISIBLE);
                                labelVacation.setBackgroundColor(Color.TRANSPARENT);
                                labelVacation.setText("");
                                labelVacation.setGravity(4);
                            }
                        }
                    }
                }
            }// lateAltShiftDates handling
        } else if (DateUtils.isNextMonth(displayedDate, date)) { // handle shifts on days 1-14 of the adjacent month
            // Next-month cells follow the same reset-then-draw steps as previous-month cells,
            // using the early-month lists filled for days 1 to 14.
            circleImageView.setVisibility(View.VISIBLE);
            noteImageView.setVisibility(View.INVISIBLE);
            labelDate.setTextColor(Color.LTGRAY);

            TextView labelShiftKuerzel2 = (TextView) view.findViewById(R.id.dateTextEvent1);
            labelShiftKuerzel2.setBackgroundColor(Color.TRANSPARENT);
            labelShiftKuerzel2.setText("");
            labelShiftKuerzel2.setGravity(4);
            // Only next-month cells hide the week-number label. A recycled cell gets it visible
            // again during the reset at the start of getView.
            labelWeekNumber.setVisibility(View.INVISIBLE);
            flagImageView.setVisibility(View.INVISIBLE);

            if (position == todayPosition) { // Change background color for today's date
                view.setBackgroundResource(R.drawable.cells_selector_today);
            }

            circleImageView.setVisibility(View.INVISIBLE);
            labelDate.setTextColor(Color.LTGRAY);
            noteImageView.setVisibility(View.INVISIBLE);
            flagImageView.setVisibility(View.INVISIBLE);

            // Drawn only when the date has exactly one early-month entry and hideLastNext is 0, so
            // hidden adjacent days show no bars.
            if (date1.length() > 0 && earlyMonthDates != null && earlyMonthDates.contains(date1)) {
                if (hideLastNext == 0) {
                    ArrayList<Dictionary<String, Object>> dateList3 = new ArrayList<Dictionary<String, Object>>(earlyMonthShifts);

                    for (Dictionary<String, Object> calData : dateList3) {
                        String dbDate = (String) calData.get("date");
                        String kuerzel3 = (String) calData.get("kuerzel");
                        Integer eventColor2 = (Integer) calData.get("color");

                        if (date1.length() > 0 && earlyMonthShifts != null && dbDate.equals(date1)) {
                            if (dbDate.indexOf(date1) >= 0) {
                                if (dbDate.equals(date1)) {
                                    Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setColor(eventColor2);
                                    paint.setAlpha(100);
                                    canvas.drawRect(0, 0, 60, 25, paint);
                                    circleImageView.setImageBitmap(bitmap);
                                    Drawable[] layers = new Drawable[2];
                                    layers[0] = circleImageView.getDrawable();
                                    layers[1] = view.getResources().getDrawable(R.drawable.rounded_rectangle_shape);
                                    circleImageView.setImageDrawable(new LayerDrawable(layers));

                                    if (!earlyAltDates.contains(date1)) {
                                        labelShiftKuerzel2.setTextColor(Color.LTGRAY);
                                        labelShiftKuerzel2.setGravity(Gravity.CENTER);
                                        labelShiftKuerzel2.setText(kuerzel3);
                                    } else {
                                        labelAltShiftKuerzel.setTextColor(Color.LTGRAY);
                                        labelAltShiftKuerzel.setGravity(Gravity.CENTER);

                                        if (kuerzel3.length() > 0) {
                                            int backCount = kuerzel3.length() + 5;

                                            if (kuerzel3.length() == 5) {
                                                labelAltShiftKuerzel.setText(kuerzel3.substring(0, 4) + "         ");

                                            } else {
                                                String space = "";
                                                for (int i = 0; i < backCount; i++)
                                                    space = space + " ";

                                                labelAltShiftKuerzel.setText(kuerzel3 + space);
                                            }
                                        }
                                    }
                                }
                                circleImageView.setVisibility(View.VISIBLE);
                            } else {
                                circleImageView.setVisibility(View.INVISIBLE);
                                labelShiftKuerzel2.setBackgroundColor(Color.TRANSPARENT);
                                labelShiftKuerzel2.setText("");
                                labelShiftKuerzel2.setGravity(4);
                                labelAltShiftKuerzel.setBackgroundColor(Color.TRANSPARENT);
                                labelAltShiftKuerzel.setText("");
                                labelAltShiftKuerzel.setGravity(4);
                            }
                        }
                    }
                }
            }

            // alternative shifts
            if (date1.length() > 0 && earlyAltDates != null && earlyAltDates.contains(date1)) {
                if (hideLastNext == 0) {
                    ArrayList<Dictionary<String, Object>> dateList2 = new ArrayList<Dictionary<String, Object>>(earlyAltShifts);

                    for (Dictionary<String, Object> calData : dateList2) {
                        String dbDate = (String) calData.get("date");
                        String kuerzel2 = (String) calData.get("kuerzel");
                        Integer eventColor2 = (Integer) calData.get("color");
                        if (date1.length() > 0 && earlyAltShifts != null && dbDate.equals(date1)) {
                            if (dbDate.indexOf(date1) >= 0) {
                                if (dbDate.equals(date1)) {
                                    // Same layering rule as for previous-month alternative shifts:
                                    // a faded right-half bar alone, or an opaque right half
                                    // stacked on the main shift's bar.
                                    if (!earlyMonthDates.contains(date1)) {
                                        Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setColor(eventColor2);
                                        paint.setAlpha(100);
                                        canvas.drawRect(30, 0, 60, 25, paint);
                                        circleImageView.setImageBitmap(bitmap);
                                        Drawable[] layers = new Drawable[2];
                                        layers[0] = circleImageView.getDrawable();
                                        layers[1] = view.getResources().getDrawable(R.drawable.rounded_rectangle_shape);
                                        circleImageView.setImageDrawable(new LayerDrawable(layers));
                                    } else {
                                        Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setColor(eventColor2);
                                        canvas.drawRect(30, 0, 60, 25, paint);
                                        Drawable[] layers2 = new Drawable[2];
                                        Drawable drw = new BitmapDrawable(bitmap);

                                        layers2[0] = circleImageView.getDrawable();
                                        layers2[1] = drw;
                                        LayerDrawable layerDrawable = new LayerDrawable(layers2);
                                        circleImageView.setImageDrawable(layerDrawable);
                                    }

                                    labelVacation.setTextColor(Color.LTGRAY);
                                    labelVacation.setGravity(Gravity.CENTER);

                                    if (kuerzel2.length() > 0) {
                                        int backCount = kuerzel2.length() + 5;

                                        if (kuerzel2.length() == 5) {
                                            labelVacation.setText("         " + kuerzel2.substring(0, 4));
                                        } else {
                                            String space = "";
                                            for (int i = 0; i < backCount; i++)
                                                space = space + " ";

                                            labelVacation.setText(space + kuerzel2);
                                        }
                                    }
                                }

                                circleImageView.setVisibility(View.VISIBLE);
                            } else {
                                circleImageView.setVisibility(View.INVISIBLE);
                                labelVacation.setBackgroundColor(Color.TRANSPARENT);
                                labelVacation.setText("");
                                labelVacation.setGravity(4);
                            }
                        }
                    }
                }
            }// earlyAltShiftDates handling
        } else { // Vacation events
            // Vacation backgrounds are drawn only for cells of the displayed month, because
            // vacationList holds only entries from the displayed month.
            if (date1.length() > 0 && vacationDates != null && vacationDates.contains(date1)) { // vacationDates
                // Collects the colours of this date's vacation entries in list order. It starts
                // empty on every call, so colours from another cell never mix in.
                ArrayList colors = new ArrayList();
                ArrayList<Dictionary<String, Object>> dateList2 = new ArrayList<Dictionary<String, Object>>(vacationList);

                for (Dictionary<String, Object> calData : dateList2) {
                    String dbDate = (String) calData.get("date");
                    Integer anzahl = (Integer) calData.get("anzahl");
                    Integer eventColor2 = (Integer) calData.get("color");

                    if (date1.length() > 0 && vacationList != null && dbDate.equals(date1)) {
                        if (dbDate.indexOf(date1) >= 0) {
                            if (dbDate.equals(date1)) {
                                // With a single vacation that day, the whole 67 x 60 bitmap is
                                // filled with its colour and layered under the not-in-month
                                // selector drawable as the cell background.
                                if (anzahl == 1) {
                                    int vacationWidth = 67;
                                    int vacationHeight = 60;
                                    Bitmap bitmap = Bitmap.createBitmap(vacationWidth, vacationHeight, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setColor(eventColor2);

                                    canvas.drawRect(0, 0, vacationWidth, vacationHeight, paint);
                                    Drawable[] layers3 = new Drawable[2];
                                    ImageView temp = new ImageView(context);
                                    temp.setImageBitmap(bitmap);
                                    layers3[0] = temp.getDrawable();
                                    layers3[1] = view.getResources().getDrawable(R.drawable.cells_selector_not_in_month_background);

                                    view.setBackground(new LayerDrawable(layers3));
                                } else {
                                    // Each matching entry adds its colour, and a background is
                                    // built only when the count reaches anzahl. Example: with
                                    // anzahl 2, the first entry adds one colour and nothing is
                                    // drawn; the second makes the count 2 and triggers the
                                    // two-colour layout.
                                    colors.add(eventColor2);

                                    // Two colours: the first fills 67 x 60, and the second is a 67
                                    // x 30 bitmap painted only from y 15 to 30. The two bitmaps
                                    // are stacked under the selector drawable.
                                    if (colors.size() == anzahl && anzahl == 2) {
                                        int vacationWidth = 67;
                                        int vacationHeight = 60;
                                        Bitmap bitmap = Bitmap.createBitmap(vacationWidth, vacationHeight, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setColor((Integer) colors.get(0));
                                        canvas.drawRect(0, 0, vacationWidth, vacationHeight, paint);
                                        Drawable[] layers3 = new Drawable[3];

                                        ImageView temp1 = new ImageView(context);
                                        Bitmap bmp1 = Bitmap.createBitmap(vacationWidth, vacationHeight / 2, Bitmap.Config.ARGB_8888);
                                        Canvas canvas1 = new Canvas(bmp1);
                                        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint1.setColor((Integer) colors.get(1));
                                        // With vacationHeight 60, vacationHeight / 2 is 30, so the
                                        // stripe spans y 15 to 30 inside its own bitmap.
                                        canvas1.drawRect(0, (vacationHeight / 2) - 15, vacationWidth, vacationHeight / 2, paint1);

                                        ImageView temp2 = new ImageView(context);

                                        temp1.setImageBitmap(bitmap);
                                        temp2.setImageBitmap(bmp1);

                                        layers3[0] = temp1.getDrawable();
                                        layers3[1] = temp2.getDrawable();
                                        layers3[2] = view.getResources().getDrawable(R.drawable.cells_selector_not_in_month_background);

                                        view.setBackground(new LayerDrawable(layers3));
                                    }

                                    // handle 3 colors for Vacations
                                    if (colors.size() == anzahl && anzahl == 3) {
                                        // Three colours: a full 67 x 60 first layer, a 67 x 30
                                        // bitmap with a stripe from y 10 to 30 and a 67 x 20
                                        // bitmap with a stripe from y 15 to 20. For anzahl 4 or
                                        // more no branch matches, so the cell keeps its previous
                                        // background.
                                        int vacationWidth = 67;
                                        int vacationHeight = 60;
                                        Bitmap bitmap = Bitmap.createBitmap(vacationWidth, vacationHeight, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setColor((Integer) colors.get(0));
                                        canvas.drawRect(0, 0, vacationWidth, vacationHeight, paint);
                                        Drawable[] layers3 = new Drawable[4];

                                        ImageView temp1 = new ImageView(context);
                                        Bitmap bmp1 = Bitmap.createBitmap(vacationWidth, vacationHeight / 2, Bitmap.Config.ARGB_8888);
                                        Canvas canvas1 = new Canvas(bmp1);
                                        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint1.setColor((Integer) colors.get(1));
                                        // vacationHeight / 2 - 20 is 10, so this stripe is twice
                                        // as tall as in the two-colour case, which starts at 15.
                                        canvas1.drawRect(0, (vacationHeight / 2) - 20, vacationWidth, vacationHeight / 2, paint1);

                                        ImageView temp2 = new ImageView(context);

                                        Bitmap bmp2 = Bitmap.createBitmap(vacationWidth, vacationHeight / 3, Bitmap.Config.ARGB_8888);
                                        Canvas canvas2 = new Canvas(bmp2);
                                        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint2.setColor((Integer) colors.get(2));
                                        // vacationHeight / 3 is 20, and 20 - 5 gives a thin stripe
                                        // from y 15 to 20 at the bottom of this bitmap.
                                        canvas2.drawRect(0, (vacationHeight / 3) - 5, vacationWidth, vacationHeight / 3, paint2);

                                        ImageView temp3 = new ImageView(context);

                                        temp1.setImageBitmap(bitmap);
                                        temp2.setImageBitmap(bmp1);
                                        temp3.setImageBitmap(bmp2);

                                        layers3[0] = temp1.getDrawable();
                                        layers3[1] = temp2.getDrawable();
                                        layers3[2] = temp3.getDrawable();
                                        layers3[3] = view.getResources().getDrawable(R.drawable.cells_selector_not_in_month_background);

                                        view.setBackground(new LayerDrawable(layers3));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Main shifts of the displayed month are drawn at full opacity. Text colour follows
            // isDarkColor, so the kuerzel stays readable on the bar.
            if (date1.length() > 0 && eventDates != null && eventDates.contains(date1)) { // set schedule
                ArrayList<Dictionary<String, Object>> dateList2 = new ArrayList<Dictionary<String, Object>>(eventList);

                for (Dictionary<String, Object> calData : dateList2) {
                    String dbDate = (String) calData.get("date");
                    String kuerzel2 = (String) calData.get("kuerzel");
                    Integer eventColor2 = (Integer) calData.get("color");

                    if (date1.length() > 0 && eventList != null && dbDate.equals(date1)) {
                        if (dbDate.indexOf(date1) >= 0) {

                            if (dbDate.equals(date1)) {

                                // The whole 60 x 25 bitmap is filled with the template colour,
                                // then the rounded rectangle outline is layered on top.
                                Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint.setColor(eventColor2);

                                canvas.drawRect(0, 0, 60, 25, paint);
                                circleImageView.setImageBitmap(bitmap);
                                Drawable[] layers = new Drawable[2];
                                layers[0] = circleImageView.getDrawable();
                                layers[1] = view.getResources().getDrawable(R.drawable.rounded_rectangle_shape);

                                circleImageView.setImageDrawable(new LayerDrawable(layers));

                                // With no alternative shift that day, the kuerzel is centred in
                                // the first label. Otherwise it goes right-padded into the second
                                // label, leaving room for the alternative kuerzel on the right.
                                if (!altEventDates.contains(date1)) {
                                    if (isDarkColor(eventColor2)) // TEXT
                                        labelShiftKuerzel.setTextColor(Color.WHITE);
                                    else
                                        labelShiftKuerzel.setTextColor(Color.BLACK);

                                    labelShiftKuerzel.setGravity(Gravity.CENTER);
                                    labelShiftKuerzel.setText(kuerzel2);
                                } else { // alt shift dates exist
                                    if (isDarkColor(eventColor2)) // TEXT
                                        labelAltShiftKuerzel.setTextColor(Color.WHITE);
                                    else
                                        labelAltShiftKuerzel.setTextColor(Color.BLACK);

                                    labelAltShiftKuerzel.setGravity(Gravity.CENTER);

                                    if (kuerzel2.length() > 0) {
                                        int backCount = kuerzel2.length() + 5;

                                        if (kuerzel2.length() == 5) {
                                            labelAltShiftKuerzel.setText(kuerzel2.substring(0, 4) + "         ");
                                        } else {
                                            String space = "";
                                            for (int i = 0; i < backCount; i++)
                                                space = space + " ";

                                            labelAltShiftKuerzel.setText(kuerzel2 + space);
                                        }
                                    }
                                }

                            }
                            circleImageView.setVisibility(View.VISIBLE);
                        } else {
                            circleImageView.setVisibility(View.INVISIBLE);
                            labelShiftKuerzel.setBackgroundColor(Color.TRANSPARENT);
                            labelShiftKuerzel.setText("");
                            labelShiftKuerzel.setGravity(4);
                            labelAltShiftKuerzel.setBackgroundColor(Color.TRANSPARENT);
                            labelAltShiftKuerzel.setText("");
                            labelAltShiftKuerzel.setGravity(4);
                        }
                    }
                }
            } else { // no shift on this date
                // No main shift: the bar and both labels are cleared. The alternative-shift block
                // below can still show the bar again for this date.
                circleImageView.setVisibility(View.INVISIBLE);
                labelShiftKuerzel.setBackgroundColor(Color.TRANSPARENT);
                labelShiftKuerzel.setText("");
                labelShiftKuerzel.setGravity(4);
                labelAltShiftKuerzel.setBackgroundColor(Color.TRANSPARENT);
                labelAltShiftKuerzel.setText("");
                labelAltShiftKuerzel.setGravity(4);
            }

            // Because this block runs after the main shift block, the right-half overlay can use
            // the main shift's drawable already in the image view as its bottom layer.
            if (date1.length() > 0 && altEventDates != null && altEventDates.contains(date1)) { // altEvents
                ArrayList<Dictionary<String, Object>> dateList2 = new ArrayList<Dictionary<String, Object>>(altEventList);

                for (Dictionary<String, Object> calData : dateList2) {
                    String dbDate = (String) calData.get("date");
                    String kuerzel2 = (String) calData.get("kuerzel");
                    Integer eventColor2 = (Integer) calData.get("color");

                    if (date1.length() > 0 && altEventList != null && dbDate.equals(date1)) {
                        if (dbDate.indexOf(date1) >= 0) {
                            if (dbDate.equals(date1)) {
                                // Without a main shift, only the right half (x 30 to 60) is
                                // painted, at full opacity in this branch, under the outline.
                                if (!eventDates.contains(date1)) {
                                    Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setColor(eventColor2);

                                    canvas.drawRect(30, 0, 60, 25, paint);
                                    circleImageView.setImageBitmap(bitmap);

                                    Drawable[] layers = new Drawable[2];
                                    layers[0] = circleImageView.getDrawable();
                                    layers[1] = view.getResources().getDrawable(R.drawable.rounded_rectangle_shape);

                                    circleImageView.setImageDrawable(new LayerDrawable(layers));
                                } else {
                                    Bitmap bitmap = Bitmap.createBitmap(60, 25, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setColor(eventColor2);

                                    canvas.drawRect(30, 0, 60, 25, paint);
                                    Drawable[] layers2 = new Drawable[2];
                                    Drawable drw = new BitmapDrawable(bitmap);
                                    layers2[0] = circleImageView.getDrawable();
                                    layers2[1] = drw;
                                    LayerDrawable layerDrawable = new LayerDrawable(layers2);
                                    circleImageView.setImageDrawable(layerDrawable);
                                }


                                // The alternative kuerzel is written into the third label,
                                // left-padded with the same length plus 5 rule, with its text
                                // colour chosen by isDarkColor.
                                if (kuerzel2.length() > 0) {
                                    if (isDarkColor(eventColor2))// TEXT
                                        labelVacation.setTextColor(Color.WHITE);
                                    else labelVacation.setTextColor(Color.BLACK);

                                    int backCount = kuerzel2.length() + 5;
                                    if (kuerzel2.length() == 5) {
                                        labelVacation.setText("         " + kuerzel2.substring(0, 4));
                                    } else {
                                        String space = "";
                                        for (int i = 0; i < backCount; i++)
                                            space = space + " ";

                                        labelVacation.setText(space + kuerzel2);
                                    }
                                }
                            }

                            circleImageView.setVisibility(View.VISIBLE);
                            labelVacation.setGravity(Gravity.CENTER);

                        }
                    }
                }
            }
            // Show icons
            if (date1.length() > 0 && noteDates != null && noteDates.contains(date1)) {
                // Notes only toggle the icon; their content is not loaded into this adapter.
                noteImageView.setVisibility(View.VISIBLE);
            } else {
                noteImageView.setVisibility(View.INVISIBLE);// Note icon
            }

            if (date1.length() > 0 && flagDates != null && flagDates.contains(date1)) {
                flagImageView.setVisibility(View.VISIBLE);
            } else {
                flagImageView.setVisibility(View.INVISIBLE);
            }

            // Make holiday text visible - red color
            if (date1.length() > 0 && holidayDates != null && holidayDates.contains(date1)) {
                // holidayDates stays empty until parseHolidays has run, so holiday red appears
                // only on redraws after the fetch completes. Cells of neighbouring months never
                // reach this check.
                labelDate.setTextColor(Color.RED);
            } else {
                labelDate.setTextColor(Color.BLACK);
            }
        }

        // The same view comes back either way, whether recycled or newly inflated, with every
        // label, icon and background set for this date.
        return view;
    }

    /**
     * Updates highlighting for current display month.
     *
     * @param date
     * @param dayView
     */
    private void styleDayCell(TextView dayView, Calendar date) {
        // Checks run in a fixed order and stop at the first that applies: outside the active
        // range, has an event, unavailable, holiday. The holiday case and the default case both
        // end in the same applyTodayStyle call.
        if (!isInActiveRange(date)) {
            ViewStyler.applyTextStyle(dayView, settings.getOutOfRangeColor(), 0, 2131230855);
            return;
        }
        // The first CalendarDay in the event source whose date equals this Calendar styles the
        // label, and then the flag style from settings is applied over it.
        if (hasEvent(date)) {
            Stream.of(eventSource.getDates())
                    .filter(calendarDay -> isSameDay(date, calendarDay))
                    .findFirst()
                    .ifPresent(calendarDay -> applyDayStyle(dayView, calendarDay));
            ViewStyler.applyFlagStyle(dayView, settings);
            return;
        }
        // Uses the unavailable colour from settings with the same style arguments as the
        // out-of-range case.
        if (!isAvailable(date)) {
            ViewStyler.applyTextStyle(dayView, settings.getUnavailableColor(), 0, 2131230855);
            return;
        }
        if (isHoliday(date)) {
            ViewStyler.applyTodayStyle(date, today, dayView, settings);
            return;
        }
        ViewStyler.applyTodayStyle(date, today, dayView, settings);
    }

    private boolean isAvailable(Calendar date) {
        // Relies on contains, and therefore on the equals method of the stored elements, to decide
        // whether the date counts as unavailable.
        return !settings.getUnavailableDates().contains(date);
    }

    private void reloadData() {

    }

    @Override
    public void onTaskFinished(String selected) {
        // Called from HolidayFetchTask on both the worker thread, inside fetchHolidays, and the
        // main thread, inside parseHolidays, and sometimes more than once per fetch. Any work
        // added to reloadData must allow for both threads and for repeated calls.
        reloadData();
    }

    @Override
    public void onTaskStarted() {
        // Runs on the main thread from onPreExecute, before the holiday request starts.
        logOrientation();
    }

    /**
     * fetchHolidays runs on a worker thread and parseHolidays on the main thread. The listener is
     * notified through onTaskStarted before the fetch starts and through onTaskFinished after success or
     * failure.
     */
    class HolidayFetchTask extends AsyncTask {
        /**
         * Receives every start and finish notification of the fetch. In this file it is the
         * adapter that created the task.
         */
        private final ActionCallback listener;

        /**
         * The listener must not be null, because fetchHolidays and parseHolidays call it without
         * checking.
         */
        public HolidayFetchTask(ActionCallback listener) {
            this.listener = listener;
        }

        protected String fetchHolidays(String... strings) {
            // A placeholder: every successful path replaces it with the response content before
            // the reading block, and every other path returns first, so the reading block always
            // works on the real response stream.
            InputStream is = new InputStream() {
                @Override
                public int read() {
                    listener.onTaskFinished(holidayJson);
                    return 0;
                }
            };

            // Most three-letter ISO codes map to their lowercase form, but GBR becomes "eng", DEU
            // becomes "ger" and KOR becomes "rok". A country not listed keeps its uppercase ISO
            // code, and a locale without a country yields an empty string.
            String country = context.getResources().getConfiguration().locale.getISO3Country();

            if (country.equals("AGO")) // Angola
                country = "ago";
            if (country.equals("AUS")) // Australia
                country = "aus";
            if (country.equals("AUT")) // Austria
                country = "aut";

            if (country.equals("BEL")) // Belgium
                country = "bel";
            if (country.equals("CAN")) // Canada
                country = "can";
            if (country.equals("CHN")) // China
                country = "chn";
            if (country.equals("HRV")) // Croatia
                country = "hrv";
            if (country.equals("CZE")) // Czech
                country = "cze";

            if (country.equals("DNK")) // Denmark
                country = "dnk";
            if (country.equals("GBR")) // England
                country = "eng";
            if (country.equals("EST")) // Estonia
                country = "est";
            if (country.equals("FIN")) // Finland
                country = "fin";

            if (country.equals("FRA")) // France
                country = "fra";
            if (country.equals("DEU")) // Germany
                country = "ger";
            if (country.equals("HKG")) // Hong Kong
                country = "hkg";
            if (country.equals("HUN")) // Hungary
                country = "hun";
            if (country.equals("ISL")) // Iceland
                country = "isl";

            if (country.equals("IRL")) // Ireland
                country = "irl";
            if (country.equals("ISR")) // Israel
                country = "isr";
            if (country.equals("ITA")) // Italy
                country = "ita";
            if (country.equals("JPN")) // Japan
                country = "jpn";
            if (country.equals("LVA")) // Latvia
                country = "lva";

            if (country.equals("LTU")) // Lithuania
                country = "ltu";
            if (country.equals("LUX")) // Luxembourg
                country = "lux";
            if (country.equals("MEX")) // Mexico
                country = "mex";
            if (country.equals("NLD")) // Netherlands
                country = "nld";
            if (country.equals("NZL")) // New Zealand
                country = "nzl";

            if (country.equals("NOR")) // Norway
                country = "nor";
            if (country.equals("POL")) // Poland
                country = "pol";
            if (country.equals("PRT")) // Portugal
                country = "prt";
            if (country.equals("RUS")) // Russia
                country = "rus";
            if (country.equals("SRB")) // Serbia
                country = "srb";
            if (country.equals("SVK")) // Slovakia
                country = "svk";

            if (country.equals("SVN")) // Slovenia
                country = "svn";
            if (country.equals("ZAF")) // South Africa
                country = "zaf";
            if (country.equals("KOR")) // South Korea
                country = "rok";
            if (country.equals("SWE")) // Sweden
                country = "swe";
            if (country.equals("USA")) // USA
                country = "usa";

            // Requests three whole years around the displayed year. Example: displayedDate in 2024
            // gives fromDate "01-01-2023" and toDate "31-12-2025", both in day-month-year order.
            Integer year = displayedDate.get(Calendar.YEAR) - 1;
            Integer yearNext = displayedDate.get(Calendar.YEAR) + 1;

            String fromDate = "01-01-" + year;
            String toDate = "31-12-" + yearNext;
            // REST API call
            String link = Servers.url("http://kayaposoft.com/enrico/json/v1.0/index.php?action=getPublicHolidaysForDateRange&fromDate=" + fromDate + "&toDate=" + toDate + "&country=" + country);

            try {

                // The POST carries an empty form body; all parameters travel in the query string
                // of the link.
                List nvps = new ArrayList();

                final HttpClient httpClient = HttpClientBuilder.create()
                        .build();

                final RequestConfig.Builder requestBuilder = RequestConfig.custom();
                // The values are in milliseconds: 2 seconds to connect and 10 seconds of socket
                // inactivity before the request fails with an IOException.
                requestBuilder.setConnectTimeout(2000).setSocketTimeout(10000);
                final HttpPost httpPost = new HttpPost(link);
                httpPost.setConfig(requestBuilder.build());

                httpPost.setEntity(new UrlEncodedFormEntity(nvps));
                // Runs on the AsyncTask worker thread, so the network call does not block the main
                // thread that draws the grid.
                final HttpResponse response = httpClient.execute(httpPost);

                is = response.getEntity().getContent();

                // A non-200 status notifies the listener and returns "error". The stream already
                // taken from the response is then not read.
                if (response.getStatusLine().getStatusCode() != 200) {
                    listener.onTaskFinished(holidayJson);
                    return "error";
                }
            } catch (final UnsupportedEncodingException e) {
                Log.e("UnsupportedEncodingException", e.toString());
                e.printStackTrace();
                listener.onTaskFinished(holidayJson);
                // Each failure notifies the listener here and returns "error". onPostExecute then
                // hands "error" to parseHolidays, whose JSON parse fails, so onTaskFinished is called
                // a second time.
                return "error";
            } catch (final ClientProtocolException e) {
                Log.e("ClientProtocolException", e.toString());
                e.printStackTrace();
                listener.onTaskFinished(holidayJson);
                return "error";
            } catch (final IllegalStateException e) {
                Log.e("IllegalStateException", e.toString());
                e.printStackTrace();
                listener.onTaskFinished(holidayJson);
                return "error";
            } catch (final IOException e) {
                Log.e("IOException", e.toString());
                e.printStackTrace();
                listener.onTaskFinished(holidayJson);
                return "error";
            } catch (final Exception e) {
                listener.onTaskFinished(holidayJson);
                return "error";
            }

            try {
                // Decodes the body as UTF-8 line by line and appends a newline after each line.
                // The trailing newlines do not change how JSONArray parses it.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                final StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                is.close();
                // The field is assigned only after the whole body has been read, so a failure
                // partway through leaves the previous value, initially the empty string.
                holidayJson = sb.toString();
            } catch (final Exception e) {
                // After a read failure the method still returns holidayJson. parseHolidays then
                // receives the old value, usually empty, which fails to parse and notifies the
                // listener again.
                Log.e("StringBuilding & BufferedReader", "Error converting result " + e.toString());
                listener.onTaskFinished(holidayJson);
            }

            // The result is handed by AsyncTask to onPostExecute, which passes it to parseHolidays
            // on the main thread.
            return holidayJson;
        }

        protected void parseHolidays(String holidayJson) {
            try {

                // Expects a top-level JSON array. Any other text, including the "error" return
                // value or an empty string, throws JSONException and goes to the catch below.
                JSONArray json = new JSONArray(holidayJson);

                for (int i = 0; i < json.length(); i++) {
                    JSONObject entry = json.getJSONObject(i);

                    // An entry containing "error" notifies the listener but is not skipped. If it
                    // has no "date" object, the next line throws and the catch ends the loop.
                    if (entry.has("error")) {
                        listener.onTaskFinished(holidayJson);
                    }

                    JSONObject date = entry.getJSONObject("date");

                    String description = entry.getString("localName");

                    // Pads day and month to two digits so the key matches getView's yyyy-MM-dd
                    // strings. Example: day 3, month 10 and year 2024 give "2024-10-03".
                    String day = "" + date.get("day");
                    String month = "" + date.get("month");
                    String holidayname = "" + entry.getString("localName");

                    if (day.length() == 1)
                        day = "0" + day;

                    if (month.length() == 1)
                        month = "0" + month;

                    // The year is used as it comes, so four-digit years produce the same key
                    // format as the database dates.
                    String dateString = date.get("year") + "-" + month + "-" + day;
                    Dictionary<String, Object> holiday = new Hashtable<String, Object>();
                    holiday.put("date", dateString);
                    holiday.put("name", holidayname);

                    holidayList.add(holiday);
                    holidayDates.add(dateString);
                    // Safe to call here because parseHolidays runs on the main thread. It is
                    // called once per holiday, so each entry can trigger a redraw.
                    notifyDataSetChanged();
                }

                // Reached only when every entry parsed. Failures go to the catch, so each path
                // through this method notifies the listener at least once.
                listener.onTaskFinished(holidayJson);

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
                listener.onTaskFinished(holidayJson);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The constructor calls execute with a String[], and Java passes that array itself as
            // the varargs parameter, so this cast succeeds. Executing with another Object array
            // would make the cast fail.
            return fetchHolidays((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            // The listener is this adapter, whose onTaskStarted only reads the screen orientation.
            listener.onTaskStarted();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, which is why parseHolidays may change holidayDates and call
            // notifyDataSetChanged without posting to a handler.
            parseHolidays((String) result);
        }
    }
}
