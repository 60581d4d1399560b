package calendarutils;

import java.util.Calendar;

/**
 * The widget's own holiday rule. Its settings carry no holidays: public holidays come from the
 * holiday service that CalendarAdapter asks.
 */
public class HolidayChecker {

    public static boolean isPublicHoliday(Calendar date, CalendarSettings settings) {
        return false;
    }
}
