/*
 * Manages a device's enrollment with an SDP server: it checks enrollment status, enrolls, installs
 * the returned client and CA certificates, configures or removes the matching VPN profile, renews
 * the certificate and reports log uploads. Status checks branch on the stored SDP version. Version
 * 3 devices with a profile or an enrollment in progress use the certificate-based device
 * endpoints, and all others use the workspace status endpoint, whose parsed result is kept in
 * sdpStatus. An unregistered result leads to enrollment, and on version 3 a CA certificate fetch
 * comes first; a successful enrollment installs the certificate, stores its validity window, saves
 * the profile and notifies the client. Later registered results on the workspace path compare that
 * stored window with the clock to decide on renewal, and persistent state lives in the wrapper's
 * preferences and in the keystore.
 */
package net.obralix.modules.sdp

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.net.http.SSLUtilities
import android.os.Build
import android.text.TextUtils

import com.dorbeno.api.JsonWrapper

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable

import javax.net.ssl.SSLProtocolException

import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.jalnero.junos.pulse.android.util.Base64
import net.jalnero.junos.pulse.android.util.IKeystoreCertUtil
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil
import net.jalnero.junos.pulse.android.util.PulseUtil
import net.obralix.callbacks.ApiClient
import net.obralix.callbacks.AuthType
import net.obralix.callbacks.CodedValue
import net.obralix.callbacks.HttpStatusException
import net.obralix.infra.BaseModuleImpl
import net.obralix.infra.PSUtils
import net.obralix.modules.network.IAPIListener
import net.obralix.modules.proto.CaCertResponseMsg
import net.obralix.modules.proto.CertificateResponseMsg
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.ProtoImpl
import net.obralix.modules.proto.retry.ResultCallback
import net.obralix.modules.sdp.ISDPController.SDPNotAllowedReason
import net.obralix.modules.sdp.ISDPController.SDPUnEnrollMsg
import net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion
import net.obralix.modules.system.IAndroidWrapper
import net.obralix.modules.vpn.IVpnProfileManager
import net.obralix.modules.vpn.VpnProfileManager
import net.obralix.pws.R

import org.json.JSONObject
import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory

/**
 * Implements ISDPController on top of the module base class. Most outcomes reach the caller
 * through the base class's client rather than as return values, and the longer network work runs
 * through mProto.runAsync, with a Callable making the request and a ResultCallback handling
 * unsuccessful results.
 */
