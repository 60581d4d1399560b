/*
 * Shows and edits the overtime recorded for one day, split across up to two assigned shifts.
 * onCreate reads the day key and shift ids from the launching intent, loads the stored overtime
 * row and each shift template, turns each template into a working time with computeShiftDuration,
 * and shows that time adjusted by the overtime through computeOvertimeDifference. Tapping an
 * overtime opens OvertimeTimeDialog, which writes the picked hour and minute into activity fields;
 * the dialog's sign buttons then call refreshOvertimeViews to rebuild the overtime string and
 * totals for the slot being edited. Save writes both overtime strings back and, when an "activeId"
 * preference exists, queues one WebsiteWorker request per assigned shift; delete removes the row
 * and queues zero overtime instead.
 */
package de.pelvalia.roster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * The hour, minute and timeChanged fields are written by the inner OvertimeTimeDialog and read by
 * refreshOvertimeViews, so the dialog and the activity share one picked time for whichever slot is
 * being edited.
 */
public class EditOvertime extends EdgeToEdgeActivity {
    /**
     * Month and year arrive as intent strings and are only passed on unchanged to updateOvertime
     * when saving.
     */
    private String month = "";
    private String year = "";
    /**
     * Day key from the "date" extra; it selects the overtime row on load, save and delete, and its
     * third dash-separated piece is the day number sent back to CalendarView.
     */
    private String dateKey;
    /**
     * Template ids of the two shifts on this day; -1 is the default when the extra is missing, and
     * only values above 0 count as an assigned shift, enabling editing, duration lookup and
     * syncing for that slot.
     */
    private Integer shiftIdOne = -1;
    private Integer shiftIdTwo = -1;
    /**
     * Sign chosen by the last sign button for each slot; refreshOvertimeViews puts it in front of
     * the picked time and colours the text green for "+" and red otherwise.
     */
    private String signOne = "+";
    private String signTwo = "+";
    /**
     * Last time reported by the picker, shared by both slots; refreshOvertimeViews resets it to 0
     * when the picker has not moved since the last refresh.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * Overtime in the form sign, space, HH:MM, such as "- 01:30"; computeOvertimeDifference splits
     * on that space, so it must stay. The stored value replaces this default only for slots with
     * an assigned shift, so an unassigned slot is saved as "+ 00:00".
     */
    private String overtimeOne = "+ 00:00";
    private String overtimeTwo = "+ 00:00";
    private String workTimeOne = "00:00";  // temporary variable for work time of shift one and two etc.
    private String workTimeTwo = "00:00";
    /**
     * Working time after applying the overtime, as returned by computeOvertimeDifference; used
     * only for display.
     */
    private String diffOne = "00:00";
    private String diffTwo = "00:00";
    /**
     * Which slot the open dialog edits; each overtime click listener sets exactly one of them true
     * before showing the dialog.
     */
    Boolean editingOne = false;
    Boolean editingTwo = false;
    /**
     * Set by OvertimeTimeDialog.onTimeChanged and cleared at the end of every refresh.
     */
    Boolean timeChanged = false;

    /**
     * Both adapters are opened in onCreate and closed on each of the up, save and delete paths
     * back to CalendarView.
     */
    private OvertimeDbAdapter overtimeDb;
    private TemplatesDbAdapter shiftRepo;
    /**
     * Month shown by CalendarView on return; the current month unless the intent carries an
     * "mmonth" extra.
     */
    private GregorianCalendar monthCalendar;

    /**
     * Parse time for 24 hour format
     *
     * @param time string time
     * @return int hours in 24 hours format
     */
    private Integer parseHour24(String time) {
        // Splitting on the colon leaves the hours in the first piece for both forms; a duration
        // such as "24:00" has five characters, takes the 24-hour path and gives 24.
        String[] timePieces = time.split(":");
        // Strings of 6 or more characters are read as 12-hour form, with the marker after one or
        // more spaces. PM adds 12 to the hours but 12, so "07:10  PM" gives 19 and "12:10  AM" gives 0.
        if (time.length() < 6) {
            // 24 hour, "15:52"
            return Integer.parseInt(timePieces[0]);
        }
        // 12 hour, "07:10  PM"
        String[] amPm = timePieces[1].split(" +");
        // Splitting on one or more spaces puts the marker in the second piece, so "10  PM" becomes
        // "10" and "PM".
        if (amPm[1].equals("PM") || amPm[1].equals(" PM")) {
            return Integer.parseInt(timePieces[0]) % 12 + 12;
        }
        // Any marker other than PM counts as AM; the modulo maps 12 to 0 and leaves 1 to 11 as
        // they are.
        return Integer.parseInt(timePieces[0]) % 12;
    }

