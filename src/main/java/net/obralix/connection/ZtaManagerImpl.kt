/*
 * Runs enrollment and unenrollment against a server. enroll checks whether the input is an email
 * address or a URL, registers a fresh provisioning-mode callback and sends a
 * CheckProvisioningModeMsg. handleProvisioningResponse either reports the mode to the
 * EnrollListener or, for PWS outside enrollment, stores the returned URLs and requests the auth
 * type, whose reply arrives in workspaceClient. The connecting flag marks an outstanding attempt,
 * and requestNumber tags each request so releaseProvisioningMode can make late replies be ignored.
 * unenroll logs out any existing session and asks ManagedPolicyHandler to unenroll, with the
 * outcome delivered through policyListener.
 */
package net.obralix.connection

import android.app.Activity
import android.util.Log
import com.obralix.enummanager.Enums
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.ui.SignInActivity
import net.jalnero.junos.pulse.android.util.StringUtil
import net.obralix.infra.ModuleRegistry
import net.obralix.modules.policy.ManagedPolicyHandler
import net.obralix.modules.proto.AuthMethod
import net.obralix.modules.proto.AuthTypeMsg
import net.obralix.modules.proto.AuthTypeRespMsg
import net.obralix.modules.proto.ICheckProvisioningMode
import net.obralix.modules.proto.ICheckProvisioningMode.ApplicationMode
import net.obralix.modules.proto.ICheckProvisioningMode.CheckProvisioningModeMsg
import net.obralix.modules.proto.ICheckProvisioningMode.ProvisioningError
import net.obralix.modules.proto.ICheckProvisioningMode.ProvisioningModeListener
import net.obralix.modules.proto.ICheckProvisioningMode.ProvisioningModeResponseMsg
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.PolicyMsg
import net.obralix.modules.proto.RegisterRespMsg
import net.obralix.modules.system.IAndroidWrapper
import net.obralix.modules.workspace.IWorkspace
import net.obralix.react.profiles.ConnectionProfileStore

