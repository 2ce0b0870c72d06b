/*
 * Checks that a named profile exists, throwing VpnSetupException if not, then returns the
 * applicable-actions string from ApplicableActionsSource, which takes no profile argument, so
 * every existing name gets the same call.
 */
package net.obralix.connection

import net.obralix.react.actions.ApplicableActionsSource
import net.obralix.react.errors.VpnSetupException
import net.obralix.react.profiles.ConnectionProfileStore

class ConnectionResolver(
    private val profileManagerRepo: ConnectionProfileStore,
    private val connectionsCommonRepo: ApplicableActionsSource
) {
    fun resolveConnection(connName: String): String {
        val profile = profileManagerRepo.getProfile(connName)
        if (profile == null) {
            throw VpnSetupException()
        }
        return connectionsCommonRepo.getApplicableActions()
    }
}
