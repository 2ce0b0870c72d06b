/*
 * Holds the SQLiteOpenHelper from which each repository subclass opens its databases.
 */
package net.obralix.appvisiblity.cache.db.repository;

import android.database.sqlite.SQLiteOpenHelper;

public abstract class AppVisibilityBaseRepository {

    public SQLiteOpenHelper mSqlHelper;

    public AppVisibilityBaseRepository(SQLiteOpenHelper sqHelpr) {
        mSqlHelper = sqHelpr;
    }
}
