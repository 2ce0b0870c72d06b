/*
 * Handles SDP device enrollment, status checks, certificate renewal and unenrollment, plus log
 * upload reporting, and reports each outcome to the client listener. There are two status paths.
 * VERSION_3 devices with a profile id or enrollment permission go through checkEnrollStatusCert,
 * which uses device-scoped endpoints and the server's time_to_renew. Other cases go through
 * fetchEnrollStatus, which stores sdpStatus and renews from locally saved expiry dates. Both paths
 * call startEnrollment for an unenrolled device, and enrollAsync then hands the certificate
 * response to finishEnrollment, which installs certificates and writes the VPN profile through
 * configureSdpProfile. Network work runs in httpClient.runAsync callables, and state is shared
 * through preferences (sdpProfileId, workspaceId, expiry dates, force_update_ca_cert_chains) and
 * the keystore.
 */
package net.obralix.modules.sdp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SSLUtilities
import android.os.Build
import android.text.TextUtils
import com.dorbeno.api.JsonWrapper
import com.facebook.react.bridge.Arguments
import com.obralix.ztaeventemitter.ZTAEventEmitter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import javax.net.ssl.SSLProtocolException
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.PrefUtils
import net.jalnero.junos.pulse.android.R
import net.jalnero.junos.pulse.android.ift.CorrelateLogger
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile
import net.jalnero.junos.pulse.android.session.SessionUtils
import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.jalnero.junos.pulse.android.util.Base64
import net.jalnero.junos.pulse.android.util.IKeystoreCertUtil
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil
import net.jalnero.junos.pulse.android.util.PulseUtil
import net.jalnero.junos.pulse.android.util.SettingsUtil
import net.obralix.infra.BaseModule
import net.obralix.infra.PSUtils
import net.obralix.modules.proto.CaCertResponseMsg
import net.obralix.modules.proto.CertificateResponseMsg
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.ProtoImpl
import net.obralix.modules.proto.TimeToRenewResponseMsg
import net.obralix.modules.sdp.SDPEnrollmentController.SDPErrorCode
import net.obralix.modules.sdp.SDPEnrollmentController.SDPUnEnrollType
import net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion
import net.obralix.modules.system.IAndroidWrapper
import net.obralix.modules.vpn.VpnManager
import net.obralix.modules.vpn.VpnProfileManager
import net.obralix.callbacks.ApiClient
import net.obralix.callbacks.AuthType
import net.obralix.callbacks.Callback
import net.obralix.callbacks.HttpStatusException
import org.json.JSONObject
import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory

/**
 * The constructor context may be null. The keystore helpers below force it with !!, so cert
 * deletion and CA saving throw on a presenter built without one, while installSdpCert uses the
 * application context instead.
 */
class SdpPresenter(private val context: Context?) : BaseModule<SDPEnrollmentController.SDPEnrollListener>(), SDPEnrollmentController {
    /**
     * Passed to SSLUtilities at the start of every unenroll that has a profile; this class sets it
     * nowhere else.
     */
    private var connectionType: Byte = 0

    private val logger = PSUtils.getClassLogger()
    private var androidWrapper = getProxy(IAndroidWrapper::class.java, null) as IAndroidWrapper
    private var httpClient: ApiClient = ProtoImpl(context)
    /**
     * Nullable in type but assigned in init. Every use goes through ?., so a null manager would
     * skip profile writes, except in configureSdpProfile, where the !! on the saved id would
     * throw.
     */
    private var vpnManager: VpnProfileManager?
    private val keystoreCertUtil: IKeystoreCertUtil = KeystoreCertUtil()
    /**
     * Set only by fetchEnrollStatus. configureSdpProfile reads it for any version other than
     * VERSION_3, so that path needs fetchEnrollStatus to have run first; otherwise the access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sdpStatus: SDPEnrollStatusMsg
    /**
     * Code reported to the client listener when there is no HTTP status to pass on, either because
     * the result was null or because an exception was thrown.
     */
    private val errorStatusCode = 1000

    init {
        vpnManager = VpnProfileManager(JunosApplication.getApplication())
    }

    override fun checkSDPEnrollStatus() {
        logger.debug("check SDP enroll status")
        // Picks the status path. Only VERSION_3 with a saved profile id or enrollment permission
        // uses the device-certificate endpoints; every other combination, including VERSION_3 with
        // neither flag, uses the workspace endpoint through fetchEnrollStatus.
        if ((androidWrapper.hasSdpProfileId() || androidWrapper.isSdpEnrollAllowed()) &&
            androidWrapper.getSdpVersion() == SDPVersion.VERSION_3
        ) {
            checkEnrollStatusCert()
        } else {
            // Runs fetchEnrollStatus on the client's async runner. The lambda turns a failure into
            // a message, preferring HttpStatusException.errorMessage, and logs it when hasError is
            // false.
            httpClient.runAsync("sdp/enrollment-status",
                Callable<Void?> { fetchEnrollStatus(); null },
                { _, hasError, ex ->
                    if (!hasError) {
                        val errorMsg = if (ex is HttpStatusException)
                            ex.errorMessage else ex.message
                        logger.debug("SDP enroll status check failed with error : {}", errorMsg)
                    }
                }

            )
        }

    }