class ZtaManagerImpl(
    private val androidWrapper: IAndroidWrapper,
    private val profileManager: ConnectionProfileStore
) : ConnectionEventHandler {

    /**
     * onSuccess carries a connection type value from Enums together with an enroll URL. That URL
     * is empty in the provisioning paths and holds the server's URL only in the session_token
     * auth-type path.
     */
    interface EnrollListener {
        fun onUserCancelled()
        fun onInvalidUrl()
        fun onServerDown()
        fun onSuccess(connectionType: Int, enrollUrl: String)
        fun onUnknown()
    }

    interface UnenrollListener {
        fun onSuccess()
        fun onFailure()
    }

    private val logTag = "RNZTAManagerApiImpl"
    /**
     * Set to true by enroll and cleared whenever a result is delivered, so cancel reports
     * onUserCancelled only while an attempt is outstanding.
     */
    private var connecting = false
    /**
     * Set once a callback has been registered. releaseProvisioningMode does nothing until then.
     */
    private var clientRegistered = false
    /**
     * Sent with each request and compared against each response. Only releaseProvisioningMode
     * changes it.
     */
    private var requestNumber = 0
    /**
     * Assigned in requestProvisioningMode, which enroll always calls before checkMode.
     */
    private lateinit var checkProvisioningMode: ICheckProvisioningMode
    private var provisioningCallback: ICheckProvisioningMode.ProvisioningModeListener? = null
    private lateinit var workspaceRestModule: IWorkspaceRestProtocol
    /**
     * Replaced at the start of each enroll, so the workspace callbacks and cancel report to the
     * most recent caller.
     */
    private lateinit var listener: EnrollListener
    private val workspaceClient: IWorkspaceRestProtocol.Client
    /**
     * Set by unenroll and reported to by policyListener.onUnenroll.
     */
    private lateinit var unenrollListener: UnenrollListener
    private val policyListener: ManagedPolicyHandler.ManagedPolicyClient

    init {
        workspaceClient = object : IWorkspaceRestProtocol.Client {

            override fun onEulaRecieved(msg: IWorkspaceRestProtocol.EulaGetMsg?) {
            }

            // Any REST error ends the attempt and reports onUnknown.
            override fun onError(msg: IWorkspaceRestProtocol.Client.ErrorMsg?) {
                connecting = false
                listener.onUnknown()
            }

            override fun onGotAuthType(msg: AuthTypeRespMsg?) {
                // Called with the result of getAuthType()
                connecting = false
                if (msg == null) {
                    listener.onUnknown()
                } else if (msg.auth_type === AuthMethod.session_token) {
                    androidWrapper.getPrefs()
                        .putString(getEnrollUrlKey(), msg.url)
                    listener.onSuccess(
                        Enums.CONNECTION_TYPE_ZTA.value,
                        msg.url
                    )
                } else {
                    listener.onUnknown()
                }
            }

            // The remaining workspace callbacks do nothing, so only onError and onGotAuthType
            // affect the enrollment state.
            override fun onRegistered(msg: RegisterRespMsg?) {
            }

            override fun onStateChange(msg: IWorkspaceRestProtocol.StateChangeMsg?) {
            }

            override fun onPolicy(msg: PolicyMsg?) {
            }

            override fun onSentDeviceInfo() {
            }

            override fun onSentAppsState() {
            }

            override fun onSentAppVisibilityData() {
            }

            override fun onQueryGoogleAccount(msg: IWorkspaceRestProtocol.QueryGoogleAccountMsg?) {
            }

            override fun onCreatedGoogleAccount(msg: IWorkspaceRestProtocol.CreatedGoogleAccountMsg?) {
            }

            override fun onAfwAuthenticationToken(msg: IWorkspaceRestProtocol.QueryAfwAuthToken?) {
            }

            override fun onAfwNotAttachedError() {
            }
        }

        policyListener = object : ManagedPolicyHandler.ManagedPolicyClient {
            // Only onUnenroll is acted on; every other policy callback is left empty.
            override fun onUnenroll() {
                unenrollListener.onSuccess()
            }

            override fun onError(error: IWorkspaceRestProtocol.Client.ErrorMsg) {
            }

            override fun onPolicyReceived(msg: PolicyMsg) {
            }

            override fun onStateChanged(msg: IWorkspace.DpcStateMsg?) {
            }

            override fun onPolicyApplied() {
            }

            override fun onDpcError(msg: IWorkspace.DpcErrorMsg?) {
            }
        }
    }

    /**
     * Maps one provisioning reply to a listener result, using the isEnrollment flag and listener
     * captured when the request was made.
     */
    private fun handleProvisioningResponse(
        isEnrollment: Boolean,
        listener: EnrollListener,
        currentActivity: Activity,
        msg: ProvisioningModeResponseMsg
    ) {
        // Ignore responses to outdated requests
        if (msg.requestNumber != requestNumber) {
            // For example, a reply tagged 0 that arrives after releaseProvisioningMode has raised
            // requestNumber to 1 is discarded.
            return
        }
        // During enrollment, VPN and PWS are reported straight away, as CLASSICVPN and ZTA
        // respectively, each with an empty URL.
        if (isEnrollment && (msg.applicationMode === ApplicationMode.VPN || msg.applicationMode === ApplicationMode.PWS)) {
            connecting = false
            if (msg.applicationMode === ApplicationMode.VPN) {
                listener.onSuccess(Enums.CONNECTION_TYPE_CLASSICVPN.value, "")
            } else {
                listener.onSuccess(Enums.CONNECTION_TYPE_ZTA.value, "")
            }
        } else when (msg.applicationMode) {
            // Outside enrollment, PWS needs a further auth-type round trip, so connecting stays
            // true until workspaceClient reports a result.
            ApplicationMode.PWS -> {
                // A workspace proxy bound to workspaceClient is fetched for each PWS reply, so its
                // answer comes back to onGotAuthType.
                workspaceRestModule = ModuleRegistry.getProxy(
                    currentActivity,
                    IWorkspaceRestProtocol::class.java, workspaceClient
                )

                val enrollmentUrl = msg.enrolmentUrl
                val loginUrl = msg.loginUrl

                // The two URLs are stored only when both are present. Otherwise the values from
                // any earlier reply stay in the preferences.
                if (enrollmentUrl != null && loginUrl != null) {
                    androidWrapper.getPrefs()
                        .putString("PZT_ENROLLMENT_URL", enrollmentUrl)
                    androidWrapper.getPrefs()
                        .putString("PZT_LOGIN_URL", loginUrl)
                }
                // The message carries the reply's realm and API URLs and is sent through the proxy
                // just obtained.
                AuthTypeMsg().also {
                    it.realm = msg.realmUrl
                    it.url = msg.apiUrl
                }.also { workspaceRestModule.getAuthType(it) }
            }
            ApplicationMode.VPN -> {
                connecting = false
                listener.onSuccess(Enums.CONNECTION_TYPE_CLASSICVPN.value, "")
            }
            else -> {
                connecting = false
                // NOT_FOUND and URL errors both report onInvalidUrl, SERVER_ERROR reports
                // onServerDown, and any other code, including none, reports onUnknown.
                when (msg.errorCode) {
                    ProvisioningError.NOT_FOUND_ERROR, ProvisioningError.URL_ERROR -> listener.onInvalidUrl()
                    ProvisioningError.SERVER_ERROR -> listener.onServerDown()
                    else -> {
                        listener.onUnknown()
                    }
                }
            }
        }
    }

    /**
     * Input that passes isValidEmail is sent as an email address with a null URL. Anything else is
     * normalised by fixURL, must pass isValidUrl and must parse as a java.net.URL, and is then
     * sent with a null email.
     */
    override fun enroll(
        currentActivity: Activity,
        uri: String,
        listener: EnrollListener,
        isEnrollment: Boolean
    ) {
        this.listener = listener

        connecting = true
        var url: URL? = null
        var emailAddress: String? = uri

        if (StringUtil.isValidEmail(uri)) {
        } else {
            var fixedUri: String = StringUtil.fixURL(uri)
            if (StringUtil.isValidUrl(fixedUri)) {
                try {
                    url = URL(fixedUri) // URL Object for CheckProvisioningMode
                    emailAddress = null // Not using email address
                } catch (mue: MalformedURLException) {
                    connecting = false
                    listener.onInvalidUrl()
                    emailAddress = null
                    return
                }
            } else {
                connecting = false
                listener.onInvalidUrl()
                emailAddress = null
                return
            }
        }
        // The request is not sent after onInvalidUrl(), so the listener receives a single result.
        val msg =
            CheckProvisioningModeMsg(url, emailAddress, requestNumber)
        // The callback and proxy must be set up before checkMode, because checkProvisioningMode is
        // only assigned there and the reply needs a handler.
        requestProvisioningMode(currentActivity, listener, isEnrollment)
        checkProvisioningMode.checkMode(msg)
    }

    private fun requestProvisioningMode(
        currentActivity: Activity,
        listener: EnrollListener,
        isEnrollment: Boolean
    ) {
        // The callback is built for each call, after the previous one is unregistered, so the
        // response is handled with this call's isEnrollment, listener and activity.
        ModuleRegistry.unregisterClient(provisioningCallback)
        provisioningCallback =
            ProvisioningModeListener { msg ->
                handleProvisioningResponse(
                    isEnrollment,
                    listener,
                    currentActivity,
                    msg
                )
            }
        // The proxy is bound to the new callback, so replies to checkMode reach
        // handleProvisioningResponse with this call's arguments.
        checkProvisioningMode = ModuleRegistry.getProxy(
            currentActivity,
            ICheckProvisioningMode::class.java,
            provisioningCallback
        )
        clientRegistered = true
    }

    /**
     * Clears connecting and notifies the listener, but leaves the callback registered and
     * requestNumber unchanged. A reply that arrives later is therefore still handled unless
     * releaseProvisioningMode is called.
     */
    override fun cancel() {
        if (connecting) {
            connecting = false
            listener.onUserCancelled()
        }
    }

    /**
     * Unregisters the current callback and increments requestNumber, so any reply to an earlier
     * request fails the check in handleProvisioningResponse.
     */
    fun releaseProvisioningMode() {
        if (clientRegistered) {
            ModuleRegistry.unregisterClient(provisioningCallback)
            provisioningCallback = null
            requestNumber++
        }
    }

    /**
     * An unknown nameId reports onFailure at once. Otherwise any PZT VPN session is logged out,
     * and ManagedPolicyHandler is asked to unenroll with a weak reference to the activity. Success
     * arrives later through policyListener.onUnenroll.
     */
    override fun unenroll(
        currentActivity: Activity,
        nameId: String,
        listener: UnenrollListener
    ) {
        val profile = profileManager.getProfile(nameId)
        unenrollListener = listener
        if (profile == null) unenrollListener.onFailure()
             else {
                Log.d(logTag, "Send Logout...")
                val session = JunosApplication.getApplication().getSessionForConnectionType(SignInActivity.CONNECTION_TYPE_PZT_VPN)
                if (session != null) {
                    session.startLogout()
                }

                val managedPolicyManager = ModuleRegistry.getProxy(
                    this,
                    ManagedPolicyHandler::class.java,
                    policyListener
                ) as ManagedPolicyHandler

                managedPolicyManager.unEnroll(true, WeakReference(currentActivity))
            }
    }

    companion object {
        private val enrollUrlKey = "ENROLL_URL"

        /**
         * Returns the preference key under which onGotAuthType stores the enroll URL.
         */
        fun getEnrollUrlKey(): String {
            return enrollUrlKey
        }
    }
}
