/*
 * Offers the colors already used by templates and absences as a list of blank rows. Both tables'
 * "color" columns are collected, and duplicates are dropped through a HashSet. Picking a row opens
 * CreateTemplate with that color and the template fields received in this screen's intent; working
 * times are forwarded only when the template is not all-day. Both database adapters are opened in
 * onCreate and closed both on a pick and in onDestroy. A ColorPickerFragment is added to the
 * container.
 */
package de.pelvalia.roster;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseColor extends EdgeToEdgeActivity {
    private TemplatesDbAdapter templateDb;
    private ExtraTable absenceDb;

    /**
     * Holds Integer color values. After deduplication, position i in this list matches row i of
     * the adapter.
     */
    private final List colors = new ArrayList();


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.simplest_activity);

        templateDb = new TemplatesDbAdapter(ChooseColor.this);
        templateDb.open();

        absenceDb = new ExtraTable(ChooseColor.this);
        absenceDb.open();

        // The fragment is added only on the first creation. After a recreation the fragment
        // manager restores the existing one, and adding it again would stack a second copy.
        if( savedInstanceState == null ) {
            getSupportFragmentManager().beginTransaction()
                .add( R.id.container, new ColorPickerFragment() )
                .commit();
        }

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // set title of actionBar
        actionBar.setTitle(getString(R.string.choose_colour));

        final Intent intent = getIntent();
        final String kuerzel = intent.getStringExtra("kuerzel");
        final String name = intent.getStringExtra("name");
        final String location = intent.getStringExtra("location");
        // Defaults to true when the extra is absent, in which case no times are forwarded.
        final Boolean ganztags = intent.getBooleanExtra("ganztags", true);
        final String von = intent.getStringExtra("von");
        final String bis = intent.getStringExtra("bis");
        final String pause = intent.getStringExtra("pause");

        ListView listView = findViewById(R.id.colorList);

        //save the data
        Cursor cursor = templateDb.fetchAll();

        // The loop also handles an empty cursor: moveToFirst fails, isAfterLast is already true,
        // and nothing is read.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            colors.add(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
            cursor.moveToNext();
        }
        cursor.close();

        //save the data
        cursor = absenceDb.fetchAll();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            colors.add(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
            cursor.moveToNext();
        }
        cursor.close();

        // The set keeps one copy of each color but not the database order. For example, two red
        // templates and one red absence give a single red row, placed in whatever order the set
        // iterates.
        Set<Integer> set = new HashSet<Integer>();
        set.addAll(colors);
        colors.clear();
        colors.addAll(set);

        // colors2 holds the same colors as primitive ints in the same order. colorStrings gives
        // each row an empty label.
        final int[] colors2 = new int[colors.size()];
        final String[] colorStrings = new String[colors.size()];
        for(int i = 0; i < colors.size(); i++)
        {
            colors2[i] = (Integer) colors.get(i);
            colorStrings[i] = "";
        }

        StripedArrayAdapter adapter = new StripedArrayAdapter(ChooseColor.this, android.R.layout.simple_list_item_1, colorStrings, colors2);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes colors directly, which is valid because the adapter was built
                // from colors in this order.
                int currentColor = (int) colors.get(position);

                //open create template menu
                Intent intent = new Intent(getApplicationContext(), CreateTemplate.class);
                intent.putExtra("color", currentColor);
                intent.putExtra("kuerzel", kuerzel);
                intent.putExtra("name", name);
                intent.putExtra("location", location);
                // The ganztags and time extras are sent only for timed templates, so for all-day
                // ones CreateTemplate receives no ganztags extra.
                if (!ganztags) {
                    intent.putExtra("ganztags", ganztags);
                    intent.putExtra("von", von);
                    intent.putExtra("bis", bis);
                    intent.putExtra("pause", pause);
                }
                // NO_HISTORY keeps CreateTemplate off the back stack once it is left.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);

                //activity change animation
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                // close database connection
                templateDb.close();
                absenceDb.close();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when the screen is left without a pick.
        templateDb.close();
        absenceDb.close();
    }


    // Color Picker Fragment
    public static class ColorPickerFragment extends Fragment {

        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            return inflater.inflate(R.layout.color_picker, container, false);
        }
    }
}
