/*
 * Extends ListView so rows can be dragged by a handle view and dropped at a new position. A down
 * event on the handle starts the drag: onTouchEvent records the row position and finger offset,
 * and startDrag puts a bitmap copy of the row into a separate floating window through the
 * WindowManager. Move events reposition that window and call autoScroll near the list edges, while
 * up or cancel calls stopDrag, which reports the drop to the DragListener and to the adapter and
 * then removes the window. The adapter must be a ReorderableListAdapter, directly or inside a
 * WrapperListAdapter, and is set through setDragNDropAdapter so the handle id is known.
 */
package de.pelvalia.roster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class DragNDropListView extends ListView {
    /**
     * True from a down event on a handle until up or cancel; while it is set, isOnDragHandle
     * returns true for every event.
     */
    boolean dragging;
    int dragHandleId = 0;
    DragListener dragListener;
    private boolean draggingEnabled = true;
    /**
     * Adapter position of the row under the finger at the down event, or -1 when the down landed
     * on no row.
     */
    int dragPosition = -1;
    ImageView dragView;
    WindowManager windowManager;
    /**
     * Keeps the floating row at the same place relative to the finger; the worked example is in
     * onTouchEvent.
     */
    int touchOffsetY;

    public interface DragListener {
        void onDragDropped(DragNDropListView listView, View view, int startPosition, int endPosition, long id);

        void onDragStarted(DragNDropListView listView, View view, int position, long id);
    }

    public DragNDropListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initWindowManager();
    }

    private void updateDragViewPosition(int x, int y) {
        if (this.dragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.dragView.getLayoutParams();
            layoutParams.x = x;
            // Subtracting touchOffsetY turns the list-relative finger y into the window's screen
            // y.
            layoutParams.y = y - this.touchOffsetY;
            this.windowManager.updateViewLayout(this.dragView, layoutParams);
        }
    }

    private void initWindowManager() {
        this.windowManager = (WindowManager) getContext().getSystemService("window");
    }

    // Shows a floating bitmap copy of the dragged row.
    private void startDrag(int childIndex, int y) {
        View childAt = getChildAt(childIndex);
        if (childAt!= null) {
            // Both the listener and the adapter are told of the start, the listener first.
            long itemIdAtPosition = getItemIdAtPosition(this.dragPosition);
            if (this.dragListener != null) {
                this.dragListener.onDragStarted(this, childAt, this.dragPosition, itemIdAtPosition);
            }
            ListAdapter adapter = getAdapter();
            // ListView wraps the adapter when headers or footers exist, so the wrapped adapter is
            // unwrapped; an adapter that is not a ReorderableListAdapter fails this cast.
            ReorderableListAdapter reorderableListAdapter = adapter instanceof WrapperListAdapter ? (ReorderableListAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter() : (ReorderableListAdapter) adapter;
            reorderableListAdapter.onDragStarted(this, childAt, this.dragPosition, itemIdAtPosition);
            childAt.setDrawingCacheEnabled(true);
            // createBitmap copies the drawing cache, so the floating image stays fixed even if the
            // row redraws.
            Bitmap bitmap = Bitmap.createBitmap(childAt.getDrawingCache());
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // With TOP gravity, y is measured from the top of the screen, which is why
            // touchOffsetY includes the list's screen offset.
            layoutParams.gravity = Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = y - this.touchOffsetY;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.flags = 920;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;
            Context context = getContext();
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            this.windowManager.addView(imageView, layoutParams);
            this.dragView = imageView;
        }
    }

    private void stopDrag(int childIndex, int endPosition) {
        System.out.println("startindex:" + childIndex);
        System.out.println("endposition :" + endPosition);
        if (this.dragView != null) {
            View childAt = getChildAt(childIndex);
            // An end position of -1 means no valid target; then no drop callbacks run and only the
            // floating view is removed.
            if (endPosition != -1) {
                // The id is read at the start position before either callback can reorder the
                // data.
                long itemIdAtPosition = getItemIdAtPosition(this.dragPosition);
                if (this.dragListener != null) {
                    this.dragListener.onDragDropped(this, childAt, this.dragPosition, endPosition, itemIdAtPosition);
                }
                ListAdapter adapter = getAdapter();
                ReorderableListAdapter reorderableListAdapter = adapter instanceof WrapperListAdapter ? (ReorderableListAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter() : (ReorderableListAdapter) adapter;
                reorderableListAdapter.onDragDropped(this, childAt, this.dragPosition, endPosition, itemIdAtPosition);
            }
            this.dragView.setVisibility(View.GONE);
            this.windowManager.removeView(this.dragView);
            this.dragView.setImageDrawable(null);
            // Nulling the view makes later updateDragViewPosition and stopDrag calls do nothing.
            this.dragView = null;
        }
    }

    public int autoScroll(int index, int y) {
        System.out.println("actualMoveIndex:" + index);
        System.out.println("getFirstVisiblePosition():" + getFirstVisiblePosition());
        System.out.println("getLastVisiblePosition():" + getLastVisiblePosition());
        // index counts from the first visible row. With rows 10 to 19 visible the span is 9, so an
        // index of 7 or more scrolls to position 10 + index + 1, and an index of 2 or less to
        // 10 + index - 1.
        if (index >= (getLastVisiblePosition() - getFirstVisiblePosition()) - 2) {
            System.out.println("moved:");
            smoothScrollToPosition(getFirstVisiblePosition() + index + 1);
        } else if (index <= 2) {
            smoothScrollToPosition(Math.max(0, getFirstVisiblePosition() + index - 1));
        }
        return index;
    }

    public boolean isOnDragHandle(MotionEvent motionEvent) {
        // Once a drag is running, every event counts as on the handle, so the drag goes on when
        // the finger leaves the handle.
        if (this.dragging) {
            return true;
        }
        if (this.dragHandleId == 0) {
            return false;
        }
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        int pointToPosition = pointToPosition(x, y);
        if (pointToPosition == -1) {
            return false;
        }
        View childAt = getChildAt(pointToPosition - getFirstVisiblePosition());
        View handle = childAt.findViewById(this.dragHandleId);
        if (handle == null) {
            return false;
        }
        // The handle's top and left are relative to its parent and are offset by the row's own
        // position in the list; all four edges count as inside.
        int top = handle.getTop() + childAt.getTop();
        int bottom = handle.getHeight() + top;
        int left = handle.getLeft() + childAt.getLeft();
        int right = left + handle.getWidth();
        if (left <= x && x <= right && top <= y && y <= bottom) {
            return true;
        }
        return false;
    }

    public View getDragView() {
        return this.dragView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        // A drag begins only on a down event over a handle; no other event sets the flag.
        if (action == MotionEvent.ACTION_DOWN && isOnDragHandle(motionEvent)) {
            this.dragging = true;
        }
        // Touches with no drag, or with dragging disabled, get normal ListView handling such as
        // scrolling and clicks.
        if (!this.dragging || !this.draggingEnabled) {
            return super.onTouchEvent(motionEvent);
        }
        if (action != MotionEvent.ACTION_DOWN) {
            int invalidPosition = -1;
            // Up or cancel ends the drag. Any other action, such as a second finger going down or
            // up, is handled as a move.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                this.dragging = false;
                if (this.dragPosition != -1) {
                    int pointToPosition = pointToPosition(x, y);
                    // Drops onto footer rows count as no valid target
                    if (pointToPosition > getCount() - getFooterViewsCount() - 1) {
                        pointToPosition = invalidPosition;
                    }
                    // The child index is the start row counted from the first visible row.
                    stopDrag(this.dragPosition - getFirstVisiblePosition(), pointToPosition);
                }
            } else {
                int pointToPosition = pointToPosition(x, y);
                if (pointToPosition != -1) {
                    // The index passed on is counted from the first visible row, the form
                    // autoScroll expects.
                    autoScroll(pointToPosition - getFirstVisiblePosition(), y);
                }
                updateDragViewPosition(0, y);
            }
        } else {
            System.out.println("action_down");
            int pointToPosition = pointToPosition(x, y);
            this.dragPosition = pointToPosition;
            if (pointToPosition != -1) {
                int childIndex = pointToPosition - getFirstVisiblePosition();
                this.touchOffsetY = y - getChildAt(childIndex).getTop();
                // Example: with the finger at y 300 in the list, the row top at 280 and raw screen
                // y 500, touchOffsetY is 20 - 200 = -180, so the window y is 300 + 180 = 480, the
                // row's top on screen.
                this.touchOffsetY -= ((int) motionEvent.getRawY()) - y;
                startDrag(childIndex, y);
                updateDragViewPosition(0, y);
            }
        }
        // Consuming every drag event keeps the move and up events coming to this view.
        return true;
    }

    public void setDragNDropAdapter(ReorderableListAdapter reorderableListAdapter) {
        // A handle id of 0 disables handle drags.
        this.dragHandleId = reorderableListAdapter.getDragHandleId();
        setAdapter(reorderableListAdapter);
    }

    public void setDraggingEnabled(boolean enabled) {
        // While false, onTouchEvent passes every event to ListView, even after a down event on a
        // handle has set dragging.
        this.draggingEnabled = enabled;
    }

    public void setOnItemDragNDropListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }
}
