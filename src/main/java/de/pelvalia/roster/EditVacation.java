/*
 * Lets the user edit an existing vacation: it loads the vacation row into the form, lets the user
 * pick dates and a colour, and on save rewrites the vacation row and one day row per date in the
 * range. When the autoSync preference is 1, each day is also mirrored as an all-day event in the
 * device calendar. The MyPreferences store is state shared by all methods: calId names the target
 * calendar, autoSync switches syncing, pwd triggers finishing on pause, and keys of the form
 * yyyy-MM-dd plus " U" map each day to its calendar event id. Saving runs in SaveVacationTask and
 * deleting runs on a plain thread. Both end by starting the Vacations list and closing the three
 * adapters that onCreate opened.
 */
package de.pelvalia.roster;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
import static android.content.Intent.FLAG_ACTIVITY_NO_HISTORY;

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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements ActionCallback so SaveVacationTask can call back into it, with onTaskStarted before
 * the background save and onTaskFinished after it, both on the UI thread.
 */
public class EditVacation extends EdgeToEdgeActivity implements
        ActionCallback {
    /**
     * Shared by the save path and the delete path; onPause dismisses and clears it, so later code
     * that dismisses it checks for null first.
     */
    private ProgressDialog progressDialog;

    /**
     * All three adapters are opened in onCreate and closed by the paths that leave for the
     * vacation list or the colour chooser; the save task and the delete thread also use them off
     * the UI thread.
     */
    private ExtraTable vacationDao;
    private VacationEventsDbAdapter dayEntryDao;
    private TemplatesDbAdapter templateDao;

    // Referenzen zu den Textfeldern
    public TextView fromDateView;
    public TextView toDateView;
    /**
     * The last tapped date field sets one of these to true and the other to false; the shared date
     * listener uses them to decide which field receives the picked date.
     */
    public Boolean fromDateSelected = false;
    public Boolean toDateSelected = false;

    private String statusText = "";
    /**
     * Read from the _id intent extra with 0 as the default, so after onCreate it holds a number;
     * saveDays only writes when it is above 0.
     */
    public Long vacationId;

    private int dayCount = 0;


    private int lastColor = 0;

    // add a calendar event for the vacation event
    private void addCalendarEvent(String Name, String location, String date, String partOfDay) {
        // A null location is stored as an empty string. The date must be in yyyy-MM-dd form,
        // because split on dashes yields year, month and day; a string without two dashes throws
        // before anything is inserted.
        if (location == null) {
            location = "";
        }
        String[] dateEl = date.split("-");
        int jahr = Integer.parseInt(dateEl[0]);
        int monat = Integer.parseInt(dateEl[1]);
        int tag = Integer.parseInt(dateEl[2]);

        Calendar beginTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar endTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months are zero-based, so month 5 from the string becomes 4 here. An all-day
        // event runs from midnight UTC of its day to midnight UTC of the next day.
        beginTime.clear();
        endTime.clear();
        beginTime.set(jahr, monat - 1, tag);
        endTime.set(jahr, monat - 1, tag + 1);
        long begin = beginTime.getTimeInMillis();
        long end = endTime.getTimeInMillis();

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String calId = prefs.getString("calId", "-1");
        TimeZone timeZone = TimeZone.getDefault();
        String key = " " + partOfDay;

        // A calId of -1 means no target calendar is configured; in that case nothing is inserted
        // and no key is stored.
        if (!calId.equals("-1")) {
            values.put(Events.CALENDAR_ID, calId);
            values.put(Events.TITLE, Name);
            values.put(Events.EVENT_TIMEZONE, timeZone.getID().toString());
            values.put(Events.EVENT_LOCATION, location);
            values.put(Events.DTSTART, String.valueOf(begin));
            values.put(Events.DTEND, String.valueOf(end));
            values.put(Events.ALL_DAY, 1);  // 0 for false, 1 for true

            Uri uri = cr.insert(Events.CONTENT_URI, values);

            // The last path segment of the returned content URI is the new event id. It is saved
            // under the date, a space and partOfDay, such as the day string followed by " U",
            // which is the key that removeCalendarEvent and updateCalendarEvent look up later.
            long eventID = Long.parseLong(uri.getLastPathSegment());

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(date + key, String.valueOf(eventID));
            editor.apply();
        }
    }

    /**
     * Keeps the current orientation, so a rotation does not recreate the activity while the save
     * runs.
     */
    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }


    /**
     * Looks up the event id that addCalendarEvent stored for this date and part of day; without a
     * stored id nothing happens. Otherwise it deletes that event from the calendar provider's
     * events table and drops the key, so a later save for the same day adds a fresh event instead
     * of updating the deleted one.
     */
    private void removeCalendarEvent(String date, String partOfDay) {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String key = date + " " + partOfDay;
        String defaultValue = "-1";
        String eventID = prefs.getString(key, defaultValue);

        if (!eventID.equals("-1")) {
            String AUTHORITY = "com.android.calendar";
            Uri eventsUri = Uri.parse("content://" + AUTHORITY + "/events");
            Uri uri = ContentUris.withAppendedId(eventsUri, Long.parseLong(eventID));
            getContentResolver().delete(uri, null, null);
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Parses both fields with the device's short date format, which is the same format the date
     * picker writes into them. The save starts only when the end date is after the start date or
     * the two texts are identical, so a one-day vacation passes. If either text does not parse,
     * the ParseException is printed and nothing is saved.
     */
    private void validateAndSave() {
        SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat
                .getDateFormat(getApplicationContext());

        try {

            Date datefrom = dateFormat.parse(fromDateView
                    .getText().toString());
            Date dateto = dateFormat.parse(toDateView
                    .getText().toString());

            // With the start on the 5th and the end on the 3rd of the same month, after() is false
            // and the texts differ, so the toast branch runs and no task is started.
            if (datefrom != null && dateto != null
                    && (dateto.after(datefrom) || fromDateView.getText()
                    .toString().equals(toDateView.getText().toString()))) {
                SaveVacationTask task = new SaveVacationTask(this);
                // The work runs in SaveVacationTask. onPreExecute locks the orientation and shows
                // the progress dialog through onTaskStarted.
                task.execute(new String[0]);
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.abort_due)
                                + " < "+ getString(R.string.from), Toast.LENGTH_SHORT).show();
            }

        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Hands orientation control back to the system once the save has finished.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // update a calendar event after modification of the vacation event
    private void updateCalendarEvent(String Name, String location, String date, String partOfDay) {
        // Rebuilds the same UTC all-day span as addCalendarEvent and writes all event fields over
        // the event stored under the date, a space and partOfDay. saveDays calls it only when that
        // key exists, and nothing is written when calId is -1.
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String key = date + " " + partOfDay;
        String defaultValue = "-1";
        String eventID = prefs.getString(key, defaultValue);
        String[] dateEl = date.split("-");
        int jahr = Integer.parseInt(dateEl[0]);
        int monat = Integer.parseInt(dateEl[1]);
        int tag = Integer.parseInt(dateEl[2]);

        Calendar beginTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar endTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        beginTime.clear();
        endTime.clear();
        beginTime.set(jahr, monat - 1, tag);
        endTime.set(jahr, monat - 1, tag + 1);
        long start = beginTime.getTimeInMillis();
        long end = endTime.getTimeInMillis();

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        String calId = prefs.getString("calId", defaultValue);
        TimeZone timeZone = TimeZone.getDefault();

        if (!calId.equals("-1")) {
            values.put(Events.CALENDAR_ID, calId);
            values.put(Events.TITLE, Name);
            values.put(Events.EVENT_TIMEZONE, timeZone.getID().toString());
            values.put(Events.EVENT_LOCATION, location);
            values.put(Events.DTSTART, String.valueOf(start));
            values.put(Events.DTEND, String.valueOf(end));
            values.put(Events.ALL_DAY, 1);  // 0 for false, 1 for true

            String AUTHORITY = "com.android.calendar";
            Uri eventsUri = Uri.parse("content://" + AUTHORITY + "/events");
            Uri uri = ContentUris.withAppendedId(eventsUri, Long.parseLong(eventID));

            getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * The picker opens on the button's current background colour. The cast needs that background
     * to be a ColorDrawable, which onCreate ensures by calling setBackgroundColor. A chosen colour
     * only repaints the button, and saveDays reads it back from there when saving.
     */
    void showColorPicker(boolean alpha) {
        final Button btn = findViewById(R.id.buttonColor);
        ColorDrawable buttonColor = (ColorDrawable) btn.getBackground();
        ColorPickerDialog dialog = new ColorPickerDialog(EditVacation.this, buttonColor.getColor(), alpha, new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
                btn.setBackgroundColor(color);

            }

            @Override
            public void onCancelled(ColorPickerDialog dialog) {
                // Cancelling the picker hands off to ChooseColorVacationEdit, but only when at
                // least one template or vacation row exists; otherwise a warning toast is shown
                // and the user stays here. The current name, location and date texts and the id
                // travel as extras under the names onCreate reads back, so the form survives the
                // round trip.
                dialog.dialog.dismiss();
                Cursor templateCursor = templateDao.fetchAll();
                Cursor vacationCursor = vacationDao.fetchAll();

                if (templateCursor.getCount() <= 0 && vacationCursor.getCount() <= 0) {
                    Toast.makeText(getApplicationContext(), R.string.select_holidays_warning, Toast.LENGTH_SHORT).show();
                } else {
                    final TextView etName = findViewById(R.id.editName);
                    final TextView etLocation = findViewById(R.id.editLocation);
                    // Call new activity
                    Intent intent = new Intent(getApplicationContext(), ChooseColorVacationEdit.class);
                    intent.putExtra("name", etName.getText().toString());
                    intent.putExtra("location", etLocation.getText().toString());
                    intent.putExtra("von", fromDateView.getText().toString());
                    intent.putExtra("bis", toDateView.getText().toString());
                    intent.putExtra("_id", vacationId);
                    intent.addFlags(FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    vacationDao.close();
                    dayEntryDao.close();
                    templateDao.close();
                }
            }
        });
        // Touching outside the dialog does not close it, so it ends only through a colour choice
        // or the cancel callback.
        dialog.dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Shows a progress dialog and deletes on a separate thread. Every day row whose idVacation
     * matches this vacation is deleted, with its calendar event removed first when autoSync is 1,
     * and then the vacation row itself is deleted. Any exception is swallowed, and the dialog is
     * dismissed in both cases.
     */
    public void deleteVacation() {
        progressDialog = ProgressDialog.show(this,
                getString(R.string.deleting), "");
        Thread t = new Thread() {

            @Override
            public void run() {
                Cursor dayEntries;
                try {
                    dayEntries = dayEntryDao.fetchAll();

                    SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    String defaultValue = "-1";
                    String autoSync = prefs.getString("autoSync", defaultValue);


                    // The cursor holds the day rows of every vacation, so the loop filters them by
                    // idVacation and reads each column by name.
                    dayEntries.moveToFirst();
                    while (!dayEntries.isAfterLast()) {

                        if (dayEntries.getInt(dayEntries.getColumnIndex("idVacation")) == vacationId) {
                            if (autoSync.equals("1")) {
                                removeCalendarEvent(dayEntries.getString(dayEntries.getColumnIndex("date")), "U");
                            }
                            dayEntryDao.deleteVacationEvent(dayEntries.getInt(dayEntries.getColumnIndex("_id")));
                        }
                        dayEntries.moveToNext();
                    }
                    // After the loop the cursor is past its end, so the vacation row is deleted
                    // only after all of its day rows are gone.
                    if (dayEntries.isAfterLast()) {
                        vacationDao.deleteVacation(vacationId);

                        Intent intent = new Intent(getApplicationContext(), Vacations.class);
                        intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        overridePendingTransition(R.anim.trans_left_out, R.anim.trans_left_in);

                        vacationDao.close();
                        dayEntryDao.close();
                        templateDao.close();
                    }
                } catch (Exception ignored) {
                }
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        };
        t.start();
    }


    @Override
    public void onTaskStarted() {
        // Locking the orientation keeps a rotation from recreating the activity while the save
        // task still uses its views. onTaskFinished unlocks it again.
        lockOrientation();
        // The dialog is kept in the field so that onTaskFinished and onPause can dismiss it.
        progressDialog = ProgressDialog.show(this,
                getString(R.string.deleting), "");
    }

    /**
     * Builds the form: opens the three adapters, loads the row for the _id extra into the fields,
     * and wires up the back button, the colour button and both date fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_vacation);
        // The fragment is added only on a first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ContentFragment()).commit();
        }

        vacationId = getIntent().getLongExtra("_id", 0);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.custom_title, null);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(v);

        vacationDao = new ExtraTable(this);
        vacationDao.open();
        dayEntryDao = new VacationEventsDbAdapter(this);
        dayEntryDao.open();
        templateDao = new TemplatesDbAdapter(this);
        templateDao.open();

        // The back button returns to the vacation list and closes vacationDao and templateDao.
        final Button switchViewButton = findViewById(R.id.Back);
        switchViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Vacations.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_out, R.anim.trans_left_in);
                vacationDao.close();
                templateDao.close();
            }
        });

        final Button btn = findViewById(R.id.buttonColor);
        fromDateView = findViewById(R.id.editDateFrom);
        toDateView = findViewById(R.id.editDateTo);
        final TextView etName = findViewById(R.id.editName);
        final TextView etLocation = findViewById(R.id.editLocation);
        Integer colorInt = 0;

        if (vacationId != null) {
            // startManagingCursor ties the cursor to the activity's lifecycle, and
            // getColumnIndexOrThrow makes a missing column throw instead of returning -1.
            Cursor dayEntry = vacationDao.fetchById(vacationId);
            startManagingCursor(dayEntry);

            String dayEntryName =
                    dayEntry.getString(
                            dayEntry.getColumnIndexOrThrow("name"));
            ;
            etName.setText(dayEntryName);

            String dayEntryLocation =
                    dayEntry.getString(
                            dayEntry.getColumnIndexOrThrow("location"));
            ;
            etLocation.setText(dayEntryLocation);

            String dayEntryDateFrom =
                    dayEntry.getString(
                            dayEntry.getColumnIndexOrThrow("von"));
            fromDateView.setText(dayEntryDateFrom);

            String dayEntryDateTo =
                    dayEntry.getString(
                            dayEntry.getColumnIndexOrThrow("bis"));
            toDateView.setText(dayEntryDateTo);
            // The stored colour becomes the fallback for the color extra below.
            colorInt = dayEntry.getInt(dayEntry.getColumnIndexOrThrow("color"));
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(false);
            }
        });
        Intent in = getIntent();
        // Extras override the loaded row. When the colour chooser starts this screen again, the
        // name, location, dates and colour come back as extras, and each extra that is present
        // replaces the value just read from the database. A missing string extra leaves the loaded
        // value, and a missing colour falls back to the stored one.
        btn.setBackgroundColor(in.getIntExtra("color", colorInt));
        vacationId = in.getLongExtra("_id", 0);

        if (in.getStringExtra(("name")) != null) {
            etName.setText(in.getStringExtra(("name")));
        }
        if (in.getStringExtra(("location")) != null) {
            etLocation.setText(in.getStringExtra(("location")));
        }
        if (in.getStringExtra(("von")) != null) {
            fromDateView.setText(in.getStringExtra(("von")));
        }
        if (in.getStringExtra(("bis")) != null) {
            toDateView.setText(in.getStringExtra(("bis")));
        }

        // One calendar object is shared by both date fields and each picked date is written into
        // it, so the next picker opens on the last chosen date rather than on today.
        final GregorianCalendar calender = (GregorianCalendar) Calendar
                .getInstance();

        // Listener wird erzeugt
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                java.text.DateFormat df = android.text.format.DateFormat
                        .getDateFormat(getApplicationContext());
                // Datum wird manipuliert
                calender.set(Calendar.YEAR, year);
                calender.set(Calendar.MONTH, monthOfYear);
                calender.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Der EditText wird geupdated
                String date = ((SimpleDateFormat) df).format(calender.getTime());

                if (fromDateSelected) {
                    fromDateView.setText("" + date);
                }
                if (toDateSelected) {
                    toDateView.setText("" + date);
                }
            }
        };

        /**
         *	Füllt den DatePicker mit aktuellem Datum und stellt den EditText ein
         */
        // Wenn auf das Feld geklickt wird
        fromDateView.setOnClickListener(new View.OnClickListener() {

            // Setting the flags after show() still works, because onDateSet only runs when the
            // user confirms a date, after this handler has returned.
            @Override
            public void onClick(View v) {
                // Locale einstellen
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                // den Listener übergeben, um das Datum abzufragen
                new DatePickerDialog(EditVacation.this, dateListener, calender
                        .get(Calendar.YEAR), calender.get(Calendar.MONTH), calender
                        .get(Calendar.DAY_OF_MONTH)
                ).show();
                toDateSelected = false;
                fromDateSelected = true;
            }
        });

        // Wenn auf das Feld geklickt wird
        toDateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                // den Listener übergeben, um das Datum abzufragen
                new DatePickerDialog(EditVacation.this, dateListener, calender
                        .get(Calendar.YEAR), calender.get(Calendar.MONTH), calender
                        .get(Calendar.DAY_OF_MONTH)
                ).show();
                toDateSelected = true;
                fromDateSelected = false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_vacation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.save: {
                TextView etName = findViewById(R.id.editName);

                // Saving needs a name and both date texts. With a name but a missing date, one
                // toast is shown per missing date, so both can appear; without a name, only the
                // name warning is shown.
                if (etName.getText().length() > 0
                        && !etName.equals("") && toDateView.getText().length() > 0
                        && fromDateView.getText().length() > 0) {

                    validateAndSave();
                } else if (etName.getText().length() != 0 && !etName.equals("")) {
                    if (fromDateView.getText().length() == 0) {
                        Toast.makeText(this, getString(R.string.from_warning),
                                Toast.LENGTH_SHORT).show();
                    }
                    if (toDateView.getText().length() == 0) {
                        Toast.makeText(this, getString(R.string.until_warning),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.name_warning),
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.delete: {
                deleteVacation();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String defaultValue = "";
        String pwd = prefs.getString("pwd", defaultValue);
        // When a non-empty pwd preference exists, the activity finishes as soon as it is paused,
        // so it cannot be resumed from the background.
        if (!pwd.equals("")) {
            finish();
        }
        super.onPause();
        // The progress dialog is dismissed and the field cleared before the window goes away, and
        // the null checks elsewhere rely on this.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onUserLeaveHint() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String defaultValue = "";
        String pwd = prefs.getString("pwd", defaultValue);
        // Applies the same pwd check when the user chooses to leave, for example with the home
        // key, which Android reports just before onPause.
        if (!pwd.equals("")) {
            finish();
        }
    }

    /**
     * Called from onPostExecute on the UI thread once saving is done; the text is not used. It
     * closes the adapters and releases the orientation lock set in onTaskStarted.
     */
    @Override
    public void onTaskFinished(String text) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing Vacations instance in the task and
        // finishes the activities above it, this one included.
        Intent intent = new Intent(getApplicationContext(), Vacations.class);
        intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        overridePendingTransition(R.anim.trans_left_out, R.anim.trans_left_in);
        vacationDao.close();
        dayEntryDao.close();
        templateDao.close();
        unlockOrientation();
    }


    /**
     * Supplies the form's content, which onCreate places into R.id.container.
     */
    public static class ContentFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_edit_vacation, container, false);
            return root;
        }
    }

    /**
     * A raw AsyncTask. onPreExecute and onPostExecute run on the UI thread and call the listener,
     * while doInBackground runs saveDays on a worker thread. saveDays returns its text even after
     * an exception, so onTaskFinished runs every time and the screen returns to the list.
     */
    class SaveVacationTask extends AsyncTask {
        private final ActionCallback listener;

        public SaveVacationTask(ActionCallback listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            listener.onTaskStarted();
        }

        @Override
        protected void onPostExecute(Object result) {
            String text = (String) result;
            reportResult(text);
        }

        protected void reportResult(String result) {
            listener.onTaskFinished(result);
        }

        /**
         * Reads the form's views and parses both dates with the device's short date format, as
         * validateAndSave did. The vacation row is updated first, and the day rows are rewritten
         * and the calendar synced only when that update reports success.
         */
        protected String saveDays(String... params) {
            try {
                java.text.DateFormat df = android.text.format.DateFormat
                        .getDateFormat(getApplicationContext());
                // Day rows and preference keys use yyyy-MM-dd. Its fixed width and zero padding
                // make string order match date order, which the range check below relies on.
                SimpleDateFormat curFormater = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.US);

                Date dateFrom = ((SimpleDateFormat) df)
                        .parse(fromDateView.getText().toString());
                Date dateTo = ((SimpleDateFormat) df)
                        .parse(toDateView.getText().toString());

                Button btn = findViewById(R.id.buttonColor);
                TextView name = findViewById(R.id.editName);
                TextView location = findViewById(R.id.editLocation);
                ColorDrawable colorDrawable = (ColorDrawable) btn.getBackground();
                Calendar begin = Calendar.getInstance();
                begin.setTime(dateFrom);
                Calendar ende = Calendar.getInstance();
                ende.setTime(dateTo);
                boolean updated = false;
                SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                String defaultValue = "-1";
                String autoSync = prefs.getString("autoSync", defaultValue);

                // Only a vacation with a positive id is updated; with id 0 nothing is written and
                // the result stays false.
                if (vacationId > 0) {
                    if (vacationId != null) {
                        updated = vacationDao.updateVacation(vacationId, name.getText().toString(), colorDrawable.getColor(), location.getText().toString(), fromDateView.getText().toString(), toDateView.getText().toString());
                    }
                }

                if (updated) {
                    Integer idOfVacation = vacationId.intValue();
                    if (vacationId > 0) {
                        Cursor dayEntries;
                        // Every day row of this vacation is deleted, not only those outside the
                        // new range, because the loop below inserts the whole range again.
                        dayEntries = dayEntryDao.fetchAll();

                        dayEntries.moveToFirst();
                        while (!dayEntries.isAfterLast()) {
                            if (dayEntries.getInt(dayEntries.getColumnIndex("idVacation")) == vacationId) {
                                // A day dropped from the range loses its calendar event; the kept
                                // days' events are updated below.
                                String day = dayEntries.getString(dayEntries.getColumnIndex("date"));
                                if (autoSync.equals("1") && (day.compareTo(curFormater.format(dateFrom)) < 0 || day.compareTo(curFormater.format(dateTo)) > 0)) {
                                    removeCalendarEvent(day, "U");
                                }
                                dayEntryDao.deleteVacationEvent(dayEntries.getInt(dayEntries.getColumnIndex("_id")));
                            }
                            dayEntries.moveToNext();
                        }
                        if (dayEntries.isAfterLast()) {
                            // Walks one day at a time from begin through ende inclusive, so a
                            // range from the 30th of one month to the 2nd of the next yields three
                            // day rows. When autoSync is 1, each day's event is updated if its key
                            // exists and added otherwise.
                            Date datum = begin.getTime();

                            while (!begin.after(ende)) {
                                String selectedValue = curFormater.format(datum);
                                Integer monthOfDay = begin.get(Calendar.MONTH) + 1;
                                Integer month = monthOfDay;
                                Integer year = begin.get(Calendar.YEAR);
                                String zeroMonthOfYear = monthOfDay.toString();
                                String key = " U";
                                String defaultEventId = "-1";
                                String eventID = prefs.getString(selectedValue + key, defaultEventId);

                                // The month is stored as two digits: month 4 becomes 04 and month
                                // 11 stays 11.
                                if (monthOfDay < 10) {
                                    zeroMonthOfYear = String.format("0%d", month);
                                }
                                if (autoSync.equals("1") && !eventID.equals("-1")) {
                                    updateCalendarEvent(name.getText().toString(), location.getText().toString(), selectedValue, "U");
                                }
                                if (autoSync.equals("1") && eventID.equals("-1")) {
                                    addCalendarEvent(name.getText().toString(), location.getText().toString(), selectedValue, "U");
                                }
                                dayEntryDao.insertVacationEvent(idOfVacation, selectedValue, zeroMonthOfYear, year.toString());
                                // Adding one day through Calendar rolls over month and year
                                // boundaries, and datum is refreshed so the next day's string is
                                // formatted from it.
                                begin.add(Calendar.DATE, 1);
                                datum = begin.getTime();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "All Done!";
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The arguments are cast to String[] to match the varargs of saveDays, which does not
            // read them.
            return saveDays((String[]) params);
        }
    }
}
