/*
 * Keeps one SQLite table of cached web-service responses, each row holding a URL, parameter
 * string, body and fetch timestamp text. A lazily created instance wraps an SQLiteOpenHelper
 * subclass. get() reattaches the context and opens the database on each call, and the open
 * connection lives in the public static m_db that all queries use. The table is created by
 * createTables after opening rather than in the helper's onCreate. All writes go through
 * executeStmt, which binds arguments by type and reports row IDs, affected counts or -1.
 */
package com.fenlavo.emoba.services;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.models.cache.WSCacheResponse;
import com.fenlavo.emoba.utils.EMDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles all interactions with the EM (cache) database.
 */
public class EMDatabase {

    /**
     * Read only when the constructor builds the helper, so setDatabaseName affects instances
     * created afterwards, not one whose helper already exists.
     */
    public static String DB_NAME = "em_database_name";
    private static EMDatabase instance = null;
    /**
     * Fetch times are written and parsed as text with this pattern through EMDateUtils.
     */
    public static final String dbDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private Context context;
    private static final String TAG = "EMDatabase";
    /**
     * Shared by all instances and methods; executeStmt reopens it through the helper when it is
     * null or closed.
     */
    public static SQLiteDatabase m_db;

    private EMDatabase.DBHelper dbHelper;

    /**
     * Lets open() run the CREATE statement once per instance until dropTables clears it.
     */
    boolean tablesInitialized = false;


    public EMDatabase(Context context){
        this.context = context;
        dbHelper = new DBHelper(context, DB_NAME);
    }

    /**
     * Creates the instance on first call. Every call swaps in the given context and calls open(),
     * so callers get an open database.
     */
    public static EMDatabase get(Context context){
        if(instance == null){
            instance = new EMDatabase(context);
        }
        instance.setContext(context);
        instance.open();
        return instance;
    }

