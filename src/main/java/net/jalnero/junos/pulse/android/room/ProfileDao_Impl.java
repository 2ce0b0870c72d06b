/*
 * Stores, reads, changes and deletes VPN profile rows in the `profiles` SQLite table through Room,
 * mapping each row to and from a ProfileEntity. Writes go through adapters and a shared statement
 * built once in the constructor and reused on each call. Each write runs inside its own
 * transaction that is marked successful only after the statement returns, so a thrown error rolls
 * it back. Reads bind their arguments into a pooled query, resolve each column index by name, copy
 * every row into a new ProfileEntity, and then close the cursor and hand the query back to the
 * pool.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProfileDao_Impl implements ProfileDao {
  // Database shared by every adapter and query here; it supplies the transactions and compiled
  // statements.
  private final RoomDatabase __db;

  // Insert adapter built once; it keeps a compiled INSERT and fills its 16 placeholders from a
  // ProfileEntity.
  private final EntityInsertionAdapter<ProfileEntity> __insertionAdapterOfProfileEntity;

  // Update adapter; its statement binds all 16 columns plus the id again for the WHERE clause, 17
  // arguments in all.
  private final EntityDeletionOrUpdateAdapter<ProfileEntity> __updateAdapterOfProfileEntity;

  // Reusable DELETE statement; deleteByID must release each statement it acquires so later calls
  // can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByID;

  // Builds all three write statements up front so no SQL text is rebuilt per call; the database
  // must be open enough for Room to compile them lazily later.
  public ProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProfileEntity = new EntityInsertionAdapter<ProfileEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint clash such as a duplicate _id aborts the statement and
        // throws, which then rolls back the transaction in createProfile; the column order here
        // fixes placeholder positions 1 to 16 used by bind.
        return "INSERT OR ABORT INTO `profiles` (`_id`,`profile_url`,`profile_username`,`profile_cert_path`,`profile_key_path`,`profile_realm`,`profile_cert_alias`,`profile_uuid`,`profile_name`,`profile_role`,`profile_mdm`,`profile_hash`,`third_party_pkg_name`,`profile_type`,`profile_idle_timeout`,`profile_connection_set`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfileEntity value) {
        // Every nullable field is checked first so a missing value is stored as SQL NULL; for
        // boxed numbers, unboxing a null would throw instead.
        if (value.getDatabaseId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getDatabaseId());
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
        // The flags value goes to column 11, `profile_mdm`; the column name and the getter name
        // differ, so keep this pairing when editing the column list.
        if (value.getFlags() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getFlags());
        }
        if (value.getProfileHash() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getProfileHash());
        }
        if (value.getThirdPartyPkgName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getThirdPartyPkgName());
        }
        // The VPN type is stored in `profile_type`, position 14.
        if (value.getVpnType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getVpnType());
        }
        if (value.getIdleTimeout() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getIdleTimeout());
        }
        // Position 16 is the last placeholder; adding a column means extending both the SQL list
        // and this binding sequence in the same order.
        if (value.getConnectionSet() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getConnectionSet());
        }
      }
    };
    // Rewrites every column of the row whose _id equals the entity's id, including _id itself,
    // which is bound to the same value so the key does not change.
    this.__updateAdapterOfProfileEntity = new EntityDeletionOrUpdateAdapter<ProfileEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash throw rather than skip, so update returns a count only
        // when the statement succeeds.
        return "UPDATE OR ABORT `profiles` SET `_id` = ?,`profile_url` = ?,`profile_username` = ?,`profile_cert_path` = ?,`profile_key_path` = ?,`profile_realm` = ?,`profile_cert_alias` = ?,`profile_uuid` = ?,`profile_name` = ?,`profile_role` = ?,`profile_mdm` = ?,`profile_hash` = ?,`third_party_pkg_name` = ?,`profile_type` = ?,`profile_idle_timeout` = ?,`profile_connection_set` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfileEntity value) {
        if (value.getDatabaseId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getDatabaseId());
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
        if (value.getFlags() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getFlags());
        }
        if (value.getProfileHash() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getProfileHash());
        }
        if (value.getThirdPartyPkgName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getThirdPartyPkgName());
        }
        if (value.getVpnType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getVpnType());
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
        // Placeholder 17 is the WHERE key; with a null id it binds NULL, and `_id = NULL` is never
        // true in SQL, so no row changes and the count is 0.
        if (value.getDatabaseId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getDatabaseId());
        }
      }
    };
    // Deletes by primary key; the single placeholder is bound in deleteByID before each run.
    this.__preparedStmtOfDeleteByID = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM profiles WHERE _id = ?";
        return _query;
      }
    };
  }

  // Inserts one profile in a transaction and returns the rowid SQLite reports for the new row; a
  // constraint failure throws and nothing is kept.
  @Override
  public Long createProfile(ProfileEntity profile) {
    // Room's guard that throws if this blocking call is made inside a suspending transaction on
    // this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The rowid comes from the insert itself, so no second query is needed to learn the new id.
      final Long _result = __insertionAdapterOfProfileEntity.insertAndReturnId(profile);
      // Marking success before endTransaction is what commits; if the insert throws, this line is
      // skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both success and failure so the transaction is always closed and the database lock
      // released.
      __db.endTransaction();
    }
  }

  // Returns how many rows the update touched: 1 when a row with the entity's id exists, 0 when
  // none matches or the id is null.
  @Override
  public int update(ProfileEntity profile) {
    // A running total is kept because handle reports affected rows per entity; with one entity the
    // total is just that count.
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfProfileEntity.handle(profile);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row with the given id and returns the number of rows deleted, 0 when no row has
  // that id.
  @Override
  public int deleteByID(long profileId) {
    __db.assertNotSuspendingTransaction();
    // Acquire hands out the shared compiled statement (or a new one if it is in use), so it must
    // be paired with release below.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByID.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, profileId);
    // The argument is bound before the transaction opens; binding touches only the statement, not
    // the database.
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the changed-row count, which becomes the method result, e.g. 1
      // for an existing id and 0 for an unknown one.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction so it goes back for reuse only once the
      // delete has finished or been rolled back.
      __preparedStmtOfDeleteByID.release(_stmt);
    }
  }

  // Looks up a single profile by id and returns it, or null when no row has that id.
  @Override
  public ProfileEntity getProfileByID(long profileId) {
    final String _sql = "SELECT * from profiles WHERE _id = ?";
    // Takes a pooled query sized for one argument; it must be released in the finally block to
    // return to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, profileId);
    __db.assertNotSuspendingTransaction();
    // Runs the query outside any explicit transaction; the cursor holds the result until it is
    // closed below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is found by column name because `SELECT *` does not fix column order; a missing
      // column throws instead of reading the wrong data.
      final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_url");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_username");
      final int _cursorIndexOfCertPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_path");
      final int _cursorIndexOfKeyPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_key_path");
      final int _cursorIndexOfRealm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_realm");
      final int _cursorIndexOfCertAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_alias");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_role");
      // The `profile_mdm` column feeds the entity's flags field, matching the pairing used when
      // binding.
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_mdm");
      final int _cursorIndexOfProfileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_hash");
      final int _cursorIndexOfThirdPartyPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "third_party_pkg_name");
      final int _cursorIndexOfVpnType = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_type");
      final int _cursorIndexOfIdleTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_idle_timeout");
      final int _cursorIndexOfConnectionSet = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_connection_set");
      final ProfileEntity _result;
      // Only the first row is read; any further rows with the same id would be ignored.
      if (_cursor.moveToFirst()) {
        _result = new ProfileEntity();
        final Integer _tmpDatabaseId;
        // The isNull check keeps a stored NULL distinct from 0, since getInt would report 0 for
        // NULL.
        if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
          _tmpDatabaseId = null;
        } else {
          _tmpDatabaseId = _cursor.getInt(_cursorIndexOfDatabaseId);
        }
        _result.setDatabaseId(_tmpDatabaseId);
        // String columns need no null check because getString yields null for a NULL cell.
        _result.setUrl(_cursor.getString(_cursorIndexOfUrl));
        _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
        _result.setCertPath(_cursor.getString(_cursorIndexOfCertPath));
        _result.setKeyPath(_cursor.getString(_cursorIndexOfKeyPath));
        _result.setRealm(_cursor.getString(_cursorIndexOfRealm));
        _result.setCertAlias(_cursor.getString(_cursorIndexOfCertAlias));
        _result.setUuid(_cursor.getString(_cursorIndexOfUuid));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setRole(_cursor.getString(_cursorIndexOfRole));
        final Integer _tmpFlags;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null;
        } else {
          _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        }
        _result.setFlags(_tmpFlags);
        _result.setProfileHash(_cursor.getString(_cursorIndexOfProfileHash));
        _result.setThirdPartyPkgName(_cursor.getString(_cursorIndexOfThirdPartyPkgName));
        final Integer _tmpVpnType;
        if (_cursor.isNull(_cursorIndexOfVpnType)) {
          _tmpVpnType = null;
        } else {
          _tmpVpnType = _cursor.getInt(_cursorIndexOfVpnType);
        }
        _result.setVpnType(_tmpVpnType);
        final Integer _tmpIdleTimeout;
        if (_cursor.isNull(_cursorIndexOfIdleTimeout)) {
          _tmpIdleTimeout = null;
        } else {
          _tmpIdleTimeout = _cursor.getInt(_cursorIndexOfIdleTimeout);
        }
        _result.setIdleTimeout(_tmpIdleTimeout);
        _result.setConnectionSet(_cursor.getString(_cursorIndexOfConnectionSet));
      } else {
        // An empty result maps to null rather than to an empty entity, so callers must check for
        // null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query is released, and both happen even if a column lookup
      // or read throws.
      _statement.release();
    }
  }

  // Returns every profile row as a new list; an empty table gives an empty list, never null.
  @Override
  public List<ProfileEntity> getAll() {
    final String _sql = "SELECT * FROM profiles";
    // Zero arguments because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_url");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_username");
      final int _cursorIndexOfCertPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_path");
      final int _cursorIndexOfKeyPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_key_path");
      final int _cursorIndexOfRealm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_realm");
      final int _cursorIndexOfCertAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_alias");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_role");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_mdm");
      final int _cursorIndexOfProfileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_hash");
      final int _cursorIndexOfThirdPartyPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "third_party_pkg_name");
      final int _cursorIndexOfVpnType = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_type");
      final int _cursorIndexOfIdleTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_idle_timeout");
      final int _cursorIndexOfConnectionSet = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_connection_set");
      // The list is sized from the row count up front, e.g. 3 rows give capacity 3, so adding
      // items never resizes it.
      final List<ProfileEntity> _result = new ArrayList<ProfileEntity>(_cursor.getCount());
      // moveToNext starts from before the first row, so the loop visits each row once and skips
      // entirely when there are none.
      while(_cursor.moveToNext()) {
        final ProfileEntity _item;
        _item = new ProfileEntity();
        final Integer _tmpDatabaseId;
        if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
          _tmpDatabaseId = null;
        } else {
          _tmpDatabaseId = _cursor.getInt(_cursorIndexOfDatabaseId);
        }
        _item.setDatabaseId(_tmpDatabaseId);
        _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
        _item.setUsername(_cursor.getString(_cursorIndexOfUsername));
        _item.setCertPath(_cursor.getString(_cursorIndexOfCertPath));
        _item.setKeyPath(_cursor.getString(_cursorIndexOfKeyPath));
        _item.setRealm(_cursor.getString(_cursorIndexOfRealm));
        _item.setCertAlias(_cursor.getString(_cursorIndexOfCertAlias));
        _item.setUuid(_cursor.getString(_cursorIndexOfUuid));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setRole(_cursor.getString(_cursorIndexOfRole));
        final Integer _tmpFlags;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null;
        } else {
          _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        }
        _item.setFlags(_tmpFlags);
        _item.setProfileHash(_cursor.getString(_cursorIndexOfProfileHash));
        _item.setThirdPartyPkgName(_cursor.getString(_cursorIndexOfThirdPartyPkgName));
        final Integer _tmpVpnType;
        if (_cursor.isNull(_cursorIndexOfVpnType)) {
          _tmpVpnType = null;
        } else {
          _tmpVpnType = _cursor.getInt(_cursorIndexOfVpnType);
        }
        _item.setVpnType(_tmpVpnType);
        final Integer _tmpIdleTimeout;
        if (_cursor.isNull(_cursorIndexOfIdleTimeout)) {
          _tmpIdleTimeout = null;
        } else {
          _tmpIdleTimeout = _cursor.getInt(_cursorIndexOfIdleTimeout);
        }
        _item.setIdleTimeout(_tmpIdleTimeout);
        _item.setConnectionSet(_cursor.getString(_cursorIndexOfConnectionSet));
        _result.add(_item);
      }
      // Entities are detached copies; the cursor they came from is closed right after this return.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all profiles whose name exactly equals the argument, as a list that is empty when none
  // match.
  @Override
  public List<ProfileEntity> getProfiles(String profileName) {
    final String _sql = "SELECT * from profiles WHERE profile_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds SQL NULL, and `profile_name = NULL` is never true, so a null argument
    // always yields an empty list rather than rows with no name.
    if (profileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, profileName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_url");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_username");
      final int _cursorIndexOfCertPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_path");
      final int _cursorIndexOfKeyPath = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_key_path");
      final int _cursorIndexOfRealm = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_realm");
      final int _cursorIndexOfCertAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_cert_alias");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_role");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_mdm");
      final int _cursorIndexOfProfileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_hash");
      final int _cursorIndexOfThirdPartyPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "third_party_pkg_name");
      final int _cursorIndexOfVpnType = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_type");
      final int _cursorIndexOfIdleTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_idle_timeout");
      final int _cursorIndexOfConnectionSet = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_connection_set");
      // Sized from the match count, so a name shared by two profiles yields a list of exactly two
      // entries.
      final List<ProfileEntity> _result = new ArrayList<ProfileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProfileEntity _item;
        _item = new ProfileEntity();
        final Integer _tmpDatabaseId;
        if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
          _tmpDatabaseId = null;
        } else {
          _tmpDatabaseId = _cursor.getInt(_cursorIndexOfDatabaseId);
        }
        _item.setDatabaseId(_tmpDatabaseId);
        _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
        _item.setUsername(_cursor.getString(_cursorIndexOfUsername));
        _item.setCertPath(_cursor.getString(_cursorIndexOfCertPath));
        _item.setKeyPath(_cursor.getString(_cursorIndexOfKeyPath));
        _item.setRealm(_cursor.getString(_cursorIndexOfRealm));
        _item.setCertAlias(_cursor.getString(_cursorIndexOfCertAlias));
        _item.setUuid(_cursor.getString(_cursorIndexOfUuid));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setRole(_cursor.getString(_cursorIndexOfRole));
        final Integer _tmpFlags;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null;
        } else {
          _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        }
        _item.setFlags(_tmpFlags);
        _item.setProfileHash(_cursor.getString(_cursorIndexOfProfileHash));
        _item.setThirdPartyPkgName(_cursor.getString(_cursorIndexOfThirdPartyPkgName));
        final Integer _tmpVpnType;
        if (_cursor.isNull(_cursorIndexOfVpnType)) {
          _tmpVpnType = null;
        } else {
          _tmpVpnType = _cursor.getInt(_cursorIndexOfVpnType);
        }
        _item.setVpnType(_tmpVpnType);
        final Integer _tmpIdleTimeout;
        if (_cursor.isNull(_cursorIndexOfIdleTimeout)) {
          _tmpIdleTimeout = null;
        } else {
          _tmpIdleTimeout = _cursor.getInt(_cursorIndexOfIdleTimeout);
        }
        _item.setIdleTimeout(_tmpIdleTimeout);
        _item.setConnectionSet(_cursor.getString(_cursorIndexOfConnectionSet));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
