/*
 * Argument-free callback run when the widget turns a page.
 */
package calendarlistener;

public interface OnPageChangeListener {
    void onPageChange();
}
