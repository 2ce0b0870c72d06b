/*
 * Extends the VPN profile manager contract with two additions: a check for whether a profile
 * exists, and an update that rewrites an existing profile's connection settings, possibly under a
 * new name, returning a Long or null.
 */
package net.obralix.react.profiles

import net.obralix.modules.vpn.IVpnProfileManager

interface ConnectionProfileStore : IVpnProfileManager {

    fun updateConnection(serverUrl: String, username: String?,
                        profileName: String, updatedProfileName: String, realm: String?,
                        role: String?, certPath: String?, keyPath: String?, certAlias: String?): Long?

    fun hasProfile(profileName : String?): Boolean
}
