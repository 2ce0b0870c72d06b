/*
 * Fetches a managed-client policy over REST, keeps it in a PolicyManager and turns it into a VPN
 * profile, a keystore certificate and a certificate-renewal alarm; it also ends the VPN session
 * and hands unenrollment to the SDP enrollment controller. requestPolicy runs fetchPolicy off the
 * caller's thread: fetchPolicy asks for a new certificate when the versions differ, stores the
 * policy in policyStore and notifies the client. applyPolicy then reads back whatever policyStore
 * holds, so it acts on the last stored policy. Two preference values carry state across calls: the
 * certificate version under certVersionKey (mirrored in certVersion) and the managed profile id
 * under "mcPolicyProfileId", which -1 marks as absent. Unenrollment shows a progress dialog, may
 * wait for a logout broadcast, then calls unEnrollSDP with this object as callback, and onComplete
 * finishes the work.
 */
package net.obralix.modules.policy

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.dorbeno.api.JsonWrapper
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.PrefUtils
import net.jalnero.junos.pulse.android.R
import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.jalnero.junos.pulse.android.util.IKeystoreCertUtil
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil
import net.jalnero.junos.pulse.android.util.Log
import net.jalnero.junos.pulse.android.util.StringUtil
import net.obralix.analytics.AnalyticsTracker
import net.obralix.callbacks.ApiClient
import net.obralix.callbacks.HttpStatusException
import net.obralix.infra.BaseModule
import net.obralix.modules.proto.CertificateResponseMsg
import net.obralix.modules.proto.ConnectionPolicy
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.PolicyMsg
import net.obralix.modules.proto.ProtoImpl
import net.obralix.modules.sdp.ISDPController
import net.obralix.modules.sdp.SDPCallback
import net.obralix.modules.sdp.SDPEnrollmentController
import net.obralix.modules.system.IAndroidWrapper
import net.obralix.modules.vpn.VpnManager
import net.obralix.modules.vpn.VpnProfileManager
import java.io.IOException
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * getClient returns the registered ManagedPolicyClient or null, so calls on it are guarded; as the
 * SDPCallback passed to unEnrollSDP, this object receives onComplete.
 */
