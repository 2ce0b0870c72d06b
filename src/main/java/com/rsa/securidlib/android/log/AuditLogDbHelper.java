/*
 * Creates the SQLite database that holds the logs table and shares one helper instance, so every
 * LogStore built from any AuditLog opens the same database.
 */
package com.rsa.securidlib.android.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AuditLogDbHelper extends SQLiteOpenHelper {

    /**
     * Set by the first getInstance call; later calls return it whatever context they pass.
     */
    private static AuditLogDbHelper instance = null;
   

    public AuditLogDbHelper(Context context) {
        // Schema version 1; raising this number makes the platform call onUpgrade on an existing
        // database.
        super(context, "securidlogdb7", null, 1);
    }

    /**
     * Return singleton.
     */
    public static AuditLogDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuditLogDbHelper(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("create table ").append("logs").append(" (");
        // Columns are declared in LogColumn index order, so a query over all columns lets
        // LogStore.cursorToEntry read each field by position.
        sqlBuilder.append(LogColumn.ID.getColumnName()).append(" ").append(LogColumn.ID.getSqlType()).append(" PRIMARY KEY, ");
        sqlBuilder.append(LogColumn.MESSAGE.getColumnName()).append(" ").append(LogColumn.MESSAGE.getSqlType()).append(" null, ");
        sqlBuilder.append(LogColumn.LEVEL.getColumnName()).append(" ").append(LogColumn.LEVEL.getSqlType()).append(" not null,");
        sqlBuilder.append(LogColumn.CREATED_ON).append(" ").append(LogColumn.CREATED_ON.getSqlType()).append(" not null");
        sqlBuilder.append(");");
        db.execSQL(sqlBuilder.toString());
    }

    /**
     * An upgrade discards every stored log rather than migrating rows.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the existing table if any

        db.execSQL("DROP TABLE IF EXISTS " + "logs");

        // Recreate it

        onCreate(db);
    }
}
