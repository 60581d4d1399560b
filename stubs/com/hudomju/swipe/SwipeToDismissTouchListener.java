package com.hudomju.swipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.hudomju.swipe.adapter.ViewAdapter;

/**
 * Stand-in for the swipe-to-dismiss list helper's touch listener, under the names the app calls.
 * A row follows the finger sideways; let go past half its width, it slides out and its dismiss
 * waits: a tap on that row may undo it (existPendingDismisses, undoPendingDismiss), while the next
 * touch elsewhere or a scroll of the list carries it out through the callbacks.
 */
public class SwipeToDismissTouchListener<SomeCollectionView extends ViewAdapter> implements View.OnTouchListener {

    /** What the app decides and does: may the row go, and the row is dismissed. */
    public interface DismissCallbacks<SomeCollectionView extends ViewAdapter> {
        boolean canDismiss(int position);

        void onDismiss(SomeCollectionView view, int position);
    }

    private final SomeCollectionView view;
    private final DismissCallbacks<SomeCollectionView> callbacks;
    private final int slop;
    private float downX;
    private float downY;
    private int position = -1;
    private View row;
    private boolean swiping;
    private boolean ignoreGesture;
    private int pending = -1;

    public SwipeToDismissTouchListener(SomeCollectionView view, DismissCallbacks<SomeCollectionView> callbacks) {
        this.view = view;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(view.getView().getContext()).getScaledTouchSlop();
    }

    /** A scroll carries out the waiting dismiss. */
    public Object makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView list, int state) {
                if (state != SCROLL_STATE_IDLE) {
                    dismissPending();
                }
            }

            @Override
            public void onScroll(AbsListView list, int first, int visible, int total) {
            }
        };
    }

    public boolean existPendingDismisses() {
        return pending != -1;
    }

    /** The row slides back. */
    public void undoPendingDismiss() {
        View pendingRow = view.rowAt(pending);
        if (pendingRow != null) {
            pendingRow.animate().translationX(0).alpha(1);
        }
        pending = -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int touched = view.positionAt((int) event.getX(), (int) event.getY());
                ignoreGesture = existPendingDismisses() && touched != pending;
                if (ignoreGesture) {
                    dismissPending();
                    return true;
                }
                position = touched;
                row = position == -1 || existPendingDismisses() || !callbacks.canDismiss(position) ? null : view.rowAt(position);
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (ignoreGesture) return true;
                if (row == null) return false;
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    view.getView().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (!swiping) return false;
                row.setTranslationX(dx);
                row.setAlpha(Math.max(0, 1 - Math.abs(dx) / row.getWidth()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (ignoreGesture) return true;
                if (!swiping) return false;
                swiping = false;
                float moved = event.getX() - downX;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(moved) > row.getWidth() / 2f) {
                    row.animate().translationX(Math.signum(moved) * row.getWidth()).alpha(0);
                    pending = position;
                } else {
                    row.animate().translationX(0).alpha(1);
                }
                row = null;
                return true;
            default:
                return false;
        }
    }

    /** Carries out the waiting dismiss: the row is shown again for the list to rebind. */
    private void dismissPending() {
        if (!existPendingDismisses()) return;
        int dismissed = pending;
        pending = -1;
        View pendingRow = view.rowAt(dismissed);
        if (pendingRow != null) {
            pendingRow.animate().cancel();
            pendingRow.setTranslationX(0);
            pendingRow.setAlpha(1);
        }
        callbacks.onDismiss(view, dismissed);
    }
}
