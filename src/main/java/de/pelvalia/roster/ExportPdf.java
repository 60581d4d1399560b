/*
 * An Android screen where the user picks either a date range or a calendar year, then exports the
 * stored roster data into a PDF and offers it to other apps through a share chooser. Two switches
 * decide which inputs are visible, and the go button checks them before starting one of two
 * background tasks. Both tasks open four database adapters into activity fields, read the chosen
 * dates from the two text views, write a file under the app's files directory, and close the
 * adapters again. Each task calls back through ActionCallback before and after its work, which
 * shows and then removes a progress dialog and locks and then frees the screen orientation. The
 * pickingStart and pickingEnd flags tell the shared date listener which view to fill.
 */
package de.pelvalia.roster;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own ActionCallback, so the tasks report back to this activity, which owns the
 * progress dialog and orientation state.
 */
public class ExportPdf extends EdgeToEdgeActivity implements ActionCallback {
    /**
     * Adapter fields are null until a task first runs. Each task assigns and opens new adapters
     * here, and both the task and the up button close whatever is stored.
     */
    private TemplatesDbAdapter templateDb;
    private EventsDbAdapter2 shiftDb;
    private EventsDbAdapter secondShiftDb;
    private NotesDbAdapter noteDb;
    /**
     * Set by onTaskStarted and dismissed by onTaskFinished. onPause also dismisses it and sets it
     * to null, so a later onTaskFinished skips the dismiss.
     */
    private ProgressDialog progressDialog;

