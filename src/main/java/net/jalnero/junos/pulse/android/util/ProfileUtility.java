package net.jalnero.junos.pulse.android.util;

import android.content.Context;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;

/**
 * Writes VPN profiles to the profile database (JunosDbAdapter) for the profile managers: add,
 * update and delete by database id. Each write refreshes the in-app profile list, as the other
 * writers of the profile table do.
 */
public class ProfileUtility {
    private final JunosDbAdapter mDbAdapter;

    public ProfileUtility(Context context) {
        mDbAdapter = new JunosDbAdapter(context);
    }

    /** Adds a profile and returns its database id. */
    public int addProfile(String name, String url, String username, String realm, String role,
                          String certPath, String keyPath, int flags, String uuid, String hash,
                          String thirdPartyPkgName, String certAlias, int trigger, int idleTimeout,
                          String connectionSet) {
        // Write and refresh under one lock, so no other writer of the profile table changes it in
        // between and the in-app list matches what was written.
        synchronized (JunosDbAdapter.VpnProfileDbLock) {
            // The long row id is cast to int, which keeps only its low 32 bits.
            int id = (int) mDbAdapter.createProfile(name, url, username, realm, role, certPath, keyPath,
                    flags, uuid, hash, thirdPartyPkgName, certAlias, trigger, idleTimeout, connectionSet);
            mDbAdapter.refreshProfileContents();
            return id;
        }
    }

    /** Adds a manually triggered profile without idle timeout or connection set. */
    public int addProfile(String name, String url, String username, String realm, String role,
                          String certPath, String keyPath, int flags, String uuid, String hash,
                          String thirdPartyPkgName, String certAlias) {
        return addProfile(name, url, username, realm, role, certPath, keyPath, flags, uuid, hash,
                thirdPartyPkgName, certAlias, 0, 0, null);
    }

    /** Updates a profile; its third-party package stays as stored. */
    public boolean updateProfile(long id, String name, String url, String username, String realm,
                                 String role, String certPath, String keyPath, int flags, String hash,
                                 String certAlias, int trigger, int idleTimeout, String connectionSet) {
        // Read from the app's cached profiles before taking the lock; for an unknown id the
        // package is written as null.
        VpnProfile stored = JunosApplication.getApplication().getProfile(id);
        String thirdPartyPkgName = stored != null ? stored.getThirdPartyPkgName() : null;
        synchronized (JunosDbAdapter.VpnProfileDbLock) {
            boolean updated = mDbAdapter.updateProfile(id, name, url, username, realm, role, certPath, keyPath,
                    flags, hash, thirdPartyPkgName, certAlias, trigger, idleTimeout, connectionSet);
            mDbAdapter.refreshProfileContents();
            return updated;
        }
    }

    /** Updates a profile, keeping its trigger, idle timeout and connection set. */
    public boolean updateProfile(long id, String name, String url, String username, String realm,
                                 String role, String certPath, String keyPath, int flags, String hash,
                                 String certAlias) {
        VpnProfile stored = JunosApplication.getApplication().getProfile(id);
        // The trigger is stored as its enum ordinal; an unknown profile or a missing trigger gives
        // 0.
        int trigger = stored != null && stored.getTrigger() != null ? stored.getTrigger().ordinal() : 0;
        int idleTimeout = stored != null ? stored.getIdleTimeout() : 0;
        // Only smart connection set profiles carry a connection set; for any other profile it is
        // written as null.
        String connectionSet = stored instanceof SmartConnectionSetVpnProfile
                ? ((SmartConnectionSetVpnProfile) stored).getConnectionSet() : null;
        return updateProfile(id, name, url, username, realm, role, certPath, keyPath, flags, hash,
                certAlias, trigger, idleTimeout, connectionSet);
    }

    public boolean deleteProfile(long id) {
        synchronized (JunosDbAdapter.VpnProfileDbLock) {
            boolean deleted = mDbAdapter.deleteProfile(id);
            // The list is refreshed even when no row was deleted.
            mDbAdapter.refreshProfileContents();
            return deleted;
        }
    }
}
