/*
 * Shows one month at a time as a label, a weekday header and a 42-cell day grid, and pages by one
 * month per button press. initialize must run once before any other call: it inflates the layout,
 * sets the month to this month's first day and wires the buttons, but draws nothing, so the grid
 * fills at the first setDate or page. Each refresh builds a new CalendarAdapter over the 42 dates,
 * with this view as its EventSource, and redraws the cells when that adapter reports its data.
 */
package de.pelvalia.roster.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import calendar.adapter.CalendarAdapter;
import calendar.adapter.EventSource;
import calendarexception.CalendarDateException;
import calendarlistener.OnDayClickListener;
import calendarlistener.OnPageChangeListener;
import calendarutils.CalendarDay;
import calendarutils.CalendarSettings;
import de.pelvalia.roster.R;

/**
 * The month calendar widget: a month label with buttons to page, a weekday header and a grid of
 * 6 x 7 day cells that a new CalendarAdapter fills from the databases for each shown month.
 */
public class CalendarView extends LinearLayout implements EventSource {

    public EventSource pageAdapter;
    public CalendarSettings calendarProperties;
    /**
     * Always day 1 of the shown month, as initialize and setDate set it, so adding months never
     * clips a day the way Jan 31 plus one month would.
     */
    private Calendar month;
    private GridView grid;
    private OnPageChangeListener forwardListener;
    private OnPageChangeListener previousListener;
    private OnDayClickListener dayClickListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.calendar_view, this, true);
        calendarProperties = new CalendarSettings();
        pageAdapter = this;
        month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        grid = (GridView) findViewById(R.id.calendar_grid);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Calendar day = Calendar.getInstance();
            // Each grid item is one of the Date values refresh built, so a click hands out that
            // cell's day, which may lie in the month before or after.
            day.setTime((Date) parent.getItemAtPosition(position));
            if (dayClickListener != null) dayClickListener.onDayClick(new CalendarDay(day));
        });
        findViewById(R.id.calendar_next).setOnClickListener(v -> page(1, forwardListener));
        findViewById(R.id.calendar_previous).setOnClickListener(v -> page(-1, previousListener));

        // The header runs day_2 .. day_7, day_1 from left to right.
        String[] weekdays = DateFormatSymbols.getInstance(getResources().getConfiguration().locale).getShortWeekdays();
        int[] header = {R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7, R.id.day_1};
        int firstDay = firstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            ((TextView) findViewById(header[i])).setText(weekdays[(firstDay - 1 + i) % 7 + 1]);
        }
    }

    public void setDate(Calendar date) throws CalendarDateException {
        // The given date itself is checked, not its month's first day, and a refused date throws
        // before month changes, so the page stays as it was.
        if ((calendarProperties.getStartDate() != null && date.before(calendarProperties.getStartDate()))
                || (calendarProperties.getEndDate() != null && date.after(calendarProperties.getEndDate()))) {
            throw new CalendarDateException("date outside the calendar's range");
        }
        month = (Calendar) date.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        refresh();
    }

    public void setOnForwardPageChangeListener(OnPageChangeListener listener) {
        forwardListener = listener;
    }

    public void setOnPreviousPageChangeListener(OnPageChangeListener listener) {
        previousListener = listener;
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        dayClickListener = listener;
    }

    @Override
    public List<CalendarDay> getDates() {
        // As an EventSource the view offers no dates of its own; it is what initialize hands each
        // adapter as pageAdapter.
        return Collections.emptyList();
    }

    /** Shows the month again with fresh data: each adapter loads the databases once. */
    @Override
    public void refresh() {
        ((TextView) findViewById(R.id.calendar_month)).setText(
                new SimpleDateFormat("MMMM yyyy", getResources().getConfiguration().locale).format(month.getTime()));
        Calendar cell = (Calendar) month.clone();
        // Steps back to the first weekday on or before day 1: a month starting on a Wednesday (4)
        // with Monday (2) first goes back (4 - 2 + 7) % 7 = 2 days, with Sunday first 3; the + 7
        // keeps the difference from going negative.
        cell.add(Calendar.DAY_OF_MONTH, -((cell.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek() + 7) % 7));
        ArrayList<Date> cells = new ArrayList<>();
        // Six weeks: at most 6 leading days plus 31 days make 37 cells, so any month fits.
        for (int i = 0; i < 42; i++) {
            cells.add(cell.getTime());
            cell.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The adapter takes the month after the page's and steps it back itself.
        Calendar pageDate = (Calendar) month.clone();
        pageDate.add(Calendar.MONTH, 1);
        CalendarAdapter adapter = new CalendarAdapter(pageAdapter, getContext(), calendarProperties, cells, month.get(Calendar.MONTH), pageDate);
        grid.setAdapter(adapter);
        // The adapter's loader tells of its data once the month is loaded: redraw the grid's cells.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // post runs the redraw on the grid's UI thread, whichever thread the adapter
                // reports from.
                grid.post(grid::invalidateViews);
            }
        });
    }

    private void page(int months, OnPageChangeListener listener) {
        // The month moves and the page is redrawn before the listener runs, so the listener sees
        // the new page.
        month.add(Calendar.MONTH, months);
        refresh();
        if (listener != null) listener.onPageChange();
    }

    private int firstDayOfWeek() {
        // Read at each call, so the grid follows a changed preference at the next refresh, while
        // the header is set only in initialize; the default 2 means Monday and any other stored
        // value gives Sunday.
        return getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("startSunday", 2) == 2
                ? Calendar.MONDAY : Calendar.SUNDAY;
    }
}
