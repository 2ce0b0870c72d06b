/*
 * Holds the SQLiteOpenHelper that each DAO subclass opens and closes its databases from.
 */
package net.obralix.appvisibility.storage.dao;

import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDao {
    public SQLiteOpenHelper helper;

    public BaseDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }
}
