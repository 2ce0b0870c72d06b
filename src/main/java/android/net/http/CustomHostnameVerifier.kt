/*
 * Decides whether a TLS peer certificate is acceptable for a hostname, checking it only when the
 * relevant profile's settings require a trusted server certificate. verify takes the profile URL
 * from SSLUtilities, or else the application's active profile, to read that setting, and accepts
 * the connection when the check is off. When the check is on and a session operation is flagged, a
 * SHA-256 thumbprint match against the profile's stored thumbprint accepts at once. Otherwise it
 * falls back to OkHttp's standard hostname check, then to matching the certificate's common name,
 * including a leading-asterisk wildcard.
 */
package android.net.http

import android.annotation.SuppressLint
import android.text.TextUtils

import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.jalnero.junos.pulse.android.util.Log
import net.jalnero.junos.pulse.android.util.SettingsUtil

import okhttp3.internal.tls.OkHostnameVerifier

class CustomHostnameVerifier : HostnameVerifier {

    companion object {
        /**
         * The class has no fields, so one shared instance can serve every caller.
         */
        val customHostnameVerifier = CustomHostnameVerifier()
    }

    @SuppressLint("BadHostnameVerifier")
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        // Starting at true means the connection is accepted whenever server trust is not required.
        var SSLCertHnvResult = true
        // Invalid input is rejected before any settings lookup.
        if(hostname == null || hostname.isEmpty() || session == null) {
            Log.e("Hostname or session is invalid")
            return false
        }

        val profileUrl = SSLUtilities.getHNUrl()
        Log.d("HNV for hostname = $hostname--profileUrl = $profileUrl--")

        val activeProfile = JunosApplication.getApplication().activeProfile

        val isServerTrustRequired: Boolean
        // A non-empty URL from SSLUtilities takes precedence; with neither that URL nor an active
        // profile, trust is treated as not required.
        if (TextUtils.isEmpty(profileUrl)) {
            isServerTrustRequired = if (activeProfile != null) {
                Log.d("activeProfile = " + activeProfile.currentActiveURL)
                SettingsUtil.getTrustedServerCertRequired(activeProfile)
            } else {
                false
            }
        } else {
            isServerTrustRequired = SettingsUtil.getTrustedServerCertRequired(profileUrl)
        }
        Log.d("Server side - isServerTrustRequired = $isServerTrustRequired")

        if (isServerTrustRequired) {

            val performSessionOperation = SSLUtilities.isPerformSessionOperation()
            Log.d("calling HNVerifier, isPerformSessionOperation=$performSessionOperation")

            // A thumbprint mismatch does not reject; it falls through to ordinary hostname
            // verification.
            if (performSessionOperation && performHNVDuringSession(hostname, session, activeProfile)) {
                return true
            }
            SSLCertHnvResult = performHostNameVerification(hostname, session)

        } else {
            Log.d("ignore HNV*")
        }
        return SSLCertHnvResult
    }

    private fun performHostNameVerification(
        hostname: String,
        session: SSLSession
    ): Boolean {
        // The common-name comparison below runs only when OkHttp's check fails.
        var verifyHNResult = OkHostnameVerifier.verify(hostname, session)
        if (!verifyHNResult) {
            Log.d("Custom HNV in progress")

            // Index 0 is the peer's own leaf certificate.
            val cert = session.peerCertificates[0] ?: return false

            // A non-X.509 leaf leaves the result false.
            val x509Cert = if (cert.type == "X.509") {
                Log.d("cert type is " + cert.type)
                cert as X509Certificate
            } else {
                null
            }


            if(x509Cert != null) {
                val sslCert = SslCertificate(x509Cert)
                val commonName = sslCert.issuedTo.cName
                Log.d("commonName = $commonName, hostname = $hostname")
                if (TextUtils.isEmpty(commonName)) {
                    verifyHNResult = false
                    Log.d("HNV failed")
                } else if (hostname == commonName) {
                    verifyHNResult = true
                    Log.d("HNV pass")
                } else if (commonName.startsWith("*")) {
                    // Example: the CN "*.example.com" gives ".example.com", and "vpn.example.com"
                    // has its first dot at 3, giving ".example.com", so it passes.
                    // "a.b.example.com" gives ".b.example.com" and fails. With no dot, indexOf
                    // returns -1, which is coerced to 0, so the whole hostname is compared.
                    val wildCard = commonName.substring(1)
                    var domain = hostname.substring(hostname.indexOf(".", 0).coerceAtLeast(0))
                    Log.d("host domain is $domain")
                    if (domain == wildCard) {
                        verifyHNResult = true
                        Log.d("HNV pass")
                    }
                }
            }

        } else Log.d("HNV pass")

        return verifyHNResult
    }

    private fun performHNVDuringSession(
        hostname: String,
        session: SSLSession,
        activeProfile: VpnProfile?
    ): Boolean {
        Log.d("inside isPerformSessionOperation")

        // Unlike performHostNameVerification, this casts the leaf without checking its type.
        val x509Cert = session.peerCertificates[0] as X509Certificate
        var activeProfileCertPrint: String? = null

        // SDP profiles look up the stored thumbprint by hostname, and other profiles by profile
        // URL.
        if (activeProfile != null && activeProfile.isSDPProfile) {
            activeProfileCertPrint = SSLUtilities.getSessionX509ThumbPrint_SHA256(hostname)
        } else {
            activeProfileCertPrint =
                SSLUtilities.getSessionX509ThumbPrint_SHA256Classic(activeProfile?.url)
            // During the transition reassert, an empty classic lookup is retried with the current
            // certificate's thumbprint passed to the validating variant.
            if (JunosApplication.getApplication().transitionZTAClassicReassert && (activeProfileCertPrint == null || activeProfileCertPrint.isEmpty())) {
                Log.d("performHNVDuringSession :Calling getSessionX509ThumbPrint_SHA256ClassicValidate");
                activeProfileCertPrint = SSLUtilities.getSessionX509ThumbPrint_SHA256ClassicValidate(
                    activeProfile?.url,
                    SSLUtilities.getThumbPrintFromCert_SHA256(x509Cert)
                )
            }
        }
        val currentHostThumbprint = SSLUtilities.getThumbPrintFromCert_SHA256(x509Cert)

        if (activeProfile != null && activeProfile.isSDPProfile) {
            Log.d("activeProfileCertPrint = $activeProfileCertPrint")
            Log.d("currentHostThumbprint = $currentHostThumbprint")
        }
        // The false argument makes this a case-sensitive comparison.
        if (activeProfileCertPrint.equals(
                currentHostThumbprint,
                false
            )
        ) {
            Log.d("HNV pass - isPerformSessionOperation")
            return true
        } else {
            Log.e("Certificate Thumbprints not matching, continue HNV..")
        }

        return false
    }
}