class ManagedClientPolicyImpl(private val context: Context) : BaseModule<ManagedPolicyHandler.ManagedPolicyClient>(),
    IManagedClientPolicy,
    SDPCallback {

    /**
     * The profile named in preferences is removed before state is replaced; only the certVersion
     * field is cleared, and the value saved under certVersionKey stays in preferences.
     */
    override fun resetData() {
        removeVpnProfile()
        restClient = ProtoImpl(context)
        certVersion = null
        policyStore = PolicyManager()
    }

    /**
     * The cancel is posted to the activity's UI thread because Android dialogs must be touched
     * there, and this callback may come from another thread.
     */
    override fun onComplete() {
        val p = activityRef
        if (p != null) {
            val activity = p.get()
            if (activity != null) {
                activity.runOnUiThread(Runnable { progressDialog?.cancel() })
            }
        }
        // onUnenroll is still delivered when the activity is gone and no dialog could be
        // cancelled. The policy's VPN profile goes first: the clients' onUnenroll clears the
        // preferences that name it (WorkspaceImpl.clearData) before a queued resetData reads them.
        removeVpnProfile()
        val client = getClient()
        client?.onUnenroll()
    }

    /**
     * Both steps read policyStore rather than a parameter; onPolicyApplied fires even when the
     * certificate install failed, because that failure is only logged.
     */
    override fun applyPolicy() {
        Log.d(logTag, "applyPolicy starting")
        configureVpnProfile()
        installVpnCertificate()
        Log.d(logTag, "applyPolicy ended")
        val client = getClient()
        client?.onPolicyApplied()
    }

    override fun refreshPolicy() {
        requestPolicy()
    }

    // the log upload is the SDP controller's
    override fun getLogUploadUrl() = sdpController.getSignedUrlsforLogUpload()

    override fun uploadZipFiletoPZT(uriList: ArrayList<Uri>, url: String) = sdpController.uploadZipFiletoPZT(uriList, url)

    override fun updateLogStatus(status: Boolean) = sdpController.updateLogStatus(status)

    /**
     * Goes through sdpManager rather than sdpController, and does nothing when that proxy is null.
     */
    override fun requestLogUploadUrls() {
        sdpManager?.getSignedUrlsforLogUpload()
    }

    //Managed Client Impl

    private var restClient: ApiClient
    private var policyStore: PolicyManager = PolicyManager()
    private val logTag = "ManagedClientPolicyImpl"
    private val policyPathFormat = "/afw/spaces/%s/policy"
    /**
     * Version of the last certificate saved; null or empty forces a certificate request whenever
     * cert auth and VPN are both enabled.
     */
    private var certVersion: String?
    private val certVersionKey = "mcVpnCertVersion"
    private val vpnManager: VpnProfileManager
    private val keystoreCertUtil: IKeystoreCertUtil = KeystoreCertUtil()
    private val vpnCertPathFormat = "/afw/spaces/%s/vpn-certificate"
    private var androidWrapper: IAndroidWrapper
    private var activityRef: WeakReference<Activity>? = null
    /**
     * The renewal alarm fires after this percentage of the certificate's validity has passed.
     */
    private val certRenewalPercent = 90
    private var sdpManager : SDPEnrollmentController? = null
    private val sdpController: ISDPController = getProxy(ISDPController::class.java, null)
    /**
     * At most one receiver is kept, because registerSessionReceiver unregisters the previous one
     * before creating another.
     */
    private var connectionReceiver: BroadcastReceiver? = null

    private var progressDialog: Dialog? = null

    /**
     * Any earlier dialog is cancelled so only one is shown; the dialog is indeterminate and cannot
     * be dismissed by the user.
     */
    private fun showProgressDialog(reference: WeakReference<Activity>) {
        if (progressDialog != null) {
            progressDialog!!.cancel()
        }
        progressDialog = ProgressDialog.show(
            reference.get(), androidWrapper.getString(R.string.DisconnectingProgress), "", true, false
        )
        if(progressDialog != null) {
            progressDialog!!.show()
        }
    }

    /**
     * All three title setters write the same CleanupInProgress text; they differ only in which
     * unEnroll path calls them, and each does nothing when no dialog exists, as with the React UI.
     */
    private fun setDialogTitleOnSessionEnd() {
        if (progressDialog != null) {
            progressDialog!!.setTitle(androidWrapper.getString(R.string.CleanupInProgress))
        }
    }

    private fun setDialogTitleOnLogout() {
        if (progressDialog != null) {
            progressDialog!!.setTitle(androidWrapper.getString(R.string.CleanupInProgress))
        }
    }

    private fun setDialogTitleOnDisconnect() {
        if (progressDialog != null) {
            progressDialog!!.setTitle(androidWrapper.getString(R.string.CleanupInProgress))
        }
    }

    /**
     * androidWrapper is assigned before certVersion is read because the preference read goes
     * through it; reading the saved version lets a restarted process skip a certificate request it
     * already completed.
     */
    init {
        vpnManager = VpnProfileManager(JunosApplication.getApplication())
        androidWrapper = getProxy(IAndroidWrapper::class.java, null)
        restClient = ProtoImpl(context)
        certVersion = androidWrapper.getPrefs().getString(certVersionKey, null)
        sdpManager = getProxy(SDPEnrollmentController::class.java, null)
    }

    override fun requestPolicy() {
        restClient.runAsync("/policy",
            { fetchPolicy() },
            { path, cancel, e -> handleProtoError(path, cancel, e) })
    }

    override fun reportLogUploadStatus(status: Boolean) {
        sdpManager?.updateLogStatus(status)
    }

    /**
     * A cancelled request is dropped silently; an HttpStatusException becomes ServerErr with the
     * server's message, and any other failure, including a null exception, becomes NetworkErr with
     * a message that may be null.
     */
    private fun handleProtoError(path: String, cancelled: Boolean, e: Exception?) {
        if (cancelled) {
            return
        }
        if (e is HttpStatusException) {
            val errMsg = e.getErrorMessage()
            val client = getClient()
            client?.onError(
                IWorkspaceRestProtocol.Client.ErrorMsg(
                    IWorkspaceRestProtocol.Client.ErrorMsg.ErrorType.ServerErr,
                    errMsg
                )
            )

        } else {
            val msg = e?.message
            val client = getClient()
            client?.onError(
                IWorkspaceRestProtocol.Client.ErrorMsg(
                    IWorkspaceRestProtocol.Client.ErrorMsg.ErrorType.NetworkErr,
                    msg
                )
            )

        }
    }

    /**
     * Returns Void? so it fits runAsync's work lambda; the result is always null, and the outcome
     * reaches the client only through its callbacks.
     */
    private fun fetchPolicy(): Void? {

        val respBody = restClient.post(
            policyPathFormat, "GET", null
        )
        val policyMsg = JsonWrapper.fromJson(
            respBody.value, PolicyMsg::class.java
        )
        Log.d(logTag, "received new requested policy")
        if (policyMsg == null) {
            Log.e("requestPolicy failed - policyMsg is null")
            getClient().onError(
                IWorkspaceRestProtocol.Client.ErrorMsg(
                    IWorkspaceRestProtocol.Client.ErrorMsg.ErrorType.ServerErr,
                    "Policy message is empty"
                )
            )
            return null
        }
        // The refresh time is the moment of receipt on this device, overwriting any value parsed
        // from the response.
        policyMsg.refresh_time = Date()
        Log.d(logTag, "policy refresh time is " + policyMsg.refresh_time)
        // Runs before setHolder so that a vpn_cert_msg attached by requestCertificate is part of
        // the stored policy that configureVpnProfile and installVpnCertificate read later.
        applyCertPolicy(policyMsg)

        policyStore.setHolder(PolicyManager.PolicyHolder(policyMsg))
        val client = getClient()
        client?.onPolicyReceived(policyMsg)
        return null
    }

    /**
     * A request happens only when cert auth and VPN are both on. With saved version "3" and policy
     * version "3" nothing is requested; with policy "4" the request carries "3". A true
     * managedClientRenewCert flag clears certVersion first, so the request carries null.
     */
    private fun applyCertPolicy(policyMsg: PolicyMsg) {
        val policyProperties = policyMsg.properties
        if (policyProperties.vpn_certificate_auth && policyProperties.vpn_enabled) {
            if (androidWrapper.getPrefs().getBoolean("managedClientRenewCert", false)) {
                this.certVersion = null
            }
            if (!TextUtils.isEmpty(certVersion) && certVersion == policyProperties.vpn_cert_version) {
                Log.d(logTag, "Client is having latest certificate version")
            } else {
                requestCertificate(policyMsg, certVersion)
            }
        } else {
            Log.d(logTag, "Cert auth not enabled hence not requesting cert from server")
            clearScepCertificate()
        }
    }

    /**
     * Goes through saveCertVersion, so it also resets the managedClientRenewCert flag and
     * overwrites the stored version.
     */
    private fun clearScepCertificate() {
        saveCertVersion(IWorkspaceRestProtocol.SavedScepCertificateMsg(BigInteger.valueOf(0), false))
    }

    /**
     * The response is accepted only if it is non-null, has a non-empty version and that version
     * differs from the one sent; an IOException is logged and swallowed, so the policy is still
     * stored without a certificate message.
     */
    private fun requestCertificate(policyMsg: PolicyMsg, clientCertVersion: String?) {
        Log.d(logTag, "Client is requesting latest certificate from PWS")


        try {
            val respBody = restClient.post(
                vpnCertPathFormat, "POST",
                JsonWrapper.toJson(
                    IWorkspaceRestProtocol.CertificateRequestMsg(clientCertVersion)
                )
            )
            val certResp = JsonWrapper.fromJson(
                respBody.value, CertificateResponseMsg::class.java
            )
            if (certResp != null && !TextUtils.isEmpty(certResp.version) && certResp.version != clientCertVersion) {
                policyMsg.vpn_cert_msg = certResp
                saveCertVersion(IWorkspaceRestProtocol.SavedCertificateMsg(certResp.version))
            }
        } catch (e: IOException) {
            Log.e(logTag, "failed to retrieve vpn certificate", e)
        }

    }

    /**
     * Clearing managedClientRenewCert here means a forced renewal happens once, on the next
     * accepted certificate.
     */
    private fun saveCertVersion(msg: IWorkspaceRestProtocol.SavedCertificateMsg) {
        certVersion = msg.version
        androidWrapper.getPrefs().putString(certVersionKey, certVersion)
        androidWrapper.getPrefs().putBoolean("managedClientRenewCert", false)
    }


    /**
     * The preference is reset only when the profile is found; an id whose profile no longer exists
     * stays stored.
     */
    private fun removeVpnProfile() {
        val existingId = androidWrapper.getPrefs().getLong("mcPolicyProfileId", -1)
        if (existingId > -1) {
            val profile = vpnManager.getProfile(existingId)
            if (profile != null) {
                vpnManager.deleteConnection(profile)
                androidWrapper.getPrefs().putLong("mcPolicyProfileId", -1)
                JunosApplication.getApplication().refreshProfiles()
            }
        }

    }

    /**
     * Apps are routed through the VPN when their rule's network_access is anything other than
     * direct. The existing profile's certificate alias and password are the defaults, and the
     * policy can replace them.
     */
    private fun configureVpnProfile() {
        Log.d(logTag, "configuring VPN profile ")
        val props = policyStore.getProperties()
        val allowedApps = ArrayList<String>()
        for (pkgName in policyStore.getRulePackageNames()) {
            // apps whose traffic isn't direct are routed through the VPN
            val rule = policyStore.getRule(pkgName)
            if (rule.network_access != ConnectionPolicy.direct) {
                allowedApps.add(rule.package_name)
            }
        }
        val existingId: Long
        var profileCertAlias: String? = null
        var profileCertPwd: String? = null
        existingId = androidWrapper.getPrefs().getLong("mcPolicyProfileId", -1)
        if (existingId != -1L) {
            val vpnProfile = vpnManager.getProfile(existingId)
            profileCertAlias = vpnProfile?.certAlias
            profileCertPwd = vpnProfile?.certPassword
        }


        // When the VPN is disabled, control goes to the branch that deletes an existing managed
        // profile.
        if (props.vpn_enabled) {
            val connectionType = props.vpn_conn_type
            val trigger = toVpnTrigger(connectionType)
            // Returning here, or for an invalid OnDemand setup below, leaves any existing profile
            // unchanged and skips refreshProfiles.
            if(TextUtils.isEmpty(props.vpn_host)){
                Log.w(logTag,"VPN host URL is empty. Profile not created")
                return
            }
            // OnDemand requires stealth mode and certificate auth
            if (trigger == VpnProfile.Trigger.OnDemand) {
                if (!props.vpn_ui_less) {
                    Log.d("Incorrect OnDemand profile as Stealth mode is set to false. Profile not created")
                    return
                }
                else if (!props.vpn_certificate_auth) {
                    Log.d(
                        logTag,
                        "Incorrect OnDemand profile as Vpn certificate auth is false. Profile not created"
                    )
                    return
                }
            }

            // The normalized host is written back into props, so later reads of this object see
            // the fixed URL.
            props.vpn_host = StringUtil.fixURL(props.vpn_host);
            val vpnUserName = resolveVpnUserName();


            // With cert auth, a newly received certificate message overrides the alias kept from
            // the existing profile; without it, both are cleared so the saved profile carries no
            // certificate.
            if (props.vpn_certificate_auth) {
                if (policyStore.rawPolicy.vpn_cert_msg != null) {
                    profileCertAlias = policyStore.rawPolicy.vpn_cert_msg.cert_alias
                    profileCertPwd = policyStore.rawPolicy.vpn_cert_msg.password
                }
            } else {
                profileCertAlias = null
                profileCertPwd = null
            }
            // A profile already named like the policy connection whose flags lack bit 1 gets the
            // mdm string appended, so "Corp" becomes "Corp(" + that string + ")"; analytics is
            // logged only when no profile of that name existed.
            val profile = vpnManager.getProfile(props.vpn_connection_name)
            if (profile != null && (profile.flags and 1) == 0) {
                profile.name = profile.name + "(" + androidWrapper.getString(R.string.mdm) + ")"
                vpnManager.updateProfile(profile)
            }


            if (AnalyticsTracker.getInstance() != null && profile == null)
                AnalyticsTracker.getInstance().logSelectContent(
                    "Configure VPN", "ManagedClient",
                    "Settings", 1
                )

            // If no rule routes an app through the VPN, an OnDemand profile gets every package the
            // wrapper reports instead of an empty list.
            if (trigger == VpnProfile.Trigger.OnDemand && allowedApps.isEmpty()) {
                // no rule routes through the VPN, so take every package the wrapper reports
                for (app in androidWrapper.getPackageNames()) {
                    allowedApps.add(app)
                }
                Log.d(logTag, "Number of packages for OnDemand VPN is " + allowedApps.size)
            }
            Log.d(logTag, "saving VPN profile connection")
            // 1537 is chosen only when stealth mode and cert auth are both set; every other case
            // saves 1025.
            var authMode = 1025
            if (props.vpn_ui_less && props.vpn_certificate_auth) {
                authMode = 1537
            }
            // Split tunnel is disabled by default only when the wrapper neither allows it nor
            // makes it the default.
            val disableSplitTunnelByDefault =
                !androidWrapper.isSplitTunnelAllowed() && !androidWrapper.isSplitTunnelDefault()
            // The trigger is stored by its ordinal, so reordering VpnProfile.Trigger changes how
            // saved profiles are read back.
            val newId = vpnManager.saveConnection(
                existingId, props.vpn_connection_name,
                props.vpn_host, vpnUserName, authMode, props.vpn_juniper_realm,
                props.vpn_juniper_role, null, null, profileCertAlias, profileCertPwd,
                disableSplitTunnelByDefault, allowedApps, trigger.ordinal, 0, null
            )
            // The new id is stored before the old profile is deleted. Example: existingId -1 and
            // newId 5 stores 5 and deletes nothing, since no old profile exists.
            if (existingId != newId) {
                androidWrapper.getPrefs().putLong("mcPolicyProfileId", newId)
                if (existingId >= 0) {
                    // delete old profile
                    val existingProfile = vpnManager.getProfile(existingId)
                    if (existingProfile != null) {
                        vpnManager.deleteConnection(existingProfile)
                    }
                }
            }
        } else if (existingId >= 0) {
            // The profile's keystore certificate is deleted unless the current policy's
            // certificate message still uses the same alias.
            Log.d(logTag, "deleting VPN profile connection")
            val profile = vpnManager.getProfile(existingId)
            vpnManager.deleteConnection(profile)
            androidWrapper.getPrefs().putLong("mcPolicyProfileId", -1)
            if (!TextUtils.isEmpty(profileCertAlias)) {
                val certMsg = policyStore.rawPolicy.vpn_cert_msg
                if (!profileCertAlias.equals(certMsg?.cert_alias)) {
                    keystoreCertUtil.deleteCertificate(JunosApplication.getContext(), profileCertAlias!!)
                }
            }
        }
        // Runs on every path that reaches the end, including when nothing was saved or deleted.
        JunosApplication.getApplication().refreshProfiles()
    }

    /**
     * An explicit vpn_userid wins; otherwise vpn_userid_field picks the settings user_name for
     * "username" or google_account for "work email", and any other value yields an empty name.
     */
    private fun resolveVpnUserName(): String {
        val props = policyStore.getProperties()
        val vpnUserName: String
        if (TextUtils.isEmpty(props.vpn_userid)) {
            if ("username" == props.vpn_userid_field) {
                val sett = policyStore.getSettings()
                vpnUserName = sett.user_name
            } else if ("work email" == props.vpn_userid_field) {
                vpnUserName = policyStore.getSettings().google_account
            } else {
                vpnUserName = ""
            }
        } else {
            vpnUserName = props.vpn_userid
        }
        return vpnUserName
    }

    /**
     * A non-null certificate from the keystore util counts as success and starts renewal
     * scheduling; a failed install is only logged, and with no certificate message nothing
     * happens.
     */
    private fun installVpnCertificate() {
        val vpnCertResponse = policyStore.rawPolicy.vpn_cert_msg
        if (vpnCertResponse != null) {
            //install certificate to keystore
            var sucess = false
            val alias = vpnCertResponse.cert_alias
            val certStr = vpnCertResponse.certificate
            val key_pwd = vpnCertResponse.password
            val installedCertificate = keystoreCertUtil.saveCertificateInKeystore(
                JunosApplication.getContext(),
                alias,
                certStr,
                key_pwd
            )
            if (installedCertificate != null) {
                sucess = true
            }
            Log.d(logTag, "VPN certificate installed in keystore: $sucess")
            if (sucess) {
                scheduleCertRenewal(installedCertificate!!)
            }
        }
    }

    /**
     * Only X509 certificates get an alarm. Valid from day 0 to day 100, renewal falls on day 90;
     * if that time has already passed, the alarm is set ten minutes from now so it still fires.
     */
    private fun scheduleCertRenewal(installedCertificate: Certificate) {
        //start expiry based renewal
        if (installedCertificate is X509Certificate) {
            val start =
                (installedCertificate as X509Certificate).notBefore
            val expiry = (installedCertificate as X509Certificate).notAfter
            var registrationTime = computeRenewalDate(start, expiry, certRenewalPercent)
            if (registrationTime.before(Date())) {
                val now =
                    Calendar.getInstance()
                now.add(Calendar.MINUTE, 10)
                registrationTime = now.time
            }
            Log.d(logTag, "Cert renewal alarm registering at " + registrationTime.time)
            this.androidWrapper.scheduleAlarm(6, registrationTime.time)
        }
    }

    /**
     * Dividing before multiplying keeps the product in Long range; the truncation loses less than
     * percent milliseconds, e.g. 1,099 ms at 90 gives 10 * 90 = 900 ms rather than 989.
     */
    private fun computeRenewalDate(start: Date, end: Date, percent: Int): Date { // use only long variants
        val duration = end.time - start.time
        val renewalMillis = (duration / 100) * percent
        val res = Date(
            start.time + renewalMillis
        )
        return res
    }


    /**
     * Matching is case-sensitive, so "manual", any unknown string and a value such as "ondemand"
     * all give Manual.
     */
    private fun toVpnTrigger(connectionType: String): VpnProfile.Trigger {
        val trigger: VpnProfile.Trigger
        when (connectionType) {
            "manual" -> trigger = VpnProfile.Trigger.Manual;
            "onDemand" -> trigger = VpnProfile.Trigger.OnDemand
            "alwaysOn" -> trigger = VpnProfile.Trigger.AlwaysOn
            else -> trigger = VpnProfile.Trigger.Manual;
        }
        return trigger

    }

    /**
     * Ends the active VPN session and hands the unenrollment to the SDP manager.
     *
     * @param notifyServer passed on to the SDP manager
     * @param activityRef activity used for the progress dialog and the session receiver
     */
    override fun unEnroll(notifyServer: Boolean, activityRef: WeakReference<Activity>?) {
        Log.d(logTag, "unEnroll")
        // Kept in a field so onComplete can cancel the dialog after the SDP manager finishes.
        this.activityRef = activityRef
        // Exceptions raised while posting the dialog are logged and do not stop the unenrollment.
        if (!PrefUtils.isReactUiEnabled(JunosApplication.getContext()) && activityRef != null) {
            try {
                val activity = activityRef.get()
                activity?.runOnUiThread(Runnable { showProgressDialog(activityRef) })
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Log.d("Exception :" + e)
            }
        }

        // Each branch ends in unEnrollSDP, either directly or from the receiver after logout
        // completes. For the SDP disconnect path, that call has to come from elsewhere.
        if (vpnManager.isSignedIn()) {
            // The receiver is registered in every signed-in path, even those that never wait for
            // the logout broadcast.
            registerSessionReceiver(notifyServer, activityRef)
            val sess = JunosApplication.getApplication()
                .getSessionForConnectionType(3)
            var isSDP = false
            val activeSession = vpnManager.getActiveSession()
            if (activeSession != null) {
                isSDP = activeSession.isSDPProfile
            }
            if (isSDP && sess != null) {
                // an SDP session is disconnected instead of logged out
                androidWrapper.setDisconnectedForUnenroll(true)
                vpnManager.disconnectActiveSession()
            } else {

                // In this branch, an SDP session can only be active when no session of type 3 was
                // found, because the other case was handled above.
                isSDP = false
                val activeSession = vpnManager.getActiveSession()
                if (activeSession != null) {
                    isSDP = activeSession.isSDPProfile
                }
                if (isSDP) {
                    // Notify the application about the session end.
                    JunosApplication.getApplication()
                        .setInSignOutState(JunosApplication.SessionEndReason.LOGOUT)
                    if (!PrefUtils.isReactUiEnabled(JunosApplication.getContext()) && activityRef != null) {
                        activityRef.get()?.runOnUiThread(Runnable { setDialogTitleOnLogout() })
                    }
                    // -1 is passed on unchanged when no SDP profile id was saved.
                    val sdpProfileId = androidWrapper.getPrefs().getLong("sdpProfileId", -1)
                    sdpManager?.unEnrollSDP(sdpProfileId, notifyServer, this)

                } else if (sess != null) {
                    // The unenrollment waits for the "session_logout_complete" broadcast caught by the
                    // receiver registered above.
                    sess.startLogout()
                } else {
                    if (!PrefUtils.isReactUiEnabled(JunosApplication.getContext()) && activityRef != null) {
                        activityRef.get()?.runOnUiThread(Runnable { setDialogTitleOnSessionEnd() })
                    }
                    val sdpProfileId = androidWrapper.getPrefs().getLong("sdpProfileId", -1)
                    sdpManager?.unEnrollSDP(sdpProfileId, notifyServer, this)
                }
            }
        } else {
            // Without a signed-in session, nothing waits for a broadcast; the disconnect is
            // requested and unenrollment starts at once.
            vpnManager.disconnectActiveSession()
            if (!PrefUtils.isReactUiEnabled(JunosApplication.getContext()) && activityRef != null) {
                activityRef.get()?.runOnUiThread(Runnable { setDialogTitleOnDisconnect() })
            }

            val sdpProfileId = androidWrapper.getPrefs().getLong("sdpProfileId", -1);
            sdpManager?.unEnrollSDP(sdpProfileId, notifyServer, this)
        }
    }

    /**
     * If the activity is already gone, the receiver object is created but never registered, so no
     * broadcast reaches it.
     */
    private fun registerSessionReceiver(
        notifyServer: Boolean, reference: WeakReference<Activity>?
    ) {
        unregisterReceiver(reference)
        // continues the unenrollment once the session has logged out
        connectionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Every other session_state value is ignored, and the receiver stays registered.
                val state = intent.getStringExtra("session_state")
                if ("session_logout_complete" == state) {
                    // The receiver unregisters itself first, so a repeated broadcast cannot start
                    // a second unenrollment.
                    unregisterReceiver(reference)
                    // With no handler given at registration, onReceive runs on the main thread, so
                    // the title is set directly without posting.
                    if (progressDialog != null) {
                        progressDialog!!.setTitle(androidWrapper.getString(R.string.CleanupInProgress))
                    }
                    val sdpProfileId = androidWrapper.getPrefs().getLong("sdpProfileId", -1);
                    sdpManager?.unEnrollSDP(sdpProfileId, notifyServer, this@ManagedClientPolicyImpl);
                }
            }
        }
        val filter = IntentFilter("session_state_change")
        if (reference != null) {
            val activity = reference.get()
            if (activity != null) {
                ContextCompat.registerReceiver(activity, connectionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        }
    }

    /**
     * If unregistering throws, as Android does for a receiver that was never registered, the
     * exception is logged and connectionReceiver keeps its value.
     */
    private fun unregisterReceiver(reference: WeakReference<Activity>?) {
        try {
            if ((connectionReceiver != null) && (reference != null)) {
                val activity = reference.get()
                if (activity != null) {
                    activity.unregisterReceiver(connectionReceiver)
                }
            }
            connectionReceiver = null
        } catch (e: Exception) {
            Log.d(logTag, e.message)
        }
    }

    // Passes the files on to the SDP manager
    override fun uploadFiles(uriList: ArrayList<Uri>, url: String)
    {
        // Does nothing when the SDP enrollment proxy is null.
        sdpManager?.uploadFiles(uriList, url);
    }

}