    override fun tieCertWithSDPProfile(certAlias: String, sdpProfile: VpnProfile) {
        sdpProfile.certAlias = certAlias
        // Assigns the whole flags value rather than setting bits, so any flags the profile already
        // had are replaced before the profile is saved and the list refreshed.
        sdpProfile.flags = 2049
        vpnManager?.updateProfile(sdpProfile)
        JunosApplication.getApplication().refreshProfiles()
    }

    override fun untieCertFromSDPProfile(sdpProfile: VpnProfile) {
        // Clears only the alias. Flags written by tieCertWithSDPProfile stay, and profiles are not
        // refreshed here.
        sdpProfile.certAlias = null
        vpnManager?.updateProfile(sdpProfile)
    }

    override fun unEnrollSDP(profileId: Long, notifyServer: Boolean, callback: SDPCallback?) {
        // -1 stands for no SDP profile. In that case the callback still completes, with no server
        // call and no local cleanup.
        if (profileId != -1L) {
            logger.debug("Unenroll SDP profile")
            SSLUtilities.setConnectionType(connectionType)
            // With notifyServer, local cleanup runs from a callback that
            // updateUnenrollServerStatus fires in a finally block, so the cleanup happens even
            // when the server request fails.
            if (notifyServer) {
                updateUnenrollServerStatus(object : Callback {
                    override fun execute() {
                        unenrollSdpProfile(profileId, callback)
                    }
                })
            } else {
                unenrollSdpProfile(profileId, callback)
            }
        } else {
            callback?.onComplete()
        }
        // A new client replaces the old one after every unenroll request, so later calls do not
        // reuse its state.
        httpClient = ProtoImpl(context)
    }

    override fun uploadFiles(uriList: ArrayList<Uri>, url: String) {
        logger.debug("Uploading zip file ...")
        try {
            // Only 201 counts as success. Any other returned code is passed through unchanged, and
            // an exception of either kind reports errorStatusCode (1000).
            val httpResult = httpClient.uploadFileList("$url", AuthType.NoAuth,
            "PUT", uriList, null, true)
            val resp = httpResult.value
            logger.debug("sendHttpsFileUpLoadRequest : Server Response: {}", resp)
            when (httpResult.code) {
                201 -> {
                    client.onReceivedIsZipUpload(true, httpResult.code)
                }
                else -> client.onReceivedIsZipUpload(false, httpResult.code)
            }
        } catch (e: HttpStatusException) {
            client.onReceivedIsZipUpload(false, errorStatusCode)
            logger.debug("Exception Fetching the Signed Url for upload log", e.toString())
        } catch (e: Exception) {
            logger.debug("Exception Fetching the Signed Url for upload log", e.toString())
            client.onReceivedIsZipUpload(false, errorStatusCode)
        }
    }


    override fun updateLogStatus(status: Boolean) {
        logger.debug("Uploading log status ...")
        try {
            // Success here is 204, not the 201 used for the upload. A null result and any
            // exception both report errorStatusCode.
            val httpResult = httpClient.requestWithOptions("/api/clients/self/logs/status", AuthType.NoAuth,
                "PUT", true, status )
             if (httpResult == null) {
                 client.onReceivedUploadStatus(false, errorStatusCode)
             } else {
                 val resp = httpResult.value
                 logger.debug("sendHttpsLogUploadStatus : Server Response: {}", resp)
                 when (httpResult.code) {
                     204 -> {
                         client.onReceivedUploadStatus(true, httpResult.code)
                     }
                     else -> client.onReceivedUploadStatus(false, httpResult.code)
                 }
             }
        } catch (e: HttpStatusException) {
            client.onReceivedUploadStatus(false, errorStatusCode)
            logger.debug("Exception, Uploading log status", e.toString())
        } catch (e: Exception) {
            logger.debug("Exception, Uploading log status", e.toString())
            client.onReceivedUploadStatus(false, errorStatusCode)

        }
    }

    override fun getSignedUrlsforLogUpload() {
        logger.debug("getSignedUrlsforLogUpload ...")
        try {
            // Fetches signed upload URLs with certificate auth. On 200 the body must hold a urls
            // array, and only its first entry reaches the client.
            val httpResult = httpClient.uploadFiles("/api/clients/self/log-urls", AuthType.Cert,
                "POST", null, null, true, null, null)
             if (httpResult == null) {
                    client.onReceivedSignedUrl("",errorStatusCode)
             } else {
                    val resp = httpResult.value
                 logger.debug("Fetching the Signed Url for upload log : Server Response: {}","resp :", resp, "logUrls.urls: ")
                    when (httpResult.code) {
                        200 -> {
                            val urlsList = ArrayList<String>()
                            // For a 200 body with an empty urls array, or with no urls key,
                            // getString(0) or getJSONArray throws JSONException. The generic catch
                            // turns this into onReceivedSignedUrl("", 1000).
                            val jArray = JSONObject(resp).getJSONArray("urls")
                            for (i in 0 until jArray.length()) {
                                urlsList.add(jArray.getString(i))
                            }
                            client.onReceivedSignedUrl(jArray.getString(0) ,httpResult.code)
                         }
                         else -> client.onReceivedSignedUrl("",httpResult.code)
                    }
             }
        } catch (e: HttpStatusException) {
            logger.debug("Exception: Fetching the Signed Url for upload log failed : {}", e.errorMessage)
            client.onReceivedSignedUrl("",errorStatusCode)
        } catch (e: Exception) {
            logger.debug("Exception Fetching the Signed Url for upload log", e.toString())
            client.onReceivedSignedUrl("",errorStatusCode)
        }

    }



