/*
 * Implements RecordDao on a Room database for the profiles table, with Profile2 as the row type.
 * The constructor builds three reusable SQL helpers on that database: an insert adapter, an update
 * adapter and a shared delete statement, each binding parameters by position. Writes run inside a
 * transaction that is marked successful only after the statement returns, so a thrown exception
 * rolls it back. Reads take a pooled query, map each column by name into Profile2 setters, and
 * close the cursor and release the query in a finally block. Every public method asserts it is off
 * the main thread before running SQL.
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

import java.util.ArrayList;
import java.util.List;

public final class ProfileDaoImpl implements RecordDao {
  /**
   * Database that all helpers and queries below are bound to; it also supplies the transaction
   * calls and the main-thread check.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT statement; its insertAndReturnId returns the new row's id.
   */
  private final EntityInsertionAdapter<Profile2> __insertionAdapterOfProfile;

  /**
   * Builds and binds the UPDATE statement; its handle returns how many rows changed.
   */
  private final EntityDeletionOrUpdateAdapter<Profile2> __updateAdapterOfProfile;

  /**
   * Holds the DELETE statement for reuse; acquire hands out the compiled statement and release
   * must follow each use so the next caller can take it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Only creates the helpers; each one compiles its SQL from createQuery when a statement is first
   * needed, not here.
   */
  public ProfileDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProfile = new EntityInsertionAdapter<Profile2>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a conflicting row, such as a duplicate key, fail the statement with an
        // exception instead of replacing or skipping it. The sixteen placeholders map one to one,
        // in this column order, to the bind positions below.
        return "INSERT OR ABORT INTO `profiles` (`_id`,`profile_url`,`profile_username`,`profile_cert_path`,`profile_key_path`,`profile_realm`,`profile_cert_alias`,`profile_uuid`,`profile_name`,`profile_role`,`profile_mdm`,`profile_hash`,`third_party_pkg_name`,`profile_type`,`profile_idle_timeout`,`profile_connection_set`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile2 value) {
        // Each field is bound as SQL NULL when null; a boxed Integer is widened to long for
        // bindLong, so id 7 binds as 7L. Positions must stay in step with the column list in
        // createQuery.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // Although Profile2 starts url as an empty string, a caller or an earlier read can set it
        // to null, so this branch is still reachable.
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUsername());
        }
        if (value.getCertPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCertPath());
        }
        if (value.getKeyPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getKeyPath());
        }
        if (value.getRealm() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRealm());
        }
        if (value.getCertAlias() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCertAlias());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getName());
        }
        if (value.getRole() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRole());
        }
        // mdm, type and idleTimeout default to 0 in Profile2, but a null set later still lands
        // here as NULL rather than 0.
        if (value.getMdm() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getMdm());
        }
        if (value.getHash() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getHash());
        }
        if (value.getThirdPartyPkgName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getThirdPartyPkgName());
        }
        if (value.getType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getType());
        }
        if (value.getIdleTimeout() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getIdleTimeout());
        }
        if (value.getConnectionSet() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getConnectionSet());
        }
      }
    };
    // Binds the same sixteen values as the insert, then the id once more for the WHERE clause.
    this.__updateAdapterOfProfile = new EntityDeletionOrUpdateAdapter<Profile2>(__db) {
      @Override
      public String createQuery() {
        // Every column, _id included, is set from the record, and the seventeenth placeholder is
        // the WHERE key; since both come from getId, _id is rewritten with its own value.
        return "UPDATE OR ABORT `profiles` SET `_id` = ?,`profile_url` = ?,`profile_username` = ?,`profile_cert_path` = ?,`profile_key_path` = ?,`profile_realm` = ?,`profile_cert_alias` = ?,`profile_uuid` = ?,`profile_name` = ?,`profile_role` = ?,`profile_mdm` = ?,`profile_hash` = ?,`third_party_pkg_name` = ?,`profile_type` = ?,`profile_idle_timeout` = ?,`profile_connection_set` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile2 value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUsername());
        }
        if (value.getCertPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCertPath());
        }
        if (value.getKeyPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getKeyPath());
        }
        if (value.getRealm() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRealm());
        }
        if (value.getCertAlias() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCertAlias());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getName());
        }
        if (value.getRole() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRole());
        }
        if (value.getMdm() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getMdm());
        }
        if (value.getHash() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getHash());
        }
        if (value.getThirdPartyPkgName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getThirdPartyPkgName());
        }
        if (value.getType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getType());
        }
        if (value.getIdleTimeout() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getIdleTimeout());
        }
        if (value.getConnectionSet() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getConnectionSet());
        }
        // A null id binds NULL here, and _id = NULL is never true in SQL, so no row is updated and
        // handle returns 0.
        if (value.getId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getId());
        }
      }
    };
    // Unlike the adapters, this statement has no entity to bind; deleteById binds the id itself at
    // position 1.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM profiles WHERE _id = ?";
        return _query;
      }
    };
  }

  @Override
  public int update(final Profile2 record) {
    // Room throws here if called on the main thread, unless the database was built to allow
    // main-thread queries.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle binds the record, runs the UPDATE once and returns the number of rows changed, 0
      // when no row has the record's id.
      _total +=__updateAdapterOfProfile.handle(record);
      // Marking success before endTransaction is what commits; if handle throws, this line is
      // skipped and the finally block rolls the transaction back.
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insert(final Profile2 record) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The result is the new row's id, boxed into the Long return type; with OR ABORT a conflict
      // throws instead of returning.
      long _total = __insertionAdapterOfProfile.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Profile2> getAll() {
    final String _sql = "SELECT * FROM profiles";
    // acquire takes a query object from Room's shared pool sized for zero arguments; it must go
    // back through release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    // false asks for the live cursor without copying it into memory, and null passes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name rather than position, so SELECT * works whatever the table's
      // column order; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_url");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_username");
      final int _cursorIndexOfCertPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_path");
      final int _cursorIndexOfKeyPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_key_path");
      final int _cursorIndexOfRealm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_realm");
      final int _cursorIndexOfCertAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_alias");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_role");
      final int _cursorIndexOfMdm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_mdm");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_hash");
      final int _cursorIndexOfThirdPartyPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "third_party_pkg_name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_type");
      final int _cursorIndexOfIdleTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_idle_timeout");
      final int _cursorIndexOfConnectionSet = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_connection_set");
      // getCount sizes the list up front; zero rows yield an empty list, never null.
      final List<Profile2> _result = new ArrayList<Profile2>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Profile2 _item;
        _item = new Profile2();
        final Integer _tmpId;
        // Integer columns are checked with isNull first because getInt returns 0 for NULL, which
        // would make a missing id look like 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpUrl;
        // getString returns null for a NULL column, so this can replace Profile2's empty-string
        // url default with null.
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _item.setUsername(_tmpUsername);
        final String _tmpCertPath;
        _tmpCertPath = _cursor.getString(_cursorIndexOfCertPath);
        _item.setCertPath(_tmpCertPath);
        final String _tmpKeyPath;
        _tmpKeyPath = _cursor.getString(_cursorIndexOfKeyPath);
        _item.setKeyPath(_tmpKeyPath);
        final String _tmpRealm;
        _tmpRealm = _cursor.getString(_cursorIndexOfRealm);
        _item.setRealm(_tmpRealm);
        final String _tmpCertAlias;
        _tmpCertAlias = _cursor.getString(_cursorIndexOfCertAlias);
        _item.setCertAlias(_tmpCertAlias);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        _item.setRole(_tmpRole);
        final Integer _tmpMdm;
        if (_cursor.isNull(_cursorIndexOfMdm)) {
          _tmpMdm = null;
        } else {
          _tmpMdm = _cursor.getInt(_cursorIndexOfMdm);
        }
        _item.setMdm(_tmpMdm);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final String _tmpThirdPartyPkgName;
        _tmpThirdPartyPkgName = _cursor.getString(_cursorIndexOfThirdPartyPkgName);
        _item.setThirdPartyPkgName(_tmpThirdPartyPkgName);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final Integer _tmpIdleTimeout;
        if (_cursor.isNull(_cursorIndexOfIdleTimeout)) {
          _tmpIdleTimeout = null;
        } else {
          _tmpIdleTimeout = _cursor.getInt(_cursorIndexOfIdleTimeout);
        }
        _item.setIdleTimeout(_tmpIdleTimeout);
        final String _tmpConnectionSet;
        _tmpConnectionSet = _cursor.getString(_cursorIndexOfConnectionSet);
        _item.setConnectionSet(_tmpConnectionSet);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool; both run even when a column
      // lookup above throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Profile2 getById(final long id) {
    final String _sql = "SELECT * from profiles WHERE _id = ?";
    // One argument slot, filled with the id on the next lines.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_url");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_username");
      final int _cursorIndexOfCertPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_path");
      final int _cursorIndexOfKeyPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_key_path");
      final int _cursorIndexOfRealm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_realm");
      final int _cursorIndexOfCertAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_alias");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_role");
      final int _cursorIndexOfMdm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_mdm");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_hash");
      final int _cursorIndexOfThirdPartyPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "third_party_pkg_name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_type");
      final int _cursorIndexOfIdleTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_idle_timeout");
      final int _cursorIndexOfConnectionSet = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_connection_set");
      final Profile2 _result;
      // Only the first row is mapped; any further rows with the same id are ignored.
      if(_cursor.moveToFirst()) {
        _result = new Profile2();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _result.setUrl(_tmpUrl);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _result.setUsername(_tmpUsername);
        final String _tmpCertPath;
        _tmpCertPath = _cursor.getString(_cursorIndexOfCertPath);
        _result.setCertPath(_tmpCertPath);
        final String _tmpKeyPath;
        _tmpKeyPath = _cursor.getString(_cursorIndexOfKeyPath);
        _result.setKeyPath(_tmpKeyPath);
        final String _tmpRealm;
        _tmpRealm = _cursor.getString(_cursorIndexOfRealm);
        _result.setRealm(_tmpRealm);
        final String _tmpCertAlias;
        _tmpCertAlias = _cursor.getString(_cursorIndexOfCertAlias);
        _result.setCertAlias(_tmpCertAlias);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _result.setUuid(_tmpUuid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        _result.setRole(_tmpRole);
        final Integer _tmpMdm;
        if (_cursor.isNull(_cursorIndexOfMdm)) {
          _tmpMdm = null;
        } else {
          _tmpMdm = _cursor.getInt(_cursorIndexOfMdm);
        }
        _result.setMdm(_tmpMdm);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result.setHash(_tmpHash);
        final String _tmpThirdPartyPkgName;
        _tmpThirdPartyPkgName = _cursor.getString(_cursorIndexOfThirdPartyPkgName);
        _result.setThirdPartyPkgName(_tmpThirdPartyPkgName);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final Integer _tmpIdleTimeout;
        if (_cursor.isNull(_cursorIndexOfIdleTimeout)) {
          _tmpIdleTimeout = null;
        } else {
          _tmpIdleTimeout = _cursor.getInt(_cursorIndexOfIdleTimeout);
        }
        _result.setIdleTimeout(_tmpIdleTimeout);
        final String _tmpConnectionSet;
        _tmpConnectionSet = _cursor.getString(_cursorIndexOfConnectionSet);
        _result.setConnectionSet(_tmpConnectionSet);
      } else {
        // No matching row gives null, so getById(42) on a table without id 42 returns null and
        // callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteById(final long id) {
    __db.assertNotMainThread();
    // The shared statement is compiled once and handed out here; it is bound before the
    // transaction starts and released in the finally block so a later deleteById can take it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Returns the count of deleted rows, 0 when no row has that id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release follows endTransaction so the statement is freed whether the delete committed or
      // rolled back.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<Profile2> getByName(final String name) {
    final String _sql = "SELECT * from profiles WHERE profile_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, and profile_name = NULL is never true, so getByName(null) returns an
    // empty list rather than the rows with no name.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_url");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_username");
      final int _cursorIndexOfCertPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_path");
      final int _cursorIndexOfKeyPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_key_path");
      final int _cursorIndexOfRealm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_realm");
      final int _cursorIndexOfCertAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_alias");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_role");
      final int _cursorIndexOfMdm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_mdm");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_hash");
      final int _cursorIndexOfThirdPartyPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "third_party_pkg_name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_type");
      final int _cursorIndexOfIdleTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_idle_timeout");
      final int _cursorIndexOfConnectionSet = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_connection_set");
      // Several profiles can share a name, so every matching row is mapped in cursor order; none
      // gives an empty list.
      final List<Profile2> _result = new ArrayList<Profile2>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Profile2 _item;
        _item = new Profile2();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _item.setUsername(_tmpUsername);
        final String _tmpCertPath;
        _tmpCertPath = _cursor.getString(_cursorIndexOfCertPath);
        _item.setCertPath(_tmpCertPath);
        final String _tmpKeyPath;
        _tmpKeyPath = _cursor.getString(_cursorIndexOfKeyPath);
        _item.setKeyPath(_tmpKeyPath);
        final String _tmpRealm;
        _tmpRealm = _cursor.getString(_cursorIndexOfRealm);
        _item.setRealm(_tmpRealm);
        final String _tmpCertAlias;
        _tmpCertAlias = _cursor.getString(_cursorIndexOfCertAlias);
        _item.setCertAlias(_tmpCertAlias);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        _item.setRole(_tmpRole);
        final Integer _tmpMdm;
        if (_cursor.isNull(_cursorIndexOfMdm)) {
          _tmpMdm = null;
        } else {
          _tmpMdm = _cursor.getInt(_cursorIndexOfMdm);
        }
        _item.setMdm(_tmpMdm);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final String _tmpThirdPartyPkgName;
        _tmpThirdPartyPkgName = _cursor.getString(_cursorIndexOfThirdPartyPkgName);
        _item.setThirdPartyPkgName(_tmpThirdPartyPkgName);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final Integer _tmpIdleTimeout;
        if (_cursor.isNull(_cursorIndexOfIdleTimeout)) {
          _tmpIdleTimeout = null;
        } else {
          _tmpIdleTimeout = _cursor.getInt(_cursorIndexOfIdleTimeout);
        }
        _item.setIdleTimeout(_tmpIdleTimeout);
        final String _tmpConnectionSet;
        _tmpConnectionSet = _cursor.getString(_cursorIndexOfConnectionSet);
        _item.setConnectionSet(_tmpConnectionSet);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
