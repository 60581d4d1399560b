/*
 * Exercises two of the app's table adapters on their own, without any screen: the second-shift
 * table and the vacation-type table. Each test inserts rows, reads them back by key, changes or
 * deletes them and then recreates the table to check that ids start from 1 again.
 */
package de.pelvalia.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarDbTest {

    @Test
    public void secondShiftsByDateMonthDeleteAndRecreate() {
        EventsDbAdapter shifts = new EventsDbAdapter(RuntimeEnvironment.getApplication()).open();
        long first = shifts.insertEvent(4, "2026-03-05", "03", "2026");
        shifts.insertEvent(5, "2026-04-01", "04", "2026");
        assertNull(shifts.fetchByDate("2026-03-06"));
        // fetchByDate gives null when no row matches, else a cursor already on its first row, read
        // here without moving it.
        Cursor day = shifts.fetchByDate("2026-03-05");
        assertEquals(first, day.getInt(0));
        assertEquals(4, day.getInt(day.getColumnIndex("idTemplate")));
        assertEquals(1, shifts.fetchByMonthYear("03", "2026").getCount());
        // Months match as stored text, so "3" does not find "03".
        assertEquals(0, shifts.fetchByMonthYear("3", "2026").getCount());
        // the first shift table is another file: its rows are not the second shift's
        assertNull(new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open().fetchByDate("2026-03-05"));

        assertTrue(shifts.deleteEvent(first));
        // Deleting reports true only while the row exists; a second delete of the same id gives
        // false.
        assertFalse(shifts.deleteEvent(first));
        assertNull(shifts.fetchByDate("2026-03-05"));
        shifts.recreateTable();
        assertEquals(0, shifts.fetchAll().getCount());
        // After recreateTable the next insert gets id 1 again.
        assertEquals(1, shifts.insertEvent(4, "2026-03-05", "03", "2026"));
    }

    @Test
    public void vacationTypesByIdUpdateDeleteAndRecreate() {
        ExtraTable vacations = new ExtraTable(RuntimeEnvironment.getApplication()).open();
        long id = vacations.insert("Urlaub", 0xFF00FF00, "Home", "01.07.26", "14.07.26");
        // A null name is refused, and insert answers -1.
        assertEquals(-1, vacations.insert(null, 0, "", "", ""));
        // fetchById also returns a cursor on its first row, its columns after the id in insert
        // order.
        Cursor row = vacations.fetchById(id);
        assertEquals("Urlaub", row.getString(1));
        assertEquals(0xFF00FF00, row.getInt(2));
        assertEquals("Home", row.getString(3));
        assertEquals("14.07.26", row.getString(5));
        // An unknown id gives an empty cursor rather than null, unlike fetchByDate.
        assertEquals(0, vacations.fetchById(id + 1).getCount());

        assertTrue(vacations.updateVacation(id, "Kur", 0xFF0000FF, "", "02.07.26", "03.07.26"));
        assertEquals("Kur", vacations.fetchById(id).getString(1));
        assertTrue(vacations.deleteVacation(id));
        assertEquals(0, vacations.fetchAll().getCount());
        vacations.insert("Urlaub", 0, "", "", "");
        vacations.recreateTable();
        assertEquals(1, vacations.insert("Urlaub", 0, "", "", ""));
    }
}