    /**
     * Shared by enrollAsync and updateDeviceInfo. Its os_version is stored after either one
     * succeeds, and checkEnrollStatus compares it with Build.VERSION.RELEASE to detect an OS
     * upgrade.
     */
    private fun buildEnrolRequest(): IWorkspaceRestProtocol.SdpEnrolRequest {
        val enrolRequest = IWorkspaceRestProtocol.SdpEnrolRequest()
        enrolRequest.manufacturer = Build.MANUFACTURER
        enrolRequest.model = Build.MODEL
        enrolRequest.os_version = Build.VERSION.RELEASE
        enrolRequest.os_type = "android"
        enrolRequest.serial_number = PulseUtil.getAndroidDeviceId()
        enrolRequest.client_version = JunosApplication.getApplication().versionName
        return enrolRequest
    }


    /**
     * Local teardown runs in a fixed order: profile, device cert, CA certs, then a profile
     * refresh. The client then hears MSG_CLIENT_UN_ENROLL before the caller's callback runs, and
     * the correlate log is reset last.
     */
    private fun unenrollSdpProfile(profileId: Long, callback: SDPCallback?) {
        removeSdpProfile(profileId)
        deleteSdpCert()
        deleteCaCert()
        JunosApplication.getApplication().refreshProfiles()
        client.onSDPUnEnrolled(SDPUnEnrollType.MSG_CLIENT_UN_ENROLL )
        callback?.onComplete()
        CorrelateLogger.resetCorrelateLog()
    }

    private fun removeSdpProfile(profileId: Long) {
        // Removing VPN profile
        val vpnProfile: VpnProfile? = vpnManager?.getProfile(profileId)
        if (vpnProfile != null) {
            // Delete connection
           vpnManager?.deleteConnection(vpnProfile)
            // The id pref is reset only when the profile was found; an id with no matching profile
            // leaves the pref as it is.
            androidWrapper.getPrefs().putLong("sdpProfileId", -1L)
            JunosApplication.getApplication().refreshProfiles()
        }
    }

    private fun updateUnenrollServerStatus(callback: Callback) {
        logger.debug("Update SDP unenroll server status")
        try {
            // This is the inverse of the checkSDPEnrollStatus test. Non-certificate cases hit the
            // workspace endpoint with Hawk auth via request; the others hit the device endpoint
            // via getWithRetry. !== on enum constants acts as != because each constant is a single
            // instance.
            val resp = if ((!androidWrapper.hasSdpProfileId()
                    && !androidWrapper.isSdpEnrollAllowed())
                || androidWrapper.getSdpVersion() !== SDPVersion.VERSION_3) {
                httpClient.request(
                    "/afw/spaces/%s/unenroll",
                    AuthType.Hawk, "POST", null, null
                ).value
            } else {
                httpClient.getWithRetry(
                    "/sdp/devices/%s/unenroll",
                    "POST", null, false
                ).value

            }
            logger.debug("Update SDP unenroll server status successful", resp)
        } catch (e: IOException) {
            logger.debug("Update SDP unenroll server status failed with error : {}", e.message)
        } finally {
            callback.execute()
        }
    }

    private fun checkCertRenewal() {
        // Both bounds come from saveSdpCertExpiry as epoch milliseconds. -1 means the value was
        // never saved, and the check needs both bounds.
        val expiryStart = androidWrapper.getPrefs().getLong(
            "SDP_CERT_EXPIRY_NOT_BEFORE", -1
        )
        val expiryEnd = androidWrapper.getPrefs().getLong(
            "SDP_CERT_EXPIRY_NOT_AFTER", -1
        )

        if (expiryStart != -1L && expiryEnd != -1L) {
            logger.debug("SDP cert expires in :{} ", Date(expiryEnd))
            // Renew once 90% of the validity period has passed
            val certDiff = expiryEnd - expiryStart
            // The division comes first and truncates. Start 0 and end 1099 give 1099/100 = 10,
            // times 90 = 900, so renewal is due at 900 ms rather than 989. For a 1000-day cert it
            // is due after day 900.
            val renewPoint = certDiff / 100 * 90 + expiryStart
            val renewDate = Date(renewPoint)
            logger.debug("SDP cert renew date :{} ", renewDate)
            // Renews only once the renew point is in the past. renewCert itself runs
            // asynchronously, so this returns before renewal finishes.
            if (renewDate.before(Date())) {
                renewCert()
            }
        } else {
            logger.debug("SDP cert expire date is not available. Cert renew check cancelled")
        }
    }

