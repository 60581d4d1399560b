package com.hudomju.swipe.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the swipe-to-dismiss list helper's view adapter, under the name the app calls: the
 * view whose rows a swipe removes.
 */
public interface ViewAdapter {

    /** The view that shows the rows and receives the touches. */
    ViewGroup getView();

    /** The adapter position of the row at the point (in the view's coordinates), or -1. */
    int positionAt(int x, int y);

    /** The row view that shows the adapter position, or null while it is off screen. */
    View rowAt(int position);
}
