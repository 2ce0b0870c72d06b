/*
 * Maps a VpnProfile to the integer enum values the React layer uses for authentication method,
 * connection source, connection type and editability. The functions are stateless and read the
 * profile's flags. Two of them also ask the application whether the profile URL is a dummy ZTA
 * profile.
 */
package net.obralix.react.validation

import com.obralix.enummanager.Enums
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.sql.VpnProfile

class ProfileTypes {

    companion object Classifier {

        /**
         * The checks run in order: a certificate flag or a dummy ZTA URL wins over the soft token
         * flag, and password is the fallback.
         */
        fun getAuthMethodType(profile: VpnProfile) : Int {
            val application = JunosApplication.getApplication()
            return if (application.isDummyZTAProfile(profile.url) ||
                    profile.isCert) {
                Enums.AUTH_METHOD_TYPE_CERTIFICATE.value
            } else if (profile.isSoftToken) {
                Enums.AUTH_METHOD_TYPE_SOFT_TOKEN.value
            } else {
                Enums.AUTH_METHOD_TYPE_PASSWORD.value
            }
        }

        /**
         * A profile is editable only when it is none of MDM policy, third-party or SDP.
         */
        fun isEditable(profile: VpnProfile) : Boolean {
            return !profile.isMdmPolicy &&
                    !profile.isThirdParty &&
                    !profile.isSDPProfile
        }

        fun getConnectionSourceType(profile: VpnProfile) : Int {
            return if (profile.isMdmProfile || profile.isThirdParty)
                Enums.CONNECTION_SOURCE_TYPES_MDM.value
            else
                Enums.CONNECTION_SOURCE_TYPES_USER.value

        }

        /**
         * MDM and third-party profiles return the MDM source value before the ZTA check runs.
         * After that, a dummy ZTA URL or the SDP flag means ZTA, and anything else means classic
         * VPN.
         */
        fun getConnectionType(profile: VpnProfile) : Int {
            if (profile.isMdmProfile || profile.isThirdParty)
                return Enums.CONNECTION_SOURCE_TYPES_MDM.value

            val application = JunosApplication.getApplication()
            return if (application.isDummyZTAProfile(profile.url) || profile.isSDPProfile)
                Enums.CONNECTION_TYPE_ZTA.value
            else
                Enums.CONNECTION_TYPE_CLASSICVPN.value
        }
    }
}
