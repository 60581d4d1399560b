/*
 * Shows cursor rows in a user-chosen order without touching the cursor itself. The order array
 * maps each display position to a cursor row, and every position-based override passes its
 * position through that array before calling the superclass. A drop rotates entries in the order
 * array. swapCursor rebuilds the array so that it always matches the row count of the current
 * cursor. bindView fills each row's single text view from fixed column indexes.
 */
package de.pelvalia.roster;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ReorderableCursorAdapter extends SimpleCursorAdapter implements
		ReorderableListAdapter {

	/** holds the index of the rows in display order */
	int[] order;

	/** id of the view in each row by which the row is dragged */
	int dragHandleId;

	public ReorderableCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int dragHandleId) {
		super(context, layout, c, from, to, 0);
		this.dragHandleId = dragHandleId;
		initOrder();
	}

	// initialize the order array so that the rows are in the same order as in
	// the cursor
	private void initOrder() {
		// When the cursor is null or empty, order is not assigned and keeps its previous value.
		Cursor c = getCursor();
		if (c != null && c.moveToFirst()) {
			order = new int[c.getCount()];
			for (int i = 0; i < order.length; i++) {
				order[i] = i;
			}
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
		// Example with order [0,1,2,3]: moving 1 to 3 shifts entries left to give [0,2,3,1], and
		// moving 3 to 1 shifts them right to give [0,3,1,2].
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
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The superclass moves the cursor to the mapped row, so bindView below receives that row.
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
	public void bindView(View view, Context context,
			Cursor cursor) {
		// change view
		TextView name = (TextView) view.findViewById(R.id.name);
		String vonBis;
		String text;
		// Reads indexes 1, 2, 3, 6 and 7, which line up with the TemplatesDbAdapter.fetchAll
		// projection (kuerzel, name, color, von, bis). An empty column 1 shows the name alone;
		// otherwise it is shown as "name (kuerzel)". If both 6 and 7 are empty, the fixed word
		// "ganztägig" replaces the time range.
		if(cursor.getString(1).equals("")){
			text = cursor.getString(2);
			if(!cursor.getString(6).equals("") || !cursor.getString(7).equals(""))
				vonBis = cursor.getString(6) +" - " +cursor.getString(7)+"";
			else
				vonBis = "ganztägig";
		}else{
			text = cursor.getString(2)+ " ("+cursor.getString(1)+")";
			if(!cursor.getString(6).equals("") || !cursor.getString(7).equals(""))
				vonBis = cursor.getString(6) +" - " +cursor.getString(7)+"";
			else
				vonBis = "ganztägig";
		}
		name.setMinimumWidth(2000);
		name.setTextColor(cursor.getInt(3));
		name.setText(text+"\n"+vonBis);
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(order[position]);
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Clearing order before rebuilding it means an empty new cursor leaves no stale mapping
		// from the previous one.
		Cursor c = super.swapCursor(cursor);
		// change indexes
		order = null;
		initOrder();
		return c;
	}
}
