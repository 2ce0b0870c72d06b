/*
 * Builds the array of connection maps sent to the React Native side, one per stored VPN profile.
 * Each map combines the profile's own fields with app-wide state from JunosApplication: the active
 * profile and its stats, the default profile ID, the session's email URL and the Knox caller
 * package. ConnectionProfileStore supplies the profiles and the on-demand profile, and
 * ConnectionResolver supplies each entry's applicable actions. toConnectionState turns the active
 * profile's stats text into a status enum by comparing it with localized strings.
 */
package net.obralix.connection

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.obralix.enummanager.Enums
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile
import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.jalnero.junos.pulse.android.util.Log
import net.jalnero.junos.pulse.android.util.PulseUtil
import net.jalnero.junos.pulse.android.vpn.SslVpnStats
import net.obralix.modules.vpn.VpnProfileManager
import net.obralix.obralix.R
import net.obralix.react.profiles.ConnectionProfileStore
import net.obralix.components.ComponentRegistry
import net.obralix.react.validation.ProfileTypes

class ConnectionListBuilder(
    private val profileRepo: ConnectionProfileStore,
    private val fetchApplicableActionsListUseCase: ConnectionResolver
) {

    fun buildConnectionList(): WritableArray {
        val connections = Arguments.createArray()

        // Declared var because it is replaced by a filtered list when an on-demand profile exists.
        var profiles: List<VpnProfile>? = profileRepo.profiles

        // With no profiles an empty array is returned before any application state is read.
        if (profiles.isNullOrEmpty()) {
            return connections
        }

        val vpnProfileManager = VpnProfileManager(
            JunosApplication.getApplication()
        )
        val ondemandProfile = profileRepo.onDemandProfile

        // When an on-demand profile is set, only on-demand or SDP profiles are listed. Example:
        // profiles [A on-demand, B plain, C SDP] become [A, C].
        if (ondemandProfile != null) {
            val tempProfileList: MutableList<VpnProfile> = ArrayList<VpnProfile>()
            for (tempProfile in profiles) {
                if (tempProfile.isOnDemandProfile() || tempProfile.isSDPProfile()) {
                    tempProfileList.add(tempProfile)
                }
            }
            profiles = tempProfileList
        }

        for (profile in profiles) {
            val connection = Arguments.createMap()

            connection.putString("connectionID", profile.getDatabaseId().toString())
            connection.putString("connectionName", profile.getName())
            connection.putString("userName", profile.getUsername())
            connection.putString("password", profile.getPassword())

            // authMethod and connectionType are integer codes chosen by ProfileTypes.Classifier.
            val connAuthMethod = ProfileTypes.Classifier.getAuthMethodType(profile)
            val connType = ProfileTypes.Classifier.getConnectionType(profile)

            connection.putInt("authMethod", connAuthMethod)
            connection.putInt("connectionType", connType)
            // A smart connection set profile with a non-empty set sends the set as serverURL and
            // the app's active VPN URL as connectionGenericUrl; in every other case both keys
            // carry the profile URL.
            if (profile is SmartConnectionSetVpnProfile) {
                val smartconnectionSetVpnProfile: SmartConnectionSetVpnProfile = profile
                val connSet: String? = smartconnectionSetVpnProfile.getConnectionSet()
                if (connSet != null && connSet.isNotEmpty()) {
                    connection.putString("serverURL", smartconnectionSetVpnProfile.getConnectionSet())
                    connection.putString(
                        "connectionGenericUrl",
                        JunosApplication.getApplication().getActiveVpnUrl()
                    )
                } else {
                    connection.putString("serverURL", profile.getUrl())
                    connection.putString("connectionGenericUrl", profile.getUrl())
                }
            } else {
                connection.putString("serverURL", profile.getUrl())
                connection.putString("connectionGenericUrl", profile.getUrl())
            }
            connection.putString("role", profile.getRole())
            connection.putString("realm", profile.getRealm())
            // onDemandEnabled is sent as the string "true" or "false", not as a boolean.
            connection.putString("onDemandEnabled", profile.isOnDemandProfile().toString())
            connection.putBoolean(
                "connectionIsWebEnabled",
                JunosApplication.getApplication().intranetAllowed()
            )
            connection.putBoolean(
                "connectionIsDummyZTAUrl",
                JunosApplication.getApplication().isDummyZTAProfile(profile.getUrl())
            )

            // The email URL comes from the current session, and connectionEmailDetails is attached
            // only when a session exists, so the receiving side must handle the key being absent.
            val session =
                JunosApplication.getApplication()
                    .getSession()
            var connectionGenricUrl = ""
            if (session != null) {
                connectionGenricUrl = session.params().getEmailURL()
            }
            val connectionEmailDetails = Arguments.createMap()
            connectionEmailDetails.putString("connectionGenericUrl", connectionGenricUrl)
            if (session != null) {
                connection.putMap("connectionEmailDetails", connectionEmailDetails)
            }

            // These keys match what ConnectionCreator reads back from selectedCert, so the
            // certificate fields survive an edit round trip.
            val selectedCert = Arguments.createMap()
            selectedCert.putString("certificateDataPath", profile.getCertPath())
            selectedCert.putString("certificateDataKeyPath", profile.getKeyPath())
            selectedCert.putString("certificateDataKeyAlias", profile.getCertAlias())
            connection.putMap("selectedCert", selectedCert)
            connection.putBoolean("connectionIsEditable", ProfileTypes.Classifier.isEditable(profile))

            connection.putInt("connectionSourceType", ProfileTypes.Classifier.getConnectionSourceType(profile))

            // connectionIsEnable is true only for the profile whose ID equals the app's default
            // profile ID.
            val isDefault: Boolean = (JunosApplication.getApplication()
                .getDefaultProfileID() == profile.getDatabaseId())
            connection.putBoolean("connectionIsEnable", isDefault)
            // Called for every profile; ConnectionResolver throws VpnSetupException when the name
            // does not resolve, which aborts building the whole list.
            val connectionActionList =
                fetchApplicableActionsListUseCase.resolveConnection(profile.getName())
            connection.putString("applicableActions", connectionActionList)

            // If connected to this profile state is connected, else state is
            // CONNECTION_STATUS_DISCONNECTED
            val activeProfile: VpnProfile? = JunosApplication.getApplication().getActiveProfile()
            // Only the active profile gets a live state from the stats, plus bookmarks unless it
            // is SDP; vpnStats!! throws if there is an active profile but no stats.
            if (activeProfile != null && profile.getDatabaseId() == activeProfile.getDatabaseId()) {
                val vpnStats = JunosApplication.getApplication().getVpnStats()
                connection.putInt("connectionState", toConnectionState(vpnStats!!))
                if (!profile.isSDPProfile()) {
                    connection.putArray(
                        "connectionBookmarkDetails",
                        RnBookmarkManager.getInstance().getBookmarks()
                    )
                }
            } else {
                connection.putInt(
                    "connectionState",
                    Enums.CONNECTION_STATUS_DISCONNECTED.value
                )
            }

            // True only when Knox VPN is supported and the caller package is exactly
            // "KnoxFramework".
            var isKnoxVPN =
                if (PulseUtil.isKnoxVpnSupported()) {
                    val callerPackageName: String? =
                        JunosApplication.getApplication().getCallerPkgName()
                    if ((callerPackageName != null) && !callerPackageName.isBlank() && callerPackageName == "KnoxFramework") {
                        Log.d("isKnox Supported and caller pkg from Knox framework" + true)
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            // On-demand, Knox, UI-less auth, auto-reconnect or always-on profiles block manual
            // connect and disconnect. Example: an on-demand profile without a Knox caller also
            // sets connectionDisallowManualAddProfile true, while with a Knox caller it is false.
            // Profiles matching none of these conditions get neither key.
            if (profile.isOnDemandProfile() || vpnProfileManager.isKNOXProfile(
                    profile
                ) || profile.isUILessVPNAuth() || JunosApplication.getApplication()
                    .isAutoReconnect(profile.getName()) || profile.isAlwaysOnProfile()
            ) {
                connection.putBoolean("connectionDisallowManualConnectOrDisconnect", true)
                if (!isKnoxVPN && profile.isOnDemandProfile()) {
                    Log.d("Knox not Supported and ondemand : K_CONNECTION_DISALLOW_MANUAL_ADD_PROFILE set true")
                    connection.putBoolean("connectionDisallowManualAddProfile", true)
                } else {
                    Log.d("K_CONNECTION_DISALLOW_MANUAL_ADD_PROFILE set false")
                    connection.putBoolean("connectionDisallowManualAddProfile", false)
                }
            }

            connections!!.pushMap(connection)
        }
        return connections
    }

    /**
     * Resolves a localized string through ComponentRegistry so states are compared in the current
     * language.
     */
    private fun getResourceString(resourceId: Int): String {
        return ComponentRegistry.getString(resourceId)
    }

    // Matches the stats state text against the localized state strings
    private fun toConnectionState(stats: SslVpnStats): Int {
        // Checked in order: initializing counts as disconnected, both connected strings count as
        // connected, and any text matching none of them gives INVALID.
        val onstates = stats.State
        return if ((onstates == getResourceString(R.string.vpn_initializing)))
            Enums.CONNECTION_STATUS_DISCONNECTED.value
        else if ((onstates == getResourceString(R.string.vpnconnecting)))
            Enums.CONNECTION_STATUS_CONNECTING.value
        else if ((onstates == getResourceString(R.string.vpnconnected)))
            Enums.CONNECTION_STATUS_CONNECTED.value
        else if ((onstates == getResourceString(R.string.vpnconnected_fips)))
            Enums.CONNECTION_STATUS_CONNECTED.value
        else if ((onstates == getResourceString(R.string.vpndisconnecting)))
            Enums.CONNECTION_STATUS_DISCONNECTING.value
        else if ((onstates == getResourceString(R.string.vpndisconnected)))
            Enums.CONNECTION_STATUS_DISCONNECTED.value
        else if ((onstates == getResourceString(R.string.vpnreconnecting)))
            Enums.CONNECTION_STATUS_REASSERTING.value
        else Enums.CONNECTION_STATUS_INVALID.value
    }
}
