/*
 * Wraps the platform's default X509 trust manager and records the outcome of each server check in
 * SSLUtilities. Each server check first clears the trusted flag and sets it again only when the
 * system manager accepts the chain. A CertificateException propagates to the caller, while an
 * IllegalArgumentException is logged and swallowed, leaving the flag false. Client checks pass
 * through, logging and rethrowing CertificateException.
 */
package android.net.http

import android.annotation.SuppressLint

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import net.jalnero.junos.pulse.android.util.Log

@SuppressLint("CustomX509TrustManager")
internal class SystemX509TrustManager : X509TrustManager {
    /**
     * Assigned only in init. If that fails, the first check throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var systemTrustManager: X509TrustManager;

    init {
        try {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(null as KeyStore?)
            // Takes the factory's first manager; a ClassCastException here is caught and only
            // logged.
            this.systemTrustManager = tmf.trustManagers[0] as X509TrustManager
        } catch (e: Exception) {
            Log.d(e.message)
        }
    }

    override fun checkClientTrusted(certificates: Array<X509Certificate>, authType: String) {
        try {
            systemTrustManager.checkClientTrusted(certificates, authType)
        }catch (e: CertificateException){
            Log.e("certificate Exception - checkClientTrusted, error = ${e.message}")
            throw e
        }
    }

    override fun checkServerTrusted(certificates: Array<X509Certificate>, authType: String) {
        Log.d("SystemX509TrustManager, checkServerTrusted")
        // Reset before checking so that a result from an earlier handshake is not carried over.
        SSLUtilities.setServerCertTrusted(false)
        try {
            Log.d("xtm.checkServerTrusted")
            systemTrustManager.checkServerTrusted(certificates, authType)
            SSLUtilities.setServerCertTrusted(true)
            Log.d("Trusted certificate")
        } catch (e: IllegalArgumentException) {
            Log.d("IllegalArgumentException: ${e.message}")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // Names no issuers instead of the system manager's list.
        return emptyArray()
    }

}
