/*
 * Collects a date range and a shift choice, then walks each day of that range on a background
 * task. For each day it looks up the scheduled template in one or both schedule stores and turns
 * the template's start, end and break times, plus any overtime entry, into list rows and running
 * Joda Durations. The task writes names, values, the three Durations and four summary strings into
 * activity fields. onTaskFinished then reads those fields and passes them to CalculateList as
 * Intent extras. onTaskStarted and onTaskFinished wrap each run in a progress dialog and a
 * rotation lock, and the four store adapters are opened in onCreate.
 */
package de.pelvalia.roster;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * Implements ActionCallback so that CalculateTask can call onTaskStarted before its work and
 * onTaskFinished after it, both on the UI thread.
 */
public class Calculate extends EdgeToEdgeActivity implements ActionCallback{

	// database adapters
	private TemplatesDbAdapter templateStore;
    /**
     * Read for shiftMode 1 and 3; the overtime for these days comes from the overtimeOne column.
     */
    private EventsDbAdapter2 scheduleOneStore;
    /**
     * Read for shiftMode 2 and 3; the overtime for these days comes from the overtimeTwo column.
     */
    private EventsDbAdapter scheduleTwoStore;
    private OvertimeDbAdapter overtimeStore;
    /**
     * Created in onTaskStarted, dismissed in onTaskFinished, and dismissed and set to null in
     * onPause, so it can be null by the time a task finishes.
     */
    private ProgressDialog progressDialog;

	// variables
	public Boolean pickingStart=false;
	/**
	 * The two date views share one picker listener, and these flags tell it which view to fill;
	 * each view's click handler sets exactly one of them to true.
	 */
	public Boolean pickingEnd=false;

	/**
	 * Parallel lists: the row label at index i in names belongs to the time text at index i in
	 * values, and every add to one is paired with an add to the other.
	 */
	public ArrayList names = new ArrayList();
	public ArrayList values = new ArrayList();
	
	/**
	 * These strings are filled at the end of runCalculation and read by onTaskFinished to build
	 * the Intent extras.
	 */
	public String totalText = "";
	public String overtimeText = "";
	public String overtimeAllText = "";
	public String datesText = "";

	public long spareMillisOne = 0;
	public long spareMillisTwo = 0;
	public long spareMillisThree = 0;
	public long spareMillisFour = 0;


    // form fields
    public TextView startDateView;
    public TextView endDateView;

    /**
     * 1 reads schedule one only, 2 reads schedule two only, and 3 reads both; it is set by the
     * three shift TextViews and starts at 1.
     */
    public Integer shiftMode = 1;

    /**
     * Used as a zero point: a time text parsed with "HH:mm", minus this value parsed the same way,
     * gives the text's length as a Duration, so "01:30" becomes 90 minutes.
     */
    public String dayStartTime = "00:00";

    /**
     * Holds the signed sum of overtime entries only; overtimeAllDuration adds worked time to that,
     * and templateDuration holds worked time less breaks without any overtime.
     */
    public Duration overtimeDuration = new Duration(0,0);
    public Duration overtimeAllDuration = new Duration(0,0);
    public Duration templateDuration = new Duration(0,0);


