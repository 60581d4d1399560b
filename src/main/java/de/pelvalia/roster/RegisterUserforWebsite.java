/*
 * Lets the user create a website account for the calendar named in the "calendarName" intent
 * extra. The create button starts RegisterTask, an AsyncTask that reads the three fields and
 * validates them. It then asks the server whether the username is taken, adds the user, and
 * appends a "calendar-__-user-__-hash-__-id" entry to the "users" list in the "MyPreferences"
 * preferences. The task reports back through onTaskStarted and onTaskFinished, and the outcome
 * travels in the shared fields errorMessage, submitting, userId and isFirstUser, which the
 * background thread writes and the UI thread reads. After a successful registration a WorkManager
 * job fetches data for the new id, and its result, or the confirm dialog's cancel button, leads
 * back to SetupCalendar.
 */
package de.pelvalia.roster;

import cz.msebera.android.httpclient.HttpEntity;

import cz.msebera.android.httpclient.client.methods.HttpPost;

import androidx.appcompat.app.ActionBar;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.json.JSONObject;

public class RegisterUserforWebsite extends EdgeToEdgeActivity implements
        ActionCallback {

    private ProgressDialog progressDialog;
    /**
     * Set to true by the create button and cleared in onTaskFinished; only while it is true does
     * onTaskFinished run the success handling.
     */
    public Boolean submitting = false;
    /**
     * An empty string means success. It is cleared before each run, and registerUser sets it on
     * every failure path it detects.
     */
    public String errorMessage ="";
    public String username = "";
    public String password = "";
    public String passwordConfirm = "";
    public String calendarName = "";
    /**
     * Stays "-1" until the server returns a positive id, which registerUser then stores here for
     * enqueueDataFetch.
     */
    public String userId = "-1";
    /**
     * True only when no "users" key existed before this registration. onTaskFinished uses it to
     * fetch data at once instead of asking first.
     */
    public Boolean isFirstUser = false;

    /**
     * Observer of the work request's LiveData, called on every state change. ENQUEUED and RUNNING
     * fall through both checks, so only the two terminal states act.
     */
    private void handleWorkResult(WorkInfo info) {
        if (info.getState() == WorkInfo.State.SUCCEEDED) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Only success sets "counterGetDataWebsite" to -1. The failure branch below returns
            // without touching the counter.
            SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("counterGetDataWebsite", -1);
            editor.apply();

            Intent intent = new Intent(getApplicationContext(), SetupCalendar.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            // The same animation resource is used for both the entering and the leaving screen.
            overridePendingTransition(2130772026, 2130772026);

        }

        if (info.getState() == WorkInfo.State.FAILED) {
            System.out.println("error");

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Intent intent = new Intent(getApplicationContext(), SetupCalendar.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            overridePendingTransition(2130772026, 2130772026);
        }
    }

    /**
     * Called from onTaskStarted and undone in onTaskFinished, so the screen cannot rotate while
     * the registration request runs.
     */
    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Enqueues a one-time WebsiteWorker job with workType "getDataFromApp" and the given user id.
     * It shows a progress dialog, then observes the job by id with this activity as lifecycle
     * owner, so handleWorkResult is only called while the activity is alive. The dialog is created
     * before observing so that handleWorkResult finds it to dismiss.
     */
    private void enqueueDataFetch(String id) {
        Data inputData = new Data.Builder()
                .putString("workType", "getDataFromApp")
                .putString("id", id)
                .build();

        WorkRequest workRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(this).enqueue(workRequest);

        progressDialog = ProgressDialog.show(this, getString(2131886249), getString(2131886245));

        WorkManager.getInstance(this).getWorkInfoByIdLiveData(workRequest.getId())
                .observe(this, this::handleWorkResult);
    }

    /**
     * OK runs the caller's listener. The negative button reads the stored "users" list, resets
     * "counterGetDataWebsite" to 0 when it holds exactly one entry, and returns to SetupCalendar
     * without fetching.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okOnClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(2131886193), okOnClickListener)
                .setNegativeButton(getString(2131886212), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        Gson jc = new Gson();
                        String json = sharedPreferences.getString("users", "");
                        ArrayList<String> registeredUsers = new ArrayList<>();
                        // By the time this dialog appears, registerUser has already written
                        // "users", so the list includes the user just added.
                        registeredUsers = jc.fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
                        if (registeredUsers.size() == 1) {
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putInt("counterGetDataWebsite", 0);
                            edit.apply();
                        }

                        Intent intent = new Intent(getApplicationContext(), SetupCalendar.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        RegisterUserforWebsite.this.startActivity(intent);
                        overridePendingTransition(2130772026, 2130772026);
                    }
                })
                .create()
                .show();
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Called from RegisterTask.onPreExecute on the UI thread, before doInBackground starts.
     */
    @Override
    public void onTaskStarted()
    {
        lockOrientation();
        progressDialog = ProgressDialog.show(this, getString(2131886249), "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content view is set, which is why it
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(2131493039);

        LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into the action bar's custom view; title, home and up display are turned off so
        // only this view shows.
        final View v = inflator.inflate(2131492901, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(v);

        final EditText pwdFirst = (EditText) findViewById(R.id.pwdFirst);
        final EditText loginName = (EditText) findViewById(R.id.loginName);
        final EditText pwdSecond = (EditText) findViewById(R.id.pwdSecond);
        final Button btnCreateUser = (Button) findViewById(R.id.btnCreateUser);
        // Used to find an existing entry below and becomes the first part of the entry that
        // registerUser stores.
        calendarName = getIntent().getStringExtra("calendarName");
        final SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        // entries: calendarName-__-userName-__-passwordHash-__-userId
        ArrayList<String> registeredUsers = new ArrayList<>();
        // If this calendar already has a stored user, the form is filled with its name and stored
        // hash, and all inputs plus the create button are disabled, so the calendar cannot be
        // registered a second time.
        if (sharedPreferences.contains("users")) {
            Gson jraUser = new Gson();
            String jsonUser = sharedPreferences.getString("users", "");
            registeredUsers = jraUser.fromJson(jsonUser, new TypeToken<ArrayList<String>>(){}.getType());

            for (String user : registeredUsers) {
                // Entries have four parts joined by "-__-". Index 3, the user id, is not needed
                // here.
                String[] savedUser = user.split("-__-");
                String savedCalName = savedUser[0];
                String savedUserName = savedUser[1];
                String savedPwdHash = savedUser[2];

                if (calendarName.equals(savedCalName)) {
                    loginName.setText(savedUserName);
                    // Both password fields receive the stored MD5 hash, not the typed password,
                    // because only the hash is kept.
                    pwdSecond.setText(savedPwdHash);
                    pwdFirst.setText(savedPwdHash);

                    btnCreateUser.setEnabled(false);
                    btnCreateUser.setTextColor(Color.GRAY);
                    pwdSecond.setEnabled(false);
                    loginName.setEnabled(false);
                    pwdFirst.setEnabled(false);
                }
            }
        }

        final Button btnBackToSetup = (Button) findViewById(R.id.btnBackToSetup);
        btnBackToSetup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SetupCalendar.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RegisterUserforWebsite.this.startActivity(intent);
                overridePendingTransition(2130772030, 2130772029);
            }
        });

        btnCreateUser.setText(2131886122);
        // Resets the state fields before each run. The result arrives later through
        // onTaskFinished.
        btnCreateUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitting = true;
                errorMessage="";
                new RegisterTask(RegisterUserforWebsite.this).execute();
            }
        });
    }

    @Override
    public void onPause()
    {
        // A non-empty "pwd" preference makes this activity finish whenever it is paused.
        SharedPreferences pref = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String logged=pref.getString("pwd", "");
        if (!logged.equals("")) {
            finish();
        }
        super.onPause();

        // The dialog is dismissed and nulled here, so the null checks in onTaskFinished and
        // handleWorkResult skip it after a pause.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onUserLeaveHint(){
        SharedPreferences pref = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String logged=pref.getString("pwd", "");
        if (!logged.equals("")) {
            finish();
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always
     * 32 characters, or null only if MD5 is unavailable.
     */
    public String hashMd5(String hashString)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(hashString.getBytes());
            byte[] m = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < m.length; i++)
            {
                // Masking with 0xFF stops negative bytes from being sign-extended. For example,
                // byte -1 becomes 255 and gives "ff" rather than "ffffffff".
                String hexevalue = Integer.toHexString((int) m[i] & 0xFF);
                // Pads single-digit values, so byte 10 gives "a", which becomes "0a" and keeps
                // each byte at two characters.
                while (hexevalue.length() < 2)
                {
                    hexevalue = '0' + hexevalue;
                }
                sb.append(hexevalue);
            }
            hashString = sb.toString();
            return hashString;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onTaskFinished(String result)
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (!errorMessage.equals("")) {
            showToast(errorMessage);
        }

        unlockOrientation();

        if (submitting) {
            submitting = false;
            if (errorMessage.equals("")) {
                showToast(getString(2131886535));

                // The first user fetches data directly. Any later user is asked first, and
                // declining skips the fetch.
                if (isFirstUser) {
                    enqueueDataFetch(this.userId);
                } else {
                    // The thread only hands the dialog back to the UI thread through
                    // runOnUiThread, so the dialog itself is built and shown on the UI thread.
                    Thread timer = new Thread() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showConfirmDialog(getString(2131886113), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            enqueueDataFetch(userId);
                                        }
                                    });
                                }
                            });
                        }
                    };
                    timer.start();
                }
            }
        }
    }

    /**
     * Inner class, so it reads the activity's views and writes its fields directly, while
     * reporting start and end through the callback.
     */
    @SuppressLint("StaticFieldLeak")
    class RegisterTask extends AsyncTask<String, Void, String> {
        private final ActionCallback callback;

        public RegisterTask(ActionCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute()
        {
            callback.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args)
        {
            return registerUser(args);
        }

        /**
         * Runs on the background thread. It validates the form, sends a "checkUser" request, then
         * sends an "addUser" request only when the reply's "count" is "0", and finally stores the
         * new entry locally. Failures are reported through errorMessage rather than the return
         * value.
         */
        protected String registerUser(String... args)
        {
            try {
                EditText e1 = (EditText) findViewById(R.id.pwdFirst);
                EditText e2 = (EditText) findViewById(R.id.loginName);
                EditText e3 = (EditText) findViewById(R.id.pwdSecond);

                // passwordConfirm comes from pwdFirst and password from pwdSecond. Because they
                // are compared case-insensitively, the swap makes no difference to the check.
                passwordConfirm = e1.getText().toString();
                password = e3.getText().toString();
                username = e2.getText().toString();

                // Example: "Secret1" and "secret1" pass because both lowercase to the same text,
                // while "abcd" fails the length rule of at least 5 characters.
                if (password.toLowerCase().equals(passwordConfirm.toLowerCase()) && password.length()>=5 && username.length()>0) {
                    HttpClient httpClient = HttpClientBuilder.create().build();

                    RequestConfig.Builder requestConfig = RequestConfig.custom();
                    // Both the connect and socket timeouts are 10000 ms, so a stalled server ends
                    // in an exception, which the outer catch turns into an error message.
                    requestConfig.setConnectTimeout(10000).setSocketTimeout(10000);

                    String postUrl = Servers.url("https://www.shiftplan.example/process.php");
                    HttpPost httpPost = new HttpPost(postUrl);
                    httpPost.setConfig(requestConfig.build());

                    List<BasicNameValuePair> checkUser = new ArrayList<>(2);
                    checkUser.add(new BasicNameValuePair("username", username));
                    checkUser.add(new BasicNameValuePair("type", "checkUser"));
                    httpPost.setEntity(new UrlEncodedFormEntity(checkUser));

                    HttpEntity httpResponse = httpClient.execute(httpPost).getEntity();

                    if (httpResponse != null)
                    {
                        String intermediate = EntityUtils.toString(httpResponse);
                        JSONObject json = new JSONObject(intermediate);
                        String count = json.getString("count");
                        // The reply must be JSON with a "count" field. Only the exact string "0"
                        // means the name is free; any other value selects the name-taken message.
                        if (count.equals("0")) {
                            List<BasicNameValuePair> addUser = new ArrayList<>(2);
                            addUser.add(new BasicNameValuePair("username", username));
                            addUser.add(new BasicNameValuePair("type", "addUser"));
                            // The password is lowercased before hashing, matching the
                            // case-insensitive comparison. "Secret1" and "secret1" therefore send
                            // the same hash.
                            addUser.add(new BasicNameValuePair("password", hashMd5(password.toLowerCase())));
                            // The same HttpPost is reused, with its entity replaced by the addUser
                            // form.
                            httpPost.setEntity(new UrlEncodedFormEntity(addUser));

                            HttpEntity httpResponse2 = httpClient.execute(httpPost).getEntity();

                            if (httpResponse2 != null) {
                                String intermediate2 = EntityUtils.toString(httpResponse2);
                                JSONObject json2 = new JSONObject(intermediate2);
                                String userid = json2.getString("userid");
                                // If the id does not parse, it stays -1 and the error is set. Only
                                // an id above 0 is stored, so replies of "0" or "abc" both end in
                                // an error.
                                Integer iUserid = -1;
                                try {
                                    iUserid = Integer.parseInt(userid);
                                } catch (Exception e) {
                                    errorMessage = getString(2131886119);
                                }
                                if (iUserid > 0 && userid != null) {
                                    userId = userid;
                                    System.out.println(userid);
                                    final SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                                    ArrayList<String> registeredUsers = new ArrayList<>();
                                    // When a list already exists the entry is appended to it.
                                    // Otherwise a new one-entry list is written and isFirstUser is
                                    // set. commit is used because this code already runs off the
                                    // UI thread.
                                    if (sharedPreferences.contains("users")) {
                                        Gson jraUser = new Gson();
                                        String jsonUser = sharedPreferences.getString("users", "");
                                        registeredUsers = jraUser.fromJson(jsonUser, new TypeToken<ArrayList<String>>(){}.getType());
                                        registeredUsers.add(calendarName + "-__-" + username + "-__-" + hashMd5(password.toLowerCase()) + "-__-" + userid);
                                        prefsEditor.putString("users", jraUser.toJson(registeredUsers));
                                        prefsEditor.commit();
                                    } else {
                                        registeredUsers.add(calendarName + "-__-" + username + "-__-" + hashMd5(password.toLowerCase()) + "-__-" + userid);
                                        Gson jraUser = new Gson();
                                        prefsEditor.putString("users", jraUser.toJson(registeredUsers));
                                        prefsEditor.commit();
                                        isFirstUser = true;
                                    }
                                } else {
                                    errorMessage = getString(2131886119);
                                }
                            }
                        } else {
                            errorMessage = getString(2131886345);
                        }
                    }

                } else {
                    // The message is chosen in this order: mismatch, then length, then empty
                    // username. For example, "abc" and "abd" report the mismatch even though both
                    // are also too short.
                    if (!password.toLowerCase().equals(passwordConfirm.toLowerCase()))
                    {
                        errorMessage = getString(2131886350);
                    } else if (password.length()<5) {
                        errorMessage = getString(2131886351);
                    } else {
                        errorMessage = getString(2131886347);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                errorMessage = getString(2131886346);
            }
            // The return value is constant; onTaskFinished relies on errorMessage, not on this
            // string.
            return "All Done!";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // onPostExecute runs on the UI thread, so the callback can touch dialogs and views.
            deliverResult(result);
        }

        protected void deliverResult(String result)
        {
            callback.onTaskFinished(result);
        }
    }
}
