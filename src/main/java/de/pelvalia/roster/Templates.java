/*
 * Shows the stored templates in a drag-and-drop list whose order comes from a list of template ids
 * kept as JSON under "sortedIds" in the "MyPreferences" preferences. onCreate opens the template
 * database adapter and restores that order. When nothing usable is stored, it rebuilds the order
 * from the table with initSortedIds, then calls populateList. populateList fetches one row per
 * stored id into an in-memory cursor; a drop rewrites the order, saves it and starts this screen
 * again so the list is rebuilt. Tapping a row, the info button and the add button each start
 * another screen and close the database adapter.
 */
package de.pelvalia.roster;

import serialization.JsonUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.util.ArrayList;

public class Templates extends EdgeToEdgeActivity {
    private TemplatesDbAdapter templateDao;
    /**
     * Template ids as decimal strings, in display order; populateList parses them back with
     * Long.parseLong, so every stored entry must parse as a long.
     */
    public ArrayList sortedIds;

    private void populateList() {
        // Column order must match the getInt/getString indices used below, and CursorAdapter needs
        // the column named "_id" to give each row its id.
        MatrixCursor cur2 = new MatrixCursor(new String[]{"_id", "kuerzel", "name", "color", "location", "ganztags", "von", "bis", "pause"});
        for (int i = 0; i < sortedIds.size(); i++) {
            Cursor templateCursor = this.templateDao.fetchById(Long.parseLong((String) sortedIds.get(i)));
            // An id whose row no longer exists gives an empty cursor and is skipped, so it stays
            // in sortedIds but shows no row.
            if (templateCursor != null && templateCursor.getCount() > 0) {
                cur2.addRow(new Object[]{Integer.valueOf(templateCursor.getInt(0)), templateCursor.getString(1), templateCursor.getString(2), Integer.valueOf(templateCursor.getInt(3)), templateCursor.getString(4), Integer.valueOf(templateCursor.getInt(5)), templateCursor.getString(6), templateCursor.getString(7), templateCursor.getString(8)});
            }
            templateCursor.close();
        }
        MergeCursor cur = new MergeCursor(new Cursor[]{cur2});
        DragNDropListView list = (DragNDropListView) findViewById(R.id.list);
        startManagingCursor(cur);
        String[] from = {"_id"};
        int[] to = {R.id.line1, R.id.imgDrag};
        list.setDragNDropAdapter(new ReorderableCursorAdapter(this, R.layout.taskrow, cur, from, to, 2131296750));
        list.setOnItemDragNDropListener(new DragNDropListView.DragListener() {
            @Override
            public void onDragStarted(DragNDropListView parent, View view, int position, long id) {
            }

            @Override
            public void onDragDropped(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
                // Moves the dragged id: with order ["5","3","9"] and a drag from position 0 to 2,
                // removing index 0 leaves ["3","9"] and inserting "5" at index 2 gives
                // ["3","9","5"].
                Templates.this.sortedIds.remove(startPosition);
                Templates.this.sortedIds.add(endPosition, String.valueOf(id));
                SharedPreferences settings = Templates.this.getSharedPreferences("MyPreferences", MODE_PRIVATE);
                try {
                    settings.edit().remove("sortedIds").apply();
                    settings.edit().putString("sortedIds", JsonUtils.serialize(Templates.this.sortedIds)).apply();
                    // Starting this activity again rebuilds the list from the new order;
                    // NO_HISTORY keeps the new copy out of the back stack, and the zero window
                    // animation and zero transition hide the switch.
                    Intent intent = new Intent(Templates.this.getApplicationContext(), Templates.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Templates.this.startActivity(intent);
                    Templates.this.getWindow().setWindowAnimations(0);
                    Templates.this.overridePendingTransition(0, 0);
                    // This instance is being replaced, so its adapter is closed; the new instance
                    // opens its own in onCreate.
                    Templates.this.templateDao.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the order from the table's own row order and stores it. onCreate calls it only after
     * setting sortedIds to an empty list, which this method appends to.
     */
    private void initSortedIds() {
        Cursor cc = this.templateDao.fetchAll();
        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is saved; the next onCreate sees it empty and rebuilds again.
        cc.moveToFirst();
        while (!cc.isAfterLast()) {
            int dbId = cc.getInt(0);
            this.sortedIds.add(String.valueOf(dbId));
            cc.moveToNext();
        }
        cc.close();
        SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        try {
            settings.edit().putString("sortedIds", JsonUtils.serialize(this.sortedIds)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.vacations_list);
        this.templateDao = new TemplatesDbAdapter(this);
        this.templateDao.open();
        SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        try {
            // The default handed to getString is the serialization of sortedIds before anything is
            // assigned to it. An IOException only prints its trace and leaves sortedIds
            // unassigned, which the check below handles.
            this.sortedIds = (ArrayList) JsonUtils.deserialize(settings.getString("sortedIds", JsonUtils.serialize(this.sortedIds)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.sortedIds == null || this.sortedIds.size() == 0) {
            this.sortedIds = new ArrayList<>();
            initSortedIds();
        }
        ListView listView = (ListView) findViewById(R.id.list);
        // sortedIds must be filled before this call, because populateList reads it.
        populateList();
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Intent i = new Intent(Templates.this, EditTemplate.class);
                // The adapter's row id is the template's "_id" column, which EditTemplate receives
                // under the "_id" extra.
                i.putExtra("_id", id);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Templates.this.startActivity(i);
                Templates.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                Templates.this.templateDao.close();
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
                Intent intent = new Intent(Templates.this.getApplicationContext(), Info.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Templates.this.startActivity(intent);
                Templates.this.overridePendingTransition(R.anim.fragment_slide_left_exit, R.anim.fragment_slide_left_exit);
                Templates.this.templateDao.close();
            }
        });
        ((Button) findViewById(R.id.buttonAdd)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Intent i = new Intent(Templates.this.getApplicationContext(), CreateTemplate.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Templates.this.startActivity(i);
                Templates.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                Templates.this.templateDao.close();
            }
        });
    }
}
