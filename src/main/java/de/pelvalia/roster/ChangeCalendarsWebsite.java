/*
 * Lists the saved calendars from the "users" preference, a JSON array of strings whose entries
 * hold fields joined by "-__-". The first field of each entry is shown as a row that can be
 * dragged. Reordering is handled by WebsiteDragListener, which uses getConnectionType to require a
 * network and showToast to report when none is available. An info button opens Info.
 */
package de.pelvalia.roster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChangeCalendarsWebsite extends EdgeToEdgeActivity {

    /**
     * Only the active network is checked, in the order wifi, cellular, VPN, so a network with both
     * wifi and VPN transports reports 2. Any other transport, or missing capabilities, leaves the
     * result at 0.
     */
    public static int getConnectionType(Context context) {
        int result = 0; // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: vpn
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = 2;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result = 1;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result = 3;
                }
            }
        }
        return result;
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_calendars_websites);
        //get access to the data
        final SharedPreferences SP = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        DragNDropListView listView = findViewById(R.id.userlist);

        //edit data
        final SharedPreferences users = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = SP.edit();

        ArrayList<String> userList = new ArrayList<String>();

        //assign already saved result as list to a string
        String userSave = users.getString("users", "");
        //read list with already saved values
        ArrayList<String> userListSaved = new Gson().fromJson(userSave, new TypeToken<ArrayList<String>>() {
        }.getType());

        List<HashMap<String, String>> fillMaps2 = new ArrayList<HashMap<String, String>>();

        if (!(userListSaved == null) && !userListSaved.isEmpty()) {
            //split the elements and set them into a new array
            for (int i = 0; i < userListSaved.size(); i++) {
                // Only array[0], the first field, is displayed. An entry without the separator
                // yields a one-element array that holds the whole string.
                String[] array = userListSaved.get(i).split("-__-");

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", array[0]);

                // Every row gets the same fixed "image" value, which is bound to the icon view.
                map.put("image", "2131231017");

                fillMaps2.add(map);

            }
        } else {
            // When nothing is saved, the list gets no rows and the emptyElement view shows the
            // no-data text.
            TextView textView = findViewById(R.id.emptyElement);
            textView.setText(getString(R.string.no_data));
        }

        String[] from = new String[]{"name", "image"};
        int[] to = new int[]{R.id.text1, R.id.icon};

        ReorderableSimpleAdapter simpleAdapter = new ReorderableSimpleAdapter(this, fillMaps2, R.layout.calendar_row, from, to, R.id.handle);
        listView.setDragNDropAdapter(simpleAdapter);

        // The listener receives this adapter, the editor and the preferences, so after a drop it
        // can rewrite "users" and notify the adapter of the change.
        listView.setOnItemDragNDropListener(new WebsiteDragListener(this, users, simpleAdapter, userEditor, SP));

        registerForContextMenu(listView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.actionbar_info, null);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(customView);

        Button info = findViewById(R.id.info2);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // start info activity
                Intent mainIntent = new Intent(getApplicationContext(), Info.class);
                // CLEAR_TOP reuses an Info activity already in the task and removes the activities
                // above it.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);

                // show animation
                overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_in_animation);
            }
        });
    }

}
