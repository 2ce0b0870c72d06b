/*
 * Describes each column of the logs table: its name, its SQL type and its position. The types are
 * used to build the table, and the positions are used to read cursor fields.
 */
package com.rsa.securidlib.android.log;

import com.rsa.securidlib.android.database.SqlType;

/**
 * Enumeration of columns in the logs table.
 */
public enum LogColumn {

    ID("_ID", 0, SqlType.SQL_INTEGER.getSqlName()), MESSAGE("MESSAGE", 1, SqlType.SQL_TEXT.getSqlName()), LEVEL("LEVEL", 2, SqlType.SQL_INTEGER.getSqlName()), CREATED_ON(
            "CREATED_ON", 3, SqlType.SQL_INTEGER.getSqlName());

    private final String columnName;
    /**
     * Must equal the column's place in the create statement, because LogStore.cursorToEntry reads
     * fields by this number.
     */
    private final int index;
    private final String sqlType;

    private LogColumn(String columnName, int index, String sqlType) {
        this.columnName = columnName;
        this.index = index;
        this.sqlType = sqlType;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the sqlType
     */
    public String getSqlType() {
        return sqlType;
    }

    /**
     * @return the name
     */
    public String getColumnName() {
        return columnName;
    }
}
