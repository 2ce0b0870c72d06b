/*
 * Lazily builds one process-wide HostConnectionDao on first use. Each record call then appends a
 * single host_details row through it.
 */
package net.obralix.appvisibility.storage;

import android.content.Context;

import net.obralix.appvisibility.storage.dao.HostConnectionDao;
import net.obralix.appvisibility.storage.model.HostConnection;

public class HostConnectionRecorder {
    /**
     * Built from the first caller's context and reused afterward; contexts passed later are
     * ignored.
     */
    private static HostConnectionDao hostDao;

    private static HostConnectionDao getDao(Context context) {
        if (hostDao == null)
            hostDao = new HostConnectionDao(new AppVisibilityDbHelper(context));
        return hostDao;
    }

    public static void record(Context context, long connectionTimeStamp, String packageName, String hostName) {
        getDao(context).insert(new HostConnection(packageName, hostName, connectionTimeStamp));
    }

}
