package net.obralix.react.profiles

import net.jalnero.junos.pulse.android.JunosApplication
import net.obralix.modules.vpn.VpnProfileManager

class ConnectionProfileStoreImpl : VpnProfileManager(JunosApplication.getApplication()), ConnectionProfileStore {

    override fun hasProfile(profileName: String?) : Boolean {
        // Null or empty names are never treated as existing.
        if(profileName == null || profileName.isEmpty()) {
            return false
        }
        if(profiles.isEmpty()) {
            return false
        }
        for(profile in profiles) {
            // Names compare case-insensitively, so "Work" matches "work".
            if(profileName.equals(profile.name, true)) {
                return true
            }
        }
        return false
    }

    override fun saveConnection2(serverUrl: String, realm: String?,
                                 profileName: String, updatedProfileName: String,
                                 username: String?, password: String?,
                                 certName: String?, pin: String?, domain: String?): Long? {

        // Throws if profileName does not exist; call hasProfile first.
        val profile = getProfile(profileName)!!
        var certPath: String? = null

        // Only smart connection set URLs get a cert path, trimmed of leading and trailing spaces
        // and control characters.
        if (isSmartConnectionSetUrl(serverUrl)) {
            certPath = serverUrl.trim { it <= ' ' }
        }

        // Keeps the stored database id, flags and idle timeout while replacing name, URL and
        // credentials.
        return saveConnection(profile.databaseId,
                updatedProfileName,
                serverUrl,
                realm,
                profile.flags,
                username,
                password,
                certName,
                pin,
                domain, false,
                null, 0, profile.idleTimeout, certPath)
    }
}
