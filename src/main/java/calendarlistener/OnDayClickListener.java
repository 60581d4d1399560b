/*
 * Callback for a tap on one day of the calendar widget.
 */
package calendarlistener;

import calendarutils.CalendarDay;

public interface OnDayClickListener {
    void onDayClick(CalendarDay day);
}
