/*
 * Defines the SQLite schema for the app-visibility store: host_details holds one row per observed
 * connection, and app_aggregated_report holds one JSON string per row. SQLiteOpenHelper runs
 * onCreate on first open and onUpgrade when the file's version is below DATABASE_VERSION.
 */
package net.obralix.appvisibility.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.jalnero.junos.pulse.android.util.Log;

public class AppVisibilityDbHelper extends SQLiteOpenHelper {
    public static String DATABASE_NAME = "app_visibility.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, and onUpgrade discards all
     * stored rows.
     */
    public static int DATABASE_VERSION = 13;

    public AppVisibilityDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i("AppVisibility", "onCreate: Creating Table");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS host_details("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "connection_time_stamp INTEGER NOT NULL, "
                + "package_name TEXT NOT NULL, "
                + "host_name TEXT NOT NULL" + ")");

        // AUTOINCREMENT means IDs are never reused. removeTopRows depends on this when it treats
        // the lowest IDs as the oldest reports.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS app_aggregated_report("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "json_value TEXT NOT NULL" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i("AppVisibility", "onUpgrade: From version " + oldVersion + "to " + newVersion);
        // There is no migration: both tables are dropped and rebuilt, so pending host rows and
        // unsent reports are lost.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS host_details");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS app_aggregated_report");
        onCreate(sqLiteDatabase);
    }

}
