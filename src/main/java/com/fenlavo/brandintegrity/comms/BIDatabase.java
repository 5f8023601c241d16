/*
 * Keeps one SQLite file open as a process-wide singleton that stores cached response bodies keyed
 * by URL, named string properties, and a last-fetch timestamp per target day and fetch type. get()
 * builds the instance once and calls open() on every call. open() puts the writable database into
 * the static m_db and runs the CREATE TABLE statements only while tablesInitialized is false.
 * Every query method reads and writes through m_db, so get() must be called before any of them.
 * Writes check for an existing row first and then UPDATE or INSERT, and dates are stored as text
 * in the local "yyyy-MM-dd'T'HH:mm:ss" pattern through EMDateUtils.
 */
package com.fenlavo.brandintegrity.comms;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.fenlavo.brandintegrity.comms.utils.BILogger;
import com.fenlavo.brandintegrity.comms.utils.LogType;
import com.fenlavo.brandintegrity.models.CachedResponse;
import com.fenlavo.emoba.utils.EMDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BIDatabase {
    private static final String TAG = "BIDatabase";
    public static final String DATABASE_NAME = "bi_db";
    /**
     * Passed to DBHelper; raising it makes SQLiteOpenHelper run onUpgrade on an existing file
     * during the next getWritableDatabase call in open().
     */
    public static final int DATABASE_VERSION = 3;

    private static final String TABLE_NAME_MC_PROPERTY = "MCProperty";

    private static final String COLUMN_PROPERTY_NAME = "PropertyName";
    private static final String COLUMN_PROPERTY_VALUE = "PropertyValue";

    private static final String TABLE_NAME_CACHE = "mc_cache";
    private static final String COLUMN_CACHE_ID = "id";
    private static final String COLUMN_CACHE_RES = "Response";
    private static final String COLUMN_CACHE_URL = "URL";
    private static final String COLUMN_CACHE_UPDATE_DATE = "LastFetched";

    private Context context;	
    private DBHelper dbHelper;
    /**
     * Static, so every BIDatabase object shares the same handle; it is only assigned in open().
     */
    private static SQLiteDatabase m_db;
    private static BIDatabase instance;
    /**
     * Guards createTables: the CREATE statements run only while this is false, and clearDB and
     * clearCachedData set it back to false.
     */
    private boolean tablesInitialized = false;
    private boolean isFetchingUnsyncedSleepData = false;

	// Helper data
    private double maxSleepGapMinutes = 30;
    private float maxSleepGapSeconds = 3600;
    private int secondsInDay = 60 * 60 * 24;
    private Integer deletedValue = 1;
    private String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

    public BIDatabase(Context context)
    {
        this.context = context;
        dbHelper = new DBHelper(context, DATABASE_NAME);
    }

    /**
     * getWritableDatabase hands back the helper's open database, or reopens it after close(), so
     * calling this on every get() is how a closed handle comes back.
     */
    private BIDatabase open() throws SQLException
    {
        m_db = dbHelper.getWritableDatabase();
        createTables(m_db);
        return this;
    }
	
    public void close()
    {
        if(m_db != null) {
            m_db.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
    /**
     * The parameter hides the class constant, so the file deleted is the one named by the
     * argument.
     */
    public void clearDB(String DATABASE_NAME) {
        close();
        context.deleteDatabase(DATABASE_NAME);
        // Resetting the flag and the singleton makes the next get() build a fresh helper and
        // recreate the tables in the new file.
        tablesInitialized = false;
        instance = null;
    }
    /**
     * No rows are removed; this only makes the next open() run the CREATE TABLE IF NOT EXISTS
     * statements again.
     */
    public void clearCachedData() {
        tablesInitialized = false;
    }

    // MARK: - General SQL commands
	
	public static BIDatabase get(Context context) 
	{
		// The Context of the first call is kept for the life of the singleton; later contexts are
		// ignored.
		if(instance == null) {
			instance = new BIDatabase(context);			
		}
		// Runs even when the instance already exists, so a get() after close() or clearCachedData
		// reopens the file or recreates missing tables.
		instance.open();
		return instance;
	}
	
	// MARK: - Debugging
    private void logDatabaseActivity(boolean isLog, String msg, boolean debugOverride) {
        // Nothing is logged unless the Database log type is enabled or the caller forces it with
        // debugOverride.
        if (LogType.Database.enabled() || debugOverride) {
            BILogger.getInstance().addLog(LogType.Database, TAG, isLog, msg);
        }
    }
	
	private void logDatabaseActivity(String msg) {
        logDatabaseActivity(true, msg, false);
	}
	
	private void printDatabaseActivity(String msg) {
        logDatabaseActivity(false, msg, false);
	}
    private void printDatabaseActivity(String msg, boolean debugOverride) {
        logDatabaseActivity(false, msg, debugOverride);
    }

    // MARK: DB update
    private void createTables(SQLiteDatabase db) {
        createTables(db, false);
    }

	/**
	 * force bypasses the flag; since every statement uses IF NOT EXISTS, rerunning it never
	 * touches existing tables or rows.
	 */
	private void createTables(SQLiteDatabase db, boolean force)
	{
        if (!tablesInitialized || force) {
            // MCCache Table = mc_cache
            m_db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CACHE +
                    "(id INTEGER PRIMARY KEY NOT NULL," +
                    "URL VARCHAR NOT NULL," +
                    "Response VARCHAR NOT NULL," +
                    "LastFetched TEXT" +
                    ");");

            // MCProperty Table = MCProperty
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_MC_PROPERTY +
                    "(id INTEGER PRIMARY KEY NOT NULL, " +
                    COLUMN_PROPERTY_NAME + " TEXT NOT NULL, " +
                    COLUMN_PROPERTY_VALUE + " TEXT" +
                    ");");

            // MCDataFetched Table = the last fetch date per target date and fetch type
            db.execSQL("CREATE TABLE IF NOT EXISTS MCDataFetched" +
                    "(id INTEGER PRIMARY KEY NOT NULL, " +
                    "TargetDate TEXT NOT NULL, " +
                    "FetchType TEXT NOT NULL, " +
                    "LastFetched TEXT" +
                    ");");
            // Set only after all three statements succeed, so if one throws the next open() tries
            // them all again.
            tablesInitialized = true;
        }
	}

    private void dropTable(String table)
    {
        // The table name is joined into the SQL text as given, because identifiers cannot be bound
        // as parameters.
        m_db.execSQL("DROP TABLE IF EXISTS " + table);
    }


    /**
     * Update the last fetch date
     * @param targetDate The target date
     * @param fetchType The fetch type
     * @return Indicator of success
     */
    public boolean updateLastFetched(Date targetDate, FetchType fetchType) {
        // Looks up the existing row through getLastFetched to choose between UPDATE and INSERT.
        // For example, a first call for a given day and Data inserts a row with TargetDate set to
        // that day's string, FetchType "1" and LastFetched set to now. A second call for the same
        // day updates that row's LastFetched.
        boolean success = true;
        String updateDate = getDBUpdateDateString();
        String weekDateString = getDBDateStringFromDate(EMDateUtils.getDateNoTime(targetDate));

        printDatabaseActivity("updateLastFetched: weekDateString " + weekDateString + " updateDate: " + updateDate + " type: " + fetchType);
        // Null here means no stored date was read for this day and type, which selects the INSERT
        // branch.
        Date lastUpdateDate = getLastFetched(targetDate, fetchType);
        SQLiteStatement stmt;
        if (lastUpdateDate != null) {
            Timber.d( "updateLastFetched: UPDATE date: " + targetDate + ", type: " + fetchType);
            stmt = m_db.compileStatement("UPDATE MCDataFetched SET LastFetched = ? WHERE TargetDate = ? AND FetchType = ?");
            stmt.bindString(1, updateDate);
            stmt.bindString(2, weekDateString);
            // FetchType is stored as the decimal text of rawValue, so Data is stored as "1";
            // lookups must convert the same way to match.
            stmt.bindString(3, String.valueOf(fetchType.rawValue));
            int affectedRows = stmt.executeUpdateDelete();
            // Counts as success only if at least one row changed.
            success = affectedRows <= 0 ? false : true;
            stmt.close();
        } else {
            Timber.d( "updateLastFetched: INSERT date: " + targetDate + ", type: " + fetchType);
            stmt = m_db.compileStatement("INSERT INTO MCDataFetched (LastFetched, TargetDate, FetchType) VALUES (?,?,?)");
            stmt.bindString(1, updateDate);
            stmt.bindString(2, weekDateString);
            stmt.bindString(3, String.valueOf(fetchType.rawValue));
            long newId = stmt.executeInsert();
            // executeInsert returns -1 when the row could not be inserted.
            success = newId < 0 ? false : true;
            stmt.close();
        }
        return success;
    }

    /**
     * Each constant carries the number stored in the FetchType column.
     */
    public enum FetchType {
        Data(1);

        public int rawValue;

        FetchType(int vale) {
            this.rawValue = vale;
        }
    }

    /**
     * Returns null when no row matches. If several rows match, the loop keeps overwriting
     * lockDate, so the date from the last row in cursor order is returned.
     */
    public Date getLastFetched(Date targetDate, FetchType fetchType) {
        Date lockDate = null;

        String weekDateString = getDBDateStringFromDate(EMDateUtils.getDateNoTime(targetDate));
        Cursor cursor = m_db.rawQuery("SELECT LastFetched FROM MCDataFetched WHERE TargetDate = ? AND FetchType = ?", new String[]{weekDateString, String.valueOf(fetchType.rawValue)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do {
                String lastUpdateDateStr = cursor.getString(cursor.getColumnIndex("LastFetched"));
                lockDate = getDateFromDBDateString(lastUpdateDateStr);
                printDatabaseActivity("getAllUpdateDatesForSleepDataCache: lastFetchedDate: " + lockDate + " weekDateString: " + weekDateString);
            } while (cursor.moveToNext());
        }
        cursor.close();

        Timber.d( "getLastFetched: lastFetchedDate: " + lockDate + " weekDateString: " + weekDateString + " type: " + fetchType);
        return lockDate;
    }
    // MARK: - Cache
    public CachedResponse getCachedResponseForUrl(String url) {
        // Returns null on a miss; only the first matching row is read when there are several.
        CachedResponse cachedResponse = null;
        String DBvalue = null;
        String lastUpdateDateStr = null;
        Cursor cursor = m_db.rawQuery("SELECT Response, LastFetched FROM mc_cache WHERE URL = ?", new String[]{url});
        try {
            int count = cursor.getCount();
            if (cursor.moveToFirst()) {
                DBvalue = cursor.getString(cursor.getColumnIndex(COLUMN_CACHE_RES));
                lastUpdateDateStr = cursor.getString(cursor.getColumnIndex(COLUMN_CACHE_UPDATE_DATE));
                cachedResponse = new CachedResponse(DBvalue, url, lastUpdateDateStr);
                logDatabaseActivity("DB value: " + DBvalue + ", lastUpdated: " + lastUpdateDateStr);
            }
        } catch (SQLiteDoneException ex) {
            ex.printStackTrace();
            logDatabaseActivity("exception: " + ex);
        } finally {
            cursor.close();
        }

        return cachedResponse;
    }

    public boolean cacheResponseForUrl(String url, String responseData) {
        Timber.d("cacheResponseForUrl: " + responseData + " URL: " + url);

        SQLiteStatement stmt;
        String date = getDBUpdateDateString();

        // The schema puts no unique constraint on URL, so this count is what keeps writes through
        // this method to one row per URL.
        stmt = m_db.compileStatement("SELECT COUNT(*) AS Count FROM mc_cache WHERE URL = ?");
        stmt.bindString(1, url);
        long count = stmt.simpleQueryForLong();
        stmt.close();
        if(count > 0){
            stmt = m_db.compileStatement("UPDATE mc_cache SET Response = ?, LastFetched = ? WHERE URL = ?");
            stmt.bindString(1, responseData);
            stmt.bindString(2, date);
            stmt.bindString(3, url);
            int affectedRows = stmt.executeUpdateDelete();
            stmt.close();
            return affectedRows > 0 ? true : false;
        }
        else{
            stmt = m_db.compileStatement("INSERT INTO mc_cache (Response, URL, LastFetched) VALUES(?,?,?)");
            // Parameters are bound by index, so the order of the bind calls does not matter: 1 is
            // Response, 2 is URL, 3 is LastFetched, matching the column list.
            stmt.bindString(2, url);
            stmt.bindString(1, responseData);
            stmt.bindString(3, date);
            long id = stmt.executeInsert();
            stmt.close();
            return id < 0?false:true;
        }
    }

    // MARK: - Properties
    public boolean savePropertyWithValue(String name, String value) {
        // Same count-then-UPDATE-or-INSERT pattern as the URL cache. value must not be null,
        // because SQLiteStatement.bindString rejects null arguments with an
        // IllegalArgumentException.
        boolean success = false;
        printDatabaseActivity("Save Property with value: " + name + ":" + value);

        SQLiteStatement stmt;
        stmt = m_db.compileStatement("SELECT COUNT(*) AS Count FROM MCProperty WHERE PropertyName = ?");
        stmt.bindString(1, name);
        long count = stmt.simpleQueryForLong();
        stmt.close();
        if(count > 0){
            stmt = m_db.compileStatement("UPDATE MCProperty SET PropertyValue = ? WHERE PropertyName = ?");
            stmt.bindString(1, value);
            stmt.bindString(2, name);
            int affectedRows = stmt.executeUpdateDelete();
            stmt.close();
            success = affectedRows <= 0 ? false : true;
        }
        else{
            stmt = m_db.compileStatement("INSERT INTO MCProperty (PropertyValue, PropertyName) VALUES(?,?)");
            stmt.bindString(1, value);
            stmt.bindString(2, name);
            long id = stmt.executeInsert();
            stmt.close();
            success = id < 0 ? false : true;
        }
        return success;
    }

    public String getPropertyValue(String name) {
        printDatabaseActivity("Get Property value for: " + name);
        // Returns "" when no property with this name exists, and null when the row exists but its
        // value column is NULL.
        String property = "";

        Cursor cursor = m_db.rawQuery("SELECT PropertyValue FROM MCProperty WHERE PropertyName = ?", new String[]{name});
        try {
            if (cursor.moveToFirst()) {
                property = cursor.getString(cursor.getColumnIndex(COLUMN_PROPERTY_VALUE));
                printDatabaseActivity("DB property value: " + property);
            }
        } catch (SQLiteDoneException ex) {
            ex.printStackTrace();
            printDatabaseActivity("exception: " + ex);
        } finally {
            cursor.close();
        }
        printDatabaseActivity("Property value: " + property);
        return property;
    }

    public boolean removeProperty(String name) {
        printDatabaseActivity("Remove Property: " + name);
        boolean success = false;
        SQLiteStatement stmt = m_db.compileStatement("DELETE FROM MCProperty WHERE PropertyName = ?");
        stmt.bindString(1, name);
        int affectedRows = stmt.executeUpdateDelete();
        stmt.close();
        // False when no property had this name.
        success = affectedRows > 0;
        return success;
    }

    // MARK: Clear the cache
    public void clearCache() {
        // Empties the property table by dropping it and recreating it with the same schema
        // createTables uses; mc_cache and MCDataFetched keep their rows.
        m_db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MC_PROPERTY);
        m_db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_MC_PROPERTY + " (id INTEGER PRIMARY KEY NOT NULL, " + COLUMN_PROPERTY_NAME + " TEXT NOT NULL, " + COLUMN_PROPERTY_VALUE + " TEXT);");
    }

	/**
	 * Turns each row into a JSONObject keyed by column name. Integers are read with getInt and
	 * floats with getFloat, and NULL columns fall through the switch, so their keys are left out.
	 * A null or empty cursor yields an empty list.
	 */
	private List<JSONObject> convertCursor(Cursor cursor) {		
		
		List<JSONObject> results = new ArrayList<>();
        JSONObject row;
		if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do
                    {
                        row = new JSONObject();
                        for(int i=0; i<cursor.getColumnCount(); i++)
                        {
                            switch(cursor.getType(i))
                            {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    row.put(cursor.getColumnName(i), cursor.getInt(i));
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    row.put(cursor.getColumnName(i), cursor.getBlob(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row.put(cursor.getColumnName(i), cursor.getFloat(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    row.put(cursor.getColumnName(i), cursor.getString(i));
                                    break;
                            }
                        }
                        results.add(row);
                    } while(cursor.moveToNext());
                }
                // The cursor is closed here once every row has been read, so callers must not use
                // it afterwards.
                cursor.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }
	    }
    
		return results;
	}

    /**
     *
     * @param countCursor Count cursor
     * @return The count
     */
    public int convertCursorCount(Cursor countCursor) {
        // Reads the "count" column, or "cnt" if there is no "count", from every row, so the last
        // row's value is the result. Returns 0 when the cursor is null or empty, or when it has
        // neither column. The cursor is always closed when it is non-null.
        int count = 0;
        if(countCursor != null && countCursor.moveToFirst()) {
            do
            {
                if (countCursor.getColumnIndex("count") != -1) {
                    count = countCursor.getInt(countCursor.getColumnIndexOrThrow("count"));
                } else if (countCursor.getColumnIndex("cnt") != -1) {
                    count = countCursor.getInt(countCursor.getColumnIndexOrThrow("cnt"));
                }
            } while(countCursor.moveToNext());
        }
        if(countCursor != null) {
            countCursor.close();
        }
        return count;
    }

    // MARK: - Helper methods

    private String getDBUpdateDateString() {
        // The current time in the same pattern used for stored dates, so stored timestamps parse
        // back through getDateFromDBDateString.
        Date date = new Date();
        return EMDateUtils.formattedStringFromDate(date, dateFormat);
    }

    private String getDBDateStringFromDate(Date date) {
        return EMDateUtils.formattedStringFromDate(date, dateFormat);
    }

    private Date getDateFromDBDateString(String dateString) {
        return EMDateUtils.dateFromString(dateString, dateFormat);
    }

    private Long getUpdateDateIndex(Date date) {
        // Drops the seconds before EMDateUtils turns the date into an index counted from the
        // epoch.
        return EMDateUtils.getIndexFromEpoch(EMDateUtils.getDateNoSeconds(date));
    }

    private Long getCurrUpdateDateIndex() {
        return getUpdateDateIndex(new Date());
    }

    /**
     * Maps a minute within the hour to its quarter: 14 gives 0, 15 gives 1, 44 gives 2, and 45 or
     * anything above gives 3. Negative values give 0.
     */
    private int getQuarterFromInt(int minutes) {
        if (minutes < 15) {
            return 0;
        } else if (minutes < 30) {
            return 1;
        } else if (minutes < 45) {
            return 2;
        } else {
            return 3;
        }
    }

	// MARK: - Static DB Helper
    public static class DBHelper extends SQLiteOpenHelper{
        /**
         * Set only by onCreate, and used nowhere else in this class.
         */
        SQLiteDatabase db;

        DBHelper(Context context, String DATABASE_NAME)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        /**
         * Creates no tables; they are created by BIDatabase.createTables after open() obtains the
         * database.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            this.db = db;
        }
        /**
         * Only mc_cache is dropped; MCProperty and MCDataFetched keep their rows across a version
         * change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS mc_cache");
            onCreate(db);
        }
        /**
         * Overriding this replaces SQLiteOpenHelper's default downgrade handling, which throws;
         * here the file opens at the lower version with mc_cache removed.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
            db.execSQL("DROP TABLE IF EXISTS mc_cache");
        }
        /**
         * Runs any SQL text and returns two cursors. Index 0 holds the result, moved to its first
         * row, or null when nothing came back; the caller must close it. Index 1 is a one-column
         * cursor holding "Success" or the exception message.
         */
        public ArrayList<Cursor> getData(String query){
            //get writable database
            SQLiteDatabase sqlDB = this.getWritableDatabase();
            String[] columns = new String[] { "mesage" };
            //an array list of cursor to save two cursors one has results from the query
            //other cursor stores error message if any errors are triggered
            ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
            MatrixCursor matrixCursor= new MatrixCursor(columns);
            // Both slots are filled with null first so set(0) and set(1) are valid indexes on the
            // new list.
            alc.add(null);
            alc.add(null);


            try{
                //execute the query results will be save in Cursor c
                Cursor c = sqlDB.rawQuery(query, null);


                //add value to matrixCursor
                matrixCursor.addRow(new Object[] { "Success" });

                alc.set(1,matrixCursor);
                // A result with no rows is closed here and slot 0 stays null.
                if (null != c && c.getCount() > 0) {


                    alc.set(0,c);
                    c.moveToFirst();

                    return alc ;
                }
                if (c != null) {
                    c.close();
                }
                return alc;
            } catch(SQLException sqlEx){
                Log.d("printing exception", sqlEx.getMessage());
                //if any exceptions are triggered save the error message to cursor an return the arraylist
                matrixCursor.addRow(new Object[] { ""+sqlEx.getMessage() });
                alc.set(1,matrixCursor);
                return alc;
            } catch(Exception ex){

                Log.d("printing exception", ex.getMessage());

                //if any exceptions are triggered save the error message to cursor an return the arraylist
                matrixCursor.addRow(new Object[] { ""+ex.getMessage() });
                alc.set(1,matrixCursor);
                return alc;
            }


        }
    }
}
