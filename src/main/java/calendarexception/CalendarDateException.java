package calendarexception;

/**
 * Thrown when the calendar widget is asked for a date outside its range.
 */
public class CalendarDateException extends Exception {
    public CalendarDateException(String message) {
        super(message);
    }
}
