/*
 * Pairs each SQLite storage class constant with its lowercase SQL type name, which getSqlName
 * returns.
 */
package com.rsa.securidlib.android.database;

public enum SqlType
{
    SQL_NULL("null"),
    SQL_INTEGER("integer"),
    SQL_REAL("real"),
    SQL_TEXT("text"),
    SQL_BLOB("blob");

    private final String sqlName;

    SqlType(String sqlName)
    {
        this.sqlName = sqlName;
    }

    public String getSqlName()
    {
        return sqlName;
    }
}
