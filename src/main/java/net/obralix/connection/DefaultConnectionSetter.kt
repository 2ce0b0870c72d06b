/*
 * Makes a named stored profile the default connection, then notifies the JS side with a
 * connectionStatusEventConfigChange event carrying an empty map. An empty name or unknown profile
 * throws VpnSetupException before anything changes.
 */
package net.obralix.connection

import com.facebook.react.bridge.Arguments
import com.obralix.connectionstatuseventemitter.ConnectionStatusEvent
import net.obralix.react.errors.VpnSetupException
import net.obralix.react.profiles.ConnectionProfileStore

class DefaultConnectionSetter(private val profileManagerRepo: ConnectionProfileStore) {
    fun setDefaultConnection(connectionName: String) {
        if (connectionName.isEmpty()) {
            throw VpnSetupException()
        }

        val profile = profileManagerRepo.getProfile(connectionName)
        if (profile == null) {
            throw VpnSetupException()
        }
        profileManagerRepo.makeDefaultConnection(profile)
        ConnectionStatusEvent.getInstance()
            .sendEvent("connectionStatusEventConfigChange", Arguments.createMap())
    }
}
