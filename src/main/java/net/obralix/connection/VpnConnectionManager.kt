/*
 * Contract for VPN operations exposed to React Native: reading connection info, profile settings
 * and status as WritableMaps, toggling the IFT TLS classic setting, and loading email from a
 * ReadableMap. It also covers managing RSA tokens imported from a file, through CTKIP or from CTF
 * data, and starting polling of connection stats, gateway status and gateway details by tunnel
 * name.
 */
package net.obralix.connection

import android.app.Activity
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.ArrayList

interface VpnConnectionManager {
    fun getConnectionInfo(connectionId: String?): WritableMap

    fun setIftTlsClassicEnabled(enabled: Boolean)

    fun isIftTlsClassicEnabled(): Boolean

    fun loadEmail(map: ReadableMap, activity: Activity): Boolean

    fun importRsaTokenFromFile(tokenName: String, tokenFilePath: String, filePass: String): Boolean

    fun importRsaTokenCtkip(tokenName: String, ctkipURL: String, ctkipActivationCode: String, useSsl: Boolean): Boolean

    fun getRsaTokenNicknames(): ArrayList<String>

    fun startConnectionStatsPolling(tunnelName: String?)

    fun importRsaTokenCtf(tokenName: String, ctf: String, ctfPassword: String): Boolean

    fun startGatewayStatusPolling(tunnelName: String?)

    fun deleteRsaToken(tokenName: String): Boolean

    fun getProfileSettings(connectionId: String?): WritableMap

    fun startGatewayDetailsPolling(tunnelName: String?)

    fun getConnectionStatus(tunnelName: String?): WritableMap
}
