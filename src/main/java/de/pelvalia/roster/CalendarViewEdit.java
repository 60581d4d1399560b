/*
 * Lets the user pick a shift template from a list and tap calendar days to add or remove that
 * template as a shift of type 1 or 2, backed by two event tables, a template table and an overtime
 * table. onCreate opens the four database adapters, restores the template order from preferences,
 * fills the template list, moves the month forward and loads that month's shifts into the shift1
 * and shift2 date and event lists through loadMonthEvents, which the page listeners run again
 * after each month change. Day taps go through DayClickListener to DaySyncTask, which reads and
 * rewrites this activity's package-visible and public fields, then calls addCalendarEvent or
 * deleteCalendarEvent to mirror the change into the device calendar. Calendar event ids are kept
 * in preferences under a key built from the date and the shift type. The next button hands the
 * date lists to the CalendarView activity and closes the adapters.
 */
package de.pelvalia.roster;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import calendar.adapter.CalendarAdapter;
import calendarexception.CalendarDateException;
import calendarlistener.OnPageChangeListener;
import serialization.JsonUtils;

public class CalendarViewEdit extends EdgeToEdgeActivity {

	/**
	 * The four adapters are opened in onCreate and used both here and by DaySyncTask. They are
	 * closed only in the next button's handler, so any use after that click needs them reopened.
	 */
	TemplatesDbAdapter templateDb;
	EventsDbAdapter2 shift1Db;
	EventsDbAdapter shift2Db;
	OvertimeDbAdapter overtimeDb;

