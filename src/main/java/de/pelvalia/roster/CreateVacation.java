/*
 * Lets the user enter a vacation's name, location, color and start and end dates, then saves it as
 * one ExtraTable row plus one VacationEventsDbAdapter row for each day from start to end
 * inclusive. The save menu item checks that the fields are filled, validateAndSync checks that the
 * end is not before the start, and VacationSyncTask does the inserts off the main thread,
 * optionally adding one all-day calendar event per day through addEvent. The task reports back
 * through ActionCallback: onTaskStarted locks orientation and shows a progress dialog, and
 * onTaskFinished dismisses it, returns to Vacations, closes the adapters and unlocks orientation.
 * When the color picker is cancelled, the form values travel as intent extras to
 * ChooseColorVacation, and onCreate reads the same keys to prefill the form. Settings come from
 * the "MyPreferences" shared preferences under calId, autoSync and pwd.
 */
package de.pelvalia.roster;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CreateVacation extends EdgeToEdgeActivity implements ActionCallback {
    /**
     * Receives one row per vacation day, each carrying the id that mDbextra.insert returned for
     * the vacation.
     */
    private VacationEventsDbAdapter mDbEvents;
    /**
     * Queried only in onCancelled, where a non-empty result lets ChooseColorVacation open.
     */
    private TemplatesDbAdapter mDbHelper;
    public TextView startDateView;
    public TextView endDateView;

    /**
     * These tell the shared date listener which field to fill; each field's click handler sets its
     * own flag true and the other false.
     */
    public Boolean startPicked = false;
    public Boolean endPicked = false;
    /**
     * Receives the vacation row itself, and its insert result decides whether any per-day rows are
     * written.
     */
    private ExtraTable mDbextra;
    private String mindex = "";
    private int mindex1 = 0;
    private int mlength = 0;
    /**
     * Non-null only between onTaskStarted and the next onPause; onTaskFinished dismisses it if it
     * is still set.
     */
    private ProgressDialog progressDialog;

    // Inserts an all-day event into the configured calendar and stores its event id under "<date> <suffix>".
    private void addEvent(String name, String location, String von, String startU) {
        if (location == null) {
            location = "";
        }
        // von must be in "yyyy-MM-dd" form, which the sync task produces; the split gives year,
        // month and day strings, and a month such as "03" parses to 3.
        String[] split = von.split("-");
        Integer year = Integer.valueOf(Integer.parseInt(split[0]));
        int month = Integer.parseInt(split[1]);
        Integer day = Integer.valueOf(Integer.parseInt(split[2]));
        // An all-day event runs from midnight UTC of its day to midnight UTC of the next day.
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar instance2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        instance.clear();
        instance2.clear();
        // Calendar months start at 0, hence month - 1. The day after the last of a month, such as
        // day 31 + 1 in a 31-day month, rolls over to day 1 of the next month because Calendar is
        // lenient by default.
        instance.set(year.intValue(), month - 1, day.intValue());
        instance2.set(year.intValue(), month - 1, day.intValue() + 1);
        long timeInMillis = instance.getTimeInMillis();
        long timeInMillis2 = instance2.getTimeInMillis();
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = getContentResolver();
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String string = sharedPreferences.getString("calId", "-1");
        // "-1", the default, means no calendar id is stored; then no event is inserted and no
        // preference is written.
        if (!string.equals("-1")) {
            contentValues.put("calendar_id", string);
            contentValues.put("title", name);
            contentValues.put("eventTimezone", TimeZone.getDefault().getID().toString());
            contentValues.put("eventLocation", location);
            contentValues.put("dtstart", String.valueOf(timeInMillis));
            contentValues.put("dtend", String.valueOf(timeInMillis2));
            contentValues.put("allDay", 1);
            // The insert returns the new event's content Uri, whose last path segment is the event
            // id.
            long parseLong = Long.parseLong(contentResolver.insert(CalendarContract.Events.CONTENT_URI, contentValues).getLastPathSegment());
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // With startU "U" the key is the date, a space and "U", so the event id can be looked
            // up from the date and suffix.
            edit.putString(von.concat(" " + startU), String.valueOf(parseLong));
            edit.apply();
        }
    }

    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Runs the database and calendar inserts for the form's current values; the execute argument
     * array is not read.
     */
    class VacationSyncTask extends AsyncTask<String, Void, String> {
        private final ActionCallback listener;

        public VacationSyncTask(ActionCallback actionCallback) {
            this.listener = actionCallback;
        }

        @Override
        protected void onPreExecute() {
            // Called on the main thread before doInBackground, so the progress dialog and
            // orientation lock are in place before any insert.
            this.listener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... strArr) {
            try {
                // Both fields hold dates in the device's short date format, the same format
                // onDateSet writes, so this format parses them back; simpleDateFormat2 gives the
                // stored "yyyy-MM-dd" form, with Locale.US keeping ASCII digits.
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date startDate = simpleDateFormat.parse(startDateView.getText().toString());
                Date endDate = simpleDateFormat.parse(endDateView.getText().toString());
                Button button = findViewById(R.id.btnColorPicker);
                TextView textView = findViewById(R.id.etName);
                TextView textView2 = findViewById(R.id.etLocation);
                // The button background is the only place the chosen color is kept, so it is read
                // back from its ColorDrawable.
                ColorDrawable colorDrawable = (ColorDrawable) button.getBackground();
                Calendar instance = Calendar.getInstance();
                instance.setTime(startDate);
                Calendar instance2 = Calendar.getInstance();
                instance2.setTime(endDate);
                int addExtras = (int) mDbextra.insert(textView.getText().toString(), colorDrawable.getColor(), textView2.getText().toString(), startDateView.getText().toString(), endDateView.getText().toString());
                Integer vacationId = addExtras;
                String string = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("autoSync", "-1");
                // The insert result is the new row id; a value of 0 or less means nothing was
                // stored, and then no per-day rows follow.
                if (addExtras > 0) {
                    // One entry (and optionally one calendar event) per day of the vacation
                    while (true) {
                        Date time = instance.getTime();
                        // The check runs before the day is written, so the end day is included:
                        // equal start and end give one row, and a three-day span gives three.
                        if (instance.after(instance2)) {
                            break;
                        }
                        String dateString = simpleDateFormat2.format(time);
                        int i = instance.get(Calendar.MONTH) + 1;
                        Integer month = Integer.valueOf(i);
                        Integer year = Integer.valueOf(instance.get(Calendar.YEAR));
                        // Pads a single-digit month, so 3 becomes "03" while 11 stays "11".
                        String monthString = i < 10 ? String.format("0%d", month) : month.toString();
                        mDbEvents.insertVacationEvent(vacationId, dateString, monthString, year.toString());
                        // Only an autoSync value of "1" adds calendar events; the default "-1"
                        // does not.
                        if (string.equals("1")) {
                            CreateVacation.this.addEvent(textView.getText().toString(), textView2.getText().toString(), dateString, "U");
                        }
                        // Adding one DATE carries over month and year ends.
                        instance.add(Calendar.DATE, 1);
                    }
                }
                // The same string comes back on success and on exception, so onTaskFinished takes
                // the same path in both cases.
                return "All Done!";
            } catch (Exception e) {
                e.printStackTrace();
                return "All Done!";
            }
        }

        @Override
        protected void onPostExecute(String str) {
            // Runs on the main thread after the inserts, handing control back to the activity.
            this.listener.onTaskFinished(str);
        }
    }

    /**
     * Starts the sync task only when both fields parse and the end is after the start or the two
     * texts are equal; an end before the start shows a toast, and text that fails to parse only
     * prints the stack trace.
     */
    private void validateAndSync() {
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
        try {
            Date parse = simpleDateFormat.parse(startDateView.getText().toString());
            Date parse2 = simpleDateFormat.parse(endDateView.getText().toString());
            // Comparing the texts lets a one-day vacation pass, since after() is false for equal
            // dates.
            if (parse != null && parse2 != null && (parse2.after(parse) || startDateView.getText().toString().equals(endDateView.getText().toString()))) {
                new VacationSyncTask(this).execute(new String[0]);
                return;
            }
            Toast.makeText(this, getString(R.string.to) + " < " + getString(R.string.von), Toast.LENGTH_SHORT).show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Placeholder inflated into the container slot of nav_drawer.
     */
    public static class EmptyFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            return layoutInflater.inflate(R.layout.empty, viewGroup, false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.nav_drawer);
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // only when bundle is null keeps a single instance.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new EmptyFragment()).commit();
        }
        View inflate = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar, null);
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setCustomView(inflate);
        // Opened here for the life of the form; onTaskFinished closes all three, while the cancel
        // and ChooseColorVacation paths close mDbextra and mDbHelper.
        this.mDbextra = new ExtraTable(this);
        this.mDbextra.open();
        this.mDbEvents = new VacationEventsDbAdapter(this);
        this.mDbEvents.open();
        this.mDbHelper = new TemplatesDbAdapter(this);
        this.mDbHelper.open();
        ((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel returns to Vacations without saving; CLEAR_TOP reuses an existing
                // Vacations instance by removing the activities above it.
                Intent intent = new Intent(getApplicationContext(), Vacations.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_out, R.anim.slide_left_in);
                mDbextra.close();
                mDbHelper.close();
            }
        });
        final Button button = findViewById(R.id.btnColorPicker);
        startDateView = findViewById(R.id.von1);
        endDateView = findViewById(R.id.bis1);
        TextView textView = findViewById(R.id.etName);
        TextView textView2 = findViewById(R.id.etLocation);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showColorPicker(false);
            }
        });
        Intent intent = getIntent();
        // Each extra, when present, prefills its field, using the keys onCancelled puts into its
        // intent; without a color extra the button starts at the parsed default color.
        button.setBackgroundColor(intent.getIntExtra("color", Color.parseColor("#FF0000")));
        if (intent.getStringExtra("name") != null) {
            textView.setText(intent.getStringExtra("name"));
        }
        if (intent.getStringExtra("location") != null) {
            textView2.setText(intent.getStringExtra("location"));
        }
        if (intent.getStringExtra("von") != null) {
            startDateView.setText(intent.getStringExtra("von"));
        }
        if (intent.getStringExtra("bis") != null) {
            endDateView.setText(intent.getStringExtra("bis"));
        }
        // One calendar object is shared by both pickers. Either picker therefore
        // opens on the date chosen last in either field.
        final GregorianCalendar gregorianCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            // The picker's month is already zero-based, so it goes straight into Calendar.MONTH.
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
                gregorianCalendar.set(Calendar.YEAR, year);
                gregorianCalendar.set(Calendar.MONTH, month);
                gregorianCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String format = simpleDateFormat.format(gregorianCalendar.getTime());
                // The text goes to whichever field opened the dialog, as recorded by the two
                // flags.
                if (startPicked.booleanValue()) {
                    startDateView.setText("" + format);
                }
                if (endPicked.booleanValue()) {
                    endDateView.setText("" + format);
                }
            }
        };
        startDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Makes the configuration's first locale the default, so the dialog and
                // default-locale formatting match the app's resources.
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                new DatePickerDialog(CreateVacation.this, dateSetListener, gregorianCalendar.get(Calendar.YEAR), gregorianCalendar.get(Calendar.MONTH), gregorianCalendar.get(Calendar.DAY_OF_MONTH)).show();
                // Setting the flags after show() is enough, because the listener runs only once
                // the user confirms a date.
                endPicked = false;
                startPicked = true;
            }
        });
        endDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                new DatePickerDialog(CreateVacation.this, dateSetListener, gregorianCalendar.get(Calendar.YEAR), gregorianCalendar.get(Calendar.MONTH), gregorianCalendar.get(Calendar.DAY_OF_MONTH)).show();
                endPicked = true;
                startPicked = false;
            }
        });
    }

    /**
     * flag is passed unchanged to ColorPickerDialog, and the button's current color is the
     * dialog's start value.
     */
    void showColorPicker(boolean flag) {
        final Button button = findViewById(R.id.btnColorPicker);
        ColorPickerDialog pickerDialog = new ColorPickerDialog(this, ((ColorDrawable) button.getBackground()).getColor(), flag, new ColorPickerDialog.ColorPickerListener() {
            public void onColorSelected(ColorPickerDialog colorPickerDialog, int color) {
                // The new color lives only in the button background until the sync task reads it.
                button.setBackgroundColor(color);
            }

            public void onCancelled(ColorPickerDialog colorPickerDialog) {
                colorPickerDialog.dialog.dismiss();
                Cursor fetchAll = mDbHelper.fetchAll();
                Cursor extraCursor = mDbextra.fetchAll();
                // ChooseColorVacation opens only when templates or vacations already exist;
                // otherwise a toast reports that a vacation is needed.
                if (fetchAll.getCount() > 0 || extraCursor.getCount() > 0) {
                    TextView textView = findViewById(R.id.etName);
                    TextView textView2 = findViewById(R.id.etLocation);
                    Intent intent = new Intent(getApplicationContext(), ChooseColorVacation.class);
                    // The form values travel as extras under the keys onCreate reads, so the form
                    // can be refilled.
                    intent.putExtra("name", textView.getText().toString());
                    intent.putExtra("location", textView2.getText().toString());
                    intent.putExtra("von", startDateView.getText().toString());
                    intent.putExtra("bis", endDateView.getText().toString());
                    // NO_HISTORY keeps ChooseColorVacation off the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    mDbextra.close();
                    mDbHelper.close();
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.vacation_needed, Toast.LENGTH_SHORT).show();
            }
        });
        // Touches outside the dialog leave it open.
        pickerDialog.dialog.setCanceledOnTouchOutside(false);
        pickerDialog.show();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the save item is handled here; other items go to the superclass.
        if (menuItem.getItemId() != R.id.menu_save) {
            return super.onOptionsItemSelected(menuItem);
        }
        TextView textView = findViewById(R.id.etName);
        // Any empty field blocks the save; a missing name is reported alone, otherwise one toast
        // appears for each missing date.
        if (textView.getText().length() <= 0 || textView.equals("") || endDateView.getText().length() <= 0 || startDateView.getText().length() <= 0) {
            if (textView.getText().length() == 0 || textView.equals("")) {
                Toast.makeText(this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
            } else {
                if (startDateView.getText().length() == 0) {
                    Toast.makeText(this, getString(R.string.von_is_needed), Toast.LENGTH_SHORT).show();
                }
                if (endDateView.getText().length() == 0) {
                    Toast.makeText(this, getString(R.string.bis_is_needed), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            validateAndSync();
        }
        // Returning true marks the save item as handled, whether or not the save started.
        return true;
    }

    public void onPause() {
        // A non-empty "pwd" preference makes pausing finish the activity; super.onPause still runs
        // afterwards.
        if (!getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("pwd", "").equals("")) {
            finish();
        }
        super.onPause();
        // Dismissed here so the paused activity doesn't leak the dialog window. It is nulled so
        // that onTaskFinished skips it.
        ProgressDialog progressDialog2 = this.progressDialog;
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    public void onUserLeaveHint() {
        // Leaving through the home button finishes the activity under the same pwd condition as
        // onPause.
        if (!getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("pwd", "").equals("")) {
            finish();
        }
    }

    public void onTaskStarted() {
        // Orientation stays locked while the task runs, so a rotation doesn't recreate the
        // activity that the task holds as its listener. onTaskFinished unlocks it.
        lockOrientation();
        this.progressDialog = ProgressDialog.show(this, getString(R.string.calcdata), "");
    }

    public void onTaskFinished(String str) {
        // The dialog may already be null if onPause ran while the task was running.
        ProgressDialog progressDialog2 = this.progressDialog;
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }
        // Returns to Vacations with the same flags and animation as cancel.
        Intent intent = new Intent(getApplicationContext(), Vacations.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_left_in);
        // The adapters are closed after navigation starts, and the form does not read them again.
        this.mDbextra.close();
        this.mDbEvents.close();
        this.mDbHelper.close();
        unlockOrientation();
    }
}
