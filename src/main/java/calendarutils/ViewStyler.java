/*
 * Static helpers that set a day label's colour, typeface and background.
 */
package calendarutils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Text styles of the widget's day labels.
 */
public class ViewStyler {

    /**
     * A null family gives the default typeface in the given style.
     */
    public static void applyTextStyle(TextView view, int color, int typeface, int backgroundRes) {
        view.setTextColor(color);
        view.setTypeface(null, typeface);
        view.setBackgroundResource(backgroundRes);
    }

    /**
     * settings is not read; flagged labels always turn blue.
     */
    public static void applyFlagStyle(TextView view, CalendarSettings settings) {
        view.setTextColor(Color.BLUE);
    }

    /**
     * Same year and day of year counts as today, whatever the time; any other day is reset to
     * normal weight.
     */
    public static void applyTodayStyle(Calendar date, Calendar today, TextView view, CalendarSettings settings) {
        boolean isToday = date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        view.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
    }
}
