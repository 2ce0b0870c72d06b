package net.obralix.connection

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.obralix.connectioneventemitter.ConnectionEventEmitter
import com.obralix.enummanager.Enums
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.R
import net.jalnero.junos.pulse.android.ift.CorrelateLogger
import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.jalnero.junos.pulse.android.ui.EmailActivity
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper
import net.jalnero.junos.pulse.android.util.Log
import net.jalnero.junos.pulse.android.util.PulseUtil
import net.jalnero.junos.pulse.android.vpn.SslVpnStats
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection
import net.jalnero.junos.pulse.android.vpnservice.VpnAdvanceGatewayStatus
import net.obralix.modules.vpn.VpnProfileManager
import net.obralix.pws.ui.ThroughputFormatter
import net.obralix.components.ComponentRegistry
import net.obralix.react.errors.VpnSetupException
import net.obralix.react.validation.ProfileTypes
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class ConnectionApiImpl : VpnConnectionManager {
    companion object {
        private var profileManager: VpnProfileManager? = null
        private var vpnConnection: VpnServiceConnection? = null
        private var gatewayStatus: VpnAdvanceGatewayStatus? = null
        private val actionsProvider: ConnectionResolver = ComponentRegistry.getInstance().connectionResolver
        private var instance: ConnectionApiImpl? = null
        private var statsThread: Thread? = null
        private var detailsThread: Thread? = null
        private var gwStatusThread: Thread? = null

        private var tokenName: String? = null
        private var ctkipUrl: String? = null
        private var ctkipActivationCode: String? = null
        private var ctkipFlag = false
        private var ctfData: String? = null
        private var ctfPassword: String? = null
        private var tokenFilePath: String? = null
        private var tokenFilePass: String? = null

        private var useCtkip = false
        private var useCtf = false
        private var useTokenFile = false

        /**
         * This flag is shared by every polling thread started from any instance. Each loop checks
         * it once per two-second cycle, so setting it to false stops all pollers within about two
         * seconds.
         */
        @Volatile
        var running = AtomicBoolean(true)
            private set

        /**
         * profileManager is rebuilt on every call, even when the singleton already exists, so
         * every instance sees the most recently created manager.
         */
        fun createInstance(): ConnectionApiImpl {
            profileManager = VpnProfileManager(JunosApplication.getApplication())
            if (instance == null) {
                instance = ConnectionApiImpl()
            }
            return instance as ConnectionApiImpl
        }

        /**
         * Poll the advanced gateway status of [tunnelName] and emit its traffic details.
         */
        private fun pollGatewayDetails(tunnelName: String, connectionApi: ConnectionApiImpl) {
            // Just poll for gateway status until told to stop
            while (running.get()) {
                // This status is refetched on every cycle and stored in the shared companion
                // field, so a concurrent getConnectionStatus call can overwrite it between fetch
                // and use.
                gatewayStatus = vpnConnection?.getAdvanceGatewayStatus(tunnelName)
                val gateWayDetails = Arguments.createMap()
                // Negative counters are clamped to 0 before formatting. Type 0 formats a
                // throughput rate and type 1 formats a byte total. For example, an ingress of -5
                // is sent as the formatted value of "0".
                gateWayDetails.putString("connectionGenericIngressData", connectionApi.formatThroughput(
                        gatewayStatus, 0.coerceAtLeast(gatewayStatus?.throughputIngress ?: 0).toString(), 0))
                gateWayDetails.putString("connectionGenericEgressData", connectionApi.formatThroughput(
                        gatewayStatus, 0.coerceAtLeast(gatewayStatus?.throughputEgress ?: 0).toString(), 0))
                gateWayDetails.putString("connectionSentData", connectionApi.formatThroughput(
                        gatewayStatus, 0L.coerceAtLeast(gatewayStatus?.sentByte ?: 0L).toString(), 1))
                gateWayDetails.putString("connectionReceivedData", connectionApi.formatThroughput(
                        gatewayStatus, 0L.coerceAtLeast(gatewayStatus?.recvByte ?: 0L).toString(), 1))

                ConnectionEventEmitter
                        .getInstance()
                        .sendEvent("advancedConnectionDetailsGWDynamicDetailEvent", gateWayDetails)

                // An interrupt during the sleep ends the thread instead of continuing, so
                // interrupting a poller stops it even while running is still true.
                try {
                    Thread.sleep(2000L)
                } catch (e: Exception) {
                    // the sleep can throw InterruptedException,
                    // in any case just exit the thread
                    break
                }
            }
        }

        /**
         * Poll VpnServiceConnection for gateway status changes.
         */
        private fun pollGatewayStatus() {
            // Just poll for gateway status until told to stop
            while (running.get()) {
                val gwStatusMap = Arguments.createMap()
                val gwStsList = vpnConnection?.gateways

                if (gwStsList != null) {
                    for (gwName in gwStsList) {
                        val gwSts = vpnConnection?.getGatewayStatus(gwName)
                        // Status code 3 is the only value treated as connected, matching
                        // isConnected. A gateway whose status lookup returns null is reported as
                        // disconnected.
                        val gwConnectedStatus =
                                if (gwSts != null && gwSts.status == 3)
                                    "connected"
                                else
                                    "disconnected"
                        gwStatusMap.putString(gwName, gwConnectedStatus)
                    }
                }

                ConnectionEventEmitter
                        .getInstance()
                        .sendEvent("advancedConnectionDetailsGWStatusEvent", gwStatusMap)

                try {
                    Thread.sleep(2000L)
                } catch (e: Exception) {
                    // the sleep can throw InterruptedException,
                    // in any case just exit the thread
                    break
                }
            }
        }

        private fun pollConnectionStats(connectionApi: ConnectionApiImpl) {
            // Just poll for stats until told to stop
            while (running.get()) {
                val statsResponseMap = Arguments.createMap()
                // Poll stats
                val stats = JunosApplication.getApplication().vpnStats
                // The counters are copied into the instance fields before being read back, so
                // other readers of rxBytes and txBytes see the latest polled values.
                connectionApi.rxBytes.set(stats.Rx)
                connectionApi.txBytes.set(stats.Tx)

                statsResponseMap.putString("connectionVpnType", stats.transportMode)
                statsResponseMap.putString("connectionSentData", connectionApi.txBytes.get().toString())
                statsResponseMap.putString("connectionReceivedData", connectionApi.rxBytes.get().toString())

                ConnectionEventEmitter
                        .getInstance()
                        .sendEvent("advConnectionDetailEvent", statsResponseMap)

                try {
                    Thread.sleep(2000L)
                } catch (e: Exception) {
                    // the sleep can throw InterruptedException,
                    // in any case just exit the thread
                    break
                }
            }
        }
    }

    @Volatile
    private var rxBytes = AtomicLong(0L)

    @Volatile
    private var txBytes = AtomicLong(0L)

    /**
     * Get profile information of an existing profile.
     * @param connectionId unique fetch identifier.
     * @return map with profile information inside.
     */
    override fun getProfileSettings(connectionId: String?): WritableMap {
        // if profile name is not valid throw
        if (connectionId == null) {
            throw VpnSetupException()
        }

        // load Profile, if profile doesn't exist throw
        val profile = profileManager?.getProfile(connectionId) ?: throw VpnSetupException()

        val profileSettingsMap = Arguments.createMap()
        // Authentication type
        val authType = ProfileTypes.Classifier.getAuthMethodType(profile)
        val connectionType = ProfileTypes.Classifier.getConnectionType(profile)

        profileSettingsMap.putString("connectionID", profile.databaseId.toString())
        profileSettingsMap.putString("connectionName", profile.name)
        profileSettingsMap.putString("userName", profile.username)
        profileSettingsMap.putString("password", profile.password)
        profileSettingsMap.putInt("authMethod", authType)
        profileSettingsMap.putString("serverURL", profile.url)
        profileSettingsMap.putString("role", profile.role)
        profileSettingsMap.putString("realm", profile.realm)
        profileSettingsMap.putInt("connectionType", connectionType)
        profileSettingsMap.putString("onDemandEnabled", java.lang.String.valueOf(profile.isOnDemandProfile))

        // Certificate information
        val certificateMap = Arguments.createMap()
        certificateMap.putString("certificateDataPath", profile.certPath)
        certificateMap.putString("certificateDataKeyPath", profile.keyPath)
        certificateMap.putString("certificateDataKeyAlias", profile.certAlias)
        profileSettingsMap.putMap("selectedCert", certificateMap)
        profileSettingsMap.putBoolean("connectionIsEditable", ProfileTypes.Classifier.isEditable(profile))

        val sourceType = ProfileTypes.Classifier.getConnectionSourceType(profile)

        val knoxVpnSupported = PulseUtil.isKnoxVpnSupported()
        val isCallerPkgKnoxVpn: Boolean
        if (knoxVpnSupported) {
            val pkgName = JunosApplication.getApplication().callerPkgName
            // Manual connect and disconnect are locked only when the caller package is exactly
            // "KnoxFramework", and that check is made only on devices where Knox VPN is supported.
            isCallerPkgKnoxVpn = (!pkgName.isNullOrBlank() && pkgName == "KnoxFramework")
        } else {
            isCallerPkgKnoxVpn = false
        }

        // On-demand, Knox-launched and UI-less profiles forbid manual connect and disconnect.
        // Manual add is forbidden only for on-demand profiles that were not launched by Knox. When
        // none of these apply, both keys are left out of the map.
        if (profile.isOnDemandProfile || isCallerPkgKnoxVpn || profile.isUILessVPNAuth) {
            profileSettingsMap.putBoolean("connectionDisallowManualConnectOrDisconnect", true)
            if (!isCallerPkgKnoxVpn && profile.isOnDemandProfile) {
                Log.d("Knox not Supported and ondemand : K_CONNECTION_DISALLOW_MANUAL_ADD_PROFILE set true")
                profileSettingsMap.putBoolean("connectionDisallowManualAddProfile", true)
            } else {
                Log.d("K_CONNECTION_DISALLOW_MANUAL_ADD_PROFILE set false")
                profileSettingsMap.putBoolean("connectionDisallowManualAddProfile", false)
            }

        }
        profileSettingsMap.putInt("connectionSourceType", sourceType)

        val defaultProfileId = JunosApplication.getApplication().defaultProfileID
        // connectionIsEnable marks whether this profile is the default profile, compared by
        // database id.
        profileSettingsMap.putBoolean("connectionIsEnable", profile.databaseId == defaultProfileId)

        // connection status
        putConnectionState(profile, profileSettingsMap)

        profileSettingsMap.putString("applicableActions", actionsProvider.resolveConnection(profile.name))

        /*
         * ADD connectionAdvConnDetails CALL FOR THE CONNECTED PROFILE WITH THE
         * FOLLOWING DATA
         */
        if (JunosApplication.getApplication().activeProfile != null
                && JunosApplication.getApplication().isVpnConnected
                && profile.databaseId == JunosApplication.getApplication().activeProfile.databaseId) {
            val advancedConnectionDetailsMap = Arguments.createMap()
            val stats = JunosApplication.getApplication().vpnStats
            val ipv4Address: String? = stats.Ipaddr
            val ipv6Address: String? = stats.Ipaddr6
            val maxTimeout = JunosApplication.getApplication().session.params().maxTimeout

            // Elapsed time is whole seconds since startTime, truncated. For example, a start
            // 90,500 ms ago gives 90.
            advancedConnectionDetailsMap.putInt("connectionElapsedTime", ((System.currentTimeMillis() - JunosApplication.getApplication().startTime) / 1000).toInt())
            advancedConnectionDetailsMap.putInt("connectionTotalSessionDuration", maxTimeout.toInt())
            if (ipv4Address != null && ipv4Address.isNotEmpty()) {
                advancedConnectionDetailsMap.putString("connectionIPv4Add", ipv4Address)
            }
            if (ipv6Address != null && ipv6Address.isNotEmpty()) {
                advancedConnectionDetailsMap.putString("connectionIPv6Add", ipv6Address)
            }
            // Hardcoded values as they are not part of the profile.
            advancedConnectionDetailsMap.putString("connectionTunnelType", "VPN")
            // The state string is compared with the FIPS resource text, so FIPS is reported only
            // when the connection is in that exact state.
            advancedConnectionDetailsMap.putBoolean("connectionFipsConnection", stats.State == getResourceString(R.string.vpn_state_fip))
            advancedConnectionDetailsMap.putString("protocol", JunosApplication.ACTIVE_CONNECTION_PROTOCOL)

            profileSettingsMap.putMap("connectionAdvConnDetails", advancedConnectionDetailsMap)
        }
        return profileSettingsMap
    }

    /**
     * Start emitting traffic details of the gateway [tunnelName].
     * @param tunnelName unique tunnel identifier.
     */
    override fun startGatewayDetailsPolling(tunnelName: String?) {
        if (tunnelName == null || tunnelName.isEmpty()) {
            throw VpnSetupException()
        }
        vpnConnection = JunosApplication.getApplication().vpnConn
        // The previous details poller is interrupted first, so only one poller emits the event.
        detailsThread?.interrupt()
        detailsThread = Thread { pollGatewayDetails(tunnelName, this) }.also { it.start() }
    }

    /**
     * Delete the profile [connectionId] from the profile manager.
     */
    fun deleteProfile(connectionId: String?) {
        val profile = profileManager?.getProfile(connectionId)
        profileManager?.deleteConnection(profile)
    }

    /**
     * Populate profile information with connection state.
     * @param profile [VpnProfile] to pull state from if any.
     * @param profileSettingsMap callers RN map to put state into.
     * @return same map with state added.
     */
    private fun putConnectionState(profile: VpnProfile, profileSettingsMap: WritableMap): WritableMap {
        // A profile that is not the active one is always reported as disconnected, whatever the
        // VPN state is.
        if (JunosApplication.getApplication().activeProfile != null
                && profile.databaseId == JunosApplication.getApplication().activeProfile.databaseId) {
            val stats = JunosApplication.getApplication().vpnStats
            profileSettingsMap.putInt("connectionState", toConnectionState(stats))
        } else {
            profileSettingsMap.putInt("connectionState", Enums.CONNECTION_STATUS_DISCONNECTED.value)
        }
        return profileSettingsMap
    }

    /**
     * Get the connection state of the profile [connectionId].
     * @param connectionId unique fetch identifier.
     * @return map with the state.
     */
    override fun getConnectionInfo(connectionId: String?): WritableMap {
        val profileSettingsMap = Arguments.createMap()
        // if profile name is not valid throw
        if (connectionId == null) {
            throw VpnSetupException()
        }
        // load Profile, if profile doesn't exist throw
        val profile = profileManager?.getProfile(connectionId) ?:
            throw VpnSetupException()
        // connection status
        putConnectionState(profile, profileSettingsMap)

        return profileSettingsMap
    }

    /**
     * Get connection metadata for the gateway [tunnelName].
     * @param tunnelName unique tunnel identifier.
     * @return results as WritableMap.
     */
    override fun getConnectionStatus(tunnelName: String?): WritableMap {
        if (tunnelName == null || tunnelName.isEmpty()) {
            throw VpnSetupException()
        }

        vpnConnection = JunosApplication.getApplication().vpnConn
        gatewayStatus = vpnConnection?.getAdvanceGatewayStatus(tunnelName)
        val gatewayStatusGenericMap = Arguments.createMap()
        val srcAddr = PulseUtil.toIPAddress(gatewayStatus?.sourceIP)
        gatewayStatusGenericMap.putString("connectionGenericSourceIp", sourceAddressOrDefault(gatewayStatus, srcAddr))
        val dstAddr = PulseUtil.toIPAddress(gatewayStatus?.destinationIP)
        gatewayStatusGenericMap.putString("connectionGenericDestIp", destAddressOrDefault(gatewayStatus, dstAddr))
        val ipList = vpnConnection?.getIPStatistics(tunnelName)
        val result = Arguments.fromList(ipList)
        val fqdnList = vpnConnection?.getFQDNStatistics(tunnelName)
        val fqdnResult = Arguments.fromList(fqdnList)

        gatewayStatusGenericMap.putArray("connectionGenericFqdnRoute", fqdnResult)
        gatewayStatusGenericMap.putArray("connectionGenericIpRoute", result)

        return gatewayStatusGenericMap
    }


    /**
     * States are matched against localized resource strings, so the stats State text must use the
     * same resources. The FIPS state maps to connected, the background state to disconnecting and
     * the exiting state to disconnected. Any other text maps to invalid.
     */
    private fun toConnectionState(stats: SslVpnStats): Int {
        val state = stats.State
        return when (state) {
            getResourceString(R.string.vpn_state_disconnected) -> Enums.CONNECTION_STATUS_DISCONNECTED.value
            getResourceString(R.string.vpn_state_connecting) -> Enums.CONNECTION_STATUS_CONNECTING.value
            getResourceString(R.string.vpn_state_connected) -> Enums.CONNECTION_STATUS_CONNECTED.value
            getResourceString(R.string.vpn_state_fip) -> Enums.CONNECTION_STATUS_CONNECTED.value
            getResourceString(R.string.vpn_state_bg) -> Enums.CONNECTION_STATUS_DISCONNECTING.value
            getResourceString(R.string.vpn_state_exiting) -> Enums.CONNECTION_STATUS_DISCONNECTED.value
            getResourceString(R.string.vpn_state_reassert) -> Enums.CONNECTION_STATUS_REASSERTING.value
            else -> Enums.CONNECTION_STATUS_INVALID.value // Invalid Value
        }
    }

    private fun sourceAddressOrDefault(status: VpnAdvanceGatewayStatus?, appIpAddress: String): String =
            if (status == null || !isConnected(status)) "0.0.0.0" else appIpAddress


    /**
     * Test if a profile with the same name as in [readableMap] already exists.
     * @return true if found.
     */
    fun hasDuplicateProfile(readableMap: ReadableMap?): Boolean {
        var duplicateProfile: VpnProfile? = null
        val listOfProfile = profileManager?.profiles

        if (listOfProfile != null) {
            for (tempProfile in listOfProfile) {
                // Names are compared case-insensitively, so "Work" and "work" count as duplicates.
                // A map with no connectionName gives null, which never equals a name here.
                val lowerCaseTempProfileName = tempProfile.name.lowercase()

                val lowerCaseRequestedName = readableMap?.getString("connectionName")?.lowercase()

                if (lowerCaseTempProfileName == lowerCaseRequestedName) {
                    duplicateProfile = tempProfile
                    // duplicate found: break
                    break
                }
            }
        }
        return duplicateProfile != null
    }

    /**
     * Start emitting traffic statistics of the active connection.
     * @param tunnelName profile identifier, must exist.
     */
    override fun startConnectionStatsPolling(tunnelName: String?) {
        if (tunnelName == null || tunnelName.isEmpty()) {
            throw VpnSetupException()
        }

        // load Profile
        val profile = profileManager?.getProfile(tunnelName)

        if (profile == null) {
            throw VpnSetupException()
        }

        // Interrupts the previous stats poller before starting a new one, so only one poller
        // emits the event.
        statsThread?.interrupt()
        statsThread = Thread { pollConnectionStats(this) }.also { it.start() }
    }

    /**
     * Start emitting the connected state of all gateways.
     * @param tunnelName unique tunnel identifier.
     */
    override fun startGatewayStatusPolling(tunnelName: String?) {
        if (tunnelName == null || tunnelName.isEmpty()) {
            throw VpnSetupException()
        }
        vpnConnection = JunosApplication.getApplication().vpnConn
        // The gateway connection is captured in the shared field before the thread starts, so the
        // poller reads the connection current at this moment. The previous status poller is
        // interrupted first, so only one poller emits the event.
        gwStatusThread?.interrupt()
        gwStatusThread = Thread { pollGatewayStatus() }.also { it.start() }
    }

    /**
     * Delete the RSA token [tokenName], looked up by nickname or by token number.
     * @return true if a token was deleted.
     */
    override fun deleteRsaToken(tokenName: String): Boolean {
        // check if token exists with tokenNumber string as nickname
        val rsaSecureIdLibraryHelper: RSASecurIDLibHelper? = profileManager?.rsaSecureIdLibraryHelper
        var deleteToken: Boolean? = null
        val tokenNumber: String? = rsaSecureIdLibraryHelper?.getTokenNumberFromNickname(tokenName)
        if (rsaSecureIdLibraryHelper != null) {
            deleteToken = rsaSecureIdLibraryHelper.deleteToken(tokenNumber)
        }
        // deleteToken is only assigned when the helper is present, so this line requires
        // profileManager and its RSA helper to be non-null; the nickname lookup below runs only
        // when the first delete returns false.
        if (deleteToken!!) {
            return true
        }

        // check if token nick name exists
        val nickname: String? = rsaSecureIdLibraryHelper?.getTokenNickname(tokenName)
        // This second attempt treats tokenName itself as the token number and deletes only when
        // the helper reports a nickname for it, so a name matching neither form returns false.
        return if (nickname != null) rsaSecureIdLibraryHelper!!.deleteToken(tokenName) else false
    }

    /**
     * Get list of available RSA token nicknames.
     * @return token nicknames.
     */
    override fun getRsaTokenNicknames(): ArrayList<String> {
        val helper = profileManager?.rsaSecureIdLibraryHelper
        // Throws when profileManager or its RSA helper is null.
        return helper!!.tokenNicknameList
    }

    /**
     * Get the string stored under [key] in [view], or an empty string
     * if the key is missing.
     * @param key value to search for.
     * @param view container to extract the data from.
     * @return stored string or empty string.
     */
    private fun getStringOrEmpty(key: String, view: ReadableMap?): String? {
        // The !! throws when view is null, so a caller that has no map at all gets an exception
        // instead of the empty-string default.
        val selectedCertContainsPath = view?.hasKey(key)!!
        return if (selectedCertContainsPath)
            view.getString(key)
        else
            ""
    }

    /**
     * Save a new profile from the values in [map].
     * @return false if saving failed.
     */
    fun addProfile(map: ReadableMap?): Boolean {
        var savedId: Long? = null
        val serverUrl = map?.getString("serverURL")
        val smartConnectionSetUrl = profileManager!!.isSmartConnectionSetUrl(serverUrl)
        // The URL is trimmed and passed as the last argument only when the manager treats it as a
        // smart connection set URL; otherwise null is passed.
        val trimmedUrl = if (smartConnectionSetUrl && serverUrl != null)
            serverUrl.trim { it <= ' ' }
        else
            null

        val connType = getStringOrEmpty("connectionType", map)
        Log.d("connType: " + connType)
        // connType is "" when the key is missing; an empty or non-numeric string is not treated
        // as ZTA, so a ZTA request must always carry a numeric connectionType.
        if (connType != null && connType.toIntOrNull() == Enums.CONNECTION_TYPE_ZTA.value) {
            JunosApplication.getApplication().setZTAConnName(getStringOrEmpty("connectionName", map))
            JunosApplication.getApplication().setDummyZTAProfile(getStringOrEmpty("serverURL", map))
            Log.d("Adding dummy ZTA profile")
            // A ZTA profile is stored with only a name and URL. Credentials, realm, role and
            // certificate fields are passed as empty strings or zeros.
            savedId = profileManager?.saveConnection(
                    -1L, getStringOrEmpty("connectionName", map), getStringOrEmpty("serverURL", map),
                    "", 0, "", "", "", "", "",
                    false, null, 0, 0, trimmedUrl)
            // A null savedId, which happens when profileManager is null, still counts as success.
            // Only an explicit -1 id is reported as failure.
            return savedId == null || savedId != -1L
        }

        Log.d("Adding classic profile")
        val selectedCert: ReadableMap = map?.getMap("selectedCert") ?: Arguments.createMap()
        savedId = profileManager?.saveConnection(
                -1L, getStringOrEmpty("connectionName", map), getStringOrEmpty("serverURL", map),
                getStringOrEmpty("userName", map), 0,
                getStringOrEmpty("realm", map), getStringOrEmpty("role", map),
                getStringOrEmpty("certificateDataPath", selectedCert),
                getStringOrEmpty("certificateDataKeyPath", selectedCert),
                getStringOrEmpty("certificateDataKeyAlias", selectedCert),
                false, null, 0, 0, trimmedUrl)
        // Same result rule as the ZTA branch: only a returned id of -1 means the save failed.
        return savedId == null || savedId != -1L
    }

    /**
     * Adds new RSA token using CTKIP
     * returns true on success.
     */
    override fun importRsaTokenCtkip(tokenName: String, ctkipURL: String, ctkipActivationCode: String, useSsl: Boolean): Boolean {
        // All three flags are reset here because they live in the companion and keep their values
        // between calls; leaving a stale flag set would send a later import down the wrong branch.
        useCtkip = true
        useTokenFile = false
        useCtf = false

        ctkipUrl = ctkipURL
        ConnectionApiImpl.ctkipActivationCode = ctkipActivationCode
        ctkipFlag = useSsl

        ConnectionApiImpl.tokenName = tokenName
        return importRsaToken()
    }


    /**
     * The import source is picked by the static flags. Exactly one of useCtkip, useCtf or
     * useTokenFile is set by the public entry point just before this call, and they are checked in
     * that priority order. Returns false when no source produced a token.
     */
    private fun importRsaToken(): Boolean {
        val rsaSecureIdLibraryHelper: RSASecurIDLibHelper? = profileManager?.rsaSecureIdLibraryHelper
        var rsaToken: String? = null

        if (useCtkip) {
            rsaToken = rsaSecureIdLibraryHelper!!.importTokenFromCTKIP(ctkipUrl, ctkipActivationCode, ctkipFlag)
        } else
            if (useCtf) {
                rsaToken = rsaSecureIdLibraryHelper!!.importTokenFromCTF(ctfData, ctfPassword)
            } else
                if (useTokenFile) {
                    rsaToken = rsaSecureIdLibraryHelper!!.importTokenFromFile(tokenFilePath, tokenFilePass)
                }

        if (rsaToken == null) {
            return false
        }
        val result = Intent()

        // The rsaToken returned by the import is the token number. If renaming to the requested
        // name fails, or no name was given, tokenName falls back to that number, and the next step
        // replaces it with the helper's nickname.
        if (!TextUtils.isEmpty(tokenName)) {
            if (!rsaSecureIdLibraryHelper!!.renameToken(rsaToken, tokenName)) {
                tokenName = rsaToken
            }
        } else {
            tokenName = rsaToken
        }

        // This condition is true only when the fallback above was taken. A successful rename
        // leaves tokenName as the caller's name, so no lookup is needed.
        if (tokenName == rsaToken) {
            tokenName = rsaSecureIdLibraryHelper!!.getTokenNickname(rsaToken)
        }

        result.putExtra("auth_rsa_token_name", tokenName)
        return true
    }

    /**
     * Adds new RSA token using CTF.
     * returns true on success.
     */
    override fun importRsaTokenCtf(tokenName: String, ctf: String, ctfPassword: String): Boolean {
        // Clears the other two source flags so that importRsaToken takes the CTF branch.
        useCtf = true
        useTokenFile = false
        useCtkip = false

        ctfData = ctf
        ConnectionApiImpl.ctfPassword = ctfPassword

        ConnectionApiImpl.tokenName = tokenName
        return importRsaToken()
    }

    /**
     * Adds new RSA token using file import.
     * returns true on success.
     */
    override fun importRsaTokenFromFile(tokenName: String, tokenFilePath: String, filePass: String): Boolean {
        // Clears the other two source flags so that importRsaToken takes the file-import branch.
        useTokenFile = true
        useCtkip = false
        useCtf = false

        ConnectionApiImpl.tokenFilePath = tokenFilePath
        ConnectionApiImpl.tokenFilePass = filePass

        ConnectionApiImpl.tokenName = tokenName
        return importRsaToken()
    }

    /**
     * Opens [EmailActivity] when a URL can be created for the path in [map].
     * @return true if the activity was started.
     */
    override fun loadEmail(map: ReadableMap, activity: Activity): Boolean {
        val url = map.getString("connectionGenericUrl")
        val session = JunosApplication
                .getApplication()
                .session

        // Throws when there is no session. The activity opens only when a non-empty URL is built
        // for the path; the built URL itself is not passed to the activity.
        val out = session!!.createFQDNURLForPath(url)

        if (out != null && !out.isEmpty()) {
            val i = Intent(activity, EmailActivity::class.java)
            activity.startActivity(i)
            return true
        }

        return false
    }

    /**
     * Set whether the classic IFT TLS mode is enabled.
     * @param enable false or true.
     */
    override fun setIftTlsClassicEnabled(enable: Boolean) {
        CorrelateLogger.setIftTlsEnableClassic(enable)
    }

    /**
     * @return whether the classic IFT TLS mode is enabled.
     */
    override fun isIftTlsClassicEnabled(): Boolean {
        return CorrelateLogger.isIftTlsEnableClassic()
    }

    private fun formatThroughput(status: VpnAdvanceGatewayStatus?,
                                 amount: String,
                                 type: Int): String {
        // A gateway that is null or not connected reports "0" instead of a formatted amount.
        return if (status == null || !isConnected(status)) "0"
        else ThroughputFormatter.FORMATTER.format(amount, type)
    }

    private fun destAddressOrDefault(status: VpnAdvanceGatewayStatus?, address: String): String {
        return if (status == null || !isConnected(status)) "0.0.0.0"
        else "$address:${status.destinationPort}"
    }

    private fun isConnected(status: VpnAdvanceGatewayStatus): Boolean {
        return status.status == 3
    }

    /**
     * Resolve a string resource id to its text.
     * @param resourceId resource lookup.
     * @return the resource string.
     */
    private fun getResourceString(resourceId: Int): String {
        return ComponentRegistry.getString(resourceId)
    }
}