    /**
     * The instance itself is kept, so a later get() reuses it and open() reopens the connection
     * through the helper.
     */
    public static void destroy(){
        if(instance != null){
            instance.setContext(null);
            instance.close();
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context){
        this.context = context;
    }

    //Open the database
    public EMDatabase open() throws SQLException {
        m_db = dbHelper.getWritableDatabase();
        if (!tablesInitialized) {
            createTables();
        }
        return this;
    }

    //Close the database
    public void close() {
        if (m_db != null) {
            m_db.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    ///////////////////////////////////////////// ==== Tables === /////////////////////////////////////////////////////
    public void dropTables() {
        dropTable(CACHE_TBL_NAME);
        // Clearing the flag makes the next open() create the table again.
        tablesInitialized = false;
    }

    public void dropTable(String table) {
        m_db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    public void createTables() {
        m_db.execSQL(CACHE_TBL_CREATE);
        tablesInitialized = true;
    }

    public void setDatabaseName(String name){
        this.DB_NAME = name;
    }

    /**
     * Passed to the helper's constructor, so a change takes effect only for helpers created later.
     */
    private static int DATABASE_VERSION = 3;

    public void setDatabaseVersion(int version){
        // versions below 3 are not supported
        if (version >= 3){
            DATABASE_VERSION = version;
        } else {
            Log.d(TAG, "version not supported");
        }
    }




    // COLUMN CONSTANTS
    public static final String CACHE_COL_RES = "Response";
    public static final String CACHE_COL_URL = "URL";
    public static final String CACHE_COL_FETCH_DT = "FetchDateTime";
    public static final String CACHE_TBL_NAME = "emws_cache";
    public static final String CACHE_COLUMN_ID = "Id";
    public static final String CACHE_COL_PARAMS = "Params";

    
    /**
     * Every column is NOT NULL. A null argument is bound as SQL NULL, so executeStmt fails and
     * returns -1.
     */
    private static final String CACHE_TBL_CREATE = "CREATE TABLE IF NOT EXISTS "
            + CACHE_TBL_NAME
            + "("
            + CACHE_COLUMN_ID
            + " INTEGER PRIMARY KEY NOT NULL,"
            + CACHE_COL_URL
            + " VARCHAR NOT NULL,"
            + CACHE_COL_RES
            + " VARCHAR NOT NULL,"
            + CACHE_COL_PARAMS
            + " VARCHAR NOT NULL,"
            + CACHE_COL_FETCH_DT
            + " VARCHAR NOT NULL"
            + ");";

    /**
     * Returns the Response and FetchDateTime of the last matching row. The loop visits every
     * match, but cacheResponseForUrl keeps one row per pair. With no match, json and dateStr stay
     * null and a WSCacheResponse is still built from them, so the returned object itself is never
     * null.
     */
    public WSCacheResponse getCachedResponseForUrl(String url, String params){
        String query = "SELECT " + CACHE_COL_RES + ", "
                + CACHE_COL_FETCH_DT
                + " FROM " + CACHE_TBL_NAME
                + " WHERE " + CACHE_COL_URL + " = ? AND " + CACHE_COL_PARAMS + " = ?";

        String json = null;
        String dateStr = null;

        // url and params are bound as arguments, so both must match the stored text exactly.
        Cursor cursor = m_db.rawQuery(query, new String[]{url, params});


        int count = cursor.getCount();
        if(count > 0){
            cursor.moveToFirst();
            do {
                json = cursor.getString(cursor.getColumnIndex(CACHE_COL_RES));
                dateStr = cursor.getString(cursor.getColumnIndex(CACHE_COL_FETCH_DT));

            }while(cursor.moveToNext());
        }

        cursor.close();

        WSCacheResponse response = new WSCacheResponse(json, getDBDateFromString(dateStr));

        return response;
    }

    /**
     * Counts rows for the URL and parameter pair first. It then updates them in place with the new
     * body and current time, or inserts a new row when none exist. Returns false when the update
     * changes no row or the insert yields -1.
     */
    public boolean cacheResponseForUrl(String url, String params, String response){
        boolean success = true;

        String selectStmtStr = "SELECT COUNT(*) AS Count FROM " + CACHE_TBL_NAME + " WHERE " + CACHE_COL_URL + " = ? AND " + CACHE_COL_PARAMS + " = ?";

        SQLiteStatement selectStmt = m_db.compileStatement(selectStmtStr);

        selectStmt.bindString(1, url);
        selectStmt.bindString(2, params);

        long result = selectStmt.simpleQueryForLong();
        selectStmt.close();

        selectStmt = null;

        if(result > 0){
            //exists, update
            String query = "UPDATE " + CACHE_TBL_NAME + " SET " + CACHE_COL_RES + " = ?, " + CACHE_COL_FETCH_DT + " = ? WHERE " + CACHE_COL_URL + " = ?" + " AND " + CACHE_COL_PARAMS + " = ?";
            Long updateResult = execUpdate(query, new Object[] {response, getDBStringFromDate(new Date()), url, params});
            // execUpdate returns the number of changed rows, or -1 on failure, so both 0 and -1
            // count as failure.
            if(updateResult <= 0){
                success = false;
            }
        }else{
            String query = "INSERT INTO " + CACHE_TBL_NAME + " ("
                    + CACHE_COL_RES + ", "
                    + CACHE_COL_URL + ", "
                    + CACHE_COL_PARAMS + ", "
                    + CACHE_COL_FETCH_DT
                    + ") "
                    + "VALUES(?,?,?,?)"
                    ;

            Long resultOfCache = execInsert(query, new Object[]{response, url, params, getDBStringFromDate(new Date())});
            // execInsert gives the new row ID, or -1 on failure.
            if(resultOfCache < 0){
                success = false;
            }
        }
        
        return success;
    }
    public void clearCacheForUrl(String url){
        String query = "DELETE FROM " + CACHE_TBL_NAME + " WHERE " + CACHE_COL_URL + " = ?";
        execDelete(query, new Object[] {url});
    }
    public void clearAllCache(){
        String query = "DELETE FROM " + CACHE_TBL_NAME;
        // An empty argument array binds nothing, so every row is deleted.
        execDelete(query, new Object[]{});
    }

    private String getDBStringFromDate(Date date){
        return EMDateUtils.formattedStringFromDate(date, dbDateFormat);
    }

    private Date getDBDateFromString(String dateString){
        return EMDateUtils.dateFromString(dateString, dbDateFormat);
    }

    /////////////////////////////////////////////// ==== General SQL Statement Execution === ///////////////////////////////////
    public enum StmtExecType {
        Insert,
        Update,
        Delete
    }

    /**
     * Each overload only fixes the statement type and passes null for a missing transaction or
     * callback before calling executeStmt.
     */
    private Long execInsert(String stmtStr, List<Object> args, SQLiteDatabase transaction) {
        return executeStmt(stmtStr, args.toArray(), StmtExecType.Insert, transaction, null);
    }

    private Long execInsert(String stmtStr, Object[] args) {
        return executeStmt(stmtStr, args, StmtExecType.Insert, null, null);
    }

    private Long execInsert(String stmtStr, Object[] args, Callback callback) {
        return executeStmt(stmtStr, args, StmtExecType.Insert, null, callback);
    }

    private Long execInsert(String stmtStr, Object[] args, SQLiteDatabase transaction) {
        return executeStmt(stmtStr, args, StmtExecType.Insert, transaction, null);
    }
    private Long execInsert(String stmtStr, Object[] args, SQLiteDatabase transaction, Callback callback) {
        return executeStmt(stmtStr, args, StmtExecType.Insert, transaction, callback);
    }
    // Updates
    private Long execUpdate(String stmtStr, List<Object> args, SQLiteDatabase transaction) {
        return executeStmt(stmtStr, args.toArray(), StmtExecType.Update, transaction, null);
    }

    private Long execUpdate(String stmtStr, Object[] args) {
        return executeStmt(stmtStr, args, StmtExecType.Update, null, null);
    }

    private Long execUpdate(String stmtStr, Object[] args, SQLiteDatabase transaction) {
        return executeStmt(stmtStr, args, StmtExecType.Update, transaction, null);
    }
    // Deletes
    private Long execDelete(String stmtStr, List<Object> args, SQLiteDatabase transaction) {
        return executeStmt(stmtStr, args.toArray(), StmtExecType.Delete, transaction, null);
    }

    private Long execDelete(String stmtStr, Object args[]) {
        return executeStmt(stmtStr, args, StmtExecType.Delete, null, null);
    }

    private Long execDelete(String stmtStr, Object[] args, SQLiteDatabase transaction) {
        return executeStmt(stmtStr, args, StmtExecType.Delete, transaction, null);
    }


    /**
     * Compiles the statement on the given transaction database, or on m_db when none is given,
     * binds args in order and runs it by type. Returns the new row ID for Insert and the affected
     * row count for Update and Delete, or -1 after any exception. The callback is invoked, with
     * null, only on that failure path. The statement is closed in every case.
     */
    private Long executeStmt(String stmtStr, Object[] args, StmtExecType type, SQLiteDatabase transaction, Callback callback){
        int affectedRows = 0;
        Long result = null;
        SQLiteStatement stmt = null;
        try {
            if (m_db == null || !m_db.isOpen()) {
                m_db = dbHelper.getWritableDatabase();
            }
            SQLiteDatabase db = transaction == null ? m_db : transaction;
            stmt = db.compileStatement(stmtStr);

            // SQLite parameters are numbered from 1, so args[0] binds to parameter 1.
            for(int i = 0; i < args.length; i++)
            {
                Object arg = args[i];

                if(arg instanceof byte[]) {
                    stmt.bindBlob(i + 1, (byte[]) arg);
                } else if (arg instanceof String) {
                    stmt.bindString(i + 1, (String) arg);
                } else if (arg == null) {
                    stmt.bindNull(i + 1);
                } else {
                    // Other values that are neither byte[] nor String are bound as text. For
                    // example, Integer 5 becomes "5".
                    stmt.bindString(i + 1, String.valueOf(arg));
                }
            }


            switch (type) {
                case Insert:
                    result = stmt.executeInsert();
                    break;
                case Update:
                    affectedRows = stmt.executeUpdateDelete();
                    // Adding 0l widens the int count to long before boxing, so 3 changed rows give
                    // 3L.
                    result = affectedRows + 0l;
                    break;
                case Delete:
                    affectedRows = stmt.executeUpdateDelete();
                    result = affectedRows + 0l;
                    break;
            }



        } catch (Exception e) {
            e.printStackTrace();
            result = -1L;
            if (callback != null) {
                callback.callback(null);
            }
        } finally {
            if(stmt != null){
                stmt.close();
            }
        }
        return result;
    }




    ///////////////////////////////////////////// ==== Connection Helper === //////////////////////////////////////////
    public static class DBHelper extends SQLiteOpenHelper {

        SQLiteDatabase db;
        public DBHelper(Context context, String dbName){
            // The helper opens the named file at the DATABASE_VERSION value current at
            // construction.
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only stores the handle; the cache table is created by EMDatabase.createTables after
            // opening.
            this.db = db;
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration happens: on a higher version the existing table and rows stay, and
            // CREATE TABLE IF NOT EXISTS leaves them unchanged.
            onCreate(db);
        }
        /**
         * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so
         * opening at a lower version keeps the data.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){

        }

        /**
         * Runs any raw query and returns two cursors. Index 0 holds the result positioned at its
         * first row, or null when there were no rows or the query failed. Index 1 holds a
         * one-column message cursor with Success or the exception message. The caller must close
         * the returned cursors.
         */
        public ArrayList<Cursor> getData(String query) {
            SQLiteDatabase database = getWritableDatabase();
            String[] columns = new String[]{"message"};
            ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
            MatrixCursor matrixCursor = new MatrixCursor(columns);
            // Both slots start as null so set(0) and set(1) work on every path.
            alc.add(null);
            alc.add(null);

            try {
                Cursor rawCursor = database.rawQuery(query, null);

                matrixCursor.addRow(new Object[]{"Success"});

                alc.set(1, matrixCursor);

                if (rawCursor != null && rawCursor.getCount() > 0) {
                    alc.set(0, rawCursor);
                    rawCursor.moveToFirst();
                }
                else
                {
                    // An empty result is closed here, since slot 0 stays null and the caller can't
                    // reach it.
                    rawCursor.close();
                }

                return alc;
            } catch (SQLException sqlEx) {
                Log.d("printing exception", sqlEx.getMessage());

                // The "" + concatenation turns a null message into the text null rather than a
                // null cell.
                matrixCursor.addRow(new Object[]{"" + sqlEx.getMessage()});
                alc.set(1, matrixCursor);
                return alc;
            } catch (Exception ex) {
                Log.d("printing exception", ex.getMessage());

                matrixCursor.addRow(new Object[]{"" + ex.getMessage()});
                alc.set(1, matrixCursor);
                return alc;
            }
        }
    }
}
