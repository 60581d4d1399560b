package de.pelvalia.roster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;

/**
 * Shows items through the order array; position p displays items[order[p]].
 */
public class ReorderableSimpleAdapter extends SimpleAdapter implements
		ReorderableListAdapter {

	/** holds the index of the rows in display order */
	private int[] order;

	/** holds items displayed in the listview */
	@SuppressWarnings("rawtypes")
	private List items;

	/** id of the view in each row by which the row is dragged */
	private int dragHandleId;

	@SuppressWarnings("rawtypes")
	public ReorderableSimpleAdapter(Context context, List items, int layout,
			String[] from, int[] to, int dragHandleId) {
		super(context, items, layout, from, to);
		this.dragHandleId = dragHandleId;
		this.items = items;
		// items must be non-null; order starts as the identity, e.g. 3 items give [0,1,2].
		resetOrder(items.size());
	}

	// reset the order array so that the order is the same as in items
	private void resetOrder(int length) {
		order = new int[length];
		for (int i = 0; i < length; i++) {
			order[i] = i;
		}
	}

	@Override
	public void onDragStarted(DragNDropListView listView,
			View itemView, int itemPosition, long itemId) {
		// not used
	}

	@Override
	public void onDragDropped(DragNDropListView listView,
			View itemView, int originalPosition, int newPosition, long itemId) {
		// move rows between originalPosition and newPosition one up or down so that
		// originalPosition gets to newPosition
		int tmp = order[originalPosition];
		// Same shift as in the cursor adapter: from order [0,1,2], a drop from 2 to 0 gives
		// [2,0,1].
		if (originalPosition < newPosition) {
			for (int i = originalPosition; i < newPosition; i++) {
				order[i] = order[i + 1];
			}
		} else if (newPosition < originalPosition) {
			for (int i = originalPosition; i > newPosition; i--) {
				order[i] = order[i - 1];
			}
		}
		order[newPosition] = tmp;
	}

	@Override
	public int getDragHandleId() {
		return dragHandleId;
	}
	@Override
	public int getCount() {
		// Reads the live list passed in, so added or removed items count at once; order must be
		// reset to match.
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(order[position], convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(order[position]);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(order[position]);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(order[position]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(order[position], convertView, parent);
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(order[position]);
	}

	@Override
	public void notifyDataSetChanged() {
		// Resetting before super keeps order as long as items while observers redraw; any dragged
		// order is lost.
		resetOrder(items.size());
		super.notifyDataSetChanged();
	}
}
