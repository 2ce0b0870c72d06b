/*
 * Implements LogsDao over the logs table. createLog binds a LogsEntity into a prepared INSERT, and
 * deleteAll reuses one shared DELETE; each runs in its own transaction after asserting it is not
 * inside a suspending transaction. The two read methods run their query through __db.query and
 * hand back the open Cursor without mapping it. The caller owns that cursor and must close it.
 */
package net.jalnero.junos.pulse.android.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogsDao_Impl implements LogsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LogsEntity> __insertionAdapterOfLogsEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LogsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds 13 positions in the INSERT's column order. Every field except the row id and millis is
    // bound as a string, including the process and thread ids. Nulls are bound as NULL.
    this.__insertionAdapterOfLogsEntity = new EntityInsertionAdapter<LogsEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `logs` (`_id`,`message_length`,`field_number`,`date`,`time`,`log_level`,`user`,`process_name`,`module_name`,`process_id`,`thread_id`,`message`,`millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogsEntity value) {
        if (value.getRow_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getRow_id());
        }
        if (value.getMessageLength() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMessageLength());
        }
        if (value.getFieldNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFieldNumber());
        }
        if (value.getDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDate());
        }
        if (value.getTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTime());
        }
        if (value.getLogLevel() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLogLevel());
        }
        if (value.getLogUser() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLogUser());
        }
        if (value.getProcessName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getProcessName());
        }
        if (value.getModuleName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getModuleName());
        }
        if (value.getProcessId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getProcessId());
        }
        if (value.getThreadId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getThreadId());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMessage());
        }
        if (value.getMillis() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getMillis());
        }
      }
    };
    // A single compiled DELETE, borrowed and returned by deleteAll through acquire and release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM logs";
        return _query;
      }
    };
  }

  @Override
  public Long createLog(final LogsEntity log) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the id that insertAndReturnId reports for the inserted row.
      final Long _result = __insertionAdapterOfLogsEntity.insertAndReturnId(log);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after endTransaction, so it returns to the pool
    // even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of log rows removed; 0 on an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns a live cursor over every row with no column mapping; it stays open until the caller
  // closes it.
  @Override
  public Cursor getAll() {
    final String _sql = "SELECT * FROM logs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  @Override
  public Cursor getAllByType(String logType) {
    final String _sql = "SELECT * FROM logs WHERE log_level = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null logType binds NULL. `log_level = NULL` is never true, so the cursor comes back empty
    // instead of listing rows whose level is null.
    if (logType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, logType);
    }
    final Cursor _result = __db.query(_statement);
    return _result;
  }
}
