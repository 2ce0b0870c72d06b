/*
 * Holds the app's single Room database instance, the table and column names used in raw SQL, and
 * the schema migrations from version 8 up to 15. getDatabase builds the instance lazily under a
 * class lock. When an older database is opened, Room chains the registered migrations by their
 * start and end versions, and it recreates the tables when no chain covers the stored version.
 * Most migrations only add columns to the profiles table. Two also rewrite existing rows: 9→10
 * gives each profile a random UUID, and 13→14 splits pipe-separated profile URLs into a first URL
 * plus a connection set.
 */
package net.jalnero.junos.pulse.android.room;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.UUID;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.StringUtil;

@SuppressWarnings("ALL")
public class AppDatabase {
    /**
     * Log tag for exceptions caught while a migration rewrites profile rows.
     */
    private static final String TAG = "AppDatabase";

    // The database name
    private static final String DATABASE_NAME = "obralix";

    // The database version
	static final int    DATABASE_VERSION = 15;

    // The table name
	static final String DATABASE_TABLE_HISTORY = "history";
    static final String DATABASE_TABLE_LOGS = "logs";
    static final String DATABASE_TABLE_PROFILES = "profiles";

    // The database table fields
    static final String KEY_ROWID = "_id";
    static final String KEY_LINK_NAME = "link_name";
    static final String KEY_LINK_URL = "link_url";
    static final String KEY_CONNECTION_URL = "connection_url";
    static final String KEY_USER_NAME = "user_name";
    static final String KEY_DATE = "date";

    static final String KEY_MESSAGE_LENGTH = "message_length";
    static final String KEY_FIELD_NUMBER = "field_number";
    static final String KEY_TIME = "time";
    static final String KEY_LOG_LEVEL = "log_level";
    static final String KEY_USER = "user";
    static final String KEY_PROCESS_NAME = "process_name";
    static final String KEY_MODULE_NAME = "module_name";
    static final String KEY_PROCESS_ID = "process_id";
    static final String KEY_THREAD_ID = "thread_id";
    static final String KEY_MESSAGE = "message";
    static final String KEY_MILLIS = "millis";

    static final String KEY_PROFILE_UUID = "profile_uuid";
    static final String KEY_PROFILE_NAME = "profile_name";
    static final String KEY_PROFILE_USERNAME = "profile_username";
    static final String KEY_PROFILE_URL = "profile_url";
    static final String KEY_PROFILE_ROLE = "profile_role";
    static final String KEY_PROFILE_REALM = "profile_realm";
    static final String KEY_PROFILE_CERT_PATH = "profile_cert_path";
    static final String KEY_PROFILE_KEY_PATH = "profile_key_path";
    /**
     * The column this constant names is profile_mdm. The 8→9 migration and other SQL must use the
     * constant's value, not a name built from the constant's name.
     */
    static final String KEY_PROFILE_FLAGS = "profile_mdm";
    static final String KEY_PROFILE_HASH = "profile_hash";
    static final String KEY_PROFILE_THIRD_PARTY_PKG_NAME = "third_party_pkg_name";
    static final String KEY_PROFILE_CERT_ALIAS = "profile_cert_alias";
    static final String KEY_PROFILE_TYPE = "profile_type";
    static final String KEY_PROFILE_IDLE_TIMEOUT = "profile_idle_timeout";
    static final String KEY_PROFILE_CONNECTION_SET = "profile_connection_set";