    /**
     * A string shorter than 6 characters is read as 24-hour "HH:mm". Longer strings are read as
     * 12-hour time with an AM/PM suffix: 12 AM is hour 0, and PM adds 12 to the other hours.
     */
    private Integer parseHour(String time) {
        int hour = 00;
        String[] time1 = time.split(":");
        // Text of five characters or fewer, such as "08:30", takes the 24-hour branch, while "8:05
        // AM" (seven characters) takes the 12-hour branch.
        if(time.length() < 6) {
            hour = Integer.parseInt(time1[0]);
        } else {
            // Splitting on one or more spaces turns the minute part of "09:30 PM", which is "30
            // PM", into ["30", "PM"].
            String[] time2 = time1[1].split(" +");
            if(time2[1].equals("PM") || time2[1].equals(" PM")) {
                // For example, "3:05 PM" gives 3 % 12 + 12 = 15, and "12:15 PM" gives 0 + 12 = 12.
                hour = Integer.parseInt(time1[0]) % 12 + 12;
            } else {
                // For example, "12:40 AM" gives 12 % 12 = 0.
                hour = Integer.parseInt(time1[0]) % 12;
            }
        }
        return hour;
    }
    /**
     * Follows the same length rule as parseHour; in the 12-hour form the minutes are the number
     * before the space, so "9:30 PM" gives 30.
     */
    private Integer parseMinute(String time) {
        int minute = 00;
        String[] time1 = time.split(":");
        if(time.length() < 6) {
            minute = Integer.parseInt(time1[1]);
        } else {
            String[] time2 = time1[1].split(" ");
            minute = Integer.parseInt(time2[0]);
        }
        return minute;
    }

	/**
	 * doInBackground runs runCalculation off the UI thread, and onPreExecute and onPostExecute
	 * hand the start and the result to the listener on the UI thread.
	 */
	class CalculateTask extends AsyncTask<String, Integer, String>{

		private final ActionCallback listener;
		
		public CalculateTask(ActionCallback listener){
			this.listener = listener;	
		}
		