    /**
     * Parse time for minutes
     *
     * @param time string time
     * @return int minutes
     */
    private Integer parseMinute(String time) {
        // Minutes are the digits after the colon; for "15:52" that gives 52.
        String[] timePieces = time.split(":");
        if (time.length() < 6) {
            // 24 hour, "15:52"
            return Integer.parseInt(timePieces[1]);
        }
        // 12 hour, "07:10  PM"
        String[] amPm = timePieces[1].split(" ");
        // Splitting "10  PM" on a single space yields "10", an empty piece and "PM", so the first
        // piece holds the minute digits however many spaces follow.
        return Integer.parseInt(amPm[0]);
    }

    /**
     * Returns the working time of a shift template row as HH:mm: the span from start (column 6) to
     * end (column 7) minus the break (column 8). The span is measured between two calendar
     * instances, then round-tripped through HH:mm strings into Joda durations so that the break
     * can be subtracted.
     */
    @SuppressLint("SimpleDateFormat")
    private String computeShiftDuration(Cursor shift) {
        String start = shift.getString(6);
        String end = shift.getString(7);
        String breakTime = shift.getString(8);
        String twentyfourHShift = shift.getString(5);

        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();

        // Column 5 equal to "1" marks a 24 h shift, and empty start and end times show as no
        // working time. Returning "00:00" makes computeOvertimeDifference pass the overtime
        // through unchanged.
        if (twentyfourHShift.equals("1") || (start.equals("") && end.equals(""))) { // 24 h shift active
            return "00:00";
        }

        // Only hours are compared: an end hour equal to or before the start hour puts the end on
        // the following day. Example: 22:00 to 06:00 gives 8 hours, while 09:00 to 09:30 gives 24
        // h 30 min, which the modulo below folds to "00:30".
        if (parseHour24(start) >= parseHour24(end)) { // shift ends on the next day
            // The two branches differ only in the end day; the fixed year and month just give both
            // instants one shared calendar.
            calendarStart.set(2014, 11, 1, parseHour24(start), parseMinute(start));
            calendarEnd.set(2014, 11, 2, parseHour24(end), parseMinute(end));
        } else {
            calendarStart.set(2014, 11, 1, parseHour24(start), parseMinute(start));
            calendarEnd.set(2014, 11, 1, parseHour24(end), parseMinute(end));
        }

        long timeStart = calendarStart.getTimeInMillis();
        long timeEnd = calendarEnd.getTimeInMillis();

        long difference = timeEnd - timeStart;
        // Whole minutes and hours of the span, reduced modulo 60 and 24, so the span is read as
        // less than one day.
        long diffMinutes = (difference / (60 * 1000)) % 60;
        long diffHours = (difference / (60 * 60 * 1000)) % 24;

        // Zero hours and minutes come from equal start and end times, which the next-day rule
        // turns into exactly 24 hours; that case is shown as "24:00".
        if (diffHours == 0 && diffMinutes == 0) {
            diffHours = 24;
        }

        String result = String.format("%02d:%02d", diffHours, diffMinutes);

        // Parsing "00:00" and the span with one HH:mm pattern puts both on the same day, so their
        // millisecond difference is the span; the default lenient parse reads "24:00" as midnight
        // of the next day, keeping 24 hours.
        DateFormat formatter = new SimpleDateFormat("HH:mm");
        Date resultStart = null, resultEnd = null;
        try {
            resultStart = formatter.parse("00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            resultEnd = formatter.parse(result);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Duration durationShift = new Duration(resultStart.getTime(), resultEnd.getTime());

        // subtract break
        Date resultStart2 = null, resultEnd2 = null;
        try {
            resultStart2 = formatter.parse("00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // The break column is parsed with the same HH:mm pattern, so it must have that form to
            // be subtracted.
            resultEnd2 = formatter.parse(breakTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Duration durationBreak = new Duration(resultStart2.getTime(), resultEnd2.getTime());

        // The break (column 8, HH:mm) is taken off the shift length. Example: 09:00–17:00 with
        // break "00:30" gives "07:30". Duration.toPeriod puts whole time into hours, so hours may
        // exceed 23.
        durationShift = durationShift.minus(durationBreak);

        Period p = durationShift.toPeriod();

        // in case the break was longer than duration, print positive time difference anyway
        long mins = p.getMinutes();
        long hours = p.getHours();
        // Only the minute part is negated. A break 30 minutes longer than the shift prints as
        // "00:30".
        if (mins < 0) {
            mins = 0 - mins;
        }
        // The result is stored as workTimeOne or workTimeTwo and later parsed again by
        // computeOvertimeDifference.
        result = String.format("%02d:%02d", hours, mins);

        return result;
    }

    /**
     * Compute difference between shift duration and overtime
     *
     * @param shiftDuration String
     * @param overtime      String
     * @return String
     */
    private String computeOvertimeDifference(String shiftDuration, String overtime) {
        // The overtime is split at its single space into sign and HH:MM, such as "- 02:30" into
        // "-" and "02:30"; minute and hour parts are then added or subtracted separately and fixed
        // up by carry or borrow.
        String[] overtimePieces = overtime.split(" ");
        Integer overtimeMinutes = parseMinute(overtimePieces[1]);
        Integer overtimeHours = parseHour24(overtimePieces[1]);

        // A zero working time, as for 24 h shifts or shifts without times, returns the overtime
        // string itself, so the result then keeps the sign-and-space form such as "+ 01:00"
        // instead of plain HH:mm.
        if (shiftDuration.equals("00:00")) {
            return overtime;
        }

        System.out.println("Arbeitszeit:" + shiftDuration);
        System.out.println("Überstunden:" + overtime);

        Integer shiftMinutes = parseMinute(shiftDuration);
        Integer shiftHours = parseHour24(shiftDuration);

        Integer diffMinutes, diffHours;
        boolean negativeDiff = false;
        // Plus: both parts are summed, and minutes reach at most 59 + 59 = 118, so one carry below
        // is enough. Example: "07:30" with "+ 01:45" gives 75 minutes and 8 hours, then "09:15".
        if (overtimePieces[0].equals("+")) {
            diffMinutes = shiftMinutes + overtimeMinutes;
            diffHours = shiftHours + overtimeHours;
        } else {
            // Minus: parts are subtracted separately, so minutes can drop to -59 while hours stay
            // zero or above; the borrow below handles that.
            diffMinutes = shiftMinutes - overtimeMinutes;
            diffHours = shiftHours - overtimeHours;
            // When the overtime exceeds the shift, the result is the size of the deficit and the
            // sign moves into negativeDiff. Example: "01:00" with "- 02:30" gives 90 minutes,
            // printed as "-01:30".
            if (diffHours < 0) { // change to positive minus duration, change sign
                int deficit = -(diffHours * 60 + diffMinutes);
                // Another case: "02:30" with "- 03:00" gives hours -1 and minutes 30, a deficit of
                // 30, so 0 hours, 30 minutes and the minus flag.
                diffMinutes = deficit % 60;
                diffHours = deficit / 60;
                negativeDiff = true;
            }
        }
        // Carry for the plus case: 60 to 118 minutes become one more hour.
        if (diffMinutes >= 60) {
            diffMinutes = diffMinutes - 60;
            diffHours = diffHours + 1;
        }
        if (diffMinutes < 0) {
            // When the overtime hours reach the shift hours the net is under one hour, so the
            // minutes are just negated: diffMinutes minus itself twice is -diffMinutes. Example:
            // "01:00" with "- 01:30" gives hours 0 and minutes -30, then 30, and the flag below
            // makes it "-00:30".
            if (shiftHours <= overtimeHours) { // positive difference
                diffMinutes = diffMinutes - diffMinutes - diffMinutes;
            } else {
                // Otherwise one hour is borrowed: "07:30" with "- 01:45" gives 6 h -15 min, then 5
                // h 45 min, printed as "05:45".
                diffMinutes = diffMinutes + 60;
                if (diffHours < 0) {
                    diffHours = diffHours + 1;
                } else {
                    diffHours = diffHours - 1;
                }
            }
            // With a zero hour part the minus cannot be carried by the hours, so it is kept in the
            // flag.
            if (diffHours == 0 && shiftHours <= overtimeHours) {
                negativeDiff = true;
            }
        }

        String result = String.format("%02d:%02d", diffHours, diffMinutes);
        // The flag prefixes a minus to the unsigned parts; a positive result carries no sign,
        // unlike the overtime strings.
        if (negativeDiff) {
            result = String.format("-%02d:%02d", diffHours, diffMinutes);
        }
        return result;
    }

    // save values to database, sync via web worker
    private void saveOvertimeAndSync() {
        // Reads _id from the cursor that fetchByDate returns for dateKey, then rewrites that row
        // with both overtime strings and both shift ids; the two "00:00" arguments are fixed
        // values written with them.
        Cursor currentOvertime = overtimeDb.fetchByDate(dateKey);
        int _id = currentOvertime.getInt(currentOvertime.getColumnIndexOrThrow("_id"));

        // update roster table
        overtimeDb.updateOvertime(_id, dateKey, month, year, "00:00", "00:00", overtimeOne, overtimeTwo, shiftIdOne, shiftIdTwo);

        // sync with shift web service
        final SharedPreferences preferences = getSharedPreferences(
                "MyPreferences", Activity.MODE_PRIVATE);
        // Syncing happens only when an "activeId" preference exists; its value is sent as "id" in
        // each request.
        if (preferences.contains("activeId")) {
            // update in web service
            OneTimeWorkRequest saveRequest;
            Data inputData;
            // One request per assigned shift, told apart by whichShift 1 or 2, each with a new
            // random uuid; unassigned slots send nothing. enqueue only schedules the work, so
            // saving does not wait for the web service.
            if (shiftIdOne > 0) {
                // data to pass through to worker
                inputData = new Data.Builder()
                        .putString("workType", "updateOvertime")
                        .putString("id", preferences.getString("activeId", ""))
                        .putString("overtime", overtimeOne)
                        .putString("uuid", UUID.randomUUID().toString())
                        .putString("date", dateKey)
                        .putInt("whichShift", 1)
                        .build();
                saveRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                        .setInputData(inputData)
                        .build();
                WorkManager.getInstance(this).enqueue(saveRequest);
            }
            if (shiftIdTwo > 0) {
                // data to pass through to worker
                inputData = new Data.Builder()
                        .putString("workType", "updateOvertime")
                        .putString("id", preferences.getString("activeId", ""))
                        .putString("overtime", overtimeTwo)
                        .putString("uuid", UUID.randomUUID().toString())
                        .putString("date", dateKey)
                        .putInt("whichShift", 2)
                        .build();
                saveRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                        .setInputData(inputData)
                        .build();
                WorkManager.getInstance(this).enqueue(saveRequest);
            }
        }
    }

    // update text views while overtime is being edited (after sign or time pick)
    private void refreshOvertimeViews() {
        // The views are looked up again here because onCreate keeps them only in local variables.
        TextView textViewDiffShiftOne = (TextView) findViewById(R.id.textViewDiffShiftOne);
        TextView textViewOvertimeOne = (TextView) findViewById(R.id.textViewOvertimeOne);
        TextView textViewDiffShiftTwo = (TextView) findViewById(R.id.textViewDiffShiftTwo);
        TextView textViewOvertimeTwo = (TextView) findViewById(R.id.textViewOvertimeTwo);

        // The picker opens at 0:00 each time; if it has not moved since the last refresh, the old
        // hour and minute are dropped so the applied time matches what the picker shows.
        if (!timeChanged) {
            // reset to 0:00
            hour = 0;
            minute = 0;
        }

        // Only the slot whose dialog is open is rebuilt; its overtime string, colour and net time
        // change together.
        if (editingOne) {
            // refresh textViewOvertimeOne, textViewDiffShiftOne
            // overtimeOne
            if (minute < 10 && hour >= 10) { // minutes one digit, hours two digits
                // The four branches zero-pad hour and minute independently: hour 5, minute 7 gives
                // "+ 05:07" and hour 12, minute 30 gives "+ 12:30". The picker is in 24-hour form,
                // so hours stay within two digits.
                overtimeOne = signOne + " " + hour + ":0" + minute;
            } else if (hour < 10 && minute >= 10) {  // hours one digit, minutes two digits
                overtimeOne = signOne + " 0" + hour + ":" + minute;
            } else if (minute < 10 && hour < 10) {   // hours one, minutes one digit
                overtimeOne = signOne + " 0" + hour + ":0" + minute;
            } else {
                overtimeOne = signOne + " " + hour + ":" + minute;
            }
            textViewOvertimeOne.setText(getString(R.string.overtime) + "\n" + overtimeOne
                    + " " + getString(R.string.hours));
            if (signOne.equals("+")) {
                textViewOvertimeOne.setTextColor(Color.GREEN);
            } else {
                textViewOvertimeOne.setTextColor(Color.RED);
            }
            // diffOne
            diffOne = computeOvertimeDifference(workTimeOne, overtimeOne);
            // The net time reuses the working time computed in onCreate, so the shift template is
            // not read again.
            textViewDiffShiftOne.setText(" = " + getString(R.string.aw_duration) + " " + diffOne + " "
                    + getString(R.string.hours));
        }

        // Same steps as above for the second slot, using signTwo and workTimeTwo.
        if (editingTwo) {
            // refresh textViewOvertimeTwo, textViewDiffShiftTwo
            // overtimeTwo
            if (minute < 10 && hour >= 10) { // minutes one digit, hours two digits
                overtimeTwo = signTwo + " " + hour + ":0" + minute;
            } else if (hour < 10 && minute >= 10) {  // hours one digit, minutes two digits
                overtimeTwo = signTwo + " 0" + hour + ":" + minute;
            } else if (minute < 10 && hour < 10) {   // hours one, minutes one digit
                overtimeTwo = signTwo + " 0" + hour + ":0" + minute;
            } else {
                overtimeTwo = signTwo + " " + hour + ":" + minute;
            }
            textViewOvertimeTwo.setText(getString(R.string.overtime) + "\n" + overtimeTwo
                    + " " + getString(R.string.hours));
            if (signTwo.equals("+")) {
                textViewOvertimeTwo.setTextColor(Color.GREEN);
            } else {
                textViewOvertimeTwo.setTextColor(Color.RED);
            }
            // diffTwo
            diffTwo = computeOvertimeDifference(workTimeTwo, overtimeTwo);
            textViewDiffShiftTwo.setText(" = " + getString(R.string.aw_duration) + " " + diffTwo + " "
                    + getString(R.string.hours));
        }

        // Cleared so that a later refresh without a new pick starts from 0:00.
        timeChanged = false;
    }

    /**
     * Reads the intent, fills both slot views from the stored row and the shift templates, and
     * wires the up button and both overtime views.
     */
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_overtime);
        // The set callback is empty: picked times reach the activity through
        // OvertimeTimeDialog.onTimeChanged, and the dialog's positive button is blanked and
        // disabled below.
        final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker tp, int hourOfDay, int minutes) {

            }
        };

        // Writes "1" under "log" in the shared preferences; the up, save and delete paths write
        // the same value.
        final SharedPreferences.Editor editor = getSharedPreferences(
                "MyPreferences", Activity.MODE_PRIVATE).edit();
        editor.putString("log", "1");
        editor.apply();

        // Both adapters stay open while this screen is shown and are closed only on the paths back
        // to CalendarView.
        overtimeDb = new OvertimeDbAdapter(this);
        overtimeDb.open();
        shiftRepo = new TemplatesDbAdapter(this);
        shiftRepo.open();
        monthCalendar = (GregorianCalendar) Calendar.getInstance();

        // A custom action bar layout replaces the title and home icon.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.action_bar, null);

        final androidx.appcompat.app.ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setCustomView(mCustomView);

        // Up leaves without saving: changes live only in fields until the save menu item runs.
        Button buttonUp = (Button) findViewById(R.id.buttonUp);
        buttonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = getSharedPreferences(
                        "MyPreferences", Activity.MODE_PRIVATE).edit();
                editor.putString("log", "1");
                editor.apply();

                // go up
                String[] pieces = dateKey.split("-");
                // Leading zeros are stripped before parsing, so a third piece "07" gives day 7,
                // which CalendarView receives as the day to select.
                int day = Integer.parseInt(pieces[2].replaceFirst("^0*", ""));

                Intent calendar = new Intent(getApplicationContext(),
                        CalendarView.class);
                // CLEAR_TOP returns to an existing CalendarView in the task by clearing activities
                // above it, and NO_HISTORY keeps the started screen out of the back stack once
                // left.
                calendar.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                calendar.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                calendar.putExtra("month", monthCalendar);
                calendar.putExtra("selectedDayEdit", day);
                startActivity(calendar);

                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                // The adapters are closed after the next screen is started, since this screen is
                // being left.
                overtimeDb.close();
                shiftRepo.close();
            }

        });

        // check whether month, year, date number, text is passed through
        Intent inte = getIntent();
        // Missing id extras default to -1, which counts as no shift.
        month = inte.getStringExtra("month");
        year = inte.getStringExtra("year");
        dateKey = inte.getStringExtra("date");
        shiftIdOne = inte.getIntExtra("idOne", -1);
        shiftIdTwo = inte.getIntExtra("idTwo", -1);
        // A serialized calendar under "mmonth" replaces the current month set above.
        if (inte.getSerializableExtra("mmonth") != null) {
            monthCalendar = (GregorianCalendar) inte.getSerializableExtra("mmonth");
        }

        // The stored row for the day supplies both overtime strings before either slot is set up.
        Cursor currentOvertime = overtimeDb.fetchByDate(dateKey);

        // get text views
        final TextView textViewTitleShiftOne = (TextView) findViewById(R.id.textViewTitleShiftOne);
        final TextView textViewDiffShiftOne = (TextView) findViewById(R.id.textViewDiffShiftOne);
        final TextView textViewOvertimeOne = (TextView) findViewById(R.id.textViewOvertimeOne);

        // textview for overtime one
        String storedOvertimeOne = currentOvertime.getString(currentOvertime.getColumnIndexOrThrow("overtimeOne"));
        // The stored text is shown even when no shift is assigned; its colour follows the sign
        // before the first space.
        textViewOvertimeOne.setText(getString(R.string.overtime) + "\n" + storedOvertimeOne
                + " " + getString(R.string.hours));
        if (currentOvertime.getString(currentOvertime.getColumnIndexOrThrow("overtimeOne")).split(" ")[0].equals("+")) {
            textViewOvertimeOne.setTextColor(Color.GREEN);
        } else {
            textViewOvertimeOne.setTextColor(Color.RED);
        }

        // textviews for shift title one
        if (shiftIdOne > 0) {
            // Template columns used: 1 is shown in brackets after 2 when not empty, 6 and 7 are
            // start and end, 8 is shown as duration and subtracted as the break; empty start and
            // end read as no working time.
            Cursor shift = shiftRepo.fetchById(shiftIdOne);
            String shiftValues, workingTime;
            if (shift.getString(1).equals("")) {
                shiftValues = shift.getString(2);
                if (shift.getString(6).equals("") && shift.getString(7).equals("")) {
                    workingTime = getString(R.string.none);
                } else {
                    workingTime = shift.getString(6) + " - " + shift.getString(7)
                            + "\n" + getString(R.string.duration) + ": "
                            + shift.getString(8) + " " + getString(R.string.hours);
                }
            } else {
                shiftValues = shift.getString(2) + " (" + shift.getString(1) + ")";
                if (shift.getString(6).equals("") && shift.getString(7).equals("")) {
                    workingTime = getString(R.string.none);
                } else {
                    workingTime = shift.getString(6) + " - " + shift.getString(7)
                            + "\n" + getString(R.string.duration) + ": "
                            + shift.getString(8) + " " + getString(R.string.hours);
                }
            }

            // save temporary shift duration
            workTimeOne = computeShiftDuration(shift);

            // The title shows the template and its computed working time; for example 09:00 -
            // 17:00 with 00:30 in column 8 shows 07:30.
            textViewTitleShiftOne.setText(getString(R.string.aw) + ": " + shiftValues
                    + "\n" + workingTime + "\n" + getString(R.string.aw_duration) + "= "
                    + workTimeOne + " " + getString(R.string.hours));

            // The overtime field takes the stored value only here, so a slot without a shift keeps
            // "+ 00:00".
            overtimeOne = currentOvertime.getString(currentOvertime.getColumnIndexOrThrow("overtimeOne"));
            diffOne = computeOvertimeDifference(workTimeOne, overtimeOne);
            textViewDiffShiftOne.setText(" = " + getString(R.string.aw_duration) + " " + diffOne + " "
                    + getString(R.string.hours));
            // A disabled view receives no clicks, so the dialog can only be opened for a slot with
            // an assigned shift.
            textViewOvertimeOne.setEnabled(true);
        } else {
            // Without a shift the slot shows zero working and net time, and workTimeOne keeps its
            // "00:00" default.
            textViewTitleShiftOne.setText(getString(R.string.aw) + ": " + getString(R.string.no_shift)
                    + "\n" + getString(R.string.aw_duration) + "= 00:00 " + getString(R.string.hours));
            textViewDiffShiftOne.setText(" = " + getString(R.string.aw_duration) + " 00:00 "
                    + getString(R.string.hours));
            textViewOvertimeOne.setEnabled(false);
        }

        // get text views
        final TextView textViewTitleShiftTwo = (TextView) findViewById(R.id.textViewTitleShiftTwo);
        final TextView textViewDiffShiftTwo = (TextView) findViewById(R.id.textViewDiffShiftTwo);
        final TextView textViewOvertimeTwo = (TextView) findViewById(R.id.textViewOvertimeTwo);

        // textview for overtime two
        String storedOvertimeTwo = currentOvertime.getString(currentOvertime.getColumnIndexOrThrow("overtimeTwo"));
        textViewOvertimeTwo.setText(getString(R.string.overtime) + "\n" + storedOvertimeTwo
                + " " + getString(R.string.hours));
        if (currentOvertime.getString(currentOvertime.getColumnIndexOrThrow("overtimeTwo")).split(" ")[0].equals("+")) {
            textViewOvertimeTwo.setTextColor(Color.GREEN);
        } else {
            textViewOvertimeTwo.setTextColor(Color.RED);
        }

        // textviews for shift title two
        if (shiftIdTwo > 0) {
            // Same handling as the first slot, labelled with R.string.aw2 and stored in the "Two"
            // fields.
            Cursor shift = shiftRepo.fetchById(shiftIdTwo);
            String shiftValues, workingTime;
            if (shift.getString(1).equals("")) {
                shiftValues = shift.getString(2);
                if (shift.getString(6).equals("") && shift.getString(7).equals("")) {
                    workingTime = getString(R.string.none);
                } else {
                    workingTime = shift.getString(6) + " - " + shift.getString(7)
                            + "\n" + getString(R.string.duration) + ": "
                            + shift.getString(8) + " " + getString(R.string.hours);
                }
            } else {
                shiftValues = shift.getString(2) + " (" + shift.getString(1) + ")";
                if (shift.getString(6).equals("") && shift.getString(7).equals("")) {
                    workingTime = getString(R.string.none);
                } else {
                    workingTime = shift.getString(6) + " - " + shift.getString(7)
                            + "\n" + getString(R.string.duration) + ": "
                            + shift.getString(8) + " " + getString(R.string.hours);
                }
            }

            // save temporary shift duration
            workTimeTwo = computeShiftDuration(shift);

            textViewTitleShiftTwo.setText(getString(R.string.aw2) + ": " + shiftValues
                    + "\n" + workingTime + "\n" + getString(R.string.aw_duration) + "= "
                    + workTimeTwo + " " + getString(R.string.hours));

            // As above, only an assigned second shift loads the stored second overtime.
            overtimeTwo = currentOvertime.getString(currentOvertime.getColumnIndexOrThrow("overtimeTwo"));
            diffTwo = computeOvertimeDifference(workTimeTwo, overtimeTwo);
            textViewDiffShiftTwo.setText(" = " + getString(R.string.aw_duration) + " " + diffTwo + " "
                    + getString(R.string.hours));
            textViewOvertimeTwo.setEnabled(true);
        } else {
            textViewTitleShiftTwo.setText(getString(R.string.aw2) + ": " + getString(R.string.no_shift)
                    + "\n" + getString(R.string.aw_duration) + "= 00:00 " + getString(R.string.hours));
            textViewDiffShiftTwo.setText(" = " + getString(R.string.aw_duration) + " 00:00 "
                    + getString(R.string.hours));
            textViewOvertimeTwo.setEnabled(false);
        }

        // listener for overtime one
        textViewOvertimeOne.setOnClickListener(new View.OnClickListener() {

            @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
            @Override
            public void onClick(View v) {
                // time picker view for overtime one
                TimePickerDialog mTimePicker;
                // Each tap builds a fresh dialog starting at 0:00 in 24-hour form; editingOne and
                // editingTwo tell the sign buttons which slot to rebuild.
                mTimePicker = new OvertimeTimeDialog(EditOvertime.this, listener, 0, 0);

                editingOne = true;
                editingTwo = false;

                // sign buttons, disabled empty button
                mTimePicker.setButton(DialogInterface.BUTTON_NEUTRAL, "-", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // negative
                        signOne = "-";
                        refreshOvertimeViews();
                    }
                });
                // The sign buttons are the only way to apply a pick: "-" sits on the neutral slot
                // and "+" on the negative slot, and each sets the sign and rebuilds the views.
                mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, "+", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // positive
                        signOne = "+";
                        refreshOvertimeViews();
                    }
                });
                // The positive slot gets an empty label and is disabled after show, so there is no
                // separate confirm action.
                mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

                mTimePicker.show();

                // getButton is called after show() because the dialog creates its buttons when
                // shown and returns null before that.
                mTimePicker.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                mTimePicker.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(30);
                mTimePicker.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(30);
            }
        });

        // listener for overtime two
        textViewOvertimeTwo.setOnClickListener(new View.OnClickListener() {

            @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
            @Override
            public void onClick(View v) {
                // time picker view for overtime two
                TimePickerDialog mTimePicker;
                // Same dialog as for the first slot, with editingTwo marking the second slot as
                // the target.
                mTimePicker = new OvertimeTimeDialog(EditOvertime.this, listener, 0, 0);

                editingOne = false;
                editingTwo = true;

                // sign buttons, disabled empty button
                mTimePicker.setButton(DialogInterface.BUTTON_NEUTRAL, "-", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // negative
                        signTwo = "-";
                        refreshOvertimeViews();
                    }
                });
                mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, "+", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // positive
                        signTwo = "+";
                        refreshOvertimeViews();
                    }
                });
                mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

                mTimePicker.show();

                mTimePicker.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                mTimePicker.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(30);
                mTimePicker.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(30);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_overtime, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles save and delete, which both leave for CalendarView and return true; other items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save writes the current fields, which hold the stored values unless a sign button was
        // pressed.
        if (id == R.id.action_save) {

            final SharedPreferences.Editor editor = getSharedPreferences(
                    "MyPreferences", Activity.MODE_PRIVATE).edit();
            editor.putString("log", "1");
            editor.apply();

            // save values
            saveOvertimeAndSync();

            // go up
            String[] pieces = dateKey.split("-");
            int day = Integer.parseInt(pieces[2].replaceFirst("^0*", ""));

            Intent calendar = new Intent(getApplicationContext(),
                    CalendarView.class);
            calendar.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            calendar.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            calendar.putExtra("month", monthCalendar);
            calendar.putExtra("selectedDayEdit", day);
            startActivity(calendar);

            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            overtimeDb.close();
            shiftRepo.close();
        } else if (id == R.id.action_delete) {
            final SharedPreferences preferences = getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("log", "1");
            editor.apply();

            // Delete removes the row found by dateKey, then reports zero overtime for each
            // assigned shift to the web service.
            Cursor currentOvertime = overtimeDb.fetchByDate(dateKey);
            int _id = currentOvertime.getInt(currentOvertime.getColumnIndexOrThrow("_id"));

            // delete overtime, set to 0
            overtimeDb.deleteOvertime(_id);

            String[] pieces = dateKey.split("-");
            int day = Integer.parseInt(pieces[2].replaceFirst("^0*", ""));

            // sync with shift web service
            if (preferences.contains("activeId")) {
                // update shift 1 and shift 2
                if (shiftIdOne > 0) {
                    // data to pass through to worker
                    Data inputData = new Data.Builder()
                            .putString("workType", "updateOvertime")
                            .putString("id", preferences.getString("activeId", ""))
                            .putString("overtime", "+ 00:00")
                            .putString("uuid", UUID.randomUUID().toString())
                            .putString("date", dateKey)
                            .putInt("whichShift", 1)
                            .build();
                    OneTimeWorkRequest saveRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                            .setInputData(inputData)
                            .build();
                    WorkManager.getInstance(this).enqueue(saveRequest);
                }
                if (shiftIdTwo > 0) {
                    // data to pass through to worker
                    Data inputData = new Data.Builder()
                            .putString("workType", "updateOvertime")
                            .putString("id", preferences.getString("activeId", ""))
                            .putString("overtime", "+ 00:00")
                            .putString("uuid", UUID.randomUUID().toString())
                            .putString("date", dateKey)
                            .putInt("whichShift", 2)
                            .build();
                    OneTimeWorkRequest saveRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                            .setInputData(inputData)
                            .build();
                    WorkManager.getInstance(this).enqueue(saveRequest);
                }
            }

            // Delete returns to the same day in CalendarView as save does.
            Intent calendar = new Intent(getApplicationContext(),
                    CalendarView.class);
            calendar.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            calendar.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            calendar.putExtra("month", monthCalendar);
            calendar.putExtra("selectedDayEdit", day);
            startActivity(calendar);

            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            overtimeDb.close();
            shiftRepo.close();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * An inner rather than static class, so onTimeChanged can write the activity's hour, minute
     * and timeChanged fields.
     */
    public class OvertimeTimeDialog extends TimePickerDialog {

        public OvertimeTimeDialog(Context context, OnTimeSetListener callBack,
                                  int hourOfDay, int minute) {
            // The final true selects the 24-hour view, so hours range from 0 to 23.
            super(context, callBack, hourOfDay, minute, true);
            updateDialogTitle(hourOfDay, minute);
        }

        /**
         * Pads single digits with a leading zero: 5 gives "05", 12 stays "12".
         */
        private String padTwoDigits(int num) {
            return (num < 10 ? "" + "0" : "") + num;
        }

        public void updateDialogTitle(int hourOfDay, int minute) {
            // Only the minute is padded, so 7 h 5 min is titled "7:05".
            setTitle(getString(R.string.overtime_title) + ": " + hourOfDay + ":" + padTwoDigits(minute));
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Title and shared fields follow every movement of the picker, so its last position is
            // what a sign button applies.
            super.onTimeChanged(view, hourOfDay, minute);
            updateDialogTitle(hourOfDay, minute);
            hour = hourOfDay;
            EditOvertime.this.minute = minute;
            timeChanged = true;
        }
    }

}
