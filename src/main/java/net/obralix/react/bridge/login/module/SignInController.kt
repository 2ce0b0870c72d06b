/*
 * Keeps one SignInViewController for the sign-in flow and turns its callbacks into events sent
 * through LoginControlEventEmitter for the React side. startSignIn creates the controller with a
 * NetworkAwareSignInListener tied to the profile id from the bundle and reuses it while that id
 * stays the same; stopSignIn, resetView and onActivityResult forward to whichever controller is
 * held. Both listener classes report start, cancel and error as LoginEventCompleted, and the
 * current URL and loader state as their own events. After a start on an SDP session,
 * sendShowAlertEvent may ask the UI to offer saving the credentials held in the Junos application.
 */
package net.obralix.react.bridge.login.module

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.obralix.enummanager.Enums
import com.obralix.errormanager.Errors
import com.obralix.logincontrol.LoginControl
import com.obralix.logincontroleventemitter.LoginControlEventEmitter
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.controller.SignInCallback
import net.jalnero.junos.pulse.android.controller.SignInViewController
import net.jalnero.junos.pulse.android.util.SMUtility
import net.jalnero.junos.pulse.android.vpn.VpnAuthUserChoice
import net.obralix.infra.ModuleRegistry
import net.obralix.modules.system.IAndroidWrapper
import net.obralix.modules.vpn.VpnProfileManager

/**
 * Launches Single Sign In and reports its events through LoginControlEventEmitter.
 */
object SignInController {
    /**
     * Shared by every call on this object; replaced only by startSignIn on a profile change or by
     * onActivityResult when it is null.
     */
    private var signInViewController: SignInViewController? = null
    /**
     * Profile id as text for the held controller, compared by startSignIn; onActivityResult leaves
     * it unchanged.
     */
    private var signInConnectionName: String? = null
    /**
     * Built once on first access to this object, from the Junos application.
     */
    private val profileManager = VpnProfileManager(JunosApplication.getApplication())

    private fun sendShowAlertEvent() {
        // Asks the UI to offer saving the credentials unless the user chose never to save them
        val application = JunosApplication.getApplication()
        val androidWrapper = ModuleRegistry.getProxy(application, IAndroidWrapper::class.java, null)
        if (androidWrapper.getVpnAuthUserChoice() == VpnAuthUserChoice.NEVER_SAVE)
            Log.e("SignInController", "sendEventToShowAlert: never save")
        else {
            val transientCredentials = application.transientVpnAuthCredential
            Log.e("SignInController", "sendEventToShowAlert: ${transientCredentials?.username}")
            // No alert when no credentials were captured, or when the captured ones already match
            // saved credentials.
            if (transientCredentials != null) {
                if (androidWrapper.hasMatchingVpnAuthCredentials(transientCredentials))
                    return
                var status = Arguments.createMap()
                status.putBoolean("status", true)
                LoginControlEventEmitter.getInstance().sendEvent("LoginEventPresentUserCredentialSaveAlert", status)
            }
        }
    }

    /**
     * Destroys the held controller but keeps the reference, so a later startSignIn for the same
     * profile calls init on it again.
     */
    fun resetView() {
        signInViewController?.onDestroy()

    }

    /**
     * Launches Single Sign In
     *
     */
    fun startSignIn(activity: Activity, webView: WebView, bundle: Bundle) {
        // getLong returns 0 when profileId is missing, giving the connection name "0".
        val profileId = bundle.getLong("profileId")
        val connectionName = profileId.toString()
        // The controller is reused for the same profile. A startSignIn for another profile creates
        // it again, so its listener carries that profile's connection name.
        if (signInViewController == null || signInConnectionName != connectionName) {
            signInViewController = SignInViewController.getInstance(NetworkAwareSignInListener(connectionName))
            signInConnectionName = connectionName
        }
        signInViewController?.init(activity, webView, bundle)
    }

