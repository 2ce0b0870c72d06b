package android.net.http

import android.annotation.SuppressLint

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

class TrustAllHostNameVerifier : HostnameVerifier {

    companion object {
        /**
         * This is a single shared instance; the class holds no state.
         */
        val trustAllHostNameVerifier = TrustAllHostNameVerifier()
    }

    /**
     * Despite the class name, the result comes entirely from CustomHostnameVerifier's shared
     * instance.
     */
    @SuppressLint("BadHostnameVerifier")
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        // The host name is checked where the gateway requires a trusted server certificate.
        return CustomHostnameVerifier.customHostnameVerifier.verify(hostname, session)
    }
}
