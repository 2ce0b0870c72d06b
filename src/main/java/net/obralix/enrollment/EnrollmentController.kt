/*
 * Runs a device enrollment flow: AAAuthController drives a web login in the given WebView, the
 * DSID cookie it returns is registered through the IWorkspaceRestProtocol module, and a successful
 * registration starts an SDP enrollment status check whose outcome is reported to
 * EnrollmentListener. The two anonymous client objects receive the module callbacks, and nearly
 * every path ends in a listener call. The controller adds itself as a React lifecycle listener at
 * construction and unregisters both clients from ModuleRegistry when the host is destroyed.
 * loadEnrollmentUrl is the entry point.
 */
package net.obralix.enrollment

import android.util.Log
import android.webkit.WebView

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext

import net.obralix.infra.ModuleRegistry
import net.obralix.modules.proto.AuthTypeRespMsg
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.PolicyMsg
import net.obralix.modules.proto.RegisterRespMsg
import net.obralix.modules.proto.SessionTokenRegisterMsg
import net.obralix.modules.sdp.SDPEnrollmentController
import net.obralix.modules.system.IAndroidWrapper
import net.obralix.react.bridge.login.module.AAAuthController
import net.obralix.connection.ZtaManagerImpl

class EnrollmentController(
    context: ReactApplicationContext,
    webView: WebView,
    private val listener: EnrollmentListener
) : AAAuthController.AuthListener, LifecycleEventListener {

    interface EnrollmentListener {
        fun enrollmentCompleted()
        fun enrollmentFailed(errorMessage: String)
        fun starProgressBar()
        fun hideLoaderView()
    }

    private val logTag = "ZTAController:"
    /**
     * Assigned only on the fallback branch of loadEnrollmentUrl, when the multi-sign URLs are not
     * both stored.
     */
    private lateinit var loginUrl: String
    private val mAndroidWrapper: IAndroidWrapper

    private lateinit var multiSignEnrolmentUrl: String
    private lateinit var multiSignLoginUrl: String

    init {
        context.addLifecycleEventListener(this)
        // Requested with a null client, so this proxy is used only for calls and delivers no
        // callbacks here.
        mAndroidWrapper = ModuleRegistry.getProxy<IAndroidWrapper>(context, IAndroidWrapper::class.java, null)
    }

    /** Client impl object for SDPController  */
    private val mSdpControllerClient: SDPEnrollmentController.SDPEnrollListener = object : SDPEnrollmentController.SDPEnrollListener {
        override fun onSDPEnrolled() {
            Log.d(logTag, "onSDPEnrolled: ")
            listener.enrollmentCompleted()
        }

        // Only ENROLLMENT_LIMIT_REACHED passes the module's message through, with a generic
        // fallback when it is null. Every other reason reports "sdp not allowed" and drops the
        // message.
        override fun onSDPNotAllowed(reason: SDPEnrollmentController.SDPErrorCode, errorMessage: String?) {
            Log.d(logTag, "onSDPNotAllowed:$errorMessage ")
            if (reason == SDPEnrollmentController.SDPErrorCode.ENROLLMENT_LIMIT_REACHED) {
                listener.enrollmentFailed(errorMessage ?: "sdp not allowed")
            } else {
                listener.enrollmentFailed(errorMessage = "sdp not allowed")
            }
        }

        override fun onSDPUnEnrolled(type: SDPEnrollmentController.SDPUnEnrollType?) {
            Log.d(logTag, "onSDPUnEnrolled: ")
        }

        override fun onReceivedSignedUrl(urls: String, statusCode: Int) {
            Log.d(logTag, "onReceivedSignedUrl: ")
        }

        // A successful upload is only logged. Only a false status reaches the listener, as a
        // failure.
        override fun onReceivedIsZipUpload(status: Boolean, statusCode: Int) {
            Log.d(logTag, "onReceivedIsZipUpload: ")
            if (!status) {
                listener.enrollmentFailed(errorMessage = "Failed to upload")
            }
        }

        override fun onReceivedUploadStatus(status: Boolean, statusCode: Int) {
            Log.d(logTag, "onReceivedUploadStatus: ")
            if (!status) {
                listener.enrollmentFailed(errorMessage = "Failed to receive upload status")
            }
        }
    }

    /** Instance handle of SDPController */
    private val sdpController: SDPEnrollmentController =
        ModuleRegistry.getProxy<SDPEnrollmentController>(context, SDPEnrollmentController::class.java, mSdpControllerClient)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this object must
     * be declared above the init block that passes it to getProxy. Otherwise the registry would
     * receive null.
     */
    private val mRestProtocolClient: IWorkspaceRestProtocol.Client = object : IWorkspaceRestProtocol.Client {
        override fun onEulaRecieved(eula: IWorkspaceRestProtocol.EulaGetMsg?) {}
        override fun onGotAuthType(msg: AuthTypeRespMsg?) {
            Log.d(logTag, "onGotAuthType: not needed in this")
        }

        // Registration succeeded, so the progress bar is shown again and the SDP status check
        // starts. Its result arrives through mSdpControllerClient.
        override fun onRegistered(msg: RegisterRespMsg?) {
            listener.starProgressBar()
            sdpController.checkSDPEnrollStatus()
        }

        override fun onQueryGoogleAccount(msg: IWorkspaceRestProtocol.QueryGoogleAccountMsg?) {}
        override fun onCreatedGoogleAccount(msg: IWorkspaceRestProtocol.CreatedGoogleAccountMsg?) {}
        override fun onSentDeviceInfo() {
            Log.d(logTag, "onSentDeviceInfo: ")
        }

        override fun onSentAppVisibilityData() {
            Log.d(logTag, "onSentAppVisibilityData: ")
        }

        override fun onAfwNotAttachedError() {
            Log.d(logTag, "onAfwNotAttachedError: ")
        }

        override fun onPolicy(msg: PolicyMsg?) {
            Log.d(logTag, "onPolicy: ")
        }

        override fun onStateChange(msg: IWorkspaceRestProtocol.StateChangeMsg?) {
            Log.d(logTag, "onStateChange: " + msg?.oldState + " -- " + msg?.newState)
        }

        override fun onAfwAuthenticationToken(msg: IWorkspaceRestProtocol.QueryAfwAuthToken?) {}
        override fun onSentAppsState() {}
        // Any REST error ends enrollment as a failure that carries the reported reason.
        override fun onError(msg: IWorkspaceRestProtocol.Client.ErrorMsg?) {
            Log.d(logTag, "onError: " + msg?.reason)
            listener.enrollmentFailed(msg?.reason!!)
        }
    }

    private val restProtocol: IWorkspaceRestProtocol

    private val authController: AAAuthController

    init {
        authController = AAAuthController(context, webView, this)
        restProtocol = ModuleRegistry.getProxy<IWorkspaceRestProtocol>(context, IWorkspaceRestProtocol::class.java, mRestProtocolClient)
    }

    /**
     * The login cookie is wrapped and sent for session registration. The reply comes back through
     * mRestProtocolClient as onRegistered or onError.
     */
    override fun onDSIDCookieReceived(dsidCookie: String?) {
        val msg = SessionTokenRegisterMsg()
        msg.dsidCookie = dsidCookie
        restProtocol.sessionTokenRegister(msg)
        listener.starProgressBar()
    }

    /**
     * After both clients are unregistered, module callbacks are no longer delivered here, so the
     * loader is hidden directly.
     */
    override fun onHostDestroy() {
        Log.d(logTag, "onHostDestroy: ")

        // Both module clients are released from the registry on host destroy.
        ModuleRegistry.unregisterClient<IWorkspaceRestProtocol.Client>(mRestProtocolClient)
        ModuleRegistry.unregisterClient<SDPEnrollmentController.SDPEnrollListener?>(mSdpControllerClient)
        listener.hideLoaderView()
    }

    override fun onHostPause() {
        Log.d(logTag, "onHostPause: ")
    }

    override fun onHostResume() {
        Log.d(logTag, "onHostResume: ")
    }

    /**
     * The loader is hidden before the failure is reported, so the listener sees no active loader
     * when it handles the error.
     */
    override fun showError(errorMessage: String) {
        listener.hideLoaderView()
        listener.enrollmentFailed(errorMessage)
    }

    override fun onHideProgressBar() {
        Log.d(logTag, "onHideProgressBar: ")
        listener.hideLoaderView()
    }

    /**
     * Shows progress, then starts login at one of two stored URLs.
     */
    fun loadEnrollmentUrl() {
        listener.starProgressBar()
        multiSignEnrolmentUrl = mAndroidWrapper.prefs.getString("PZT_ENROLLMENT_URL", "")
        multiSignLoginUrl = mAndroidWrapper.prefs.getString("PZT_LOGIN_URL", "")

        // Both multi-sign values must be non-empty, though only the enrollment URL is used. For
        // example, if the enrollment URL is set and the login URL is empty, the branch is skipped
        // and the ZTA enroll URL is used instead.
        if (multiSignEnrolmentUrl.isNotEmpty() && multiSignLoginUrl.isNotEmpty()) {
            authController.startLogin(multiSignEnrolmentUrl)
            return
        }
        // If this key holds nothing, the empty default is still passed to startLogin.
        loginUrl = mAndroidWrapper.prefs.getString(ZtaManagerImpl.getEnrollUrlKey(), "")
            authController.startLogin(loginUrl)

    }

    override fun onShowProgressBar() {
        Log.d(logTag, "onShowProgressBar: ")
        listener.starProgressBar()
    }
}
