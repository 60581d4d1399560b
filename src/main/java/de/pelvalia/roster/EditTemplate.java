/*
 * Provides the screen that creates or edits one shift template: abbreviation, name, location,
 * color, an all-day flag, start and end times and a pause. onCreate opens five database adapters,
 * fills the form first from the stored row and then from intent extras, and wires the color
 * dialog, the all-day switch and three time pickers. Saving inserts or updates the row, keeps the
 * JSON list of template ids under "sortedIds" in shared preferences, and when an "activeId"
 * preference exists queues WebsiteWorker jobs for the template and for every shift that uses it.
 * Deleting runs on a background thread, removes those shifts and adjusts overtime rows before
 * queuing delete jobs. Each exit that navigates back to Templates closes adapters first.
 */
package de.pelvalia.roster;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import serialization.JsonUtils;

public class EditTemplate extends EdgeToEdgeActivity {

    /**
     * Null while the form describes a template that does not exist yet. saveTemplate sets it from
     * the new row id after a successful insert, and every later query filters on it.
     */
    public Long templateId;
    /**
     * These two flags are shared with the single timeListener and tell it which view receives the
     * picked time. Only the start and end click handlers set them.
     */
    public Boolean pickingStart = false;
    public Boolean pickingEnd = false;

    private TemplatesDbAdapter templateDb;
    private EventsDbAdapter2 shiftDb;
    private EventsDbAdapter secondShiftDb;
    private OvertimeDbAdapter overtimeDb;
    private ExtraTable absenceDb;
    private ProgressDialog progressDialog;
    /**
     * The last picked pause. pauseHour and pauseMinute seed the next PauseTimeDialog, so it
     * reopens at the previous choice instead of 0:00.
     */
    private String pauseTime = "00:00";
    private int pauseHour = 0;
    private int pauseMinute = 0;
    ArrayList templateList = new ArrayList();
    /**
     * Ids in user order, kept as strings. It is loaded from preferences inside saveTemplate before
     * the new id is appended.
     */
    private ArrayList sortedIds;
    /**
     * This is a field rather than a local because saveTemplate, showColorPicker and both pause
     * callbacks read or write it after onCreate has returned.
     */
    private TextView pauseView;

