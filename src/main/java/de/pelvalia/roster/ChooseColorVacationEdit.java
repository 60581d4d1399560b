/*
 * Lets the user pick a new color for an existing vacation entry. It lists each distinct color from
 * the template and extra tables and sends the tapped one to EditVacation with the entry's id,
 * name, location, von and bis values. onCreate opens both sources, reads the extras, collects and
 * deduplicates the colors, and builds arrays in colorList order for the adapter. The click
 * listener looks up colorList by row position. It then closes both sources after starting
 * EditVacation.
 */
package de.pelvalia.roster;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseColorVacationEdit extends EdgeToEdgeActivity {
	/**
	 * Deduplicated colors from both tables; its order defines which color each row position stands
	 * for.
	 */
	private final List colorList = new ArrayList();

	private TemplatesDbAdapter templateColorSource;
	private ExtraTable vacationColorSource;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooseedit);
		templateColorSource = new TemplatesDbAdapter(this);
		templateColorSource.open();
		vacationColorSource = new ExtraTable(this);
		vacationColorSource.open();
		// Skipped on recreation because the fragment manager restores the fragment it already
		// holds.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.colorEditContainer,
					new ColorVacationEditHostFragment()).commit();
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(getString(R.string.color));
		final Intent intent = getIntent();
		final String name = intent.getStringExtra("name");
		final String location = intent.getStringExtra("location");
		final String from = intent.getStringExtra("von");
		final String to = intent.getStringExtra("bis");
		// Falls back to 0 when no "_id" was sent, and that 0 is then passed on to EditVacation.
		final Long id = intent.getLongExtra("_id", 0L);
		ListView list = findViewById(R.id.colorListview);
		Cursor cursor = templateColorSource.fetchAll();
		// For an empty table the cursor is already after the last row, so the loop body never
		// runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			colorList.add(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
			cursor.moveToNext();
		}
		cursor = vacationColorSource.fetchAll();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			colorList.add(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
			cursor.moveToNext();
		}

		// drop duplicate colors
		Set set = new HashSet();
		// Example: templates A, A, B and extra row B yield four entries, reduced to two here;
		// order follows the HashSet.
		set.addAll(colorList);
		colorList.clear();
		colorList.addAll(set);
		final int number = colorList.size();
		int colors[] = new int[number];
		String labels[] = new String[number];
		for (int ii = 0; ii < number; ii++) {
			colors[ii] = (int) colorList.get(ii);
			// Empty labels leave the colors array as the only difference between rows.
			labels[ii] = "";
		}
		StripedArrayAdapter adapter = new StripedArrayAdapter(this,
				android.R.layout.simple_list_item_1, labels, colors);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long rowId) {
				// Valid because colors[ii] was copied from colorList.get(ii), so row and list
				// index agree.
				final int color = (int) colorList.get(position);
				final Intent intent = new Intent(getApplicationContext(), EditVacation.class);
				intent.putExtra("color", color);
				intent.putExtra("name", name);
				intent.putExtra("location", location);
				// The id travels back so that EditVacation can tell which entry to change.
				intent.putExtra("_id", id);
				intent.putExtra("von", from);
				intent.putExtra("bis", to);
				// EditVacation is not kept in the back stack once left.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				templateColorSource.close();
				vacationColorSource.close();
			}
		});
	}

	/**
	 * Reuses the chooseeditalt layout as colorEditContainer content; it holds no logic.
	 */
	public static class ColorVacationEditHostFragment extends Fragment {

		public ColorVacationEditHostFragment() {
		}

		@Override
		public View onCreateView(
				LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.chooseeditalt, container, false);
			return rootView;
		}
	}
}