    fun stopSignIn() {
        signInViewController?.onCancelPressed()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles a result arriving with no controller held by rebuilding one from the
        // LoginControl profile with the plain SignInEventListener, so its cancel never reports no
        // internet; signInConnectionName stays as it was, so a later startSignIn recreates the
        // controller unless the names already match.
        if (signInViewController == null) {
            Log.e("SignInController", "attachOnActivityResult: inside null signinController")
            val profileId = LoginControl.getInstance().getProfile().getDatabaseId()
            signInViewController = SignInViewController.getInstance(SignInEventListener(profileId.toString()))
        }
        signInViewController?.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Sends the connection name with each completion, so the React side can match the event to its
     * profile.
     */
    class SignInEventListener(private val connectionName: String) : SignInCallback {

        /**
         * A start is reported as a completed login with GENERAL_SUCCESS; for an active SDP session
         * the save-credentials check follows.
         */
        override fun onStart() {
            val errorDetails: WritableMap = Arguments.createMap()
            errorDetails.putString("connectionName", connectionName)
            errorDetails.putInt("status", Errors.GENERAL_SUCCESS.getValue())
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventCompleted", errorDetails)
            val profile = profileManager.getActiveSession()
            if (profile != null && profile.isSDPProfile()) {
                sendShowAlertEvent()
            }
        }

        override fun onCancel() {
            val errorDetails: WritableMap = Arguments.createMap()
            errorDetails.putString("connectionName", connectionName)
            errorDetails.putInt("status", Enums.CONNECTION_STATUS_CANCELLED.getValue())
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventCompleted", errorDetails)

        }

        /**
         * errorCode is passed through unchanged as the status, with errorMsg, which may be null,
         * as the localized message.
         */
        override fun onError(errorCode: Int, errorMsg: String?) {
            val errorDetails: WritableMap = Arguments.createMap()
            errorDetails.putString("connectionName", connectionName)
            errorDetails.putInt("status", errorCode)
            errorDetails.putString("localizedMessage", errorMsg)
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventCompleted", errorDetails)
        }

        override fun onUrlLoaded(url: String?) {
            val loginCurrentURL: WritableMap = Arguments.createMap()
            loginCurrentURL.putString("loginCurrentURL", url)
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventUpdateCurrentURL", loginCurrentURL)
        }

        /**
         * state tells the UI whether to show or hide its loader, with msg alongside.
         */
        override fun onResult(state: Boolean, msg: String) {
            val status: WritableMap = Arguments.createMap()
            status.putBoolean("status", state)
            status.putString("localizedMessage", msg)
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventShowOrHideLoaderView", status)
        }
    }

    /**
     * Sends the same events as SignInEventListener except in onCancel, which checks connectivity
     * first.
     */
    class NetworkAwareSignInListener(private val connectionName: String) : SignInCallback {

        override fun onStart() {
            val errorDetails: WritableMap = Arguments.createMap()
            errorDetails.putString("connectionName", connectionName)
            errorDetails.putInt("status", Errors.GENERAL_SUCCESS.getValue())
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventCompleted", errorDetails)
            val profile = profileManager.getActiveSession()
            if (profile != null && profile.isSDPProfile()) {
                sendShowAlertEvent()
            }
        }

        override fun onCancel() {
            val errorDetails: WritableMap = Arguments.createMap()
            errorDetails.putString("connectionName", connectionName)
            // A cancel with no connection is reported as CONNECTION_STATUS_NO_INTERNET instead of
            // CONNECTION_STATUS_CANCELLED, letting the UI tell the two apart.
            if (!SMUtility.isConnectionAvailable()) {
                Log.d("SignInController", "No Network ...")
                errorDetails.putInt("status", Enums.CONNECTION_STATUS_NO_INTERNET.getValue())
            } else {
                errorDetails.putInt("status", Enums.CONNECTION_STATUS_CANCELLED.getValue())
            }
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventCompleted", errorDetails)

        }

        override fun onError(errorCode: Int, errorMsg: String?) {
            val errorDetails: WritableMap = Arguments.createMap()
            errorDetails.putString("connectionName", connectionName)
            errorDetails.putInt("status", errorCode)
            errorDetails.putString("localizedMessage", errorMsg)
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventCompleted", errorDetails)
        }

        override fun onUrlLoaded(url: String?) {
            val loginCurrentURL: WritableMap = Arguments.createMap()
            loginCurrentURL.putString("loginCurrentURL", url)
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventUpdateCurrentURL", loginCurrentURL)
        }

        override fun onResult(state: Boolean, msg: String) {
            val status: WritableMap = Arguments.createMap()
            status.putBoolean("status", state)
            status.putString("localizedMessage", msg)
            LoginControlEventEmitter.getInstance().sendEvent("LoginEventShowOrHideLoaderView", status)
        }
    }
}
