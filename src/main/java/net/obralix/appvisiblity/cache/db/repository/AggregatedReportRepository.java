/*
 * Persists aggregated reports in the app_aggregated_report table through the shared
 * SQLiteOpenHelper, storing each report as one json_value column. Writes go through a single
 * transaction per batch, reads map each row back with getReportItemFromCursor, and removeTopRows
 * trims the oldest rows by ID. Every method opens its database handle and closes it before
 * returning, so no connection is held between calls. update and remove do nothing.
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
import net.obralix.appvisiblity.cache.db.models.AggregatedReportEntity;

public class AggregatedReportRepository extends AppVisibilityBaseRepository
        implements IAVRepository<AggregatedReportEntity> {

    private static final String TAG = "AppVisibility";

    public AggregatedReportRepository(SQLiteOpenHelper sqLiteOpenHelper) {
        super(sqLiteOpenHelper);
    }

    @Override
    public void add(AggregatedReportEntity entity) {
        // Wraps the single entity in a one-element list so both overloads share the same
        // transaction path.
        add(Collections.singletonList(entity));
    }

    @Override
    public void add(Iterable<AggregatedReportEntity> elements) {
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();
        // All inserts share one transaction: if any insert throws, the catch skips
        // setTransactionSuccessful, and endTransaction then rolls back the whole batch without
        // reporting an error.
        db.beginTransaction();
        try {
            for (AggregatedReportEntity element: elements) {
                db.insert("app_aggregated_report", null,
                        mapToContentValue(element));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void update(AggregatedReportEntity updateObj) {
    }

    /**
     * Deletes the noOfRows rows with the smallest IDs; with IDs 4 to 9 and noOfRows 2, rows 4 and
     * 5 are removed. A negative count removes every row, as SQLite reads a negative LIMIT as no
     * limit. Failures are only logged.
     */
    public void removeTopRows(int noOfRows) {
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();
        try {
            String query = "select ID from app_aggregated_report "
                    + "order by ID limit " + noOfRows;
            String deleteQuery = "delete from app_aggregated_report where ID in " +
                    "(" + query + ")";
            Log.i(TAG, "removeTopRows: Query = " + deleteQuery);
            db.execSQL(deleteQuery);
            Log.i(TAG, "removeTopRows: Successfully removed rows, " + noOfRows);
        }catch (SQLiteException se){
            Log.i(TAG, "removeTopRows: Error in Removing Rows " + se.getMessage());
        }
        catch (Exception e) {
            Log.i(TAG, "removeTopRows: Excetpion occured while deleting rows " + e.getMessage());
        }
        finally {
            db.close();
        }
    }

    @Override
    public void remove(AggregatedReportEntity deleteObj) {

    }

    @Override
    public List<AggregatedReportEntity> getAll() {
        List<AggregatedReportEntity> list = new ArrayList<>();
        String query = " select * from app_aggregated_report";
        SQLiteDatabase db = mSqlHelper.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(query,null);
            // Rows are added in cursor order; an empty result leaves the list empty rather than
            // null.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AggregatedReportEntity entity = getReportItemFromCursor(cursor);
                    list.add(entity);
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e(TAG, "getAll: SQLiteException " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "getAll: IllegalStateException" + e.getCause().getMessage());
        } finally {
            db.close();
            // returning here swallows any other failure and yields what was read so far
            return list;
        }
    }

    /**
     * Selects rows whose connection_time_stamp lies in the inclusive range from startTime to
     * endTime. Unlike getAll(), nothing is caught here, so a query error reaches the caller after
     * the database is closed.
     */
    public List<AggregatedReportEntity> getAll(long startTime,long endTime) {
        List<AggregatedReportEntity> list = new ArrayList<>();
        String query = " select * from app_aggregated_report"
                + " where connection_time_stamp >= " + startTime +" AND connection_time_stamp <= " + endTime ;
        SQLiteDatabase db = mSqlHelper.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(query,null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AggregatedReportEntity entity = getReportItemFromCursor(cursor);
                    list.add(entity);
                }
            }
            cursor.close();
        } finally {
            db.close();
        }
        return list;
    }

    public ContentValues mapToContentValue(AggregatedReportEntity item) {
        ContentValues values = new ContentValues();
        // Only json_value is put; getReportItemFromCursor reads back the same column name.
        values.put("json_value",item.getJsonString());
        return  values;
    }

    public AggregatedReportEntity getReportItemFromCursor(Cursor cursor) {
        AggregatedReportEntity entity = new AggregatedReportEntity();
        String jsonColName = "json_value";
        int jsonColIndex = cursor.getColumnIndex(jsonColName);
        entity.setJsonString(cursor.getString(jsonColIndex));
        return entity;
    }
}