    private fun deleteSdpCert() {
        logger.debug("Deleting SDP cert")
        keystoreCertUtil.deleteCertificate(context!!, "PULSE_SDP_CERTIFICATE")
    }


    private fun deleteCaCert() {
        logger.debug("Deleting SDP CA cert")
        keystoreCertUtil.deleteCACertificate(context!!)
    }


    /**
     * Called only for VERSION_3 enrollment. On failure it returns false, and startEnrollment
     * reports ENROLLMENT_FAILED instead of enrolling.
     */
    private fun fetchCaCerts(): Boolean {
        logger.debug("Fetching the CA certs from server")
        val dsid = androidWrapper.getPrefs().getString("PREF_DSID", "")
        try {
            val httpResult = httpClient.get(
                "/certificates/ca/client-trusted",
                "GET", dsid
            )
            val caCertResponse= JsonWrapper.fromJson(httpResult.value, CaCertResponseMsg::class.java)
            logger.debug("Fetching the CA certs from server is success: Total cert received: {}", caCertResponse?.items?.size )
            saveServerCaCerts(caCertResponse)
            // The force flag is cleared only after the certs are saved. An exception from
            // saveServerCaCerts skips the clear, and the method returns false.
            androidWrapper.getPrefs().putBoolean(
                "force_update_ca_cert_chains", false);
            return true
        } catch (e: HttpStatusException) {
            logger.debug("Fetching the CA certs from server failed with error : {}", e.errorMessage)
        } catch (e: Exception) {
            logger.debug("Exception in CA cert retrieval")
        }
        return false
    }

    @SuppressLint("DefaultLocale")
    private fun saveServerCaCerts(caCertResponse: CaCertResponseMsg?) {
        logger.debug("saveServerCaCertInKeystore")
        val caCertList = ArrayList<X509Certificate>()
        // Only items whose format is PEM and whose type is SERVER, compared case-insensitively,
        // are parsed, and one item's PEM may yield several certificates. A matching item with a
        // null certificate throws on !!, which fetchCaCerts or renewCaCerts catch and turn into
        // false.
        caCertResponse?.items?.forEach { item ->
            if (item.format.toString().uppercase(Locale.getDefault()) == "PEM" && item.type.toString().uppercase(Locale.getDefault()) == "SERVER" ) {
                val certFactory = CertificateFactory()
                val x509Certs: Collection<Certificate> = certFactory
                    .engineGenerateCertificates(
                        ByteArrayInputStream(
                            item.certificate!!.toByteArray()
                        )
                    ) as Collection<Certificate>
                for (c in x509Certs) {
                    caCertList.add(c as X509Certificate)
                }
            }
        }

        // When no item matched, this call does not touch the keystore at all.
        if (caCertList.isNotEmpty()) {
            keystoreCertUtil.saveSDPServerCACertsInKeystore(context!!, caCertList)
        } else {
            logger.debug("Server caCertList is empty")
        }

    }

    private fun startEnrollment() {
        // For any version other than VERSION_2_5 and VERSION_3 this does nothing: no enrollment
        // and no client callback.
        if (androidWrapper.getSdpVersion() == SDPVersion.VERSION_2_5) {
            enroll()
        } else if (androidWrapper.getSdpVersion() == SDPVersion.VERSION_3) {
            if (fetchCaCerts()) {
                enroll()
            } else {
                client.onSDPNotAllowed(SDPErrorCode.ENROLLMENT_FAILED)
            }
        }
    }

    /**
     * Differs from fetchCaCerts in two ways: it uses getWithRetry, and it leaves
     * force_update_ca_cert_chains set. renewCertAsync clears the flag only after the device cert
     * is renewed.
     */
    private fun renewCaCerts(): Boolean {
        logger.debug("Renewing the CA certs from server")
        val dsid = androidWrapper.getPrefs().getString("PREF_DSID", "")
        try {
            val httpResult = httpClient.getWithRetry(
                "/certificates/ca/client-trusted",
                "GET", null, false)
            val caCertResponse= JsonWrapper.fromJson(httpResult.value, CaCertResponseMsg::class.java)
            logger.debug("Renewing the CA certs from server is success: Total cert received: {}", caCertResponse?.items?.size )
            saveServerCaCerts(caCertResponse)
            return true
        } catch (e: HttpStatusException) {
            logger.debug("Renewing the CA certs from server failed with error : {}", e.errorMessage)
        } catch (e: Exception) {
            logger.debug("Exception in CA cert Renewing")
        }
        return false
    }

    private fun renewCert() {
        logger.debug("Start SDP cert renewal")
        // Uses the same async pattern as checkSDPEnrollStatus; a renewal failure is only logged
        // and never reported to the client.
        httpClient.runAsync("sdp/devices/certificate/renew",
            Callable<Void?> { renewCertAsync(); null },
            { _, hasError, ex ->
                if (!hasError) {
                    val errorMsg = if (ex is HttpStatusException)
                        ex.errorMessage else ex.message
                    logger.debug("SDP cert renew failed with error : {}", errorMsg)
                }
            }
        )
    }

