/*
 * Records which package connected to which host and when, in the host_details table. Entities
 * become rows through mapToContentValue and return through getRowDetailsFromCursor, while
 * mapToRowHostDetail reverses the ContentValues mapping directly. Batched inserts run in one
 * transaction, and removeRowsBetween clears an inclusive time range. Each method opens and closes
 * its own database handle; update and remove do nothing.
 */
package net.obralix.appvisiblity.cache.db.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.appvisiblity.cache.db.models.HostDetailsEntity;

public class HostDetailsRepository extends AppVisibilityBaseRepository
        implements IAVRepository<HostDetailsEntity> {

    public HostDetailsRepository(SQLiteOpenHelper sqLiteOpenHelper) {
        super(sqLiteOpenHelper);
    }

    @Override
    public void add(HostDetailsEntity entity) {
        // Routes a single entity through the batch overload so it uses the same transaction.
        add(Collections.singletonList(entity));
    }

    @Override
    public void add(Iterable<HostDetailsEntity> hosts) {
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();
        // An exception from any insert is swallowed before setTransactionSuccessful, so
        // endTransaction rolls back every insert of that batch.
        db.beginTransaction();
        try {
            for (HostDetailsEntity host: hosts) {
                db.insert("host_details", null,
                        mapToContentValue(host));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }
    }


    @Override
    public void update(HostDetailsEntity obj) {

    }

    @Override
    public void remove(HostDetailsEntity obj) {

    }

    @Override
    public List<HostDetailsEntity> getAll() {
        List<HostDetailsEntity> list = new ArrayList<>();
        String query = " select * from host_details";
        SQLiteDatabase db = mSqlHelper.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(query,null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    HostDetailsEntity entity = getRowDetailsFromCursor(cursor);
                    list.add(entity);
                }
            }
            cursor.close();
        } finally {
            db.close();
        }
        return list;
    }

    /**
     * Removes the host_details rows whose connection_time_stamp lies between startTime and
     * endTime, both inclusive.
     */
    public void removeRowsBetween(long startTime, long endTime) {
        SQLiteDatabase db = null;
        try {
            // Both bounds are concatenated as numbers; for start 100 and end 200, rows stamped
            // 100, 150 and 200 are deleted while 201 is kept.
            String query = "delete from host_details " +
                    "where connection_time_stamp >= " + startTime + " and " +
                    "connection_time_stamp <= " + endTime;
            db = mSqlHelper.getWritableDatabase();
            db.execSQL(query);
        } catch (SQLiteException e) {
            e.printStackTrace();
            // Only SQLiteException is caught; it is printed and logged with its cause, and the
            // caller sees no failure.
            Log.e("AppVisibility", "removeRowsBetween: ", e.getCause());
        }
        finally {
            db.close();
        }
    }


    public ContentValues mapToContentValue(HostDetailsEntity hostDetailsRecord) {
        ContentValues cv = new ContentValues();
        cv.put("host_name", hostDetailsRecord.getHostName());
        cv.put("package_name", hostDetailsRecord.getPackageName());
        cv.put("connection_time_stamp", hostDetailsRecord.getTimeStamp());
        return cv;
    }

    /**
     * Reads the same three keys that mapToContentValue writes, so mapping an entity out and back
     * gives equal field values.
     */
    public HostDetailsEntity mapToRowHostDetail(ContentValues cv) {
        HostDetailsEntity row = new HostDetailsEntity();
        row.setHostName(cv.getAsString("host_name"));
        row.setPackageName(cv.getAsString("package_name"));
        row.setTimeStamp(cv.getAsLong("connection_time_stamp"));
        return row;
    }

    /**
     * Column indexes are looked up by name on every row, so the mapping holds whatever column
     * order select * returns.
     */
    public HostDetailsEntity getRowDetailsFromCursor(Cursor cursor) {
        HostDetailsEntity entity = new HostDetailsEntity();
        String packageNameColName = "package_name";
        int packageNameColIndex = cursor.getColumnIndex(packageNameColName);
        entity.setPackageName(cursor.getString(packageNameColIndex));
        String hostNameColName = "host_name";
        int hostNameColIndex = cursor.getColumnIndex(hostNameColName);
        entity.setHostName(cursor.getString(hostNameColIndex));
        String timeStampColName = "connection_time_stamp";
        int timeStampColIndex = cursor.getColumnIndex(timeStampColName);
        entity.setTimeStamp(cursor.getLong(timeStampColIndex));
        return entity;
    }


}
