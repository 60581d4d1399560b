/*
 * Fills consecutive calendar days with shift templates by repeating a pattern. In the hand-picked
 * mode the start button runs ApplyShiftsTask directly on the templates the user added to
 * selectedTemplates. In the date-range mode FillShiftsTask first rebuilds selectedTemplates from
 * the stored shift of each day in the range, and onTaskFinished chains ApplyShiftsTask when it
 * sees the fill marker. For each day, ApplyShiftsTask deletes the existing entry in the table
 * chosen by the extra-shift switch, then inserts the next template from the list, wrapping at its
 * end. When an activeId preference exists, each delete and insert also enqueues a WebsiteWorker
 * request.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Screen that writes a repeating shift pattern onto consecutive days. With the alternative switch
 * on, hand-picked templates repeat from one start date. With it off, the pattern is read from the
 * days between start and end date and then reapplied from the start date. onTaskStarted runs before
 * each background task, and onTaskFinished runs after it with the task's result string.
 */
public class AutoCycle extends EdgeToEdgeActivity implements ActionCallback {

    /**
     * Template table. Rows read here are used by column position: 0 is the id, 1 a short code, 2
     * the name shown in menus and lists, 3 the colour, 4 the location, 5 an all-day flag (1 means
     * true), and 6 to 8 the times and break.
     */
    private TemplatesDbAdapter templateStore;

    /**
     * Views for the date-range mode. They hold dates as text in the device's short date format,
     * and the tasks parse that text back into Dates.
     */
    public TextView startDateView;
    public TextView endDateView;
    public TextView cycleLengthView;
    /**
     * Holds the localized unit label that was picked, not an index. applyShifts identifies the
     * unit by comparing it with getString for days, weeks and years.
     */
    public String cycleUnit;

    /**
     * Views for the hand-picked mode. They mirror the date-range views, but they only need a start
     * date, because the end follows from the cycle length.
     */
    public TextView altStartDateView;
    public TextView altCycleLengthView;
    public String altCycleUnit;

    /**
     * Tell the shared date listener which view receives the picked date. Clicking the start or end
     * view sets one flag and clears the other, so exactly one of them is true after the first
     * click.
     */
    public Boolean startDateSelected = false;
    public Boolean endDateSelected = false;
    /**
     * Number of units from the picker, between 1 and 60. applyShifts combines it with cycleUnit to
     * get the number of days to write.
     */
    public Integer cycleCount = 1;

    public Boolean altStartDateSelected = false;
    /**
     * Per-run tallies that onTaskStarted resets before each task. A day counts as applied when an
     * insert returned a non-negative id, and as skipped otherwise, which includes placeholder
     * days.
     */
    public Integer appliedCount = 0;
    public Integer skippedCount = 0;
    public Integer altCycleCount = 1;
    public Integer shiftCount = 1;

    /**
     * Height budget for the template list. refreshTemplateList halves it to get pixels, so the
     * starting 90 gives a 45 px list with no entries.
     */
    public Integer listHeightUnits = 90;

    SimpleAdapter templateAdapter;
    /**
     * Raw list of Hashtable entries with an Integer "id" and a String "name". An id of -1 marks a
     * day that gets no shift. Its order is both the display order of listView5 and the order in
     * which templates are applied.
     */
    public ArrayList selectedTemplates = new ArrayList();

    /**
     * The two shift tables. The extra-shift switch decides which of them FillShiftsTask reads and
     * which one ApplyShiftsTask deletes from and inserts into.
     */
    private EventsDbAdapter2 eventsDbAdapter2;
    private EventsDbAdapter extraShiftTable;
    /**
     * Shown from onTaskStarted until onTaskFinished or onPause. onPause sets it to null, so
     * onTaskFinished checks for null before dismissing it.
     */
    private ProgressDialog progressDialog;
    private NotesDbAdapter notesDb;