	de.pelvalia.roster.calendar.CalendarView calendarView;
	/**
	 * Rebuilds shift1Dates, shift1Events, shift2Dates and shift2Events for the month held in
	 * currentMonth. It must run again whenever currentMonth changes, otherwise the lists still
	 * describe the previous month.
	 */
	public Runnable loadMonthEvents = new Runnable() {	
		@Override
		public void run() {			
			// The lists are cleared rather than replaced, so any reference to them that was handed
			// out earlier sees the new contents.
			shift1Dates.clear();
			shift1Events.clear();
			shift2Dates.clear();
			shift2Events.clear();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			// Calendar.MONTH counts from 0, so one is added. The value is zero-padded to match the
			// "MM" part of stored dates; for example, March gives 2 + 1 = 3, which becomes "03",
			// and December gives "12".
			Integer currentMonth = CalendarViewEdit.this.currentMonth.get(GregorianCalendar.MONTH) + 1;
			Integer currentYear = CalendarViewEdit.this.currentMonth.get(GregorianCalendar.YEAR);
			String currentMonthstring;

			if(currentMonth < 10){
				currentMonthstring = String.format("0%d", currentMonth);
			} else {
				currentMonthstring = currentMonth.toString();

			}

			// The query already restricts rows to this month and year. The loop below checks the
			// "yyyy-MM-dd" date string again before a row is kept.
			Cursor e = shift1Db.fetchByMonthYear(currentMonthstring, currentYear.toString());

			e.moveToFirst();
			while (e.isAfterLast() == false) {
				String eventMonth;
				String eventYear;
				Integer currentMonth2 = CalendarViewEdit.this.currentMonth.get(GregorianCalendar.MONTH) + 1; // Calendar.MONTH of Calendar.JANUARY = 0
				Log.d("=====month====", currentMonth2.toString());
				Integer currentYear2 = CalendarViewEdit.this.currentMonth.get(GregorianCalendar.YEAR);
				Log.d("=====year====", currentYear2.toString());
				// Splitting "yyyy-MM-dd" on '-' gives the year at index 0 and the month at index
				// 1. These are compared as strings with the padded month and the year.
				String[] parts = e.getString(e.getColumnIndex("date")).toString().split("-");
				String part1 = parts[1];
				String part2 = parts[0];
				if(currentMonth2 < 10){
					eventMonth = String.format("0%d", currentMonth2);
				} else {
					eventMonth = currentMonth2.toString();

				}
				eventYear = currentYear2.toString();
				if (part1.equals(eventMonth) && part2.equals(eventYear)) {


					// Each event becomes a map that joins the shift row's id and date with the
					// template's short code, name, color, location and start and end times. The
					// template cursor's columns are read by position, in the same order that
					// setupEventList lists them.
					Dictionary map = new Hashtable();


					Cursor w = templateDb.fetchById(e.getInt(e.getColumnIndex("idTemplate")));
					map.put("id", e.getInt(e.getColumnIndex("_id")));
					map.put("kuerzel", w.getString(1));
					map.put("name", w.getString(2));
					map.put("color", w.getInt(3));
					map.put("location", w.getString(4));
					map.put("von", w.getString(6));
					map.put("bis", w.getString(7));
					map.put("date", e.getString(e.getColumnIndex("date")));
					Log.d("=====date1====", e.getString(e.getColumnIndex("date")));

					shift1Events.add(map);
					// The date list holds only the "yyyy-MM-dd" strings. DaySyncTask uses it to
					// decide whether a tapped day already has a shift, and the next button passes
					// it on.
					shift1Dates.add(e.getString(e.getColumnIndex("date")));


				}

				e.moveToNext();
			}


			// This second pass does the same for the other shift table and fills the shift2 lists.
			Cursor x = shift2Db.fetchByMonthYear(currentMonthstring, currentYear.toString());

			x.moveToFirst();
			while (x.isAfterLast() == false) {
				String eventMonth;
				String eventYear;
				Integer currentMonth2 = CalendarViewEdit.this.currentMonth.get(GregorianCalendar.MONTH) + 1; // Calendar.MONTH of Calendar.JANUARY = 0
				Integer currentYear2 = CalendarViewEdit.this.currentMonth.get(GregorianCalendar.YEAR);
				String[] parts = x.getString(x.getColumnIndex("date")).toString().split("-");
				String part1 = parts[1];
				String part2 = parts[0];
				if(currentMonth2 < 10){
					eventMonth = String.format("0%d", currentMonth2);
				} else {
					eventMonth = currentMonth2.toString();

				}
				eventYear = currentYear2.toString();
				if (part1.equals(eventMonth) && part2.equals(eventYear)) {

					Dictionary map = new Hashtable();

					Cursor y = templateDb.fetchById(x.getInt(x.getColumnIndex("idTemplate")));
					map.put("id", x.getInt(x.getColumnIndex("_id")));
					map.put("kuerzel", y.getString(1));
					map.put("name", y.getString(2));
					map.put("color", y.getInt(3));
					map.put("location", y.getString(4));
					map.put("von", y.getString(6));
					map.put("bis", y.getString(7));
					map.put("date", x.getString(x.getColumnIndex("date")));

					shift2Events.add(map);
					shift2Dates.add(x.getString(x.getColumnIndex("date")));
				}

				x.moveToNext();
			}

		}
	};

	/**
	 * Stays false until a template row is tapped; DaySyncTask refuses to add a shift while it is
	 * false.
	 */
	public Boolean templateSelected = false;
	/**
	 * Holds the _id of the tapped template row, which DaySyncTask stores with each shift it
	 * inserts.
	 */
	public long selectedTemplateId;
	/**
	 * Template ids as decimal strings, in the order the template list shows them, saved in
	 * preferences as JSON under "sortedIds".
	 */
	public ArrayList sortedIds;
	public ArrayList shift1Events;
	public ArrayList shift2Events;
	/**
	 * Scratch copies used by DaySyncTask to drop one entry and then swap the copy in as the event
	 * list.
	 */
	public ArrayList tempShift1Events;
	public ArrayList tempShift2Events;
	public ArrayList shift1Dates;
	public ArrayList shift2Dates;

	public View selectedView = null;
	/**
	 * Taken from the "choosedShift" intent extra, with 0 as the default. Value 2 changes the
	 * label; DaySyncTask acts only on 1 or 2.
	 */
	public int shiftType;
	/**
	 * A copy of the month as it arrived, taken before onCreate moves currentMonth forward by one.
	 */
	public GregorianCalendar oldGC;
	public GregorianCalendar currentMonth;
	public CalendarAdapter calendarAdapter;
	/**
	 * Position of the highlighted template row. getView uses it so that recycled row views get the
	 * right background.
	 */
	private int selectedPosition = ListView.INVALID_POSITION;
	/**
	 * Day of month of the last accepted tap, passed to the next activity as "selectedDayEdit".
	 */
	Integer selectedDay = 1;


