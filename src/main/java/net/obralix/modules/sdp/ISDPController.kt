package net.obralix.modules.sdp

import android.net.Uri
import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.obralix.infra.IClient
import net.obralix.infra.IModule

interface ISDPController : IModule {
    interface Client : IClient {
        /**
         * Callback when the SDP server is enrolled sucessfully.
         */
        fun onSDPEnrolled()

        /**
         * Callback when SDP is not allowed.
         */
        fun onSDPNotAllowed(reason: SDPNotAllowedReason, message: String? = "")

        /**
         * Callback when SDP is un-enrolled.
         *
         * @param sdpUnEnrollMsg An enum indicating the reason for the un-enrollment
         */
        fun onSDPUnEnrolled(sdpUnEnrollMsg: SDPUnEnrollMsg? = null)

        /**
         * Delivers the signed upload URLs; errorCode carries the failure reason when none are
         * returned.
         */
        fun onReceivedSignedUrl(urls: String, errorCode: Int)
        fun onReceivedUploadStatus(isUploaded: Boolean, errorCode: Int)
        fun onReceivedIsZipUpload(logUploaded: Boolean, errorCode: Int)
    }

    /**
     * Checks the enrollment status of the SDP.
     */
    fun checkSDPEnrollStatus()



    /**
     * Un-enrolls the SDP profile.
     * @param resetDataListener is called when unenrollment is completed.
     */
    fun unEnrollSDP(sdpProfileId: Long, isResetAppData: Boolean, resetDataListener: ResetDataListener?)

    fun updateLogStatus(isUploaded: Boolean)
    fun getSignedUrlsforLogUpload()
    fun uploadZipFiletoPZT(uriList: ArrayList<Uri>, url: String)
    /**
     * Removes the certificate association from the SDP profile
     */
    fun untieCertFromSDPProfile(sdpProfile: VpnProfile)
    /**
     * Associates the certificate with the SDP profile
     */
    fun tieCertWithSDPProfile(certAlias : String, sdpProfile: VpnProfile)

    /**
     * Reasons passed to onSDPNotAllowed so the UI can tell a failed status check from a refusal by
     * the server.
     */
    enum class SDPNotAllowedReason {
        ENROLLMENT_STATUS_CHECK_FAILED,
        NOT_SUPPORTED,
        BAD_REQUEST,
        ENROLLMENT_LIMIT_REACHED,
        ENROLLMENT_FAILED
    }

    // Indicates the reason for SDP un enrolled
    enum class SDPUnEnrollMsg {
        /**
         * Lets the receiver tell a server-initiated un-enrollment from one the user started.
         */
        MSG_SERVER_UN_ENROLL, // When the server initiates un enroll
        MSG_CLIENT_UN_ENROLL
    }

    // Indicates the different versions of SDP
    enum class SDPVersion {
        /**
         * Selects the enrollment path; see the URL constants below.
         */
        VERSION_UNKNOWN,
        VERSION_2_5,
        VERSION_3
    }

    companion object {
        /**
         * For SDP server version 2.5, the enrollment request to be sent to /enroll
         * For SDP server version 3, the enrollment request to be sent to /login/enroll
         */

        const val SDP_VERSION_2_5_URL_PATH = "/enroll"
        /**
         * Example: a version 3 server at host h is enrolled through h/login/enroll, a 2.5 server
         * through h/enroll.
         */
        const val SDP_VERSION_3_URL_PATH = "/login/enroll"
    }
}
