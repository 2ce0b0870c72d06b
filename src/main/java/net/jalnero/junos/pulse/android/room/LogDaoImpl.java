package net.jalnero.junos.pulse.android.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/** DAO of the logs table (LogEntry rows). The queries hand back open cursors. */
public final class LogDaoImpl implements LogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LogEntry> __insertionAdapterOfLogEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LogDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogEntry = new EntityInsertionAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `logs` (`_id`,`message_length`,`field_number`,`date`,`time`,`log_level`,`user`,`process_name`,`module_name`,`process_id`,`thread_id`,`message`,`millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        String[] texts = {value.getMessageLength(), value.getFieldNumber(), value.getDate(),
            value.getTime(), value.getLogLevel(), value.getUser(), value.getProcessName(),
            value.getModuleName(), value.getProcessId(), value.getThreadId(), value.getMessage()};
        for (int i = 0; i < texts.length; i++) {
          if (texts[i] == null) {
            stmt.bindNull(i + 2);
          } else {
            stmt.bindString(i + 2, texts[i]);
          }
        }
        if (value.getMillis() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getMillis());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM logs";
      }
    };
  }

  @Override
  public Long insert(final LogEntry entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Long _result = __insertionAdapterOfLogEntry.insertAndReturnId(entry);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Cursor getAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM logs", 0);
    return __db.query(_statement);
  }

  @Override
  public Cursor fetchByType(final String logLevel) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM logs WHERE log_level = ?", 1);
    if (logLevel == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, logLevel);
    }
    return __db.query(_statement);
  }
}