    private fun renewCertAsync() {
        try {
            // Expiry dates, the device cert and the client CA chain are all stored, and the force
            // flag cleared, before gateway sessions are resumed. Only HttpStatusException is
            // caught; any other failure goes back to runAsync.
            val httpResult = httpClient.getWithRetry(
                "/sdp/devices/%s/certificate/renew",
                "POST", null, false
            )
            val certResponse = JsonWrapper.fromJson(httpResult.value, CertificateResponseMsg::class.java)
            logger.debug("SDP cert renewal successful")
            saveSdpCertExpiry(certResponse?.certificate, certResponse?.password)
            installSdpCert(certResponse)
            saveClientCaCerts(certResponse?.ca_cert_pem)
            androidWrapper.getPrefs().putBoolean("force_update_ca_cert_chains", false)
            resumeGatewaySession()
        } catch (ex: HttpStatusException) {
            logger.debug("SDP cert renew failed with error : {}", ex.message)
        }
    }

    private fun checkTimeToRenew() {
        httpClient.runAsync("certificates/self/certificates/time_to_renew",
            Callable<Void?> { checkTimeToRenewAsync(); null },
            { _, hasError, ex ->
                if (!hasError) {
                    val errorMsg = if (ex is HttpStatusException)
                        ex.errorMessage else ex.message
                    logger.debug("SDP cert Time To Renew renew failed with error : {}", errorMsg)
                }
            }
        )
    }

    private fun checkTimeToRenewAsync() {
        try {
            val httpResult = httpClient.getWithRetry(
                "/certificates/self/certificates/time_to_renew",
                "POST", null, false
            )
            // A null parse result throws on !!. That is not an HttpStatusException, so it is not
            // caught here and reaches runAsync.
            val response = JsonWrapper.fromJson(httpResult.value, TimeToRenewResponseMsg::class.java)
            logger.debug("SDP cert Time To Renew Status :{}", response!!.time_to_renew)
            // Defaults to true when the pref was never written, so a check with no stored value
            // renews even if the server says it is not yet time.
            val forceUpdate = androidWrapper.getPrefs().getBoolean("force_update_ca_cert_chains",true )
            logger.debug("SDP cert forceUpdate :{}", forceUpdate)
            if (response.time_to_renew || forceUpdate)  {
                // The device cert is renewed only if the CA chain renewal succeeded.
                if ( renewCaCerts()) {
                    renewCert()
                }
            }
        } catch (ex: HttpStatusException) {
            logger.debug("SDP cert Time To Renew failed with error : {}", ex.message)
        }
    }




    private fun enroll() {
        logger.debug("Start SDP enrollment")
        // Unlike the other async calls, this one also reports ENROLLMENT_FAILED with the message
        // to the client when its lambda runs with hasError false.
        httpClient.runAsync("clients/enroll",
            Callable<Void?> { enrollAsync(); null },
            { _, hasError, ex ->
                if (!hasError) {
                    val errorMsg = if (ex is HttpStatusException)
                        ex.errorMessage else ex.message
                    logger.debug("SDP enroll failed with error : {}", errorMsg)
                    client.onSDPNotAllowed(SDPErrorCode.ENROLLMENT_FAILED, errorMsg)
                }
            }
        )
    }

    private fun enrollAsync() {
        try {
            val request = buildEnrolRequest()
            val dsid = androidWrapper.getPrefs().getString("PREF_DSID", "")
            // Posts the device description as JSON through getWithToken, together with the stored
            // PREF_DSID.
            val httpResult = httpClient.getWithToken(
                "/clients/enroll", "POST",
                JsonWrapper.toJson(request), dsid
            )
            val certificateResponse = JsonWrapper.fromJson(httpResult.value,CertificateResponseMsg::class.java)
            // Uses || so a 204 with no body also passes; certificateResponse is then null and no
            // workspace id is saved.
            if (certificateResponse != null || httpResult.code == 204) {
                if (certificateResponse != null) {
                    androidWrapper.getPrefs().putString("workspaceId", certificateResponse.id)
                }
                // The device-info flag and OS version are written here as well as in
                // updateDeviceInfo, so a fresh enrollment does not trigger an immediate device
                // update in checkEnrollStatus.
                androidWrapper.setSdpDeviceInfoUpdateRequired(false)
                androidWrapper.setSdpDeviceOsVersion(request.os_version)
                finishEnrollment(certificateResponse)
            } else {
                client.onSDPNotAllowed(SDPErrorCode.ENROLLMENT_FAILED)
            }
        } catch (ex: HttpStatusException) {
            // A 400 with an empty errorMessage falls through to the generic ENROLLMENT_FAILED
            // branch. A 409 maps to ENROLLMENT_LIMIT_REACHED, with a localized message in place of
            // the server's.
            if (!TextUtils.isEmpty(ex.errorMessage) && ex.statusCode
                == 400
            ) {
                logger.debug(
                    "SDP enroll failed with error HTTP_STATUS_CODE_BAD_REQUEST : {}",
                    ex.errorMessage
                )
                client.onSDPNotAllowed(SDPErrorCode.BAD_REQUEST, ex.errorMessage)
            }
            else if (ex.statusCode == 409) {
                logger.debug("SDP enroll failed with error HTTP_STATUS_CODE_CONFLICT : {}", ex.errorMessage)
                client.onSDPNotAllowed(SDPErrorCode.ENROLLMENT_LIMIT_REACHED, androidWrapper.getString(R.string.enroll_failure_dialog_body))
            }
            else {
                logger.debug("SDP enroll failed with error : {}", ex.errorMessage)
                client.onSDPNotAllowed(SDPErrorCode.ENROLLMENT_FAILED, ex.errorMessage)
            }
        }
    }

