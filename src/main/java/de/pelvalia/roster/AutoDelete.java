/*
 * Lets the user pick a date range and a shift choice (shift 1, shift 2 or both), then deletes
 * those shifts day by day from local tables on a background AsyncTask. For each deleted shift it
 * also rewrites or removes that day's overtime row, and it queues a WorkManager job when an
 * "activeId" preference exists. onCreate opens the database adapters and wires up the date fields,
 * the three shift tabs and the start button, which checks the range and launches DeleteShiftsTask.
 * The task reports through ActionCallback: onTaskStarted locks orientation, shows a progress
 * dialog and zeroes the counters, the background loop increments deletedCount and failedCount, and
 * onTaskFinished dismisses the dialog, unlocks orientation and toasts both counts. The task reads
 * the date fields, shiftSelection and the adapters of the enclosing activity directly.
 */
package de.pelvalia.roster;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements ActionCallback so DeleteShiftsTask, given this activity as its listener, can report
 * start and finish back to it.
 */
public class AutoDelete extends EdgeToEdgeActivity implements ActionCallback {
	
	/**
	 * Opened in onCreate and closed only by the about button; the delete loop uses it for template
	 * lookups by id.
	 */
	private TemplatesDbAdapter templateTable;
	/**
	 * Holds shift 1 rows; the task looks them up by a yyyy-MM-dd date string and deletes them by
	 * row id.
	 */
	private EventsDbAdapter2 shiftTable;
	/**
	 * Holds shift 2 rows, looked up and deleted the same way as shiftTable.
	 */
	private EventsDbAdapter shift2Table;
    private NotesDbAdapter notesTable;
    /**
     * The task reads one overtime row per date, with separate overtime and template fields for
     * shift 1 and shift 2, and updates or deletes it when a shift is removed.
     */
    private OvertimeDbAdapter overtimeTable;
	/**
	 * Set by onTaskStarted; null when the activity holds no dialog.
	 */
	private ProgressDialog progressDialog;
    /**
     * Picker flags: the date field click handlers leave exactly one of these true, and onDateSet
     * writes only into the field whose flag is set.
     */
    public Boolean startPickerActive = false;
    public Boolean endPickerActive = false;
    /**
     * These are reset in onTaskStarted, counted up by DeleteShiftsTask and shown by onTaskFinished.
     */
    public Integer failedCount = 0;
    public Integer deletedCount = 0;
    /**
     * Hold the locale-formatted date text that both the start button and the background task
     * parse.
     */
    public TextView startDateView;
    public TextView endDateView;
    /**
     * 1 deletes shift 1 rows, 2 deletes shift 2 rows, 3 deletes both; the three tabs set it and
     * the task reads it for every day of the run.
     */
    public Integer shiftSelection = 1;
    
    /**
     * Locks the current orientation while the task runs; onTaskFinished restores the unspecified
     * orientation.
     */
    private void lockOrientation() {
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	private void unlockOrientation() {
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
    
    protected void showToast(String message) {
    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Runs on the UI thread from onPreExecute, before the background loop starts, so both counters
     * are zero before the first delete is counted.
     */
    @Override
    public void onTaskStarted() {
        lockOrientation();
        progressDialog = ProgressDialog.show(this, getString(R.string.updatingCustomPref), "");
        failedCount = 0;
        deletedCount = 0;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before the content view is set, so this comes first.
	    this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.autodelete);
	    final LayoutInflater inflater = (LayoutInflater) this
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent and installed below as the action bar's custom view, with the
	    // title and home display turned off.
	    final View infoBar = inflater.inflate(R.layout.infobar_autodelete, null);

	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(false);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setDisplayShowHomeEnabled(false);

	    actionBar.setCustomView(infoBar);

	    // All five adapters are opened here and stay open while the task runs; only the about
	    // button closes them.
	    templateTable = new TemplatesDbAdapter(this);
	    templateTable.open();
	    shiftTable = new EventsDbAdapter2(this);
	    shiftTable.open();
	    shift2Table = new EventsDbAdapter(this);
	    shift2Table.open();
	    notesTable = new NotesDbAdapter(this);
	    notesTable.open();
	    overtimeTable = new OvertimeDbAdapter(this);
        overtimeTable.open();
	    
	    Button aboutButton = (Button) findViewById(R.id.aboutButton);
	    aboutButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            Intent i = new Intent(getApplicationContext(), Info.class);
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(i);
	            overridePendingTransition(R.anim.fade, R.anim.fade);
	            // Closes each adapter opened in onCreate after starting Info; the null checks skip
	            // any that were never assigned.
	            if (templateTable != null) {templateTable.close();}
	            if (shiftTable != null) {shiftTable.close();}
	            if (shift2Table != null) {shift2Table.close();}
	            if (notesTable != null) {notesTable.close();}
	            if (overtimeTable != null) {overtimeTable.close();}
	        }
	    });
	    