    /**
     * Reads every form view and stores them through templateDb. A null templateId leads to an
     * insert; otherwise the row is updated. Callers check the inputs before calling, but the name
     * and length rule is checked again here, so an invalid form is silently not saved.
     */
    private void saveTemplate() {
        Button colorButton = (Button) findViewById(R.id.button_template_color);
        Switch allDay = (Switch) findViewById(R.id.switch_ganztags);
        TextView startView = (TextView) findViewById(R.id.textView_von_edit);
        TextView endView = (TextView) findViewById(R.id.textView_bis_edit);
        // For all-day templates the time views are blanked first, so the stored start and end are
        // empty strings rather than stale times hidden behind the switch.
        if(allDay.isChecked()) {
            startView.setText("");
            endView.setText("");
        }
        TextView kuerzelView = (TextView) findViewById(R.id.textView_kuerzel);
        TextView nameView = (TextView) findViewById(R.id.textView_dienst);
        TextView locationView = (TextView) findViewById(R.id.textView_location);
        // The cast relies on the button background being a ColorDrawable. setBackgroundColor in
        // onCreate and in onColorSelected installs one.
        ColorDrawable buttonColor = (ColorDrawable) colorButton.getBackground();
        SharedPreferences appPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        Color.parseColor("#FF0000");
        if(nameView.getText().length() > 0 && !nameView.equals("") && kuerzelView.getText().length() <= 5) {
            if(templateId == null) {
                long id = templateDb.insertTemplate(kuerzelView.getText().toString(),
                        nameView.getText().toString(), buttonColor.getColor(),
                        locationView.getText().toString(), allDay.isChecked(),
                        startView.getText().toString(), endView.getText().toString(), pauseView.getText().toString());
                // Only a positive row id counts as success. Any other result leaves templateId
                // null and the id list untouched.
                if (id > 0) {
                    templateId = id;
                    try {
                        // When the preference is absent, the fallback is the serialized in-memory
                        // list, which is null on a first save. The null check below covers that
                        // case and a failed read.
                        sortedIds = (ArrayList) JsonUtils.deserialize(appPrefs.getString("sortedIds", JsonUtils.serialize(sortedIds)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(sortedIds == null){
                        sortedIds = new ArrayList();
                    }
                    // The id is stored as a String. deleteTemplate relies on this when it matches
                    // with String.valueOf(templateId).
                    sortedIds.add(String.valueOf(templateId));
                    try {
                        SharedPreferences.Editor editor = appPrefs.edit();
                        editor.putString("sortedIds", JsonUtils.serialize(sortedIds)).apply();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                templateDb.updateTemplate(templateId, kuerzelView.getText().toString(),
                        nameView.getText().toString(), buttonColor.getColor(),
                        locationView.getText().toString(), allDay.isChecked(),
                        startView.getText().toString(), endView.getText().toString(), pauseView.getText().toString());
                // Server sync happens only in the update branch and only when an "activeId"
                // preference is present. A freshly inserted template queues no work here.
                if(appPrefs.contains("activeId")) {
                    // All shifts are read and filtered in Java by idTemplate. The int column value
                    // is compared with the unboxed templateId.
                    Cursor shiftCursor = shiftDb.fetchAll();
                    Cursor secondShiftCursor = secondShiftDb.fetchAll();
                    ArrayList shiftIds = new ArrayList();
                    ArrayList secondShiftIds = new ArrayList();
                    // On an empty cursor moveToFirst leaves it past the end, so isAfterLast is
                    // true at once and the loop body never runs.
                    shiftCursor.moveToFirst();
                    while (shiftCursor.isAfterLast() == false) {
                        if(shiftCursor.getInt(shiftCursor.getColumnIndex("idTemplate")) == templateId) {
                            shiftIds.add(shiftCursor.getInt(shiftCursor.getColumnIndex("_id")));
                        }
                        shiftCursor.moveToNext();
                    }
                    secondShiftCursor.moveToFirst();
                    while (secondShiftCursor.isAfterLast() == false) {
                        if(secondShiftCursor.getInt(secondShiftCursor.getColumnIndex("idTemplate")) == templateId) {
                            secondShiftIds.add(secondShiftCursor.getInt(secondShiftCursor.getColumnIndex("_id")));
                        }
                        secondShiftCursor.moveToNext();
                    }
                    // The mask drops the alpha byte and the format prints six uppercase hex
                    // digits, so 0xFF3366CC becomes "#3366CC".
                    String color = String.format("#%06X", (0xFFFFFF & buttonColor.getColor()));
                    // This payload is built once and merged with putAll into the template job and
                    // into every shift job, so all of them carry identical template fields.
                    Data serverTemplateInput = new Data.Builder()
                            .putString("kuerzel", kuerzelView.getText().toString())
                            .putString("name", nameView.getText().toString())
                            .putString("location", locationView.getText().toString())
                            .putBoolean("ganztags", allDay.isChecked())
                            .putString("von", startView.getText().toString())
                            .putString("bis", endView.getText().toString())
                            .putString("pause", pauseView.getText().toString())
                            .putString("color", color)
                            .build();
                    // Every request gets its own random uuid, including each shift request below.
                    Data myUpdateWork = new Data.Builder()
                            .putString("workType", "updateTemplate")
                            .putString("id", appPrefs.getString("activeId", ""))
                            .putString("appTemplateId", String.valueOf(templateId))
                            .putString("uuid", UUID.randomUUID().toString())
                            .putAll(serverTemplateInput)
                            .build();
                    OneTimeWorkRequest myUpdateWorkRequest = new OneTimeWorkRequest.
                            Builder(WebsiteWorker.class).setInputData(myUpdateWork).build();
                    WorkManager.getInstance(this).enqueue(myUpdateWorkRequest);
                    // One job per matching shift. whichShift 1 marks rows from shiftDb, and the
                    // loop below uses 2 for rows from secondShiftDb.
                    for(Object id: shiftIds) {
                        Data serverShiftInput = new Data.Builder()
                                .putString("workType", "updateShift")
                                .putString("id", appPrefs.getString("activeId", ""))
                                .putString("appShiftId", String.valueOf(id))
                                .putString("appTemplateId", String.valueOf(templateId))
                                .putString("uuid", UUID.randomUUID().toString())
                                .putInt("whichShift", 1)
                                .putAll(serverTemplateInput)
                                .build();
                        OneTimeWorkRequest myShiftWorkRequest = new OneTimeWorkRequest.
                                Builder(WebsiteWorker.class).setInputData(serverShiftInput).build();
                        WorkManager.getInstance(this).enqueue(myShiftWorkRequest);
                    }
                    for(Object id: secondShiftIds) {
                        Data serverShiftInput = new Data.Builder()
                                .putString("workType", "updateShift")
                                .putString("id", appPrefs.getString("activeId", ""))
                                .putString("appShiftId", String.valueOf(id))
                                .putString("appTemplateId", String.valueOf(templateId))
                                .putString("uuid", UUID.randomUUID().toString())
                                .putInt("whichShift", 2)
                                .putAll(serverTemplateInput)
                                .build();
                        OneTimeWorkRequest myShiftWorkRequest = new OneTimeWorkRequest.
                                Builder(WebsiteWorker.class).setInputData(serverShiftInput).build();
                        WorkManager.getInstance(this).enqueue(myShiftWorkRequest);
                    }
                }
            }
        }
    }

    /**
     * Opens the color dialog seeded with the button's current color. useAlpha is passed
     * through unchanged.
     */
    void showColorPicker(boolean useAlpha) {
        Button colorButton = (Button) findViewById(R.id.button_template_color);
        ColorDrawable buttonColor = (ColorDrawable) colorButton.getBackground();
        ColorPickerDialog colorPicker = new ColorPickerDialog(this, buttonColor.getColor(), useAlpha,
                new ColorPickerDialog.ColorPickerListener() {

                    @Override
                    public void onCancelled(ColorPickerDialog dialog) {
                        // Cancelling the dialog does more than close it. When at least one
                        // template or absence row exists, it opens ChooseColorEdit and passes on
                        // the current form values.
                        dialog.dialog.dismiss();
                        Cursor templateCursor = templateDb.fetchAll();
                        Cursor absenceCursor = absenceDb.fetchAll();
                        // With no template and no absence rows, only a toast is shown and the
                        // screen stays.
                        if(templateCursor.getCount() <= 0 && absenceCursor.getCount() <= 0) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    R.string.appropriate_template_absence, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            Switch allDay = (Switch) findViewById(R.id.switch_ganztags);
                            TextView startView = (TextView) findViewById(R.id.textView_von_edit);
                            TextView endView = (TextView) findViewById(R.id.textView_bis_edit);
                            TextView kuerzelView = (TextView) findViewById(R.id.textView_kuerzel);
                            TextView nameView = (TextView) findViewById(R.id.textView_dienst);
                            TextView locationView = (TextView) findViewById(R.id.textView_location);
                            Intent intent = new Intent(getApplicationContext(), ChooseColorEdit.class);
                            intent.putExtra("kuerzel", kuerzelView.getText().toString());
                            intent.putExtra("name", nameView.getText().toString());
                            intent.putExtra("location", locationView.getText().toString());
                            // templateId is a boxed Long, so it is stored as a Serializable extra
                            // and may be null for a template that is not yet saved.
                            intent.putExtra("_id", templateId);
                            // The time extras and an explicit ganztags=false are sent only for
                            // timed templates. onCreate treats a missing ganztags as true and then
                            // leaves the switch as it is.
                            if (!allDay.isChecked()) {
                                intent.putExtra("ganztags", false);
                                intent.putExtra("von", startView.getText().toString());
                                intent.putExtra("bis", endView.getText().toString());
                                intent.putExtra("pause", pauseView.getText().toString());
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_out_left, R.anim.stay);
                            shiftDb.close();
                            templateDb.close();
                            absenceDb.close();
                        }
                        // Both cursors are closed on both branches, including after the adapters
                        // themselves were closed above.
                        templateCursor.close();
                        absenceCursor.close();
                    }

                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int color) {
                        // Only the button background changes here. saveTemplate later reads the
                        // chosen color back from that background.
                        colorButton.setBackgroundColor(color);
                    }
                });
        // With this set, a touch outside the dialog does not cancel it and therefore does not
        // trigger the onCancelled navigation.
        colorPicker.dialog.setCanceledOnTouchOutside(false);
        colorPicker.show();
    }

    /**
     * Shows a progress dialog that cannot be dismissed by the user, then does all the database and
     * preference work on a new thread. The dialog is dismissed at the end even if that work
     * throws.
     */
    public void deleteTemplate() {
        progressDialog = ProgressDialog.show(this, getString(R.string.delete_dialog_text), getString(R.string.please_wait), true);
        new Thread() {
            @Override
            public void run() {
                try {
                    Cursor shiftCursor = shiftDb.fetchAll();
                    Cursor secondShiftCursor = secondShiftDb.fetchAll();
                    ArrayList shiftIds = new ArrayList();
                    ArrayList secondShiftIds = new ArrayList();
                    shiftCursor.moveToFirst();
                    while (shiftCursor.isAfterLast() == false) {
                        if(shiftCursor.getInt(shiftCursor.getColumnIndex("idTemplate")) == templateId) {
                            shiftIds.add(shiftCursor.getInt(shiftCursor.getColumnIndex("_id")));
                            // Rows are deleted while the same cursor is still being read. Their
                            // ids are also kept so matching deleteShift jobs can be queued later.
                            shiftDb.deleteEvent(shiftCursor.getInt(shiftCursor.getColumnIndex("_id")));
                        }
                        shiftCursor.moveToNext();
                    }
                    secondShiftCursor.moveToFirst();
                    while (secondShiftCursor.isAfterLast() == false) {
                        if(secondShiftCursor.getInt(secondShiftCursor.getColumnIndex("idTemplate")) == templateId) {
                            secondShiftIds.add(secondShiftCursor.getInt(secondShiftCursor.getColumnIndex("_id")));
                            secondShiftDb.deleteEvent(secondShiftCursor.getInt(secondShiftCursor.getColumnIndex("_id")));
                        }
                        secondShiftCursor.moveToNext();
                    }
                    // Each overtime row has two template slots. A slot that refers to the deleted
                    // template is cleared when the other slot is still used, and the whole row is
                    // removed otherwise.
                    Cursor databaseCursor = overtimeDb.fetchAll();
                    databaseCursor.moveToFirst();
                    while (databaseCursor.isAfterLast() == false) {
                        String overtimeOne = databaseCursor.getString(databaseCursor.getColumnIndexOrThrow("overtimeOne"));
                        String overtimeTwo = databaseCursor.getString(databaseCursor.getColumnIndexOrThrow("overtimeTwo"));
                        String year = databaseCursor.getString(databaseCursor.getColumnIndexOrThrow("year"));
                        String month = databaseCursor.getString(databaseCursor.getColumnIndexOrThrow("month"));
                        String date = databaseCursor.getString(databaseCursor.getColumnIndexOrThrow("date"));
                        Integer templateOne = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("idTemplateOne"));
                        Integer templateTwo = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("idTemplateTwo"));
                        if(databaseCursor.getInt(databaseCursor.getColumnIndex("idTemplateOne")) == templateId){
                            // Example: idTemplateOne 7 and idTemplateTwo 3, while deleting 7. The
                            // row keeps overtimeTwo and template 3, and slot one becomes "+ 00:00"
                            // with template -1.
                            if(templateTwo > 0){
                                int overtimeId = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("_id"));
                                overtimeDb.updateOvertime(overtimeId, date,
                                        month, year, "00:00", "00:00",
                                        "+ 00:00", overtimeTwo, -1, templateTwo);
                            } else {
                                overtimeDb.deleteOvertime(databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("_id")));
                            }
                        }
                        if(databaseCursor.getInt(databaseCursor.getColumnIndex("idTemplateTwo")) == templateId) {
                            if (templateOne > 0) {
                                int overtimeId = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("_id"));
                                overtimeDb.updateOvertime(overtimeId, date,
                                        month, year, "00:00", "00:00",
                                        overtimeOne, "+ 00:00", templateOne, -1);
                            } else {
                                overtimeDb.deleteOvertime(databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("_id")));
                            }
                        }
                        databaseCursor.moveToNext();
                    }
                    SharedPreferences appPrefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                    // The default is serialize(null), so a missing preference yields a null list,
                    // which the next check skips. A deserialize IOException falls through to the
                    // outer catch.
                    ArrayList templateIds = (ArrayList) JsonUtils.deserialize(appPrefs.getString("sortedIds", JsonUtils.serialize(null)));
                    if(templateIds != null) {
                        for(int i=0; i< templateIds.size(); i++) {
                            // Only the first matching id is removed and saved, and the loop then
                            // breaks, because the list holds each id once after saveTemplate.
                            if(String.valueOf(templateId).equals(templateIds.get(i))) {
                                templateIds.remove(i);
                                try {
                                    appPrefs.edit().remove("sortedIds").apply();
                                    SharedPreferences.Editor editor = appPrefs.edit();
                                    editor.putString("sortedIds", JsonUtils.serialize(templateIds)).apply();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                    shiftCursor.isAfterLast();
                    // The second-shift loop only ends once its cursor is past the end, so this
                    // branch runs after a normal scan. It deletes the template row, returns to
                    // Templates and closes all five adapters.
                    if(secondShiftCursor.isAfterLast()) {
                        templateDb.deleteTemplate(templateId);
                        Intent i = new Intent(getApplicationContext(), Templates.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(i);
                        overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
                        templateDb.close();
                        shiftDb.close();
                        secondShiftDb.close();
                        overtimeDb.close();
                        absenceDb.close();
                    }
                    SharedPreferences appPrefs2 = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
                    appPrefs2.edit();
                    // When "activeId" exists, one deleteTemplate job is queued, followed by one
                    // deleteShift job per shift removed above. whichShift tells apart the two
                    // shift tables.
                    if(appPrefs2.contains("activeId")) {
                        Data serverInput = new Data.Builder()
                                .putString("workType", "deleteTemplate")
                                .putString("id", appPrefs2.getString("activeId", ""))
                                .putString("appTemplateId", String.valueOf(templateId))
                                .putString("uuid", UUID.randomUUID().toString())
                                .build();
                        OneTimeWorkRequest myUpdateWorkRequest = new OneTimeWorkRequest.
                                Builder(WebsiteWorker.class).setInputData(serverInput).build();
                        WorkManager.getInstance(EditTemplate.this).enqueue(myUpdateWorkRequest);
                    }
                    if(appPrefs.contains("activeId")) {
                        for(Object id: shiftIds) {
                            Data serverInput = new Data.Builder()
                                    .putString("workType", "deleteShift")
                                    .putString("id", appPrefs.getString("activeId", ""))
                                    .putString("appShiftId", String.valueOf(id))
                                    .putString("uuid", UUID.randomUUID().toString())
                                    .putInt("whichShift", 1)
                                    .build();
                            OneTimeWorkRequest myUpdateWorkRequest = new OneTimeWorkRequest.
                                    Builder(WebsiteWorker.class).setInputData(serverInput).build();
                            WorkManager.getInstance(EditTemplate.this).enqueue(myUpdateWorkRequest);
                        }
                    }
                    if(appPrefs.contains("activeId")) {
                        for(Object id: secondShiftIds) {
                            Data serverInput = new Data.Builder()
                                    .putString("workType", "deleteShift")
                                    .putString("id", appPrefs.getString("activeId", ""))
                                    .putString("appShiftId", String.valueOf(id))
                                    .putString("uuid", UUID.randomUUID().toString())
                                    .putInt("whichShift", 2)
                                    .build();
                            OneTimeWorkRequest myUpdateWorkRequest = new OneTimeWorkRequest.
                                    Builder(WebsiteWorker.class).setInputData(serverInput).build();
                            WorkManager.getInstance(EditTemplate.this).enqueue(myUpdateWorkRequest);
                        }
                    }

                } catch (Exception ignored) {}

                // Runs whether or not the try block completed, so the progress dialog is always
                // dismissed once it has been shown.
                if (progressDialog!=null) {
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my);

        // The fragment is added only on a fresh start. After a recreation the fragment manager
        // restores it itself, and adding it again would duplicate the content.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ContentFragment()).commit();
        }

        // A missing "_id" extra reads as 0, which no row has (ids start at 1): templateId stays
        // null and the screen creates a new template.
        templateId = getIntent().getLongExtra("_id", 0);
        if(templateId == 0) {
            templateId = null;
        }
        Log.d("=====id====", String.valueOf(templateId));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The inflated action bar layout replaces the title, home and up elements that are
        // switched off below.
        final View customView = inflater.inflate(R.layout.actionbar_edit, null);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(customView);

        // All five adapters stay open for the life of the screen. Each navigation path closes them
        // before or after starting Templates.
        templateDb = new TemplatesDbAdapter(this);
        templateDb.open();

        shiftDb = new EventsDbAdapter2(this);
        shiftDb.open();

        secondShiftDb = new EventsDbAdapter(this);
        secondShiftDb.open();

        overtimeDb = new OvertimeDbAdapter(this);
        overtimeDb.open();

        absenceDb = new ExtraTable(this);
        absenceDb.open();

        Button discardButton = (Button) findViewById(R.id.button_template_discard);
        // Discard returns to Templates without saving. CLEAR_TOP reuses an existing Templates
        // instance, and NO_HISTORY keeps that launch off the back stack.
        discardButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Templates.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
                shiftDb.close();
                templateDb.close();
                secondShiftDb.close();
                overtimeDb.close();
                absenceDb.close();
            }
        });

        // Zero is a fully transparent color. It stays the color for a new template unless a
        // "color" extra is passed.
        int color = 0;
        Button colorButton = (Button) findViewById(R.id.button_template_color);
        Switch allDay = (Switch) findViewById(R.id.switch_ganztags);
        LinearLayout startLayout = (LinearLayout) findViewById(R.id.layout_start);
        LinearLayout endLayout = (LinearLayout) findViewById(R.id.layout_end);
        LinearLayout pauseLayout = (LinearLayout) findViewById(R.id.layout_pause);
        TextView startView = (TextView) findViewById(R.id.textView_von_edit);
        TextView endView = (TextView) findViewById(R.id.textView_bis_edit);
        TextView kuerzelView = (TextView) findViewById(R.id.textView_kuerzel);
        TextView nameView = (TextView) findViewById(R.id.textView_dienst);
        TextView locationView = (TextView) findViewById(R.id.textView_location);
        pauseView = (TextView) findViewById(R.id.textView_pause);

        if(templateId != null) {
            // Columns are read with no move call, so fetchById must return a cursor already on the
            // row. startManagingCursor ties its life to this activity.
            Cursor templateCursor = templateDb.fetchById(templateId);
            startManagingCursor(templateCursor);

            kuerzelView.setText(templateCursor.getString(
                    templateCursor.getColumnIndexOrThrow("kuerzel")));
            nameView.setText(templateCursor.getString(
                    templateCursor.getColumnIndexOrThrow("name")));
            locationView.setText(templateCursor.getString(
                    templateCursor.getColumnIndexOrThrow("location")));
            startView.setText(templateCursor.getString(
                    templateCursor.getColumnIndexOrThrow("von")));
            endView.setText(templateCursor.getString(
                    templateCursor.getColumnIndexOrThrow("bis")));
            pauseView.setText(templateCursor.getString(
                    templateCursor.getColumnIndexOrThrow("pause")));

            // The flag is stored as an integer, and any positive value means all-day.
            boolean isAllDayBoolean = templateCursor.getInt(templateCursor.getColumnIndexOrThrow("ganztags")) > 0;

            allDay.setChecked(isAllDayBoolean);
            // INVISIBLE hides the time rows but keeps their space, so the layout does not jump
            // when the switch toggles.
            if(isAllDayBoolean) {
                startLayout.setVisibility(View.INVISIBLE);
                endLayout.setVisibility(View.INVISIBLE);
                pauseLayout.setVisibility(View.INVISIBLE);
            } else {
                startLayout.setVisibility(View.VISIBLE);
                endLayout.setVisibility(View.VISIBLE);
                pauseLayout.setVisibility(View.VISIBLE);
            }
            color = templateCursor.getInt(templateCursor.getColumnIndexOrThrow("color"));
        }

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(false);
            }
        });
        Intent intent = getIntent();
        // A "color" extra overrides the stored color, for example when this screen is reopened
        // from ChooseColorEdit.
        color = intent.getIntExtra("color",color);
        colorButton.setBackgroundColor(color);

        // This reads the same "_id" extra as before and gives the same result, null when it is
        // absent or 0.
        templateId = intent.getLongExtra("_id", 0);
        if(templateId == 0) {
            templateId = null;
        }
        // Each text extra replaces the stored value only when present, so a plain edit launch
        // keeps the database values.
        if (intent.getStringExtra("kuerzel") != null) {
            kuerzelView.setText(intent.getStringExtra("kuerzel"));
        }
        if (intent.getStringExtra("name") != null) {
            nameView.setText(intent.getStringExtra("name"));
        }
        if (intent.getStringExtra("location") != null) {
            locationView.setText(intent.getStringExtra("location"));
        }
        // The default is true, so only an explicit false shows the time rows and applies the von,
        // bis and pause extras.
        if (!intent.getBooleanExtra("ganztags", true)) {
            allDay.setChecked(false);
            startLayout.setVisibility(View.VISIBLE);
            endLayout.setVisibility(View.VISIBLE);
            pauseLayout.setVisibility(View.VISIBLE);
            if (intent.getStringExtra("von") != null) {
                startView.setText(intent.getStringExtra("von"));
            }
            if (intent.getStringExtra("bis") != null) {
                endView.setText(intent.getStringExtra("bis"));
            }
            if (intent.getStringExtra("pause") != null) {
                pauseView.setText(intent.getStringExtra("pause"));
            }
        }
        // The listener is attached after the initial setChecked calls, so those calls do not run
        // it. The visibility they need is set by hand above.
        allDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    startLayout.setVisibility(View.INVISIBLE);
                    endLayout.setVisibility(View.INVISIBLE);
                    pauseLayout.setVisibility(View.INVISIBLE);
                } else {
                    startLayout.setVisibility(View.VISIBLE);
                    endLayout.setVisibility(View.VISIBLE);
                    pauseLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starts at the current time and seeds both start and end pickers. timeListener moves it
        // to the last picked time.
        final GregorianCalendar myTime = (GregorianCalendar) Calendar
                .getInstance();

        // listener to be called when a time is set for the dialog
        final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minute) {

                // In 24-hour mode both parts are zero-padded, so 7:05 becomes "07:05" and 14:30
                // stays "14:30".
                if(DateFormat.is24HourFormat(getApplicationContext())) {
                    if (pickingStart) {
                        if(minute < 10 && hour >= 10) {
                            startView.setText(hour + ":0" + minute);
                        } else if (hour < 10 && minute >= 10) {
                            startView.setText("0" + hour + ":" + minute);
                        } else if (minute < 10 && hour < 10) {
                            startView.setText("0" + hour + ":0" + minute);
                        } else {
                            startView.setText(hour + ":" + minute);
                        }
                    }
                    if (pickingEnd) {
                        if(minute < 10 && hour >= 10) {
                            endView.setText(hour + ":0" + minute);
                        } else if (hour < 10 && minute >= 10) {
                            endView.setText("0" + hour + ":" + minute);
                        } else if (minute < 10 && hour < 10) {
                            endView.setText("0" + hour + ":0" + minute);
                        } else {
                            endView.setText(hour + ":" + minute);
                        }
                    }
                } else {
                    // Maps the 24-hour value to 12-hour form: 0 becomes 12 AM, 1–11 are AM, 12 is
                    // PM, and 13–23 drop by 12 and are PM.
                    String am_pm = "PM";
                    if(hour > 12) {
                        hour -= 12;
                    } else if(hour == 0) {
                        hour += 12;
                        am_pm = "AM";
                    } else if(hour == 12) {
                        am_pm = "PM";
                    } else {
                        am_pm = "AM";
                    }
                    if(pickingStart) {
                        // The minute test comes first, so 13:05 gives "1:05  PM" with an unpadded
                        // hour, while 9:30 gives "09:30  AM". Two spaces separate the time from AM
                        // or PM.
                        if(minute < 10) {
                            startView.setText(hour + ":0" + minute + "  " + am_pm);
                        } else if (hour < 10) {
                            startView.setText("0" + hour + ":" + minute + "  " + am_pm);
                        } else if (minute < 10 && hour < 10) {
                            startView.setText("0" + hour + ":0" + minute + "  " + am_pm);
                        } else {
                            startView.setText(hour + ":" + minute + "  " + am_pm);
                        }
                    }
                    if(pickingEnd) {
                        if(minute < 10) {
                            endView.setText(hour + ":0" + minute + "  " + am_pm);
                        } else if (hour < 10) {
                            endView.setText("0" + hour + ":" + minute + "  " + am_pm);
                        } else if (minute < 10 && hour < 10) {
                            endView.setText("0" + hour + ":0" + minute + "  " + am_pm);
                        } else {
                            endView.setText(hour + ":" + minute + "  " + am_pm);
                        }
                    }
                }
                // view.getHour() is used because the hour parameter may have been shifted to
                // 12-hour form above. myTime needs the original 24-hour value.
                myTime.set(Calendar.HOUR_OF_DAY, view.getHour());
                myTime.set(Calendar.MINUTE, minute);
            }
        };

        // Stores the raw numbers for the next dialog and the padded text for display, so 0:45
        // becomes "00:45".
        final TimePickerDialog.OnTimeSetListener pauseListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minute) {
                pauseHour = hour;
                pauseMinute = minute;
                if(minute < 10 && hour >= 10) {
                    pauseTime = hour + ":0" + minute;
                } else if (hour < 10 && minute >= 10) {
                    pauseTime = "0" + hour + ":" + minute;
                } else if (minute < 10 && hour < 10) {
                    pauseTime = "0" + hour + ":0" + minute;
                } else {
                    pauseTime = hour + ":" + minute;
                }
                pauseView.setText(pauseTime);
            }
        };

        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(EditTemplate.this,
                        timeListener, myTime.get(Calendar.HOUR_OF_DAY),
                        myTime.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getApplicationContext())).show();
                // The flags are set after show() and still take effect, because timeListener runs
                // only later, when the user confirms a time.
                pickingEnd = false;
                pickingStart = true;
            }
        });

        endView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(EditTemplate.this,
                        timeListener, myTime.get(Calendar.HOUR_OF_DAY),
                        myTime.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getApplicationContext())).show();
                pickingEnd= true;
                pickingStart= false;
            }
        });

        pauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the subclass so the title follows the wheel. The stored pause hour and
                // minute make the dialog reopen at the previous value.
                new PauseTimeDialog(EditTemplate.this,
                        pauseListener, pauseHour, pauseMinute).show();
            }
        });
    }

    /**
     * Always in 24-hour mode. Being an inner class, it writes the activity's pause fields directly
     * while the user scrolls.
     */
    public class PauseTimeDialog extends TimePickerDialog {
        public PauseTimeDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute) {
            // The title is set once here, since the picker only reports later changes through
            // onTimeChanged.
            super(context, callBack, hourOfDay, minute, true);
            updateTitle(hourOfDay, minute);
        }

        /**
         * Left-pads values below 10 with one zero: 7 gives "07" and 12 gives "12".
         */
        private String pad(int c) {
            String s = "";
            if (c < 10)
                s += "0";
            s += c;
            return s;
        }

        public void updateTitle(int hourOfDay, int minute) {
            // Only the minute is padded, so 1 hour 5 minutes reads "1:05".
            this.setTitle(hourOfDay + ":" + pad(minute));
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute);
            updateTitle(hourOfDay, minute);
            // The fields track every wheel movement, but pauseView only changes once pauseListener
            // runs on confirm.
            pauseHour = hourOfDay;
            pauseMinute = minute;
            if(minute < 10 && hourOfDay >= 10) {
                pauseTime = hourOfDay + ":0" + minute;
            } else if (hourOfDay < 10 && minute >= 10) {
                pauseTime = "0" + hourOfDay + ":" + minute;
            } else if (minute < 10 && hourOfDay < 10) {
                pauseTime = "0" + hourOfDay + ":0" + minute;
            } else {
                pauseTime = hourOfDay + ":" + minute;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and delete return true after handling. Any other item goes to the superclass.
        int id = item.getItemId();
        switch(id) {
            case R.id.action_save:
                TextView nameView = (TextView) findViewById(R.id.textView_dienst);
                TextView kuerzelView = (TextView) findViewById(R.id.textView_kuerzel);
                Switch allDay = (Switch) findViewById(R.id.switch_ganztags);
                TextView startView = (TextView) findViewById(R.id.textView_von_edit);
                TextView endView = (TextView) findViewById(R.id.textView_bis_edit);
                // Checked in order: empty name, then an abbreviation over five characters, then
                // missing start or end for a timed template. Each failure shows a toast and keeps
                // the screen open.
                if(nameView.getText().length() <= 0 || nameView.equals("")) {
                    Toast.makeText(this, getString(R.string.empty_dienst_name), Toast.LENGTH_SHORT).show();
                } else if (kuerzelView.getText().length() > 5) {
                    Toast toast = Toast.makeText(this, getString(R.string.kuerzel_too_long), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    if (!allDay.isChecked()) {
                        if(startView.getText().length() == 0 || endView.getText().length() == 0) {
                            Toast.makeText(this, getString(R.string.empty_start_end), Toast.LENGTH_SHORT).show();
                        } else {
                            saveTemplate();
                            Intent intent = new Intent(getApplicationContext(), Templates.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                            overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
                            // After saving, the screen goes back to Templates and closes the
                            // adapters, the same way as in the all-day branch below.
                            shiftDb.close();
                            templateDb.close();
                            absenceDb.close();
                        }
                    } else {
                        saveTemplate();
                        Intent intent = new Intent(getApplicationContext(), Templates.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
                        shiftDb.close();
                        templateDb.close();
                        absenceDb.close();
                    }
                }
                break;
            case R.id.action_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.delete_dialog_head));
                // Not cancelable, so only OK or Cancel closes it. OK starts the background delete.
                builder.setMessage(getString(R.string.delete_dialog_text))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                deleteTemplate();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A public static class with a public no-argument constructor, which the fragment manager
     * needs to recreate it. It only supplies the content_my layout into the container view.
     */
    public static class ContentFragment extends Fragment {
        public ContentFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.content_my, container, false);
        }
    }
}
