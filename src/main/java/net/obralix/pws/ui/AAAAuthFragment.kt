/*
 * Runs a web sign-in in a WebView and reports the first cookie entry containing DSID to the host
 * activity. onActivityCreated reads the url argument, enables JavaScript, installs BrowserClient,
 * clears cookies, loads the page and shows a progress dialog. BrowserClient shows that dialog when
 * a page starts and hides it when the page finishes. On each navigation it checks the cookies for
 * the target URL, and once a matching entry appears it stops loading, saves the entry in prefs and
 * calls the listener. On the starter0 and welcome pages, sign-in field values are read by script
 * and stored on the application.
 */
package net.obralix.pws.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewFragment
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import net.jalnero.junos.pulse.android.IJunosApplication
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.util.Log
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials
import net.obralix.infra.CommonUtils
import net.obralix.infra.ModuleRegistry
import net.obralix.modules.system.IAndroidWrapper

class AAAAuthFragment : WebViewFragment() {

    private val logger = CommonUtils.getCallerLogger()
    private var mAAAAuthListener: DsidListener? = null
    private var mUrl: String? = null
    private var mProgressDialog: AlertDialog? = null
    private lateinit var  mAndroidWrapper : IAndroidWrapper

    @SuppressLint("SetJavaScriptEnabled")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The host activity forwards its intent extras as arguments, so the starting intent must
        // carry the url key.
        mUrl = getArguments().getString("url")

        // Assigned before the client is installed and the page loads, because BrowserClient and
        // showError read this lateinit field.
        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper::class.java, null)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = BrowserClient()
        // Cleared before loading so that a cookie left from an earlier session is not picked up by
        // shouldOverrideUrlLoading as a new one.
        clearCookies()
        loadUrl()
        showProgressDialog()
    }

    private fun clearCookies() {

        // On API levels below Lollipop, no cookies are removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
    }

    private fun parseSignInCredentials(view: WebView?) {
        if(view != null) {
            // The script returns an object holding the values of the username and password
            // elements, and WebView passes it back as a JSON string.
            view.evaluateJavascript("(function() { return { username: document.getElementById('username').value, password: document.getElementById('password').value };})();") { credsJson ->
                if (credsJson != null) {
                    try {
                        //caution, credsJson involves user provided data, be cautious of logging
                        val vpnAuthCreds = Gson().fromJson(credsJson, VpnAuthCredentials::class.java)
                        // Both fields must be non-empty. A null parse result also fails this check
                        // through the safe calls, so nothing is stored.
                        if (!vpnAuthCreds?.username.isNullOrEmpty() && !vpnAuthCreds?.password.isNullOrEmpty()) {
                            // Keeps both the parsed object and the raw JSON. Either call is
                            // skipped when the application reference is null.
                            getApplicationReference()?.setTransientVpnAuthCredential(vpnAuthCreds)
                            getApplicationReference()?.saveCredentialsTemporarily(credsJson)
                        }
                    } catch (jse: JsonSyntaxException) {
                        Log.d("parseSignInCredentials {}", "Failed to parse VPN credentials: " + jse.message)
                    }
                }
            }
        }

    }

    internal interface DsidListener {
        fun onDSIDCookieReceived(cookie: String?)
    }

    private inner class BrowserClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showProgressDialog()
        }

        override fun onPageFinished(view: WebView?, url: String?){
            super.onPageFinished(view, url)
            hideProgressDialog()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            logger.debug("shouldOverrideUrlLoading {}", url)
            val cookie = CookieManager.getInstance().getCookie(url)
            // Splits on semicolons and keeps the first entry containing DSID. For example, "a=1;
            // DSID=xyz" yields " DSID=xyz", keeping its name and leading space.
            val dsid = cookie?.split(";")?.find { it.contains("DSID") }

            // The SP-initiated SAML step is always left to the WebView, even when a matching
            // cookie already exists.
            if(url?.contains("saml-sso.cgi?spInitiated=1")==true){
                return false
            }
            else {
                // Runs when navigating to these pages, so the script reads the fields of the page
                // still shown in the view.
                if(url?.contains("starter0.cgi")==true||url?.contains("welcome.cgi")==true)
                    parseSignInCredentials(view)
                // A found cookie always cancels the navigation and returns true. The pref is
                // written and the listener called only when a listener is attached.
                if (!TextUtils.isEmpty(dsid)) {
                    view?.stopLoading()
                    if (mAAAAuthListener != null) {
                        mAndroidWrapper.getPrefs().putString(AAAAuthActivity.PREF_COOKIE, dsid)
                        mAAAAuthListener?.onDSIDCookieReceived(dsid)
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Shows the SSL error message, whose OK button finishes the host activity.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler,
                                        error: SslError) {
            logger.debug("onReceivedSslError")
            showError(mAndroidWrapper.getString(net.jalnero.junos.pulse.android.R.string.ssl_error))
        }
    }

    private fun loadUrl() {
        webView.loadUrl(mUrl.toString())
    }

    private fun showError(message: String) {
        // Returns quietly when detached, because the dialog needs an activity.
        val activity = getActivity() ?: return
        val ok = mAndroidWrapper.getString(net.jalnero.junos.pulse.android.R.string.ok)
        ThemedAlertBuilder(activity)
                .setMessage(message)
                .setPositiveButton(ok) { _, _ ->  activity.finish() }
                .show()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is Activity) {
            // The cast throws ClassCastException if the host activity does not implement
            // DsidListener.
            mAAAAuthListener = context as DsidListener
        }
    }

    fun showProgressDialog() {
        // Built once and reused, so every page start shows the same dialog instance.
        if (mProgressDialog == null) {
            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(false)
            builder.setView(R.layout.pws_progress_layout)
            mProgressDialog = builder.create()
        }
        mProgressDialog?.show()
    }

    fun hideProgressDialog() {
        mProgressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissed before destruction so that the dialog does not outlive its window.
        hideProgressDialog()
        super.onDestroy()
    }

    private fun getApplicationReference(): IJunosApplication? {
        return JunosApplication.getApplication()
    }
   
}
