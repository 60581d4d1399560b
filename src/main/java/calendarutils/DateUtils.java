package calendarutils;

import java.util.Calendar;

/**
 * Month comparisons of the calendar widget: is a date in a month before or after the shown one.
 */
public class DateUtils {

    public static Calendar now() {
        return Calendar.getInstance();
    }

    public static boolean isPreviousMonth(Calendar shown, Calendar date) {
        return monthIndex(date) < monthIndex(shown);
    }

    public static boolean isNextMonth(Calendar shown, Calendar date) {
        return monthIndex(date) > monthIndex(shown);
    }

    private static int monthIndex(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }
}
