/*
 * Validates an edit request from a React Native map and applies it to an existing stored
 * connection profile. Checks run in order: server URL, existing name, stored profile, then a
 * rename clash, and each failure throws its own exception type. The certificate data is read and
 * the store updated only after every check passes.
 */
package net.obralix.connection

import com.facebook.react.bridge.ReadableMap
import net.obralix.react.errors.VpnConfigException
import net.obralix.react.errors.VpnSetupException
import net.obralix.react.errors.VpnStateException
import net.obralix.react.profiles.ConnectionProfileStore
import net.obralix.react.validation.UrlValidator

class ConnectionCreator(
    private val urlUtilRepo: UrlValidator,
    private val profileManager: ConnectionProfileStore
) {
    fun createConnection(detail: ReadableMap): Boolean {
        val serverURL = detail.getString("serverURL")
        val existingConnectionName = detail.getString("existingConnectionName")
        val connectionName = detail.getString("connectionName")
        val accountName = detail.getString("userName")

        if (serverURL.isNullOrEmpty() || !urlUtilRepo.isValidUrl(serverURL)) {
            throw VpnStateException()
        }

        if (existingConnectionName.isNullOrEmpty()) {
            throw VpnSetupException()
        }

        val profile = profileManager.getProfile(existingConnectionName)
        if (profile == null) {
            throw VpnSetupException()
        }

        // A rename is refused when another profile already holds the new name; keeping the same
        // name skips this check.
        if (existingConnectionName != connectionName &&
            profileManager.hasProfile(connectionName)
        ) {
            throw VpnConfigException()
        }

        // The !! means a request without selectedCert fails with a null-pointer exception, and
        // only after the name checks have passed.
        val connectionCert = detail.getMap("selectedCert")!!
        val realm = detail.getString("realm")
        val role = detail.getString("role")
        val certAlias =
            if (connectionCert.hasKey("certificateDataKeyAlias")) {
                connectionCert.getString("certificateDataKeyAlias") ?: ""
            } else {
                ""
            }

        // Missing optional fields become empty strings, and a missing new name keeps the existing
        // one; success means the store returned any non-null value.
        val success = profileManager.updateConnection(
            serverURL,
            accountName ?: "",
            existingConnectionName,
            connectionName ?: existingConnectionName,
            realm ?: "",
            role ?: "",
            connectionCert.getString("certificateDataPath"),
            connectionCert.getString("certificateDataKeyPath"),
            certAlias
        )

        return success != null
    }
}
