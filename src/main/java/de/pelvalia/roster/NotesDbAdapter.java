/*
 * Keeps dated text notes in a "notes" table inside its own SQLite file, with the month and year
 * stored beside the date so a whole month can be fetched. Calls must follow the order constructor,
 * open(), data methods, close(), because open() sets the database field that all queries and
 * writes use. Rows are addressed by their autoincrement _id for deleting and updating. fetchByDate
 * returns a cursor on its first row or null, and fetchByMonthYear returns an unpositioned,
 * possibly empty cursor.
 */
package de.pelvalia.roster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotesDbAdapter {

	public static final String KEY_ID = "_id";

	public static final String KEY_DATE = "date";

	public static final String KEY_MONTH = "month";

	public static final String KEY_YEAR = "year";

	public static final String KEY_NOTE = "note";

	private static final String TAG = "CreateNotesDbAdapter";

	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_TABLE = "notes";

	private final Context context;

	/**
	 * On any version change the table is dropped and recreated, so all notes are lost on upgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "dataNotes", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table notes (_id integer primary key autoincrement,"
					+ "date text default ' ',"
					+ "month text default ' ',"
					+ "year text default ' ',"
					+ "note text default ' '"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS notes");
			onCreate(db);
		}
	}
	
	public NotesDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public NotesDbAdapter open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 on failure. A null argument becomes SQL NULL rather than the '
	 * ' default.
	 */
	public long insertNote(String date, String month, String year, String note) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DATE, date);
		initialValues.put(KEY_MONTH, month);
		initialValues.put(KEY_YEAR, year);
		initialValues.put(KEY_NOTE, note);
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteNote(long rowId) {
		return database.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAll() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_DATE,
				KEY_MONTH, KEY_YEAR, KEY_NOTE }, null, null, null, null, null,
				null);
	}

	/**
	 * The result holds columns _id, date and note at indexes 0, 1 and 2. When no row has this
	 * exact date text, the cursor is closed and null is returned.
	 */
	public Cursor fetchByDate(String date) {
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {
				KEY_ID, KEY_DATE, KEY_NOTE }, KEY_DATE + "=?",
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
	 * The projection is the same as in fetchByDate, but the cursor is not moved to its first row
	 * and may be empty.
	 */
	public Cursor fetchByMonthYear(String month, String year) {
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {
				KEY_ID, KEY_DATE, KEY_NOTE }, KEY_MONTH + "=? and "+ KEY_YEAR + "=?",
				new String[]{month,year}, null, null, null);
		return mCursor;
	}

	/**
	 * Overwrites all four columns, so a caller changing only the note must still pass the current
	 * date, month and year. The method is true when the id matched a row.
	 */
	public boolean updateNote(long rowId, String date, String month,
			String year, String note) {
		ContentValues args = new ContentValues();
		args.put(KEY_DATE, date);
		args.put(KEY_MONTH, month);
		args.put(KEY_YEAR, year);
		args.put(KEY_NOTE, note);
		return database.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId,
				null) > 0;
	}
	/**
	 * Must keep the same schema as onCreate; it discards every stored note.
	 */
	public void recreateTable(){
		database.execSQL("DROP TABLE IF EXISTS notes");
		database.execSQL("create table notes (_id integer primary key autoincrement,"
				+ "date text default ' ',"
				+ "month text default ' ',"
				+ "year text default ' ',"
				+ "note text default ' '"
				+ ");");
	}

}
