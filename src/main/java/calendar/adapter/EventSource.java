package calendar.adapter;

import java.util.List;

import calendarutils.CalendarDay;

/**
 * The calendar widget's pages: the days it marks as events, and a redraw of the shown month.
 */
public interface EventSource {
    List<CalendarDay> getDates();

    void refresh();
}
