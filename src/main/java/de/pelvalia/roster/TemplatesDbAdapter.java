/*
 * Stores shift templates, each with a short code, a name, a color, a location, an all-day flag,
 * from and to times and a pause, in a "template" table inside the SQLite file "data". After open()
 * sets the database field, callers insert, update, delete and read templates by their _id. Other
 * stored rows refer to these ids. Unlike the other adapters, an upgrade here alters the table in
 * place instead of rebuilding it, so existing templates survive.
 */
package de.pelvalia.roster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TemplatesDbAdapter {

	public static final String KEY_ID = "_id";

	public static final String KEY_KUERZEl = "kuerzel";

	public static final String KEY_NAME = "name";

	public static final String KEY_COLOR = "color";

	public static final String KEY_LOCATION = "location";

	public static final String KEY_GANZTAGS = "ganztags";

	public static final String KEY_VON = "von";

	public static final String KEY_BIS = "bis";

	public static final String KEY_PAUSE = "pause";

	private static final String TAG = "TemplatesDbAdapter";

	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	private static final int DATABASE_VERSION = 3;

	private static final String DATABASE_TABLE = "template";

	private final Context context;

	/**
	 * At version 3 the schema includes the pause column. Older databases gain it through
	 * onUpgrade, without losing rows.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "data", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table template " + "(" + "_id integer primary key autoincrement,"
					+ KEY_KUERZEl + " text default ' '," + KEY_NAME
					+ " text not null," + KEY_COLOR + " integer," + KEY_LOCATION + " text default ' '," + KEY_GANZTAGS + " boolean," + KEY_VON + " text default ' ', " + KEY_BIS + " text default ' ', "
					+ KEY_PAUSE + " text default '00:00'" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			// Example: a database at version 2 gets the pause column added, and each existing row
			// reads "00:00" there. A database already at version 3 is left unchanged.
			if(oldVersion<3){
				db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_PAUSE + " text default '00:00'");
			}
		}
	}

	public TemplatesDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public TemplatesDbAdapter open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Name is declared not null, so a null name makes the insert fail and return -1. The Boolean
	 * ganztags is stored in the boolean-typed column; a null for any other argument is stored as
	 * SQL NULL.
	 */
	public long insertTemplate(String kuerzel, String name, Integer color,
			String location, Boolean ganztags, String von, String bis, String pause) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_KUERZEl, kuerzel);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_COLOR, color);
		initialValues.put(KEY_LOCATION, location);
		initialValues.put(KEY_GANZTAGS, ganztags);
		initialValues.put(KEY_VON, von);
		initialValues.put(KEY_BIS, bis);
		initialValues.put(KEY_PAUSE, pause);

		Log.d("---------------------------------------Student", "Student Name: ");
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteTemplate(long rowId) {
		return database.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAll() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID,
				KEY_KUERZEl, KEY_NAME, KEY_COLOR, KEY_LOCATION, KEY_GANZTAGS, KEY_VON, KEY_BIS, KEY_PAUSE }, null, null, null, null,
				null, null);
	}

	/**
	 * Columns come in the same order as in fetchAll, with indexes 0 to 8. The cursor is moved to
	 * its first row, but an empty result is still returned, so callers must check its count before
	 * reading.
	 */
	public Cursor fetchById(long rowId) {
		Cursor mCursor = database.query(true, DATABASE_TABLE, new String[] {
				KEY_ID, KEY_KUERZEl, KEY_NAME, KEY_COLOR, KEY_LOCATION, KEY_GANZTAGS, KEY_VON, KEY_BIS, KEY_PAUSE}, KEY_ID + "="
				+ rowId, null, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Drops every template and recreates the version 3 schema; it must be kept the same as
	 * onCreate.
	 */
	public void recreateTable(){
		database.execSQL("DROP TABLE IF EXISTS template");
		database.execSQL("create table template " + "(" + "_id integer primary key autoincrement,"
				+ KEY_KUERZEl + " text default ' '," + KEY_NAME
				+ " text not null," + KEY_COLOR + " integer," + KEY_LOCATION + " text default ' '," + KEY_GANZTAGS + " boolean," + KEY_VON + " text default ' ', " + KEY_BIS + " text default ' ', "
				+ KEY_PAUSE + " text default '00:00'" +");");
	}
	/**
	 * Rewrites all eight data columns of the row. The method is true when the id matched, and a
	 * null name fails because of the not-null constraint.
	 */
	public boolean updateTemplate(long rowId, String kuerzel, String name,
			Integer color, String location, Boolean ganztags,String von,String bis, String pause) {
		ContentValues args = new ContentValues();
		args.put(KEY_KUERZEl, kuerzel);
		args.put(KEY_NAME, name);
		args.put(KEY_COLOR, color);
		args.put(KEY_LOCATION, location);
		args.put(KEY_GANZTAGS, ganztags);
		args.put(KEY_VON, von);
		args.put(KEY_BIS, bis);
		args.put(KEY_PAUSE, pause);
		return database.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId,	null) > 0;
	}
}
