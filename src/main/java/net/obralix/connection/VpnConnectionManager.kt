package net.obralix.connection

import android.app.Activity
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.ArrayList

interface VpnConnectionManager {
    fun getConnectionInfo(path: String?): WritableMap

    fun setIftTlsClassicEnabled(enabled: Boolean)

    fun isIftTlsClassicEnabled(): Boolean

    fun loadEmail(options: ReadableMap, currentView: Activity): Boolean

    fun importRsaTokenFromFile(url: String, connectionName: String, userName: String): Boolean

    fun importRsaTokenCtkip(url: String, connectionName: String, userName: String, expectProxy: Boolean): Boolean

    fun getRsaTokenNicknames(): ArrayList<String>

    fun startConnectionStatsPolling(connName: String?)

    fun importRsaTokenCtf(url: String, connectionName: String, userName: String): Boolean

    fun startGatewayStatusPolling(connName: String?)

    fun deleteRsaToken(connName: String): Boolean

    fun getProfileSettings(connName: String?): WritableMap

    fun startGatewayDetailsPolling(alias: String?)

    fun getConnectionStatus(server: String?): WritableMap
}
