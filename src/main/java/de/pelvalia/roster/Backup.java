/*
 * Backs up the app's seven roster tables to a JSON file and exchanges that file with a remote
 * server, and registers accounts on that server. Button handlers reset the shared Boolean flags
 * and errorMessage, then start an AsyncTask. Every task calls onTaskStarted before it runs and
 * onTaskFinished after it ends, both on the UI thread. An upload runs ExportTask and then
 * UploadTask, and a download runs DownloadTask and then RestoreTask, because onTaskFinished starts
 * the second task from the flags left by the first. Login data and the last backup and restore
 * times persist in the MyPreferences SharedPreferences file.
 */
package de.pelvalia.roster;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backup extends EdgeToEdgeActivity implements ActionCallback{

	/**
	 * The seven database adapters are opened in onCreate, used by the export and restore tasks on
	 * worker threads, and closed only by the return button handler.
	 */
	private TemplatesDbAdapter shiftTemplates;
	private EventsDbAdapter2 shifts;
	private NotesDbAdapter notes;
	private EventsDbAdapter doubleShifts;
	private OvertimeDbAdapter overtime;
	private VacationEventsDbAdapter vacations;
	private ExtraTable vacationTemplates;
	/**
	 * Phase flags shared between the button handlers, the worker threads and onTaskFinished; they
	 * decide which branch onTaskFinished runs and whether it chains a second task.
	 */
	public Boolean restoreDone = false;
	public Boolean uploadRequested = false;
	public Boolean backupDone = false;
	public Boolean downloadRequested = false;
	public Boolean registerRequested = false;
	/**
	 * The tasks copy username and password from the input fields so onTaskFinished can store them;
	 * an empty errorMessage means the last task succeeded, and any other text is shown as a toast.
	 */
	public String username = "", password = "", confirmPassword = "", errorMessage = "";
	/**
	 * Holds the dialog from onTaskStarted; it is null before the first task and after onPause, so
	 * the dismiss calls check for null first.
	 */
	private ProgressDialog progressDialog;

    /**
     * Locking keeps a rotation from recreating the activity while a task still holds this instance
     * as its listener; onTaskFinished unlocks it again.
     */
    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    protected void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }


	/**
	 * Runs from each task's onPreExecute; in a chained upload or restore it runs again for the
	 * second task, after onTaskFinished has dismissed the first dialog.
	 */
	@Override
	public void onTaskStarted(){
        lockOrientation();
		progressDialog = ProgressDialog.show(this, getString(R.string.loading), "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this call precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);
		final LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View CustomView = inflator.inflate(R.layout.title_layout,null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(CustomView);

		// Each adapter is opened here once, because the tasks call fetchAll, recreateTable and
		// insert methods on them without opening them again.
		shiftTemplates = new TemplatesDbAdapter(this);
		shiftTemplates.open();

		shifts = new EventsDbAdapter2(this);
		shifts.open();

		doubleShifts = new EventsDbAdapter(this);
		doubleShifts.open();

		notes = new NotesDbAdapter(this);
		notes.open();

		overtime = new OvertimeDbAdapter(this);
		overtime.open();

		vacationTemplates = new de.pelvalia.roster.ExtraTable(this);
		vacationTemplates.open();

		vacations = new VacationEventsDbAdapter(this);
		vacations.open();

		final TextView registerTab = (TextView)findViewById(R.id.tabRegister);
		final TextView uploadTab = (TextView)findViewById(R.id.tabUpload);
		final TextView confirmPasswordTextView = (TextView) findViewById(R.id.confirmPasswordTextView);
		final EditText confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);
		final EditText usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		final TextView lastRestoreTextView = (TextView)findViewById(R.id.lastRestoreTextView);
		final TextView lastBackupTextView = (TextView)findViewById(R.id.lastBackupTextView);

		final Button returnButton = (Button)findViewById(R.id.button_return);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // When a backup or restore has succeeded but the registered flag was never set,
                // the entered login is saved and the flag set, so the next visit opens on the
                // upload tab with both fields filled.
                SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
				if((preferences.getBoolean("isRestore", false) || preferences.getBoolean("isBackup", false)) && preferences.getBoolean("isRegister", false) == false){
					editor.putBoolean("isRegister", true);
					editor.putString("username", usernameEditText.getText().toString());
					// The password is stored lowercased because the tasks always hash
					// password.toLowerCase(), so the stored form still yields the same hash.
					editor.putString("pw", passwordEditText.getText().toString().toLowerCase());
					editor.commit();
				}
				// CLEAR_TOP returns to an existing Info activity instead of stacking a new one;
				// the adapters are closed only after the new activity has been started.
				Intent intent = new Intent(getApplicationContext(), Info.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(2130772026, 2130772026);
				shiftTemplates.close();
				shifts.close();
				doubleShifts.close();
				notes.close();
				overtime.close();
				vacations.close();
				vacationTemplates.close();
			}
		});

		final Button uploadButton = (Button)findViewById(R.id.button_upload);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every button clears all flags and the last error first, so values left over from
				// an earlier run cannot select a wrong branch in onTaskFinished.
				restoreDone = false;
				uploadRequested = true;
				downloadRequested = false;
				backupDone = false;
				registerRequested = false;
				errorMessage = "";
				// the backup file is written first; the upload starts once the export has finished
				new ExportTask(Backup.this).execute();
			}
		});

		final Button downloadButton = (Button)findViewById(R.id.button_restore);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// DownloadTask only fetches the file; the set downloadRequested flag makes
				// onTaskFinished start RestoreTask afterwards.
				restoreDone = false;
				uploadRequested = false;
				downloadRequested = true;
				backupDone = false;
				registerRequested = false;
				errorMessage = "";
				new DownloadTask(Backup.this).execute();
			}
		});

		final Button registerButton = (Button)findViewById(R.id.button_register);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With registerRequested set, onTaskFinished shows the registration toast when no
				// error was recorded.
				restoreDone = false;
				uploadRequested = false;
				downloadRequested = false;
				backupDone = false;
				registerRequested = true;
				errorMessage = "";
				new RegisterTask(Backup.this).execute();
			}
		});

		// Each label shows the stored timestamp text only if its flag is set; otherwise it shows
		// the matching placeholder string.
		SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		if(preferences.getBoolean("isRestore", false)){
			lastRestoreTextView.setText(preferences.getString("lastRestore", ""));
		}else{
			lastRestoreTextView.setText(getString(R.string.noRestore));
		}
		if(preferences.getBoolean("isBackup", false)){
			lastBackupTextView.setText(preferences.getString("lastBackup", ""));
		}else{
			lastBackupTextView.setText(getString(R.string.noBackup));
		}
		// The two tabs switch the screen between registration mode and upload/restore mode;
		// INVISIBLE keeps the hidden views' layout space, so the layout does not shift.
		registerTab.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				registerTab.setBackgroundColor(Color.RED);
				uploadTab.setBackgroundColor(Color.LTGRAY);
				downloadButton.setVisibility(View.INVISIBLE);
				uploadButton.setVisibility(View.INVISIBLE);
				confirmPasswordTextView.setVisibility(View.VISIBLE);
				confirmPasswordEditText.setVisibility(View.VISIBLE);
				registerButton.setVisibility(View.VISIBLE);
			}
		});

		uploadTab.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				registerTab.setBackgroundColor(Color.LTGRAY);
				uploadTab.setBackgroundColor(Color.RED);
				downloadButton.setVisibility(View.VISIBLE);
				uploadButton.setVisibility(View.VISIBLE);
				confirmPasswordTextView.setVisibility(View.INVISIBLE);
				confirmPasswordEditText.setVisibility(View.INVISIBLE);
				registerButton.setVisibility(View.INVISIBLE);
			}
		});
		// A registered user starts on the upload tab with the saved login filled in; otherwise the
		// registration tab is shown first.
		if(preferences.getBoolean("isRegister", false)){
			registerTab.setBackgroundColor(Color.LTGRAY);
			uploadTab.setBackgroundColor(Color.RED);
			downloadButton.setVisibility(View.VISIBLE);
			uploadButton.setVisibility(View.VISIBLE);
			confirmPasswordTextView.setVisibility(View.INVISIBLE);
			confirmPasswordEditText.setVisibility(View.INVISIBLE);
			registerButton.setVisibility(View.INVISIBLE);
			usernameEditText.setText((preferences.getString("username", "")));
			passwordEditText.setText((preferences.getString("pw", "")));
		}else{
			registerTab.setBackgroundColor(Color.RED);
			uploadTab.setBackgroundColor(Color.LTGRAY);
			downloadButton.setVisibility(View.INVISIBLE);
			uploadButton.setVisibility(View.INVISIBLE);
			confirmPasswordTextView.setVisibility(View.VISIBLE);
			confirmPasswordEditText.setVisibility(View.VISIBLE);
			registerButton.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * When the pwd preference holds any non-empty value, the activity finishes whenever it is
	 * paused, so it is not resumed from the back stack.
	 */
	@Override
	public void onPause()
	{
        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwd = preferences.getString("pwd", "");
        if(!pwd.equals("")) {
            finish();
        }
		super.onPause();
		// Dismissing here keeps the dialog from outliving the window; setting the field to null
		// lets the later onTaskFinished skip its own dismiss.
		if ( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}

	/**
	 * Applies the same pwd check when the user leaves through the home button, which reaches this
	 * callback before onPause.
	 */
	@Override
	public void onUserLeaveHint()
    {
        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwd = preferences.getString("pwd", "");
        if(!pwd.equals("")) {
            finish();
        }
    }

	/**
	 * Runs on the UI thread after every task. It dismisses the dialog, shows any error, unlocks
	 * rotation, then handles the finished phase. The final step may start a second task, and that
	 * task's onPreExecute locks rotation and shows a new dialog again.
	 */
	@Override
	public void onTaskFinished(String result)
	{
		if ( progressDialog != null ) {
			progressDialog.dismiss();
		}
		if(!errorMessage.equals(""))
		{
			showToast(errorMessage);
		}
		unlockOrientation();
		// restoreDone is set only by RestoreTask, and it is set before the restore work, so this
		// branch also runs after a failed restore; the error toast has then already been shown,
		// and the timestamp is not stored.
		if (restoreDone == true){
			restoreDone = false;
			uploadRequested = false;
			backupDone = false;
			downloadRequested = false;
			registerRequested = false;
			if(errorMessage.equals("")){
				showToast(getString(R.string.restoredownloadSuccessful));
				SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// The first configured locale becomes the process default and formats the time,
				// for example "Restore: " plus the locale's short date, a space and a 24-hour time
				// such as 14:07.
				Locale loc = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
				Locale.setDefault(loc);
				java.text.DateFormat df = new java.text.SimpleDateFormat("HH:mm", loc);
				Date date = new Date();
				Context context = getApplicationContext();
				String stringDate = DateFormat.getDateFormat(context).format(date);
				String stringTime= df.format(Calendar.getInstance().getTime());
				String timeStamp = getString(R.string.restore) + ": " + stringDate + " " + stringTime;
				editor.putBoolean("isRestore", true);
				editor.putString("lastRestore", timeStamp);
				editor.putString("username", username);
				editor.putString("pw", password.toLowerCase());
				editor.commit();
				final TextView lastRestoreTextView = (TextView)findViewById(R.id.lastRestoreTextView);
				lastRestoreTextView.setText(preferences.getString("lastRestore", ""));
			}
		}
		// backupDone is set by UploadTask at its start, so this branch also runs after a failed
		// upload, but only an empty errorMessage records the time and saves the login.
		if (backupDone == true){
			restoreDone = false;
			uploadRequested = false;
			backupDone = false;
			downloadRequested = false;
			registerRequested = false;
			if(errorMessage.equals("")){
				showToast(getString(R.string.backupuploadSuccessful));
				SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				Locale loc = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
				Locale.setDefault(loc);
				java.text.DateFormat df = new java.text.SimpleDateFormat("HH:mm", loc);
				Date date = new Date();
				Context context = getApplicationContext();
				String stringDate = DateFormat.getDateFormat(context).format(date);
				String stringTime= df.format(Calendar.getInstance().getTime());
				String timeStamp = getString(R.string.backup) + ": " + stringDate + " " + stringTime;
				editor.putBoolean("isBackup", true);
				editor.putString("lastBackup", timeStamp);
				editor.putString("username", username);
				editor.putString("pw", password.toLowerCase());
				editor.commit();
				final TextView lastBackupTextView = (TextView)findViewById(R.id.lastBackupTextView);
				lastBackupTextView.setText(preferences.getString("lastBackup", ""));
			}
		}
		// RegisterTask stores the login itself, so this branch only resets the flags and shows the
		// success toast.
		if (registerRequested == true){
			restoreDone = false;
			uploadRequested = false;
			backupDone = false;
			downloadRequested = false;
			registerRequested = false;
			if(errorMessage.equals("")){
				showToast(getString(R.string.registerSuccessful));
			}
		}
		// The next task starts last: its worker thread sets the flags read above.
		if (uploadRequested == true && errorMessage.equals("")){
			// Starting the upload only when errorMessage is empty means a failed export never
			// sends a stale or partial backup file.
			new UploadTask(this).execute();
		}
		// Likewise, a failed download never leads to a restore, so the tables are only rewritten
		// from a file that was just fetched.
		if (downloadRequested == true && errorMessage.equals("")){
			new RestoreTask(Backup.this).execute();
		}
	}




	/**
	 * Returns the MD5 digest of the string's bytes in the platform default charset as 32 lowercase
	 * hex characters, or null if MD5 is unavailable. Each byte yields two hex digits from its high
	 * and low four bits; the masks drop the sign extension of negative bytes. For example, byte
	 * 0xA7 (-89) gives (0xA7 & 0xF0) >> 4 = 10, which is "a", and 0x07 gives "7", so the pair is
	 * "a7".
	 */
	public String md5(String in) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte[] a = digest.digest();
			int len = a.length;
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(a[i] & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds every local table from backup.json, which DownloadTask has just written.
	 */
	class RestoreTask extends AsyncTask<String, Void, String> {

		private final ActionCallback listener;

		public RestoreTask(ActionCallback listener){
			this.listener = listener;
		}

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		protected String restoreFromFile(String... urls) {
			// The flags are set before any file work, so onTaskFinished handles a failed restore
			// in its restore branch, and the cleared downloadRequested flag stops it from starting
			// another restore.
			restoreDone = true;
			uploadRequested = false;
			backupDone = false;
			downloadRequested = false;
			File to;
			JSONArray rostertemplates = new JSONArray();
			JSONArray rosterEvents = new JSONArray();
			JSONArray rosterDoubleEvents = new JSONArray();
			JSONArray rosterNotes = new JSONArray();
			JSONArray rosterOvertime = new JSONArray();
			JSONArray rosterVacations = new JSONArray();
			JSONArray rosterVacationTemplate = new JSONArray();
			try {
				// Export, upload, download and restore all compute this same path, the app's
				// external files directory when storage is mounted and an internal fallback
				// otherwise, so the file written by one task is the file read by the next.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					to = new File(getExternalFilesDir(null),"roster");
					if(!to.exists()){
						to.mkdirs();
					}
					to = new File(to,"backup.json");
				}else {
					to = new File(getFilesDir(),"Android/data/org.example.roster/roster");
					if(!to.exists()){
						to.mkdirs();
					}
					to = new File(to,"backup.json");
				}
				// The buffer is sized by available(), which for a FileInputStream reports the
				// bytes left in the file, and the whole content is decoded as UTF-8 before
				// parsing.
				InputStream inputStream = new FileInputStream(to);
				int len = inputStream.available();
				byte[] buffer = new byte[len];
				inputStream.read(buffer);
				inputStream.close();
				String contents = new String(buffer, "UTF-8");

				JSONObject rosterTable = new JSONObject(contents);

				// A section that is present but not an array throws here; sections already read
				// keep their arrays, and any section after it stays empty.
				try{
					// a section that an older backup lacks stays empty; the others are still read
					if(rosterTable.has("Vorlagen")) rostertemplates = rosterTable.getJSONArray("Vorlagen");
					if(rosterTable.has("Dienste")) rosterEvents = rosterTable.getJSONArray("Dienste");
					if(rosterTable.has("DoppelDienste")) rosterDoubleEvents = rosterTable.getJSONArray("DoppelDienste");
					if(rosterTable.has("Notes")) rosterNotes = rosterTable.getJSONArray("Notes");
					if(rosterTable.has("Overtime")) rosterOvertime = rosterTable.getJSONArray("Overtime");
					if(rosterTable.has("Vacations")) rosterVacations = rosterTable.getJSONArray("Vacations");
					if(rosterTable.has("VacationTemplate")) rosterVacationTemplate = rosterTable.getJSONArray("VacationTemplate");
				}catch(JSONException e){
					e.printStackTrace();
					//some json table is no list
				}

				int k;
				int a;
				List<Integer> faulty_templates_id = new ArrayList<>();
				List<Integer> faulty_extraTemplates_id = new ArrayList<>();

				// The template table is always rebuilt, even when the backup has no templates; the
				// stored sortedIds order is dropped because it refers to the template ids being
				// replaced.
				shiftTemplates.recreateTable();
				SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				settings.edit().remove("sortedIds").apply();
				// a is the id the next inserted row gets; gaps are filled with placeholder rows removed afterwards
				for(k = 0, a=1; k < rostertemplates.length(); k++){
					JSONObject jsnobject = rostertemplates.getJSONObject(k);
					// An entry without an id is inserted in order and does not advance a.
					if(!jsnobject.has("id")){
						String kuerzel = jsnobject.getString("kuerzel");
						String name = jsnobject.getString("name");
						String loc = jsnobject.getString("location");
						Integer col = jsnobject.getInt("color");
						// Only the stored value 1 means an all-day template; any other number
						// means false.
						int daytime = jsnobject.getInt("ganztags");
						boolean ganztags;
						if(daytime == 1){
							ganztags = true;
						}else{ ganztags = false;}
						String von = jsnobject.getString("von");
						String bis = jsnobject.getString("bis");
						// A backup without a pause field gets a pause of 00:00.
						String pause = "00:00";
						if(jsnobject.has("pause")) {
							pause = jsnobject.getString("pause");
						}
						shiftTemplates.insertTemplate(kuerzel, name, col, loc, ganztags, von, bis, pause);
					}else {
						Integer id2 = jsnobject.getInt("id");
						if (a == id2) {
							String kuerzel = jsnobject.getString("kuerzel");
							String name = jsnobject.getString("name");
							String loc = jsnobject.getString("location");
							Integer col = jsnobject.getInt("color");
							int daytime = jsnobject.getInt("ganztags");
							boolean ganztags;
							if (daytime == 1) {
								ganztags = true;
							} else {
								ganztags = false;
							}
							String von = jsnobject.getString("von");
							String bis = jsnobject.getString("bis");
							String pause = "00:00";
							if (jsnobject.has("pause")) {
								pause = jsnobject.getString("pause");
							}
							shiftTemplates.insertTemplate(kuerzel, name, col, loc, ganztags, von, bis, pause);
							a++;
						} else {
							System.out.println("id2: " + id2);
							System.out.println("a2: " + a);
							// The placeholder id comes from the insert's return value, so exactly
							// the filler rows are collected for deletion.
							faulty_templates_id.add((int) shiftTemplates.insertTemplate("", "test", 1, "", true, "", "", "00:00"));
							a++;
							k--;
						}
					}
				}
				if(faulty_templates_id.size()>0){
					for(Integer e : faulty_templates_id){
						shiftTemplates.deleteTemplate(e);
					}
				}
				// Shift rows point to templates through idTemplate, which is why the template ids
				// were reproduced exactly above.
				shifts.recreateTable();
				for(k=0; k < rosterEvents.length(); k++) {
					JSONObject jsnobject = rosterEvents.getJSONObject(k);
					String date = jsnobject.getString("date");
					String month = jsnobject.getString("month");
					String year = jsnobject.getString("year");
					Integer idTemplate = jsnobject.getInt("idTemplate");
					shifts.insertEvent(idTemplate, date, month, year);
				}
				// Double shifts and notes are rebuilt only when the backup contains rows for them;
				// with an empty section the existing rows stay. Shifts, overtime, vacation
				// templates and vacations are always rebuilt.
				if(rosterDoubleEvents.length()>0) doubleShifts.recreateTable();
				for(k=0; k < rosterDoubleEvents.length(); k++) {
					JSONObject jsnobject = rosterDoubleEvents.getJSONObject(k);
					String date = jsnobject.getString("date");
					String month =jsnobject.getString("month");
					String year = jsnobject.getString("year");
					Integer idTemplate = jsnobject.getInt("idTemplate");
					doubleShifts.insertEvent(idTemplate, date, month, year);
				}
				if(rosterNotes.length()>0)notes.recreateTable();
				for(k=0; k < rosterNotes.length(); k++){
					JSONObject jsnobject = rosterNotes.getJSONObject(k);
					String date = jsnobject.getString("date");
					String month = jsnobject.getString("month");
					String year = jsnobject.getString("year");
					String note = jsnobject.getString("note");
					notes.insertNote(date, month, year, note);
				}
				overtime.recreateTable();

				for(k=0; k < rosterOvertime.length(); k++) {
					JSONObject jsnobject = rosterOvertime.getJSONObject(k);
					String date = jsnobject.getString("date");
					String month = jsnobject.getString("month");
					String year = jsnobject.getString("year");
					String pause1 = jsnobject.getString("pauseOne");
					String pause2 = jsnobject.getString("pauseTwo");
					String overtime1 = jsnobject.getString("overtimeOne");
					String overtime2 = jsnobject.getString("overtimeTwo");
					Integer idTemplate = jsnobject.getInt("idTemplateOne");
					Integer idTemplate2 = jsnobject.getInt("idTemplateTwo");
					overtime.insertOvertime(date, month, year, pause1, pause2, overtime1, overtime2, idTemplate, idTemplate2);
				}
				vacationTemplates.recreateTable();
				// The same gap-filling scheme keeps vacation template ids equal to the exported
				// ones, which vacation rows reference as idVacation; here every entry must carry
				// an id, or getInt throws into the outer catch.
				for(k = 0, a=1 ; k < rosterVacationTemplate.length(); k++){
					JSONObject jsnobject = rosterVacationTemplate.getJSONObject(k);
					Integer id = jsnobject.getInt("id");
					if(a == id){
						String name = jsnobject.getString("name");
						String loc = jsnobject.getString("location");
						Integer col = jsnobject.getInt("color");
						String von = jsnobject.getString("von");
						String bis = jsnobject.getString("bis");
						vacationTemplates.insert(name, col, loc, von, bis);
						a++;
					}else{
						faulty_extraTemplates_id.add((int) vacationTemplates.insert("test", 1,"", "", ""));
						a++;
						k--;
					}
				}
				if(faulty_extraTemplates_id.size() > 0 ){
					for(Integer e2 : faulty_extraTemplates_id){
						vacationTemplates.deleteVacation(e2);
					}
				}
				vacations.recreateTable();
				for(k=0; k < rosterVacations.length(); k++) {
					JSONObject jsnobject = rosterVacations.getJSONObject(k);
					String date = jsnobject.getString("date");
					String month = jsnobject.getString("month");
					String year = jsnobject.getString("year");
					Integer idVacation = jsnobject.getInt("idVacation");
					vacations.insertVacationEvent(idVacation, date, month, year);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				errorMessage = getString(R.string.file_read_failed);
			}
			// The returned text goes to onTaskFinished, which does not read it.
			return "All Done!";
		}

		protected void notifyFinished(String result) {
			listener.onTaskFinished(result);
		}

		@Override
		protected String doInBackground(String... params) {
			return restoreFromFile(params);
		}

		@Override
		protected void onPostExecute(String result) {
			notifyFinished(result);
		}

		@Override
		protected void onPreExecute() {
			listener.onTaskStarted();
		}
	}

	/**
	 * Sends backup.json to the server once ExportTask has written it.
	 */
	class UploadTask extends AsyncTask<String, Void, String> {

		private final ActionCallback listener;

		public UploadTask(ActionCallback listener){
			this.listener = listener;
		}

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		protected String uploadBackup(String... urls) {
			// backupDone is set first, so onTaskFinished runs its backup branch whether the upload
			// succeeds or fails, and the cleared uploadRequested flag stops a second upload.
			restoreDone = false;
			uploadRequested = false;
			backupDone = true;
			downloadRequested = false;
			File from;
			try {
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					from = new File(getExternalFilesDir(null),"roster");
					if(!from.exists()){
						from.mkdirs();
					}
					from = new File(from,"backup.json");
				}else {
					from = new File(getFilesDir(),"Android/data/org.example.roster/roster");
					if(!from.exists()){
						from.mkdirs();
					}
					from = new File(from,"backup.json");
				}
				String mediafile="fileRosterAndroid";
				EditText usernameEditText = (EditText) findViewById(R.id.usernameEditText);
				EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
				// The entered credentials go into the shared fields, which onTaskFinished stores
				// after a successful upload.
				password = passwordEditText.getText().toString();
				username = usernameEditText.getText().toString();
				//Create new HttpClient and Post Header
				HttpClient httpclient = HttpClientBuilder.create().build();
				// Both the connection setup and each socket read are limited to 10 seconds, and a
				// timeout ends in the catch below with the error4 message.
				RequestConfig.Builder conConf = RequestConfig.custom();
				conConf.setConnectTimeout(10*1000);
				conConf.setSocketTimeout(10*1000);
				HttpPost httppost = new HttpPost(Servers.url("http://www.backup-server.example/backups/save/rosterAndroid.php"));
				httppost.setConfig(conConf.build());

				//Post Data
				List nameValuePairs = new ArrayList<>(2);
				// The first request carries only the username and the hash of the lowercased
				// password; a reply of exactly "error1" stops the upload before any file is sent.
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("password", md5(password.toLowerCase())));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				//Execute HTTP Post Request
				String result = EntityUtils.toString(httpclient.execute(httppost).getEntity());
				if (result.equals("error1")) {
					errorMessage = getString(R.string.error1);
				} else {
					// The same request object is sent again with a multipart body that replaces
					// the form body, adding the backup file under the part name held in mediafile.
					httppost.setEntity(MultipartEntityBuilder.create()
							.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
							.addPart("username", new StringBody(username, ContentType.TEXT_PLAIN))
							.addPart("password", new StringBody(md5(password.toLowerCase()), ContentType.TEXT_PLAIN))
							.addPart(mediafile, new FileBody(from))
							.build());
					result = EntityUtils.toString(httpclient.execute(httppost).getEntity());
					// Only the exact reply "error6" counts as a failure; any other reply is
					// treated as a successful upload.
					if (result.equals("error6")) {
						errorMessage = getString(R.string.error6);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Network or file errors of any kind are reported with the error4 message.
				errorMessage = getString(R.string.error4);
			}
			return "All Done!";
		}

		protected void notifyFinished(String result) {
			listener.onTaskFinished(result);
		}

		@Override
		protected String doInBackground(String... params) {
			return uploadBackup(params);
		}

		@Override
		protected void onPostExecute(String result) {
			notifyFinished(result);
		}

		@Override
		protected void onPreExecute() {
			listener.onTaskStarted();
		}
	}

	/**
	 * Writes all seven tables into backup.json as one JSON object whose section keys match the
	 * ones RestoreTask reads.
	 */
	class ExportTask extends AsyncTask<String, Void, String> {

		private final ActionCallback listener;

		public ExportTask(ActionCallback listener) {
			this.listener = listener;
		}

		/**
		 * The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute()
		 */
		protected String exportToFile(String... urls) {
			try {
				// Each adapter's fetchAll supplies the rows; the loops below read them by column
				// name, so a missing column throws and reaches the outer catch.
				Cursor templates_cursor = shiftTemplates.fetchAll();
				Cursor rosterEvents_cursor = shifts.fetchAll();
				Cursor rosterDoubleEvents_cursor = doubleShifts.fetchAll();
				Cursor rosterNotes_cursor = notes.fetchAll();
				Cursor rosterOvertime_cursor = overtime.fetchAll();
				Cursor rosterVacationTemplate_cursor = vacationTemplates.fetchAll();
				Cursor rosterVacations_cursor = vacations.fetchAll();

				JSONObject rosterTable = new JSONObject();
				JSONArray rostertemplates = new JSONArray();
				JSONArray rosterEvents = new JSONArray();
				JSONArray rosterDoubleEvents = new JSONArray();
				JSONArray rosterNotes = new JSONArray();
				JSONArray rosterOvertime = new JSONArray();
				JSONArray rosterVacations = new JSONArray();
				JSONArray rosterVacationTemplate = new JSONArray();

				File f;
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					f = new File(getExternalFilesDir(null),"roster");
					if(!f.exists()){
						f.mkdirs();
					}
					f = new File(f,"backup.json");
					// The file is deleted and recreated before it is opened in append mode, so the
					// new backup does not follow an older one in the same file.
					f.delete();
					f.createNewFile();
				}else {
					f = new File(getFilesDir(),"Android/data/org.example.roster/roster");
					if(!f.exists()){
						f.mkdirs();
					}
					f = new File(f,"backup.json");
					f.delete();
					f.createNewFile();
				}
				FileOutputStream file = new FileOutputStream(f,true);
				PrintStream ps = new PrintStream(file);
				int d;
				templates_cursor.moveToFirst();
				// d tracks the cursor position, so each row lands at the next array index;
				// moveToNext runs before the put, and the loop ends once the cursor passes the
				// last row.
				for(d=0; !templates_cursor.isAfterLast();d++){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("kuerzel", templates_cursor.getString(templates_cursor.getColumnIndexOrThrow("kuerzel")));
						jsonObject.put("name", templates_cursor.getString(templates_cursor.getColumnIndexOrThrow("name")));
						jsonObject.put("color", templates_cursor.getInt(templates_cursor.getColumnIndexOrThrow("color")));
						jsonObject.put("location", templates_cursor.getString(templates_cursor.getColumnIndexOrThrow("location")));
						jsonObject.put("ganztags", templates_cursor.getInt(templates_cursor.getColumnIndexOrThrow("ganztags")));
						jsonObject.put("von", templates_cursor.getString(templates_cursor.getColumnIndexOrThrow("von")));
						jsonObject.put("bis", templates_cursor.getString(templates_cursor.getColumnIndexOrThrow("bis")));
						jsonObject.put("pause", templates_cursor.getString(templates_cursor.getColumnIndexOrThrow("pause")));
						// The table's _id is exported so RestoreTask can give each template the
						// same id, keeping the idTemplate references in shifts, double shifts and
						// overtime valid.
						jsonObject.put("id", templates_cursor.getInt(templates_cursor.getColumnIndexOrThrow("_id")));
						templates_cursor.moveToNext();
						rostertemplates.put(d, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				rosterEvents_cursor.moveToFirst();
				for(d=0; !rosterEvents_cursor.isAfterLast();d++){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("date", rosterEvents_cursor.getString(rosterEvents_cursor.getColumnIndexOrThrow("date")));
						jsonObject.put("month", rosterEvents_cursor.getString(rosterEvents_cursor.getColumnIndexOrThrow("month")));
						jsonObject.put("idTemplate", rosterEvents_cursor.getInt(rosterEvents_cursor.getColumnIndexOrThrow("idTemplate")));
						jsonObject.put("year", rosterEvents_cursor.getString(rosterEvents_cursor.getColumnIndexOrThrow("year")));
						rosterEvents_cursor.moveToNext();
						rosterEvents.put(d, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				rosterDoubleEvents_cursor.moveToFirst();
				for(d=0; !rosterDoubleEvents_cursor.isAfterLast();d++){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("date", rosterDoubleEvents_cursor.getString(rosterDoubleEvents_cursor.getColumnIndexOrThrow("date")));
						jsonObject.put("month", rosterDoubleEvents_cursor.getString(rosterDoubleEvents_cursor.getColumnIndexOrThrow("month")));
						jsonObject.put("idTemplate", rosterDoubleEvents_cursor.getInt(rosterDoubleEvents_cursor.getColumnIndexOrThrow("idTemplate")));
						jsonObject.put("year", rosterDoubleEvents_cursor.getString(rosterDoubleEvents_cursor.getColumnIndexOrThrow("year")));
						rosterDoubleEvents_cursor.moveToNext();
						rosterDoubleEvents.put(d, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				rosterNotes_cursor.moveToFirst();
				for(d=0; !rosterNotes_cursor.isAfterLast();d++){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("date", rosterNotes_cursor.getString(rosterNotes_cursor.getColumnIndexOrThrow("date")));
						jsonObject.put("month", rosterNotes_cursor.getString(rosterNotes_cursor.getColumnIndexOrThrow("month")));
						jsonObject.put("year", rosterNotes_cursor.getString(rosterNotes_cursor.getColumnIndexOrThrow("year")));
						jsonObject.put("note", rosterNotes_cursor.getString(rosterNotes_cursor.getColumnIndexOrThrow("note")));
						rosterNotes_cursor.moveToNext();
						rosterNotes.put(d, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				rosterOvertime_cursor.moveToFirst();
				for(d=0; !rosterOvertime_cursor.isAfterLast();d++){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("date", rosterOvertime_cursor.getString(rosterOvertime_cursor.getColumnIndexOrThrow("date")));
						jsonObject.put("month", rosterOvertime_cursor.getString(rosterOvertime_cursor.getColumnIndexOrThrow("month")));
						jsonObject.put("year", rosterOvertime_cursor.getString(rosterOvertime_cursor.getColumnIndexOrThrow("year")));
						jsonObject.put("pauseOne", rosterOvertime_cursor.getString(rosterOvertime_cursor.getColumnIndexOrThrow("pauseOne")));
						jsonObject.put("pauseTwo", rosterOvertime_cursor.getString(rosterOvertime_cursor.getColumnIndexOrThrow("pauseTwo")));
						jsonObject.put("overtimeOne", rosterOvertime_cursor.getString(rosterOvertime_cursor.getColumnIndexOrThrow("overtimeOne")));
						jsonObject.put("overtimeTwo", rosterOvertime_cursor.getString(rosterOvertime_cursor.getColumnIndexOrThrow("overtimeTwo")));
						jsonObject.put("idTemplateOne", rosterOvertime_cursor.getInt(rosterOvertime_cursor.getColumnIndexOrThrow("idTemplateOne")));
						jsonObject.put("idTemplateTwo", rosterOvertime_cursor.getInt(rosterOvertime_cursor.getColumnIndexOrThrow("idTemplateTwo")));
						rosterOvertime_cursor.moveToNext();
						rosterOvertime.put(d, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				rosterVacationTemplate_cursor.moveToFirst();
				for(d=0; !rosterVacationTemplate_cursor.isAfterLast();d++){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("name", rosterVacationTemplate_cursor.getString(rosterVacationTemplate_cursor.getColumnIndexOrThrow("name")));
						jsonObject.put("color", rosterVacationTemplate_cursor.getInt(rosterVacationTemplate_cursor.getColumnIndexOrThrow("color")));
						jsonObject.put("location", rosterVacationTemplate_cursor.getString(rosterVacationTemplate_cursor.getColumnIndexOrThrow("location")));
						jsonObject.put("von", rosterVacationTemplate_cursor.getString(rosterVacationTemplate_cursor.getColumnIndexOrThrow("von")));
						jsonObject.put("bis", rosterVacationTemplate_cursor.getString(rosterVacationTemplate_cursor.getColumnIndexOrThrow("bis")));
						// The vacation template's _id is exported for the same reason, because
						// vacation rows refer to it as idVacation.
						jsonObject.put("id", rosterVacationTemplate_cursor.getInt(rosterVacationTemplate_cursor.getColumnIndexOrThrow("_id")));
						rosterVacationTemplate_cursor.moveToNext();
						rosterVacationTemplate.put(d, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				rosterVacations_cursor.moveToFirst();
				for(d=0; !rosterVacations_cursor.isAfterLast();d++){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("date", rosterVacations_cursor.getString(rosterVacations_cursor.getColumnIndexOrThrow("date")));
						jsonObject.put("month", rosterVacations_cursor.getString(rosterVacations_cursor.getColumnIndexOrThrow("month")));
						jsonObject.put("idVacation", rosterVacations_cursor.getInt(rosterVacations_cursor.getColumnIndexOrThrow("idVacation")));
						jsonObject.put("year", rosterVacations_cursor.getString(rosterVacations_cursor.getColumnIndexOrThrow("year")));
						rosterVacations_cursor.moveToNext();
						rosterVacations.put(d, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// These keys are the exact names RestoreTask checks with has(), and renaming one
				// would make a restore skip that section.
				rosterTable.put("Vorlagen", rostertemplates);
				rosterTable.put("Dienste", rosterEvents);
				rosterTable.put("DoppelDienste", rosterDoubleEvents);
				rosterTable.put("Notes", rosterNotes);
				rosterTable.put("Overtime", rosterOvertime);
				rosterTable.put("Vacations", rosterVacations);
				rosterTable.put("VacationTemplate", rosterVacationTemplate);
				// The whole backup is written as one compact JSON line.
				ps.append(rosterTable.toString());
			} catch (Exception e) {
				e.printStackTrace();
				// A failure here sets errorMessage, so onTaskFinished does not start the upload.
				errorMessage = getString(R.string.file_write_failed);
			}
			return "All Done!";
		}

		protected void notifyFinished(String result) {
			listener.onTaskFinished(result);
		}

		@Override
		protected String doInBackground(String... params) {
			return exportToFile(params);
		}

		@Override
		protected void onPostExecute(String result) {
			notifyFinished(result);
		}

		@Override
		protected void onPreExecute() {
			listener.onTaskStarted();
		}
	}

	/**
	 * Fetches the stored backup for the entered login into backup.json.
	 */
	class DownloadTask extends AsyncTask<String, Void, String> {

		private final ActionCallback listener;

		public DownloadTask(ActionCallback listener){
			this.listener = listener;
		}

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		protected String downloadBackup(String... urls) {
			try {
				EditText usernameEditText = (EditText) findViewById(R.id.usernameEditText);
				EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
				password = passwordEditText.getText().toString();
				username = usernameEditText.getText().toString();
				HttpClient httpclient = HttpClientBuilder.create().build();
				RequestConfig.Builder conConf = RequestConfig.custom();
				conConf.setConnectTimeout(10 * 1000);
				conConf.setSocketTimeout(10 * 1000);
				Uri.Builder builderP = new Uri.Builder();
				// The username and the hash of the lowercased password travel as query parameters
				// of a GET request to the restore endpoint.
				builderP.scheme("http")
						.authority("www.backup-server.example")
						.appendPath("backups")
						.appendPath("restore")
						.appendPath("rosterAndroid.php")
						.appendQueryParameter("username", username)
						.appendQueryParameter("password", md5(password.toLowerCase()));
				String myUrl = Servers.url(builderP.build().toString());


				HttpRequestBase verifyRequest = new HttpGet(myUrl);
				verifyRequest.setConfig(conConf.build());
				// The first reply decides what happens: "error1" sets that error, an empty body
				// sets the no-backup message, and any other body leads to a second request for the
				// file itself.
				String result = EntityUtils.toString(httpclient.execute(verifyRequest).getEntity());
				if (result.equals("error1")) {
					errorMessage = getString(R.string.error1);
				} else if (result.length() != 0) {
					File to;

					// The same URL is requested again, and that response's body is the content
					// saved as the backup file.
					HttpEntity backupEntity = httpclient.execute(new HttpGet(myUrl)).getEntity();
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						to = new File(getExternalFilesDir(null),"roster");
						if(!to.exists()){
							to.mkdirs();
						}
						to = new File(to,"backup.json");
						// The old file is deleted and a new one created, so the download fully
						// replaces it.
						to.delete();
						to.createNewFile();
					}else {
						to = new File(getFilesDir(),"Android/data/org.example.roster/roster");
						if(!to.exists()){
							to.mkdirs();
						}
						to = new File(to,"backup.json");
						to.delete();
						to.createNewFile();
					}


					int inByte;
					// The buffered streams make the byte-by-byte copy loop cheap, and the loop
					// stops when read returns -1 at the end of the body.
					BufferedInputStream bufferinstream = new BufferedInputStream(backupEntity.getContent());
					BufferedOutputStream bufferoutstream = new BufferedOutputStream(new FileOutputStream(to));

					while ((inByte = bufferinstream.read()) != -1) {
						bufferoutstream.write(inByte);
					}
					bufferinstream.close();
					bufferoutstream.close();

					// A first reply of exactly "error7" sets that error after the file has already
					// been written, so onTaskFinished does not start the restore.
					if (result.equals("error7")) {
						errorMessage = getString(R.string.error7);
					}
				} else {
					errorMessage = getString(2131886341);
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = getString(R.string.error4);
			}
			return "All Done!";
		}

		protected void notifyFinished(String result) {
			listener.onTaskFinished(result);
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadBackup(params);
		}

		@Override
		protected void onPostExecute(String result) {
			notifyFinished(result);
		}

		@Override
		protected void onPreExecute() {
			listener.onTaskStarted();
		}
	}

	/**
	 * Validates the entered login and registers it on the server.
	 */
	class RegisterTask extends AsyncTask<String, Void, String> {

		private final ActionCallback listener;

		public RegisterTask(ActionCallback listener){
			this.listener = listener;
		}

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		protected String registerAccount(String... urls) {
			try {
				EditText confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);
				EditText usernameEditText = (EditText) findViewById(R.id.usernameEditText);
				EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
				confirmPassword = confirmPasswordEditText.getText().toString();
				password = passwordEditText.getText().toString();
				username = usernameEditText.getText().toString();
				// The passwords are compared after lowercasing, so "Abcde" matches "abcde"; the
				// password needs at least 5 characters, so "abcd" fails, and the username must not
				// be empty.
				if(password.toLowerCase().equals(confirmPassword.toLowerCase()) && password.length() >= 5 && username.length() > 0) {

					//Create new HttpClient and Post Header
					HttpClient httpclient = HttpClientBuilder.create().build();
					RequestConfig.Builder conConf = RequestConfig.custom();
					conConf.setConnectTimeout(10*1000);
					conConf.setSocketTimeout(10*1000);
					HttpPost httppost = new HttpPost(Servers.url("http://www.backup-server.example/backups/register/index.php"));
					httppost.setConfig(conConf.build());
					//Post Data
					List nameValuePairs = new ArrayList<>(2);

					// The server gets the username, a fixed app name and the hash of the
					// lowercased password, matching the hash the upload and download requests
					// send.
					nameValuePairs.add(new BasicNameValuePair("username", username));
					nameValuePairs.add(new BasicNameValuePair("appname", "rosterProAndroid"));
					nameValuePairs.add(new BasicNameValuePair("password", md5(password.toLowerCase())));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					//Execute HTTP Post Request
					String result = EntityUtils.toString(httpclient.execute(httppost).getEntity());
					// Replies "error2" and "error3" map to their messages; any other reply counts
					// as success and saves the login.
					if(result.equals("error2")){
						errorMessage = getString(R.string.error2);
					}else if(result.equals("error3")){
						errorMessage = getString(R.string.error3);
					}
					else{
						// This saves the login with the registered flag; the tabs are not switched
						// now, so the upload tab is only shown the next time onCreate reads the
						// flag.
						SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isRegister",true);
						editor.putString("username", username);
						editor.putString("pw", password.toLowerCase());
						editor.commit();
					}
				}else if(!password.toLowerCase().equals(confirmPassword.toLowerCase())){
					errorMessage = getString(2131886350);
				}else if(password.length() < 5){
					errorMessage = getString(2131886351);
				}else{
					errorMessage = getString(2131886347);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any exception, including network failures and timeouts, is reported with the
				// error4 message.
				errorMessage = getString(R.string.error4);
			}
			return "All Done!";
		}

		protected void notifyFinished(String result) {
			listener.onTaskFinished(result);
		}

		@Override
		protected String doInBackground(String... params) {
			return registerAccount(params);
		}

		@Override
		protected void onPostExecute(String result) {
			notifyFinished(result);
		}

		@Override
		protected void onPreExecute() {
			listener.onTaskStarted();
		}
	}
}
