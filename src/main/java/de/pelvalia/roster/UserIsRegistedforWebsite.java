/*
 * Links a calendar, named by the "calendarName" intent extra, to a website account and can then
 * import that account's data. If the "users" preference already holds an entry for that calendar,
 * onCreate prefills and locks the login form; otherwise the logon button starts RegisterTask. The
 * task calls onTaskStarted on the UI thread. It then runs registerAccount in the background to
 * check the credentials, activate the returned user id and append a user entry, and finally hands
 * over to onTaskFinished. On success a dialog asks whether to import: yes enqueues a WebsiteWorker
 * job that handleWorkResult follows, and no, as well as either finished job state, opens
 * SetupCalendar. The fields errorMessage, registering and userId carry the outcome between these
 * steps.
 */
package de.pelvalia.roster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserIsRegistedforWebsite extends EdgeToEdgeActivity implements ActionCallback {
    /**
     * Set only by the logon button, so onTaskFinished offers the import only after a run that the
     * button started.
     */
    public Boolean registering = false;
    /**
     * Empty means the last run succeeded; registerAccount stores a translated message for each
     * kind of failure and onTaskFinished shows it.
     */
    public String errorMessage = "";
    public String username = "";
    public String password = "";
    public String selectedUser = "";
    public String calendarName = "";
    /**
     * Replaced by the id the server returns in registerAccount; startDataDownload passes it to the
     * worker.
     */
    public String userId = "-1";
    /**
     * Used by both the registration and the import. onPause dismisses it and sets it to null,
     * which is why every dismiss first checks for null.
     */
    private ProgressDialog progressDialog;


    /**
     * Shows a yes/no question: yes runs the given listener, and no leads straight to
     * SetupCalendar.
     */
    private void showConfirmDialog(String messagex, DialogInterface.OnClickListener yesMethodMy) {
        new AlertDialog.Builder(this).setMessage(messagex).setPositiveButton(getString(R.string.yes), yesMethodMy).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences preferences = UserIsRegistedforWebsite.this.getSharedPreferences("MyPreferences", 0);
                Gson jsonLib = new Gson();
                String jsonAllUsers = preferences.getString("users", "");

                ArrayList<String> dataAllUsers = new ArrayList<String>();
                Type tokenAllUsers = new TypeToken<ArrayList<String>>() {
                }.getType();

                // The "users" preference holds a JSON array of strings, each made of calendar
                // name, user name, password hash and user id joined by "-__-".
                dataAllUsers = jsonLib.fromJson(jsonAllUsers, tokenAllUsers);
                // With exactly one stored user, declining the import sets "counterGetDataWebsite"
                // to 0; with more users it is left unchanged.
                if (dataAllUsers.size() == 1) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("counterGetDataWebsite", 0);
                    editor.apply();
                }
                Intent i = new Intent(UserIsRegistedforWebsite.this.getApplicationContext(), SetupCalendar.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                UserIsRegistedforWebsite.this.startActivity(i);
                UserIsRegistedforWebsite.this.overridePendingTransition(R.anim.fragment_slide_left_exit, R.anim.fragment_slide_left_exit);
            }
        }).create().show();
    }

    /**
     * Called for every state change of the job. Only the two finished states act, and any other
     * state leaves the progress dialog up. Both finished states lead to SetupCalendar, but only
     * success sets "counterGetDataWebsite" to -1.
     */
    private void handleWorkResult(WorkInfo workInfo) {
        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            SharedPreferences preferences = getSharedPreferences("MyPreferences", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("counterGetDataWebsite", -1);
            editor.apply();
            Intent i = new Intent(getApplicationContext(), SetupCalendar.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.fragment_slide_left_exit, R.anim.fragment_slide_left_exit);
        }

        if (workInfo.getState() == WorkInfo.State.FAILED) {
            System.out.println("error");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Intent i = new Intent(getApplicationContext(), SetupCalendar.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.fragment_slide_left_exit, R.anim.fragment_slide_left_exit);
        }
    }

    private void startDataDownload(String userId) {
        // The job receives the "getDataFromApp" work type and the user id as its input data.
        Data inputData = new Data.Builder().putString("workType", "getDataFromApp").putString("id", userId).build();

        WorkRequest downloadWorkRequest =
                new OneTimeWorkRequest.Builder(WebsiteWorker.class).setInputData(inputData)
                        .build();

        WorkManager.getInstance(this).enqueue(downloadWorkRequest);
        // Shown after enqueueing; handleWorkResult or onPause dismisses it.
        this.progressDialog = ProgressDialog.show(this, getString(R.string.dict_importWaitTitle), getString(R.string.dict_importWaitMessage));

        // Observing with this activity as lifecycle owner delivers updates only while the screen
        // is started and removes the observer when it is destroyed.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(downloadWorkRequest.getId()).observe(this, workInfo ->
        {
            handleWorkResult(workInfo);
        });
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Holds the current orientation while RegisterTask runs, so a rotation cannot recreate the
     * activity the task reports back to; onTaskFinished releases it.
     */
    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onTaskStarted() {
        lockOrientation();
        this.progressDialog = ProgressDialog.show(this, getString(R.string.dict_importWaitTitle), "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userisregistedforwebsite);
        View viewActionBar = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_actionbar_nohome, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(viewActionBar);
        LinearLayout layoutWell = (LinearLayout) findViewById(R.id.well);
        EditText txtUsername2 = (EditText) findViewById(R.id.txtUsername);
        EditText txtPassword2 = (EditText) findViewById(R.id.txtPassword);
        TextView headerWaiting = (TextView) findViewById(R.id.headerWaiting);
        TextView txtError = (TextView) findViewById(R.id.textError);
        Button btnLogon = (Button) findViewById(R.id.btnLogon);
        layoutWell.setVisibility(View.INVISIBLE);
        headerWaiting.setText(R.string.dict_registerAnbieterHeader);
        this.calendarName = getIntent().getStringExtra("calendarName");
        txtError.setText(getString(R.string.error_textRegister, this.calendarName));
        SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        Gson jsonLib = new Gson();
        String jsonAllUsers = settings.getString("users", "");
        ArrayList<String> dataAllUsers = new ArrayList<>();
        Type tokenAllUsers = new TypeToken<ArrayList<String>>() {
        }.getType();
        // Without a stored list there is nothing to match, so the form stays empty and the button
        // stays enabled.
        if (settings.contains("users")) {
            dataAllUsers = jsonLib.fromJson(jsonAllUsers, tokenAllUsers);
            for (String aUser : dataAllUsers) {
                // Only the first three parts are read. For entries written by registerAccount the
                // third part is the MD5 hex of the lowercased password, so the locked password box
                // shows that hash.
                String[] elements = aUser.split("-__-");
                String name = elements[0];
                String un = elements[1];
                String pw = elements[2];
                // A matching entry means the calendar is already linked, so the form is filled,
                // locked and its logon button greyed out.
                if (this.calendarName.equals(name)) {
                    txtUsername2.setText(un);
                    txtPassword2.setText(pw);
                    btnLogon.setEnabled(false);
                    btnLogon.setTextColor(Color.GRAY);
                    txtPassword2.setEnabled(false);
                    txtUsername2.setEnabled(false);
                }
            }
        }
        ((Button) findViewById(R.id.buttonInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserIsRegistedforWebsite.this.getApplicationContext(), SetupCalendar.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                UserIsRegistedforWebsite.this.startActivity(i);
                UserIsRegistedforWebsite.this.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
            }
        });
        btnLogon.setText(R.string.dict_registerLoginButton);
        btnLogon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // errorMessage is cleared so that a message left from an earlier run is not taken
                // as this run's failure.
                UserIsRegistedforWebsite.this.registering = true;
                UserIsRegistedforWebsite.this.errorMessage = "";
                new RegisterTask(UserIsRegistedforWebsite.this).execute();
            }
        });
    }

    /**
     * Leaving the screen finishes it whenever a non-empty "pwd" preference exists. The progress
     * dialog is dismissed and dropped in either case, so later callbacks find it null.
     */
    @Override
    public void onPause() {
        SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
        String pwdx = settings.getString("pwd", "");
        if (!pwdx.equals("")) {
            finish();
        }
        super.onPause();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    @Override
    public void onUserLeaveHint() {
        SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
        String pwdx = settings.getString("pwd", "");
        if (!pwdx.equals("")) {
            finish();
        }
    }

    /**
     * Runs on the UI thread after the task. Any error is shown as a toast, and the orientation is
     * released in every case.
     */
    @Override
    public void onTaskFinished(String result) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (!this.errorMessage.equals("")) {
            showToast(this.errorMessage);
        }
        unlockOrientation();
        // Only a button-started run with no error counts as a successful registration; the flag is
        // reset first so the next run starts clean.
        if (this.registering.booleanValue()) {
            this.registering = false;
            if (this.errorMessage.equals("")) {
                showToast(getString(R.string.dict_registrationOK));
                // The thread only posts back to the UI thread, so the dialog is still built and
                // shown there.
                new Thread() {
                    @Override
                    public void run() {
                        UserIsRegistedforWebsite.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UserIsRegistedforWebsite.this.showConfirmDialog(UserIsRegistedforWebsite.this.getString(R.string.dict_setupCalendarGetDataQuestion), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // userId holds the id that registerAccount stored from the
                                        // server reply.
                                        UserIsRegistedforWebsite.this.startDataDownload(UserIsRegistedforWebsite.this.userId);
                                    }
                                });
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Returns the MD5 digest of the string's bytes in the platform default charset as lowercase
     * hex, two digits per byte, so 32 characters for the 16-byte digest; returns null when the
     * algorithm is unavailable.
     */
    public String md5Hash(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte b : messageDigest) {
                // b & 255 turns the signed byte into 0..255: byte -1 becomes 255, giving "ff";
                // byte 10 gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(b & 255);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the registration off the UI thread and reports to the callback. onPreExecute calls
     * onTaskStarted, doInBackground runs registerAccount, and onPostExecute passes the result to
     * onTaskFinished.
     */
    class RegisterTask extends AsyncTask<String, Void, String> {
        private final ActionCallback callback;

        public RegisterTask(ActionCallback callback) {
            this.callback = callback;
        }

        /**
         * Reports its outcome only through errorMessage and userId; the returned string is the
         * same in every case.
         */
        protected String registerAccount(String... arg0) {
            try {
                EditText txtUsername1 = (EditText) UserIsRegistedforWebsite.this.findViewById(R.id.txtUsername);
                EditText txtPassword1 = (EditText) UserIsRegistedforWebsite.this.findViewById(R.id.txtPassword);
                UserIsRegistedforWebsite.this.password = txtPassword1.getText().toString();
                UserIsRegistedforWebsite.this.username = txtUsername1.getText().toString();
                HttpClient httpClient = HttpClientBuilder.create().build();
                RequestConfig.Builder requestBuilder = RequestConfig.custom();
                // Both the connect timeout and the socket timeout are 10 000 ms.
                requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);
                HttpPost httpRequest = new HttpPost(Servers.url("https://www.app-backend.example/process.php"));
                httpRequest.setConfig(requestBuilder.build());
                List nvp = new ArrayList<>(2);
                nvp.add(new BasicNameValuePair("username", UserIsRegistedforWebsite.this.username));
                nvp.add(new BasicNameValuePair("type", "checkUserAndPasswort"));
                // The password is lowercased before hashing, so "Secret" and "secret" send the
                // same hash.
                nvp.add(new BasicNameValuePair("password", UserIsRegistedforWebsite.this.md5Hash(UserIsRegistedforWebsite.this.password.toLowerCase())));
                UrlEncodedFormEntity ue = new UrlEncodedFormEntity(nvp);
                httpRequest.setEntity(ue);
                HttpEntity response = httpClient.execute(httpRequest).getEntity();
                if (response != null) {
                    String result = EntityUtils.toString(response);
                    JSONObject responseObj = new JSONObject(result);
                    // getString throws when the reply has no "userid", and the outer catch turns
                    // that into the no-connection message.
                    String userId2 = responseObj.getString("userid");
                    Integer userIdInt = -1;
                    // A non-numeric id keeps userIdInt at -1, so the check below rejects it as
                    // well; "0" is rejected there too.
                    try {
                        userIdInt = Integer.parseInt(userId2);
                    } catch (Exception e) {
                        UserIsRegistedforWebsite.this.errorMessage = UserIsRegistedforWebsite.this.getString(R.string.dict_registrationError);
                    }
                    if (userIdInt.intValue() <= 0 || userId2 == null) {
                        UserIsRegistedforWebsite.this.errorMessage = UserIsRegistedforWebsite.this.getString(R.string.dict_registrationError);
                    } else {
                        System.out.println(userId2);
                        UserIsRegistedforWebsite.this.userId = userId2;
                        List nvp2 = new ArrayList<>(2);
                        nvp2.add(new BasicNameValuePair("id", userId2));
                        nvp2.add(new BasicNameValuePair("type", "setActive"));
                        UrlEncodedFormEntity ue2 = new UrlEncodedFormEntity(nvp2);
                        // The same request object is sent again with a new body, to activate the
                        // id just returned.
                        httpRequest.setEntity(ue2);
                        HttpEntity response2 = httpClient.execute(httpRequest).getEntity();
                        if (response2 != null) {
                            String result2 = EntityUtils.toString(response2);
                            // Only a "success" status stores the account; any other status gives
                            // the remote server error message.
                            if (new JSONObject(result2).getString("status").equals("success")) {
                                SharedPreferences settings = UserIsRegistedforWebsite.this.getSharedPreferences("MyPreferences", 0);
                                SharedPreferences.Editor editor = settings.edit();
                                ArrayList<String> dataAllUsers = new ArrayList<>();
                                if (settings.contains("users")) {
                                    Gson jsonLib = new Gson();
                                    ArrayList<String> dataAllUsers2 = jsonLib.fromJson(settings.getString("users", ""), new TypeToken<ArrayList<String>>() {
                                    }.getType());
                                    // Each entry is calendar name, user name, hash of the
                                    // lowercased password and server id joined by "-__-", the
                                    // separator onCreate splits on.
                                    dataAllUsers2.add(UserIsRegistedforWebsite.this.calendarName + "-__-" + UserIsRegistedforWebsite.this.username + "-__-" + UserIsRegistedforWebsite.this.md5Hash(UserIsRegistedforWebsite.this.password.toLowerCase()) + "-__-" + userId2);
                                    editor.putString("users", jsonLib.toJson(dataAllUsers2));
                                    editor.commit();
                                } else {
                                    // With no stored list yet, a new list holding just this entry
                                    // is written.
                                    dataAllUsers.add(UserIsRegistedforWebsite.this.calendarName + "-__-" + UserIsRegistedforWebsite.this.username + "-__-" + UserIsRegistedforWebsite.this.md5Hash(UserIsRegistedforWebsite.this.password.toLowerCase()) + "-__-" + userId2);
                                    editor.putString("users", new Gson().toJson(dataAllUsers));
                                    editor.commit();
                                }
                            } else {
                                UserIsRegistedforWebsite.this.errorMessage = UserIsRegistedforWebsite.this.getString(R.string.dict_remoteServerError);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in this method, including a malformed JSON reply, ends up as the
                // no-connection message.
                UserIsRegistedforWebsite.this.errorMessage = UserIsRegistedforWebsite.this.getString(R.string.dict_noConnection);
            }
            return "All Done!";
        }

        protected void deliverResult(String result) {
            this.callback.onTaskFinished(result);
        }

        @Override
        protected String doInBackground(String... params) {
            return registerAccount(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            this.callback.onTaskStarted();
        }
    }
}
