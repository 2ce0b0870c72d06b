package net.jalnero.junos.pulse.android.room;

import android.database.Cursor;

/** DAO of the logs table, implemented by LogDaoImpl. */
public interface LogDao {

    Long insert(LogEntry entry);

    int deleteAll();

    Cursor getAll();

    Cursor fetchByType(String logLevel);
}
