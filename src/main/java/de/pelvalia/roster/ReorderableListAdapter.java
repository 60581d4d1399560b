package de.pelvalia.roster;

import android.widget.ListAdapter;

/**
 * List adapter that also receives drag and drop events and names the drag handle of its rows.
 */
public interface ReorderableListAdapter extends ListAdapter,
		DragNDropListView.DragListener {
	/**
	 * provides the id of the view in each row by which the row is dragged
	 * 
	 * @return the drag handle's view id
	 */
	public int getDragHandleId();
}
