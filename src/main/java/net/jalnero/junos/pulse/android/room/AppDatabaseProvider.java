/*
 * Holds the single process-wide Room database and the migrations that bring older files from
 * version 8 up to 15. getDatabase builds the database once under a class lock. Room then runs the
 * chained migrations in order on open. Most migrations add profiles columns; 13 to 14 instead
 * rewrites profile URLs through splitProfileUrls, and 14 to 15 changes nothing.
 */
package net.jalnero.junos.pulse.android.room;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.UUID;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.StringUtil;

public class AppDatabaseProvider {
    /**
     * volatile ensures threads that read the field without the lock see the fully built instance
     * set inside the synchronized block.
     */
    private static volatile AppDatabaseImpl INSTANCE = null;

    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The default is needed so existing rows get 0. SQLite refuses to add a NOT NULL
            // column without a default.
            database.execSQL("ALTER TABLE profiles ADD COLUMN profile_mdm integer default 0 not null");
        }
    };

    private static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE profiles ADD COLUMN profile_uuid text");
            database.execSQL("ALTER TABLE profiles ADD COLUMN profile_hash text");

            // Gives every existing profile a random UUID, with one update per row keyed by _id,
            // all inside one transaction.
            Cursor cursor = database.query(String.format("SELECT %s FROM %s", "_id", "profiles"));
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    database.beginTransaction();
                    while (cursor.moveToNext()) {
                        Integer index = cursor.getInt(cursor.getColumnIndex("_id"));

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("profile_uuid", UUID.randomUUID().toString());

                        database.update("profiles",
                                SQLiteDatabase.CONFLICT_NONE, contentValues, "_id=?",
                                new String[]{
                                        index.toString()
                                });
                    }

                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.d("AppDatabase", e.getMessage(), e);
                } finally {
                    cursor.close();
                    database.endTransaction();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    };

    private static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE profiles ADD COLUMN third_party_pkg_name text");
            database.execSQL("ALTER TABLE profiles ADD COLUMN profile_cert_alias text");
        }
    };

    private static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE profiles ADD COLUMN profile_type integer default 0 not null");
            // profile_type is NOT NULL with default 0. profile_idle_timeout stays nullable, but
            // existing rows still get 0 from its default.
            database.execSQL("ALTER TABLE profiles ADD COLUMN profile_idle_timeout integer default 0");
        }
    };

    private static final Migration MIGRATION_12_13 = new Migration(12, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE profiles ADD COLUMN profile_connection_set text");
        }
    };

    private static final Migration MIGRATION_13_14 = new Migration(13, 14) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            splitProfileUrls(database);
        }
    };

    private static final Migration MIGRATION_14_15 = new Migration(14, 15) {
        // Needed even with no schema change: without a 14 to 15 path,
        // fallbackToDestructiveMigration would drop and recreate every table on upgrade.
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No schema change for this version.
        }
    };

    // Moves '|'-separated profile URLs into profile_connection_set and keeps the first one as profile_url.
    private static void splitProfileUrls(SupportSQLiteDatabase database) {
        // Reads every profile's _id and URL. Rows whose URL contains no '|' are left unchanged.
        Cursor cursor = database.query(String.format("SELECT %s, %s FROM %s", "_id", "profile_url", "profiles"));
        if (cursor != null && cursor.getCount() > 0) {
            try {
                database.beginTransaction();
                while (cursor.moveToNext()) {
                    String profileUrl = cursor.getString(cursor.getColumnIndex("profile_url"));

                    if (profileUrl != null && profileUrl.contains("|")) {
                        // Pattern.quote is needed because split takes a regex, in which a bare |
                        // matches the empty string and would split between every character. split
                        // also drops trailing empty parts.
                        String[] urlList = profileUrl.split(Pattern.quote("|"));
                        StringBuilder urlBuilder = new StringBuilder();
                        for (String url : urlList) {
                            // isValidUrl sees the untrimmed part, while the stored value is
                            // trimmed and passed through fixURL. Each accepted part is followed by
                            // a '|'.
                            if (StringUtil.isValidUrl(url)) {
                                urlBuilder.append(StringUtil.fixURL(url.trim()));
                                urlBuilder.append("|");
                            }
                        }

                        String urlString = urlBuilder.toString();
                        // Drops the trailing "|". If no part passes isValidUrl, the builder is
                        // empty and the connection set is stored as an empty string.
                        String connectionSet = urlString.isEmpty() ? urlString : urlString.substring(0, urlString.length() - 1);

                        ContentValues contentValues = new ContentValues();
                        // profile_url takes the first part, trimmed and fixed, even when that part
                        // failed isValidUrl. Example: for "u1|u2" with both parts valid,
                        // profile_url becomes fixURL("u1") and the set becomes
                        // fixURL("u1")|fixURL("u2").
                        contentValues.put("profile_url", StringUtil.fixURL(urlList[0].trim()));
                        contentValues.put("profile_connection_set", connectionSet);
                        database.update("profiles",
                            SQLiteDatabase.CONFLICT_NONE, contentValues, "_id=?",
                            new String[]{
                                Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))).toString()
                            });
                    }
                }

                database.setTransactionSuccessful();
            } catch (Exception e) {
                // On error the transaction ends unmarked, so the URL rewrites made so far are not
                // kept, and the upgrade continues.
                Log.d("AppDatabase", e.getMessage(), e);
            } finally {
                cursor.close();
                database.endTransaction();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    public static AppDatabaseImpl getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized(AppDatabaseProvider.class) {
                if (INSTANCE == null) {
                    RoomDatabase.Builder<AppDatabaseImpl> builder = Room.databaseBuilder(context, AppDatabaseImpl.class, "obralix");
                    // Main-thread queries are allowed, so DAO calls made on the UI thread do not
                    // throw.
                    builder.allowMainThreadQueries();
                    // Upgrading from a version with no migration path, such as one below 8, drops
                    // all tables and recreates them empty instead of failing.
                    builder.fallbackToDestructiveMigration();
                    builder.addMigrations(MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15);
                    INSTANCE = (AppDatabaseImpl)builder.build();
                }
            }
        }

        // Every caller gets the same instance; a context passed after the first build is ignored.
        return INSTANCE;
    }
}
