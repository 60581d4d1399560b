package calendarutils;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.pelvalia.roster.R;

/**
 * The calendar widget's settings: the day cell layout, the optional date range, no event
 * highlighting and no unavailable days.
 */
public class CalendarSettings {
    private final List<Calendar> unavailableDates = new ArrayList<>();

    public int getItemLayout() {
        return R.layout.calendar_day;
    }

    /** null: no lower limit */
    public Calendar getStartDate() {
        return null;
    }

    /** null: no upper limit */
    public Calendar getEndDate() {
        return null;
    }

    /** 0: event days are not highlighted */
    public int getHighlightMode() {
        return 0;
    }

    public int getOutOfRangeColor() {
        return Color.LTGRAY;
    }

    public int getUnavailableColor() {
        return Color.GRAY;
    }

    public List<Calendar> getUnavailableDates() {
        return unavailableDates;
    }
}