    /**
     * The shared instance. getDatabase creates it on the first call and returns the same object on
     * every later call.
     */
    private static AppDatabaseImpl sInstance;

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from building two databases. Only the first caller's context is
     * used to build the database; later contexts are ignored.
     */
    public static AppDatabaseImpl getDatabase(Context context) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    // allowMainThreadQueries lets DAO calls run on the UI thread. With
                    // fallbackToDestructiveMigration, a stored version that no chain reaches (for
                    // example 7) gets its tables dropped and recreated, so its rows are lost. Room
                    // picks migrations by version, not by the order they are listed here.
                    sInstance = Room.databaseBuilder(context, AppDatabaseImpl.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .addMigrations(Migration_8_9, Migration_9_10, Migration_10_11,
                                    Migration_11_12, Migration_12_13, Migration_13_14, Migration_14_15)
                            .build();
                }
            }
        }
        return sInstance;
    }

    /**
     * The column is added as NOT NULL with default 0, so every existing profile reads 0. SQLite
     * refuses to add a NOT NULL column that has no non-null default.
     */
    private static final Migration Migration_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE " + DATABASE_TABLE_PROFILES + " ADD COLUMN "
                    + KEY_PROFILE_FLAGS + " integer default 0 not null");
        }
    };

    /**
     * Adds two nullable text columns but fills only the UUID. The hash column stays null on every
     * existing row.
     */
    private static final Migration Migration_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            String ADD_PROFILE_UUID = "ALTER TABLE "
                    + DATABASE_TABLE_PROFILES + " ADD COLUMN " + KEY_PROFILE_UUID + " text";
            String ADD_PROFILE_HASH = "ALTER TABLE "
                    + DATABASE_TABLE_PROFILES + " ADD COLUMN " + KEY_PROFILE_HASH + " text";
            database.execSQL(ADD_PROFILE_UUID);
            database.execSQL(ADD_PROFILE_HASH);

            // Only the row ids are read. Each row gets its own freshly generated UUID inside the
            // loop, not one value shared across rows.
            String SELECT_PROFILE_ID = String.format("SELECT %s FROM %s", KEY_ROWID, DATABASE_TABLE_PROFILES);
            Cursor cursorProfiles = database.query(SELECT_PROFILE_ID);
            // With an empty table, no transaction is opened; the cursor is just closed.
            if (cursorProfiles != null && cursorProfiles.getCount() > 0) {
                try {
                    // If an update throws, the catch logs it and setTransactionSuccessful is
                    // skipped, so the transaction is ended as unsuccessful instead of marked
                    // successful.
                    database.beginTransaction();
                    while (cursorProfiles.moveToNext()) {
                        Integer profileId = cursorProfiles.getInt(cursorProfiles.getColumnIndex(KEY_ROWID));
                        ContentValues profileUpdateValue = new ContentValues();
                        profileUpdateValue.put(KEY_PROFILE_UUID, UUID.randomUUID().toString());
                        // CONFLICT_NONE issues a plain UPDATE with no conflict clause. The id is
                        // bound as its string form, for example "5" for row 5.
                        database.update(DATABASE_TABLE_PROFILES, SQLiteDatabase.CONFLICT_NONE, profileUpdateValue, KEY_ROWID + "=?", new String[]{profileId.toString()});
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage(), e);
                } finally {
                    // Runs whether or not the loop threw, so the cursor is always closed and the
                    // transaction always ended.
                    cursorProfiles.close();
                    database.endTransaction();
                }
            } else if (cursorProfiles != null) {
                cursorProfiles.close();
            }
        }
    };

    /**
     * Both columns are nullable text with no default, so existing profiles get null in each.
     */
    private static final Migration Migration_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            String ADD_PROFILE_PKG_NAME = "ALTER TABLE "
                    + DATABASE_TABLE_PROFILES + " ADD COLUMN " + KEY_PROFILE_THIRD_PARTY_PKG_NAME + " text";
            String ADD_PROFILE_CERT_ALIAS = "ALTER TABLE "
                    + DATABASE_TABLE_PROFILES + " ADD COLUMN " + KEY_PROFILE_CERT_ALIAS + " text";
            database.execSQL(ADD_PROFILE_PKG_NAME);
            database.execSQL(ADD_PROFILE_CERT_ALIAS);
        }
    };

    /**
     * The type column is NOT NULL with default 0. The idle-timeout column is nullable with default
     * 0. Existing profiles read 0 in both.
     */
    private static final Migration Migration_11_12 = new Migration(11, 12) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            String ADD_PROFILE_TYPE = "ALTER TABLE "
                    + DATABASE_TABLE_PROFILES + " ADD COLUMN " + KEY_PROFILE_TYPE + " integer default 0 not null";
            String ADD_PROFILE_IDLE_TIMEOUT = "ALTER TABLE "
                    + DATABASE_TABLE_PROFILES + " ADD COLUMN " + KEY_PROFILE_IDLE_TIMEOUT + " integer default 0";
            database.execSQL(ADD_PROFILE_TYPE);
            database.execSQL(ADD_PROFILE_IDLE_TIMEOUT);
        }
    };

    /**
     * Existing rows get null in the new column. migrateSmartConnectionSetProfile fills it in the
     * 13→14 step.
     */
    private static final Migration Migration_12_13 = new Migration(12, 13) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            String ADD_PROFILE_CONNECTION_SET = "ALTER TABLE "
                    + DATABASE_TABLE_PROFILES + " ADD COLUMN " + KEY_PROFILE_CONNECTION_SET + " text";
            database.execSQL(ADD_PROFILE_CONNECTION_SET);
        }
    };

    /**
     * This step has no schema change; it only rewrites profile URL data.
     */
    private static final Migration Migration_13_14 = new Migration(13, 14) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // smart connection set support
            migrateSmartConnectionSetProfile(database);
        }
    };

    /**
     * Registering an empty 14→15 step gives Room a path to version 15, so a version-14 database
     * keeps its rows instead of being recreated.
     */
    private static final Migration Migration_14_15 = new Migration(14, 15) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // no schema changes
        }
    };

    /**
     * For each profile whose URL holds "|", stores the trimmed, fixURL-processed first segment as
     * the URL, and the processed segments that pass isValidUrl, joined by "|", as the connection
     * set. For example, with "A|B|C" where only B fails isValidUrl, the URL becomes fixURL("A")
     * and the set becomes fixURL("A")|fixURL("C"). A null URL, or one with no "|", leaves the row
     * unchanged.
     */
    private static void migrateSmartConnectionSetProfile(SupportSQLiteDatabase database) {
        String SELECT_PROFILE_ID = String.format("SELECT %s, %s FROM %s", KEY_ROWID, KEY_PROFILE_URL, DATABASE_TABLE_PROFILES);
        Cursor cursorProfiles = database.query(SELECT_PROFILE_ID);
        if (cursorProfiles != null && cursorProfiles.getCount() > 0) {
            try {
                database.beginTransaction();
                while (cursorProfiles.moveToNext()) {

                    // get the stored profile URL
                    String connectionURLs = cursorProfiles.getString(cursorProfiles.getColumnIndex(KEY_PROFILE_URL));
                    if (connectionURLs == null || !connectionURLs.contains("|"))
                        continue;

                    // split takes a regex, and a bare "|" is an alternation of two empty patterns,
                    // which would split between every character. Quoting makes it a literal
                    // separator.
                    String[] connectionUrlList = connectionURLs.split(Pattern.quote("|"));
                    StringBuilder connectionSet = new StringBuilder();
                    for (String connectionUrl : connectionUrlList) {
                        if (!StringUtil.isValidUrl(connectionUrl))
                            continue;
                        // isValidUrl is given the segment as split, while fixURL receives it
                        // trimmed.
                        connectionSet.append(StringUtil.fixURL(connectionUrl.trim()));
                        connectionSet.append("|");
                    }
                    String connection_set = connectionSet.toString();
                    // Drops the trailing "|". If no entry was valid the builder is empty and the
                    // connection set is stored as an empty string.
                    String final_connection_set  = connection_set.isEmpty() ? connection_set : connection_set.substring(0, connection_set.length() - 1);
                    ContentValues profileUpdateValue = new ContentValues();
                    // The first segment is used whether or not it passed isValidUrl.
                    profileUpdateValue.put(KEY_PROFILE_URL, StringUtil.fixURL(connectionUrlList[0].trim()));
                    profileUpdateValue.put(KEY_PROFILE_CONNECTION_SET, final_connection_set);
                    // The row id comes from the cursor's current row and is bound as a string.
                    database.update(DATABASE_TABLE_PROFILES, SQLiteDatabase.CONFLICT_NONE, profileUpdateValue, KEY_ROWID + "=?", new String[]{Integer.valueOf(cursorProfiles.getInt(cursorProfiles.getColumnIndex(KEY_ROWID))).toString()});
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
            } finally {
                cursorProfiles.close();
                database.endTransaction();
            }
        } else if (cursorProfiles != null) {
            cursorProfiles.close();
        }
    }
}