    /**
     * Copies the whole stream into roster_year.pdf under a "roster" folder and returns that file.
     * It returns null if an IOException occurs. The input stream is closed only when the copy
     * succeeds.
     */
    private File saveToStorage(InputStream inputStream) {

        try {

            File pdf;

            // Shared external storage is checked first; when it is not mounted, the folder is
            // placed under the internal files directory instead.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                String dir = "roster";
                File folder = new File(getExternalFilesDir(null), dir);

                if(!folder.exists()) {

                    // mkdirs creates missing parent folders too. Its boolean result is ignored, so
                    // a failure only shows up later when the output stream is opened.
                    folder.mkdirs();
                }

                // The name is the literal text "roster_year.pdf", not the chosen year. Every year
                // export therefore writes to the same file and replaces the previous one.
                String fileName = "roster";
                fileName += "_";
                fileName += "year";
                fileName += ".pdf";

                pdf = new File(folder, fileName);
            }
            else {

                File folder = new File(getFilesDir(), "Android/data/org.example.roster/" + "roster");

                if(!folder.exists()) {

                    folder.mkdirs();
                }

                String fileName = "roster";
                fileName += "_";
                fileName += "year";
                fileName += ".pdf";

                pdf = new File(folder, fileName);

            }

            // Opening a FileOutputStream truncates any existing file at this path before writing
            // starts.
            OutputStream outputStream = new FileOutputStream(pdf);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and it can return fewer bytes than the buffer
            // holds. Only length bytes are written each time, so a 2500-byte asset is copied as
            // 1024, 1024 and 452 bytes.
            while ((length = inputStream.read(buffer)) != -1) {

                outputStream.write(buffer, 0, length);
            }

            inputStream.close();
            outputStream.flush();
            outputStream.close();

            return pdf;

        } catch (IOException e) {

            e.printStackTrace();

            return null;
        }
    }

    /**
     * Fixes the current orientation while an export runs, so a rotation does not recreate the
     * activity under the running task and its progress dialog.
     */
    private void lockOrientation() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Colours a NumberPicker's text through reflection on its private selector paint. It returns
     * true after the first EditText child is coloured. It returns false when the picker has no
     * EditText child, or when every attempt threw and was logged.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();

        for(int i = 0; i < count; i++) {

            View child = numberPicker.getChildAt(i);

            if(child instanceof EditText) {

                Field selectorWheelPaintField;

                try {
                    // getDeclaredField looks only at the exact runtime class. On a NumberPicker
                    // subclass it throws NoSuchFieldException, which is logged, and the loop moves
                    // on to the next child.
                    selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // invalidate forces a redraw so the wheel is painted again with the changed
                    // paint colour.
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e) {

                    Log.w("setNumberPickerTextColor", e);
                }
                catch(IllegalAccessException e) {

                    Log.w("setNumberPickerTextColor", e);
                }
                catch(IllegalArgumentException e) {

                    Log.w("setNumberPickerTextColor", e);
                }
            }
        }

        return false;
    }

    /**
     * Hands the orientation choice back to the system once the export has finished.
     */
    private void unlockOrientation() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Builds the screen: a custom action bar with an up button, two mutually exclusive mode
     * switches, a detail switch, two date fields that open pickers, and a go button that starts
     * the export.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView adds content, otherwise
        // Android rejects the request.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_exportpdf);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View customView = inflator.inflate(R.layout.customactionbar, null);

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();

        // Title, home icon and up arrow are hidden, so the inflated custom view is the only thing
        // shown in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(customView);

        Button upButton = (Button) findViewById(R.id.upButton);

        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With FLAG_ACTIVITY_CLEAR_TOP, an Info instance already lower in the back stack
                // is brought forward and the activities above it are finished. Otherwise a new
                // Info instance is started.
                Intent myIntent = new Intent(getApplicationContext(), Info.class);

                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(myIntent);

                // The same animation resource is passed for both the entering and the exiting
                // screen.
                overridePendingTransition(R.anim.animation_enter_right, R.anim.animation_enter_right);

                // The adapters exist only after a task has run, hence the null checks. A second
                // close after a task already closed them depends on the adapter classes.
                if (templateDb != null) {

                    templateDb.close();
                }

                if (shiftDb != null) {

                    shiftDb.close();
                }

                if (secondShiftDb != null) {

                    secondShiftDb.close();
                }

                if (noteDb != null) {

                    noteDb.close();
                }
            }
        });

        // Kept in fields, not locals, because both export tasks read these texts while they run.
        startDateView = (TextView) findViewById(R.id.startdate);
        endDateView = (TextView) findViewById(R.id.enddate);

        Switch rangeSwitch = (Switch) findViewById(R.id.eintrag1);
        Switch yearSwitch = (Switch) findViewById(R.id.eintrag2);
        Switch detailSwitch = (Switch) findViewById(R.id.detail);

        TextView replText = (TextView) findViewById(R.id.replText);

        // Range mode shows all three rows. Year mode hides subRow2, which holds the end date, and
        // keeps the others. INVISIBLE keeps the rows' layout space, so the screen does not jump
        // when modes change.
        LinearLayout subRow1 = findViewById(R.id.subRow1);
        LinearLayout subRow2 = findViewById(R.id.subRow2);
        LinearLayout subRow3 = findViewById(R.id.subRow3);

        // Turning range on unchecks yearSwitch. That fires the year listener with false, and since
        // range is now checked it repeats the range setup. Its own setChecked(false) changes
        // nothing, so no further callback fires and the cascade stops.
        rangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    subRow1.setVisibility(View.VISIBLE);
                    subRow2.setVisibility(View.VISIBLE);
                    subRow3.setVisibility(View.VISIBLE);
                    replText.setText(getString(R.string.timeRange));
                    yearSwitch.setChecked(false);
                    // Both texts are cleared on every mode change. A bare year from year mode
                    // would otherwise reach the date parser, and a formatted date would otherwise
                    // be used as a year in an asset path.
                    startDateView.setText("");
                    endDateView.setText("");
                    detailSwitch.setText(getString(R.string.withDetail2));
                }

                else {

                    // Reached when range is turned off by the year listener's setChecked(false).
                    // In that case year mode is set up again from here.
                    if (yearSwitch.isChecked()) {

                        subRow1.setVisibility(View.VISIBLE);
                        subRow2.setVisibility(View.INVISIBLE);
                        subRow3.setVisibility(View.VISIBLE);
                        replText.setText(getString(R.string.calendarYear));
                        rangeSwitch.setChecked(false);
                        startDateView.setText("");
                        endDateView.setText("");
                        detailSwitch.setText(getString(R.string.withDetail1));
                    }

                    else {

                        // With neither mode on, all input rows are hidden.
                        subRow1.setVisibility(View.INVISIBLE);
                        subRow2.setVisibility(View.INVISIBLE);
                        subRow3.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Mirror of the range listener: turning year on unchecks range, and the range listener's
        // else branch then repeats the year setup.
        yearSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    subRow1.setVisibility(View.VISIBLE);
                    subRow2.setVisibility(View.INVISIBLE);
                    subRow3.setVisibility(View.VISIBLE);
                    replText.setText(getString(R.string.calendarYear));
                    rangeSwitch.setChecked(false);
                    startDateView.setText("");
                    endDateView.setText("");
                    detailSwitch.setText(getString(R.string.withDetail1));
                }

                else {

                    if (rangeSwitch.isChecked()) {

                        subRow1.setVisibility(View.VISIBLE);
                        subRow2.setVisibility(View.VISIBLE);
                        subRow3.setVisibility(View.VISIBLE);
                        replText.setText(getString(R.string.timeRange));
                        yearSwitch.setChecked(false);
                        startDateView.setText("");
                        endDateView.setText("");
                        detailSwitch.setText(getString(R.string.withDetail2));
                    }

                    else {

                        subRow1.setVisibility(View.INVISIBLE);
                        subRow2.setVisibility(View.INVISIBLE);
                        subRow3.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        Button go = (Button) findViewById(R.id.import2);

        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // getDateFormat returns the user's short date format. The date listener writes the
                // view text with this same format, so parsing here reads back what was shown.
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

                if (rangeSwitch.isChecked()) {

                    SimpleDateFormat formatter = (SimpleDateFormat) dateFormat;

                    // The two empty checks only show toasts and do not return. An empty text then
                    // fails in parse with a ParseException, which is printed, so no task starts.
                    if (startDateView.getText().length() == 0) {

                        showToast(getString(R.string.startDate));
                    }

                    if (endDateView.getText().length() == 0) {

                        showToast(getString(R.string.endDate));
                    }

                    try {

                        Date startDate = formatter.parse(startDateView.getText().toString());
                        Date endDate = formatter.parse(endDateView.getText().toString());

                        // Accepts the range when end is after start, or when both texts are
                        // identical. Both parse to midnight, so a one-day range such as 5/3/24 to
                        // 5/3/24 fails the after test and passes only through the text comparison.
                        if (startDate != null && endDate != null && ((endDate.after(startDate)) || (startDateView.getText().toString().equals(endDateView.getText().toString())))) {

                            // The activity is passed as the ActionCallback. The empty String[]
                            // becomes the params array that doInBackground casts back.
                            new RosterPdfTask(ExportPdf.this).execute(new String[0]);

                        }

                        else {

                            showToast(getString(R.string.timeRange) + " < " + getString(R.string.toDate));

                        }

                    } catch (ParseException e) {

                        e.printStackTrace();
                    }
                }

                if (yearSwitch.isChecked()) {

                    // Year mode needs only a non-empty start text, which holds the year picked in
                    // the number picker dialog.
                    if (startDateView.getText().length() > 0) {

                        new YearPdfTask(ExportPdf.this).execute(new String[0]);

                    } else {

                        showToast(getString(R.string.yearalert));

                    }
                }

                // When no mode is on, nothing is exported and the user is asked to choose a
                // period.
                if (!rangeSwitch.isChecked() && !yearSwitch.isChecked()) {

                    showToast(getString(R.string.period));
                }

            }
        });

        // Shared by both date fields and updated on every pick, so a reopened date picker starts
        // on the last chosen day instead of today.
        final GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();

        // One listener serves both date fields. pickingStart and pickingEnd, set when a field is
        // tapped, decide which view receives the date.
        final DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

                calendar.set(Calendar.YEAR, year);
                // DatePicker reports months zero-based, just as Calendar.MONTH expects, so the
                // value is stored without adjustment.
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);

                // Formatted with the user's short date format so the go button and RosterPdfTask
                // can parse it back with the same format.
                String dat = ((SimpleDateFormat) dateFormat).format(calendar.getTime());

                if (pickingStart) {

                    startDateView.setText("" + dat);
                }

                if (pickingEnd) {

                    endDateView.setText("" + dat);
                }

            }
        };

        startDateView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (rangeSwitch.isChecked()) {

                    // Sets the process-wide default locale to the first locale of the app's
                    // configuration before the picker is built.
                    Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));

                    DatePickerDialog dpDialog = new DatePickerDialog(ExportPdf.this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                    dpDialog.show();

                    // The flags are set after show() returns. The listener runs only later, when
                    // the user confirms a date, so it still sees the new values.
                    pickingStart = true;

                    pickingEnd = false;
                }

                // In year mode the start field opens a year picker dialog instead of a date
                // picker.
                if (yearSwitch.isChecked()) {

                    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.datepicker, null);

                    final NumberPicker yearPicker = (NumberPicker) dialogView.findViewById(R.id.yearPicker);

                    // Only years 2015 to 2026 can be chosen. The chosen year becomes part of the
                    // template asset name the year task opens.
                    yearPicker.setMaxValue(2026);
                    yearPicker.setMinValue(2015);

                    // The boolean result is ignored. If reflection fails, the picker simply keeps
                    // its default text colour.
                    setNumberPickerTextColor(yearPicker, Color.BLACK);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ExportPdf.this);

                    builder.setView(dialogView);

                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            // Stores the bare year digits, which YearPdfTask later turns into an
                            // int and puts into the asset path.
                            startDateView.setText(String.valueOf(yearPicker.getValue()));

                        }
                    });

                    // Cancelling leaves the start text unchanged.
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    builder.show();

                }

            }
        });

        // The end field only reacts in range mode. In year mode its row is hidden anyway.
        endDateView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (rangeSwitch.isChecked()) {

                    Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));

                    DatePickerDialog dpDialog=new DatePickerDialog(ExportPdf.this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                    dpDialog.show();

                    pickingEnd = true;

                    pickingStart = false;
                }

            }
        });

    }

    /**
     * When a non-empty value is stored under "pwd", the screen finishes as soon as it is paused,
     * so coming back to the app does not land here again.
     */
    @Override
    public void onPause() {

        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        String restoredText = prefs.getString("pwd", "");

        if (!restoredText.equals("")) {

            finish();
        }

        super.onPause();

        // Dismissed here so the dialog's window is not left attached to a paused activity. Setting
        // the field to null makes onTaskFinished skip its dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    /**
     * Same "pwd" check for the case where the user leaves by their own action, such as the home
     * button.
     */
    @Override
    public void onUserLeaveHint () {

        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        String restoredText = prefs.getString("pwd", "");

        if (!restoredText.equals("")) {

            finish();
        }
    }

    /**
     * Runs from onPreExecute on the UI thread, before the background work begins.
     */
    @Override
    public void onTaskStarted() {

        lockOrientation();

        // A progress dialog with the "write" title and an empty message, shown until
        // onTaskFinished or onPause removes it.
        progressDialog = ProgressDialog.show(this, getString(R.string.write), "");

    }

    /**
     * The selection argument is not used. The dialog may already be gone if onPause ran in
     * between, hence the null check.
     */
    @Override
    public void onTaskFinished(String selection) {

        if (progressDialog != null) {

            progressDialog.dismiss();
        }

        unlockOrientation();
    }

    /**
     * After a tap on a date field in range mode, exactly one of these two flags is true.
     */
    public Boolean pickingStart = false;
    public Boolean pickingEnd = false;
    public Boolean yearPickerFlag = false;

    /**
     * Read by the tasks' background work to get the range dates or the year.
     */
    public TextView startDateView;
    public TextView endDateView;

    /**
     * Builds the year calendar by stamping shift boxes, second shifts and a legend onto a
     * per-language, per-year template PDF, then shares it.
     */
    class YearPdfTask extends AsyncTask {
        /**
         * The activity that receives onTaskStarted and onTaskFinished.
         */
        private final ActionCallback listener;

        public YearPdfTask(ActionCallback listener) {

            this.listener = listener;
        }

        /**
         * Opens the adapters, stamps one year of shift boxes and a legend onto the language and
         * year template, writes the result to storage, and starts the share chooser. Any exception
         * is printed and the fixed "All Done!" is still returned, so the caller cannot tell
         * success from failure.
         */
        protected String buildYearCalendarPdf(String... args) {

            try {

                templateDb = new TemplatesDbAdapter(ExportPdf.this);

                templateDb.open();

                shiftDb = new EventsDbAdapter2(ExportPdf.this);

                shiftDb.open();

                secondShiftDb = new EventsDbAdapter(ExportPdf.this);

                secondShiftDb.open();

                noteDb = new NotesDbAdapter(ExportPdf.this);

                noteDb.open();

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                // ISO yyyy-MM-dd with Locale.US gives the same date keys for the adapters whatever
                // the user's locale is.
                SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Switch detailSwitch = (Switch) findViewById(R.id.detail);

                Resources res = getResources();
                Configuration conf = res.getConfiguration();

                // Picks the template folder by UI language. Any language other than de, it, fr, es
                // and en falls back to en.
                String lang = conf.locale.getLanguage();

                if (!lang.equals("de") && !lang.equals("it") && !lang.equals("fr") && !lang.equals("es") && !lang.equals("en")) {

                    lang = "en";

                }

                AssetManager am = getAssets();
                // For German and 2024, for example, this opens YearCalendarPdf/de/de_2024.pdf. A
                // year without a matching asset throws IOException, which the outer catch prints.
                InputStream s1 = am.open("YearCalendarPdf/" + lang + "/" + lang + "_" + startDateView.getText().toString() + ".pdf");
                // Creates the output file at the storage path. Its copied contents are truncated
                // by the FileOutputStream below, and the stamper fills the same file with the
                // stamped result.
                File pdf1 = saveToStorage(s1);

                try {

                    FileOutputStream out = new FileOutputStream(pdf1);
                    // The template is read a second time from the asset. openFd only works for
                    // assets stored uncompressed in the package.
                    AssetFileDescriptor fd = am.openFd("YearCalendarPdf/"+ lang + "/" + lang + "_" + startDateView.getText().toString() + ".pdf");
                    PdfReader reader = new PdfReader(fd.createInputStream());
                    // PdfStamper copies the reader's pages into out and keeps what is drawn on
                    // them. Nothing is written until stamper.close().
                    PdfStamper stamper = new PdfStamper(reader, out);

                    BaseFont bf;

                    // Every page of the template gets the same full-year grid and legend, drawn on
                    // the over-content layer above the template's own content.
                    for (int k = 1; k <= reader.getNumberOfPages(); ++k) {

                        PdfContentByte canvas = stamper.getOverContent(k);
                        Calendar calendar = Calendar.getInstance();
                        int year = Integer.parseInt(startDateView.getText().toString());
                        Date date;
                        // Each page restarts the layout: x at the left edge of January's column, y
                        // at the grid top, dim at 31 so the first month's loop can start.
                        double y = 753.0;
                        double x = 49.0;
                        int dim = 31;

                        for (int i = 1; i <= 12; i++) {

                            // The loop condition is checked on every pass, so dim, replaced at day
                            // 1 with the month's real length, limits that month. For February
                            // 2024, days is 29, so j stops at 29.
                            for (int j = 1; j <= dim; j++) {

                                // Months are zero-based in Calendar, so month i is set as i - 1.
                                calendar.set(year, i - 1, j);

                                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                // getActualMaximum gives the real month length, leap years
                                // included.
                                int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                                date = calendar.getTime();

                                String isoDate = sdformat.format(date);

                                if (j == 1) {

                                    dim = days;
                                }

                                // top of the month column depends on the weekday of the 1st
                                if (dayOfWeek > 1 && j == 1) {

                                    // DAY_OF_WEEK counts Sunday as 1 and Monday as 2. Each step is
                                    // 14.38 points, so a Tuesday start (3) gives 753, a Monday
                                    // start gives 767.38, and a Saturday start (7) gives 753 - 4 ×
                                    // 14.38 = 695.48.
                                    y = 753.0 - ((dayOfWeek - 3) * 14) - ((dayOfWeek - 3) * 0.38);
                                }

                                if (dayOfWeek == 1 && j == 1) {

                                    // A Sunday start is placed as if Sunday were weekday 8: 753 -
                                    // 5 × 14.38 = 681.1, one row below Saturday.
                                    y = 681.1;
                                }

                                // A null cursor means no entry for that ISO date. A non-null
                                // cursor is read at once without moving, so it is treated as
                                // already placed on its row.
                                Cursor c = shiftDb.fetchByDate(isoDate);
                                Cursor d = secondShiftDb.fetchByDate(isoDate);

                                String description = "";

                                if (c != null) {

                                    // Template column 1 gives the box label and column 3 gives the
                                    // packed colour int.
                                    Cursor c1 = templateDb.fetchById(c.getInt(c.getColumnIndex("idTemplate")));

                                    description = c1.getString(1);

                                    int color = c1.getInt(3);
                                    c1.close();

                                    // Only the RGB channels are used for the fill, and the alpha
                                    // channel is dropped.
                                    int r = Color.red(color);
                                    int g = Color.green(color);
                                    int b = Color.blue(color);

                                    canvas.saveState();
                                    canvas.setRGBColorFill(r, g, b);

                                    // Each language has its own template PDF with a slightly
                                    // different grid, so every x is nudged by a fixed amount: de
                                    // 0, it and es +3, en +4, fr +4.5. Each shape's language
                                    // offsets must match the others so box, text and second-shift
                                    // square stay stacked.
                                    if (lang.equals("de")) {

                                        if (i <= 6) {

                                            // Box x is 49 + 41.5 × i - 41 for the first six months
                                            // and 49 + 41.6 × i - 41 for the rest. For March, i =
                                            // 3 gives 132.5. Day j sits 14.38 × j below the
                                            // month's top y. Each box is 27 × 12 points.
                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) - 41), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6)- 41), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        }
                                    }

                                    if (lang.equals("it")) {

                                        if (i <= 6) {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) - 41 + 3), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) - 41 + 3), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        }
                                    }

                                    if (lang.equals("fr")) {

                                        if (i <= 6) {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) - 41 + 4.5), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) - 41 + 4.5), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        }
                                    }

                                    if (lang.equals("es")) {

                                        if (i <= 6) {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) - 41 + 3), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) - 41 + 3), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        }
                                    }

                                    if (lang.equals("en")) {

                                        if (i <= 6) {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) - 41 + 4), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) - 41 + 4), (float) (y - j * 14 - (j * 0.38)), 27f, 12f);
                                        }
                                    }

                                    // fill paints the rectangle queued above. saveState and
                                    // restoreState keep the shift colour from leaking into later
                                    // text or shapes.
                                    canvas.fill();
                                    canvas.restoreState();

                                    // The shift label is written only when no second-shift square
                                    // lands on the same box. With details on and a second shift
                                    // present, the square covers the box's right part, so the text
                                    // is left out.
                                    if (d == null || !detailSwitch.isChecked()) {

                                        canvas.saveState();

                                        canvas.beginText();

                                        // The no-argument createFont gives the standard Helvetica
                                        // font in iText.
                                        bf = BaseFont.createFont();

                                        canvas.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL);
                                        canvas.setRGBColorFill(0, 0, 0);
                                        canvas.setFontAndSize(bf, 8);

                                        if (lang.equals("de")) {

                                            if (i <= 6) {

                                                // Text starts 1 point right of the box's left edge
                                                // and 2 points above its bottom, so the 8-point
                                                // label sits inside the 12-point-high box.
                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.5) - 40), (float) (y - j * 14 - (j * 0.38) + 2));
                                            } else {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.6) - 40), (float) (y - j * 14 - (j * 0.38) + 2));
                                            }
                                        }

                                        if (lang.equals("it")) {

                                            if (i <= 6) {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.5) - 40 + 3), (float) (y - j * 14 - (j * 0.38) + 2));
                                            } else {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.6) - 40 + 3), (float) (y - j * 14 - (j * 0.38) + 2));
                                            }
                                        }

                                        if (lang.equals("fr")) {

                                            if (i <= 6) {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.5) - 40 + 4.5), (float) (y - j * 14 - (j * 0.38) + 2));
                                            } else {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.6) - 40 + 4.5), (float) (y - j * 14 - (j * 0.38) + 2));
                                            }
                                        }

                                        if (lang.equals("es")) {

                                            if (i <= 6) {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.5) - 40 + 3), (float) (y - j * 14 - (j * 0.38) + 2));
                                            } else {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.6) - 40 + 3), (float) (y - j * 14 - (j * 0.38) + 2));
                                            }
                                        }

                                        if (lang.equals("en")) {

                                            if (i <= 6) {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.5) - 40 + 4), (float) (y - j * 14 - (j * 0.38) + 2));
                                            } else {

                                                canvas.setTextMatrix((float) (x + (i * 41) + (i * 0.6) - 40 + 4), (float) (y - j * 14 - (j * 0.38) + 2));
                                            }
                                        }

                                        // The label is template column 1 at 8 points. Longer text
                                        // is not clipped and can run past the 27-point box.
                                        canvas.showText(description);
                                        canvas.endText();

                                        canvas.restoreState();
                                    }

                                    // The shift cursor is closed only inside this branch, after
                                    // both the box and the label have used it.
                                    c.close();
                                }

                                // Second shifts are drawn only when details are on. Without
                                // details, days with both shifts show just the first.
                                if (d != null && detailSwitch.isChecked()) {

                                    // Only the colour of the second shift's template is used. That
                                    // square carries no text.
                                    Cursor c1 = templateDb.fetchById(d.getInt(d.getColumnIndex("idTemplate")));

                                    int color = c1.getInt(3);
                                    c1.close();

                                    int r = Color.red(color);
                                    int g = Color.green(color);
                                    int b = Color.blue(color);

                                    canvas.saveState();
                                    canvas.setRGBColorFill(r, g, b);

                                    if (lang.equals("de")) {

                                        if (i <= 6) {

                                            // The square is 12 × 12 and starts 15 pt into
                                            // the 27 pt shift box, so it covers exactly the box's
                                            // right end (15 + 12 = 27).
                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) + 15 - 41), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) + 15 - 41), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        }
                                    }

                                    if (lang.equals("it")) {

                                        if (i <= 6) {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) + 15 - 41 + 3), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) + 15 - 41 + 3), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        }
                                    }

                                    if (lang.equals("fr")) {

                                        if (i <= 6) {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) + 15 - 41 + 4.5), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) + 15 - 41 + 4.5), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        }
                                    }

                                    if (lang.equals("es")) {

                                        if (i <= 6) {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) + 15 - 41 + 3), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) + 15 - 41 + 3), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        }
                                    }

                                    if (lang.equals("en")) {

                                        if (i <= 6) {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.5) + 15 - 41 + 4), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        } else {

                                            canvas.rectangle((float) (x + (i * 41) + (i * 0.6) + 15 - 41 + 4), (float) (y - j * 14 - (j * 0.38)), 12f, 12f);

                                        }
                                    }

                                    canvas.fill();

                                    canvas.restoreState();

                                    d.close();
                                }

                            }
                        }

                        // legend: four columns of 16 templates each
                        Cursor templates = templateDb.fetchAll();

                        // With no templates, isAfterLast is true at once and no legend is drawn.
                        templates.moveToFirst();

                        int itemNumber = 0;

                        while (!templates.isAfterLast()) {

                            // Template columns used: 1 short name, 2 description, 3 colour, 5
                            // day-off flag, 6 start time, 7 end time.
                            String starttime2 = templates.getString(6);
                            String endtime2 = templates.getString(7);
                            String description2 = templates.getString(2);
                            String dayOff = templates.getString(5);
                            String shortName = templates.getString(1);

                            int color = templates.getInt(3);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            String text = "";

                            // A day-off value of "0" marks a working shift, shown with its times.
                            // Any other value is shown with the leave text instead.
                            if (dayOff.equals("0")) {

                                // Cut to 12 characters plus a dot. For example, "Morning shift A"
                                // (15 characters) becomes "Morning shif.".
                                if (description2.length() > 12) {

                                    description2 = description2.substring(0, 12) + ".";
                                }

                                text = description2 + " " + starttime2 + " - " + endtime2;

                            } else {

                                if (description2.length() > 12) {

                                    description2 = description2.substring(0, 12) + ".";
                                }

                                text = description2 + " " + getString(R.string.leave);
                            }

                            // Sixteen entries per column, 13 points apart, starting at y 207. Item
                            // 0 sits at y 207 and item 15 at y 12, and item 16 starts the next
                            // column at x 153 and y 207 again.
                            if (itemNumber < 16) {

                                x = 13;
                                y = 190 + 17 - (itemNumber * 13);
                            }

                            if (itemNumber >= 16 && itemNumber < 32) {

                                x = 153;
                                y = 190 + 17 - ((itemNumber - 16) * 13);

                            }

                            if (itemNumber >= 32 && itemNumber < 48) {

                                x = 293;
                                y = 190 + 17 - ((itemNumber - 32) * 13);

                            }

                            // The columns are 140 points apart. Item 64 and later match none of
                            // these branches, so they reuse item 63's x and y.
                            if (itemNumber >= 48 && itemNumber < 64) {

                                x = 433;
                                y = 190 + 17 - ((itemNumber - 48) * 13);

                            }

                            canvas.saveState();

                            canvas.setRGBColorFill(r, g, b);

                            // A 27 × 7 colour swatch. The short name is drawn on it at x + 1, and
                            // the description text starts 30 points to the right.
                            canvas.rectangle((float) x, (float) y, 27.0f, 7f);

                            canvas.fill();

                            canvas.restoreState();

                            canvas.saveState();

                            bf = BaseFont.createFont();

                            canvas.beginText();

                            canvas.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL);
                            canvas.setRGBColorFill(0, 0, 0);
                            canvas.setFontAndSize(bf, 8);
                            canvas.setTextMatrix((float) x + 1, (float) y + 1);
                            canvas.showText(shortName);
                            canvas.endText();

                            canvas.restoreState();

                            canvas.saveState();

                            canvas.beginText();

                            canvas.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL);
                            canvas.setRGBColorFill(0, 0, 0);
                            canvas.setFontAndSize(bf, 8);
                            canvas.setTextMatrix((float) x + 30, (float) y + 1);
                            canvas.showText(text);
                            canvas.endText();

                            canvas.restoreState();

                            itemNumber++;

                            templates.moveToNext();
                        }

                        templates.close();
                    }

                    // Closing the stamper writes the finished PDF into out. The file is complete
                    // only after this call.
                    stamper.close();

                } catch (IOException e) {

                    // On an IOException the share step below still runs with whatever file exists
                    // at that point.
                    e.printStackTrace();
                }

                try {

                    Intent emailIntent = new Intent();

                    emailIntent.setAction(Intent.ACTION_SEND);
                    // ACTION_SEND with a PDF type and a content URI from FileProvider. A plain
                    // file path is not passed to other apps.
                    emailIntent.setType("application/pdf");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exportPDF));
                    // getUriForFile throws IllegalArgumentException when the file is not under a
                    // path configured for this authority. The outer catch prints it.
                    Uri uri = FileProvider.getUriForFile(ExportPdf.this, "org.example.roster", pdf1);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    Intent shareIntent = Intent.createChooser(emailIntent, getString(R.string.exportPDF));

                    // Explicitly grant read and write URI permissions to every app that can handle the chooser
                    List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager()
                            .queryIntentActivities(
                                    shareIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {

                        String packageName = resolveInfo.activityInfo.packageName;

                        getApplicationContext().grantUriPermission(
                                packageName,
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    // Check if there is an application that can handle the intent
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {

                        // The chooser is started from the background thread, inside
                        // doInBackground.
                        startActivity(shareIntent);
                    } else {

                        startActivity(emailIntent);
                    }

                    // The adapters are closed after the share screen starts. When an exception
                    // skips this step, they stay open until the up button or the next task closes
                    // them.
                    if (templateDb != null) {

                        templateDb.close();
                    }

                    if (shiftDb != null) {

                        shiftDb.close();
                    }

                    if (secondShiftDb != null) {

                        secondShiftDb.close();
                    }

                    if (noteDb != null) {

                        noteDb.close();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // The same text is returned whether the export worked or not. onTaskFinished ignores
            // it anyway.
            return "All Done!";
        }

        /**
         * Runs on the UI thread from onPostExecute and hands over to the activity, which removes
         * the dialog and frees the orientation.
         */
        protected void notifyDone(String result) {

            listener.onTaskFinished(result);
        }

        /**
         * AsyncTask is used raw. execute(new String[0]) passes that String[] itself as the params
         * array, so this cast holds.
         */
        protected Object doInBackground(Object[] args) {

            return this.buildYearCalendarPdf((String[]) args);
        }

        /**
         * Runs on the UI thread after buildYearCalendarPdf returns, including after it caught an
         * exception.
         */
        protected void onPostExecute(Object result) {

            this.notifyDone((String) result);
        }

        /**
         * onTaskStarted shows the progress dialog. onPostExecute, through onTaskFinished, removes it
         * again.
         */
        protected void onPreExecute() {

            this.listener.onTaskStarted();
        }
    }

    /**
     * Builds a table PDF listing each day from start to end with its shift, second-shift and note
     * entries, then shares it.
     */
    class RosterPdfTask extends AsyncTask {
        /**
         * The activity that receives onTaskStarted and onTaskFinished.
         */
        private final ActionCallback listener;

        public RosterPdfTask(ActionCallback listener) {

            this.listener = listener;
        }

        /**
         * Opens the adapters, walks every day from start to end inclusive, and builds a
         * five-column table with shift, second-shift and note rows. It then writes roster.pdf and
         * starts the share chooser. Exceptions are printed and the fixed result is returned.
         */
        protected String buildRosterPdf(String... args) {

            try {

                templateDb = new TemplatesDbAdapter(ExportPdf.this);

                templateDb.open();

                shiftDb = new EventsDbAdapter2(ExportPdf.this);

                shiftDb.open();

                secondShiftDb = new EventsDbAdapter(ExportPdf.this);

                secondShiftDb.open();

                noteDb = new NotesDbAdapter(ExportPdf.this);

                noteDb.open();

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SimpleDateFormat formatter1 = (SimpleDateFormat) dateFormat;
                // Parsed with the same short date format the date listener wrote. The go button
                // has already checked that both parse and that end is not before start.
                Date startDate = formatter1.parse(startDateView.getText().toString());
                Date endDate = formatter1.parse(endDateView.getText().toString());
                Switch detailSwitch = (Switch) findViewById(R.id.detail);

                long millis1 = startDate.getTime() ;
                long millis2 = endDate.getTime();

                // The table export is saved as roster.pdf in the same folder as the year export,
                // so each range export replaces the previous one.
                File pdf;

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                    String dir = "roster";
                    File folder = new File(getExternalFilesDir(null), dir);

                    if(!folder.exists()) {

                        folder.mkdirs();
                    }

                    String fileName = "roster";
                    fileName += ".pdf";

                    pdf = new File(folder, fileName);
                }
                else {

                    File folder = new File(getFilesDir(), "Android/data/org.example.roster/" + "roster");

                    if(!folder.exists()) {

                        folder.mkdirs();
                    }

                    String fileName = "roster";
                    fileName += ".pdf";

                    pdf = new File(folder, fileName);

                }

                // A4 page with 30-point left and right margins and 50-point top and bottom
                // margins.
                Document doc = new Document(PageSize.A4, 30, 30, 50, 50);
                // The writer must be attached before doc.open() so that everything added
                // afterwards goes into the file.
                PdfWriter.getInstance(doc, new FileOutputStream(pdf));

                doc.open();

                // Used only for the title. Table cells use iText's default font.
                BaseFont bf = BaseFont.createFont("Courier-Bold", "Cp1257", BaseFont.EMBEDDED);
                Font titleFont = new Font(bf, 19);
                // The three trailing newlines leave blank space between the title and the table.
                Paragraph p = new Paragraph(getString(R.string.dutyRoster) + ": " + startDateView.getText().toString() + " - " + endDateView.getText().toString() + "\n\n\n", titleFont);

                p.setAlignment(Element.ALIGN_CENTER);

                doc.add(p);

                PdfPTable table;

                // PdfPTable fills cells row by row, five per row. Each day must add a multiple of
                // five cells, or every later row shifts. The branches below add 0, 5 or 10 per
                // day.
                table = new PdfPTable(5);
                table.setWidthPercentage(100);

                // Header cells. The data rows hold date, time range or leave, description,
                // location and note, in that order.
                table.addCell(getString(R.string.date));
                table.addCell(getString(R.string.time));
                table.addCell(getString(R.string.description));
                table.addCell(getString(R.string.description2));
                table.addCell(getString(R.string.shortdesc));

                Calendar calendar = Calendar.getInstance();

                /** setting the time to a given time value */
                calendar.setTimeInMillis(millis1);

                Calendar endCalendar = Calendar.getInstance();

                /** setting the time to a given time value */
                endCalendar.setTimeInMillis(millis2);

                Date d;
                // "EE" gives the short weekday name in the default locale. Each date cell becomes
                // that name plus the short date.
                SimpleDateFormat formatter = new SimpleDateFormat("EE");
                String tag;
                String dat;
                String date;
                String isoDate;

                // Inclusive of the end day. A start equal to the end runs the loop exactly once.
                while(!calendar.after(endCalendar)) {

                    d = calendar.getTime();

                    tag = formatter.format(d);
                    dat = formatter1.format(d);
                    date = tag + " " + dat;

                    isoDate = sdformat.format(d);

                    // Each adapter returns null for a day without an entry. The code reads from a
                    // non-null cursor straight away.
                    Cursor c = shiftDb.fetchByDate(isoDate);
                    Cursor secondShift = secondShiftDb.fetchByDate(isoDate);
                    Cursor e = noteDb.fetchByDate(isoDate);

                    String description = "";
                    String note = "";
                    String starttime = "";
                    String endtime = "";
                    String location = "";

                    if (c != null) {

                        int id = c.getInt(0);

                        // Template columns used: 2 description, 4 location, 5 day-off flag, 6
                        // start time, 7 end time.
                        Cursor c1 = templateDb.fetchById(c.getInt(c.getColumnIndex("idTemplate")));

                        starttime = c1.getString(6);
                        endtime = c1.getString(7);
                        description = c1.getString(2);
                        location = c1.getString(4);
                        String dayOff = c1.getString(5);
                        c1.close();

                        // Four of the five cells for the first-shift row. The note cell comes from
                        // the detail branch below.
                        table.addCell(date);

                        // Here day-off is tested against "1". A leave day shows the leave text
                        // instead of start and end times.
                        if (dayOff.equals("1")) {

                            table.addCell(getString(R.string.leave));

                        } else {

                            table.addCell(starttime + "-" + endtime);
                        }

                        table.addCell(description);

                        table.addCell(location);

                        c.close();
                    }

                    // With details on, the note goes into the shift row's fifth cell. A day with
                    // only a note gets its own row: date, three blanks, then the note.
                    if (detailSwitch.isChecked()) {

                        if (e != null && c != null) {

                            note = e.getString(2);

                            table.addCell(note);

                            e.close();
                        }

                        if (e == null && c != null) {

                            table.addCell("");
                        }

                        if (e != null && c == null) {

                            table.addCell(date);
                            table.addCell("");
                            table.addCell("");
                            table.addCell("");

                            note = e.getString(2);

                            table.addCell(note);

                            e.close();
                        }

                    } else {

                        // Without details, notes are never printed. A blank fifth cell completes
                        // the shift row, and a day with only a note adds no cells.
                        if (e != null && c != null) {

                            table.addCell("");
                        }

                        if (e == null && c != null) {

                            table.addCell("");
                        }

                    }

                    // Second shifts get their own row only with details on. The final blank fills
                    // the note column.
                    if (secondShift != null && detailSwitch.isChecked()) {

                        // Built like the first-shift row, but the blank fifth cell keeps notes
                        // only in the first-shift or note row of that day.
                        int id2 = secondShift.getInt(0);

                        Cursor c2 = templateDb.fetchById(secondShift.getInt(secondShift.getColumnIndex("idTemplate")));

                        starttime = c2.getString(6);
                        endtime = c2.getString(7);
                        description = c2.getString(2);
                        location = c2.getString(4);
                        String dayOff = c2.getString(5);
                        c2.close();

                        table.addCell(date);
                        if (dayOff.equals("1")) {

                            table.addCell(getString(R.string.leave));

                        } else {

                            table.addCell(starttime + "-" + endtime);

                        }

                        table.addCell(description);
                        table.addCell(location);
                        table.addCell("");

                        secondShift.close();

                    }

                    // Adding to DAY_OF_MONTH moves the calendar date and keeps the time of day,
                    // even across daylight-saving changes.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);

                }

                // The table is added only once, after the whole range has been walked, so every
                // row stays in memory until then.
                doc.add(table);

                // Closing the document flushes the table into the file. It must happen before the
                // file is shared.
                doc.close();

                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("application/pdf");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exportPDF));
                // The content URI points at roster.pdf through the app's FileProvider authority.
                Uri uri = FileProvider.getUriForFile(ExportPdf.this, "org.example.roster", pdf);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                Intent shareIntent = Intent.createChooser(emailIntent, getString(R.string.exportPDF));

                // Check if there is an application that can handle the intent
                if (emailIntent.resolveActivity(getPackageManager()) != null) {

                    startActivity(shareIntent);
                } else {

                    startActivity(emailIntent);
                }

                // Closed after the share screen starts. If an exception jumps to the catch, they
                // stay open until the up button or the next task closes them.
                if (templateDb != null) {

                    templateDb.close();
                }

                if (shiftDb != null) {

                    shiftDb.close();
                }

                if (secondShiftDb != null) {

                    secondShiftDb.close();
                }

                if (noteDb != null) {

                    noteDb.close();
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // Returned whether the export succeeded or not. onTaskFinished does not use it.
            return "All Done!";
        }

        /**
         * Runs on the UI thread from onPostExecute and passes control back to the activity.
         */
        protected void notifyDone(String result) {

            listener.onTaskFinished(result);
        }

        /**
         * The raw params arrive as the String[] given to execute, so the cast succeeds.
         */
        protected Object doInBackground(Object[] args) {

            return this.buildRosterPdf((String[]) args);
        }

        /**
         * Runs on the UI thread after buildRosterPdf returns, even when it caught an exception.
         */
        protected void onPostExecute(Object result) {

            this.notifyDone((String) result);
        }

        /**
         * Runs on the UI thread before the background work, so the progress dialog and orientation
         * lock are in place first.
         */
        protected void onPreExecute() {

            this.listener.onTaskStarted();
        }
    }

    /**
     * Shows a long toast on this activity. It is used for the validation messages from the go
     * button.
     */
    protected void showToast(String msg) {

        CharSequence text = msg;
        int idDuration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(this, text, idDuration);
        toast.show();
    }

}