	    startDateView = (TextView)findViewById(R.id.textView12);
	    endDateView = (TextView)findViewById(R.id.textView11);

	    Button startButton = (Button) findViewById(R.id.start);
	    startButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	        	// An empty field only shows a toast here. Parsing the empty text below then throws
	        	// ParseException, which the catch at the end swallows, so no task starts.
	        	DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(getApplicationContext());
	        	if (startDateView.getText().length() == 0) {
					showToast(getString(R.string.noStartTime));
	            }
	        	if (endDateView.getText().length() == 0) {
					showToast(getString(R.string.noEndTime));
	            }
	        	try {
		        	Date datetime = dateFormatter.parse(startDateView.getText().toString());
		        	Date datetime2 = dateFormatter.parse(endDateView.getText().toString());

		            // Runs the task when the end is after the start, or when both texts are equal.
		            // A one-day range parses to the same instant twice, so after() alone would
		            // reject it. An earlier end shows the missing-fields toast instead.
		            if (datetime != null && datetime2 != null && (datetime2.after(datetime) || startDateView.getText().toString().equals(endDateView.getText().toString()))) {
		            	// Passes this activity as the ActionCallback; execute() calls onPreExecute
		            	// on the UI thread before the loop runs.
		            	new DeleteShiftsTask(AutoDelete.this).execute();
		            } else {
		                showToast(getString(R.string.missingFields) + " < " + getString(R.string.endDate));
		            }
	        	} catch (ParseException e) {e.printStackTrace();}
	        }
	    });
	    
	    // Shared by both pickers and the listener. It starts at the current date and keeps the
	    // last picked date, so the next picker opens on that date.
	    final GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
	    /** DatePickerDialog listener that writes the picked date into the active date field. */
	    final DatePickerDialog.OnDateSetListener dateSetListener = 
	            new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, 
	                                           int monthOfYear, int dayOfMonth) {
	            // Uses the same locale date format that the start button and the task parse with,
	            // so the written text parses back to the picked day.
	            DateFormat dtFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
	            calendar.set(Calendar.YEAR, year);
	            calendar.set(Calendar.MONTH, monthOfYear);
	            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	            String formattedDate = dtFormat.format(calendar.getTime());
	            // Both flags are checked separately; because the click handlers keep only one
	            // true, only one field changes.
	            if (startPickerActive) {
	            	startDateView.setText(""+formattedDate);
	            }
                if (endPickerActive) {
                	endDateView.setText(""+formattedDate);
                }
	        }
	    };
	    
	    /** Date field click-listeners */
	    startDateView.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Sets the default locale to the first locale in the app's configuration before
	        	// the picker is built.
	        	Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
	            new DatePickerDialog(AutoDelete.this, dateSetListener, 
	                    calendar.get(Calendar.YEAR),
	                    calendar.get(Calendar.MONTH),
	                    calendar.get(Calendar.DAY_OF_MONTH)).show();
	            // show() returns at once and onDateSet fires only when the user confirms, so the
	            // flags set after show() are already in place by then.
	            endPickerActive = false;
	            startPickerActive = true;
	        }
	    });
	    
	    endDateView.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Locale.setDefault(getApplicationContext().getResources().getConfiguration().getLocales().get(0));
	            new DatePickerDialog(AutoDelete.this, dateSetListener, 
	                    calendar.get(Calendar.YEAR),
	                    calendar.get(Calendar.MONTH),
	                    calendar.get(Calendar.DAY_OF_MONTH)).show();
	            endPickerActive = true;
	            startPickerActive = false;
	        }
	    });

        final TextView shift1Tab = (TextView)findViewById(R.id.panelColor1);
	    final TextView shift2Tab = (TextView)findViewById(R.id.panelColor2);
	    final TextView shift3Tab = (TextView)findViewById(R.id.panelColor3);
        // Each tab turns itself red, turns the other two light grey and stores its number in
        // shiftSelection; nothing else reads the tab colours.
        shift1Tab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shift1Tab.setBackgroundColor(Color.RED);
                shift2Tab.setBackgroundColor(Color.LTGRAY);
                shift3Tab.setBackgroundColor(Color.LTGRAY);
                shiftSelection = 1;
            }
        });
        shift2Tab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shift1Tab.setBackgroundColor(Color.LTGRAY);
                shift2Tab.setBackgroundColor(Color.RED);
                shift3Tab.setBackgroundColor(Color.LTGRAY);
                shiftSelection = 2;
            }
        });
        shift3Tab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shift1Tab.setBackgroundColor(Color.LTGRAY);
                shift2Tab.setBackgroundColor(Color.LTGRAY);
                shift3Tab.setBackgroundColor(Color.RED);
                shiftSelection = 3;
            }
        });

	}

    @Override
    public void onPause() {
        // A non-empty "pwd" value makes the activity finish whenever it pauses, so it is not
        // resumed from the back stack. The pause continues to super.onPause either way.
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwdHash = prefs.getString("pwd", "");
        if (!pwdHash.equals("")) {
            this.finish();
        }
        super.onPause();

        // The dialog is dismissed and cleared here. If the task finishes later, onTaskFinished sees
        // null and skips the dismiss.
        if (progressDialog != null && progressDialog.isShowing())
	        progressDialog.dismiss();
	    progressDialog = null;
    }
    
    @Override
    public void onUserLeaveHint() {
        // Same "pwd" check as onPause, run when the user leaves the activity by their own action,
        // such as pressing Home.
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwdHash = prefs.getString("pwd", "");
        if (!pwdHash.equals("")) {
            this.finish();
        }
    }
    
    @Override
    public void onTaskFinished(String result) {
        // Orientation is unlocked and the counts are toasted even when onPause has already cleared
        // the dialog.
        if (progressDialog != null)
            progressDialog.dismiss();

        unlockOrientation();
        // With 3 deleted and 1 failed, the toast shows the itemsDeleted label with ": 3", a
        // newline, then the itemsFailed label with ": 1".
        String toast = getString(R.string.itemsDeleted) + ": " + deletedCount + "\n" + getString(R.string.itemsFailed) + ": " + failedCount;
        showToast(toast);
    }

    /**
     * Each AsyncTask hook calls back into the activity: onPreExecute calls onTaskStarted,
     * doInBackground calls deleteShiftsInRange, and onPostExecute calls onTaskFinished. As an
     * inner class it reads the activity's fields and adapters directly.
     */
    class DeleteShiftsTask extends AsyncTask<String, Void, String> {
        
        /**
         * The only call site passes the enclosing activity here.
         */
        private final ActionCallback listener;

        public DeleteShiftsTask(ActionCallback listener) {
            this.listener = listener;
        }

        /**
         * Walks every calendar day from the start field to the end field, both included, and
         * deletes the chosen shifts of each day. Shift 1 rows live in shiftTable and shift 2 rows
         * in shift2Table. Each delete attempt adds one to deletedCount or failedCount.
         */
        protected String deleteShiftsInRange(String... params) {
            try {
                // Parses the fields with the locale format they were written in. The US-locale
                // yyyy-MM-dd format builds the key used for table lookups and for the server
                // payload.
                DateFormat fromFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                DateFormat forServerFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                // If a field fails to parse, the exception is thrown here. The outer catch prints
                // it and the method still returns, so onTaskFinished runs with both counts at
                // zero.
                Date startDate = fromFormat.parse(startDateView.getText().toString());
                Date endDate = fromFormat.parse(endDateView.getText().toString());

                long startMillis = startDate.getTime();
                long endMillis = endDate.getTime();

                // Convert start and end dates to Calendar
                Calendar startCalendar = Calendar.getInstance();
                // Only startCalendar moves; endCalendar is the inclusive bound. Example: when
                // start and end are the same day, the first check passes and the loop runs once;
                // after one day is added, startCalendar is after the bound and the loop stops. A
                // three-day range runs three times.
                startCalendar.setTime(startDate);
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(endDate);

                // Iterate over each day in the range
                Date dateC;
                // dateC always mirrors startCalendar and is read again after each day is added.
                dateC = startCalendar.getTime();
                while (!startCalendar.after(endCalendar)) {
                    String dateString = forServerFormat.format((dateC));
                    String dateString2 = fromFormat.format(dateC);

                    // Fetch shifts and handle deletion
                    Cursor cursor = shiftTable.fetchByDate(dateString);
                    Cursor cursor2 = shift2Table.fetchByDate(dateString);
                    Cursor cursorOvertime = overtimeTable.fetchByDate(dateString);
                    boolean result = false;
                    // delete shift 1
                    if (cursor != null && shiftSelection == 1) {
                        // The value in column 0 serves as the row id, both for the local delete
                        // and as appShiftId in the server job.
                        long id = cursor.getInt(0);
                        int idTemplateRef = cursor.getInt(cursor.getColumnIndex("idTemplate"));
                        templateTable.fetchById(idTemplateRef).close();
                        
                        result = shiftTable.deleteEvent(id);

                        // A server job is queued only while an "activeId" preference exists,
                        // whether or not the local delete succeeded. Each request gets a fresh
                        // random uuid, and whichShift tells the worker which shift of the date to
                        // remove.
                        if (prefs.contains("activeId")) {
                            Data shiftData1ToServer = new Data.Builder()
                                    .putString("date", dateString)
                                    .putInt("whichShift",1)
                                    .build();

                            Data tempData1ToServer = new Data.Builder()
                                    .putString("workType", "deleteShift")
                                    .putString("id", prefs.getString("activeId", ""))
                                    .putString("appShiftId", String.valueOf(id))
                                    .putString("uuid", UUID.randomUUID().toString())
                                    .putAll(shiftData1ToServer)
                                    .build();

                            //Call worker
                            OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                    .setInputData(tempData1ToServer).build();

                            // enqueue returns at once; WorkManager runs the upload later, outside
                            // this task and its counters.
                            WorkManager.getInstance(AutoDelete.this).enqueue(uploadWorkRequest);
                        }
                        if (cursorOvertime != null) {
                            String overtimeOne = cursorOvertime.getString(cursorOvertime.getColumnIndexOrThrow("overtimeOne")); // overtimeOne
                            String overtimeTwo = cursorOvertime.getString(cursorOvertime.getColumnIndexOrThrow("overtimeTwo")); // overtimeTwo
                            String yearString = cursorOvertime.getString(cursorOvertime.getColumnIndexOrThrow("year")); // year
                            String monthString = cursorOvertime.getString(cursorOvertime.getColumnIndexOrThrow("month")); // month
                            int idTemplateOne = cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("idTemplateOne")); // idTemplateOne
                            int idTemplateTwo = cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("idTemplateTwo")); // idTemplateTwo
                            Integer idTemplate = idTemplateTwo;
                            // Removing shift 1 keeps shift 2's side of the row. If shift 2's
                            // template id is above 0, the row is rewritten with shift 1's overtime
                            // set to "+ 00:00" and its template to -1, while overtimeTwo and shift
                            // 2's template stay. Otherwise nothing in the row is kept, so it is
                            // deleted.
                            if (idTemplateTwo > 0) {
                                int idOvertime = cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("_id")); // ID
                                overtimeTable.updateOvertime(idOvertime, dateString, monthString, yearString, "00:00", "00:00", "+ 00:00", overtimeTwo, -1, idTemplate);
                            } else {
                                overtimeTable.deleteOvertime(cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("_id")));
                            }
                        }
                        // Each shift row found adds exactly one to one of the counters.
                        if (result) {
                            deletedCount++;
                        } else {
                            failedCount++;
                        }

                    }
					// delete shift 2
                    if (cursor2 != null && shiftSelection == 2) {
					    long id = cursor2.getInt(0);
					    int idTemplateRef = cursor2.getInt(cursor2.getColumnIndex("idTemplate"));
					    templateTable.fetchById(idTemplateRef).close();
                        
                        if (prefs.contains("activeId")) {
                            Data shiftData2ToServer = new Data.Builder()
                                    .putString("date", dateString)
                                    .putInt("whichShift",2)
                                    .build();

                            Data tempData2ToServer = new Data.Builder()
                                    .putString("workType", "deleteShift")
                                    .putString("id", prefs.getString("activeId", ""))
                                    .putString("appShiftId", String.valueOf(id))
                                    .putString("uuid", UUID.randomUUID().toString())
                                    .putAll(shiftData2ToServer)
                                    .build();

                            //Call worker
                            OneTimeWorkRequest uploadWorkRequest2 = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                    .setInputData(tempData2ToServer).build();

                            WorkManager.getInstance(AutoDelete.this).enqueue(uploadWorkRequest2);
                        }
                        if (cursorOvertime != null) {
                            String overtimeOne = cursorOvertime.getString(cursorOvertime.getColumnIndexOrThrow("overtimeOne")); // overtimeOne
                            String overtimeTwo = cursorOvertime.getString(cursorOvertime.getColumnIndexOrThrow("overtimeTwo")); // overtimeTwo
                            String yearString = cursorOvertime.getString(cursorOvertime.getColumnIndexOrThrow("year")); // year
                            String monthString = cursorOvertime.getString(cursorOvertime.getColumnIndexOrThrow("month")); // month
                            int idTemplateOne = cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("idTemplateOne")); // idTemplateOne
                            Integer idTemplate = idTemplateOne;
                            int idTemplateTwo = cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("idTemplateTwo")); // idTemplateTwo
                            // Removing shift 2 keeps shift 1's side when shift 1's template id is
                            // above 0: overtimeOne and that template stay, while shift 2's
                            // overtime becomes "+ 00:00" and its template -1. Otherwise the row is
                            // deleted.
                            if (idTemplateOne > 0) {
                                int idOvertime = cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("_id")); // ID
                                overtimeTable.updateOvertime(idOvertime, dateString, monthString, yearString, "00:00", "00:00", overtimeOne, "+ 00:00", idTemplate, -1);
                            } else {
                                overtimeTable.deleteOvertime(cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("_id")));
                            }
                        }
                        result = shift2Table.deleteEvent(id);
                        if (result) {deletedCount++;} else {failedCount++;}
                    }
                    //delete shift 1 and 2
                    // delete shift 1
                    if (cursor != null && shiftSelection == 3) {
                        long id = cursor.getInt(0);
                        int idTemplateRef = cursor.getInt(cursor.getColumnIndex("idTemplate"));
                        templateTable.fetchById(idTemplateRef).close();

                        if (prefs.contains("activeId")) {
                            Data shiftData1ToServer = new Data.Builder()
                                    .putString("date", dateString)
                                    .putInt("whichShift",1)
                                    .build();

                            Data tempData1ToServer = new Data.Builder()
                                    .putString("workType", "deleteShift")
                                    .putString("id", prefs.getString("activeId", ""))
                                    .putString("appShiftId", String.valueOf(id))
                                    .putString("uuid", UUID.randomUUID().toString())
                                    .putAll(shiftData1ToServer)
                                    .build();

                            //Call worker
                            OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                    .setInputData(tempData1ToServer).build();

                            WorkManager.getInstance(AutoDelete.this).enqueue(uploadWorkRequest);
                        }
                        // With both shifts selected nothing of the day's overtime remains, so the
                        // row is deleted outright. The shift 2 block below deletes it on a day
                        // without shift 1.
                        if (cursorOvertime != null) {
                            int idOvertime = cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("_id")); // ID
                            overtimeTable.deleteOvertime(idOvertime);
                        }
                        result = shiftTable.deleteEvent(id);
                        if (result) {
                            deletedCount++;
                        } else {
                            failedCount++;
                        }
                    }
                    // delete shift 2
                    if (cursor2 != null && shiftSelection == 3) {
                        // Same steps as the shift 1 block above, but with the shift 2 row id and
                        // whichShift 2 in the server job.
                        long id = cursor2.getInt(0);
                        int idTemplateRef = cursor2.getInt(cursor2.getColumnIndex("idTemplate"));
                        templateTable.fetchById(idTemplateRef).close();

                        if (prefs.contains("activeId")) {
                            Data shiftData2ToServer = new Data.Builder()
                                    .putString("date", dateString)
                                    .putInt("whichShift",2)
                                    .build();

                            Data tempData2ToServer = new Data.Builder()
                                    .putString("workType", "deleteShift")
                                    .putString("id", prefs.getString("activeId", ""))
                                    .putString("appShiftId", String.valueOf(id))
                                    .putString("uuid", UUID.randomUUID().toString())
                                    .putAll(shiftData2ToServer)
                                    .build();

                            //Call worker
                            OneTimeWorkRequest uploadWorkRequest2 = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                    .setInputData(tempData2ToServer).build();

                            WorkManager.getInstance(AutoDelete.this).enqueue(uploadWorkRequest2);
                        }
                        // Checks whether a shift 1 row was found, not whether its delete
                        // succeeded, so deleteOvertime is called at most once per overtime row.
                        if (cursor == null && cursorOvertime != null) {
                            overtimeTable.deleteOvertime(cursorOvertime.getInt(cursorOvertime.getColumnIndexOrThrow("_id")));
                        }
                        result = shift2Table.deleteEvent(id);
                        if (result) {
                            deletedCount++;
                        } else {
                            failedCount++;
                        }
                    }
                    // Cursors are closed every day, including days where no branch matched,
                    // because all three are fetched every time.
                    if (cursor != null) {cursor.close();}
                    if (cursor2 != null) {cursor2.close();}
                    if (cursorOvertime != null) {cursorOvertime.close();}

					// Pauses 100 ms per day, so a 30-day range spends about 3 seconds sleeping on
					// the worker thread. An interrupt ends only that one pause.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Advances by calendar day rather than by a fixed number of milliseconds, so a
					// day that is not 24 hours long still moves to the next date.
					startCalendar.add(Calendar.DAY_OF_MONTH, 1);
					dateC = startCalendar.getTime();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returned even after a caught exception; onTaskFinished shows the counters, not this
            // string.
            return "All Done!";
        }

        /**
         * Called from onPostExecute, so onTaskFinished runs on the UI thread and can touch views.
         */
        protected void finishTask(String result) {
            listener.onTaskFinished(result);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread; from there the loop reads the text of startDateView and
            // endDateView and the value of shiftSelection.
            return deleteShiftsInRange(params);
        }

        @Override
        protected void onPostExecute(String result) {
            finishTask(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is shown and the counters
            // are zeroed before any delete.
            listener.onTaskStarted();
        }
    }
	
}
