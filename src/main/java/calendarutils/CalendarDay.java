package calendarutils;

import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One day of the calendar widget: the day a user tapped, or a day the widget marks.
 */
public class CalendarDay {
    private final Calendar date;

    public CalendarDay(Calendar date) {
        this.date = date;
    }

    public Calendar getDate() {
        return date;
    }

    public Calendar getCalendar() {
        return date;
    }

    /** Marks the day's label as an event day. */
    public void applyTo(TextView view) {
        view.setTypeface(null, Typeface.BOLD);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CalendarDay && date.equals(((CalendarDay) other).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
