/*
 * Stores the user's own therapies and their appointment dates in a local SQLite file that the app
 * creates itself. The constructor opens the file if SQLite can open it, or else lets
 * SQLiteOpenHelper create it, which runs onCreate to build both tables. Reads join each therapy
 * row with its dates by therapyId, and date timestamps are kept as epoch milliseconds. saveTherapy
 * either inserts a new therapy with its dates or replaces all stored dates of an existing one, so
 * callers pass the full date list each time. Every query and write uses the db field opened in the
 * constructor.
 */
package de.valvirio.allergohelp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InternalDataBaseHelper extends SQLiteOpenHelper {
	
	/**
	 * The table names are shared by onCreate and every query, so renaming one here changes both
	 * the schema of new files and the SQL run against existing ones.
	 */
	protected static String TBL_THERAPY = "therapie";
	protected static String TBL_DATES = "termine";
	protected static String DB_NAME = "data.sqlite";
	/**
	 * onUpgrade is empty, so raising this number would not alter tables in files that already
	 * exist.
	 */
	protected static final int DATABASE_VERSION = 1;
	protected String DB_PATH;
    /**
     * Separate handle from the one SQLiteOpenHelper holds; all reads and writes below go through
     * it.
     */
    protected SQLiteDatabase db;
    

    public InternalDataBaseHelper(Context context) {

        super(context, DB_NAME, null, DATABASE_VERSION);
        // The folder where getWritableDatabase creates DB_NAME.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

        if (dbExists()) {
          Log.d(InternalDataBaseHelper.class.getName(), "Database already exists:" + DB_PATH + DB_NAME);
          open();
        } else {
          // Database doesn't exist. Create it ...
          Log.d(InternalDataBaseHelper.class.getName(), "Database doesn't exist:" + DB_NAME);
          
          // Creates the file and runs onCreate; the next line then opens a second read-write
          // handle into db.
          getWritableDatabase();
          db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    /**
     * Returns false if SQLite cannot open the path read-write; the probe handle is closed before
     * returning.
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

    public void open() throws SQLException 
    {
        db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Releases both the helper's own handle and the separately opened db.
     */
    @Override
    public synchronized void close() 
    {
        super.close();
        if (db != null) db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	Log.d(InternalDataBaseHelper.class.getName(), "Create tables");
    	// Column order here fixes the positions that getTherapy and getTherapies read by index, 0
    	// through 11 for therapies and 0 through 6 for dates.
    	db.execSQL(String.format("CREATE TABLE %s (id INTEGER NOT NULL PRIMARY KEY, " +
    			"title TEXT, type SMALLINT, injections SMALLINT, " +
    			"it_weeks SMALLINT, it_increase SMALLINT, it_50 SMALLINT, it_new SMALLINT, " +
    			"ct_interval SMALLINT, ct_50 SMALLINT, ct_new SMALLINT, isExported TINYINT DEFAULT 0)", TBL_THERAPY));
    	
    	db.execSQL(String.format("CREATE TABLE %s (id INTEGER NOT NULL PRIMARY KEY, " +
    			"therapyId SMALLINT, eventId BIGINT, date TIMESTAMP, isDone TINYINT, part SMALLINT, isSeasonStart TINYINT)", TBL_DATES));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Returns the therapy with an ID
    public Therapy getTherapy(int tId)
    {
    	Therapy therapy = null;
    	
    	// Runs two queries, the therapy row and then its dates; returns null when no row has this
    	// id.
    	String selectQuery = String.format("SELECT * FROM %s WHERE id =%d", TBL_THERAPY, tId);
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor != null && cursor.moveToFirst()) 
        {
    		int therapyId = cursor.getInt(0);
    		String title = cursor.getString(1);
    		int type = cursor.getInt(2);
    		int injections = cursor.getInt(3);
    		int itWeeks = cursor.getInt(4);
    		int itIncrease = cursor.getInt(5);
    		int it50 = cursor.getInt(6);
    		int itNew = cursor.getInt(7);
    		int ctInterval = cursor.getInt(8);
    		int ct50 = cursor.getInt(9);
    		int ctNew = cursor.getInt(10);
    		// Flags stored as 0 or 1 are turned back into booleans by testing for a value above
    		// zero.
    		boolean isExported = (cursor.getInt(11) > 0);
    		
    		// Events ...
    		String selectSubQuery = String.format("SELECT * FROM %s WHERE therapyId = %d", TBL_DATES, therapyId);
    		Cursor subCursor = db.rawQuery(selectSubQuery, null);
    		List<TherapyDate> dates = new ArrayList<TherapyDate>();
    		
    		if (subCursor != null && subCursor.moveToFirst())
    		{
    			do
    			{
    				int dbId = subCursor.getInt(0);
    				// Column 1 (therapyId) is skipped, since it equals the therapy already read.
    				long eventId = subCursor.getLong(2);
    				// The date column holds epoch milliseconds, e.g. 86400000 becomes one day
    				// after 1970-01-01 UTC.
    				long tstamp = subCursor.getLong(3);
    				Date date = new Date(tstamp);
    				boolean isDone = (subCursor.getInt(4) > 0);
    				TherapyDate therapyDate = new TherapyDate(dbId, eventId, date, isDone);
    				therapyDate.part = subCursor.getInt(5);
    				therapyDate.isSeasonStart = (subCursor.getInt(6) > 0);
    				dates.add(therapyDate);
    			} while(subCursor.moveToNext());
    		}
    		subCursor.close();
    		
    		therapy = new Therapy(therapyId, title, type, injections, itWeeks, itIncrease, it50, itNew, ctInterval, ct50, ctNew, dates, isExported);
        }
        cursor.close();
        
        return therapy;
    }
    
    // Returns all therapies
    public List<Therapy> getTherapies()
    {
    	// Runs one extra date query per therapy row, so N therapies cost N + 1 queries; returns an
    	// empty list when the table is empty.
    	String selectQuery = String.format("SELECT * FROM %s", TBL_THERAPY);
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<Therapy> data = new ArrayList<Therapy>();
        
        if (cursor != null && cursor.moveToFirst()) 
        {
            do 
            {
            	// Therapy ...
            	int therapyId = cursor.getInt(0);
        		String title = cursor.getString(1);
        		int type = cursor.getInt(2);
        		int injections = cursor.getInt(3);
        		int itWeeks = cursor.getInt(4);
        		int itIncrease = cursor.getInt(5);
        		int it50 = cursor.getInt(6);
        		int itNew = cursor.getInt(7);
        		int ctInterval = cursor.getInt(8);
        		int ct50 = cursor.getInt(9);
        		int ctNew = cursor.getInt(10);
        		boolean isExported = (cursor.getInt(11) > 0);
        		
        		// Events ...
        		String selectSubQuery = String.format("SELECT * FROM %s WHERE therapyId = %d", TBL_DATES, therapyId);
        		Cursor subCursor = db.rawQuery(selectSubQuery, null);
        		List<TherapyDate> dates = new ArrayList<TherapyDate>();
        		
        		if (subCursor != null && subCursor.moveToFirst())
        		{
        			do
        			{
        				int dbId = subCursor.getInt(0);
        				long eventId = subCursor.getLong(2);
        				long tstamp = subCursor.getLong(3);
        				Date date = new Date(tstamp);
        				boolean isDone = (subCursor.getInt(4) > 0);
        				TherapyDate therapyDate = new TherapyDate(dbId, eventId, date, isDone);
        				therapyDate.part = subCursor.getInt(5);
        				therapyDate.isSeasonStart = (subCursor.getInt(6) > 0);
        				dates.add(therapyDate);
        			} while(subCursor.moveToNext());
        		}
        		subCursor.close();
        		
        		Therapy therapy = new Therapy(therapyId, title, type, injections, itWeeks, itIncrease, it50, itNew, ctInterval, ct50, ctNew, dates, isExported);
        		data.add(therapy);
            }while(cursor.moveToNext());
        }
        cursor.close();
    	
    	return data;
    }
    
    /* Saves or inserts a therapy to the DB */
    public void saveTherapy(Therapy therapy)
    {
    	// A null therapy writes nothing.
    	if (therapy != null) {
    		int dbId = therapy.getDbId();
    		String title = therapy.getTitle();
    		int type = therapy.getType();
    		int injections = therapy.getInjections();
    		int itWeeks = therapy.getItWeeks();
    		int itIncrease = therapy.getItIncrease();
    		int it50 = therapy.getIt50();
    		int itNew = therapy.getItNew();
    		int ctInterval = therapy.getCtInterval();
    		int ct50 = therapy.getCt50();
    		int ctNew = therapy.getCtNew();
    		boolean isExported = therapy.isExported();
    		
    		// A positive dbId marks a stored therapy; zero or negative means it has not been saved
    		// yet.
    		if (dbId > 0) // Update the therapy
    		{
    			Log.d(InternalDataBaseHelper.class.getName(), "Update therapy in db");
    			// delete the therapy dates
    			String whereDel = "therapyId=" + dbId;
    			// Dates are deleted before the update and re-inserted afterwards, so the stored
    			// list ends up exactly matching the therapy's current dates, with new row ids.
    			db.delete(TBL_DATES, whereDel, null);
    			
    			// Update the therapy ...
    			String strWhere = "id=" + dbId;
    			ContentValues updateValues = new ContentValues();
    			updateValues.put("title", title);
    			updateValues.put("type", type);
    			updateValues.put("injections", injections);
    			updateValues.put("it_weeks", itWeeks);
    			updateValues.put("it_increase", itIncrease);
    			updateValues.put("it_50", it50);
    			updateValues.put("it_new", itNew);
    			updateValues.put("ct_interval", ctInterval);
    			updateValues.put("ct_50", ct50);
    			updateValues.put("ct_new", ctNew);
    			// isExported is written only on update; an insert leaves the column at its default
    			// of 0.
    			updateValues.put("isExported", isExported);
    			db.update(TBL_THERAPY, updateValues, strWhere, null);
    			
    			// Add new therapy dates
    			Log.d(InternalDataBaseHelper.class.getName(), "Update therapy dates in db");
    			for (int i = 0; i < therapy.dateCount(); i++)
    			{
    				TherapyDate therapyDate = therapy.getDateWithIndex(i);
    				insertTherapyDate(therapyDate, dbId);
    			}
    		} 
    		else // Insert the therapy
    		{
    			Log.d(InternalDataBaseHelper.class.getName(), "Insert therapy into db");
    			ContentValues initialValues = new ContentValues();
    			initialValues.put("title", title);
    			initialValues.put("type", type);
    			initialValues.put("injections", injections);
    			initialValues.put("it_weeks", itWeeks);
    			initialValues.put("it_increase", itIncrease);
    			initialValues.put("it_50", it50);
    			initialValues.put("it_new", itNew);
    			initialValues.put("ct_interval", ctInterval);
    			initialValues.put("ct_50", ct50);
    			initialValues.put("ct_new", ctNew);
    			db.insert(TBL_THERAPY, null, initialValues);
    			
    			// get the last inserted ID
            	String selectQuery = String.format("SELECT MAX(id) AS maxId FROM %s", TBL_THERAPY);
                // The new therapy's id is taken as the highest id in the table and is used as
                // therapyId for the dates below.
                Cursor cursor = db.rawQuery(selectQuery, null);
                // Stays 0 if the query returns no row, so dates would then be linked to therapyId
                // 0.
                int therapyId = 0;
                
                if (cursor != null && cursor.moveToFirst()) {
                	therapyId = cursor.getInt(0);
                }
                cursor.close();
                
                // Add the therapy dates
                Log.d(InternalDataBaseHelper.class.getName(), "Insert therapy dates into db");
                for (int i = 0; i < therapy.dateCount(); i++)
        		{
        			TherapyDate therapyDate = therapy.getDateWithIndex(i);
        			insertTherapyDate(therapyDate, therapyId);
        		}
    		}
    	}
    }
    
    // Insert a therapy date for the given therapy
	public void insertTherapyDate(TherapyDate therapyDate, int therapyId)
	{
		Log.d(InternalDataBaseHelper.class.getName(), String.format("%s", therapyDate.getDate()));
		ContentValues initialValues = new ContentValues();
		initialValues.put("therapyId", therapyId);
		initialValues.put("eventId", therapyDate.eventId);
		// Stored as a decimal string; the TIMESTAMP column has numeric affinity, so SQLite
		// converts it to an integer, and getLong reads it back.
		initialValues.put("date", "" + therapyDate.getDate().getTime());
		// Boolean values are stored as 1 or 0, which is the form the readers test with > 0.
		initialValues.put("isDone", therapyDate.isDone());
		initialValues.put("part", therapyDate.part);
		initialValues.put("isSeasonStart", therapyDate.isSeasonStart);
		db.insert(TBL_DATES, null, initialValues);
	}
	
	public void updateTherapyDate(TherapyDate therapyDate)
	{
		ContentValues updateValues = new ContentValues();
		updateValues.put("eventId", therapyDate.getEventId());
		updateValues.put("date", "" + therapyDate.getDate().getTime());
		updateValues.put("isDone", therapyDate.isDone());
		updateValues.put("part", therapyDate.part);
		updateValues.put("isSeasonStart", therapyDate.isSeasonStart);
		
		// Matches the date row by its own id; the therapyId link is left unchanged.
		String strWhere = "id=" + therapyDate.getDbId();
		db.update(TBL_DATES, updateValues, strWhere, null);
	}
	
	/* Delete a therapy and all of the dates */
	public void deleteTherapy(int dbId)
	{
		// Removes the therapy row and then every date row linked to it; an id with no matching
		// rows deletes nothing.
		String where = "id=" + dbId;
		db.delete(TBL_THERAPY, where, null);
		where = "therapyId=" + dbId;
		db.delete(TBL_DATES, where, null);
	}
}
