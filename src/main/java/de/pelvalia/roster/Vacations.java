/*
 * Lists the vacation entries stored through ExtraTable, one row per entry, each showing a title, a
 * range built from two columns and text in the entry's stored colour. The table adapter is opened
 * in onCreate, the list cursor is handed to the activity to manage, and the adapter is closed in
 * onDestroy. Tapping a row opens EditVacation with that row's id, the add button opens
 * CreateVacation and the info button opens Info. Both onPause and the home-key leave hint finish
 * the screen when a non-empty "pwd" preference exists.
 */
package de.pelvalia.roster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class Vacations extends EdgeToEdgeActivity {
    /**
     * Open from onCreate until onDestroy, because the list cursor reads through it.
     */
    private ExtraTable vacationDao;

    private void populateVacationList() {
        ListView listView = (ListView) findViewById(R.id.list);
        Cursor vacationCursor = this.vacationDao.fetchAll();
        // The activity takes charge of this cursor and closes it along with the screen.
        startManagingCursor(vacationCursor);
        String[] items = {"_id"};
        int[] to = {R.id.line1, R.id.imgDrag};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.vacationrow, vacationCursor, items, to);
        // The binder draws the whole row itself: the title comes from column 1 and the range from
        // columns 4 and 5, so with "X" and "Y" in those columns the second line reads "X - Y".
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            String title = "";
            String subtitle = "";

            @Override
            public boolean setViewValue(View view, Cursor cursor, int i) {
                this.title = cursor.getString(1);
                this.subtitle = cursor.getString(4) + " - " + cursor.getString(5);
                TextView textView = (TextView) view;
                view.setMinimumWidth(2000);
                // Column 2 is used directly as an ARGB colour int.
                textView.setTextColor(cursor.getInt(2));
                textView.setText(title + '\n' + subtitle);
                // Returning true tells the adapter this view is already bound, so its default text
                // binding is skipped.
                return true;
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        // A non-empty "pwd" preference makes leaving this screen finish it, so it cannot be
        // resumed from the back stack.
        SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwd = settings.getString("pwd", "");
        if (!pwd.equals("")) {
            finish();
        }
        super.onPause();
    }

    @Override
    public void onUserLeaveHint() {
        // Applies the same rule when the user leaves with the home key.
        SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwd = settings.getString("pwd", "");
        if (!pwd.equals("")) {
            finish();
        }
    }

    // The list's managed cursor requeries when the screen comes back, so the database stays open until it goes.
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.vacationDao.close();
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.vacations_list);
        this.vacationDao = new ExtraTable(this);
        this.vacationDao.open();
        ListView listView = (ListView) findViewById(R.id.list);
        populateVacationList();
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Intent i = new Intent(Vacations.this, EditVacation.class);
                // The adapter's row id is the entry's "_id" column, which EditVacation receives
                // under the "_id" extra.
                i.putExtra("_id", id);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Vacations.this.startActivity(i);
                Vacations.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        View viewActionBar = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_actionbar, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(viewActionBar);
        ((Button) findViewById(R.id.buttonInfo)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Intent i = new Intent(Vacations.this.getApplicationContext(), Info.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Vacations.this.startActivity(i);
                Vacations.this.overridePendingTransition(R.anim.fragment_slide_left_exit, R.anim.fragment_slide_left_exit);
            }
        });
        ((Button) findViewById(R.id.buttonAdd)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Intent i = new Intent(Vacations.this.getApplicationContext(), CreateVacation.class);
                // NO_HISTORY keeps CreateVacation out of the back stack once the user leaves it.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Vacations.this.startActivity(i);
                Vacations.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
    }
}
