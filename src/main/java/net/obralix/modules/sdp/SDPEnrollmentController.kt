/*
 * Declares the module API for SDP enrollment: tying a certificate to a VPN profile or untying it,
 * un-enrolling a profile with an optional server notice and completion callback, checking
 * enrollment status, and uploading logs through signed URLs. Every method returns Unit, so results
 * reach callers asynchronously through the nested SDPEnrollListener.
 */
package net.obralix.modules.sdp

import android.net.Uri
import java.util.ArrayList
import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.obralix.infra.ClientInterface
import net.obralix.infra.ModuleApi

interface SDPEnrollmentController : ModuleApi{

    companion object Singleton

    fun tieCertWithSDPProfile(certAlias: String, sdpProfile: VpnProfile)

    fun unEnrollSDP(profileId: Long, notifyServer: Boolean, callback: SDPCallback?)

    fun updateLogStatus(status : Boolean)

    fun getSignedUrlsforLogUpload()

    fun uploadFiles(filesToUpload: ArrayList<Uri>, uploadUrl: String)

    fun checkSDPEnrollStatus()

    fun untieCertFromSDPProfile(sdpProfile: VpnProfile)

    /**
     * Every upload callback passes the HTTP status code, or 1000 when the request failed.
     */
    interface SDPEnrollListener : ClientInterface{
        fun onSDPEnrolled()
        fun onSDPNotAllowed(errorCode: SDPErrorCode, errorNotification: String?="")
        fun onReceivedSignedUrl(signedUrl: String, statusCode: Int)
        fun onReceivedIsZipUpload(isZipUploaded: Boolean, statusCode: Int)
        fun onReceivedUploadStatus(status: Boolean, statusCode: Int)
        // requestInitMsg tells whether the server or the client started the un-enrollment, and may
        // be null.
        fun onSDPUnEnrolled(requestInitMsg: SDPUnEnrollType?)
    }

    enum class SDPErrorCode { ENROLLMENT_STATUS_CHECK_FAILED, NOT_SUPPORTED, BAD_REQUEST, ENROLLMENT_LIMIT_REACHED, ENROLLMENT_FAILED }

    enum class SDPVersion { VERSION_UNKNOWN, VERSION_2_5 ,VERSION_3}

    enum class SDPUnEnrollType { MSG_SERVER_UN_ENROLL, MSG_CLIENT_UN_ENROLL }

}