    private fun finishEnrollment(certificateResponse : CertificateResponseMsg?) {
        logger.debug("SDP enrollment finished successfully")
        // Client CA certs are saved even when the device cert failed to install. Expiry is stored
        // only on success, so otherwise checkCertRenewal finds no dates.
        val installSdpCert = installSdpCert(certificateResponse)
        logger.debug("SDP certificate installed status - {}: " , installSdpCert)
        saveClientCaCerts(certificateResponse?.ca_cert_pem)
        androidWrapper.setSdpCertInstalled(installSdpCert)
        if (installSdpCert) {
            saveSdpCertExpiry(certificateResponse?.certificate,certificateResponse?.password)
        }
        // Remove dummy ZTA profile
        val dummyZTAProfile = JunosApplication.getApplication().dummyZTAProfile
        // A non-empty dummy profile entry means the profile stored under the ZTA connection name
        // is removed before the SDP profile is saved.
        if (dummyZTAProfile.isNotEmpty()) {
            val ztaProfile = vpnManager?.getProfile(JunosApplication.getApplication().getZTAConnName())
            if (ztaProfile != null) {
                vpnManager?.deleteConnection(ztaProfile)
            }
        }

        // Configure SDP profile
        configureSdpProfile(certificateResponse, installSdpCert)
        // The client is told of success before killRemoteProcess runs. configureSdpProfile has
        // already run by this point, with certAlias chosen by the install result.
        client.onSDPEnrolled()
        JunosApplication.getApplication().killRemoteProcess()

    }

    private fun saveSdpCertExpiry(sdpPfxCert: String?, certPassword: String?) {
        // The certificate arrives as Base64 PKCS#12 data. Only the first alias's certificate is
        // read, and both validity bounds are saved in epoch milliseconds.
        val decodedSdpPfxCert = Base64.decode(sdpPfxCert)
        val iss = ByteArrayInputStream(decodedSdpPfxCert)
        val keystore = KeyStore.getInstance("PKCS12")
        try {
            // A wrong password or malformed data makes load throw. The catch only logs, so any
            // earlier saved expiry values remain.
            keystore.load(iss, certPassword?.toCharArray())
            val alias = if (keystore.aliases().hasMoreElements())
                keystore.aliases().nextElement() else ""
            val certificate = keystore.getCertificate(alias)
            if (certificate != null && certificate is X509Certificate) {
                logger.debug("SDP cert expires in :{} ", certificate.notAfter)
                androidWrapper.getPrefs().putLong(
                    "SDP_CERT_EXPIRY_NOT_BEFORE", certificate.notBefore.time
                )
                androidWrapper.getPrefs().putLong(
                    "SDP_CERT_EXPIRY_NOT_AFTER", certificate.notAfter.time
                )
            }
        } catch (e: Exception) {
            logger.debug("SDP cert expiry date could not be saved")
        }
    }

    private fun installSdpCert(certificateResponse : CertificateResponseMsg?) : Boolean {
        logger.debug("Install SDP Cert")
        // Install success is judged only by saveCertificateInKeystore returning a non-null result.
        // The keystore write uses the application context, not the one passed to the constructor.
        if (certificateResponse == null) return false
        val context: Context = JunosApplication.getContext()
        val sdpCert: String = certificateResponse.certificate
        val certPassword: String = certificateResponse.password
        val pfxFile = keystoreCertUtil.saveCertificateInKeystore(
            context, "PULSE_SDP_CERTIFICATE", sdpCert, certPassword
        )
        return pfxFile != null
    }


    private fun saveClientCaCerts(pemCert: String?) {
        logger.debug("saveClientCaCertInKeystore")
        val caCertList = ArrayList<X509Certificate>()
        val certFactory= CertificateFactory()
        // There is no try here, so a parse failure propagates to finishEnrollment or
        // renewCertAsync, and renewCertAsync catches only HttpStatusException.
        val x509Certs: Collection<Certificate> = certFactory.engineGenerateCertificates(pemCert?.toByteArray()?.let { ByteArrayInputStream(it) }) as Collection<Certificate>
        for (c in x509Certs) {
            caCertList.add(c as X509Certificate)
        }
        if (caCertList.isNotEmpty()) {
            keystoreCertUtil.saveSDPClientCACertsInKeystore(context!!, caCertList)
        } else {
            logger.debug("Client caCertList is empty")
        }
    }

