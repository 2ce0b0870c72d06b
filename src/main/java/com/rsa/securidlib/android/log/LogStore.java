package com.rsa.securidlib.android.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.rsa.securidlib.android.logging.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Performs database access with help of the AuditLogDbHelper helper.
 */
public class LogStore {

    /**
     * Every LogStore uses the same helper and therefore the same database.
     */
    private AuditLogDbHelper dbHelper;

    /**
     * Constructor.
     */
    public LogStore(Context context) {
        this.dbHelper = AuditLogDbHelper.getInstance(context);
    }

    private List selectOldestIds(SQLiteDatabase db, int limit) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Rows with equal CREATED_ON millis come back in no defined order among themselves.
        sqlBuilder.append("SELECT ").append(LogColumn.ID.getColumnName()).append(" FROM ").append("logs");
        sqlBuilder.append(" ORDER BY ").append(LogColumn.CREATED_ON.getColumnName()).append(" LIMIT ").append(limit);

        Cursor cursor = null;
        List idList = new ArrayList();
        try {
            cursor = db.rawQuery(sqlBuilder.toString(), null);
            cursor.moveToFirst();

            // Returns null rather than an empty list; deleteIds treats both as nothing to delete.
            if (cursor.getCount() == 0) {
                return null;
            } else {
                do {
                    // IDs are kept as strings so they can be bound directly as whereArgs.
                    idList.add(cursor.getString(0));
                    AppLogger.getLogger().setTagSuffix("-audit");
                    AppLogger.getLogger().log("delete log - " + cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return idList;
    }

    private int deleteIds(SQLiteDatabase db, List idList) {
        if (idList == null || idList.size() == 0) {
            return 0;
        }

        StringBuilder whereClause = new StringBuilder();
        // Three ids give "_ID in (?,?,?)"; the values are bound, not written into the SQL.
        whereClause.append(LogColumn.ID.getColumnName()).append(" in (").append(placeholders(idList.size())).append(")");
        String[] whereArgs = new String[idList.size()];

        // whereArgs has the list's size, so toArray fills it in place.
        return db.delete("logs", whereClause.toString(), (String[]) idList.toArray(whereArgs));
    }

    private String placeholders(int len) {
        // deleteIds returns before calling this for an empty list.
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // Capacity is exact: len marks plus len - 1 commas, so 3 gives "?,?,?" of length 5.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Return a writable SQLiteDatabase. Remember to close it after use.
     */
    public final SQLiteDatabase getWritableDatabase() {
        return this.dbHelper.getWritableDatabase();
    }

    /**
     * Handy method to close a cursor. Does nothing if cursor is null.
     */
    public final void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Close the database. Does nothing if database is null.
     */
    public final void closeDatabase(SQLiteDatabase db) {
        if (db != null) {
            // Callers must not use db after this; every public path here closes it after one
            // operation.
            db.close();
        }
    }

    /**
     * @return the total # of audit logs.
     */
    public final int countLogs(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            // count(*) always yields exactly one row, so moveToFirst always lands on it.
            cursor = db.rawQuery("SELECT count(*)  from " + "logs", null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Deletes logs from oldest to newest.
     * 
     * @param count the # of logs to delete
     * @return the # of rows deleted
     */
    public final int deleteOldest(SQLiteDatabase db, int count) {
        return deleteIds(db, selectOldestIds(db, count));
    }

    /**
     * Query the log table based on the passed in params. Sorts by creation time when no sort order is given.
     */
    public final Cursor queryLogs(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables("logs");

        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = LogColumn.CREATED_ON.getColumnName();
        }

        return queryBuilder.query(db, projectionIn, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Return a readable SQLiteDatabase. Remember to close it after use.
     */
    public final SQLiteDatabase getReadableDatabase() {
        return this.dbHelper.getReadableDatabase();
    }

    /**
     * Convert the cursor to an object.
     */
    public final AuditLogEntry cursorToEntry(Cursor cursor) {
        // Requires a cursor positioned on a row; an empty cursor or one before first or after last
        // throws.
        if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            throw new SQLException("Invalid cursor retrieved from logs");
        }

        int index = 0;
        AuditLogEntry entry = new AuditLogEntry();

        // Message
        index = LogColumn.MESSAGE.getIndex();

        if (!cursor.isNull(index)) {
            entry.setMessage(cursor.getString(index));
        }

        // Log level
        index = LogColumn.LEVEL.getIndex();

        if (!cursor.isNull(index)) {
            entry.setLevel(cursor.getInt(index));
        }

        // created on
        index = LogColumn.CREATED_ON.getIndex();
        if (!cursor.isNull(index)) {
            Long dateMillis = cursor.getLong(index);
            entry.setCreatedOn(new Date(dateMillis));
        }

        return entry;
    }

    public final void insertLog(SQLiteDatabase db, String message, int level) {
        ContentValues contentValues = new ContentValues();

        // Wall-clock time: if the device clock moves back, a newer row can sort before older ones
        // and be trimmed first.
        Long currentTime = System.currentTimeMillis();

        // Insert the record in the logs table
        contentValues.put(LogColumn.MESSAGE.getColumnName(), message);
        contentValues.put(LogColumn.LEVEL.getColumnName(), level);
        contentValues.put(LogColumn.CREATED_ON.getColumnName(), currentTime);

        // Naming _ID as the null column hack keeps the statement valid even if contentValues were
        // empty.
        long rowId = db.insert("logs", LogColumn.ID.getColumnName(), contentValues);

        // Check if insert succeeded
        if (rowId <= 0) {
            // insert returns -1 on failure; throwing here keeps the caller's transaction from
            // being marked successful.
            throw new SQLException("Failed to insert row into " + "logs");
        } else {
            AppLogger.getLogger().setTagSuffix("-audit");
            AppLogger.getLogger().log("insert log - " + rowId);
        }
    }
}
