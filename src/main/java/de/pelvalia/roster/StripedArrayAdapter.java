package de.pelvalia.roster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * A list of labels in which row n stands on the colour colors[n].
 */
public class StripedArrayAdapter extends ArrayAdapter<String> {

	private final int[] colors;

	public StripedArrayAdapter(Context context, int resource, String[] labels, int[] colors) {
		super(context, resource, labels);
		this.colors = colors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		row.setBackgroundColor(colors[position]);
		return row;
	}
}
