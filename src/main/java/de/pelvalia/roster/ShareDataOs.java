/*
 * Lets the user send the local roster database to a server as one JSON file and bring such a file
 * back into the local tables. Export runs ExportTask, which writes share.json, and then
 * UploadTask, which posts it. Import runs DownloadTask, which saves the server reply as
 * share.json, and then ImportTask, which rebuilds the tables from it. The stages hand over through
 * onTaskFinished, the shared Boolean flags and errorMessage, and all four tasks find the same file
 * by the same path rule. A successful second stage stores a timestamp and the login in the
 * "MyPreferences" preferences.
 */
package de.pelvalia.roster;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareDataOs extends EdgeToEdgeActivity implements ActionCallback {

	/**
	 * These four flags pass control between the tasks and onTaskFinished. A button sets
	 * uploadPending or importPending before the first stage starts. The worker of the second stage
	 * sets exportDone or importDone, so onTaskFinished can tell which stage has just ended.
	 */
	public Boolean importDone = false;
	public Boolean uploadPending = false;
	public Boolean exportDone = false;
	public Boolean importPending = false;
	/**
	 * Empty means no failure so far. A task that fails stores a localized message here, which is
	 * shown as a toast and also stops the chain in onTaskFinished. Both buttons reset it before
	 * they start a task.
	 */
	public String errorMessage = "";
	/**
	 * Filled from the text fields by DownloadTask and UploadTask on their worker threads, then
	 * written to preferences after a successful second stage.
	 */
	public String username = "";
	public String password = "";

	/**
	 * Opened in onCreate and shared by ExportTask, which reads every table, and ImportTask, which
	 * recreates and refills them; only the help button closes them.
	 */
	private EventsDbAdapter doubleShifts;
	private TemplatesDbAdapter shiftTemplates;
	private NotesDbAdapter notes;
	private ExtraTable vacationTemplates;
	private OvertimeDbAdapter overtimes;
	private VacationEventsDbAdapter vacations;
	private EventsDbAdapter2 shifts;
	/**
	 * Set by onTaskStarted and dismissed by onTaskFinished or onPause; onPause also sets it to
	 * null.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Fixes the screen in its present orientation for the length of a task; every orientation
	 * other than portrait is treated as landscape.
	 */
	private void lockCurrentOrientation() {
		Configuration configuration = this.getResources().getConfiguration();
		int screenOrientation = configuration.orientation;
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Hands rotation back to the sensor; onTaskFinished calls it, and a chained second task locks
	 * the orientation again in its own onPreExecute.
	 */
	private void unlockOrientation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	protected void showToast(String msg) {
		Context context = this;
		CharSequence text = msg;
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Reached from each task's onPreExecute on the UI thread; a chained second task puts a new
	 * dialog into the field after the first task's dialog was dismissed.
	 */
	@Override
	public void onTaskStarted() {
		lockCurrentOrientation();
		progressDialog = ProgressDialog.show(this, getString(R.string.vBitte_warten), "");
	}

	/**
	 * Opens the seven adapters, connects the help, export and import buttons, and fills the status
	 * labels and login fields from preferences.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_share_data);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = inflater.inflate(R.layout.title_bar, null);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(mCustomView);

		this.shiftTemplates = new TemplatesDbAdapter(this);
		shiftTemplates.open();

		this.shifts = new EventsDbAdapter2(this);
		shifts.open();

		this.doubleShifts = new EventsDbAdapter(this);
		doubleShifts.open();

		this.notes = new NotesDbAdapter(this);
		notes.open();

		this.overtimes = new OvertimeDbAdapter(this);
		overtimes.open();

		this.vacationTemplates = new ExtraTable(this);
		vacationTemplates.open();

		this.vacations = new VacationEventsDbAdapter(this);
		vacations.open();

		final EditText editUser = (EditText) this.findViewById(R.id.editUser);
		final EditText editPW = (EditText) this.findViewById(R.id.editPW);
		final TextView showLastImport = (TextView) this.findViewById(R.id.showLastImport);
		final TextView showLastExport = (TextView) this.findViewById(R.id.showLastExport);
		final Button dbNewUsr = (Button) this.findViewById(R.id.newUser);

		dbNewUsr.setVisibility(Button.INVISIBLE);

		// Opens the info screen and then closes all seven adapters, which are opened again only in
		// onCreate.
		Button button = (Button) findViewById(R.id.buttonHelp3);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Info.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(2130772026, 2130772026);

				shiftTemplates.close();
				shifts.close();
				doubleShifts.close();
				notes.close();
				overtimes.close();
				vacations.close();
				vacationTemplates.close();
			}
		});

		// Export is a two-stage chain. uploadPending tells onTaskFinished to start UploadTask once
		// ExportTask has written share.json without error.
		button = (Button) findViewById(R.id.button1Ex);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				importDone = false;
				uploadPending = true;
				importPending = false;
				exportDone = false;
				errorMessage = "";

				new ExportTask(ShareDataOs.this).execute();

			}
		});

		// importPending makes onTaskFinished start ImportTask once DownloadTask has saved
		// share.json without error.
		button = (Button) findViewById(R.id.button1Im);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				importDone = false;
				uploadPending = false;
				importPending = true;
				exportDone = false;
				errorMessage = "";

				new DownloadTask(ShareDataOs.this).execute();

			}
		});

		// Mode 0 is MODE_PRIVATE. A label shows the stored timestamp only after its first
		// successful run; before that it shows a fixed string.
		SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
		if (settings.getBoolean("isImport", false) == true) {
			showLastImport.setText(settings.getString("lastImport", ""));
		} else showLastImport.setText(getString(R.string.info2));
		if (settings.getBoolean("isExport", false) == true) {
			showLastExport.setText(settings.getString("lastExport", ""));
		} else showLastExport.setText(getString(R.string.info3));

		// isRegister is written together with username and pw in onTaskFinished, so the fields are
		// filled only after one successful exchange. The stored pw is already lowercased, and
		// every request hashes password.toLowerCase(), so the refilled field gives the same hash.
		if (settings.getBoolean("isRegister", false) == true) {
			editUser.setText(settings.getString("username", ""));
			editPW.setText(settings.getString("pw", ""));
		}
	}

	/**
	 * A non-empty "pwd" preference closes the activity whenever it is paused; this key is separate
	 * from "pw", which holds the server login.
	 */
	@Override
	public void onPause() {
		SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

		if (!sharedPreferences.getString("pwd", "").equals("")) finish();

		super.onPause();
		// Because the field is set to null here, the null check in onTaskFinished skips the
		// dismiss when a task ends after the pause.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	/**
	 * Applies the same "pwd" rule as onPause when the user sends the activity to the background.
	 */
	public void onUserLeaveHint() {
		SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

		if (!sharedPreferences.getString("pwd", "").equals("")) finish();
	}

	/**
	 * Runs on the UI thread after every task. It shows any error and unlocks rotation. If a second
	 * stage has just ended (importDone or exportDone), it clears every flag and, on success,
	 * records a timestamp and the login. After a first stage the pending flag is still set, so the
	 * next task starts at the end.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTaskFinished(String result) {
		if (progressDialog != null) progressDialog.dismiss();

		if (!errorMessage.equals("")) showToast(errorMessage);

		unlockOrientation();
		// Only ImportTask sets importDone, so this block follows the import's second stage.
		// Clearing importPending here keeps the check at the end from starting ImportTask again.
		if (importDone == true) {
			importDone = false;
			uploadPending = false;
			exportDone = false;
			importPending = false;

			if (errorMessage.equals("")) {
				showToast(getString(R.string.vImport_server));
				SharedPreferences.Editor editor = null;
				SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", 0);
				editor = sharedPreferences.edit();

				// Locale.setDefault changes the default for the whole process to the first
				// configured locale, and later formatting that uses the default follows it.
				Locale locale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);

				Locale.setDefault(locale);
				DateFormat dateFormat = new SimpleDateFormat("HH:mm", locale);
				Date todayDate = new Date();
				String todayString = android.text.format.DateFormat.getDateFormat(getApplicationContext()).format(todayDate);
				// The label string, then ": ", then the date in the device's short date format,
				// then the time as HH:mm. For example, a run at 14:05 ends in " 14:05".
				String timeStamp = getString(R.string.lastImport) + ": " + todayString + " " + dateFormat.format(Calendar.getInstance().getTime());

				// onCreate reads these keys on the next start. commit writes them synchronously,
				// so the label below, read back from the same preferences, already shows the new
				// value.
				editor.putBoolean("isImport", true);
				editor.putString("lastImport", timeStamp);
				editor.putBoolean("isRegister", true);
				editor.putString("username", username);
				editor.putString("pw", password.toLowerCase());
				editor.commit();

				TextView showLastImport = (TextView) this.findViewById(R.id.showLastImport);
				showLastImport.setText(sharedPreferences.getString("lastImport", ""));
			}
		}

		// Only UploadTask sets exportDone, so this block follows the export's second stage and
		// mirrors the import block with the export keys.
		if (exportDone == true) {
			importDone = false;
			uploadPending = false;
			exportDone = false;
			importPending = false;
			if (errorMessage.equals("")) {
				showToast(getString(R.string.vExport_server));
				SharedPreferences.Editor editor = null;
				SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", 0);
				editor = sharedPreferences.edit();

				Locale locale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);

				Locale.setDefault(locale);
				DateFormat dateFormat = new SimpleDateFormat("HH:mm", locale);
				Date todayDate = new Date();
				String todayString = android.text.format.DateFormat.getDateFormat(getApplicationContext()).format(todayDate);
				String timeStamp = getString(R.string.lastExport) + ": " + todayString + " " + dateFormat.format(Calendar.getInstance().getTime());

				editor.putBoolean("isExport", true);
				editor.putString("lastExport", timeStamp);

				editor.putBoolean("isRegister", true);
				editor.putString("username", username);
				editor.putString("pw", password.toLowerCase());
				editor.commit();

				TextView showLastExport = (TextView) this.findViewById(R.id.showLastExport);
				showLastExport.setText(sharedPreferences.getString("lastExport", ""));
			}

		}
		// The next task starts last: its worker thread sets the flags read above.
		// the export file is written, now send it to the server
		if (uploadPending == true && errorMessage.equals("")) {
			// Each button sets exactly one of uploadPending and importPending, and every
			// second-stage worker clears both. So at most one new task starts per call. After an
			// error, the stale flag stays set until the next button press resets it.
			new UploadTask(ShareDataOs.this).execute();
		}
		// the share file is downloaded, now read it into the database
		if (importPending == true && errorMessage.equals("")) {
			new ImportTask(ShareDataOs.this).execute();
		}
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset. It returns null only if the MD5 algorithm is unavailable.
	 */
	public String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] digest = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking turns a negative byte into 0..255, so -1 gives "ff" rather than
				// "ffffffff". The padding loop then turns a byte of 10, printed "a", into "0a".
				String hex = Integer.toHexString(0xFF & digest[i]);
				while (hex.length() < 2)
					hex = "0" + hex;
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * First stage of the import chain. It checks the login with a GET and, unless the reply is
	 * "error1" or empty, repeats the same GET and streams the body into share.json. Failures reach
	 * onTaskFinished only through errorMessage; the returned string is fixed.
	 */
	class DownloadTask extends AsyncTask<String, Void, String> {

		private final ActionCallback callback;

		public DownloadTask(ActionCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			callback.onTaskStarted();
		}

		@Override
		protected String doInBackground(String... params) {

			try {

				EditText editUser = (EditText) findViewById(R.id.editUser);
				EditText editPW = (EditText) findViewById(R.id.editPW);
				password = editPW.getText().toString();
				username = editUser.getText().toString();

				HttpClient httpclient = HttpClientBuilder.create().build();

				// Connect and socket timeouts are 10000 ms each, so a silent server fails the
				// request after ten seconds with an exception.
				RequestConfig.Builder requestConfigBuilder = RequestConfig
						.custom();
				requestConfigBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


				// appendQueryParameter percent-encodes each value, so a username that contains
				// spaces or "&" still arrives as one parameter. The password is sent only as the
				// MD5 hex of its lowercase form.
				final Uri.Builder uri = new Uri.Builder()
						.scheme("http")
						.authority("www.sync-host.example")
						.appendPath("backups")
						.appendPath("restore")
						.appendPath("rosterShare.php")
						.appendQueryParameter("username", username)
						.appendQueryParameter("password", md5Hex(password.toLowerCase()));

				// The built URL goes through Servers.url before use, and both GETs below use the
				// resulting string.
				String url = Servers.url(uri.build().toString());
				HttpRequestBase httpget = new HttpGet(url);
				httpget.setConfig(requestConfigBuilder.build());
				String reply = (
						EntityUtils.toString(
								httpclient.execute(httpget)
										.getEntity()));

				// The first reply decides the outcome: "error1" or an empty body stops the task
				// with a message, and any other reply leads to the download.
				if (reply.equals("error1")) {
					errorMessage = getString(R.string.error1);
				} else {
					if (reply.length() == 0) {
						errorMessage = getString(R.string.error2);
					} else {

				/*
				 * Downloading the File
				 */
						HttpGet httpget2 = new HttpGet(url);

						// The same URL is fetched a second time, and this response's body becomes
						// the file; the first reply served only the checks above.
						HttpEntity entity2 = httpclient.execute(httpget2).getEntity();


						File file = null;
						// App-specific external storage is used when it is mounted, otherwise a
						// folder under the internal files directory. Delete followed by
						// createNewFile leaves an empty file before the copy.
						if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
							File sd = new File(getExternalFilesDir(null), "roster");
							if (!sd.exists()) sd.mkdirs();
							file = new File(sd, "share.json");
							file.delete();
							file.createNewFile();
						} else {
							File sd = new File(getFilesDir(), "Android/data/de.pelvalia.roster/roster");
							if (!sd.exists()) sd.mkdirs();
							file = new File(sd, "share.json");
							file.delete();
							file.createNewFile();
						}

						InputStream inputStream = new BufferedInputStream(entity2.getContent());
						OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));

						// Copies one byte at a time through buffered streams until read returns -1
						// at the end of the body.
						int tmp = 0;
						while ((tmp = inputStream.read()) != -1) {
							outputStream.write(tmp);
						}
						inputStream.close();
						outputStream.close();


						// "error7" is checked after the file is saved. With that reply the file is
						// written, but the message still stops ImportTask from starting.
						if (reply.equals("error7")) {
							errorMessage = getString(R.string.error7);
						}

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				// Network and file failures both set the same message; importPending stays set,
				// but the non-empty message stops the chain.
				errorMessage = getString(R.string.error5);
			}

			return "All Done!";
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, which lets onTaskFinished update views and
			// start the next task.
			callback.onTaskFinished(result);
		}
	}

	/**
	 * Second stage of the export chain. It checks the login with a form POST, then sends
	 * share.json in a multipart POST to the same URL.
	 */
	class UploadTask extends AsyncTask<String, Void, String> {

		private final ActionCallback callback;

		public UploadTask(ActionCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			callback.onTaskStarted();
		}

		@Override
		protected String doInBackground(String... params) {

			// The flags are set before any network call, so even a failed upload ends with
			// exportDone true and onTaskFinished clears the flags. The success branch is then
			// skipped because errorMessage is set.
			importDone = false;
			uploadPending = false;
			exportDone = true;
			importPending = false;

			try {
				File file = null;
				// Same path rule as ExportTask. Here the file is only located, not recreated, so
				// the JSON that ExportTask wrote is the one sent.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File sd = new File(getExternalFilesDir(null), "roster");
					if (!sd.exists()) sd.mkdirs();
					file = new File(sd, "share.json");
				} else {
					File sd = new File(getFilesDir(), "Android/data/de.pelvalia.roster/roster");
					if (!sd.exists()) sd.mkdirs();
					file = new File(sd, "share.json");
				}

				EditText editUser = (EditText) findViewById(R.id.editUser);
				EditText editPW = (EditText) findViewById(R.id.editPW);
				password = editPW.getText().toString();
				username = editUser.getText().toString();
				List params2 = null;

				HttpClient httpclient = HttpClientBuilder.create().build();

				RequestConfig.Builder requestConfigBuilder = RequestConfig
						.custom();
				requestConfigBuilder.setConnectTimeout(10000).setSocketTimeout(10000);

				HttpPost httppost = new HttpPost(Servers.url("http://www.sync-host.example/backups/save/rosterShare.php"));
				httppost.setConfig(requestConfigBuilder.build());

				// first request only checks the login
				params2 = new ArrayList<>(2);
				params2.add(new BasicNameValuePair("username", username));
				params2.add(new BasicNameValuePair("password", md5Hex(password.toLowerCase())));


				// The form body carries the username and the hashed lowercase password.
				httppost.setEntity(new UrlEncodedFormEntity(params2));

				String reply = (
						EntityUtils.toString(
								httpclient.execute(httppost).getEntity()));

				// "error1" stops the task before the upload; any other reply counts as a passed
				// login.
				if (reply.equals("error1")) {
					errorMessage = getString(R.string.error1);
				} else {


					// The same HttpPost is reused with its entity replaced, so it keeps the URL
					// and timeouts. The multipart body repeats both credentials next to the file
					// part "fileRosterShare".
					httppost.setEntity(MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).
							addPart("username", new StringBody(username, ContentType.TEXT_PLAIN))
							.addPart("password", new StringBody(md5Hex(password.toLowerCase()), ContentType.TEXT_PLAIN)).
									addPart("fileRosterShare", new FileBody(file)).build());


					reply = (
							EntityUtils.toString(
									httpclient.execute(httppost).getEntity()));

					// Only "error6" marks the upload as failed; any other reply counts as success.
					if (reply.equals("error6")) {
						errorMessage = getString(R.string.error6);
					}


				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = getString(R.string.error5);
			}

			return "All Done!";
		}

		@Override
		protected void onPostExecute(String result) {
			callback.onTaskFinished(result);
		}
	}

	/**
	 * Second stage of the import chain: it parses share.json and replaces the local tables with
	 * its arrays. The idTemplate, idTemplateOne, idTemplateTwo and idVacation values are stored
	 * unchanged. They match the recreated templates only because both template loops keep each
	 * template's exported id.
	 */
	class ImportTask extends AsyncTask<String, Void, String> {

		private final ActionCallback callback;

		public ImportTask(ActionCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			callback.onTaskStarted();
		}

		@Override
		protected String doInBackground(String... params) {

			// importDone is set before the work starts, so a failed import still clears the flags
			// in onTaskFinished, and the success branch is skipped.
			importDone = true;
			uploadPending = false;
			exportDone = false;
			importPending = false;
			File file = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File sd = new File(getExternalFilesDir(null), "roster");
				if (!sd.exists()) sd.mkdirs();
				file = new File(sd, "share.json");
			} else {
				File sd = new File(getFilesDir(), "Android/data/de.pelvalia.roster/roster");
				if (!sd.exists()) sd.mkdirs();
				file = new File(sd, "share.json");
			}

			try {
				// The whole file is read into one buffer sized by available() and decoded as
				// UTF-8.
				InputStream is = new FileInputStream(file);
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				String json1 = new String(buffer, "UTF-8");


				// If the text is not a JSON object, this line throws before any table is touched,
				// and the outer catch reports a read failure.
				JSONObject jObject1 = new JSONObject(json1);
				JSONArray jVorlagen = new JSONArray();
				JSONArray jDienste = new JSONArray();
				JSONArray jDoppelDienste = new JSONArray();
				JSONArray jNotes = new JSONArray();
				JSONArray jOvertime = new JSONArray();
				JSONArray jVacations = new JSONArray();
				JSONArray jVacationTemplate = new JSONArray();

				try
				{
					// an array that an older export lacks stays empty; the others are still read
					if (jObject1.has("Vorlagen")) jVorlagen = jObject1.getJSONArray("Vorlagen");
					if (jObject1.has("Dienste")) jDienste = jObject1.getJSONArray("Dienste");
					if (jObject1.has("DoppelDienste")) jDoppelDienste = jObject1.getJSONArray("DoppelDienste");
					if (jObject1.has("Notes")) jNotes = jObject1.getJSONArray("Notes");
					if (jObject1.has("Overtime")) jOvertime = jObject1.getJSONArray("Overtime");
					if (jObject1.has("Vacations")) jVacations = jObject1.getJSONArray("Vacations");
					if (jObject1.has("VacationTemplate")) jVacationTemplate = jObject1.getJSONArray("VacationTemplate");

				} catch (JSONException e) {
					// A key that exists but does not hold an array ends the lookups here. Arrays
					// read before it are kept, later ones stay empty, and the import goes on.
					e.printStackTrace();
				}


				// missing ids are filled with placeholder rows that get deleted afterwards,
				// so that the imported rows keep their original ids
				int expectedId = 1;
				List<Integer> gotoDel = null;
				gotoDel = new ArrayList<Integer>();
				List<Integer> gotoDelEx = null;
				gotoDelEx = new ArrayList<Integer>();


				// The template table is rebuilt even when the file has no templates, and the
				// stored "sortedIds" preference is removed with it.
				shiftTemplates.recreateTable();

				SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", 0);
				sharedPreferences.edit().remove("sortedIds").apply();


				for (int i = 0; i < jVorlagen.length(); i++) {
					JSONObject j = jVorlagen.getJSONObject(i);
					String kuerzel2 = "";
					String name2 = "";
					String location2 = "";
					int color2 = 0;
					int ganztags = 0;
					String von2 = "00:00";
					String bis2 = "00:00";
					String pause2 = "00:00";
					// Entries without an id are inserted as they come and do not advance
					// expectedId.
					if (j.has("id") == false) {
						kuerzel2 = j.getString("kuerzel");
						name2 = j.getString("name");
						location2 = j.getString("location");
						// parseColor reads the "#RRGGBB" text that ExportTask writes and gives a
						// fully opaque color.
						color2 = Color.parseColor(j.getString("color"));
						ganztags = j.getInt("ganztags");
						von2 = j.getString("von");
						bis2 = j.getString("bis");
						if (j.has("pause")) {
							pause2 = j.getString("pause");
						} else {
							pause2 = "00:00";
						}
						System.out.println(name2);
						shiftTemplates.insertTemplate(kuerzel2, name2, color2, location2, ganztags==1, von2, bis2, pause2);
					} else {
						Integer id2 = j.getInt("id");
						// For example, take ids 1, 2 and 5. Ids 1 and 2 match and are inserted. At
						// 5, expectedId is 3, so a placeholder goes in, expectedId becomes 4 and
						// i-- retries the same entry. Another placeholder takes 4, then 5 matches.
						// This holds when the recreated table numbers new rows 1, 2, 3 in insert
						// order.
						if (expectedId == id2) {
							kuerzel2 = j.getString("kuerzel");
							name2 = j.getString("name");
							location2 = j.getString("location");
							color2 = Color.parseColor(j.getString("color"));
							ganztags = j.getInt("ganztags");
							von2 = j.getString("von");
							bis2 = j.getString("bis");
							if (j.has("pause")) {
								pause2 = j.getString("pause");
							} else {
								pause2 = "00:00";
							}
							shiftTemplates.insertTemplate(kuerzel2, name2, color2, location2, ganztags==1, von2, bis2, pause2);
							expectedId++;
						} else {
							System.out.println("id2: " + j.getInt("id"));
							System.out.println("a2: " + expectedId);
							// The row id returned for each placeholder is kept so that the
							// placeholder can be deleted once all templates are in.
							gotoDel.add((int)shiftTemplates.insertTemplate("", "test", 1, "",
									true, "", "", "00:00"));
							expectedId++;
							i--;
						}

					}

				}
				// Deleting only after the loop keeps the placeholders holding their ids while
				// later templates are inserted.
				if (gotoDel.size() > 0) {
					for (Integer value : gotoDel) {
						shiftTemplates.deleteTemplate(value);
					}
				}


				// Unlike the other tables, shifts are cleared only when the file has at least one;
				// an empty or missing Dienste array leaves the existing shifts in place.
				if (jDienste.length() > 0) shifts.recreateTable();
				for (int i = 0; i < jDienste.length(); i++) {
					JSONObject j = jDienste.getJSONObject(i);

					String datee = j.getString("date");
					String monthh = j.getString("month");
					String yearr = j.getString("year");
					Integer template_id = j.getInt("idTemplate");

					shifts.insertEvent(template_id, datee, monthh, yearr);
				}

				// Double shifts are cleared even when the array is empty.
				doubleShifts.recreateTable();
				for (int i = 0; i < jDoppelDienste.length(); i++) {
					JSONObject j = jDoppelDienste.getJSONObject(i);
					String datee = j.getString("date");
					String monthh = j.getString("month");
					String yearr = j.getString("year");
					Integer template_id = j.getInt("idTemplate");

					doubleShifts.insertEvent(template_id, datee, monthh, yearr);
				}

				notes.recreateTable();
				for (int i = 0; i < jNotes.length(); i++) {
					JSONObject j = jNotes.getJSONObject(i);
					String datee = j.getString("date");
					String monthh = j.getString("month");
					String yearr = j.getString("year");
					String note = j.getString("note");

					notes.insertNote(datee, monthh, yearr, note);
				}

				overtimes.recreateTable();
				for (int i = 0; i < jOvertime.length(); i++) {
					JSONObject j = jOvertime.getJSONObject(i);
					String datee = j.getString("date");
					String monthh = j.getString("month");
					String yearr = j.getString("year");
					String pauseOne = j.getString("pauseOne");
					String pauseTwo = j.getString("pauseTwo");
					String overtimeOne = j.getString("overtimeOne");
					String overtimeTwo = j.getString("overtimeTwo");
					Integer idTemplateOne = j.getInt("idTemplateOne");
					Integer idTemplateTwo = j.getInt("idTemplateTwo");

					overtimes.insertOvertime(datee, monthh, yearr, pauseOne, pauseTwo,
							overtimeOne, overtimeTwo, idTemplateOne, idTemplateTwo);
				}


				// Vacation templates use the same id-gap scheme, but here each entry must have an
				// "id". An entry without one throws, and the outer catch reports a read failure
				// after the tables above have already been replaced.
				vacationTemplates.recreateTable();

				expectedId = 1;

				for (int i = 0; i < jVacationTemplate.length(); i++) {
					JSONObject j = jVacationTemplate.getJSONObject(i);

					Integer id2 = j.getInt("id");
					if (expectedId == id2) {
						String name2 = j.getString("name");
						String location2 = j.getString("location");
						int color2 = Color.parseColor(j.getString("color"));
						String von2 = j.getString("von");
						String bis2 = j.getString("bis");
						vacationTemplates.insert(name2, color2, location2, von2, bis2);
						expectedId++;
					} else {
						gotoDelEx.add((int)vacationTemplates.insert("test", 1, "", "", ""));
						expectedId++;
						i--;
					}
				}
				if (gotoDelEx.size() > 0) {
					for (Integer value : gotoDelEx) {
						// As with the shift templates, placeholder rows are removed only after
						// every real vacation template is inserted.
						vacationTemplates.deleteVacation(value);
					}
				}


				vacations.recreateTable();
				for (int i = 0; i < jVacations.length(); i++) {
					JSONObject j = jVacations.getJSONObject(i);
					String datee = j.getString("date");
					String monthh = j.getString("month");
					String yearr = j.getString("year");
					Integer template_id = j.getInt("idVacation");

					vacations.insertVacationEvent(template_id, datee, monthh, yearr);
				}


			} catch (Exception e) {
				// Any exception ends the import where it happened; tables recreated up to that
				// point keep whatever rows they received.
				e.printStackTrace();
				errorMessage = getString(R.string.file_read_failed);
			}


			return "All Done!";
		}

		@Override
		protected void onPostExecute(String result) {
			callback.onTaskFinished(result);
		}
	}

	/**
	 * First stage of the export chain. It reads every row from the seven adapters and builds one
	 * JSON object with an array per table, under the keys that ImportTask checks. It then writes
	 * the object to a freshly created share.json. The flags are left alone, so uploadPending from
	 * the button makes onTaskFinished start UploadTask.
	 */
	class ExportTask extends AsyncTask<String, Void, String> {

		private final ActionCallback callback;

		public ExportTask(ActionCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			callback.onTaskStarted();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				Cursor shiftTemplateCursor = shiftTemplates.fetchAll();
				Cursor shiftCursor = shifts.fetchAll();
				Cursor doubleShiftCursor = doubleShifts.fetchAll();
				Cursor notesCursor = notes.fetchAll();
				Cursor overtimesCursor = overtimes.fetchAll();
				Cursor vacationTemplateCursor = vacationTemplates.fetchAll();
				Cursor vacationsCursor = vacations.fetchAll();

				// Create the Json Object
				JSONObject jObject = new JSONObject();
				JSONArray jVorlagen = new JSONArray();
				JSONArray jDienste = new JSONArray();
				JSONArray jDoppelDienste = new JSONArray();
				JSONArray jNotes = new JSONArray();
				JSONArray jOvertime = new JSONArray();
				JSONArray jVacations = new JSONArray();
				JSONArray jVacationTemplate = new JSONArray();

				File file = null;
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File sd = new File(getExternalFilesDir(null), "roster");
					if (!sd.exists()) sd.mkdirs();
					file = new File(sd, "share.json");

					file.delete();
					file.createNewFile();
				} else {
					File sd = new File(getFilesDir(), "Android/data/de.pelvalia.roster/roster");
					if (!sd.exists()) sd.mkdirs();
					file = new File(sd, "share.json");

					file.delete();
					file.createNewFile();
				}


				// Append mode has no effect here because the file was just recreated empty.
				FileOutputStream fos = new FileOutputStream(file, true);
				PrintStream ps = new PrintStream(fos);


				shiftTemplateCursor.moveToFirst();
				// Each loop walks its cursor from the first row until isAfterLast and uses i as
				// the array index; an empty cursor yields an empty array.
				for (int i = 0; !shiftTemplateCursor.isAfterLast(); i++) {
					JSONObject j = new JSONObject();
					try {
						j.put("kuerzel", shiftTemplateCursor.getString(shiftTemplateCursor.getColumnIndexOrThrow("kuerzel")));
						j.put("name", shiftTemplateCursor.getString(shiftTemplateCursor.getColumnIndexOrThrow("name")));
						// Only the low 24 bits are kept and printed as six uppercase hex digits,
						// so 0xFF3366CC becomes "#3366CC" and the alpha byte is dropped.
						j.put("color", String.format("#%06X", (0xFFFFFF & shiftTemplateCursor.getInt(shiftTemplateCursor.getColumnIndexOrThrow("color")))));
						j.put("location", shiftTemplateCursor.getString(shiftTemplateCursor.getColumnIndexOrThrow("location")));
						j.put("ganztags", shiftTemplateCursor.getInt(shiftTemplateCursor.getColumnIndexOrThrow("ganztags")));
						j.put("von", shiftTemplateCursor.getString(shiftTemplateCursor.getColumnIndexOrThrow("von")));
						j.put("bis", shiftTemplateCursor.getString(shiftTemplateCursor.getColumnIndexOrThrow("bis")));
						j.put("pause", shiftTemplateCursor.getString(shiftTemplateCursor.getColumnIndexOrThrow("pause")));
						// The row's _id is exported as "id" so that ImportTask can give each
						// template the same id again.
						j.put("id", shiftTemplateCursor.getInt(shiftTemplateCursor.getColumnIndexOrThrow("_id")));
						shiftTemplateCursor.moveToNext();
						//Insert into the Array
						jVorlagen.put(i, j);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				shiftCursor.moveToFirst();
				for (int i = 0; !shiftCursor.isAfterLast(); i++) {
					JSONObject j = new JSONObject();
					try {
						j.put("date", shiftCursor.getString(shiftCursor.getColumnIndexOrThrow("date")));
						j.put("month", shiftCursor.getString(shiftCursor.getColumnIndexOrThrow("month")));
						j.put("idTemplate", shiftCursor.getInt(shiftCursor.getColumnIndexOrThrow("idTemplate")));
						j.put("year", shiftCursor.getString(shiftCursor.getColumnIndexOrThrow("year")));
						shiftCursor.moveToNext();
						//Insert into the Array
						jDienste.put(i, j);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				doubleShiftCursor.moveToFirst();
				for (int i = 0; !doubleShiftCursor.isAfterLast(); i++) {
					JSONObject j = new JSONObject();
					try {
						j.put("date", doubleShiftCursor.getString(doubleShiftCursor.getColumnIndexOrThrow("date")));
						j.put("month", doubleShiftCursor.getString(doubleShiftCursor.getColumnIndexOrThrow("month")));
						j.put("idTemplate", doubleShiftCursor.getInt(doubleShiftCursor.getColumnIndexOrThrow("idTemplate")));
						j.put("year", doubleShiftCursor.getString(doubleShiftCursor.getColumnIndexOrThrow("year")));
						doubleShiftCursor.moveToNext();
						//Insert into the Array
						jDoppelDienste.put(i, j);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				notesCursor.moveToFirst();
				for (int i = 0; !notesCursor.isAfterLast(); i++) {
					JSONObject j = new JSONObject();
					try {
						j.put("date", notesCursor.getString(notesCursor.getColumnIndexOrThrow("date")));
						j.put("month", notesCursor.getString(notesCursor.getColumnIndexOrThrow("month")));
						j.put("year", notesCursor.getString(notesCursor.getColumnIndexOrThrow("year")));
						j.put("note", notesCursor.getString(notesCursor.getColumnIndexOrThrow("note")));
						notesCursor.moveToNext();
						//Insert into the Array
						jNotes.put(i, j);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}


				overtimesCursor.moveToFirst();
				for (int i = 0; !overtimesCursor.isAfterLast(); i++) {
					JSONObject j = new JSONObject();
					try {
						j.put("date", overtimesCursor.getString(overtimesCursor.getColumnIndexOrThrow("date")));
						j.put("month", overtimesCursor.getString(overtimesCursor.getColumnIndexOrThrow("month")));
						j.put("year", overtimesCursor.getString(overtimesCursor.getColumnIndexOrThrow("year")));
						j.put("pauseOne", overtimesCursor.getString(overtimesCursor.getColumnIndexOrThrow("pauseOne")));
						j.put("pauseTwo", overtimesCursor.getString(overtimesCursor.getColumnIndexOrThrow("pauseTwo")));
						j.put("overtimeOne", overtimesCursor.getString(overtimesCursor.getColumnIndexOrThrow("overtimeOne")));
						j.put("overtimeTwo", overtimesCursor.getString(overtimesCursor.getColumnIndexOrThrow("overtimeTwo")));
						j.put("idTemplateOne", overtimesCursor.getInt(overtimesCursor.getColumnIndexOrThrow("idTemplateOne")));
						j.put("idTemplateTwo", overtimesCursor.getInt(overtimesCursor.getColumnIndexOrThrow("idTemplateTwo")));

						overtimesCursor.moveToNext();
						//Insert into the Array
						jOvertime.put(i, j);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}


				vacationTemplateCursor.moveToFirst();
				for (int i = 0; !vacationTemplateCursor.isAfterLast(); i++) {
					JSONObject j = new JSONObject();
					try {
						j.put("name", vacationTemplateCursor.getString(vacationTemplateCursor.getColumnIndexOrThrow("name")));
						// Vacation template colors use the same six-digit form as shift template
						// colors.
						j.put("color", String.format("#%06X", (0xFFFFFF & vacationTemplateCursor.getInt(vacationTemplateCursor.getColumnIndexOrThrow("color")))));
						j.put("location", vacationTemplateCursor.getString(vacationTemplateCursor.getColumnIndexOrThrow("location")));
						j.put("von", vacationTemplateCursor.getString(vacationTemplateCursor.getColumnIndexOrThrow("von")));
						j.put("bis", vacationTemplateCursor.getString(vacationTemplateCursor.getColumnIndexOrThrow("bis")));
						j.put("id", vacationTemplateCursor.getInt(vacationTemplateCursor.getColumnIndexOrThrow("_id")));

						vacationTemplateCursor.moveToNext();
						//Insert into the Array
						jVacationTemplate.put(i, j);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				vacationsCursor.moveToFirst();
				for (int i = 0; !vacationsCursor.isAfterLast(); i++) {
					JSONObject j = new JSONObject();
					try {
						j.put("date", vacationsCursor.getString(vacationsCursor.getColumnIndexOrThrow("date")));
						j.put("month", vacationsCursor.getString(vacationsCursor.getColumnIndexOrThrow("month")));
						j.put("idVacation", vacationsCursor.getInt(vacationsCursor.getColumnIndexOrThrow("idVacation")));
						j.put("year", vacationsCursor.getString(vacationsCursor.getColumnIndexOrThrow("year")));
						vacationsCursor.moveToNext();
						//Insert into the Array
						jVacations.put(i, j);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}


				// These key names must match the has() checks in ImportTask; an array under any
				// other key would be skipped on import.
				jObject.put("Vorlagen", jVorlagen);
				jObject.put("Dienste", jDienste);
				jObject.put("DoppelDienste", jDoppelDienste);
				jObject.put("Notes", jNotes);
				jObject.put("Overtime", jOvertime);
				jObject.put("Vacations", jVacations);
				jObject.put("VacationTemplate", jVacationTemplate);

				// Nothing is written until every array is built, so an earlier failure leaves
				// share.json as the empty file created above.
				ps.append(jObject.toString());

			} catch (Exception e) {
				e.printStackTrace();
				// uploadPending stays set, but the non-empty message keeps onTaskFinished from
				// starting UploadTask.
				errorMessage = getString(R.string.file_write_failed);
			}


			return "All Done!";
		}

		@Override
		protected void onPostExecute(String result) {
			callback.onTaskFinished(result);
		}
	}
}