class SDPControllerImpl (context: Context?) :
    BaseModuleImpl<ISDPController.Client>(), ISDPController {
    /**
     * Created in init from the application object. Every profile save, lookup and deletion in this
     * class goes through it with safe calls.
     */
    private var mVpnManager: IVpnProfileManager? = null
    /**
     * Obtained through getProxy in init. It supplies the preferences store, the stored SDP version
     * and the enrollment flags that decide which endpoints are used.
     */
    private var mAndroidWrapper: IAndroidWrapper
    /**
     * Kept for the keystore deletions and the CA certificate save, which unwrap it with !!, and
     * for rebuilding mProto after unenrollment.
     */
    val context: Context?
    private val mLogger = PSUtils.getClassLogger()
    /**
     * Keystore helper used to store and delete the client certificate under its alias and to store
     * and delete the server CA certificates.
     */
    private val mKeyStoreUtil: IKeystoreCertUtil = KeystoreCertUtil()
    /**
     * Declared as var because unEnrollSDP replaces it with a fresh ProtoImpl after every
     * unenrollment call, so requests made afterwards use a new client.
     */
    private var mProto: ApiClient
    /**
     * Passed to SSLUtilities.setConnectionType at the start of unenrolling a real profile.
     */
    private val CONNECTION_TYPE_NONE: Byte = 0
    /**
     * Set to 1000 in init. It is passed to the client in place of an HTTP status code when a
     * log-related request gets no response or ends in an exception.
     */
    private val NO_INTERNET: Int
    /**
     * Only checkSDPEnrollStatus assigns this. configureSDPProfile reads its login URL for
     * non-version-3 devices, so that read needs an earlier successful status parse, or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sdpStatus: SDPEnrollStatusMsg

    init {
        mAndroidWrapper = getProxy(
            IAndroidWrapper::class.java, null
        )
        this.context = context
        mProto = ProtoImpl(context)
        mVpnManager = VpnProfileManager(JunosApplication.getApplication())
        NO_INTERNET = 1000
    }

    /**
     * Certificate-based status check for version 3 devices. With no stored workspace id it skips
     * the server and runs the unregistered handling directly on the calling thread; otherwise it
     * queries the device status inside an async task.
     */
    fun checkSdpEnrollStatusCert() {
        mLogger.debug("check SDP enroll status cert")
        if (TextUtils.isEmpty(
                mAndroidWrapper.prefs.getString(
                    "workspaceId", ""
                )
            )
        ) {
            mLogger.debug("No Saved Workspace ID")
            // This runs synchronously here, so on version 3 the CA certificate request in
            // onSDPUnregistered happens on the thread that called this method.
            onSDPUnregistered()
        } else
            mProto!!.runAsync(
                "sdp/devices/enrollment-status",
                object : Callable<Void?> {
                    override fun call(): Void? {
                        try {
                            // The blocking request runs inside the async task, so the caller is
                            // not held while it waits.
                            val response = mProto!!.getWithRetry(
                                SDP_ENROLL_STATUS_ENDPOINT_CERT,
                                "GET",
                                null,
                                false
                            )
                            mLogger.debug("SDP enroll status response :" + response.value)
                            val sdpEnrollStatusMsgCert =
                                JsonWrapper.fromJson<SDPEnrollStatusMsgCert>(
                                    response.value,
                                    SDPEnrollStatusMsgCert::class.java
                                )

                            // This path acts only on a registered device. Any other status is seen
                            // only in the logged raw response, unlike the workspace path, which
                            // enrolls or reports those statuses.
                            if (sdpEnrollStatusMsgCert.status == SDPStatus.registered) {
                                // Device info is sent again when the wrapper's flag asks for it,
                                // or when the OS version recorded at enrollment differs from the
                                // current release, for example a recorded "13" on a device now
                                // running "14".
                                if (mAndroidWrapper.isSdpDeviceInfoUpdateRequired || mAndroidWrapper.sdpDeviceOsVersion != Build.VERSION.RELEASE) {
                                    mLogger.debug("SDP Device Info Update Required")
                                    // Runs synchronously within the same task, before the Callable
                                    // returns.
                                    updateDeviceInfoCert()
                                }
                            }
                        } catch (e: HttpStatusException) {
                            mLogger.debug(
                                "SDP enroll status check failed with error : {}",
                                e.errorMessage
                            )
                            // 404 means the server no longer knows this device and is reported as
                            // a server-side unenrollment. Every other HTTP error becomes a
                            // not-allowed status-check failure carrying the server's message.
                            if (e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                client.onSDPUnEnrolled(SDPUnEnrollMsg.MSG_SERVER_UN_ENROLL)
                            } else {
                                client.onSDPNotAllowed(
                                    SDPNotAllowedReason.ENROLLMENT_STATUS_CHECK_FAILED,
                                    e.errorMessage
                                )
                            }
                        } catch (e: SSLProtocolException) {
                            // A TLS protocol failure on this certificate-authenticated call is
                            // also treated as a server-side unenrollment.
                            mLogger.debug(
                                "SDP enroll status check failed with error SSLProtocolException : {}",
                                e.message
                            )
                            client.onSDPUnEnrolled(SDPUnEnrollMsg.MSG_SERVER_UN_ENROLL)
                        }
                        return null
                    }
                }, object : ResultCallback {
                    // On an unsuccessful result this only logs, using the HTTP error message when
                    // the exception carries one. The client is not notified from here.
                    override fun onResult(
                        string: String?, successful: Boolean,
                        e: Exception?
                    ) {
                                                if (successful!!) {
                            return
                        }
                        val message = e?.message
                        mLogger.debug(
                            "SDP enroll status check failed with error : {}",
                            if (e is HttpStatusException) e.errorMessage else message
                        )
                    }
                }
            )
    }

    /**
     * checkSDPEnrollStatus() checks the SDP enroll status from server and handles it based on the status in SDPEnrollStatusMsg object
     */
    override fun checkSDPEnrollStatus() {
        mLogger.debug("check SDP enroll status")
        // Version 3 devices that already hold a profile id or are allowed to enroll use the
        // certificate endpoint and return early. All others, including version 3 devices with
        // neither flag, use the workspace endpoint below.
        val hasSDPProfileEnrolled: Boolean = mAndroidWrapper.hasSdpProfileId()
        val isSDPEnrollmentInProgress: Boolean = mAndroidWrapper.isSdpEnrollAllowed()
        if ((hasSDPProfileEnrolled || isSDPEnrollmentInProgress)
            && mAndroidWrapper.sdpVersion == SDPVersion.VERSION_3
        ) {
            checkSdpEnrollStatusCert()
            return
        }
        mProto!!.runAsync(
            "sdp/enrollment-status", object : Callable<Void?> {
                override fun call(): Void? {
                    try {
                        // Sent through post with method "GET". The parsed body is stored in
                        // sdpStatus before it is handled, because a later non-version-3 enrollment
                        // reads its login URL.
                        val response = mProto!!.post(
                            SDP_ENROLL_STATUS_ENDPOINT,
                            "GET",
                            null
                        )
                        sdpStatus = JsonWrapper.fromJson(
                            response.value,
                            SDPEnrollStatusMsg::class.java
                        )

                        handleSDPEnrollStatus(sdpStatus)
                    } catch (e: HttpStatusException) {
                        mLogger.debug(
                            "SDP enroll status check failed with error : {}",
                            e.errorMessage
                        )
                        // Same mapping as the certificate path: 404 means the server has
                        // unenrolled the device, and any other HTTP error means the status check
                        // failed.
                        if (e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            client.onSDPUnEnrolled(SDPUnEnrollMsg.MSG_SERVER_UN_ENROLL)
                        } else {
                            client.onSDPNotAllowed(
                                SDPNotAllowedReason.ENROLLMENT_STATUS_CHECK_FAILED,
                                e.errorMessage
                            )
                        }
                    }
                    return null
                }
            }, object : ResultCallback {
                // Unsuccessful task results are only logged, as in the certificate-based check.
                override fun onResult(
                    string: String?, successful: Boolean,
                    e: Exception?
                ) {
                    if (successful) {
                        return
                    }
                    val message = e?.message
                    mLogger.debug(
                        "SDP enroll status check failed with error : {}",
                        if (e is HttpStatusException) e.errorMessage else message
                    )
                }
            }
        )
    }

    /**
     * Handle SDP Enroll status
     * @param statusMsg
     */
    private fun handleSDPEnrollStatus(statusMsg: SDPEnrollStatusMsg) {
        // Maps each server status to one action. Enrolling only logs, registered checks whether
        // the certificate is due for renewal, unregistered starts enrollment, and sdp_not_allowed
        // reports NOT_SUPPORTED; any other value is ignored.
        when (statusMsg.sdp_status) {
            SDPStatus.enrolling -> {
                mLogger.debug("SDP enrolling")
            }

            SDPStatus.registered -> {
                mLogger.debug("SDP registered")
                checkSDPCertValidity()
            }

            SDPStatus.unregistered -> {
                mLogger.debug("SDP unregistered")
                onSDPUnregistered()
            }

            SDPStatus.sdp_not_allowed -> {
                mLogger.debug("SDP not supported")
                client.onSDPNotAllowed(
                    SDPNotAllowedReason.NOT_SUPPORTED,
                    "SDP not supported"
                )
            }

            else -> {}
        }
    }

    /**
     * Chooses the enrollment path by SDP version. Version 2.5 enrolls at once, version 3 must
     * first fetch and store the server CA certificates and reports ENROLLMENT_FAILED if that
     * fails, and any other version does nothing.
     */
    private fun onSDPUnregistered() {
        if (mAndroidWrapper.sdpVersion == SDPVersion.VERSION_2_5) {
            sdpEnroll()
        } else if (mAndroidWrapper.sdpVersion == SDPVersion.VERSION_3) {
            // fetchCACert blocks until the CA request completes and returns false on any
            // exception.
            val res = fetchCACert()
            if (res) {
                sdpEnroll()
            } else {
                client.onSDPNotAllowed(SDPNotAllowedReason.ENROLLMENT_FAILED)
            }
        }
    }

    /**
     * Builds the device description sent both on enrollment and on version 3 device-info updates.
     * Its os_version is later stored as the reference for detecting OS upgrades.
     */
    private fun getSdpEnrolRequest(): IWorkspaceRestProtocol.SdpEnrolRequest {
        val sdpEnrolRequest = IWorkspaceRestProtocol.SdpEnrolRequest()
        sdpEnrolRequest.manufacturer = Build.MANUFACTURER
        sdpEnrolRequest.model = Build.MODEL
        sdpEnrolRequest.os_version = Build.VERSION.RELEASE
        sdpEnrolRequest.os_type = "android"
        sdpEnrolRequest.serial_number = PulseUtil.getAndroidDeviceId()
        return sdpEnrolRequest
    }

    private fun sdpEnroll() {
        mLogger.debug("Start SDP enrollment")
        mProto!!.runAsync(
            "clients/enroll", object : Callable<Void?> {
                override fun call(): Void? {
                    try {
                        val sdpEnrolRequest = getSdpEnrolRequest()

                        // The DSID saved in preferences is passed as the token for the enrollment
                        // call.
                        val dsid = mAndroidWrapper.prefs
                            .getString("PREF_DSID", "")

                        val sdpEnrollResponse = mProto!!.getWithToken(
                            SDP_ENROLL_ENDPOINT,
                            "POST",
                            JsonWrapper.toJson(sdpEnrolRequest),
                            dsid
                        )

                        // A null parse result means the response held no certificate body.
                        val certificateResponseMsg =
                            JsonWrapper.fromJson<CertificateResponseMsg>(
                                sdpEnrollResponse.value,
                                CertificateResponseMsg::class.java
                            )

                        //if the response is not successful, report the enrollment failure
                        if (certificateResponseMsg == null) {
                            // 204 No Content with no body still counts as success. Enrollment then
                            // continues with a null certificate, so no certificate is installed
                            // and the profile is saved without a certificate alias. Any other code
                            // without a parsable body is reported as ENROLLMENT_FAILED.
                            if (sdpEnrollResponse.code != HttpURLConnection.HTTP_NO_CONTENT) {
                                client.onSDPNotAllowed(SDPNotAllowedReason.ENROLLMENT_FAILED)
                                return null
                            }
                        }

                        // The returned id becomes the workspaceId that checkSdpEnrollStatusCert
                        // requires before it will query the server.
                        if (certificateResponseMsg != null) {
                            mAndroidWrapper.prefs
                                .putString(
                                    "workspaceId",
                                    certificateResponseMsg.id
                                )
                        }
                        // Clears the update flag and records the OS version just sent, so the next
                        // version 3 status check does not send device info again at once.
                        mAndroidWrapper.setSdpDeviceInfoUpdateRequired(false)
                        mAndroidWrapper.setSdpDeviceOsVersion(sdpEnrolRequest.os_version)

                        handleSDPEnrollSuccess(certificateResponseMsg)
                    } catch (e: HttpStatusException) {
                        // A 400 is reported as BAD_REQUEST only when it carries a message; a 400
                        // with an empty message falls through to the generic ENROLLMENT_FAILED
                        // branch. A 409 maps to the enrollment limit, with a localized message in
                        // place of the server's.
                        if (!TextUtils.isEmpty(e.errorMessage) && e.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            mLogger.debug(
                                "SDP enroll failed with error HTTP_STATUS_CODE_BAD_REQUEST : {}",
                                e.errorMessage
                            )
                            client.onSDPNotAllowed(
                                SDPNotAllowedReason.BAD_REQUEST, e.errorMessage
                            )
                        } else if (e.statusCode == HttpURLConnection.HTTP_CONFLICT) {
                            mLogger.debug(
                                "SDP enroll failed with error HTTP_STATUS_CODE_CONFLICT : {}",
                                e.errorMessage
                            )
                            client.onSDPNotAllowed(
                                SDPNotAllowedReason.ENROLLMENT_LIMIT_REACHED,
                                mAndroidWrapper.getString(R.string.maximum_enrolment_limit_reached)
                            )
                        } else {
                            mLogger.debug(
                                "SDP enroll failed with error : {}",
                                e.errorMessage
                            )
                            client.onSDPNotAllowed(
                                SDPNotAllowedReason.ENROLLMENT_FAILED,
                                e.errorMessage
                            )
                        }
                    }
                    return null
                }
            }, object : ResultCallback {
                // Unlike the status checks, an unsuccessful enrollment task is also reported to
                // the client as ENROLLMENT_FAILED, with the HTTP error message when there is one.
                override fun onResult(
                    string: String?, successful: Boolean,
                    e: Exception?
                ) {
                    if (successful) {
                        return
                    }
                    mLogger.debug(
                        "SDP enroll failed with error : {}",
                        if (e is HttpStatusException) e.errorMessage else e?.message
                    )
                    client.onSDPNotAllowed(
                        SDPNotAllowedReason.ENROLLMENT_FAILED,
                        if (e is HttpStatusException) e.errorMessage else e?.message
                    )
                }
            }
        )
    }

    /**
     * The order of steps matters. The certificate is installed and the result stored as the
     * installed flag, then validity dates are saved only for an installed certificate, then the
     * profile is configured with or without the alias, and only then is the client told of
     * success; the remote process is killed last.
     */
    private fun handleSDPEnrollSuccess(certMsg: CertificateResponseMsg?) {
        mLogger.debug("SDP enrollment finished successfully")
        val isCertInstalled = installSDPCert(certMsg)
        mLogger.debug("SDP certificate installed status - {}: ", isCertInstalled)
        mAndroidWrapper.setSdpCertInstalled(isCertInstalled)
        if (isCertInstalled) {
            // These dates drive checkSDPCertValidity. When they were never saved, that check
            // cancels the renewal decision.
            saveSDPCertExpiryDate(certMsg?.certificate, certMsg?.password)
        }
        configureSDPProfile(certMsg, isCertInstalled)
        client.onSDPEnrolled()
        JunosApplication.getApplication().killRemoteProcess()
    }

    /**
     * Returns true only when the keystore helper returns a non-null entry for the certificate
     * stored under the fixed alias. A null message yields false without touching the keystore.
     */
    private fun installSDPCert(certMsg: CertificateResponseMsg?): Boolean {
        mLogger.debug("Install SDP Cert")
        var isInstalled = false
        if (certMsg != null) {
            val keyInstallerEntry = mKeyStoreUtil.saveCertificateInKeystore(
                JunosApplication.getContext(),
                PULSE_SDP_CERTIFICATE,
                certMsg.certificate,
                certMsg.password
            )
            isInstalled = keyInstallerEntry != null
        }
        return isInstalled
    }

    /**
     * Saves or replaces the VPN profile that points at the login URL. Version 3 takes the URL from
     * the enrollment response, with an empty string if it is missing, and other versions take it
     * from the last parsed workspace status.
     */
    private fun configureSDPProfile(certMsg: CertificateResponseMsg?, isCertInstalled: Boolean) {
        mLogger.debug("configuring SDP profile")
        var loginUrl = ""
        var certAlias = ""
        // -1 means no SDP profile has been saved yet.
        val profileId = mAndroidWrapper.prefs
            .getLong(SDP_PROFILE_ID, -1)
        var enrollUrl: String
        if (isCertInstalled) {
            certAlias = PULSE_SDP_CERTIFICATE
        }
        val sdpVersion = mAndroidWrapper.sdpVersion
        if (sdpVersion == SDPVersion.VERSION_3) {
            loginUrl = certMsg?.login_url ?: ""
        } else {
            loginUrl = sdpStatus.sdp_login_url
        }
        enrollUrl = loginUrl
        mLogger.debug("Final Enrollement url :", enrollUrl)
        // enrollUrl is passed in two argument positions. The certificate alias stays empty when no
        // certificate was installed, and the call returns the id of the saved profile, which is
        // then stored.
        val profile = mVpnManager?.saveConnection(
            profileId,
            enrollUrl,
            enrollUrl,
            null,
            3073,
            null,
            null,
            null,
            null,
            certAlias,
            certMsg?.password,
            true,
            ArrayList<String>(),
            VpnProfile.Trigger.Manual.ordinal,
            0,
            null
        )
        // !! throws if the manager is absent or returns no id, which leaves the old id in
        // preferences.
        mAndroidWrapper.prefs
            .putLong(SDP_PROFILE_ID, profile!!)
        // If saving produced a different id while an older profile id was stored, the older
        // profile is deleted. For example, a stored id of 5 and a saved id of 7 deletes profile 5,
        // while a stored -1 deletes nothing.
        if (profileId != profile && profileId >= 0) {
            val existingProfile = mVpnManager?.getProfile(profileId)
            if (existingProfile != null) {
                mVpnManager?.deleteConnection(existingProfile)
            }
        }
        JunosApplication.getApplication().refreshProfiles()
    }

    /**
     * An id of -1 means there is no SDP profile. The listener is then told that unenrollment
     * completed, without touching the profile, the certificates or the server.
     */
    override fun unEnrollSDP(
        sdpProfileId: Long,
        isResetAppData: Boolean,
        resetDataListener: ResetDataListener?
    ) {
        if (sdpProfileId != -1L) {
            mLogger.debug("Unenroll SDP profile")
            SSLUtilities.setConnectionType(CONNECTION_TYPE_NONE)
            // With isResetAppData the server is told first, and local data is deleted from its
            // completion callback. Otherwise only local data is removed and the server is not
            // contacted.
            if (isResetAppData) {
                updateSDPUnrollServerStatus(object : IAPIListener {
                    override fun onComplete() {
                        deleteSDPProfileData(sdpProfileId, resetDataListener)
                    }
                })
            } else {
                deleteSDPProfileData(sdpProfileId, resetDataListener)
            }
        }
        // Inform the caller when sdpProfileId is -1
        else {
            resetDataListener?.onSDPUnEnrollCompleted()
        }
        // Runs on every path, including -1, so later calls use a fresh API client.
        mProto = ProtoImpl(context)
    }


    /**
     * Removes the profile, the client certificate and the CA certificates and refreshes the
     * profile list. It then notifies the client of a client-side unenrollment before calling the
     * reset listener.
     */
    private fun deleteSDPProfileData(
        sdpProfileId: Long,
        resetDataListener: ResetDataListener?
    ) {
        deleteSdpProfile(sdpProfileId)
        deleteSdpCert()
        deleteSdpCACert()
        JunosApplication.getApplication().refreshProfiles()
        client.onSDPUnEnrolled(SDPUnEnrollMsg.MSG_CLIENT_UN_ENROLL)
        resetDataListener?.onSDPUnEnrollCompleted()
    }

    /**
     * Preferences are reset to -1 only when the profile is found. An id with no matching profile
     * leaves the stored id as it is.
     */
    private fun deleteSdpProfile(sdpProfileId: Long) {
        val profile = mVpnManager?.getProfile(sdpProfileId)
        if (profile != null) {
            mVpnManager?.deleteConnection(profile)
            mAndroidWrapper.prefs
                .putLong(SDP_PROFILE_ID, -1)
            JunosApplication.getApplication().refreshProfiles()
        }
    }

    private fun deleteSdpCACert() {
        mLogger.debug("Deleting SDP CA cert")
        mKeyStoreUtil.deleteCACertificate(context!!)
    }

    /**
     * Runs synchronously on the calling thread. The endpoint is chosen the same way as for the
     * status check: the certificate endpoint for version 3 with a profile or enrollment in
     * progress, otherwise the Hawk-authenticated endpoint.
     */
    private fun updateSDPUnrollServerStatus(apiListener: IAPIListener) {
        mLogger.debug("Update SDP unenroll server status")
        var hawkResponse: CodedValue? = null

        try {
            val hasSDPProfileEnrolled: Boolean = mAndroidWrapper.hasSdpProfileId()
            val isSDPEnrollmentInProgress: Boolean = mAndroidWrapper.isSdpEnrollAllowed()
            hawkResponse = if ((hasSDPProfileEnrolled || isSDPEnrollmentInProgress)
                && mAndroidWrapper.sdpVersion == SDPVersion.VERSION_3
            ) {
                mProto?.getWithRetry(
                    SDP_UN_ENROLL_ENDPOINT_CERT,
                    "POST", null, false
                )
            } else {
                mProto?.request(
                    SDP_UN_ENROLL_ENDPOINT,
                    AuthType.Hawk,
                    "POST",
                    null,
                    null
                )
            }
            mLogger.debug(
                "Update SDP unenroll server status successful",
                hawkResponse?.value
            )
        } catch (e: IOException) {
            mLogger.debug(
                "Update SDP unenroll server status failed with error : {}",
                e.message
            )
        } finally {
            // onComplete runs in finally, so local profile deletion still goes ahead when the
            // server call fails with an IOException.
            apiListener.onComplete()
        }
    }

    private fun deleteSdpCert() {
        mLogger.debug("Deleting SDP cert")
        mKeyStoreUtil.deleteCertificate(context!!, PULSE_SDP_CERTIFICATE)
    }

    /**
     * Decodes the Base64 PKCS12 bundle, opens it with the given password and reads the certificate
     * under the first alias. For an X509 certificate it stores notBefore and notAfter as epoch
     * milliseconds; a failure while loading or reading is logged and leaves the stored dates
     * unchanged.
     */
    private fun saveSDPCertExpiryDate(certificateString: String?, password: String?) {
        val certificateArray = Base64.decode(certificateString)
        val inputStream = ByteArrayInputStream(certificateArray)
        val p12 = KeyStore.getInstance(PKCS_12_FORMAT)
        try {
            p12.load(inputStream, password?.toCharArray())
            var alias = ""
            if (p12.aliases().hasMoreElements()) {
                alias = p12.aliases().nextElement()
            }
            val cert = p12.getCertificate(alias)
            if (cert is X509Certificate) {
                mLogger.debug("SDP cert expires in :{} ", cert.notAfter)
                mAndroidWrapper.prefs
                    .putLong(SDP_CERT_EXPIRY_NOT_BEFORE, cert.notBefore.time)
                mAndroidWrapper.prefs
                    .putLong(SDP_CERT_EXPIRY_NOT_AFTER, cert.notAfter.time)
            }
        } catch (e: Exception) {
            mLogger.debug("SDP cert expiry date could not be saved")
        }
    }

    /**
     * Starts renewal once 90 percent of the certificate's lifetime has passed, measured from
     * notBefore.
     */
    private fun checkSDPCertValidity() {
        val certExpiryNotBeforeInMillis = mAndroidWrapper.prefs.getLong(
            SDP_CERT_EXPIRY_NOT_BEFORE,
            -1
        )
        val certExpiryNotAfterInMillis = mAndroidWrapper.prefs.getLong(
            SDP_CERT_EXPIRY_NOT_AFTER,
            -1
        )
        // -1 in either key means the dates were never saved, for example when installing the
        // certificate failed, so no renewal is attempted.
        if (certExpiryNotBeforeInMillis != -1L && certExpiryNotAfterInMillis != -1L) {
            mLogger.debug(
                "SDP cert expires in :{} ",
                Date(certExpiryNotAfterInMillis)
            )
            // Example: notBefore 0 and notAfter 1,000,000 ms give a period of 1,000,000. Divided
            // by 100 that is 10,000, and times 90 it is 900,000, so renewal starts once the clock
            // passes 900,000 ms. Dividing before multiplying drops the remainder, so a 1,050 ms
            // period yields 900 rather than 945.
            val certExpiryPeriodInMillis = certExpiryNotAfterInMillis - certExpiryNotBeforeInMillis
            val certValidityPeriodInMillis =
                certExpiryPeriodInMillis / 100 * SDP_CERT_VALIDITY_PERCENTAGE
            // date after which the cert gets renewed
            val sdpCertEnforcementDate = Date(
                certExpiryNotBeforeInMillis + certValidityPeriodInMillis
            )
            mLogger.debug(
                "SDP cert renew date :{} ",
                sdpCertEnforcementDate
            )
            val currentDate = Date()
            // Once the enforcement date has passed, every registered status check starts a renewal
            // until new dates are saved.
            if (sdpCertEnforcementDate.before(currentDate)) {
                renewSDPCert()
            }
        } else {
            mLogger.debug("SDP cert expire date is not available. Cert renew check cancelled")
        }
    }

    /**
     * Renews the certificate asynchronously through the certificate-based endpoint. The new
     * validity dates are saved before the certificate is installed again under the same alias.
     */
    private fun renewSDPCert() {
        mLogger.debug("Start SDP cert renewal")
        mProto!!.runAsync(
            "sdp/devices/certificate/renew",
            object : Callable<Void?> {
                override fun call(): Void? {
                    try {
                        // The renewal reply is parsed into the same message type as the enrollment
                        // reply.
                        val ret = mProto!!.getWithRetry(
                            SDP_CERT_RENEW_ENDPOINT_CERT,
                            "POST",
                            null,
                            false
                        )
                        val certificateResponseMsg =
                            JsonWrapper.fromJson<CertificateResponseMsg>(
                                ret.value,
                                CertificateResponseMsg::class.java
                            )
                        mLogger.debug("SDP cert renewal successful")
                        saveSDPCertExpiryDate(
                            certificateResponseMsg?.certificate, certificateResponseMsg?.password
                        )
                        installSDPCert(certificateResponseMsg)
                    } catch (e: HttpStatusException) {
                        // HTTP errors are only logged, so the old dates stay and the next
                        // registered status check tries again.
                        mLogger.debug(
                            "SDP cert renew failed with error : {}",
                            e.message
                        )
                    }
                    return null
                }
            },
            object : ResultCallback {
                // Other unsuccessful results from runAsync are also only logged.
                override fun onResult(
                    string: String?,
                    successful: Boolean,
                    e: Exception?
                ) {
                    if (successful) {
                        return
                    }
                    val message = e?.message
                    mLogger.debug(
                        "SDP cert renew failed with error : {}",
                        if (e is HttpStatusException) e.errorMessage else message
                    )
                }
            }
        )
    }


    /**
     * Persists the changed alias and flags through the VPN manager, then refreshes the
     * application's profile list.
     */
    override fun tieCertWithSDPProfile(certAlias: String, sdpProfile: VpnProfile) {
        sdpProfile.certAlias = certAlias
        sdpProfile.flags = 2049
        mVpnManager?.updateProfile(sdpProfile)
        JunosApplication.getApplication().refreshProfiles()
    }

    /**
     * Clears the alias and persists the profile; no profile refresh is triggered here.
     */
    override fun untieCertFromSDPProfile(sdpProfile: VpnProfile) {
        sdpProfile.certAlias = null
        mVpnManager?.updateProfile(sdpProfile)
    }

    /**
     * Fetches the CA certificates synchronously, authenticated with the stored DSID. It returns
     * true once the response is parsed and passed to the keystore save, even when no item was PEM,
     * and any exception, HTTP or otherwise, yields false.
     */
    private fun fetchCACert(): Boolean {
        mLogger.debug("Fetching the CA certs from server")
        val dsid =
            mAndroidWrapper.prefs.getString("PREF_DSID", "")
        var succeed = false
        try {
            val response = mProto!!.get(
                SDP_CA_CERT_ENDPOINT,
                "GET",
                dsid
            )
            val certMsg = JsonWrapper.fromJson<CaCertResponseMsg>(
                response.value,
                CaCertResponseMsg::class.java
            )
            mLogger.debug(
                "Fetching the CA certs from server is success: Total cert received: {}",
                if (certMsg?.items == null) null else certMsg.items.size
            )
            saveCaCertInKeystore(certMsg)
            succeed = true
        } catch (e: HttpStatusException) {
            mLogger.debug(
                "Fetching the CA certs from server failed with error : {}",
                e.errorMessage
            )
        } catch (e: Exception) {
            mLogger.debug("Exception in CA cert retrieval")
        }
        return succeed
    }

    /**
     * Collects every certificate from PEM items, matching the format regardless of case, so "pem"
     * also qualifies; items in other formats are skipped. One item may hold several concatenated
     * PEM certificates, and each one is added. The keystore is written only if at least one
     * certificate was found.
     */
    @SuppressLint("DefaultLocale")
    private fun saveCaCertInKeystore(certMsg: CaCertResponseMsg?) {
        val certList: MutableList<X509Certificate> =
            ArrayList()
        if (certMsg != null && certMsg.items != null) {
            for (item in certMsg.items) {
                if (item.format.toString().uppercase(Locale.getDefault()) == "PEM") {
                    val factory = CertificateFactory()
                    val certs = factory.engineGenerateCertificates(
                        ByteArrayInputStream(item.certificate.toByteArray())
                    )
                    for (c in certs) {
                        // A generated certificate that is not X509 makes this cast throw
                        // ClassCastException, which fetchCACert's generic catch turns into false.
                        certList.add(c as X509Certificate)
                    }
                }
            }
        }
        if (!certList.isEmpty()) {
            mKeyStoreUtil.saveSDPServerCACertsInKeystore(context!!, certList)
        }
    }

    /**
     * Requests pre-signed upload URLs with certificate auth and reports the first URL together
     * with the HTTP code. A null response, any HTTP error and any other exception are all reported
     * as an empty URL with NO_INTERNET.
     */
    override fun getSignedUrlsforLogUpload() {
        mLogger.debug("getSignedUrlsforLogUpload ...")
        try {
            val sdpPreSignedLogUrlRes: CodedValue? = mProto?.uploadFiles(
                SDP_PRE_SIGNED_URL_TO_SEND_LOGS_ENDPOINT,
                AuthType.Cert,
                "POST",
                null,
                null,
                true,
                null,
                null
            )

            if (sdpPreSignedLogUrlRes == null) {
                client.onReceivedSignedUrl("", NO_INTERNET)
                return
            }
            val sdpPreSignedLogUrlsResponse = sdpPreSignedLogUrlRes.value
            mLogger.debug(
                "Fetching the Signed Url for upload log : Server Response: {}",
                "resp :",
                sdpPreSignedLogUrlsResponse,
                "logUrls.urls: "
            )
            // Only a 200 response has its body parsed, and the first entry of the urls array goes
            // to the client. An empty array makes getString(0) throw a JSONException, which the
            // generic catch reports as NO_INTERNET.
            if (sdpPreSignedLogUrlRes.code == HttpURLConnection.HTTP_OK) {
                val urlList: MutableList<String> = ArrayList()
                val jsonArrayurls = JSONObject(sdpPreSignedLogUrlsResponse).getJSONArray("urls")
                val size = jsonArrayurls.length()
                for (i in 0 until size) {
                    urlList.add(jsonArrayurls.getString(i))
                }
                client.onReceivedSignedUrl(
                    jsonArrayurls.getString(0),
                    sdpPreSignedLogUrlRes.code
                )
            } else {
                // Other status codes are passed through unchanged, with an empty URL.
                client.onReceivedSignedUrl("", sdpPreSignedLogUrlRes.code)

            }
        } catch (e: HttpStatusException) {
            mLogger.debug(
                "Exception: Fetching the Signed Url for upload log failed : {}",
                e.errorMessage
            )
            client.onReceivedSignedUrl("", NO_INTERNET)
        } catch (e: Exception) {
            mLogger.debug("Exception Fetching the Signed Url for upload log", e.toString())
            client.onReceivedSignedUrl("", NO_INTERNET)
        }
    }

    /**
     * Uploads the files with PUT to the pre-signed URL, without authentication. Only 201 Created
     * counts as success; any other code is reported as failure with that code, and any exception
     * as failure with NO_INTERNET.
     */
    override fun uploadZipFiletoPZT(uriList: ArrayList<Uri>, url: String) {
        mLogger.debug("Uploading zip file ...")
        try {
            val sdpPreSignedLogUrlRes: CodedValue = mProto.uploadFileList(
                url,
                AuthType.NoAuth,
                "PUT",
                uriList,
                null,
                true
            )
            val sdpPreSignedLogUrlsResponse = sdpPreSignedLogUrlRes.value
            mLogger.debug("sendHttpsFileUpLoadRequest : Server Response: {}", sdpPreSignedLogUrlsResponse)
            if (sdpPreSignedLogUrlRes.code == HttpURLConnection.HTTP_CREATED) {
                client.onReceivedIsZipUpload(
                    true,
                    sdpPreSignedLogUrlRes.code
                )
            } else {
                client.onReceivedIsZipUpload(
                    false,
                    sdpPreSignedLogUrlRes.code
                )
            }
        } catch (e: HttpStatusException) {
            client.onReceivedIsZipUpload(false, NO_INTERNET)
            mLogger.debug("Exception Fetching the Signed Url for upload log", e.toString())
        } catch (e: Exception) {
            mLogger.debug("Exception Fetching the Signed Url for upload log", e.toString())
            client.onReceivedIsZipUpload(false, NO_INTERNET)
        }
    }

    /**
     * Reports the upload outcome to the log-status endpoint, where only 204 No Content counts as
     * success. A null response or any exception is reported as failure with NO_INTERNET.
     */
    override fun updateLogStatus(status : Boolean) {
        mLogger.debug("Uploading log status ...")
        try {
            val sdpPreSignedLogUrlRes: CodedValue? = mProto?.requestWithOptions(
                SDP_SEND_LOGS_STATUS_ENDPOINT,
                AuthType.NoAuth,
                "PUT",
                true,
                status
            )

            if (sdpPreSignedLogUrlRes == null) {
                client.onReceivedUploadStatus(false, NO_INTERNET)
                return
            }
            val sdpPreSignedLogUrlsResponse = sdpPreSignedLogUrlRes.value
            mLogger.debug("sendHttpsLogUploadStatus : Server Response: {}", sdpPreSignedLogUrlsResponse)
            if (sdpPreSignedLogUrlRes.code == HttpURLConnection.HTTP_NO_CONTENT) {
                client.onReceivedUploadStatus(
                    true,
                    sdpPreSignedLogUrlRes.code
                )
            } else {
                client.onReceivedUploadStatus(
                    false,
                    sdpPreSignedLogUrlRes.code
                )
            }
        }   catch (e: HttpStatusException) {
            client.onReceivedUploadStatus(false, NO_INTERNET)
            mLogger.debug("Exception, Uploading log status", e.toString())
        } catch (e: Exception) {
            mLogger.debug("Exception, Uploading log status", e.toString())
            client.onReceivedUploadStatus(false, NO_INTERNET)
        }
    }

    /**
     * Sends the current device description with a synchronous PUT to the certificate-based device
     * endpoint. On success it clears the update flag and records the OS version; any exception is
     * only logged, so the flag stays set and the next status check tries again.
     */
    private fun updateDeviceInfoCert() {
        mLogger.debug("Update device info cert")
        try {
            val sdpEnrolRequest = getSdpEnrolRequest()
            val result = mProto!!.getWithRetry(
                SDP_UPDATE_DEVICE_INFO_CERT,
                "PUT",
                JsonWrapper.toJson(sdpEnrolRequest),
                false
            )
            mLogger.debug(
                "Update device info cert successful",
                result.value
            )
            mAndroidWrapper.setSdpDeviceInfoUpdateRequired(false)
            mAndroidWrapper.setSdpDeviceOsVersion(sdpEnrolRequest.os_version)
        } catch (e: Exception) {
            mLogger.debug(
                "Update device info cert failed with error : {}",
                e.message
            )

        }
    }

    /**
     * Preference keys, endpoint paths and the keystore alias shared by the methods above. The
     * value stored under SDP_PROFILE_ID is -1 when no SDP profile exists.
     */
    companion object {
        const val SDP_PROFILE_ID = "sdpProfileId"
        const val SDP_ENROLL_ENDPOINT = "/clients/enroll"
        private const val SDP_ENROLL_STATUS_ENDPOINT = "/workspaces/%s/sdp/enrollment-status"
        private const val SDP_ENROLL_STATUS_ENDPOINT_CERT = "/sdp/devices/%s/enrollment-status"
        private const val SDP_CA_CERT_ENDPOINT = "/sdp/ca-certificates"
        private const val SDP_PRE_SIGNED_URL_TO_SEND_LOGS_ENDPOINT = "/api/clients/self/log-urls"
        private const val SDP_UN_ENROLL_ENDPOINT = "/afw/spaces/%s/unenroll"
        private const val SDP_UN_ENROLL_ENDPOINT_CERT = "/sdp/devices/%s/unenroll"
        private const val SDP_UPDATE_DEVICE_INFO_CERT = "/sdp/devices/%s/device"
        private const val SDP_CERT_RENEW_ENDPOINT_CERT = "/sdp/devices/%s/certificate/renew"
        private const val SDP_SEND_LOGS_STATUS_ENDPOINT = "/api/clients/self/logs/status"
        private const val PULSE_SDP_CERTIFICATE = "PULSE_SDP_CERTIFICATE"
        private const val SDP_CERT_EXPIRY_NOT_BEFORE = "SDP_CERT_EXPIRY_NOT_BEFORE"
        private const val SDP_CERT_EXPIRY_NOT_AFTER = "SDP_CERT_EXPIRY_NOT_AFTER"

        //constant variable for getting keystore instance with format
        private const val PKCS_12_FORMAT = "PKCS12"
        /**
         * Share of the certificate lifetime, in percent, after which checkSDPCertValidity starts a
         * renewal.
         */
        private const val SDP_CERT_VALIDITY_PERCENTAGE = 90
    }
}
