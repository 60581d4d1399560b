package com.hudomju.swipe.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Stand-in for the swipe-to-dismiss list helper's adapter of a ListView, under the name the app
 * calls.
 */
public class ListViewAdapter implements ViewAdapter {

    private final ListView listView;

    public ListViewAdapter(ListView listView) {
        this.listView = listView;
    }

    @Override
    public ViewGroup getView() {
        return listView;
    }

    @Override
    public int positionAt(int x, int y) {
        int position = listView.pointToPosition(x, y);
        return position == AdapterView.INVALID_POSITION ? -1 : position;
    }

    @Override
    public View rowAt(int position) {
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }
}
