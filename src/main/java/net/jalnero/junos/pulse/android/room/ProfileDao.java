package net.jalnero.junos.pulse.android.room;

/**
 * The method signatures take and return HistoryEntity despite the interface name. count and update
 * return row counts as int.
 */
public interface ProfileDao {

    int count();

    Long insert(HistoryEntity config);

    int update(HistoryEntity obj);

    HistoryEntity findById(long index);

}
