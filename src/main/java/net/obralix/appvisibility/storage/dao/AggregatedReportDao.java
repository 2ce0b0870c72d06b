/*
 * Stores aggregated reports as JSON strings in app_aggregated_report, reads all of them back, and
 * deletes the N lowest-ID rows. Each method opens a database from the shared helper and closes it
 * before returning. Failures are caught and logged or dropped rather than thrown to the caller.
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
import net.obralix.appvisibility.storage.model.AggregatedReport;

public class AggregatedReportDao extends BaseDao implements Dao<AggregatedReport> {

    public AggregatedReportDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * A single insert reuses the transactional batch path with a one-element list.
     */
    public void insert(AggregatedReport aggregatedReport) {
        insertAll(Collections.singletonList(aggregatedReport));
    }

    public ContentValues toContentValues(AggregatedReport aggregatedReport) {
        ContentValues values = new ContentValues();
        values.put("json_value", aggregatedReport.getJsonValue());
        return values;
    }

    /**
     * All inserts run in one transaction. If any exception occurs, setTransactionSuccessful is
     * skipped, so endTransaction rolls back the whole batch and nothing is thrown.
     */
    public void insertAll(Iterable<AggregatedReport> aggregatedReportList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (AggregatedReport aggregatedReport : aggregatedReportList) {
                db.insert("app_aggregated_report", null, toContentValues(aggregatedReport));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close(); // Closing database connection
        }
    }

    /**
     * Deletes the count rows with the smallest IDs. For example, with IDs 4, 5 and 9 and count 2,
     * rows 4 and 5 go. A count larger than the row total removes every row.
     */
    public void removeTopRows(int count) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String subQuery = "";
        String mainQuery = "";
        try {
            subQuery = "select ID from app_aggregated_report order by ID limit " + count;
            mainQuery = "delete from app_aggregated_report where ID in (" + subQuery + ")";
            Log.i("AppVisibility", "removeTopRows: Query = " + mainQuery);
            db.execSQL(mainQuery);
            Log.i("AppVisibility", "removeTopRows: Successfully removed rows, " + count);

        } catch (SQLiteException e) {
            Log.i("AppVisibility", "removeTopRows: Error in Removing Rows " + e.getMessage());

        } catch (Exception e) {

            Log.i("AppVisibility", "removeTopRows: Excetpion occured while deleting rows " + e.getMessage());

        } finally {
            db.close(); // Closing database connection
        }
    }

    /**
     * Returns every stored report. An empty table, or a SQLite or state error, yields an empty or
     * partial list instead of an exception.
     */
    public List<AggregatedReport> getAll() {
        List<AggregatedReport> reports = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(" select * from app_aggregated_report", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    reports.add(fromCursor(cursor));
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e("AppVisibility", "getAll: SQLiteException " + e.getMessage());
        } catch (IllegalStateException e) {

            Log.e("AppVisibility", "getAll: IllegalStateException" + e.getCause().getMessage());

        } finally {
            db.close(); // Closing database connection
            // Returning here swallows any other failure and yields the rows read so far
            return reports;
        }
    }

    /**
     * Reads only json_value, looked up by name, so the column order of the query does not matter.
     */
    public AggregatedReport fromCursor(Cursor cursor) {
        AggregatedReport aggregatedReport = new AggregatedReport();
        aggregatedReport.setJsonValue(cursor.getString(cursor.getColumnIndex("json_value")));
        return aggregatedReport;
    }

}
