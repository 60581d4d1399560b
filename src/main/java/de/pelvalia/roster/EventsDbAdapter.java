/*
 * Stores second-shift events as rows of a template id and date, month and year strings in table
 * doubleevents of the database file "dataDoubleEvents". open builds the helper and the writable
 * database that every query and write goes through, so it must run first; close releases them. The
 * table is built from the same statement in onCreate and recreateTable, and a version change drops
 * all rows.
 */
package de.pelvalia.roster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Second-shift events, built like EventsDbAdapter2 in a database file of their own; call open
 * before any other method and close when done.
 */
public class EventsDbAdapter {

	public static final String KEY_ID = "_id";

	public static final String KEY_ID_TEMPLATE = "idTemplate";

	public static final String KEY_DATE = "date";

	public static final String KEY_MONTH = "month";

	public static final String KEY_YEAR = "year";

	private static final String TAG = "EventsDbAdapter";

	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_TABLE = "doubleevents";

	private final Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes the helper run onUpgrade on the next open, which
			// deletes every stored event.
			super(context, "dataDoubleEvents", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table doubleevents (_id integer primary key autoincrement,"
					+ "idTemplate integer,"
					+ "date text default ' ',"
					+ "month text default ' ',"
					+ "year text default ' '"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS doubleevents");
			onCreate(db);
		}
	}
	
	public EventsDbAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Until this runs, database is null and every other method throws a NullPointerException.
	 */
	public EventsDbAdapter open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// The database field still refers to the closed database, so later calls fail until open
		// runs again.
		dbHelper.close();
	}

	public long insertEvent(Integer idTemplate, String date, String month, String year) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID_TEMPLATE, idTemplate);
		initialValues.put(KEY_DATE, date);
		initialValues.put(KEY_MONTH, month);
		initialValues.put(KEY_YEAR, year);
		// Returns the new row's _id, or -1 when the insert fails.
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteEvent(long rowId) {
		// rowId is a long, so joining it into the SQL needs no quoting; true only when some row
		// was deleted.
		return database.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAll() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID,
				KEY_ID_TEMPLATE, KEY_DATE, KEY_MONTH, KEY_YEAR
				}, null, null, null, null, null, null);
	}

	/**
	 * Columns come back as _id, date, idTemplate; when no row matches, the empty cursor is closed
	 * and null returned, otherwise it stands on the first row.
	 */
	public Cursor fetchByDate(String date) {
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {
				KEY_ID,KEY_DATE, KEY_ID_TEMPLATE }, KEY_DATE + "=?",
				new String[]{date}, null, null, null);
		if (mCursor == null) {
			return null;
		}else{
			if(!mCursor.moveToFirst()){
				mCursor.close();
				return null;
			}else
			return mCursor;
		}
	}
	/**
	 * Unlike fetchByDate, an empty result is still a cursor, not yet moved; month and year are
	 * compared as text, so "3" does not match "03".
	 */
	public Cursor fetchByMonthYear(String month, String year) {
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {
				KEY_ID,KEY_DATE, KEY_ID_TEMPLATE }, KEY_MONTH + "=? and "+ KEY_YEAR + "=?",
				new String[]{month,year}, null, null, null);
		return mCursor;
	}

	public void recreateTable(){
		// Deletes every event and restarts the autoincrement ids; this statement must match the
		// one in onCreate.
		database.execSQL("DROP TABLE IF EXISTS doubleevents");
		database.execSQL("create table doubleevents (_id integer primary key autoincrement,"
				+ "idTemplate integer,"
				+ "date text default ' ',"
				+ "month text default ' ',"
				+ "year text default ' '"
				+ ");");
	}
}
