package net.jalnero.junos.pulse.android.room;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * The app's Room database (file "obralix", schema 15: tables logs, history and profiles). Room's
 * generated AppDatabaseImpl_Impl builds the DAOs; AppDatabaseProvider holds the one instance.
 */
public abstract class AppDatabaseImpl extends RoomDatabase {

    /** The history table (visited links), rows as HistoryEntity. */
    public abstract HistoryDao historyDao();

    /** The logs table, rows as LogsEntity. */
    public abstract LogsDao logDao();

    /** The profiles table (VPN profiles), rows as Profile2. */
    public abstract RecordDao profileDao();

    /** Deletes every row of the three tables in one transaction. */
    @Override
    public void clearAllTables() {
        // Room forbids this on the main thread; the assertion throws there rather than block the
        // UI.
        assertNotMainThread();
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // All three deletes commit together. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back and no table is left half cleared.
        beginTransaction();
        try {
            db.execSQL("DELETE FROM `logs`");
            db.execSQL("DELETE FROM `history`");
            db.execSQL("DELETE FROM `profiles`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }
}
