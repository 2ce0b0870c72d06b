/*
 * Persists host connection records to host_details, reads them all back, and deletes them by
 * timestamp range. Each method gets a database from the shared helper and closes it before
 * returning. Inserts are batched in one transaction that rolls back completely if any row fails.
 */
package net.obralix.appvisibility.storage.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.appvisibility.storage.model.HostConnection;

public class HostConnectionDao extends BaseDao implements Dao<HostConnection> {

    public HostConnectionDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    public void insert(HostConnection hostConnection) {
        insertAll(Collections.singletonList(hostConnection));
    }

    public ContentValues toContentValues(HostConnection hostConnection) {
        ContentValues values = new ContentValues();
        values.put("host_name", hostConnection.getHostName());
        values.put("package_name", hostConnection.getPackageName());
        values.put("connection_time_stamp", hostConnection.getConnectionTimeStamp());
        return values;
    }

    /**
     * Uses one transaction for the whole batch. Any exception skips setTransactionSuccessful, so
     * none of the rows are kept and the caller sees no error.
     */
    public void insertAll(Iterable<HostConnection> hostConnections) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (HostConnection hostConnection : hostConnections) {
                db.insert("host_details", null, toContentValues(hostConnection));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close(); // Closing database connection
        }
    }

    /**
     * Unlike the report DAO, exceptions propagate to the caller here, after the finally block has
     * closed the database.
     */
    public List<HostConnection> getAll() {
        List<HostConnection> hosts = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(" select * from host_details", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    hosts.add(fromCursor(cursor));
                }
            }
            cursor.close();
        } finally {
            db.close(); // Closing database connection
        }
        return hosts;
    }

    /**
     * Deletes the rows whose connection_time_stamp lies between both bounds, inclusive.
     */
    public void removeRowsBetween(long startTimeStamp, long endTimeStamp) {
        SQLiteDatabase db = null;
        String mainQuery;
        try {
            // Both bounds are inclusive. With bounds 100 and 200, rows stamped 100 and 200 are
            // both deleted, and a start greater than the end deletes nothing.
            mainQuery = "delete from host_details where connection_time_stamp >= " + startTimeStamp + " and connection_time_stamp <= " + endTimeStamp;
            // The database is obtained inside the try block. If opening fails, db stays null and
            // the finally block skips close.
            db = helper.getWritableDatabase();
            // Runs the range query above
            db.execSQL(mainQuery);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("AppVisibility", "removeRowsBetween: ", e.getCause());
        } finally {
            if (db != null) {
                db.close(); // Closing database connection
            }
        }
    }

    /**
     * Maps columns by name and never reads the ID column.
     */
    public HostConnection fromCursor(Cursor cursor) {
        HostConnection hostConnection = new HostConnection();
        hostConnection.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        hostConnection.setHostName(cursor.getString(cursor.getColumnIndex("host_name")));
        hostConnection.setConnectionTimeStamp(cursor.getLong(cursor.getColumnIndex("connection_time_stamp")));
        return hostConnection;
    }

}