    fun checkEnrollStatusCert() {
        logger.debug("check SDP enroll status cert")
        // Without a saved workspaceId the device is treated as not enrolled. startEnrollment then
        // runs on the calling thread, including the synchronous CA fetch for VERSION_3, and no
        // status request is made.
        if (TextUtils.isEmpty(androidWrapper.getPrefs().getString("workspaceId", ""))) {
            logger.debug("No Saved Workspace ID")
            startEnrollment()
            return
        }
        httpClient.runAsync("sdp/devices/enrollment-status",
                Callable<Void?> { checkEnrollStatus(); null },
                { _, hasError, ex ->
                    if (!hasError) {
                        val errorMsg = if (ex is HttpStatusException)
                            ex.errorMessage else ex.message
                        logger.debug("SDP enroll status check failed with error : {}", errorMsg)
                    }
                }
        )
    }

    private fun checkEnrollStatus() {
        try {
            val httpResult = httpClient.getWithRetry(
                "/sdp/devices/%s/enrollment-status",
                "GET", null, false
            )
            logger.debug("SDP enroll status response :" + httpResult.value)
            val sdpEnrollStatusMsg = JsonWrapper.fromJson(httpResult.value, SDPEnrollStatusMsgCert::class.java)
            // Only registered leads to further work; any other status ends silently. === on enum
            // constants is the same as ==.
            if (sdpEnrollStatusMsg.status === SDPStatus.registered) {
                // A device-info update is due when the flag is set or when the OS release differs
                // from the one stored at enrollment or at the last update. The time-to-renew check
                // follows either way.
                if ((androidWrapper.isSdpDeviceInfoUpdateRequired()
                        || !androidWrapper.getSdpDeviceOsVersion().equals(Build.VERSION.RELEASE))
                ) {
                    logger.debug("SDP Device Info Update Required")
                    updateDeviceInfo()
                }
                checkTimeToRenew()
            }
        } catch (ex: HttpStatusException) {
            logger.debug("SDP enroll status check failed with error : {}", ex.errorMessage)
            // A 404 is treated as server-side unenrollment, and an SSLProtocolException is handled
            // the same way. Any other HTTP error reports ENROLLMENT_STATUS_CHECK_FAILED.
            if (ex.statusCode == 404) {
                notifyUnenrolled()
            } else {
                client.onSDPNotAllowed(SDPErrorCode.ENROLLMENT_STATUS_CHECK_FAILED, ex.errorMessage)
            }
        } catch (ex: SSLProtocolException) {
            logger.debug(
                "SDP enroll status check failed with error SSLProtocolException : {}",
                ex.message
            )
            notifyUnenrolled()
        }
    }

    private fun updateDeviceInfo() {
        logger.debug("Update device info cert")
        try {
            val request = buildEnrolRequest()
            val resp = httpClient.getWithRetry(
                "/sdp/devices/%s/device",
                "PUT", JsonWrapper.toJson(request), false
            ).value
            logger.debug("Update device info cert successful", resp)
            androidWrapper.setSdpDeviceInfoUpdateRequired(false)
            androidWrapper.setSdpDeviceOsVersion(request.os_version)
        } catch (e: Exception) {
            logger.debug("Update device info cert failed with error : {}", e.message)
        }
    }

    /**
     * Only notifies: no profile or certificate is removed here. With the react UI pref off it
     * emits connectionStatusEventCertRevoked through ZTAEventEmitter; with it on, the client
     * listener gets MSG_SERVER_UN_ENROLL.
     */
    fun notifyUnenrolled() {
        if(!PrefUtils.getBooleanPrefs(JunosApplication.getContext(), "key_enable_react_ui")) {
            val params = Arguments.createMap().apply {
                putBoolean("connectionIsZta",  true)
            }
            ZTAEventEmitter.getInstance().sendEvent("connectionStatusEventCertRevoked",params)
        }
        else
         client.onSDPUnEnrolled(SDPUnEnrollType.MSG_SERVER_UN_ENROLL )
    }

    /**
     * Synchronized on this presenter, so two calls never build and send gateway broadcasts at the
     * same time.
     */
    @Synchronized
    fun resumeGatewaySession() {
        logger.debug("resume Gateway Session called")
        SSLUtilities.clearSessionCert()
        var gatewayList: List<SDPGatewayProfile>? = null
        val gatewayPolicies = SettingsUtil.getSdpGatewayPolicies(
            JunosApplication.getApplication().activeProfile.url
        )
        // Gateways come from the stored policy XML for the active profile's URL. Empty policies
        // mean there is no list and no broadcast is sent.
        if (!TextUtils.isEmpty(gatewayPolicies)) {
            gatewayList = SessionUtils().generateGatewaylistDataFromXml(gatewayPolicies)
        }
        if (gatewayList != null) {
            for (sdp in gatewayList) {
                logger.debug("gatewayList item : " + sdp?.getGatewayUri())
                // Sends one explicit broadcast per gateway to the retry receiver class, carrying
                // the gateway URI and GATEWAY_RESUME_FROM_XPLATFORM set to true.
                val i = Intent()
                i.action = "net.obralix.modules.receiver.GATEWAY_SESSION_RETRY"
                i.setClassName(JunosApplication.getContext(),
                    "net.obralix.modules.receiver.SdpGatewayRetryReceiver"
                )
                i.putExtra(
                    "net.obralix.obralix.SDP_GATEWAY_RESUME_NAME", sdp?.getGatewayUri()
                )
                i.putExtra("GATEWAY_RESUME_FROM_XPLATFORM", true)
                JunosApplication.getContext().sendBroadcast(i)
            }
        } else {
            logger.debug("gatewayList is empty")
        }
    }

