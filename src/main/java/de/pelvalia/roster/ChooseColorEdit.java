/*
 * Lets the user pick a color for a template being edited. It lists every distinct color stored in
 * the template table and the extra table as rows with no text, then passes the tapped color to
 * EditTemplate together with the template values this screen received. onCreate opens both
 * sources, reads the incoming extras and fills colorList from both tables before building the
 * adapter. The click listener reads colorList by position, so the list and the adapter must keep
 * the same order. Both sources are closed after a pick and again in onDestroy.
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

public class ChooseColorEdit extends EdgeToEdgeActivity {
	/**
	 * Colors from both tables with duplicates removed; entry i is the color shown in list row i.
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
		// Add the host fragment only on a first start; after recreation the fragment manager
		// restores it, and adding it again would put a second copy into the container.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.colorEditContainer,
					new ColorEditHostFragment()).commit();
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(getString(R.string.color));
		final Intent intent = getIntent();
		final String shortName = intent.getStringExtra("kuerzel");
		final String name = intent.getStringExtra("name");
		final String location = intent.getStringExtra("location");
		// The default is true, so an intent without "ganztags" counts as all day and the time
		// extras are not forwarded on a pick.
		final Boolean allDay = intent.getBooleanExtra("ganztags", true);
		final String from = intent.getStringExtra("von");
		final String to = intent.getStringExtra("bis");
		// An intent without "_id" yields 0, and that 0 is forwarded as the id.
		final Long id = intent.getLongExtra("_id", 0L);
		final String pause = intent.getStringExtra("pause");
		ListView list = findViewById(R.id.colorListview);
		Cursor cursor = templateColorSource.fetchAll();
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop adds
		// nothing.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			colorList.add(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
			cursor.moveToNext();
		}
		cursor.close();
		cursor = vacationColorSource.fetchAll();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			colorList.add(cursor.getInt(cursor.getColumnIndexOrThrow("color")));
			cursor.moveToNext();
		}
		cursor.close();

		// drop duplicate colors
		Set set = new HashSet();
		// Example: template colors A, B and extra colors B, C give four entries, which shrink to
		// three here; the new order is the set's iteration order, not the order read.
		set.addAll(colorList);
		colorList.clear();
		colorList.addAll(set);
		final int number = colorList.size();
		int colors[] = new int[number];
		String labels[] = new String[number];
		for (int ii = 0; ii < number; ii++) {
			colors[ii] = (int) colorList.get(ii);
			// Rows get empty labels, so only the color passed in the parallel colors array tells
			// them apart.
			labels[ii] = "";
		}
		StripedArrayAdapter adapter = new StripedArrayAdapter(this,
				android.R.layout.simple_list_item_1, labels, colors);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long rowId) {
				// The row position indexes colorList directly, which is valid because colors was
				// copied from it in the same order.
				final int color = (int) colorList.get(position);
				final Intent intent = new Intent(getApplicationContext(), EditTemplate.class);
				intent.putExtra("color", color);
				intent.putExtra("kuerzel", shortName);
				intent.putExtra("name", name);
				intent.putExtra("location", location);
				intent.putExtra("_id", id);
				// Only a template that is not all day carries "ganztags" and the von, bis and
				// pause values; otherwise the receiver gets none of these four extras.
				if (allDay == false) {
					intent.putExtra("ganztags", allDay);
					intent.putExtra("von", from);
					intent.putExtra("bis", to);
					intent.putExtra("pause", pause);
				}
				// With this flag, EditTemplate is removed from the back stack once the user leaves
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				templateColorSource.close();
				vacationColorSource.close();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also when the screen is left without a pick.
		templateColorSource.close();
		vacationColorSource.close();
	}

	/**
	 * Hosts the chooseeditalt layout inside colorEditContainer; it holds no state and has no logic
	 * of its own.
	 */
	public static class ColorEditHostFragment extends Fragment {

		public ColorEditHostFragment() {
		}

		@Override
		public View onCreateView(
				LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.chooseeditalt, container, false);
			return rootView;
		}
	}
}
