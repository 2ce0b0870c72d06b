/*
 * Implements HistoryDao over the history table. Each SQL statement is prepared once in the
 * constructor, and HistoryEntity fields are bound to it on each call. Insert, delete and update
 * use Room adapters that bind each field by position, as NULL or as its value. deleteAll reuses
 * one shared statement, and getHistoryByID maps at most one row back to an entity. Each write
 * first asserts it is not inside a suspending transaction, then runs in its own transaction, which
 * is committed only when the statement finishes without throwing.
 */
package net.jalnero.junos.pulse.android.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDao_Impl implements HistoryDao {
  // The database that every adapter and query in this class runs against.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HistoryEntity> __insertionAdapterOfHistoryEntity;

  private final EntityDeletionOrUpdateAdapter<HistoryEntity> __deletionAdapterOfHistoryEntity;

  private final EntityDeletionOrUpdateAdapter<HistoryEntity> __updateAdapterOfHistoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Bind positions 1–6 follow the column order in the INSERT. OR ABORT makes a constraint
    // violation abort the statement, which surfaces as an exception.
    this.__insertionAdapterOfHistoryEntity = new EntityInsertionAdapter<HistoryEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `history` (`_id`,`link_name`,`link_url`,`connection_url`,`user_name`,`date`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntity value) {
        if (value.getRow_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getRow_id());
        }
        if (value.getLink_name() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLink_name());
        }
        if (value.getLink_url() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLink_url());
        }
        if (value.getConnection_url() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getConnection_url());
        }
        if (value.getUser_name() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUser_name());
        }
        if (value.getDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getDate());
        }
      }
    };
    // Only the row id is bound. A null row id binds NULL, and `_id = NULL` is never true in SQL,
    // so no row is deleted.
    this.__deletionAdapterOfHistoryEntity = new EntityDeletionOrUpdateAdapter<HistoryEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `history` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntity value) {
        if (value.getRow_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getRow_id());
        }
      }
    };
    // The row id is bound twice: position 1 sets _id and position 7 picks the row in WHERE. Both
    // come from the same getter, so the id itself never changes.
    this.__updateAdapterOfHistoryEntity = new EntityDeletionOrUpdateAdapter<HistoryEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `history` SET `_id` = ?,`link_name` = ?,`link_url` = ?,`connection_url` = ?,`user_name` = ?,`date` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntity value) {
        if (value.getRow_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getRow_id());
        }
        if (value.getLink_name() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLink_name());
        }
        if (value.getLink_url() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLink_url());
        }
        if (value.getConnection_url() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getConnection_url());
        }
        if (value.getUser_name() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUser_name());
        }
        if (value.getDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getDate());
        }
        if (value.getRow_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRow_id());
        }
      }
    };
    // A single compiled DELETE that deleteAll borrows with acquire and hands back with release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
  }

  // Returns the id that insertAndReturnId reports for the new row.
  @Override
  public Long createHistory(final HistoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Long _result = __insertionAdapterOfHistoryEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final HistoryEntity history) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, but delete discards it.
      __deletionAdapterOfHistoryEntity.handle(history);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final HistoryEntity history) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // The count of changed rows: 0 when no row has that id, and 1 when _id matches a single row.
      _total +=__updateAdapterOfHistoryEntity.handle(history);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after it ends, in finally, so
    // it goes back to the pool even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of rows removed; 0 on an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns null when no row has the id. Otherwise it returns a new entity filled from the first
  // matching row.
  @Override
  public HistoryEntity getHistoryByID(long Id) {
    final String _sql = "SELECT * from history WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, Id);
    __db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil not to copy the cursor, and null passes no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the SELECT * result lacks that column, so the schema must contain
      // all six columns.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLinkName = CursorUtil.getColumnIndexOrThrow(_cursor, "link_name");
      final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "link_url");
      final int _cursorIndexOfConnectionUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_url");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final HistoryEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new HistoryEntity();
        final Integer _tmpRow_id;
        // A NULL row id stays null rather than being read as a number; the date below is handled
        // the same way.
        if (_cursor.isNull(_cursorIndexOfRowId)) {
          _tmpRow_id = null;
        } else {
          _tmpRow_id = _cursor.getInt(_cursorIndexOfRowId);
        }
        _result.setRow_id(_tmpRow_id);
        _result.setLink_name(_cursor.getString(_cursorIndexOfLinkName));
        _result.setLink_url(_cursor.getString(_cursorIndexOfLinkUrl));
        _result.setConnection_url(_cursor.getString(_cursorIndexOfConnectionUrl));
        _result.setUser_name(_cursor.getString(_cursorIndexOfUserName));
        final Long _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        }
        _result.setDate(_tmpDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and releases the pooled query object whether mapping succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }
}
