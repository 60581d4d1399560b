/*
 * Deletes device calendar events whose ids were earlier stored in SharedPreferences, for a chosen
 * date range and one of two modes. The user picks from and to dates through one shared
 * DatePickerDialog listener and selects mode 1 or 2. The reset button then validates the range and
 * starts DeleteTask. ActionTask wraps AsyncTask so that onTaskStarted runs before the background
 * loop and onTaskFinished after it, through the ActionCallback this activity implements. The loop
 * calls deleteEvent once per day, and deleteEvent updates successCount and errorCount, which
 * onTaskStarted zeroes and onTaskFinished shows in a toast.
 */
package de.pelvalia.roster;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ManDeleteSync extends EdgeToEdgeActivity implements ActionCallback {

    /**
     * Shown by onTaskStarted and set to null in onPause, so onTaskFinished must check it for null
     * before dismissing.
     */
    private ProgressDialog progressDialog;
    private TemplatesDbAdapter templateDb;
    /**
     * Opened in onCreate and closed in the list button handler; the delete loop itself does not
     * use these adapters.
     */
    private EventsDbAdapter2 shift1Db;
    private EventsDbAdapter shift2Db;
    public TextView fromDateView;
    public TextView toDateView;
    /**
     * One of the two flags is set each time a date dialog opens, telling the shared listener which
     * field receives the picked date.
     */
    public Boolean pickingFrom = false;
    public Boolean pickingTo = false;
    /**
     * Incremented by deleteEvent on the task's worker thread and reset by onTaskStarted; a day
     * with no stored event adds to neither counter.
     */
    public Integer successCount = 0;
    public Integer errorCount = 0;
    public Boolean pending = false;

    /**
     * Used as the mode suffix of the preference key that deleteEvent looks up. It starts at 1 and
     * is switched to 1 or 2 by the two mode buttons.
     */
    public Integer deleteMode = 1;

    @Override
    public void onTaskStarted() { lockOrientation();
        progressDialog = ProgressDialog.show(this, getString(R.string.operation_pending), "");
        successCount = 0;
        errorCount = 0;
    }

    @Override
    public void onPause() {
        // When a non-empty value is stored under pwd, leaving the screen finishes the activity
        // instead of keeping it in the back stack.
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if (!pref.getString("pwd", "" ).equals(""))
        {
            finish();
        }

        super.onPause();
        // Dismissing here keeps the dialog window from outliving the paused activity, and the null
        // tells onTaskFinished to skip it.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
    public void onUserLeaveHint() {
        // Same pwd check as onPause, run when the user leaves through Home or a similar action.
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if (!pref.getString("pwd", "" ).equals(""))
        {
            finish();
        }
    }

    @Override
    public void onTaskFinished(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        unlockOrientation();
        // The task's message is not shown; the toast reports the two counters, e.g. three deleted
        // events and one failed delete show 3 and 1.
        showToast(getString(R.string.toast_success_count) + ": " + successCount + "\n" + getString(R.string.toast_error_count) + ": " + errorCount);
    }

    private void lockOrientation(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
    private void unlockOrientation(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_entry_man_delete_sync);

        final View listContainer = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.container_entry_header, null);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(listContainer);

        templateDb = new TemplatesDbAdapter(this);
        templateDb.open();
        shift1Db = new EventsDbAdapter2(this);
        shift1Db.open();
        shift2Db = new EventsDbAdapter(this);
        shift2Db.open();

        Button listButton = (Button) findViewById(R.id.Button_list);
        listButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // CLEAR_TOP returns to an existing EntryCalendar instead of stacking another one,
                // and NO_HISTORY keeps the started activity out of the back stack.
                Intent i = new Intent(getApplicationContext(), EntryCalendar.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadein);
                templateDb.close();
                shift1Db.close();
                shift2Db.close();
            }
        });

        fromDateView = (TextView) findViewById(R.id.fromdate);
        toDateView = (TextView) findViewById(R.id.todate);

        Button resetButton = (Button) findViewById(R.id.Button_reset_generate);
        resetButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Uses the device's short date format, the same one the picker listener writes
                // into the fields, so parsing matches what was displayed.
                SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
                // These checks only warn. An empty field then makes parse throw ParseException,
                // which is caught below, so no task starts.
                if (fromDateView.getText().length() == 0) {
                    showToast(getString(R.string.enter_from_date));
                }
                if (toDateView.getText().length() == 0) {
                    showToast(getString(R.string.enter_to_date));
                }
                try {
                    Date fromDate;
                    Date toDate;
                    fromDate = formatter.parse(fromDateView.getText().toString());
                    toDate = formatter.parse(toDateView.getText().toString());
                    // Rejects a range whose end is before its start. Equal text is accepted, so a
                    // single day can be deleted even though after() is false for equal dates.
                    if(fromDate == null || toDate == null || (!toDate.after(fromDate) && !fromDateView.getText().toString().equals(toDateView.getText().toString())))
                    {
                        showToast(getString(R.string.from) + " < " + getString(R.string.to));
                    }
                    else {

                        // Each press creates a new task because an AsyncTask instance can be
                        // executed only once.
                        new DeleteTask(ManDeleteSync.this).execute();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        final TextView buttonFirst = (TextView) findViewById(R.id.Button_first);
        final TextView buttonSecond = (TextView) findViewById(R.id.Button_second);

        // The selected mode is shown in red and the other one in light gray.
        buttonFirst.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonFirst.setBackgroundColor(Color.RED);
                buttonSecond.setBackgroundColor(Color.LTGRAY);
                deleteMode = 1;
            }
        });
        buttonSecond.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonFirst.setBackgroundColor(Color.LTGRAY);
                buttonSecond.setBackgroundColor(Color.RED);
                deleteMode = 2;
            }
        });

        // Shared by both date fields, so each dialog opens on the last picked date, or on today
        // before any pick.
        final GregorianCalendar calendar = (GregorianCalendar) Calendar
                .getInstance();

        final OnDateSetListener listener = new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                // Only year, month and day are overwritten; the time of day left from getInstance
                // does not appear in the short date format.
                String date = formatter.format(calendar.getTime());
                if (pickingFrom)
                    fromDateView.setText(date + "");
                if (pickingTo)
                    toDateView.setText(date + "");
            }
        };

        fromDateView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Sets the default locale to the first configured locale before the dialog is
                // built.
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                DatePickerDialog dialog = new DatePickerDialog(
                        ManDeleteSync.this, listener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                dialog.show();
                // Set after show() but before the user can pick a date, so the listener sees the
                // right flag when onDateSet runs.
                pickingTo = false;
                pickingFrom = true;
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                DatePickerDialog dialog = new DatePickerDialog(
                        ManDeleteSync.this, listener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                dialog.show();
                pickingTo = true;
                pickingFrom = false;
            }
        });
    }

    /**
     * Forwards the AsyncTask lifecycle to an ActionCallback. onPreExecute and onPostExecute run on
     * the UI thread, so both callbacks may touch views while doInBackground runs elsewhere.
     */
    private static abstract class ActionTask extends AsyncTask<String, Integer, String> {
        private final ActionCallback listener;
        public ActionTask(ActionCallback listener) {
            this.listener = listener;
        }
        @Override
        protected void onPreExecute() {
            listener.onTaskStarted();
        }
        @Override
        protected void onPostExecute(final String result) {
            deliverResult(result);
        }
        /**
         * Passes the string returned by doInBackground on to onTaskFinished.
         */
        protected void deliverResult(String result) {
            listener.onTaskFinished(result);
        }
    }

    /**
     * Looks up the event id stored under the day as yyyy-MM-dd, a space and the mode, so mode 2
     * gives a key ending in " 2". The default -1 means no id is stored, and then nothing is
     * deleted or counted.
     */
    private void deleteEvent(String date, String mod) {

        SharedPreferences sharedPref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Stored calendar event id for this date and mode
        String storedId = sharedPref.getString(date + " " + mod, "-1");

        if (!storedId.equals("-1")) {
            // delete event
            Uri deleteUri;
            long eventId = Long.parseLong(storedId);
            // Appends the parsed id as the last path segment of the calendar provider's events
            // URI, which addresses that single event row.
            deleteUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), eventId);
            int rows = getContentResolver().delete(deleteUri, null, null);
            // The key is removed whether or not a row was deleted, so a failed delete is counted
            // once and not retried on a later run.
            sharedPref.edit().remove(date + " " + mod).apply();
            // Check if the deletion was successful
            if (rows > 0){
                successCount++;
            }
            else{
                errorCount++;
            }

        }
    }

    class DeleteTask extends ActionTask {

        public DeleteTask(ActionCallback listener) {
            super(listener);
        }

        /**
         * Re-parses both fields with the device format and advances cal one day at a time from the
         * start date through the end date. Any exception, such as an unparsable field, is printed
         * and ends the loop, and the fixed message is returned either way.
         */
        protected String deleteRange(String... params) {
            try {
                SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
                SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                String selectedRangeStart = fromDateView.getText().toString();
                String selectedRangeEnd = toDateView.getText().toString();
                Date fromdate = formatter.parse(selectedRangeStart);
                Date todate = formatter.parse(selectedRangeEnd);

                long start = fromdate.getTime();
                long end = todate.getTime();
                Calendar cal = Calendar.getInstance();
                cal.setTime(fromdate);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(todate);

                // Runs while cal is not after the end date, so the end day is included; equal from
                // and to dates give exactly one pass.
                for (int x = 0; cal.getTime().after(cal2.getTime()) == false; x++) {

                    Date rangeDate = cal.getTime();
                    // Keys use a fixed US yyyy-MM-dd format, independent of the display format of
                    // the fields.
                    String sRangeDate = formatter2.format(rangeDate);

                    // Delete
                    if (deleteMode == 1) {
                        deleteEvent(sRangeDate,"1");
                    }
                    if (deleteMode == 2) {
                        deleteEvent(sRangeDate,"2");
                    }
                    try {
                        // 100ms
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "All Done!";
        }

        @Override
        protected String doInBackground(String... params) {
            return deleteRange(params);
        }
    }
}
