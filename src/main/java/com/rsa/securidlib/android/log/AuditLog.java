package com.rsa.securidlib.android.log;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides storage and retrieval of securid diagnostic messages. Each message has a level and a timestamp. When written to the log store, old messages are trimmed from the
 * store if the log size exceeds a threshold.
 */
public class AuditLog {

    public static final int LEVEL_SUCCESS = 1;
    public static final int LEVEL_FAILURE = 2;
    public static final int LEVEL_INFO = 3;

    private LogStore store = null;
    /**
     * With these defaults a full log of 22 rows loses one batch of 4 and drops to 18, so the count
     * can end below maxCount.
     */
    private int maxCount = 21;
    private int batchDeleteCount = 4;

    public AuditLog(Context context) {
	store = new LogStore(context);
    }

    public AuditLog(Context context, int maxCount) {
	store = new LogStore(context);
	this.maxCount = maxCount;
    }

    /**
     * If the # of logs is greater than the specified max, delete old logs until the total count hits the max.
     */
    private int trimLogs(SQLiteDatabase db, int max) {
	// Deletes whole batches until the count is at or below max. A batch that deletes nothing ends
	// the loop, so a batchDeleteCount of 0 cannot spin forever.
	int totalCount = store.countLogs(db);
	int trimmedCount = 0;
	while (totalCount > max) {
	    int currentTrimmedCount = store.deleteOldest(db, batchDeleteCount);
	    if (currentTrimmedCount == 0) {
		break;
	    }
	    trimmedCount += currentTrimmedCount;
	    totalCount = store.countLogs(db);
	    AppLogger.getLogger().setTagSuffix("-audit");
	    AppLogger.getLogger().log("total count - " + totalCount);
	}
	return trimmedCount;
    }

    private void insertLog(String log, int level) {

	// Locks on the class, not the instance, so writes from all AuditLog instances are serialized;
	// they share one helper through AuditLogDbHelper.getInstance.
	synchronized (AuditLog.class) {
	    SQLiteDatabase db = this.store.getWritableDatabase();

	    try {
		// Insert and trim commit together; if either throws, setTransactionSuccessful is skipped
		// and endTransaction rolls both back.
		db.beginTransaction();

		// Insert the log
		this.store.insertLog(db, log, level);

		// Trim the logs if required
		trimLogs(db, maxCount);

		db.setTransactionSuccessful();
	    } catch (Exception exception) {
		// The exception is logged and swallowed, so success, fail and info give callers no sign
		// that a write was lost.
		AppLogger.getLogger().log(exception.getMessage());
	    } finally {
		db.endTransaction();
		store.closeDatabase(db);
	    }
	}
    }

    /**
     * Delete logs older than the max. Returns # of logs deleted.
     */
    public final int deleteOldLogs() {
	int rowsDeleted = 0;

	synchronized (AuditLog.class) {
	    SQLiteDatabase db = this.store.getWritableDatabase();

	    try {
		db.beginTransaction();

		// Unlike insertLog, exceptions here reach the caller after the rollback.
		rowsDeleted = trimLogs(db, maxCount);

		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
		store.closeDatabase(db);
	    }
	}

	return rowsDeleted;
    }

    /**
     * Insert a 'failure' type message.
     */
    public final void fail(String log) {
	insertLog(log, LEVEL_FAILURE);
    }

    /**
     * Return a list of all messages in the log db, oldest first, or null if there are none.
     */
    public final List getAll() {
	Cursor cursor = null;
	SQLiteDatabase db = this.store.getReadableDatabase();

	try {
	    // A null sort order makes queryLogs sort by CREATED_ON, which is what gives oldest first.
	    cursor = store.queryLogs(db, null, null, null, null);

	    // Returns null, not an empty list, when the table has no rows.
	    if (cursor.getCount() == 0) {
		return null;
	    }

	    List entryList = null;
	    cursor.moveToFirst();

	    entryList = new ArrayList();

	    do {
		entryList.add(this.store.cursorToEntry(cursor));
	    } while (cursor.moveToNext());

	    return entryList;
	} finally {
	    store.closeCursor(cursor);
	    this.store.closeDatabase(db);
	}
    }

    /**
     * @return the batchDeleteCount
     */
    public int getBatchDeleteCount() {
	return batchDeleteCount;
    }

    /**
     * Return the count of the logs.
     */
    public final int getCount() {
	SQLiteDatabase db = this.store.getReadableDatabase();

	try {
	    return store.countLogs(db);
	} finally {
	    this.store.closeDatabase(db);
	}
    }

    /**
     * @return the maxCount
     */
    public final int getMaxCount() {
	return maxCount;
    }

    public final void info(String log) {
	insertLog(log, LEVEL_INFO);
    }

    /**
     * @param batchDeleteCount the batchDeleteCount to set
     */
    public void setBatchDeleteCount(int batchDeleteCount) {
	this.batchDeleteCount = batchDeleteCount;
    }

    /**
     * @param maxCount the maxCount to set
     */
    public final void setMaxCount(int maxCount) {
	this.maxCount = maxCount;
    }

    public final void success(String log) {
	insertLog(log, LEVEL_SUCCESS);
    }
}
