/*
 * Returns the string from ConnectionsCommon.GetApplicableActions unchanged, adding no processing
 * of its own.
 */
package net.obralix.react.actions

import com.obralix.connectionscommon.ConnectionsCommon

class ConnectionsApplicableActions : ApplicableActionsSource {
    override fun getApplicableActions(): String {
        return ConnectionsCommon.GetApplicableActions()
    }
}