	/**
	 * Fills the template list in the order of sortedIds, skipping any id whose template row no
	 * longer exists. The rows are copied into a MatrixCursor with the template columns, in the
	 * order _id, kuerzel, name, color, location, ganztags, von, bis, pause.
	 */
	private void setupEventList() {
		final ListView lv = (ListView) findViewById(R.id.listview_calendar_names);

		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "kuerzel", "name", "color", "location", "ganztags", "von", "bis", "pause" });

		for (int i = 0; i < sortedIds.size(); i++) {
			// sortedIds holds strings, so each entry is parsed back to a long id. A non-numeric
			// entry would throw NumberFormatException here.
			Long templateId = Long.parseLong((String) sortedIds.get(i));  
			Cursor c = templateDb.fetchById(templateId);

			if (c != null && c.getCount() > 0) {
				Object[] row = new Object[] {
						c.getInt(0),
						c.getString(1),
						c.getString(2),
						c.getInt(3),
						c.getString(4),
						c.getInt(5),
						c.getString(6),
						c.getString(7),
						c.getString(8)
				};
				matrixCursor.addRow(row);
			}
		}

		MergeCursor c = new MergeCursor(new Cursor[]{matrixCursor});

		startManagingCursor(c);

		String[] from = new String[] { "_id" };
		int[] to = new int[] { R.id.textViewTemplateListItem };

		// List views are recycled, so a view that once showed the highlighted row must be cleared
		// when it is reused for another position. Otherwise the blue background would appear on
		// the wrong template.
		SimpleCursorAdapter e = new SimpleCursorAdapter(CalendarViewEdit.this, R.layout.list_item, c, from, to) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);			
				if (view != null && selectedPosition != position) {
					clearHighlight(view);
				}
				if (selectedPosition == position) { 
					highlightView(view);
				}
				return view;
			}	
		};

		e.setViewBinder(new SimpleCursorAdapter.ViewBinder() {	
			String templateName = "";
			String von = "";
			// Replaces the plain _id binding with two lines of text. The first is the name, with
			// the short code in parentheses when one exists. The second is "von - bis", or the
			// all-day string when both times are empty; for example, name "Early", code "E", 06:00
			// and 14:00 give "Early (E)" and "06:00 - 14:00". The template color becomes the text
			// color.
			public boolean setViewValue(View view, Cursor c, int columnIndex) {			
				if (c.getString(1).equals("")) {
					templateName = c.getString(2);
					if (c.getString(6).equals("") && c.getString(7).equals("")) {
						von = getString(R.string.alldayevent);
					} else {
						von = c.getString(6) + " - " + c.getString(7);
					}
				} else {
					templateName = c.getString(2) + " (" + c.getString(1) + ")";
					if (c.getString(6).equals("") && c.getString(7).equals("")) {
						von = getString(R.string.alldayevent);
					} else {
						von = c.getString(6) + " - " + c.getString(7);
					}
				}						
				android.widget.TextView hString = (android.widget.TextView)view;			
				view.setMinimumWidth(2000); 

				hString.setTextColor(c.getInt(3));

				((android.widget.TextView)view).setText(templateName + "\n" + von);
				return true;
			}
		});	

		lv.setAdapter(e);

	}

	private void highlightView(View view) {
		view.setBackgroundColor(Color.parseColor("#ADDAFF"));
	}

	private void clearHighlight(View view) {
		view.setBackgroundColor(Color.TRANSPARENT);
	}

	ProgressDialog progressDialog;


	/**
	 * The order of steps matters. The adapters must be open before sortedIds is rebuilt and the
	 * list is filled; currentMonth must be set before loadMonthEvents runs; the default locale is
	 * set before the weekday names are built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_shift_type);	
		SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);
		SharedPreferences.Editor updatePref = prefs.edit();
		updatePref.putString("log", "1"); 
		updatePref.apply();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.set_shift_type_customtitle, null);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setCustomView(v);


		templateDb = new TemplatesDbAdapter(this);
		templateDb.open();
		shift1Db = new EventsDbAdapter2(this);
		shift1Db.open();
		shift2Db = new EventsDbAdapter(this);
		shift2Db.open();
		overtimeDb = new OvertimeDbAdapter(this);
		overtimeDb.open();

		try {
			// The fallback passed to getString is the serialized form of sortedIds, which is still
			// null at this point. A missing key therefore yields a null or empty list and triggers
			// the rebuild below.
			sortedIds = (ArrayList) JsonUtils.deserialize(prefs.getString("sortedIds", JsonUtils.serialize(sortedIds)));
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		// With nothing saved, the order is rebuilt from every template row in database order and
		// stored, so the next start finds a list.
		if (sortedIds == null || sortedIds.size() == 0) {
			sortedIds = new ArrayList();
			saveSortedIds();
		}
		final ListView list = (ListView) findViewById(R.id.listview_calendar_names);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setupEventList();
		registerForContextMenu(list);
		list.setItemChecked(0, true);
		list.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// For a SimpleCursorAdapter the id is the row's _id column, which here is the
				// template id. It is looked up again only to show the template's name in the
				// toast.
				Cursor c = templateDb.fetchById(id);
				templateSelected = true;
				Toast.makeText(CalendarViewEdit.this, getString(R.string.selected) + " " + c.getString(2).toString() + " " + getString(R.string.can_remove), Toast.LENGTH_SHORT).show();
				selectedTemplateId = id;
				v.setSelected(true);
				list.setSelection(position);
				selectedPosition = position;
				if (selectedView != null && selectedView != v) {
					clearHighlight(selectedView);
				}
				selectedView = v;
				highlightView(v);
			}
		});

		final Button nextButton = (Button) findViewById(R.id.change_shift_type);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);
				SharedPreferences.Editor updatePref = prefs.edit();
				updatePref.putString("log", "1"); 
				updatePref.apply();
				// The shift date lists, the month and the last tapped day go to the next activity.
				// NO_HISTORY keeps that activity off the back stack once the user leaves it.
				Intent myIntent = new Intent(getApplicationContext(), CalendarView.class);
				myIntent.putStringArrayListExtra("events", shift1Dates);
				myIntent.putStringArrayListExtra("eventsDouble", shift2Dates);
				myIntent.putExtra("month", currentMonth);
				myIntent.putExtra("selectedDayEdit", selectedDay);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				getWindow().setWindowAnimations(0);
				overridePendingTransition (0, 0);
				startActivity(myIntent);
				// The adapters are closed after the next activity starts. This activity's database
				// work ends with this click.
				if (templateDb != null) templateDb.close();
				if (shift1Db != null) shift1Db.close();
				if (shift2Db != null) shift2Db.close();
				if (overtimeDb != null) overtimeDb.close();
			}
		});

		final Button templateButton = (Button) findViewById(R.id.edit_shift_templates);
		templateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(CalendarViewEdit.this.getApplicationContext(), getString(R.string.add_text), Toast.LENGTH_LONG).show();			
			}
		});

		// Setting the default locale to US also makes getDisplayLanguage below return English
		// language names, which the "Japanese", "Chinese" and "Korean" comparisons depend on.
		Locale.setDefault(Locale.US);
		currentMonth = (GregorianCalendar) GregorianCalendar.getInstance(); // creates a new calendar instance



		Intent i = getIntent();
		// An incoming "month" extra replaces the current date as the shown month.
		if (i.getSerializableExtra("month") != null) {
			currentMonth = (GregorianCalendar)i.getSerializableExtra("month");
		}


		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


		oldGC = (GregorianCalendar) currentMonth.clone();
		shiftType = i.getIntExtra("choosedShift", 0);

		TextView shiftLabel = (TextView) CalendarViewEdit.this.findViewById(R.id.shift_text);		
		if (shiftType == 2) {
			shiftLabel.setText(R.string.shift_type_2);
		}

		shift1Dates = new ArrayList();
		shift1Events = new ArrayList();

		shift2Dates = new ArrayList();
		shift2Events = new ArrayList();

		calendarView = (de.pelvalia.roster.calendar.CalendarView) findViewById(R.id.calendar);		
		calendarView.initialize();

		// The adapter starts with an empty event list and is told about shifts later, through
		// DaySyncTask's setEventDates and setAltEventDates calls.
		calendarAdapter = new CalendarAdapter(calendarView.pageAdapter, CalendarViewEdit.this, calendarView.calendarProperties, new ArrayList(), 0, currentMonth);


		// Moves currentMonth one month forward before the calendar view is set to it; for example,
		// an incoming January becomes February. Calendar.set is lenient, so December wraps to
		// January of the next year.
		currentMonth.set(GregorianCalendar.MONTH, currentMonth.get(GregorianCalendar.MONTH) + 1); 

		try {
			// A CalendarDateException from setDate is ignored and loading carries on with the same
			// month.
			calendarView.setDate(currentMonth);
		} catch (CalendarDateException e1) {
		}

		CalendarViewEdit.this.loadMonthEvents.run(); 

		// A value of 2, the default, puts Monday first and Sunday last in the header; any other
		// value starts the header with Sunday.
		int startSunday = prefs.getInt("startSunday", 2);

		Locale locale = getApplicationContext().getResources().getConfiguration().locale;

		DateFormatSymbols dfs = DateFormatSymbols.getInstance(locale);

		// DateFormatSymbols returns an array indexed by Calendar day constants, from 1 for Sunday
		// to 7 for Saturday; index 0 is empty.
		shortWeekdays = dfs.getShortWeekdays();


		// For languages other than those named, the short day names are cut to two characters, so
		// "Mon" becomes "Mo".
		if (!locale.getDisplayLanguage().equals("Japanese") && 
				!locale.getDisplayLanguage().equals("Japan") &&
				!locale.getDisplayLanguage().equals("Chinese")&& 
				!locale.getDisplayLanguage().equals("China") &&
				!locale.getDisplayLanguage().equals("Korea") &&
				!locale.getDisplayLanguage().equals("Korean")) {
			for(int a = 1; a <= 7; a++) {
				if (shortWeekdays[a].length() > 2) {
					shortWeekdays[a] = shortWeekdays[a].substring(0,2);
				}
			}
		}

		TextView wd1 = (TextView) findViewById(R.id.day_2);
		TextView wd2 = (TextView) findViewById(R.id.day_3);
		TextView wd3 = (TextView) findViewById(R.id.day_4);
		TextView wd4 = (TextView) findViewById(R.id.day_5);
		TextView wd5 = (TextView) findViewById(R.id.day_6);
		TextView wd6 = (TextView) findViewById(R.id.day_7);
		TextView wd7 = (TextView) findViewById(R.id.day_1);

		// Day 2 to 7 (Monday to Saturday) go to wd1..wd6 and Sunday (1) goes to wd7. The other
		// branch puts Sunday to Saturday in order on wd1..wd7.
		if (startSunday == 2) {
			wd1.setText(shortWeekdays[2]);
			wd2.setText(shortWeekdays[3]);
			wd3.setText(shortWeekdays[4]);
			wd4.setText(shortWeekdays[5]);
			wd5.setText(shortWeekdays[6]);
			wd6.setText(shortWeekdays[7]);
			wd7.setText(shortWeekdays[1]);
		}else {
			wd1.setText(shortWeekdays[1]);
			wd2.setText(shortWeekdays[2]);
			wd3.setText(shortWeekdays[3]);
			wd4.setText(shortWeekdays[4]);
			wd5.setText(shortWeekdays[5]);
			wd6.setText(shortWeekdays[6]);
			wd7.setText(shortWeekdays[7]);					
		}

		calendarView.setOnForwardPageChangeListener(new OnPageChangeListener(){


			@Override
			public void onPageChange() {

				// Moving forward from the last month (December, index 11) sets January, day 1, of
				// the next year. Other months add one month, and add() clamps the day to the new
				// month's length.
				if ((CalendarViewEdit.this.currentMonth.get(GregorianCalendar.MONTH)) == CalendarViewEdit.this.currentMonth.getActualMaximum(GregorianCalendar.MONTH)) {
					CalendarViewEdit.this.currentMonth.set((CalendarViewEdit.this.currentMonth.get(GregorianCalendar.YEAR)+1), CalendarViewEdit.this.currentMonth.getActualMinimum(GregorianCalendar.MONTH), 1);
				} else {
					CalendarViewEdit.this.currentMonth.add(GregorianCalendar.MONTH, 1);
				}

				CalendarViewEdit.this.loadMonthEvents.run();
			}
		});

		calendarView.setOnPreviousPageChangeListener(new OnPageChangeListener(){

			@Override
			public void onPageChange() {

				// Moving back from January sets December, day 1, of the previous year. After
				// either change, the month's shifts are loaded again.
				if ((CalendarViewEdit.this.currentMonth.get(GregorianCalendar.MONTH)) == CalendarViewEdit.this.currentMonth.getActualMinimum(GregorianCalendar.MONTH)) {
					CalendarViewEdit.this.currentMonth.set((CalendarViewEdit.this.currentMonth.get(GregorianCalendar.YEAR)-1), CalendarViewEdit.this.currentMonth.getActualMaximum(GregorianCalendar.MONTH), 1);
				} else {
					CalendarViewEdit.this.currentMonth.add(GregorianCalendar.MONTH, -1);
				}


				CalendarViewEdit.this.loadMonthEvents.run();

			}
		});

		// Day taps go to DayClickListener, which shares these preferences with DaySyncTask.
		calendarView.setOnDayClickListener(new DayClickListener(this, prefs));

	}

	/**
	 * Adds every template id, in database order, to the current sortedIds and writes the JSON list
	 * to preferences. sortedIds must already be non-null when this is called.
	 */
	private void saveSortedIds() {
		Cursor cursor;
		cursor = templateDb.fetchAll();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			int rowId = cursor.getInt(0);
			sortedIds.add(String.valueOf(rowId));
			cursor.moveToNext();
		}

		SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);

		try {
			prefs.edit().putString("sortedIds", JsonUtils.serialize(sortedIds)).apply();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The returned value depends only on whether WRITE_CALENDAR is granted.
	 */
	final boolean hasCalendarPermissions() {	
		checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
	} 

	/**
	 * Inserts a device calendar event for a template cursor s on the date datetext ("yyyy-MM-dd").
	 * The event id is remembered under the key "datetext shiftType" so that deleteCalendarEvent
	 * can find it later.
	 */
	final void addCalendarEvent(Cursor s, String datetext, String shiftType) {
		Long startMillis;
		Long endMillis;
		String startTimestring = s.getString(6);
		String endTimestring = s.getString(7);

		String title = s.getString(2);
		String location = s.getString(4);
		String allday = s.getString(5);

		String parts[] = datetext.split("-");
		String year = parts[0];
		String month = parts[1];
		String day = parts[2];
		int year_int = Integer.parseInt(year);
		int month_int = Integer.parseInt(month);
		int day_int = Integer.parseInt(day);

		Calendar calStart = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();

		// Template column 5 holds "1" for an all-day shift. Such an event runs from the date to
		// the following day. Calendar.set is lenient, so day 31 + 1 rolls into the first day of
		// the next month.
		if (allday.equals("1")) {
			month_int = month_int - 1;
			calStart.set(year_int, month_int, day_int);

			day_int = day_int + 1;

			calEnd.set(year_int, month_int, day_int);
		} else {
			// A timed shift crosses midnight when its end hour is earlier than its start hour, or
			// the hours match and the end minute is not later. For example, 22:00 to 06:00 ends at
			// 06:00 on the next day, and 08:00 to 08:00 lasts 24 hours.
			if (parseHour(startTimestring) == parseHour(endTimestring)) {
				if (parseMinute(startTimestring) < parseMinute(endTimestring)){
					calStart.set(year_int, month_int - 1, day_int, parseHour(startTimestring), parseMinute(startTimestring));
					calEnd.set(year_int, month_int - 1, day_int, parseHour(endTimestring), parseMinute(endTimestring));
				} else{
					calStart.set(year_int, month_int - 1, day_int, parseHour(startTimestring), parseMinute(startTimestring));
					calEnd.set(year_int, month_int - 1, day_int + 1, parseHour(endTimestring), parseMinute(endTimestring));
				}
			} else {

				if (parseHour(startTimestring) > parseHour(endTimestring)) {
					calStart.set(year_int, month_int - 1, day_int, parseHour(startTimestring), parseMinute(startTimestring));
					calEnd.set(year_int, month_int - 1, day_int + 1, parseHour(endTimestring), parseMinute(endTimestring));
				} else {
					calStart.set(year_int, month_int - 1, day_int, parseHour(startTimestring), parseMinute(startTimestring));
					calEnd.set(year_int, month_int - 1, day_int, parseHour(endTimestring), parseMinute(endTimestring));
				}
			}		
		}
		startMillis = calStart.getTimeInMillis();
		endMillis = calEnd.getTimeInMillis();

		ContentValues values = new ContentValues();
		ContentResolver cr = getContentResolver();

		SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);
		String calendarId = prefs.getString("calId", "-1");
		TimeZone timeZone = TimeZone.getDefault();
		System.out.println("addEvent:" + Integer.parseInt(day));
		// Nothing is written unless a calendar id has been saved under "calId"; "-1" means none.
		if (!calendarId.equals("-1")) {
			values.put(Events.CALENDAR_ID, calendarId);

			values.put(Events.TITLE, title);

			values.put(Events.EVENT_TIMEZONE, timeZone.getID().toString());

			values.put(Events.EVENT_LOCATION, location);

			values.put(Events.DTSTART, String.valueOf(startMillis));
			values.put(Events.DTEND, String.valueOf(endMillis));

			if (allday.equals("1")) {
				values.put(Events.ALL_DAY, 1);
			} else {
				values.put(Events.ALL_DAY, 0);
			}

			Uri uri = cr.insert(Events.CONTENT_URI,
					values);
			// The inserted event's id is the last segment of the returned URI.
			Long eventId = Long.parseLong(uri.getLastPathSegment());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(datetext.concat(" " + shiftType), String.valueOf(eventId));


			// commit writes synchronously, so the key is stored before the task continues.
			editor.commit();


		}

	}

	// Turns a 12-hour time with an AM or PM suffix into the hour of the day
	private Integer parseHour(String timestring) {
		String[] hour = timestring.split(":");
		// Strings shorter than six characters, such as "08:00", are read as 24-hour times. Longer
		// ones take the suffix after the minutes; for example, "9:30 PM" gives 9 % 12 + 12 = 21,
		// and "12:15 AM" gives 12 % 12 = 0.
		if (timestring.length() < 6) {
			return Integer.parseInt(hour[0]);
		} else {
			String[] suffix = hour[1].split(" +");
			if (suffix[1].equals("PM") || suffix[1].equals(" PM")) {
				return Integer.parseInt(hour[0]) % 12 + 12;
			} else {
				return Integer.parseInt(hour[0]) % 12;
			}
		}
	}

	/**
	 * Takes the digits after the colon; for example, "10:05" gives 5 and "9:30 PM" gives 30.
	 */
	private Integer parseMinute(String timestring) {
		String[] hour = timestring.split(":");
		if (timestring.length() < 6) {
			return Integer.parseInt(hour[1]);
		} else {
			hour = hour[1].split(" ");
			return Integer.parseInt(hour[0]);
		}
	}

	/**
	 * Looks up the calendar event id stored by addCalendarEvent under "datetext shiftType",
	 * deletes that event and removes the key. If no id is stored, nothing happens.
	 */
	final void deleteCalendarEvent(Cursor s, String datetext, String shiftType) {

		SharedPreferences prefs = getSharedPreferences("MyPreferences", 0);
		String eventId = prefs.getString(datetext.concat(" " + shiftType), "-1");
		if (!eventId.equals("-1")) {
			Uri deleteUri = null;
			deleteUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), Long.parseLong(eventId));
			ContentResolver cr = getContentResolver();
			cr.delete(deleteUri, null, null);
			prefs.edit().remove(datetext.concat(" " + shiftType)).commit();
		}
	}

	protected void showToast(String mess) {
		Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
	}
	/**
	 * Short weekday names from the device locale, possibly cut to two characters in onCreate.
	 */
	private String[] shortWeekdays;

}