    private fun fetchEnrollStatus() {
        try {
            val httpResult = httpClient.post(
                "/workspaces/%s/sdp/enrollment-status",
                "GET", null
            )
            // sdpStatus is stored before handling, so configureSdpProfile can read its login URL
            // during non-VERSION_3 enrollment.
            sdpStatus = JsonWrapper.fromJson(httpResult.value,SDPEnrollStatusMsg::class.java)
            handleEnrollStatus(sdpStatus);
        } catch (ex: HttpStatusException) {
            logger.debug("SDP enroll status check failed with error : {}", ex.errorMessage)
            if (ex.statusCode == 404) {
                // Here a 404 goes straight to the client listener, without the react UI pref check
                // that notifyUnenrolled makes.
                client.onSDPUnEnrolled(SDPUnEnrollType.MSG_SERVER_UN_ENROLL)
            } else {
                client.onSDPNotAllowed(SDPErrorCode.ENROLLMENT_STATUS_CHECK_FAILED, ex.errorMessage)
            }
        }
    }
    private fun handleEnrollStatus(sdpEnrollResponse: SDPEnrollStatusMsg) {
        val status = sdpEnrollResponse.sdp_status
        // registered triggers only the local expiry-date renewal check, whereas the certificate
        // path asks the server via time_to_renew. enrolling only logs, and any unlisted status
        // does nothing.
        when (status) {
            SDPStatus.unregistered -> {
                logger.debug("SDP unregistered")
                startEnrollment()
            }
            SDPStatus.registered ->{
                logger.debug("SDP registered")
                checkCertRenewal()
            }
            SDPStatus.enrolling -> logger.debug("SDP enrolling")
            SDPStatus.sdp_not_allowed -> {
                logger.debug("SDP not supported")
                client.onSDPNotAllowed(SDPErrorCode.NOT_SUPPORTED, "SDP not supported")
            }
            else -> {}
        }
    }

    private fun configureSdpProfile(certificateResponse : CertificateResponseMsg?, registered: Boolean) {
        logger.debug("configuring SDP profile")
        val customProvisioningHeader = ArrayList<String>()
        val prefs = androidWrapper.getPrefs()
        val sdpProfileId = prefs.getLong("sdpProfileId", -1L)
        val url: String?
        var loginUrl: String? = prefs.getString("PZT_LOGIN_URL", null)

        // An empty alias means the profile is saved without a client certificate.
        val certAlias = if (registered) "PULSE_SDP_CERTIFICATE" else ""
        val version = androidWrapper.getSdpVersion()
        // VERSION_3 prefers a stored PZT_LOGIN_URL, then falls back to the enrollment response's
        // login_url, then to an empty string. Every other version reads sdpStatus, which must
        // already be initialised.
        if (version == SDPVersion.VERSION_3) {
            if (loginUrl == null || loginUrl.isEmpty()) {
                loginUrl = certificateResponse?.login_url ?: ""
            } else {
                logger.debug("Use Login Url got provisioning headers for PZT : $loginUrl")
            }
        }
        else
            loginUrl = sdpStatus.sdp_login_url

        logger.debug("Final Enrollement url : $loginUrl")
        val ztaConnName: String = JunosApplication.getApplication().ztaConnName
        // A non-empty ZTA connection name becomes the profile URL, while loginUrl is still passed
        // separately.
        url = if (ztaConnName.isNotEmpty()) ztaConnName else loginUrl
        val validateCert = true;
        val sdpProfileIdNew= vpnManager?.saveConnection(
                sdpProfileId,
                url,
                loginUrl,
                null,
                3073,
                null,
                null,
                null,
                null,
                certAlias,
                certificateResponse?.password,
                validateCert,
                customProvisioningHeader,
                VpnProfile.Trigger.Manual.ordinal,
                0,
                null
        )
        // !! throws if vpnManager is null or saveConnection returned null, and the throw happens
        // before the pref is written.
        androidWrapper.getPrefs().putLong("sdpProfileId", sdpProfileIdNew!!)
        var profile: VpnProfile? = null
        // saveConnection may return a new id, in which case the old profile is deleted. For
        // example, stored 5 and returned 7 set the pref to 7 and remove profile 5; a stored -1
        // deletes nothing.
        if (sdpProfileId != sdpProfileIdNew && sdpProfileId >= 0) {
            profile = vpnManager?.getProfile(sdpProfileId)

            // Delete old connection
            if (profile != null) {
                vpnManager?.deleteConnection(profile)
            }
        }
        JunosApplication.getApplication().refreshProfiles()
    }
}
