/*
 * Shows the system KeyChain picker so the user can choose a private-key alias, with the given
 * alias offered as the suggestion, and passes the result to an AliasListener.
 */
package net.obralix.connection

import android.app.Activity
import android.security.KeyChain

class CertificateChooser(private val currentActivity: Activity) {

    fun chooseKeyAlias(alias: String, listener: AliasListener) {
        KeyChain.choosePrivateKeyAlias(
            currentActivity,
            { chosenAlias -> notifyAlias(listener, chosenAlias) },
            arrayOf<String>(),
            null,
            null,
            -1,
            alias
        )
    }

    fun interface AliasListener {
        fun onAliasSelected(alias: String)
    }

    companion object {
        private fun notifyAlias(listener: AliasListener, alias: String?) {
            // A cancelled picker yields null, so null or blank is turned into an empty string and
            // listeners never receive null.
            if (alias.isNullOrBlank()) {
                listener.onAliasSelected("")
                return
            }
            listener.onAliasSelected(alias)
        }
    }
}
