package net.jalnero.junos.pulse.android.room;

import java.util.List;

/** DAO of the profiles table (VPN profiles), implemented by ProfileDaoImpl. */
public interface RecordDao {

    int update(Profile2 record);

    Long insert(Profile2 record);

    List<Profile2> getAll();

    Profile2 getById(long id);

    int deleteById(long id);

    /**
     * Returns every profile with that name as a list.
     */
    List<Profile2> getByName(String name);
}
