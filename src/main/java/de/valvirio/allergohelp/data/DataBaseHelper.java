/*
 * Provides read-only content (info pages, quiz sections and items, therapy types, doctors) from a
 * prebuilt SQLite file that ships in the app assets. On construction the helper opens the file if
 * it already exists in the app's database folder; otherwise it copies it there from the assets.
 * createDataBase also re-copies the asset when the stored schema version differs from
 * DATABASE_VERSION. All query methods read through the shared db field and return one String map
 * per row, with keys fixed per method and values taken by column position.
 */
package de.valvirio.allergohelp.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Compared with the user_version stored in the copied file; after a copy the file carries the
	 * asset's own version, so the asset must be stamped with this same number or every
	 * createDataBase call copies again.
	 */
	private static final int DATABASE_VERSION = 2;
	protected static String DB_NAME = "content.sqlite";

	protected String DB_PATH;
	protected final Context context;
	/**
	 * Handle used by every query method; it is set by openDataBase or at the end of copyDataBase
	 * and closed in close().
	 */
	protected SQLiteDatabase db;

	public DataBaseHelper(Context context) 
	{
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.context = context;

		// dbExists, copyDataBase and openDataBase all build their file path from this, the folder
		// where getReadableDatabase creates DB_NAME.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

		// This branch only opens an existing file; the version comparison happens only when
		// createDataBase is called while the file exists.
		if (dbExists()) {
			Log.d(DataBaseHelper.class.getName(), "Database already exists:" + DB_PATH + DB_NAME);
			openDataBase();
		} else {
			// Database doesn't exist. Create it ...
			Log.d(DataBaseHelper.class.getName(), "Database doesn't exist:" + DB_NAME);
			createDataBase();
		}
	}

	public void createDataBase() 
	{
		if (dbExists()) {
			// Check database version. The file is read directly, because getReadableDatabase would
			// stamp it with DATABASE_VERSION first.
			SQLiteDatabase storedDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			// Example: a stored version of 1 against DATABASE_VERSION 2 makes the check below
			// true, so the asset overwrites the local file.
			int storedVersion = storedDB.getVersion();
			storedDB.close();
			Log.d(DataBaseHelper.class.getName(), "Database version: " + storedVersion);
			if (storedVersion != DATABASE_VERSION) {
				// Database is not up to date. Copy the new version ...
				try {
					copyDataBase();
				} catch (IOException e) {
					// The IOException is only logged, so the caller continues with whatever db
					// held before.
					Log.d(DataBaseHelper.class.getName(), e.getMessage());
				}
			}
		} else {
			// Database doesn't exist. Copy it ...
			getReadableDatabase();
			// The getReadableDatabase call above makes the helper create the folder and an empty
			// file; copyDataBase then overwrites that file with the asset bytes.
			try {
				copyDataBase();
			} catch (IOException e) {
				Log.d(DataBaseHelper.class.getName(), e.getMessage());
			}
		}
	}

	/**
	 * Treats the file as present only if SQLite can open it read-write; a missing or unopenable
	 * file raises SQLiteException, which yields false. The probe handle is closed at once.
	 */
	private boolean dbExists() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DB_NAME);
		
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;
		
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
		// actually read, so the last partial 1024-byte block is copied exactly.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		
		// Reopens the freshly written file so db points at the copied content rather than at the
		// empty file.
		db = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public void openDataBase() throws SQLException {
		String myPath = DB_PATH + DB_NAME;
		db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {

		// Closes this class's own handle before the handle that SQLiteOpenHelper keeps from
		// getReadableDatabase.
		if (db != null)
			db.close();

		super.close();
	}

	/**
	 * Left empty because the tables come from the asset file, not from SQL run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Keeps rows with no client or client 'DE', in sorting order; columns 0–2 must be id, title
	 * and content.
	 */
	public List<HashMap<String, String>> getInfoData() {
		String selectQuery = "SELECT * FROM info WHERE client IS NULL OR client = '' OR client ='DE' ORDER BY sorting";
		Cursor cursor = db.rawQuery(selectQuery, null);
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		if (cursor != null && cursor.moveToFirst()) {
			int index = 0;
			do {
				// item
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(0));
				map.put("title", cursor.getString(1));
				map.put("content", cursor.getString(2));

				// index always equals the list size here, so this simply appends.
				data.add(index++, map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return data;
	}

	public List<HashMap<String, String>> getQuestions() {
		String selectQuery = "SELECT * FROM quiz_sections ORDER BY sorting ";
		Cursor cursor = db.rawQuery(selectQuery, null);
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		if (cursor != null && cursor.moveToFirst()) {
			int index = 0;
			do {
				// item
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(0));
				map.put("title", cursor.getString(1));

				data.add(index++, map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return data;
	}
	
	public List<HashMap<String, String>> getQuestionAnswerForID(int sorting) 
	{
		// The argument is matched against the section column, not sorting; e.g. 3 returns every
		// quiz_items row of section 3, ordered by its own sorting column.
		String selectQuery = "SELECT * FROM quiz_items WHERE section = " + sorting + " ORDER BY sorting";
		Cursor cursor = db.rawQuery(selectQuery, null);
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		if (cursor != null && cursor.moveToFirst()) {
			int index = 0;
			do {
				// item
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(0));
				map.put("section", cursor.getString(1));
				map.put("title", cursor.getString(2));
				map.put("correct", cursor.getString(3));
				
				data.add(index++, map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return data;
	}
	
	public List<HashMap<String, String>> getTherapyList() {
		String selectQuery = "SELECT * FROM therapy_type WHERE client IS NULL "
				+ "OR client = '' "
				+ "OR client = 'DE' ORDER BY sorting";
		Cursor cursor = db.rawQuery(selectQuery, null);
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				// item
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(0));
				map.put("title", cursor.getString(1));
				map.put("injections", cursor.getString(2));
				map.put("it_weeks", cursor.getString(3));
				map.put("it_increase", cursor.getString(4));
				map.put("it_50", cursor.getString(5));
				map.put("it_new", cursor.getString(6));
				map.put("ct_interval", cursor.getString(7));
				map.put("ct_50", cursor.getString(8));
				map.put("ct_new", cursor.getString(9));

				// All ten values are read with getString, so numeric columns reach callers as text
				// and must be parsed there.
				data.add(map);
				
			} while (cursor.moveToNext());
		}
		cursor.close();

		Log.d(DataBaseHelper.class.getName(), String.format("Found therapy_type list items: %d", data.size()));
		return data;
	}

	public List<HashMap<String, String>> getMyDocList() {
		String selectQuery = "SELECT * FROM mydoc ORDER BY lastname";
		Cursor cursor = db.rawQuery(selectQuery, null);
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		if (cursor != null && cursor.moveToFirst()) {
			int index = 0;
			do {
				// item
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(0));
				// Joins column 1 and column 3 with a space; e.g. "A" and lastname "B" give the
				// title "A B".
				map.put("title", cursor.getString(1) + " " + cursor.getString(3));
				map.put("firstname", cursor.getString(2));
				map.put("lastname", cursor.getString(3));
				map.put("department", cursor.getString(4));
				map.put("about", cursor.getString(5));
				map.put("address", cursor.getString(6));
				map.put("zip", cursor.getString(7));
				map.put("city", cursor.getString(8));
				map.put("telephone", cursor.getString(9));
				map.put("fax", cursor.getString(10));
				map.put("email", cursor.getString(11));
				map.put("www", cursor.getString(12));
				map.put("opentime", cursor.getString(13));

				data.add(index++, map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return data;
	}
}
