/*
 * Lists the calendar names that do not yet have a website user, kept as a JSON list under
 * "unregisterUsers" in "MyPreferences". The user can add, remove or pick a name. Adding goes
 * through an options-menu dialog. Swiping a name away enqueues a WebsiteWorker "setUserInaktiv"
 * job for each stored "users" entry of that calendar and drops those entries. Tapping a name opens
 * RegisterUserforWebsite, or UserIsRegistedforWebsite when the switch is on, passing it as
 * "calendarName". After each change the activity restarts itself with no history or animation, so
 * onCreate rebuilds the list from preferences.
 */
package de.pelvalia.roster;

import androidx.appcompat.app.ActionBar;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.ListViewAdapter;

import java.util.ArrayList;

public class SetupCalendar extends EdgeToEdgeActivity {

    private WorkManager workManager;
    /**
     * Loaded from "unregisterUsers" in onCreate and shown in the list. Adding and swiping change
     * this list and write it back to preferences.
     */
    ArrayList<String> unregisteredCalendars = new ArrayList<>();
    /**
     * Decoded "users" entries in the form calendar-__-user-__-hash-__-id. The swipe handler edits
     * this same list.
     */
    ArrayList<String> registeredUsers = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131493043);

        final SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        // "log" is set to "1" every time this screen is created, and again when setup ends.
        prefsEditor.putString("log", "1");
        prefsEditor.apply();

        LayoutInflater inflator = (LayoutInflater) this . getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflator.inflate(2131492898, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(v);

        final ListView lv = (ListView) findViewById(R.id.userView);

        if (sharedPreferences.contains("unregisterUsers")) {
            Gson jruUser = new Gson();
            String jsonUnregisterUser = sharedPreferences.getString("unregisterUsers", "");
            unregisteredCalendars = jruUser.fromJson(jsonUnregisterUser, new TypeToken<ArrayList<String>>(){}.getType());
        }

        if (sharedPreferences.contains("users")) {
            String json = sharedPreferences.getString("users", "");
            Gson jraUser = new Gson();
            registeredUsers = jraUser.fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
            // The fourth part of the first entry becomes "activeId". For example,
            // "Work-__-user1-__-<hash>-__-42" gives "42". A list is never stored empty here,
            // because emptying it removes the key.
            String[] userName = registeredUsers.get(0).split("-__-");
            prefsEditor.putString("activeId", userName[3]);
            prefsEditor.apply();
        }

        // Opens Info in a cleared task and finishes every activity of this affinity, so back does
        // not return to setup.
        final Button btnEndSetup = (Button) findViewById(R.id.btnEndSetup);
        btnEndSetup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                prefsEditor.putString("log", "1");
                prefsEditor.apply();

                Intent intent = new Intent(getApplicationContext(), Info.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                SetupCalendar.this.startActivity(intent);
                overridePendingTransition(2130772026, 2130772026);
                SetupCalendar.this.finishAffinity();
            }
        });

        final TextView text = (TextView) findViewById(R.id.textView);

        final LinearLayout setupLayout = (LinearLayout) findViewById(R.id.userLayout);
        final LinearLayout dataLayout = (LinearLayout) findViewById(R.id.usersLayout);

        // Both layouts start hidden and are only made visible below when at least one calendar is
        // waiting.
        setupLayout.setVisibility(View.INVISIBLE);
        dataLayout.setVisibility(View.INVISIBLE);

        if (unregisteredCalendars.isEmpty()) {
            setupLayout.setVisibility(View.INVISIBLE);
            dataLayout.setVisibility(View.INVISIBLE);
        }

        final Switch swtRegisterUser = (Switch) findViewById(R.id.switch1);
        // Only changes the hint text here. The switch's state is read again when an entry is
        // tapped, to choose the target screen.
        swtRegisterUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton check, boolean isChecked) {
                if (isChecked) {
                    text.setText(getString(2131886178));
                } else {
                    text.setText(getString(2131886177));
                }
            }
        });

        if (unregisteredCalendars.size() > 0 ) {
            setupLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.VISIBLE);

            lv.setAdapter(new UserListAdapter(SetupCalendar.this, unregisteredCalendars, "no access"));

            // swiping an entry away removes the calendar and deactivates its website user
            SwipeToDismissTouchListener<ListViewAdapter> tl = new SwipeToDismissTouchListener<>(new ListViewAdapter(lv),
                    new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>()
                    {
                        @Override
                        public boolean canDismiss(int position) { return true; }

                        @Override
                        public void onDismiss(ListViewAdapter view, int position) {
                            dismissItem(view, position);
                        }

                        // Scans every stored user. Each entry whose calendar matches the swiped
                        // name gets a deactivation job and is removed. The calendar itself is
                        // removed only after the scan, because the scan compares against
                        // unregisteredCalendars.get(position).
                        public void dismissItem(ListViewAdapter view, int position)
                        {
                            if (sharedPreferences.contains("users")) {
                                ArrayList<String> registeredUsers = SetupCalendar.this.registeredUsers;

                                for (int i = 0; i < registeredUsers.size(); i++) {
                                    String[] savedUser = registeredUsers.get(i).split("-__-");
                                    String savedCalName = savedUser[0];
                                    String savedUserName = savedUser[1];
                                    String savedPwdHash = savedUser[2];
                                    String savedUserId = savedUser[3];

                                    if (savedCalName.equals(unregisteredCalendars.get(position))) {
                                        Data inputData = new Data.Builder()
                                                .putString("workType", "setUserInaktiv")
                                                .putString("id", savedUserId)
                                                .build();

                                        WorkRequest workRequest = new OneTimeWorkRequest.Builder(WebsiteWorker.class)
                                                .setInputData(inputData)
                                                .build();

                                        workManager = WorkManager.getInstance(SetupCalendar.this);
                                        workManager.enqueue(workRequest);

                                        registeredUsers.remove(i);
                                        // Stepping back after a removal keeps the loop from
                                        // skipping the entry that shifted into slot i. For
                                        // example, with matches at 0 and 1, entry 1 moves to 0 and
                                        // is still checked.
                                        i--;

                                        // When the last user is gone, "users", "activeId" and
                                        // "counterGetDataWebsite" are all removed. Otherwise the
                                        // counter is reset to 0 and the shortened list is saved.
                                        if (registeredUsers.isEmpty()) {
                                            prefsEditor.remove("users");
                                            prefsEditor.remove("activeId");
                                            prefsEditor.remove("counterGetDataWebsite");
                                            prefsEditor.commit();
                                        } else {
                                            Gson jraUser = new Gson();
                                            String jsonUser = jraUser.toJson(registeredUsers);
                                            prefsEditor.putInt("counterGetDataWebsite", 0);
                                            prefsEditor.putString("users", jsonUser);
                                            prefsEditor.commit();
                                        }
                                    }
                                }
                            }

                           unregisteredCalendars.remove(position);

                            // An empty list removes the key instead of saving "[]", so the
                            // contains check in onCreate fails for an empty list.
                            if (unregisteredCalendars.isEmpty()) {
                                prefsEditor.remove("unregisterUsers");
                                prefsEditor.commit();
                            } else {
                                Gson jruUser = new Gson();
                                String jsonUnregusers = jruUser.toJson(unregisteredCalendars);
                                prefsEditor.putString("unregisterUsers", jsonUnregusers);
                                prefsEditor.commit();
                            }

                            // Restarts this screen with no history entry or animation, so the list
                            // and layout visibility are rebuilt from the saved preferences.
                            Intent intent = new Intent(getApplicationContext(), SetupCalendar.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            SetupCalendar.this.startActivity(intent);
                            getWindow().setWindowAnimations(0);
                            overridePendingTransition(0,0);
                        }
                    });

            // The swipe listener is also installed as the scroll listener, as the library's
            // makeScrollListener provides.
            lv.setOnTouchListener(tl);
            lv.setOnScrollListener((AbsListView.OnScrollListener) tl.makeScrollListener());

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView adapter, View view, int position, long id) {
                    // A tap while a dismiss is pending undoes it instead of opening a screen.
                    if (tl.existPendingDismisses()) {
                        tl.undoPendingDismiss();
                    } else {
                        Intent intent;
                        intent = new Intent(getApplicationContext(), RegisterUserforWebsite.class);
                        if (swtRegisterUser.isChecked()) {
                            intent = new Intent(getApplicationContext(), UserIsRegistedforWebsite.class);
                        }
                        intent.putExtra("calendarName", unregisteredCalendars.get(position));
                        // NO_HISTORY keeps the register screen off the back stack once the user
                        // leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        SetupCalendar.this.startActivity(intent);
                        overridePendingTransition(2130772029, 2130772030);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623944, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menuInfoSetup:
                // Shows an information dialog whose only button just closes it.
                new AlertDialog.Builder(this)
                        .setTitle(2131886183)
                        .setMessage(2131886250)
                        .setPositiveButton(2131886215, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                return true;
            case R.id.btnAddSetup:
                // Opens a dialog for a new calendar name. Continue appends the name, saves the
                // list and restarts this screen.
                final Dialog dialog = new Dialog(SetupCalendar.this);
                dialog.setContentView(2131493018);

                Window window = dialog.getWindow();
                // Lets the dialog's window receive touch events that land outside it.
                window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

                final Button btnContinue = (Button) dialog.findViewById(R.id.btnContinue);
                final Button btnCloseMessage = (Button) dialog.findViewById(R.id.btnCloseVideoHint);
                final TextView calendarName = (TextView) dialog.findViewById(R.id.showName);

                final ListView lv = (ListView) findViewById(R.id.userView);
                final LinearLayout setupLayout = (LinearLayout) findViewById(R.id.userLayout);
                final LinearLayout dataLayout = (LinearLayout) findViewById(R.id.usersLayout);
                final SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                btnContinue.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        unregisteredCalendars.add(calendarName.getText().toString());
                        Gson jruUser = new Gson();
                        String json = jruUser.toJson(unregisteredCalendars);
                        prefsEditor.putString("unregisterUsers", json);
                        prefsEditor.commit();

                        dialog.dismiss();

                        Intent intent = new Intent(getApplicationContext(), SetupCalendar.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        SetupCalendar.this.startActivity(intent);
                        getWindow().setWindowAnimations(0);
                        overridePendingTransition(0,0);
                    }
                });

                btnCloseMessage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        // As in RegisterUserforWebsite, a non-empty "pwd" preference makes this screen finish when
        // it pauses or when the user leaves it.
        SharedPreferences pref = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String logged=pref.getString("pwd", "");
        if (!logged.equals(""))
        {
            finish();
        }
        super.onPause();
    }

    @Override
    public void onUserLeaveHint(){
        SharedPreferences pref = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String logged=pref.getString("pwd", "");
        if (!logged.equals(""))
        {
            finish();
        }
    }
}
