/*
 * Room database implementation for three tables, logs, history and profiles, at schema version 15.
 * createOpenHelper wraps a delegate that creates, drops and validates those tables and passes
 * lifecycle events on to registered callbacks. Room calls it and createInvalidationTracker while
 * building the database. The three DAO getters each create their implementation lazily once and
 * cache it in a volatile field, sharing this database instance.
 */
package net.jalnero.junos.pulse.android.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabaseImpl_Impl extends AppDatabaseImpl {
  /**
   * Holds the HistoryDao that historyDao() returns. The two fields below are likewise paired by
   * the getter that uses them: the LogsDao for logDao() and the RecordDao for profileDao().
   */
  private volatile HistoryDao profileDao;

  private volatile LogsDao historyDao;

  private volatile RecordDao logsDao;

  @Override
  public HistoryDao historyDao() {
    // Double-checked locking: the unsynchronized read serves every call after the first. The
    // second null check inside the lock stops two threads that both saw null from creating two
    // instances. volatile makes the stored object visible to other threads.
    if (profileDao != null) {
      return profileDao;
    } else {
      synchronized(this) {
        if(profileDao == null) {
          profileDao = new HistoryDao_Impl(this);
        }
        return profileDao;
      }
    }
  }

  @Override
  public LogsDao logDao() {
    if (historyDao != null) {
      return historyDao;
    } else {
      synchronized(this) {
        if(historyDao == null) {
          historyDao = new LogsDao_Impl(this);
        }
        return historyDao;
      }
    }
  }

  @Override
  public RecordDao profileDao() {
    if (logsDao != null) {
      return logsDao;
    } else {
      synchronized(this) {
        if(logsDao == null) {
          // profileDao() returns a ProfileDaoImpl typed as RecordDao, cached the same way as the
          // other two.
          logsDao = new ProfileDaoImpl(this);
        }
        return logsDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table here has a shadow table and no view exists. The tracker
    // watches only the three named tables for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "logs","history","profiles");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 15 is the schema version that Room compares with the file's version to decide on migrations.
    // The two strings after the delegate are the identity hash and a legacy hash; a stored hash
    // equal to either one is accepted on open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(15) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each statement uses IF NOT EXISTS. Its columns, types and NOT NULL flags must match the
        // TableInfo checks in onValidateSchema, or validation fails when the database opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `logs` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `message_length` TEXT NOT NULL, `field_number` TEXT NOT NULL, `date` TEXT NOT NULL, `time` TEXT NOT NULL, `log_level` TEXT NOT NULL, `user` TEXT NOT NULL, `process_name` TEXT NOT NULL, `module_name` TEXT NOT NULL, `process_id` TEXT NOT NULL, `thread_id` TEXT NOT NULL, `message` TEXT NOT NULL, `millis` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `history` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `link_name` TEXT NOT NULL, `link_url` TEXT NOT NULL, `connection_url` TEXT NOT NULL, `user_name` TEXT, `date` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `profiles` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_url` TEXT NOT NULL, `profile_username` TEXT, `profile_cert_path` TEXT, `profile_key_path` TEXT, `profile_realm` TEXT, `profile_cert_alias` TEXT, `profile_uuid` TEXT, `profile_name` TEXT NOT NULL, `profile_role` TEXT, `profile_mdm` INTEGER NOT NULL, `profile_hash` TEXT, `third_party_pkg_name` TEXT, `profile_type` INTEGER NOT NULL, `profile_idle_timeout` INTEGER, `profile_connection_set` TEXT)");
        // Room keeps the schema identity hash in a single row with id 42. On open it compares that
        // row with the hash passed to RoomOpenHelper, so this literal has to equal that argument.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '76db38c93e769115b8a048aac6845162')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used on destructive migration. The tables are dropped before Room recreates them through
        // createAllTables, and then each registered callback is told through
        // onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `logs`");
        _db.execSQL("DROP TABLE IF EXISTS `history`");
        _db.execSQL("DROP TABLE IF EXISTS `profiles`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs only when the database file is first created, after createAllTables, and hands the
        // new database to each registered callback.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set and the invalidation tracker initialized before the callbacks run.
        // That way a callback's onOpen can already query and observe the tables.
        mDatabase = _db;
        AppDatabaseImpl_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any triggers Room created to sync FTS tables, before migrations alter the
        // schema.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected logs columns. Each Column gives name, type affinity, a not-null flag
        // and a primary-key position. _id has key position 1 and is not flagged not-null, because
        // its CREATE statement has no NOT NULL; every other column has position 0.
        final HashMap<String, TableInfo.Column> _columnsLogs = new HashMap<String, TableInfo.Column>(13);
        _columnsLogs.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsLogs.put("message_length", new TableInfo.Column("message_length", "TEXT", true, 0, null, 1));
        _columnsLogs.put("field_number", new TableInfo.Column("field_number", "TEXT", true, 0, null, 1));
        _columnsLogs.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
        _columnsLogs.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, 1));
        _columnsLogs.put("log_level", new TableInfo.Column("log_level", "TEXT", true, 0, null, 1));
        _columnsLogs.put("user", new TableInfo.Column("user", "TEXT", true, 0, null, 1));
        _columnsLogs.put("process_name", new TableInfo.Column("process_name", "TEXT", true, 0, null, 1));
        _columnsLogs.put("module_name", new TableInfo.Column("module_name", "TEXT", true, 0, null, 1));
        _columnsLogs.put("process_id", new TableInfo.Column("process_id", "TEXT", true, 0, null, 1));
        _columnsLogs.put("thread_id", new TableInfo.Column("thread_id", "TEXT", true, 0, null, 1));
        _columnsLogs.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, 1));
        _columnsLogs.put("millis", new TableInfo.Column("millis", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogs = new TableInfo("logs", _columnsLogs, _foreignKeysLogs, _indicesLogs);
        // TableInfo.read inspects the table as it exists in the opened file. Any difference in
        // columns, foreign keys or indices makes equals false.
        final TableInfo _existingLogs = TableInfo.read(_db, "logs");
        // The first mismatching table ends validation with a message listing the expected and
        // found definitions, so later tables are not checked.
        if (!_infoLogs.equals(_existingLogs)) {
          return new RoomOpenHelper.ValidationResult(false, "logs(net.jalnero.junos.pulse.android.room.LogsEntity).\n"
                  + " Expected:\n" + _infoLogs + "\n"
                  + " Found:\n" + _existingLogs);
        }
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(6);
        _columnsHistory.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsHistory.put("link_name", new TableInfo.Column("link_name", "TEXT", true, 0, null, 1));
        _columnsHistory.put("link_url", new TableInfo.Column("link_url", "TEXT", true, 0, null, 1));
        _columnsHistory.put("connection_url", new TableInfo.Column("connection_url", "TEXT", true, 0, null, 1));
        // Apart from _id, user_name is the only nullable history column, matching its CREATE
        // definition without NOT NULL.
        _columnsHistory.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, 1));
        _columnsHistory.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(_db, "history");
        if (!_infoHistory.equals(_existingHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "history(net.jalnero.junos.pulse.android.room.HistoryEntity).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        // Nullable columns here are exactly those the CREATE statement leaves without NOT NULL.
        // profile_mdm and profile_type are non-null, matching the migrations that add them as NOT
        // NULL with default 0.
        final HashMap<String, TableInfo.Column> _columnsProfiles = new HashMap<String, TableInfo.Column>(16);
        _columnsProfiles.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsProfiles.put("profile_url", new TableInfo.Column("profile_url", "TEXT", true, 0, null, 1));
        _columnsProfiles.put("profile_username", new TableInfo.Column("profile_username", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("profile_cert_path", new TableInfo.Column("profile_cert_path", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("profile_key_path", new TableInfo.Column("profile_key_path", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("profile_realm", new TableInfo.Column("profile_realm", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("profile_cert_alias", new TableInfo.Column("profile_cert_alias", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("profile_uuid", new TableInfo.Column("profile_uuid", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("profile_name", new TableInfo.Column("profile_name", "TEXT", true, 0, null, 1));
        _columnsProfiles.put("profile_role", new TableInfo.Column("profile_role", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("profile_mdm", new TableInfo.Column("profile_mdm", "INTEGER", true, 0, null, 1));
        _columnsProfiles.put("profile_hash", new TableInfo.Column("profile_hash", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("third_party_pkg_name", new TableInfo.Column("third_party_pkg_name", "TEXT", false, 0, null, 1));
        _columnsProfiles.put("profile_type", new TableInfo.Column("profile_type", "INTEGER", true, 0, null, 1));
        _columnsProfiles.put("profile_idle_timeout", new TableInfo.Column("profile_idle_timeout", "INTEGER", false, 0, null, 1));
        _columnsProfiles.put("profile_connection_set", new TableInfo.Column("profile_connection_set", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProfiles = new TableInfo("profiles", _columnsProfiles, _foreignKeysProfiles, _indicesProfiles);
        final TableInfo _existingProfiles = TableInfo.read(_db, "profiles");
        if (!_infoProfiles.equals(_existingProfiles)) {
          return new RoomOpenHelper.ValidationResult(false, "profiles(net.jalnero.junos.pulse.android.room.ProfileEntity).\n"
                  + " Expected:\n" + _infoProfiles + "\n"
                  + " Found:\n" + _existingProfiles);
        }
        // Reached only when all three tables match, letting the open proceed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "76db38c93e769115b8a048aac6845162", "ac10a47acc3921d3a7080e5c5ce94c3c");
    // The factory from the configuration builds the helper, giving it the database name and this
    // callback to handle create, upgrade and open events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
