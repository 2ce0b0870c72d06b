/*
 * Implements the store on top of a VpnProfileManager bound to the application instance, so it
 * works on the same profiles the inherited methods manage. updateConnection looks up the existing
 * profile and keeps its stored id, flags and idle timeout. It then saves the new values through
 * the inherited saveConnection.
 */
package net.obralix.react.profiles

import net.jalnero.junos.pulse.android.JunosApplication
import net.obralix.modules.vpn.VpnProfileManager

class ConnectionProfileStoreImpl : VpnProfileManager(JunosApplication.getApplication()), ConnectionProfileStore {

    override fun hasProfile(profileName: String?) : Boolean {
        if(profileName == null || profileName.isEmpty()) {
            return false
        }
        if(profiles.isEmpty()) {
            return false
        }
        for(profile in profiles) {
            // Names are compared ignoring case, so "Office" matches a profile stored as "office";
            // a null or empty name always returns false.
            if(profileName.equals(profile.name, true)) {
                return true
            }
        }
        return false
    }

    override fun updateConnection(serverUrl: String, username: String?,
                                 profileName: String, updatedProfileName: String,
                                 realm: String?, role: String?,
                                 certPath: String?, keyPath: String?, certAlias: String?): Long? {

        // The profile must already exist. If getProfile returns null, the !! throws
        // NullPointerException before anything is saved.
        val profile = getProfile(profileName)!!
        var connectionSet: String? = null

        // Only smart connection set URLs get a connection set, trimmed of leading and trailing spaces
        // and control characters.
        if (isSmartConnectionSetUrl(serverUrl)) {
            connectionSet = serverUrl.trim { it <= ' ' }
        }

        // The database id, flags and idle timeout are copied from the stored profile, so only the
        // passed fields change. For a URL that is not a smart connection set, connectionSet stays
        // null.
        return saveConnection(profile.databaseId,
                updatedProfileName,
                serverUrl,
                username,
                profile.flags,
                realm,
                role,
                certPath,
                keyPath,
                certAlias, false,
                null, 0, profile.idleTimeout, connectionSet)
    }
}
