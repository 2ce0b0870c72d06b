package net.obralix.connection

import android.app.Activity
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.ArrayList

/**
 * Methods that take nullable names or paths must handle null themselves. hasConnection,
 * createProfile, updateProfile and importRsaTokenCtkip require non-null strings.
 */
interface VpnConnectionManager {
    fun getConnectionInfo(path: String?): WritableMap

    fun setEnabled(enabled: Boolean)

    fun isEnabled(): Boolean

    fun connect(options: ReadableMap, currentView: Activity): Boolean

    fun createProfile(url: String, connectionName: String, userName: String): Boolean

    fun importRsaTokenCtkip(url: String, connectionName: String, userName: String, expectProxy: Boolean): Boolean

    fun getConnectionNames(): ArrayList<String>

    fun deleteConnection(connName: String?)

    fun updateProfile(url: String, connectionName: String, userName: String): Boolean

    fun disconnect(connName: String?)

    fun hasConnection(connName: String): Boolean

    fun getProfileSettings(connName: String?): WritableMap

    fun startGatewayDetailsPolling(alias: String?)

    fun getConnectionStatus(server: String?): WritableMap
}
