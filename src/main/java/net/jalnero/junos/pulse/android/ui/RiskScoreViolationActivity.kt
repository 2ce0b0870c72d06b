/*
 * Shows HTML describing a risk score violation, which arrives as an intent extra. onCreate first
 * clears the matching notification. If the HTML is missing or empty, it quits with a toast.
 * Otherwise it sets the layout, configures the WebView and loads the HTML as base64 data.
 */
package net.jalnero.junos.pulse.android.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import java.io.UnsupportedEncodingException

import net.jalnero.junos.pulse.android.util.Log
import net.jalnero.junos.pulse.android.util.NotificationUtil
import net.obralix.obralix.R

class RiskScoreViolationActivity : Activity() {
    lateinit var webView: WebView

    @SuppressLint("NewApi")
    private fun setupWebView() {
        // Must run after setContentView, because the WebView comes from that layout. This line
        // also initialises the lateinit webView, which stays unset when onCreate finishes early.
        webView = findViewById<WebView>(R.id.webview)!!
        val mWebSettings: WebSettings? = webView.getSettings()
        if (mWebSettings != null) {
            // Enable Javascript
            mWebSettings.setJavaScriptEnabled(true)
            mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true)
            // Enable Zoom
            mWebSettings.setBuiltInZoomControls(true)
            mWebSettings.setLoadWithOverviewMode(true)
            mWebSettings.setUseWideViewPort(true)
            mWebSettings.setDomStorageEnabled(true)
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        // Takes focus on touch so the page can receive input. Returning false leaves the event to
        // the WebView's own handling.
        webView.setOnTouchListener { v, event ->
            if (!webView.hasFocus()) {
                webView.requestFocus()
            }
            false
        }
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationUtil.cancelRiskScoreViolationNotification(this)
        val extras = intent.extras
        val htmlContent = extras?.getString("RISK_SCORE_VIOLATION_HTML_CONTENT")
        if (htmlContent == null || htmlContent.isEmpty()) {
            Toast.makeText(this, "No Risk score received", Toast.LENGTH_SHORT)
                .show()
            finish()
            return
        }
        Log.d("Html content $htmlContent")

        // create a webview in the layout
        setContentView(R.layout.activity_risk_score_violation)
        setupWebView()

        //load the content in the webview
        var base64Content: String
        try {
            // Base64 keeps characters such as '#' or '%' in the HTML from being read as URL syntax
            // by loadData. The charset in the MIME type makes the decoded bytes be read as UTF-8.
            base64Content =
                Base64.encodeToString(htmlContent.toByteArray(charset("UTF-8")), Base64.DEFAULT)
            webView.loadData(base64Content, "text/html; charset=utf-8", "base64")
            Log.d("RiskScoreViolation Activity shown")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }
}
