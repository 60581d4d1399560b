package de.pelvalia.roster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Vacation types in database file "dataExtra", built like TemplatesDbAdapter; open must run before
 * any other method. The columns are read by index: 0 _id, 1 name, 2 color, 3 location, 4 von,
 * 5 bis; von and bis hold the dates as typed.
 */
public class ExtraTable {

	public static final String KEY_ID = "_id";

	public static final String KEY_NAME = "name";

	public static final String KEY_COLOR = "color";

	public static final String KEY_LOCATION = "location";

	public static final String KEY_VON = "von";

	public static final String KEY_BIS = "bis";

	private static final String TAG = "ExtraTable";

	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_TABLE = "extra";

	private static final String CREATE_TABLE = "create table extra (_id integer primary key autoincrement,"
			+ KEY_NAME + " text not null," + KEY_COLOR + " integer," + KEY_LOCATION + " text default ' ',"
			+ KEY_VON + " text default ' ', " + KEY_BIS + " text default ' '" + ");";

	private final Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "dataExtra", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		}
	}

	public ExtraTable(Context ctx) {
		this.context = ctx;
	}

	public ExtraTable open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * A null name breaks the not null constraint, which makes insert return -1.
	 */
	public long insert(String name, Integer color, String location, String von, String bis) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_COLOR, color);
		initialValues.put(KEY_LOCATION, location);
		initialValues.put(KEY_VON, von);
		initialValues.put(KEY_BIS, bis);
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteVacation(long rowId) {
		return database.delete(DATABASE_TABLE, KEY_ID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor fetchAll() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_COLOR, KEY_LOCATION, KEY_VON, KEY_BIS },
				null, null, null, null, null);
	}

	/**
	 * Returns the cursor even when no row matches, moved to its first row; check getCount before
	 * reading.
	 */
	public Cursor fetchById(long rowId) {
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_COLOR, KEY_LOCATION, KEY_VON, KEY_BIS },
				KEY_ID + "=?", new String[] { String.valueOf(rowId) }, null, null, null);
		mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Overwrites every column; true only if a row with this id existed.
	 */
	public boolean updateVacation(long rowId, String name, Integer color, String location, String von, String bis) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_COLOR, color);
		args.put(KEY_LOCATION, location);
		args.put(KEY_VON, von);
		args.put(KEY_BIS, bis);
		return database.update(DATABASE_TABLE, args, KEY_ID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * Drops all vacation types, so that ids start at 1 again.
	 */
	public void recreateTable() {
		database.execSQL("DROP TABLE IF EXISTS extra");
		database.execSQL(CREATE_TABLE);
	}
}
