package calendarutils;

import java.util.Calendar;

/**
 * Month comparisons of the calendar widget. isNextMonth tells a date of an earlier month than the
 * shown one, isPreviousMonth a date of a later month: the adapter draws the days before the shown
 * month from the next-month branch and those after it from the previous-month branch.
 */
public class DateUtils {

    public static Calendar now() {
        return Calendar.getInstance();
    }

    public static boolean isNextMonth(Calendar shown, Calendar date) {
        return monthIndex(date) < monthIndex(shown);
    }

    public static boolean isPreviousMonth(Calendar shown, Calendar date) {
        return monthIndex(date) > monthIndex(shown);
    }

    private static int monthIndex(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }
}
