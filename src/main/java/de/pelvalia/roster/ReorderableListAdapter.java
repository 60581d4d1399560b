package de.pelvalia.roster;

import android.widget.ListAdapter;

/**
 * List adapter that also receives drag and drop events and reports a sort mode.
 */
public interface ReorderableListAdapter extends ListAdapter,
		DragNDropListView.DragListener {
	/**
	 * provides the current sort mode
	 * 
	 * @return the sort mode
	 */
	public int getSortMode();
}
