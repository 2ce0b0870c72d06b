package android.net.http

import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

/**
 * Only the socket-based server check does any work, passing mTrustAll to
 * SSLUtilities.checkServerTrust; every other check returns without throwing.
 */
class CustomX509TrustManager(private var mTrustAll: Boolean) : X509ExtendedTrustManager() {

    companion object {

        /**
         * One shared empty array, so no accepted issuers are ever reported.
         */
        private val _AcceptedIssuers = arrayOf<X509Certificate>()
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {
        SSLUtilities.checkServerTrust(mTrustAll, chain, authType, socket)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return _AcceptedIssuers
    }


    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {

    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {

    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {
    }


}
