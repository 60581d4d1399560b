/*
 * Lets the user pick a date range and a shift (1 or 2), then copies that shift's roster entries
 * into the device calendar on a background task. SyncTask walks each day from the start date to
 * the end date. For each day it looks up the entry in the store for the chosen shift, finds the
 * entry's template (title, location, all-day flag, start and end times) and passes it to
 * insertEvent or updateEvent. Events go into the calendar whose id is kept in the "MyPreferences"
 * preference "calId". Each new event id is stored under a "yyyy-MM-dd shift" key, and that key
 * decides on later runs whether a day is inserted or updated. The task's start and finish
 * callbacks lock the orientation, show progress, reset the counters and report them.
 */
package de.pelvalia.roster;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ManSync extends EdgeToEdgeActivity implements ActionCallback {

    /**
     * Both views hold dates in the device's short date format; the start button and syncDates both
     * parse them with that same format.
     */
    public TextView fromDateView,toDateView;
    /**
     * Tells the shared date listener which view receives the picked date; the last tapped view
     * sets its own flag true and the other false.
     */
    public Boolean fromPicked=false,toPicked=false;
    /**
     * Reset in onTaskStarted, increased by insertEvent and updateEvent on the background thread,
     * and shown in onTaskFinished.
     */
    public Integer successCount=0,errorCount=0;
    /**
     * Template rows looked up by id; entries from both shift stores point to them through their
     * "idTemplate" column.
     */
    private TemplatesDbAdapter mDbHelperT;
    private ProgressDialog mProgressDialog;
    /**
     * Entry store read for shift 1; mDbHelper3 is read for shift 2.
     */
    private EventsDbAdapter2 mDbHelper2;
    private EventsDbAdapter mDbHelper3;
    public Boolean warning=false;
    /**
     * Selected shift, 1 or 2, set by the two shift views and read by syncDates to choose which
     * store is written to the calendar.
     */
    public Integer shift;

    public ManSync() {
        shift=1;
        warning=false;
    }

    protected void showToast(String msg) {
        Toast toast = Toast.makeText(ManSync.this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Keeps rotation from recreating the activity and its progress dialog while the sync runs;
     * unlockOrientation restores normal rotation afterwards.
     */
    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockOrientation()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Called from SyncTask.onPreExecute on the UI thread before any background work, so each run
     * counts only its own results.
     */
    @Override
    public void onTaskStarted() {
        lockOrientation();

        mProgressDialog = ProgressDialog.show(ManSync.this, getString(R.string.pleasewait), "");
        errorCount=0;
        successCount=0;
    }

    /**
     * Called from SyncTask.onPostExecute; the result string is not used, and the toast shows both
     * counters, for example the success label with 3 and the error label with 0 on two lines.
     */
    @Override
    public void onTaskFinished(String result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        unlockOrientation();
        showToast( getString(R.string.success) + ": " + successCount + "\n" + getString(R.string.error) + ": " + errorCount);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.man_sync2);
// Inflate your custom layout
        final View actionBarLayout = ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.my_title_sync,null);

// Set up your ActionBar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(actionBarLayout);

        // Recreate database adapter
        mDbHelperT = new TemplatesDbAdapter(this);
        // The three adapters stay open while the screen is shown, because the sync task reads them
        // on its background thread; only the back button closes them.
        mDbHelperT.open();
        // Recreate database adapter
        mDbHelper2 = new EventsDbAdapter2(this);
        mDbHelper2.open();
        // Recreate database adapter
        mDbHelper3 = new EventsDbAdapter(this);
        mDbHelper3.open();
        //Back button
        Button backBtn = (Button) findViewById(R.id.bttnext);
        // Returns to EntryCalendar, clearing activities above it and keeping no history entry for
        // it, then closes the adapters.
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EntryCalendar.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_left, R.anim.pull_in_left);
                //close database adapter
                mDbHelperT.close();
                //close database adapter
                mDbHelper2.close();
                // close database adapter
                mDbHelper3.close();
            }
        });

        fromDateView = (TextView)findViewById(R.id.fromDate);
        toDateView = (TextView)findViewById(R.id.toDate);

        final Button bttnStart = (Button) findViewById(R.id.bttnStart);
        bttnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());

                // An empty field only shows a toast; parsing the empty text below then throws
                // ParseException, which is caught, so no task starts.
                if(fromDateView.getText().length() == 0){
                    showToast( getString(R.string.inputFromDate));
                }
                if(toDateView.getText().length() == 0){
                    showToast( getString(R.string.inputTillDate));
                }
                try {

                    Date start = df.parse(fromDateView.getText().toString());
                    Date end = df.parse(toDateView.getText().toString());
                    // Runs only when the end date is after the start date, or when both texts are
                    // equal; a one-day range passes through the text check, since equal dates are
                    // not "after" each other.
                    if (start != null && end != null && ((end.after(start)) || (fromDateView.getText().toString()).equals(toDateView.getText().toString()))) {

                        new SyncTask(ManSync.this).execute(new String[]{});
                    } else {
                        showToast(getString(R.string.tillDate) + " < " + getString(R.string.replace));
                    }
                } catch( ParseException e )
                {
                    e.printStackTrace();
                }
            }
        });//end of OnClickListener

        final TextView shift1 = (TextView)findViewById(R.id.shiftOne);
        final TextView shift2 = (TextView)findViewById(R.id.shiftTwo);

        // Shift selection marks the chosen view red and the other light gray.
        shift1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shift1.setBackgroundColor(Color.RED);
                shift2.setBackgroundColor(Color.LTGRAY);
                shift = 1;
            }
        });//end of OnClickListener

        shift2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shift1.setBackgroundColor(Color.LTGRAY);
                shift2.setBackgroundColor(Color.RED);
                shift = 2;
            }
        });//end of OnClickListener



        // Shared by both pickers and updated by the listener, so each dialog opens on the last
        // picked date.
        final GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // Display
                DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                // Formats with the same device date format that the start button and syncDates use
                // for parsing.
                String newdate = df.format(calendar.getTime());
                if(fromPicked)fromDateView.setText("" + newdate);
                if(toPicked)toDateView.setText("" + newdate);
            }
        };

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the default locale to the first configured locale before the dialog is
                // built.
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));

                DatePickerDialog ddate = new DatePickerDialog(ManSync.this, listener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                ddate.show();
                // The flags are set right after show(); the listener only runs when the user
                // confirms, so they are already in place by then.
                toPicked=false;
                fromPicked=true;
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                DatePickerDialog ddate = new DatePickerDialog(ManSync.this, listener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                ddate.show();
                fromPicked=false;
                toPicked=true;
            }
        });

    }

    /**
     * Builds one calendar event from template row c for the day "yyyy-MM-dd", using columns 2
     * (title), 4 (location), 5 (all-day flag "1"), 6 (start time) and 7 (end time). It inserts the
     * event, counts the result, and stores the new event id under "date shift" so the next sync
     * updates it. Nothing is written or counted when no calendar id is stored.
     */
    private void insertEvent(Cursor c, String date, String shift) {
        String startDateFull = "";
        String endDateFull = "";
        String Title = "";
        String Location = "";
        String fullDay = "";
        long startMillis = 0, endMillis = 0;

        startDateFull = c.getString(6);
        endDateFull = c.getString(7);
        Title = c.getString(2);
        Location = c.getString(4);
        fullDay = c.getString(5);
        String dateSplit[] = date.split("-");
        int yearDay = Integer.parseInt(dateSplit[0]);
        int monthDay = Integer.parseInt(dateSplit[1]);
        int calDay = Integer.parseInt(dateSplit[2]);

        Calendar cal = Calendar.getInstance();
        Calendar cal1 = Calendar.getInstance();

        if (fullDay.equals("1")) {
            // Calendar months are zero-based, so one is subtracted. The day is a lenient overflow,
            // so day 31 plus one rolls into the next month.
            cal.set(yearDay, monthDay - 1, calDay);
            cal1.set(yearDay, monthDay - 1, calDay + 1);
        } else {
            // An end time that is not later than the start time ends on the next day. For example,
            // 22:00 to 06:00 has a larger start hour, and 08:30 to 08:15 has the same hour with no
            // larger minute, so both end tomorrow; 08:00 to 16:00 stays on one day.
            if (parseHour(startDateFull) == (parseHour(endDateFull))) {
                if ((parseMinute(startDateFull)) < (parseMinute(endDateFull))) {
                    // Set the start date
                    cal.set(yearDay, monthDay-1, calDay, parseHour(startDateFull), parseMinute(startDateFull));
                    // Now set the finish date
                    cal1.set(yearDay, monthDay-1, calDay, parseHour(endDateFull), parseMinute(endDateFull));
                } else {
                    // Set the start date
                    cal.set(yearDay, monthDay-1, calDay, parseHour(startDateFull), parseMinute(startDateFull));
                    // Now set the finish date
                    cal1.set(yearDay, monthDay-1, calDay + 1, parseHour(endDateFull), parseMinute(endDateFull));
                }
            } else if (parseHour(startDateFull) > (parseHour(endDateFull))) {
                // Set the start date
                cal.set(yearDay, monthDay-1, calDay, parseHour(startDateFull), parseMinute(startDateFull));
                // Now set the finish date
                cal1.set(yearDay, monthDay-1, calDay + 1, parseHour(endDateFull), parseMinute(endDateFull));
            } else {
                // Set the start date
                cal.set(yearDay, monthDay-1, calDay, parseHour(startDateFull), parseMinute(startDateFull));
                // Now set the finish date
                cal1.set(yearDay, monthDay-1, calDay, parseHour(endDateFull), parseMinute(endDateFull));
            }
        }

        TimeZone tz = TimeZone.getDefault();
        // Add an event in default calendar
        ContentValues values = new ContentValues();
// Get the content resolver object for your app
        ContentResolver cr = getContentResolver();

        //Shared preferences for storing event calendar ID
        SharedPreferences settings = ManSync.this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // "-1" is the default when no calendar has been chosen.
        String calId = settings.getString("calId", "-1");

        if (!calId.equals("-1")) {

            values.put(CalendarContract.Events.CALENDAR_ID, calId);
            values.put(CalendarContract.Events.TITLE, Title);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID().toString());
            values.put(CalendarContract.Events.EVENT_LOCATION, Location);
            // Start and end are milliseconds of the local calendar times, tagged with the device's
            // default time zone.
            values.put(CalendarContract.Events.DTSTART, String.valueOf(startMillis= cal.getTimeInMillis()) );
            values.put(CalendarContract.Events.DTEND, String.valueOf(endMillis= cal1.getTimeInMillis()) );
            if (fullDay.equals("1")) {
                values.put(CalendarContract.Events.ALL_DAY, 1);
            } else {
                values.put(CalendarContract.Events.ALL_DAY, 0);
            }
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

            // The new row id is the last path segment of the returned content URI.
            long eventID = Long.parseLong(uri.getLastPathSegment());

            if (eventID >= 0) successCount = successCount + 1;
            else errorCount = errorCount + 1;

            // Remember the event id for this date and shift
            SharedPreferences.Editor editor = settings.edit();
            // Stores the key as "yyyy-MM-dd 1" or "yyyy-MM-dd 2", which syncDates checks to choose
            // update over insert.
            editor.putString(date.concat(" " + shift), String.valueOf(eventID));

            // Applying the editor changes
            editor.apply();
        }

    }

    /**
     * Text shorter than 6 characters, such as "9:05" or "21:30", is read as 24-hour. Longer text
     * is split into the minute and AM/PM parts: "9:05 PM" gives 9 % 12 + 12 = 21, "12:10 PM" gives
     * 12, and "12:10 AM" gives 0.
     */
    private Integer parseHour(String date) {  // HH:mm or H:mm AM/PM
        String dateSplit1[] = date.split(":");
        if (date.length() < 6) {
            return Integer.parseInt(dateSplit1[0]);
        } else {
            String dateSplit2[] = dateSplit1[1].split(" +");
            if ((dateSplit2[1].equals("PM")) || (dateSplit2[1].equals(" PM"))) {
                return Integer.parseInt(dateSplit1[0]) % 12 + 12;
            } else {
                return Integer.parseInt(dateSplit1[0]) % 12;
            }
        }
    }

    /**
     * Mirrors parseHour: "21:30" gives 30, and "9:05 PM" splits "05 PM" on the space and gives 5.
     */
    private Integer parseMinute(String date) {  // HH:mm or H:mm AM/PM
        String dateSplit1[] = date.split(":");
        if (date.length() < 6) {
            return Integer.parseInt(dateSplit1[1]);
        } else {
            String dateSplit2[] = dateSplit1[1].split(" ");
            return Integer.parseInt(dateSplit2[0]);
        }
    }

    /**
     * Rewrites the stored event for this day and shift with the template's current title, location
     * and times, built the same way as in insertEvent. If no row is updated, insertEvent creates a
     * new event, counts it, and overwrites the stored id.
     */
    private void updateEvent(Cursor c, String date, String shift) {
        String startDateFull = "";
        String endDateFull = "";
        String Title = "";
        String Location = "";
        String fullDay = "";
        long startMillis = 0, endMillis = 0;

        SharedPreferences settings = ManSync.this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // syncDates only calls this when the key exists, so the id is parsed from a stored value.
        String eventId = settings.getString(date.concat(" " + shift), "-1");

        startDateFull = c.getString(6);
        endDateFull = c.getString(7);
        Title = c.getString(2);
        Location = c.getString(4);
        fullDay = c.getString(5);
        String dateSplit[] = date.split("-");
        int yearDay = Integer.parseInt(dateSplit[0]);
        int monthDay = Integer.parseInt(dateSplit[1]);
        int calDay = Integer.parseInt(dateSplit[2]);

        Calendar cal = Calendar.getInstance();
        Calendar cal1 = Calendar.getInstance();

        if (fullDay.equals("1")) {
            cal.set(yearDay, monthDay - 1, calDay);
            cal1.set(yearDay, monthDay - 1, calDay + 1);
        } else {
            if (parseHour(startDateFull) == (parseHour(endDateFull))) {
                if ((parseMinute(startDateFull)) < (parseMinute(endDateFull))) {
                    // Set the start date
                    cal.set(yearDay, monthDay-1, calDay, parseHour(startDateFull), parseMinute(startDateFull));
                    // Now set the finish date
                    cal1.set(yearDay, monthDay-1, calDay, parseHour(endDateFull), parseMinute(endDateFull));
                } else {
                    // Set the start date
                    cal.set(yearDay, monthDay-1, calDay, parseHour(startDateFull), parseMinute(startDateFull));
                    // Now set the finish date
                    cal1.set(yearDay, monthDay-1, calDay + 1, parseHour(endDateFull), parseMinute(endDateFull));
                }
            } else if (parseHour(startDateFull) > (parseHour(endDateFull))) {
                // Set the start date
                cal.set(yearDay, monthDay-1, calDay, parseHour(startDateFull), parseMinute(startDateFull));
                // Now set the finish date
                cal1.set(yearDay, monthDay-1, calDay + 1, parseHour(endDateFull), parseMinute(endDateFull));
            } else {
                // Set the start date
                cal.set(yearDay, monthDay-1, calDay, parseHour(startDateFull), parseMinute(startDateFull));
                // Now set the finish date
                cal1.set(yearDay, monthDay-1, calDay, parseHour(endDateFull), parseMinute(endDateFull));
            }
        }

        TimeZone tz = TimeZone.getDefault();
        ContentValues values = new ContentValues();
// Get the content resolver object for your app
        ContentResolver cr = getContentResolver();

        //Shared preferences for storing event calendar ID

        String calId = settings.getString("calId", "-1");

        if (!calId.equals("-1")) {

            values.put(CalendarContract.Events.CALENDAR_ID, calId);
            values.put(CalendarContract.Events.TITLE, Title);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID().toString());
            values.put(CalendarContract.Events.EVENT_LOCATION, Location);
            values.put(CalendarContract.Events.DTSTART, String.valueOf(startMillis= cal.getTimeInMillis()) );
            values.put(CalendarContract.Events.DTEND, String.valueOf(endMillis= cal1.getTimeInMillis()) );
            if (fullDay.equals("1")) {
                values.put(CalendarContract.Events.ALL_DAY, 1);
            } else {
                values.put(CalendarContract.Events.ALL_DAY, 0);
            }

            Uri updateUri;
            // The event to change is addressed by appending the stored id to the calendar events
            // URI.
            updateUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), Long.parseLong(eventId));
            int rows = getContentResolver().update(updateUri, values, null, null);
            // An event deleted on the device is written anew
            if (rows > 0) successCount = successCount + 1;
            else insertEvent(c, date, shift);
        }

    }

    /**
     * Runs syncDates off the UI thread and sends the start and finish callbacks to the listener on
     * the UI thread.
     */
    class SyncTask extends AsyncTask {

        private final ActionCallback listener;

        public SyncTask(ActionCallback callback) {
            this.listener = callback;
        }


        /**
         * Re-parses the two date views and visits every day from start to end. For each day it
         * reads both stores and checks both stored ids, then inserts or updates only entries of
         * the selected shift. Any exception ends the loop, and the same result string is still
         * returned, so the finish toast shows whatever was counted so far.
         */
        protected String syncDates(String... params) {

            try {
                Cursor c1, c2, c;
                DateFormat df1 = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                // Locale.US keeps the "yyyy-MM-dd" text in ASCII digits, because it serves as both
                // the store lookup key and the preference key.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                Date start = df1.parse(fromDateView.getText().toString());
                Date end = df1.parse(toDateView.getText().toString());

                long st = start.getTime();
                long en = end.getTime();

                Calendar T1 = Calendar.getInstance();
                T1.setTime(start);

                Calendar T2 = Calendar.getInstance();
                T2.setTime(end);

                Date todate = T1.getTime();
                // The loop is inclusive: it stops only once T1 passes T2, so a three-day range
                // runs three times.
                while (T1.after(T2) != true) {
                    c1 = mDbHelper2.fetchByDate(df.format(todate));
                    c2 = mDbHelper3.fetchByDate(df.format(todate));

                    //Shared preferences for storing database entry Id
                    SharedPreferences settings = ManSync.this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    String eventId1, eventId2;

                    eventId1 = settings.getString(df.format(todate).concat(" 1"), "-1");
                    eventId2 = settings.getString(df.format(todate).concat(" 2"), "-1");

                    // The checks on a stored id are opposite, so each entry gets at most one
                    // insert or update per day.
                    if (c1 != null && eventId1.equals("-1") ) {
                        int idPrime = c1.getInt(0);
                        // The entry's "idTemplate" column selects the template row whose times and
                        // texts become the event.
                        c = mDbHelperT.fetchById(c1.getInt(c1.getColumnIndex("idTemplate")));
                        Log.d("=====d====", df.format(todate));
                        Log.d("=====name====", c.getString(2));
                        if (shift == 1) insertEvent(c, df.format(todate), "1");
                    }
                    if (c1 != null && !eventId1.equals("-1")) {
                        int idPrime = c1.getInt(0);
                        c = mDbHelperT.fetchById(c1.getInt(c1.getColumnIndex("idTemplate")));
                        Log.d("=====d====", df.format(todate));
                        Log.d("=====name====", c.getString(2));
                        if (shift == 1) updateEvent(c, df.format(todate), "1");
                    }
                    if (c2 != null && eventId2.equals("-1")) {
                        int idPrime = c2.getInt(0);
                        c = mDbHelperT.fetchById(c2.getInt(c2.getColumnIndex("idTemplate")));
                        Log.d("=====d====", df.format(todate));
                        Log.d("=====name====", c.getString(2));
                        if (shift == 2) insertEvent(c, df.format(todate), "2");
                    }
                    if (c2 != null && !eventId2.equals("-1") ) {
                        int idPrime = c2.getInt(0);
                        c = mDbHelperT.fetchById(c2.getInt(c2.getColumnIndex("idTemplate")));
                        Log.d("=====d====", df.format(todate));
                        Log.d("=====name====", c.getString(2));
                        if (shift == 2) updateEvent(c, df.format(todate), "2");
                    }


                    try {
                        // Pauses 100 ms per day, so a 30-day range takes at least three seconds.
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Calendar.add handles month and year rollover when stepping to the next day.
                    T1.add(Calendar.DATE, 1);
                    todate = T1.getTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "All Done!";
        }

        protected void reportResult(String result) {
            this.listener.onTaskFinished(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given an empty String array, so params is that array and the cast holds.
            return syncDates((String[]) params);
        }

        protected void onPostExecute(Object result) {
            reportResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            listener.onTaskStarted();
        }
    }

   /**
    * When a "pwd" preference is set, the screen finishes every time it pauses. The progress dialog
    * is dismissed and its reference cleared, so onTaskFinished then skips the dismiss.
    */
   public void onPause() {
       SharedPreferences settings = ManSync.this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
       String pwd = settings.getString("pwd", "");
       if (pwd.equals("")) {
       } else {
           finish();
       }
       super.onPause();
       if (mProgressDialog != null && mProgressDialog.isShowing())
           mProgressDialog.dismiss();
       mProgressDialog=null;
    }

    @Override
    public void onUserLeaveHint() {
        SharedPreferences settings = ManSync.this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwd = settings.getString("pwd", "");
        if (pwd.equals("")) {
        } else {
            finish();
        }
    }

}
