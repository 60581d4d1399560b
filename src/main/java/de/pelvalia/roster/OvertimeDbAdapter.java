/*
 * Records, per date, two pause lengths, two overtime values and two template ids in an "overtime"
 * table inside its own SQLite file. Month and year are stored as text next to the date so that one
 * month can be queried at a time. The adapter must be opened before use, because open() sets the
 * database field used by every method, and closed afterwards. Rows are found by their _id for
 * updating and deleting, or by date or month and year for reading. Different fetch methods return
 * different column sets and orders, so callers must read by the matching indexes.
 */
package de.pelvalia.roster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class OvertimeDbAdapter {

	public static final String KEY_ID = "_id";

	public static final String KEY_DATE = "date";

	public static final String KEY_MONTH = "month";

	public static final String KEY_YEAR = "year";

	public static final String KEY_PAUSE_ONE = "pauseOne";

	public static final String KEY_PAUSE_TWO = "pauseTwo";

	public static final String KEY_OVERTIME_ONE = "overtimeOne";

	public static final String KEY_OVERTIME_TWO = "overtimeTwo";

	public static final String KEY_ID_TEMPLATE_ONE = "idTemplateOne";

	public static final String KEY_ID_TEMPLATE_TWO = "idTemplateTwo";

	private static final String TAG = "CreateOvertimeDbAdapter";

	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_TABLE = "overtime";

	private final Context context;

	/**
	 * New rows get "00:00" as the default for both pauses and "+ 00:00" for both overtime values,
	 * but only when a column is left out of the insert. On a version change the table is dropped
	 * and rebuilt, losing all data.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "dataOvertime", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table overtime (_id integer primary key autoincrement,"
					+ "date text default ' ',"
					+ "month text default ' ',"
					+ "year text default ' ',"
					+ "pauseOne text default '00:00',"
					+ "pauseTwo text default '00:00',"
					+ "overtimeOne text default '+ 00:00',"
					+ "overtimeTwo text default '+ 00:00',"
					+ "idTemplateOne integer,"
					+ "idTemplateTwo integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS overtime");
			onCreate(db);
		}

	}

	public OvertimeDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public OvertimeDbAdapter open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Every column is put explicitly, so null arguments are stored as SQL NULL and the defaults
	 * above never apply here. Returns the new row id, or -1 on failure.
	 */
	public long insertOvertime(String date, String month, String year,
			String pauseOne, String pauseTwo, String overtimeOne,
			String overtimeTwo, Integer idTemplateOne, Integer idTemplateTwo) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DATE, date);
		initialValues.put(KEY_MONTH, month);
		initialValues.put(KEY_YEAR, year);
		initialValues.put(KEY_PAUSE_ONE, pauseOne);
		initialValues.put(KEY_PAUSE_TWO, pauseTwo);
		initialValues.put(KEY_OVERTIME_ONE, overtimeOne);
		initialValues.put(KEY_OVERTIME_TWO, overtimeTwo);
		initialValues.put(KEY_ID_TEMPLATE_ONE, idTemplateOne);
		initialValues.put(KEY_ID_TEMPLATE_TWO, idTemplateTwo);
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteOvertime(long rowId) {
		return database.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAll() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_DATE,
				KEY_MONTH, KEY_YEAR, KEY_PAUSE_ONE, KEY_PAUSE_TWO,
				KEY_OVERTIME_ONE, KEY_OVERTIME_TWO, KEY_ID_TEMPLATE_ONE,
				KEY_ID_TEMPLATE_TWO }, null, null, null, null, null, null);
	}

	/**
	 * Column indexes are 0 _id, 1 date, 2 overtimeOne, 3 overtimeTwo, 4 month, 5 year, 6
	 * idTemplateOne, 7 idTemplateTwo; the pause columns are not included. With no exact date
	 * match, the cursor is closed and null is returned.
	 */
	public Cursor fetchByDate(String date) {
		Cursor cursor = database.query(DATABASE_TABLE, new String[] {
				KEY_ID, KEY_DATE, KEY_OVERTIME_ONE, KEY_OVERTIME_TWO,
				KEY_MONTH, KEY_YEAR, KEY_ID_TEMPLATE_ONE, KEY_ID_TEMPLATE_TWO },
				KEY_DATE + "=?", new String[] { date }, null, null, null);
		if (cursor == null) {
			return null;
		} else {
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			} else
				return cursor;
		}
	}

	/**
	 * Returns only _id, date, overtimeOne and overtimeTwo at indexes 0 to 3. The cursor is
	 * unpositioned, may be empty, and must be closed by the caller.
	 */
	public Cursor fetchByMonthYear(String month, String year) {
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {
				KEY_ID, KEY_DATE, KEY_OVERTIME_ONE, KEY_OVERTIME_TWO },
				KEY_MONTH + "=? and " + KEY_YEAR + "=?", new String[] { month,
						year }, null, null, null);
		return mCursor;
	}

	/**
	 * Replaces all nine data columns of the row, so unchanged values must be passed in again. The
	 * method is true when the id matched a row.
	 */
	public boolean updateOvertime(long rowId, String date, String month,
			String year, String pauseOne, String pauseTwo, String overtimeOne,
			String overtimeTwo, Integer idTemplateOne, Integer idTemplateTwo) {
		ContentValues args = new ContentValues();
		args.put(KEY_DATE, date);
		args.put(KEY_MONTH, month);
		args.put(KEY_YEAR, year);
		args.put(KEY_PAUSE_ONE, pauseOne);
		args.put(KEY_PAUSE_TWO, pauseTwo);
		args.put(KEY_OVERTIME_ONE, overtimeOne);
		args.put(KEY_OVERTIME_TWO, overtimeTwo);
		args.put(KEY_ID_TEMPLATE_ONE, idTemplateOne);
		args.put(KEY_ID_TEMPLATE_TWO, idTemplateTwo);
		return database.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId,
				null) > 0;
	}
	/**
	 * Duplicates the onCreate schema, including the defaults, and erases all overtime rows.
	 */
	public void recreateTable(){
		database.execSQL("DROP TABLE IF EXISTS overtime");
		database.execSQL("create table overtime (_id integer primary key autoincrement,"
				+ "date text default ' ',"
				+ "month text default ' ',"
				+ "year text default ' ',"
				+ "pauseOne text default '00:00',"
				+ "pauseTwo text default '00:00',"
				+ "overtimeOne text default '+ 00:00',"
				+ "overtimeTwo text default '+ 00:00',"
				+ "idTemplateOne integer,"
				+ "idTemplateTwo integer);");
	}
}
