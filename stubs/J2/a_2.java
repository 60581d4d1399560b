package J2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Stand-in for the swipe-to-dismiss list helper's touch listener, under the names the app calls.
 * A row follows the finger sideways; let go past half its width, it slides out and its dismiss
 * waits: a tap on that row may undo it (f, u), while the next touch elsewhere or a scroll of the
 * list carries it out through the callbacks.
 */
public class a_2 implements View.OnTouchListener {

    /** What the app decides and does: a = may the row go, b = the row is dismissed. */
    public interface e_2 {
        boolean a(int position);

        void b(K2.b_2 view, int position);
    }

    private final K2.b_2 view;
    private final e_2 callbacks;
    private final int slop;
    private float downX;
    private float downY;
    private int position = -1;
    private View row;
    private boolean swiping;
    private boolean ignoreGesture;
    private int pending = -1;

    public a_2(K2.b_2 view, e_2 callbacks) {
        this.view = view;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(view.getView().getContext()).getScaledTouchSlop();
    }

    /** makeScrollListener: a scroll carries out the waiting dismiss. */
    public Object h() {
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

    /** existPendingDismisses */
    public boolean f() {
        return pending != -1;
    }

    /** undoPendingDismiss: the row slides back. */
    public void u() {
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
                ignoreGesture = f() && touched != pending;
                if (ignoreGesture) {
                    dismissPending();
                    return true;
                }
                position = touched;
                row = position == -1 || f() || !callbacks.a(position) ? null : view.rowAt(position);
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
        if (!f()) return;
        int dismissed = pending;
        pending = -1;
        View pendingRow = view.rowAt(dismissed);
        if (pendingRow != null) {
            pendingRow.animate().cancel();
            pendingRow.setTranslationX(0);
            pendingRow.setAlpha(1);
        }
        callbacks.b(view, dismissed);
    }
}