		/**
		 * names, values and the three Durations are activity fields, so each run starts them anew
		 * and a second run in the same instance shows only its own period.
		 */
		protected String runCalculation(String... params){
            names = new ArrayList();
            values = new ArrayList();
            // All three fields share one zero Duration, which is harmless because Joda Durations
            // are immutable and plus and minus return new objects.
            overtimeDuration = overtimeAllDuration = templateDuration = new Duration(0,0);

            try {
                // df is the device's short date format, which is the same format onDateSet uses to
                // fill the two views, so their text parses back. format builds the "yyyy-MM-dd"
                // key that the stores are queried by.
                DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                Date startDate = df.parse(startDateView.getText().toString());
                Date endDate = df.parse(endDateView.getText().toString());

                long start = startDate.getTime();
                long end = endDate.getTime();

                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(startDate);
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(endDate);

                Date currentDate = startCalendar.getTime();

                // The end date is included, so equal start and end dates give one pass and a range
                // from the 1st to the 3rd gives three.
                while (!startCalendar.after(endCalendar)) {

                    String date = format.format(currentDate);
                    String show = df.format(currentDate);
                    DateFormat df2 = new SimpleDateFormat("EE");
                    String showDate = df2.format(currentDate) + " " + show;

                    // A null cursor means the day has no entry in that store, and the block for it
                    // is skipped.
                    Cursor cursorOne = scheduleOneStore.fetchByDate(date);
                    Cursor cursorTwo = scheduleTwoStore.fetchByDate(date);
                    Cursor overtimeCursor = overtimeStore.fetchByDate(date);

                    // Only one of the four blocks can match in modes 1 and 2. In mode 3, both
                    // lower blocks run, so a day found in both schedules gives two template rows
                    // and can add overtime from both columns.
                    if (cursorOne != null && shiftMode == 1) {
                        int id = cursorOne.getInt(cursorOne.getColumnIndex("idTemplate"));
                        Cursor templateCursor = templateStore.fetchById(id);

                        try {
                            // A ParseException here is printed, and the loop goes on to the
                            // overtime check and to the next day.
                            addTemplateDay(templateCursor, date, "1", showDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // check for overtime
                        if (overtimeCursor != null) {
                            String overtime1 = overtimeCursor.getString(overtimeCursor.getColumnIndexOrThrow("overtimeOne"));
                            // "+ 00:00" stands for no overtime and adds no row; any other text is
                            // passed to addOvertime.
                            if (!overtime1.equals("+ 00:00")) {
                                try {
                                    addOvertime(templateCursor, overtime1, showDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The template and schedule cursors are closed inside each block. The
                        // overtime cursor is closed once after all the blocks, because in mode 3
                        // both blocks read it.
                        templateCursor.close();
                        cursorOne.close();
                    }

                    if (cursorTwo != null && shiftMode == 2) {
                        int id = cursorTwo.getInt(cursorTwo.getColumnIndex("idTemplate"));
                        Cursor templateCursor = templateStore.fetchById(id);

                        try {
                            addTemplateDay(templateCursor, date, "1", showDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // check for overtime
                        if (overtimeCursor != null) {
                            String overtime2 = overtimeCursor.getString(overtimeCursor.getColumnIndexOrThrow("overtimeTwo"));
                            if (!overtime2.equals("+ 00:00")) {
                                try {
                                    addOvertime(templateCursor, overtime2, showDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        templateCursor.close();
                        cursorTwo.close();
                    }

                    if (cursorOne != null && shiftMode == 3) {
                        int id = cursorOne.getInt(cursorOne.getColumnIndex("idTemplate"));
                        Cursor templateCursor = templateStore.fetchById(id);

                        try {
                            addTemplateDay(templateCursor, date, "1", showDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // check for overtime
                        if (overtimeCursor != null) {
                            String overtime1 = overtimeCursor.getString(overtimeCursor.getColumnIndexOrThrow("overtimeOne"));
                            if (!overtime1.equals("+ 00:00")) {
                                try {
                                    addOvertime(templateCursor, overtime1, showDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        templateCursor.close();
                        cursorOne.close();
                    }

                    if (cursorTwo != null && shiftMode == 3) {
                        int id = cursorTwo.getInt(cursorTwo.getColumnIndex("idTemplate"));
                        Cursor templateCursor = templateStore.fetchById(id);

                        try {
                            addTemplateDay(templateCursor, date, "1", showDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // check for overtime
                        if (overtimeCursor != null) {
                            String overtime2 = overtimeCursor.getString(overtimeCursor.getColumnIndexOrThrow("overtimeTwo"));
                            if (!overtime2.equals("+ 00:00")) {
                                try {
                                    addOvertime(templateCursor, overtime2, showDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        templateCursor.close();
                        cursorTwo.close();
                    }

                    if (overtimeCursor != null) {
                        overtimeCursor.close();
                    }

                    // sleeping
                    try {
                        // Each day waits 100 ms, so a 31-day range takes at least 3.1 seconds
                        // before the list opens.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    // Adding one Calendar.DATE moves across month and year ends, so 31 Jan goes on
                    // to 1 Feb.
                    startCalendar.add(Calendar.DATE, 1);
                    currentDate = startCalendar.getTime();
                }

                // overtime entries only
                Period overtime = overtimeDuration.toPeriod();
                long mo = overtime.getMinutes();
                long ho = overtime.getHours();
                // The sign is taken from the milliseconds rather than from the hours, because -30
                // minutes gives 0 hours; with this flag that case still shows "-00:30".
                boolean overtimeUnder = overtimeDuration.getMillis() < 0;
                if(mo < 0)
                    mo = 0 - mo;

                // worked time and overtime together
                Period overtimeAll = overtimeAllDuration.toPeriod();
                long overtimeAllMinutes = overtimeAll.getMinutes();
                long overtimeAllHours = overtimeAll.getHours();
                boolean overtimeAllUnder = overtimeAllDuration.getMillis() < 0;
                // Both parts are made positive so that the "-" prefix at the later branch does not
                // print a second minus sign; -2h15m becomes "-02:15".
                if(overtimeAllUnder)
                {
                    overtimeAllHours = 0 - overtimeAllHours;
                    overtimeAllMinutes = 0 - overtimeAllMinutes;
                }

                // worked time of the templates
                Period template = templateDuration.toPeriod();
                long templateMinutes = template.getMinutes();
                long templateHours = template.getHours();
                // Only the minutes are made positive here; the hours keep their sign as printed.
                if(templateMinutes < 0)
                {
                    templateMinutes = 0 - templateMinutes;
                }

                totalText = getString(R.string.template_hours) + ": " + String.format("%02d:%02d", templateHours, templateMinutes);
                overtimeText = getString(R.string.calculate_overtime) + ": " + String.format(overtimeUnder ? "-%02d:%02d" : "%02d:%02d", Math.abs(ho), mo);
                overtimeAllText = getString(R.string.calculate_overtimeall) + ": " + String.format("%02d:%02d", overtimeAllHours, overtimeAllMinutes);
                // This replaces the unsigned text built just above when the combined total is
                // below zero.
                if(overtimeAllUnder)
                {
                    overtimeAllText = getString(R.string.calculate_overtimeall) + ": " + String.format("-%02d:%02d", overtimeAllHours, overtimeAllMinutes);
                }
                datesText = getString(R.string.calculate_dates) + ": (" + startDateView.getText() + " - " + endDateView.getText() + ")";
            }catch (Exception e){e.printStackTrace(); return null;}
			
			// Any non-null result is treated as success by onTaskFinished.
			return "All Done!";
			
			
		}
	
		protected void notifyDone(String var) {
			listener.onTaskFinished(var);
		}
	
		@Override
		protected String doInBackground(String... args) {
			return runCalculation(args);
		}
	
		@Override
		protected void onPostExecute(String result) {
			notifyDone(result);
		}
	
		@Override
		protected void onPreExecute() {
			listener.onTaskStarted();
		}

	} // end AsyncTask

    /**
     * Reads the template row by column position: 2 is the name, 5 is the off flag, 6 and 7 are the
     * start and end times, and 8 is the break length. It then appends one row and, for timed days,
     * adds the shift length to templateDuration and overtimeAllDuration.
     */
    private void addTemplateDay(Cursor templateCursor, String date, String id, String showDate) throws ParseException {

        String startTime = templateCursor.getString(6);
        String endTime = templateCursor.getString(7);
        String templateName = templateCursor.getString(2);
        String grey = templateCursor.getString(4);
        String off = templateCursor.getString(5);
        String breakTime = templateCursor.getString(8);

        // split date into year, month and day
        String date1[] = date.split("-");
        // The date is the "yyyy-MM-dd" key from runCalculation, and the month is reduced by one
        // below because Calendar months start at 0.
        int year = Integer.parseInt(date1[0]);
        int month = Integer.parseInt(date1[1]);
        int day = Integer.parseInt(date1[2]);

        long diff = 0;
        long diffMinutes = 0;
        long diffHours = 0;
        long gesHours = 0;

        Calendar cal1;
        Calendar cal2;
        cal1 = Calendar.getInstance();
        cal2 = Calendar.getInstance();

        // Days marked off, or without times, get a 00:00 entry and add nothing to any total.
        if(off.equals("1") || (startTime.equals("") && endTime.equals(""))) {
            // zur Liste hinzufügen
            String days = showDate + "  " + templateName;
            names.add(days);
            values.add("  " + "00:00");
        } else {
            // check if second day
            if(parseHour(startTime) >= parseHour(endTime)) {
                cal1.set(year, month-1, day, parseHour(startTime), parseMinute(startTime));
                cal2.set(year, month-1, day+1, parseHour(endTime), parseMinute(endTime));
            } else {
                cal1.set(year, month-1, day, parseHour(startTime), parseMinute(startTime));
                cal2.set(year, month-1, day, parseHour(endTime), parseMinute(endTime));
            }

            long time1 = cal1.getTimeInMillis();
            long time2 = cal2.getTimeInMillis();
            diff = time2 - time1;

            // For 22:00 to 06:30, diff is 8.5 hours, so diffHours is 8 and diffMinutes is 30.
            diffMinutes = diff / (60 * 1000) % 60;
            diffHours   = diff / (60 * 60 * 1000);

            // The modulo keeps the shown hours below 24. The 24 case is used only when both parts
            // are zero, which happens when the shift is a whole number of days long.
            gesHours    = diffHours % 24;
            if(gesHours == 0 && diffMinutes == 0)
                gesHours = 24;

            // Same-hour shifts are always moved to the next day by the check above. For 08:15 to
            // 08:30, diff is 24:15, gesHours is 0 and diffMinutes is 15, so one day (86400000 ms)
            // is taken off and 15 minutes are counted. For 08:00 to 08:00 both parts are 0, so the
            // entry shows 24:00 and diff stays a full day. A same-day 08:50 to 09:10 keeps its 20
            // minutes.
            if(diffHours >= 24 && diffMinutes != 0) {
                diff = diff - 86400000;
            }

            // This text is the row value when breaks are off; when breaks are on, it is parsed
            // back into a Duration below.
            String hourText = String.format("  %02d:%02d", gesHours, diffMinutes);

            // get break time
            if(((Switch) findViewById(R.id.breaks)).isChecked()) {
                DateFormat f = new SimpleDateFormat("HH:mm");
                Date d_start = null;

                try {
                    d_start = f.parse(dayStartTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Date d_hours = null;
                try {
                    d_hours = f.parse(hourText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // dur is the shown shift length measured from dayStartTime; for hourText "08:30"
                // it is 8.5 hours.
                Duration dur = new Duration(d_start.getTime(), d_hours.getTime());

                d_start = null;
                try {
                    d_start = f.parse(dayStartTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Date d_end = null;
                try {
                    d_end = f.parse(breakTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // breakDur is the template's break text measured the same way, so "00:45" gives 45
                // minutes.
                Duration breakDur = new Duration(d_start.getTime(), d_end.getTime());

                // For an 08:30 shift with a 00:45 break, the row shows "07:45"; as in
                // runCalculation, only the minutes are made positive.
                Period pe = dur.minus(breakDur).toPeriod();
                long minutes = pe.getMinutes();
                long hours = pe.getHours();
                if(minutes < 0)
                {
                    minutes = 0 - minutes;
                }

                String bh = String.format("%02d:%02d", hours, minutes);

                String days = showDate + "  " + templateName;
                names.add(days);
                values.add(bh);

                // The totals add diff, which includes the next-day correction, rather than the
                // text shown in the row.
                templateDuration = templateDuration.plus(diff);
                overtimeAllDuration = overtimeAllDuration.plus(diff);

                // minus break
                templateDuration = templateDuration.minus(breakDur);
                overtimeAllDuration = overtimeAllDuration.minus(breakDur);
            } else {
                // zur Liste hinzufügen
                String days = showDate + "  " + templateName;
                names.add(days);
                values.add(hourText);

                // Without breaks, the row and the totals both come from the same diff.
                templateDuration = templateDuration.plus(diff);
                overtimeAllDuration = overtimeAllDuration.plus(diff);
            }

        }
    }

    /**
     * overtime1 has the form "<sign> HH:mm". A "+" entry is listed without its sign, and a "-"
     * entry keeps the full text. The time part is measured from dayStartTime, so "- 01:30" takes
     * 90 minutes off both overtimeAllDuration and overtimeDuration.
     */
    private void addOvertime(Cursor templateCursor, String overtime1, String showDate) throws ParseException {
        // check for '+' and '-' sign
        long minutesOver = 0;
        long hoursOver = 0;
        String text = overtime1;
        // Splitting on a single space turns "+ 01:30" into ["+", "01:30"], so time[1] is the HH:mm
        // part.
        String[] time = overtime1.split(" ");
        minutesOver = parseMinute(time[1]);
        hoursOver = parseHour(time[1]);
        if(time[0].equals("+"))
            text = time[1];

        // zur Liste hinzufügen
        String over = showDate + "  " + getString(R.string.calculate_overtime);
        // The overtime row is labelled with the day and the overtime string resource, so it lists
        // directly after that day's template row.
        names.add(over);
        values.add(text);

        DateFormat f = new SimpleDateFormat("HH:mm");
        Date d_start = null;
        try {
            d_start = f.parse(dayStartTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date d_hours = null;
        try {
            d_hours = f.parse(time[1]);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The overtime text is measured from dayStartTime, the same way breaks are.
        Duration dur = new Duration(d_start.getTime(), d_hours.getTime());
        // Any sign other than exactly "+" takes the subtracting branch.
        if(time[0].equals("+")) {
            overtimeAllDuration = overtimeAllDuration.plus(dur);
            overtimeDuration = overtimeDuration.plus(dur);
        }
        else {
            overtimeAllDuration = overtimeAllDuration.minus(dur);
            overtimeDuration = overtimeDuration.minus(dur);
        }

        System.out.println(text);
    }

    //  Stop rotation while loading
	private void lockOrientation() {
		// Holds the current orientation, so the activity whose fields the task writes is not
		// recreated by a rotation during the run.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

    // open the next activity
    @Override
    public void onTaskFinished(String var) {
        // The dialog is null when onPause has already dismissed it during the run.
        if(null!=progressDialog){
            progressDialog.dismiss();
        }
        unlockOrientation(); // end rotation lock from onTaskStarted()
        // a calculation that failed shows no list
        if (var == null) {
            showToast(getString(R.string.error));
            return;
        }

        // CalculateList receives the parallel row lists and the four summary strings under these
        // keys.
        Intent i = new Intent(getApplicationContext(), CalculateList.class);
        i.putStringArrayListExtra("CalcArray", values);
        i.putStringArrayListExtra("NameArray", names);
        i.putExtra("Gesamt", totalText);
        i.putExtra("GesamtOvertime", overtimeText);
        i.putExtra("GesamtAll", overtimeAllText);
        i.putExtra("CalcDates", datesText);


        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // activity starts only one time
        startActivity(i);

        overridePendingTransition(R.animator.slide_up_big, R.animator.slide_up_big);
	}

    // The databases stay open while the list is shown, so Back to this screen can run again.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (templateStore != null) {
            templateStore.close();
        }
        if (scheduleOneStore != null) {
            scheduleOneStore.close();
        }
        if (scheduleTwoStore != null) {
            scheduleTwoStore.close();
        }
        if (overtimeStore != null) {
            overtimeStore.close();
        }
    }

	@Override
	public void onTaskStarted() {
		// Called from onPreExecute on the UI thread before the background work starts; the dialog
		// shows only a title.
		lockOrientation();
    	progressDialog = ProgressDialog.show(this, this.getString(R.string.progress_dialog_title), "");		
	}
	
	protected void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	//  activate rotation back after loading
	private void unlockOrientation() {
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);	
	}


	@SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, which is why this
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
        setContentView(R.layout.main_calculate);

        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.title_schedule, null);


		// The action bar shows only the inflated title_schedule view, without a title, home icon
		// or up arrow.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);



        actionBar.setCustomView(mCustomView);

		// setup db handlers
		templateStore = new TemplatesDbAdapter(this);
        templateStore.open();
        scheduleOneStore = new EventsDbAdapter2(this);
        scheduleOneStore.open();
        scheduleTwoStore = new EventsDbAdapter(this);
        scheduleTwoStore.open();

        overtimeStore = new OvertimeDbAdapter(this);
        overtimeStore.open();

        // setup Buttons
        Button settings = (Button) findViewById(R.id.settings);
        // Opens the Info screen and then closes all four stores.
        settings.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent i = new Intent(getApplicationContext(), Info.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // activity starts only one time
                startActivity(i);

                overridePendingTransition(R.animator.slide_up_big, R.animator.slide_up_big);
                if (templateStore != null) {
                    templateStore.close();
                }
                if (scheduleOneStore != null) {
                    scheduleOneStore.close();
                }
                if (scheduleTwoStore != null) {
                    scheduleTwoStore.close();
                }
                if (overtimeStore != null) {
                    overtimeStore.close();
                }
            }
        });


        startDateView = (TextView) findViewById(R.id.startDate);

        endDateView = (TextView) findViewById(R.id.endDate);

        Button close = (Button) findViewById(R.id.btnClose);
        close.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                    DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());

                    Date start_Date = null, start_End = null;

                    // These toasts do not stop the handler. Empty text then fails to parse, the
                    // ParseException is caught below, and no task starts.
                    if(startDateView.getText().length() == 0)
                        showToast(getString(R.string.calculate_msg_error3));

                    if(endDateView.getText().length() == 0)
                        showToast(getString(R.string.calculate_msg_error1));

                    try {
                        start_Date = format.parse(startDateView.getText().toString());
                        start_End = format.parse(endDateView.getText().toString());

                        // A range is accepted when the end date is after the start date or both
                        // texts are equal. For a start on the 5th and an end on the 3rd, a toast
                        // is shown and no task runs.
                        if (start_Date == null || start_End == null ||
                                (!start_End.after(start_Date) && !startDateView.getText().toString().equals(endDateView.getText().toString())))
                        {
                            showToast(getString(2131886238) + " < " + getString(R.string.schedule_st_txt_title));
                        }
                        else
                        {
                            // Each accepted click starts a new task with this activity as its
                            // listener.
                            new CalculateTask(Calculate.this).execute();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
            }
        });


        // get start date
        final Calendar cal = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {

                DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());

                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String display_date = df.format(cal.getTime());

                // Only the view whose flag was set by the last click receives the date; it is
                // formatted the same way runCalculation parses it.
                if (pickingStart)
                    startDateView.setText(""+display_date);
                if (pickingEnd)
                    endDateView.setText(""+display_date);
            }
        };

        startDateView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Sets the default Locale to the first locale of the app configuration before the
                // picker is built.
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                new DatePickerDialog(Calculate.this, date,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();
                // The flags are set right after show(), but onDateSet only runs once the user
                // confirms a date, so they are already set by then.
                pickingEnd=false;
                pickingStart=true;
        }

        });

        endDateView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                new DatePickerDialog(Calculate.this, date,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();
                pickingEnd=true;
                pickingStart=false;
            }

        });


        // The three views work as a single choice: the tapped one turns red, the other two turn
        // light grey, and shiftMode is set to 1, 2 or 3.
        final TextView one = (TextView) findViewById(R.id.shiftOne);
        final TextView two = (TextView) findViewById(R.id.shiftTwo);
        final TextView three = (TextView) findViewById(R.id.shiftThree);

        one.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                one.setBackgroundColor(Color.RED);
                two.setBackgroundColor(Color.LTGRAY);
                three.setBackgroundColor(Color.LTGRAY);
                shiftMode = 1;
            }

        });

        two.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                one.setBackgroundColor(Color.LTGRAY);
                two.setBackgroundColor(Color.RED);
                three.setBackgroundColor(Color.LTGRAY);
                shiftMode = 2;
            }

        });

        three.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                one.setBackgroundColor(Color.LTGRAY);
                two.setBackgroundColor(Color.LTGRAY);
                three.setBackgroundColor(Color.RED);
                shiftMode = 3;
            }

        });

    }


    @Override
    public void onPause() {
        // Finishes the activity when the "pwd" preference holds any text, so this screen does not
        // stay open in the background.
        if(!this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("pwd", "").equals(""))
            finish();
        super.onPause();
        // The dialog is dismissed and cleared here, and onTaskFinished then skips the dismiss
        // because the field is null.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
      }

    @Override
    public void onUserLeaveHint()
    {
        // Applies the same "pwd" check when the user leaves the app, for example with the Home
        // button.
        if(!this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("pwd", "").equals(""))
            finish();
    }
}