    /**
     * Opens the database adapters once for the whole screen and wires every view listener. No work
     * is done until the start button is pressed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A window feature has to be requested before the content view is set, so this call
        // precedes super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_cycle_menu);

        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflator.inflate(R.layout.custom_title_bar, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(customView);

        // All four adapters stay open for the life of the screen, because listeners and background
        // tasks query them long after onCreate returns. Only the close button closes them.
        templateStore = new TemplatesDbAdapter(this);
        templateStore.open();

        eventsDbAdapter2 = new EventsDbAdapter2(this);
        eventsDbAdapter2.open();
        extraShiftTable = new EventsDbAdapter(this);
        extraShiftTable.open();
        notesDb = new NotesDbAdapter(this);
        notesDb.open();

        // Returns to Info with CLEAR_TOP, which clears this screen from the stack above an
        // existing Info, then closes the adapters opened in onCreate.
        Button close = (Button)findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(getApplicationContext(), Info.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                overridePendingTransition(R.anim.hold,R.anim.hold);

                // Each adapter is checked for null on its own before closing, so one that is
                // missing does not stop the others from being closed.
                if (templateStore != null) {
                    templateStore.close();
                }
                if (eventsDbAdapter2 != null) {
                    eventsDbAdapter2.close();
                }
                if (extraShiftTable != null) {
                    extraShiftTable.close();
                }
                if(notesDb != null) {
                    notesDb.close();
                }
            }
        });

        altStartDateView = (TextView)findViewById(R.id.startDateViewAlt);
        altCycleLengthView = (TextView)findViewById(R.id.cycleLengthViewAlt);
        startDateView = (TextView)findViewById(R.id.startDateView);
        endDateView = (TextView)findViewById(R.id.endDateView);
        cycleLengthView = (TextView)findViewById(R.id.cycleLengthView);

        // Chooses between the two modes. Both the visible button group and the checks made by the
        // start button and the tasks depend on its checked state.
        final Switch cycleSwitch = (Switch)findViewById(R.id.alternativSwitch);

        final LinearLayout cycleLayout = (LinearLayout)findViewById(R.id.alternativButtons);
        final LinearLayout dateRangeLayout = (LinearLayout)findViewById(R.id.dateRangeButtons);

        // Shows the active mode's group vertically and hides the other one. INVISIBLE still
        // reserves its space, and the horizontal orientation keeps the hidden group compact.
        cycleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    cycleLayout.setVisibility(View.VISIBLE);
                    cycleLayout.setOrientation(LinearLayout.VERTICAL);
                    dateRangeLayout.setVisibility(View.INVISIBLE);
                    dateRangeLayout.setOrientation(LinearLayout.HORIZONTAL);
                }else{
                    dateRangeLayout.setVisibility(View.VISIBLE);
                    dateRangeLayout.setOrientation(LinearLayout.VERTICAL);
                    cycleLayout.setOrientation(LinearLayout.HORIZONTAL);
                    cycleLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Opens a two-wheel picker for the cycle length. The label text it sets is also what the
        // start button checks to see whether a length was chosen.
        cycleLengthView.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                final String DAYS = getString(R.string.days);
                final String WEEKS = getString(R.string.weeks);
                final String YEARS = getString(R.string.years);
                final String[] units = {DAYS, WEEKS, YEARS};

                LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View NumberPickerDialog = inflater.inflate(R.layout.numberpickerdialog, null);

                final NumberPicker picker = (NumberPicker) NumberPickerDialog.findViewById(R.id.NumberPicker01);
                // Allows 1 to 60 units. Combined with the unit wheel, the longest cycle is 60
                // years, written as 21,900 days.
                picker.setMaxValue(60);
                picker.setMinValue(1);
                setNumberPickerTextColor(picker, Color.BLACK);

                // The unit wheel's value from 0 to 2 indexes the units array, so its order must
                // match the unit checks in applyShifts.
                final NumberPicker unit = (NumberPicker) NumberPickerDialog.findViewById(R.id.NumberPicker02);
                unit.setMinValue(0);
                unit.setMaxValue(2);
                unit.setDisplayedValues(units);
                setNumberPickerTextColor(unit, Color.BLACK);

                AlertDialog alertDialog = new AlertDialog.Builder(AutoCycle.this)

                        .setView(NumberPickerDialog)

                        .setPositiveButton((R.string.set), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichbutton) {
                                // Shows, for example, "3" plus the weeks label, and stores 3 and
                                // that label. applyShifts turns this into 3*7-1 = 20 extra days
                                // after the start date.
                                cycleLengthView.setText(String.valueOf(picker.getValue()) + " " + units[unit.getValue()]);
                                cycleCount = picker.getValue();
                                cycleUnit = units[unit.getValue()];
                            }
                        })

                        .setNegativeButton((R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichbutton) {
                            }
                        })
                        .show();
            }
        });

        // Same picker for the hand-picked mode. It also refreshes the summary line, because that
        // line includes the chosen cycle.
        altCycleLengthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String DAYS = getString(R.string.days);
                final String WEEKS = getString(R.string.weeks);
                final String YEARS = getString(R.string.years);
                final String[] units = {DAYS, WEEKS, YEARS};

                LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View NumberPickerDialog = inflater.inflate(R.layout.numberpickerdialog, null);

                final NumberPicker picker = (NumberPicker) NumberPickerDialog.findViewById(R.id.NumberPicker01);
                picker.setMaxValue(60);
                picker.setMinValue(1);
                setNumberPickerTextColor(picker, Color.BLACK);

                final NumberPicker unit = (NumberPicker) NumberPickerDialog.findViewById(R.id.NumberPicker02);
                unit.setMinValue(0);
                unit.setMaxValue(2);
                unit.setDisplayedValues(units);
                setNumberPickerTextColor(unit, Color.BLACK);

                AlertDialog alertDialog = new AlertDialog.Builder(AutoCycle.this)

                        .setView(NumberPickerDialog)

                        .setPositiveButton((R.string.set), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichbutton) {
                                altCycleLengthView.setText(String.valueOf(picker.getValue()) + " " + units[unit.getValue()]);
                                altCycleCount = picker.getValue();
                                altCycleUnit = units[unit.getValue()];
                                // Uses "0" plus the days label until a cycle is chosen. Right
                                // after the label is set the length is always non-zero, so the
                                // label text is used.
                                String cycle = "0 " + getString(R.string.days);
                                if(altCycleLengthView.getText().length() > 0){
                                    cycle = altCycleLengthView.getText().toString();
                                };
                                TextView textField = (TextView)findViewById(R.id.textView5);
                                textField.setText(getString(R.string.textView5) + " " + selectedTemplates.size() + " " + getString(R.string.textView5_1) + " " + cycle + " " + getString(R.string.textView5_2));
                            }
                        })

                        .setNegativeButton((R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichbutton) {
                            }
                        })
                        .show();
            }
        });

        // Runs the selected mode only after its fields are filled. An empty label means the field
        // was never set, and the first missing field gets a toast.
        Button startButton = (Button)findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(cycleSwitch.isChecked()){
                    if(altStartDateView.getText().length() == 0) {
                        showToast(getString(R.string.pick_start_date));
                    } else if (altCycleLengthView.getText().length() == 0){
                        showToast(getString(R.string.pick_cycle_length));
                    } else if (selectedTemplates.size() == 0){
                        showToast(getString(R.string.select_shift));
                    } else {
                        // In the hand-picked mode the templates are already in selectedTemplates,
                        // so the apply pass runs without a fill step.
                        new ApplyShiftsTask(AutoCycle.this).execute();
                    }
                }else{
                    if(startDateView.getText().length() == 0) {
                        showToast(getString(R.string.pick_start_date));
                    } else if (endDateView.getText().length() == 0){
                        showToast(getString(R.string.pick_end_date));
                    } else if (cycleLengthView.getText().length() == 0){
                        showToast(getString(R.string.pick_cycle_length));
                    } else {
                        // In the date-range mode only the fill pass is started here.
                        // onTaskFinished starts the apply pass when the fill returns its marker.
                        new FillShiftsTask(AutoCycle.this).execute();
                    }
                }
            }
        });

        // One calendar is shared by all three date pickers. It starts at today, and each pick
        // moves it, so the next picker opens on the last chosen date.
        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {
                // Formats the date the same way the tasks parse it later. Writing and parsing must
                // use matching formats, or parse fails and the run does nothing.
                java.text.DateFormat df = android.text.format.DateFormat.getDateFormat (getApplicationContext());
                calendar.set(GregorianCalendar.YEAR, year);
                calendar.set(GregorianCalendar.MONTH, month);
                calendar.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
                String date = df.format(calendar.getTime());

                // The date goes to the view whose flag was set by the last click in the current
                // mode.
                if(cycleSwitch.isChecked()) {
                    if(altStartDateSelected)
                        altStartDateView.setText("" + (date));
                }else{
                    if(startDateSelected)
                        startDateView.setText("" + (date));
                    if(endDateSelected)
                        endDateView.setText("" + (date));
                }
            }
        };

        // Picks the start date for the hand-picked mode. The flag is set after show(), but the
        // listener only runs when the user confirms, by which time the flag is already true.
        altStartDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getApplicationContext().getResources().getConfiguration();
                // Sets the JVM default locale to the configuration's first locale before the
                // dialog opens. This also changes the default for all later formatting in the
                // process.
                Locale.setDefault(config.getLocales().get(0));
                new DatePickerDialog(AutoCycle.this, dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                altStartDateSelected = true;
            }

        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getApplicationContext().getResources().getConfiguration();
                Locale.setDefault(config.getLocales().get(0));
                new DatePickerDialog(AutoCycle.this, dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                // Clearing the end flag makes the next confirmed date go to the start view only,
                // even if the end view was clicked before.
                endDateSelected = false;
                startDateSelected = true;
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getApplicationContext().getResources().getConfiguration();
                Locale.setDefault(config.getLocales().get(0));
                new DatePickerDialog(AutoCycle.this, dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                // The mirror of the start view click: only the end view receives the next
                // confirmed date.
                endDateSelected = true;
                startDateSelected = false;
            }
        });

        // Initial summary with zero templates and a zero-day cycle. Three listeners rebuild the
        // same sentence later with live values.
        TextView textField = (TextView)findViewById(R.id.textView5);
        textField.setText(getString(R.string.textView5) + " " + "0" + " " + getString(R.string.textView5_1) + " " + "0" + " " + getString(R.string.days) + " " + getString(R.string.textView5_2));

        // Offers each stored template name in a popup. Picking one appends it to
        // selectedTemplates, so the same template may be added several times to form a pattern.
        final TextView templatePickerView = (TextView)findViewById(R.id.templatePickerView);
        templatePickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(getApplicationContext(), templatePickerView);
                // Menu items carry only the name from column 2, so the click handler has to find
                // the row again by comparing names.
                Cursor data = templateStore.fetchAll();
                if (data.getCount() > 0) {
                    while (data.moveToNext()) {
                        popupMenu.getMenu().add(data.getString(2));
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Scans every row for the clicked title. If two templates share a
                            // name, one click adds each of them, and the list grows by two.
                            Cursor templates = templateStore.fetchAll();
                            while (templates.moveToNext()) {
                                if (templates.getString(2).equals(item.getTitle().toString())) {
                                    // Reloads the matched row by id to build the entry. The cursor
                                    // is closed right after the id and name are copied into the
                                    // Hashtable.
                                    Cursor template = templateStore.fetchById(templates.getInt(0));

                                    Dictionary<String, Object> dictionary = new java.util.Hashtable<String, Object>();
                                    dictionary.put("id", template.getInt(0));
                                    dictionary.put("name", template.getString(2));
                                    template.close();

                                    selectedTemplates.add(dictionary);

                                    // Reads the display height in pixels to decide how much the
                                    // list grows for each added entry.
                                    Display display = getWindowManager().getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);
                                    int height = size.y;

                                    // Grow the list height per entry, more on taller screens
                                    listHeightUnits = listHeightUnits + 90;
                                    // Heights from 855 to 1280 add 50 extra units, and taller
                                    // displays add 90. On a 1920 px display one entry adds 180
                                    // units, so 90 becomes 270, which is 135 px.
                                    if(height > 854 && height <= 1280)
                                        listHeightUnits = listHeightUnits + 50;
                                    if(height > 1280)
                                        listHeightUnits = listHeightUnits + 90;

                                    // Rebuilds the adapter and resizes the list from
                                    // listHeightUnits, which must already include the new entry.
                                    refreshTemplateList();

                                    String cycle = "0 " + getString(R.string.days);
                                    if(altCycleLengthView.getText().length() > 0){
                                        cycle = altCycleLengthView.getText().toString();
                                    };

                                    TextView textField = (TextView)findViewById(R.id.textView5);
                                    textField.setText(getString(R.string.textView5) + " " + selectedTemplates.size() + " " + getString(R.string.textView5_1) + " " + cycle + " " + getString(R.string.textView5_2));
                                }
                            }
                            templates.close();
                            return true;
                        }
                    });
                    popupMenu.show();
                } else {
                    String noTemplate = getString(R.string.write_template_first);
                    Toast.makeText(getApplicationContext(), noTemplate, Toast.LENGTH_LONG).show();
                }
                data.close();
            }
        });

        // A long press offers to remove that entry from the pattern.
        final ListView listView = (ListView) AutoCycle.this.findViewById(R.id.listView5);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder alert = new AlertDialog.Builder(
                        AutoCycle.this);

                alert.setTitle(getString(R.string.alert_delete));
                Display display = getWindowManager().getDefaultDisplay();
                final android.graphics.Point size = new android.graphics.Point();
                display.getSize(size);
                final int height = size.y;

                // The negative button has no listener, so the dialog just closes and the list
                // stays as it was.
                alert.setNegativeButton(getString(R.string.no), null);
                alert.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The position matches the list index, because refreshTemplateList builds
                        // rows in selectedTemplates order. Removing an entry shifts later entries
                        // down by one.
                        selectedTemplates.remove(position);
                        // Subtracts exactly what adding an entry added on the same display height,
                        // so listHeightUnits returns to its value before that entry was added.
                        listHeightUnits = listHeightUnits - 90;
                        if(height > 854 && height <= 1280)
                            listHeightUnits = listHeightUnits - 50;
                        if(height > 1280)
                            listHeightUnits = listHeightUnits - 90;

                        refreshTemplateList();

                        String cycle = "0 " + getString(R.string.days);
                        if(altCycleLengthView.getText().length() > 0){
                            cycle = altCycleLengthView.getText().toString();
                        };

                        TextView textField = (TextView)findViewById(R.id.textView5);
                        textField.setText(getString(R.string.textView5) + " " + selectedTemplates.size() + " " + getString(R.string.textView5_1) + " " + cycle + " " + getString(R.string.textView5_2));
                    }

                });

                alert.show();
                // Returning false leaves the long press unconsumed for the ListView.
                return false;
            }

        });

    }

    /**
     * Builds a new SimpleAdapter from selectedTemplates on each call. Each row shows the entry's
     * name, with an empty sub-item, and the list height is set from listHeightUnits.
     */
    private void refreshTemplateList() {
        ListView listView5 = (ListView) findViewById(R.id.listView5);
        final String[] column = new String[] { "col_0", "col_1" };
        final int[] to = new int[] { R.id.item1,R.id.sub_item1};
        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

        for(int i=0; i<selectedTemplates.size();i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            Dictionary<String, String> templateData = new java.util.Hashtable<String, String>();
            // The entries were created as Hashtable<String, Object>. Only "name" is read here, and
            // toString makes it a String either way.
            templateData = (Dictionary<String, String>) selectedTemplates.get(i);
            map.put("col_1", "");
            map.put("col_0", String.valueOf(templateData.get("name").toString()));
            System.out.println(templateData.get("name").toString());
            fillMaps.add(map);
        }
        templateAdapter = null;
        templateAdapter = new SimpleAdapter(this, fillMaps, R.layout.template_list_item, column, to);
        // The height is listHeightUnits divided by two, in pixels. For example, three entries on a
        // 1000 px display give 90 + 3*140 = 510 units, so the list is 255 px high.
        listView5.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)listHeightUnits/2));
        listView5.setAdapter(templateAdapter);
        templateAdapter.notifyDataSetChanged();
    }

    /**
     * Locks the current orientation so a rotation cannot recreate the Activity while a task and
     * its progress dialog refer to this instance.
     */
    private void lockOrientation(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    // Colors both the selector wheel (via reflection) and the input field of a NumberPicker
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        // Looks for the picker's EditText child. The first time both the wheel paint and that
        // child are recoloured it returns true. If reflection fails, the exception is logged and
        // the loop goes on to the next child.
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // Reads the private paint field by name through reflection, so this only works
                    // where NumberPicker declares a field with exactly that name.
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                    Log.w("setNumberPickerTextColor", e);
                }
                catch(IllegalAccessException e){
                    Log.w("setNumberPickerTextColor", e);
                }
                catch(IllegalArgumentException e){
                    Log.w("setNumberPickerTextColor", e);
                }
            }
        }
        // Returns false when no EditText child exists or when every reflection attempt threw.
        return false;
    }

    /**
     * Restores the system's choice of orientation after a task ends.
     */
    private void unlockOrientation(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the main thread from each task's onPreExecute. A date-range run calls it twice, once
     * before the fill and once before the apply pass.
     */
    @Override
    public void onTaskStarted() {
        lockOrientation();
        // Shows a progress dialog with a title and no message. onTaskFinished dismisses it, or
        // onPause does if the screen is left first.
        progressDialog = ProgressDialog.show(AutoCycle.this, getString(R.string.fill_in_shifts), "");
        // Because the apply pass calls this again, the counts in the final toast cover only the
        // apply pass.
        appliedCount = 0;
        skippedCount = 0;
    }

    /**
     * Runs on the main thread from each task's onPostExecute with that task's return value.
     */
    @Override
    public void onTaskFinished(String result) {

        if(progressDialog != null)
            progressDialog.dismiss();
        unlockOrientation();
        // Only the fill pass returns this marker, so the apply pass starts only after a successful
        // fill. A refused fill or a finished apply pass ends in the toast.
        if(result.equals("FillShiftDataDone!")){
            new ApplyShiftsTask(AutoCycle.this).execute();
        } else {
            // For example, 14 days where 10 had a template and 4 were placeholders show 10 applied
            // and 4 skipped.
            showToast(getString(R.string.applied_shifts) + ": " + appliedCount + "\n" + getString(R.string.skipped) + ": " + skippedCount);
        }
    }

    /**
     * First stage of the date-range mode. It turns the stored shifts in the range into the pattern
     * list that ApplyShiftsTask then repeats.
     */
    class FillShiftsTask extends AsyncTask<String, String, String> {

        /**
         * The Activity that receives the start and finish callbacks, passed in as AutoCycle.this.
         */
        private final ActionCallback callback;

        protected void notifyFinished(String result) {
            this.callback.onTaskFinished(result);
        }

        /**
         * Keeps the callback only. All data is read from the Activity's views, adapters and fields
         * when the task runs.
         */
        public FillShiftsTask(ActionCallback callback) {
            this.callback = callback;

        }

        // Collects the template of every day in the chosen range as the cycle to repeat
        protected String fillShiftData(String... args) {

            // pf parses the dates shown in the views. nf builds the fixed yyyy-MM-dd keys used to
            // look up shifts.
            java.text.DateFormat pf = android.text.format.DateFormat.getDateFormat(getApplicationContext());
            java.text.DateFormat nf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Casts the locale's date format so it can parse the view text. The cast succeeds only
            // if the format instance is a SimpleDateFormat.
            SimpleDateFormat simpleDateFormat = (SimpleDateFormat) pf;

            // Drops any hand-picked templates, because the pattern is rebuilt from the stored
            // days.
            selectedTemplates.clear();

            try {
                Date startD = simpleDateFormat.parse(startDateView.getText().toString());
                Date endD = simpleDateFormat.parse(endDateView.getText().toString());
                // Accepts the range if the end is after the start, or if both views show the same
                // text, which makes a one-day pattern.
                if (startD != null && endD != null && (endD.after(startD) || startDateView.getText().toString().equals(endDateView.getText().toString()))) {
                    Calendar start = Calendar.getInstance();
                    start.setTime(startD);
                    Calendar end = Calendar.getInstance();
                    end.setTime(endD);

                    // beginn always holds the day being visited. It is refreshed from start at the
                    // bottom of each iteration.
                    Date beginn = start.getTime();
                    // The loop includes both the start and the end day. From a Monday to the
                    // Sunday after it, seven iterations run and seven entries are added.
                    while (!start.after(end)) {
                        Date targetDay = beginn;

                        // The yyyy-MM-dd key of the day, used as the lookup in both shift tables.
                        String newDate = nf.format(targetDay);

                        // Reads from the table that ApplyShiftsTask will write to with the same
                        // switch setting.
                        if(((Switch) findViewById(R.id.extraShiftSwitch)).isChecked()){
                            // A non-null cursor is treated as a stored shift on that day, and its
                            // idTemplate column gives the template to copy.
                            Cursor event = extraShiftTable.fetchByDate(newDate);

                            Dictionary<String, Object> dictionary = new java.util.Hashtable<String, Object>();
                            if(event != null){
                                Cursor eventTemplate = templateStore.fetchById(event.getInt(event.getColumnIndex("idTemplate")));
                                if(eventTemplate != null){
                                    dictionary.put("id", eventTemplate.getInt(0));
                                    dictionary.put("name", eventTemplate.getString(2));
                                    selectedTemplates.add(dictionary);
                                    eventTemplate.close();
                                }
                                event.close();
                            } else {
                                // A day with no shift still adds an entry, with id -1, so later
                                // entries keep their place in the pattern and the apply pass
                                // leaves that day empty.
                                dictionary.put("id", -1);
                                dictionary.put("name", "");
                                selectedTemplates.add(dictionary);
                            }
                        } else {
                            // Same lookup against the other table when the extra-shift switch is
                            // off.
                            Cursor event = eventsDbAdapter2.fetchByDate(newDate);

                            Dictionary<String, Object> dictionary = new java.util.Hashtable<String, Object>();
                            if(event != null){
                                Cursor eventTemplate = templateStore.fetchById(event.getInt(event.getColumnIndex("idTemplate")));
                                if(eventTemplate != null){
                                    dictionary.put("id", eventTemplate.getInt(0));
                                    dictionary.put("name", eventTemplate.getString(2));
                                    selectedTemplates.add(dictionary);
                                    eventTemplate.close();
                                }
                                event.close();
                            } else {
                                dictionary.put("id", -1);
                                dictionary.put("name", "");
                                selectedTemplates.add(dictionary);
                            }
                        }

                        // Moves to the next day. Calendar.add rolls over month and year ends.
                        start.add(GregorianCalendar.DATE, 1);
                        beginn = start.getTime();
                    }
                   // The marker that makes onTaskFinished chain ApplyShiftsTask. It must match the
                   // string checked there exactly.
                   return("FillShiftDataDone!");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A parse failure or an end date before the start date leaves the list empty and
            // returns no marker, so the run ends without the apply pass and no shift is touched.
            return "FillShiftDataRefused!";
        }

        /**
         * Runs on a background thread. The arguments are not used, because every input comes from
         * the Activity.
         */
        @Override
        protected String doInBackground(String... strings) {
            return fillShiftData(strings);
        }

        /**
         * Runs on the main thread, so onTaskFinished can safely touch views and start the next
         * task.
         */
        @Override
        protected void onPostExecute(String result) {
            notifyFinished(result);
        }

        /**
         * Runs on the main thread before doInBackground, so the progress dialog appears before any
         * work starts.
         */
        @Override
        protected void onPreExecute() {
            callback.onTaskStarted();
        }
    }

    /**
     * Closes the screen on pause whenever the pwd preference is non-empty, so it is not resumed
     * directly.
     */
    @Override
    public void onPause() {
        SharedPreferences sharedPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        String pwd = sharedPrefs.getString("pwd", "");

        if (!pwd.equals("")) {
            finish();
        }

        // Dismisses the dialog so it does not outlive the window, and clears the field.
        // onTaskFinished checks that field for null.
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Also closes the screen when the user leaves it, for example with the Home button, if pwd is
     * set.
     */
    @Override
    public void onUserLeaveHint() {
        SharedPreferences sharedPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        String pwd = sharedPrefs.getString("pwd", "");

        if (!pwd.equals("")) {
            finish();
        }
    }

    /**
     * The counters are written in doInBackground and read in onTaskFinished, which AsyncTask calls
     * from onPostExecute after the background work completes.
     */
    class ApplyShiftsTask extends AsyncTask<String, String, String> {

        /**
         * Receives onTaskStarted before the work and onTaskFinished with "All Done!" after it.
         */
        private final ActionCallback callback;

        protected void notifyFinished(String result) {
            this.callback.onTaskFinished(result);
        }

        public ApplyShiftsTask(ActionCallback callback) {
            this.callback = callback;

        }

        // Writes the selected templates day by day, repeating them over the cycle length
        protected String applyShifts(String... args) {

            // One try wraps the whole pass. Any exception, such as a parse failure or a null unit,
            // stops the loop, but the days already written stay written and counted.
            try {

                // Reads the switch states from the views when the pass starts. They decide the
                // date source and the target table.
                Switch cycleSwitch = (Switch) findViewById(R.id.alternativSwitch);
                Switch extraShiftSwitch = (Switch) findViewById(R.id.extraShiftSwitch);
                // The activeId preference decides whether deletes and inserts are also sent as
                // WebsiteWorker requests.
                SharedPreferences sharedPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                java.text.DateFormat pf = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                java.text.DateFormat nf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                // Both names refer to the same pf instance: one parses view text and the other
                // formats each day.
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) pf;
                SimpleDateFormat viewDateFormat = (SimpleDateFormat) pf;

                // Placeholders that both branches below overwrite.
                Date startD = new Date();
                Date endD = new Date();

                // The switch picks which start date, count and unit define the span to write.
                if (!cycleSwitch.isChecked()) {
                    startD = simpleDateFormat.parse(startDateView.getText().toString());
                    // The count becomes days after the start date. For example, 2 weeks gives
                    // 2*7-1 = 13, so 14 days are written including the start. A year counts as 365
                    // days.
                    int cycleDays = 0;
                    if (cycleUnit.equals(getString(R.string.days)))
                        cycleDays = cycleCount - 1;
                    if (cycleUnit.equals(getString(R.string.weeks)))
                        cycleDays = cycleCount*7 - 1;
                    if (cycleUnit.equals(getString(R.string.years)))
                        cycleDays = cycleCount*365 - 1;

                    Calendar start = new GregorianCalendar();
                    start.setTime(startD);

                    // Cloning keeps start on the first day while target moves to the last day.
                    Calendar target = (Calendar) start.clone();
                    target.add(Calendar.DATE, cycleDays);

                    // Round-trips the last day through the view format, so endD is stored the same
                    // way startD was, as a parse of the view format.
                    endD = simpleDateFormat.parse(pf.format(target.getTime()));
                } else {
                    startD = simpleDateFormat.parse(altStartDateView.getText().toString());
                    int cycleDays = 0;
                    if (altCycleUnit.equals(getString(R.string.days)))
                        cycleDays = altCycleCount - 1;
                    if (altCycleUnit.equals(getString(R.string.weeks)))
                        cycleDays = altCycleCount*7 - 1;
                    if (altCycleUnit.equals(getString(R.string.years)))
                        cycleDays = altCycleCount*365 - 1;

                    Calendar start = new GregorianCalendar();
                    start.setTime(startD);

                    Calendar target = (Calendar) start.clone();
                    target.add(Calendar.DATE, cycleDays);

                    endD = simpleDateFormat.parse(pf.format(target.getTime()));
                }

                long start = startD.getTime();
                long end = endD.getTime();

                // mCalStart walks the span one day at a time and mCalEnd marks its inclusive end.
                Calendar mCalStart = Calendar.getInstance();
                mCalStart.setTime(startD);

                Calendar mCalEnd = Calendar.getInstance();
                mCalEnd.setTime(endD);

                Date beginn = mCalStart.getTime();

                // Index into selectedTemplates. It starts at 0, so the first day always gets the
                // first entry of the pattern.
                int i = 0;
                // One iteration per day, end included. With 14 days and a 7-entry pattern, the
                // pattern runs twice.
                while (!mCalStart.after(mCalEnd)) {
                    Date targetDay = beginn;

                    // The key used for lookups, deletes and inserts. It is also split below for
                    // the month and year columns.
                    String newDate = nf.format(targetDay);
                    String viewDate = viewDateFormat.format(targetDay);

                    // Both tables are queried on every day, but the switch decides which one is
                    // changed.
                    Cursor event = eventsDbAdapter2.fetchByDate(newDate);
                    Cursor extraShift = extraShiftTable.fetchByDate(newDate);

                    // Clears the day's existing entry before the insert below, so a day with a -1
                    // entry ends up empty rather than keeping its old shift.
                    if(extraShiftSwitch.isChecked()){
                        if(extraShift != null){
                            // Column 0 of the fetched row is its id. The same id goes to the
                            // delete and to the queued request.
                            long appShiftId = extraShift.getInt(0);
                            extraShiftTable.deleteEvent(appShiftId);

                            // Mirror the deletion on the website when an account is linked
                            if(sharedPrefs.contains("activeId")){

                                // whichShift 2 marks the extra-shift table in the queued request,
                                // and 1 marks the main table.
                                Data dateData = new Data.Builder()
                                        .putString("date", newDate)
                                        .putInt("whichShift", 2)
                                        .build();

                                // Each request gets a random UUID, so two requests with the same
                                // date and type still differ.
                                Data myData = new Data.Builder()
                                        .putString("workType", "deleteShift")
                                        .putString("id", sharedPrefs.getString("activeId", ""))
                                        .putString("appShiftId", String.valueOf(appShiftId))
                                        .putString("uuid", UUID.randomUUID().toString())
                                        .putAll(dateData)
                                        .build();

                                final OneTimeWorkRequest websiteWorkRequest =
                                        new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                                .setInputData(myData)
                                                .build();

                                WorkManager
                                        .getInstance(AutoCycle.this)
                                        .enqueue(websiteWorkRequest);
                            }
                        }
                    } else {
                        // Same delete for the main table when the extra-shift switch is off.
                        if(event != null){
                            long appShiftId = event.getInt(0);
                            eventsDbAdapter2.deleteEvent(appShiftId);

                            if(sharedPrefs.contains("activeId")){

                                Data dateData = new Data.Builder()
                                        .putString("date", newDate)
                                        .putInt("whichShift", 1)
                                        .build();

                                Data myData = new Data.Builder()
                                        .putString("workType", "deleteShift")
                                        .putString("id", sharedPrefs.getString("activeId", ""))
                                        .putString("appShiftId", String.valueOf(appShiftId))
                                        .putString("uuid", UUID.randomUUID().toString())
                                        .putAll(dateData)
                                        .build();

                                final OneTimeWorkRequest websiteWorkRequest =
                                        new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                                .setInputData(myData)
                                                .build();

                                WorkManager
                                        .getInstance(AutoCycle.this)
                                        .enqueue(websiteWorkRequest);
                            }
                        }
                    }

                    // Both cursors are closed each day whether or not they were used, so none
                    // stays open across iterations.
                    if (event != null)
                        event.close();
                    if (extraShift != null)
                        extraShift.close();

                    // Splits the yyyy-MM-dd key: part 0 is the year and part 1 the month. The
                    // insert takes these as separate values.
                    String[] viewDateArray = newDate.split("-");
                    String month = viewDateArray[1];
                    String year = viewDateArray[0];

                    Dictionary<String, Object> dictionary = new java.util.Hashtable<String, Object>();
                    // Takes the entry for this day from the pattern. The cycle length decides how
                    // many days are written, and the pattern length decides when it repeats.
                    dictionary = (Dictionary<String, Object>) selectedTemplates.get(i);

                    // Stays -1 when nothing is inserted. The tally below then counts the day as
                    // skipped.
                    long number = -1;

                    if(extraShiftSwitch.isChecked()){

                        // Entries with id -1 only clear the day. Entries with any other id insert
                        // a shift with that template.
                        if((Integer)dictionary.get("id") != -1){
                            Integer templateId = (Integer)dictionary.get("id");

                            // The returned id is sent as appShiftId and decides whether the day
                            // counts as applied.
                            number = extraShiftTable.insertEvent(templateId, newDate, month, year);

                            if(sharedPrefs.contains("activeId")) {

                                // Reloads the full template so the queued request carries its
                                // fields rather than just its id.
                                Cursor template = templateStore.fetchById(templateId);
                                int colorInt = template.getInt(3);
                                // Keeps only the low 24 bits as six hex digits. For example,
                                // 0xFF3366CC becomes "#3366CC", while the full int is sent
                                // separately as intColor.
                                String color = String.format("#%06X", (0xFFFFFF & colorInt));
                                // Column 5 equal to 1 means all-day. Any other value sends false.
                                Boolean allDay = false;
                                if(template.getInt(5) == 1)
                                    allDay = true;

                                Data shiftData = new Data.Builder()
                                        .putString("kuerzel", template.getString(1))
                                        .putString("name", template.getString(2))
                                        .putString("location", template.getString(4))
                                        .putBoolean("ganztags", allDay)
                                        .putString("von", template.getString(6))
                                        .putString("bis", template.getString(7))
                                        .putString("pause", template.getString(8))
                                        .putString("color", color)
                                        .putInt("intColor", colorInt)
                                        .putString("date", newDate)
                                        .putInt("whichShift", 2)
                                        .build();

                                // Sends both the template id and the new shift id together with
                                // the copied template fields.
                                Data myData = new Data.Builder()
                                        .putString("workType", "addShift")
                                        .putString("id", sharedPrefs.getString("activeId", ""))
                                        .putString("appTemplateId", String.valueOf(templateId))
                                        .putString("appShiftId", String.valueOf(number))
                                        .putString("uuid", UUID.randomUUID().toString())
                                        .putAll(shiftData)
                                        .build();
                                // The template cursor is closed once its values are copied into
                                // Data and before the request is queued.
                                template.close();

                                final OneTimeWorkRequest websiteWorkRequest =
                                        new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                                .setInputData(myData)
                                                .build();

                                WorkManager
                                        .getInstance(AutoCycle.this)
                                        .enqueue(websiteWorkRequest);

                            }
                        }

                    } else {
                        // Same insert against the main table when the extra-shift switch is off.
                        if((Integer)dictionary.get("id") != -1){
                            Integer templateId = (Integer) dictionary.get("id");

                            number = eventsDbAdapter2.insertEvent(templateId, newDate, month, year);

                            if(sharedPrefs.contains("activeId")) {

                                Cursor template = templateStore.fetchById(templateId);
                                int colorInt = template.getInt(3);
                                String color = String.format("#%06X", (0xFFFFFF & colorInt));
                                Boolean allDay = false;
                                if(template.getInt(5) == 1)
                                    allDay = true;

                                Data shiftData = new Data.Builder()
                                        .putString("kuerzel", template.getString(1))
                                        .putString("name", template.getString(2))
                                        .putString("location", template.getString(4))
                                        .putBoolean("ganztags", allDay)
                                        .putString("von", template.getString(6))
                                        .putString("bis", template.getString(7))
                                        .putString("pause", template.getString(8))
                                        .putString("color", color)
                                        .putInt("intColor", colorInt)
                                        .putString("date", newDate)
                                        .putInt("whichShift", 1)
                                        .build();

                                Data myData = new Data.Builder()
                                        .putString("workType", "addShift")
                                        .putString("id", sharedPrefs.getString("activeId", ""))
                                        .putString("appTemplateId", String.valueOf(templateId))
                                        .putString("appShiftId", String.valueOf(number))
                                        .putString("uuid", UUID.randomUUID().toString())
                                        .putAll(shiftData)
                                        .build();
                                template.close();

                                final OneTimeWorkRequest websiteWorkRequest =
                                        new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                                .setInputData(myData)
                                                .build();

                                WorkManager
                                        .getInstance(AutoCycle.this)
                                        .enqueue(websiteWorkRequest);

                            }
                        }
                    }

                    // A non-negative id counts as applied. Placeholders and negative insert
                    // results count as skipped.
                    if (number >= 0) {
                        appliedCount++;
                    } else {
                        skippedCount++;
                    }

                    // Wrap around to the first template once the cycle is exhausted
                    i++;
                    // With 3 entries and 7 days, the indices run 0,1,2,0,1,2,0.
                    if(i > selectedTemplates.size()-1)
                        i = 0;

                    // Pauses 100 ms per day, so a 365-day run takes at least 36.5 seconds while
                    // the progress dialog stays up.
                    try{
                        Thread.sleep(100);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }

                    // Advances to the next day and refreshes beginn, which the next iteration
                    // formats.
                    mCalStart.add(GregorianCalendar.DATE, 1);
                    beginn = mCalStart.getTime();
                }

            } catch (Exception e) {
                // The stack trace is printed and the loop is not resumed. The summary toast still
                // appears with the counts so far.
                e.printStackTrace();
            }

            // applyShifts always returns this value. It is not the fill marker, so onTaskFinished
            // shows the summary toast.
            return "All Done!";
        }

        /**
         * Runs applyShifts on a background thread. The view reads inside it happen off the main
         * thread.
         */
        @Override
        protected String doInBackground(String... strings) {
            return applyShifts(strings);
        }

        /**
         * Hands "All Done!" to onTaskFinished on the main thread.
         */
        @Override
        protected void onPostExecute(String result) {
            notifyFinished(result);
        }

        /**
         * Shows the progress dialog and resets the counts before the pass begins.
         */
        @Override
        protected void onPreExecute() {
            callback.onTaskStarted();
        }
    }
}
