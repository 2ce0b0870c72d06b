package net.jalnero.junos.pulse.android.room;

/**
 * The method signatures take and return HistoryEntry despite the interface name. count and update
 * return row counts as int.
 */
public interface ProfileDao {

    int count();

    Long insert(HistoryEntry config);

    int update(HistoryEntry obj);

    HistoryEntry findById(long index);

    int deleteAll();

}
