package net.jalnero.junos.pulse.android.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

/** Room DAO of the history table over HistoryEntity rows (implemented by HistoryDao_Impl). */
@Dao
public interface HistoryDao {

    /**
     * Returns the row id SQLite assigned.
     */
    @Insert
    Long createHistory(HistoryEntity entity);

    @Delete
    void delete(HistoryEntity history);

    /**
     * Matches by _id and returns the count of rows changed, 0 when none matches.
     */
    @Update
    int update(HistoryEntity history);

    @Query("DELETE FROM history")
    int deleteAll();

    /**
     * Returns null when no row has that _id.
     */
    @Query("SELECT * from history WHERE _id = :Id")
    HistoryEntity getHistoryByID(long Id);
}
