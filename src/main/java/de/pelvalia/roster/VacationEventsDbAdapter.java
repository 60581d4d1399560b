/*
 * Stores rows in a "vacationevents" table inside its own SQLite file. Each row links an integer
 * vacation id to a date, with the month and year kept as text. The adapter is constructed with a
 * Context and must be opened, which sets the database field that all data methods use, before any
 * insert, delete or query; close() releases it afterwards. fetchByDate returns a cursor on its
 * first row or null, while fetchAll and fetchByMonthYear return unpositioned cursors that the
 * caller closes.
 */
package de.pelvalia.roster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VacationEventsDbAdapter {

	public static final String KEY_ID = "_id";

	public static final String KEY_ID_VACATION = "idVacation";

	public static final String KEY_DATE = "date";

	public static final String KEY_MONTH = "month";

	public static final String KEY_YEAR = "year";

	private static final String TAG = "EventsDbAdapter";

	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_TABLE = "vacationevents";

	private final Context context;

	/**
	 * Any version change drops and recreates the table, so stored vacation events do not survive
	 * an upgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "dataVacationEvents", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table vacationevents (_id integer primary key autoincrement,"
					+ "idVacation integer,"
					+ "date text default ' ',"
					+ "month text default ' ',"
					+ "year text default ' '"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS vacationevents");
			onCreate(db);
		}
	}
	
	public VacationEventsDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public VacationEventsDbAdapter open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 on failure. A null argument is stored as SQL NULL instead of
	 * the ' ' default.
	 */
	public long insertVacationEvent(Integer idVacation, String date, String month, String year) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID_VACATION, idVacation);
		initialValues.put(KEY_DATE, date);
		initialValues.put(KEY_MONTH, month);
		initialValues.put(KEY_YEAR, year);
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * True when at least one row with that numeric id was deleted.
	 */
	public boolean deleteVacationEvent(long rowId) {
		return database.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAll() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID,
				KEY_ID_VACATION, KEY_DATE, KEY_MONTH, KEY_YEAR
				}, null, null, null, null, null, null);
	}

	/**
	 * Columns are _id, date and idVacation at indexes 0, 1 and 2. With no exact text match, the
	 * cursor is closed and null is returned.
	 */
	public Cursor fetchByDate(String date) {
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {
				KEY_ID,KEY_DATE, KEY_ID_VACATION }, KEY_DATE + "=?",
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
	 * Compares as text, so "3" and "03" are different months. The cursor may be empty.
	 */
	public Cursor fetchByMonthYear(String month, String year) {
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {
				KEY_ID,KEY_DATE, KEY_ID_VACATION }, KEY_MONTH + "=? and "+ KEY_YEAR + "=?",
				new String[]{month,year}, null, null, null);
		return mCursor;
	}

	/**
	 * Keeps the same schema as onCreate and removes every vacation event.
	 */
	public void recreateTable(){
		database.execSQL("DROP TABLE IF EXISTS vacationevents");
		database.execSQL("create table vacationevents (_id integer primary key autoincrement,"
				+ "idVacation integer,"
				+ "date text default ' ',"
				+ "month text default ' ',"
				+ "year text default ' '"
				+ ");");
	}
}
