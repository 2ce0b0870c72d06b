/*
 * Declares the Room queries on the logs table: insert one entry, read all rows or rows of one
 * log_level as raw cursors, and delete every row.
 */
package net.jalnero.junos.pulse.android.room;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface LogsDao {

    @Insert
    Long createLog(LogsEntity entity);

    @Query("SELECT * FROM logs")
    Cursor getAll();

    @Query("SELECT * FROM logs WHERE log_level = :logType")
    Cursor getAllByType(String logType);

    @Query("DELETE FROM logs")
    int deleteAll();
}
