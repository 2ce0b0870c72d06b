/*
 * Decides whether a server's certificate chain is trusted for a TLS connection, according to the
 * mTrustAll flag. The socket-bound server check passes the flag to SSLUtilities.checkServerTrust.
 * The plain and engine-bound server checks skip verification when the flag is true; otherwise they
 * defer to a default platform trust manager that is built afresh on each call. Client checks have
 * empty bodies, and the manager names no accepted issuers.
 */
package android.net.http

import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import java.security.KeyStore
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

class CustomX509TrustManager(private var mTrustAll: Boolean) : X509ExtendedTrustManager() {

    companion object {

        /**
         * A shared empty array returned by getAcceptedIssuers.
         */
        private val _AcceptedIssuers = arrayOf<X509Certificate>()
    }

    /**
     * The body is empty, so client chains are accepted without inspection.
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {
        // SSLUtilities makes the whole trust decision for socket-bound handshakes and receives
        // mTrustAll itself.
        SSLUtilities.checkServerTrust(mTrustAll, chain, authType, socket)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return _AcceptedIssuers
    }


    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {

    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if (!mTrustAll) {
            // A CertificateException from the default manager propagates and fails the handshake.
            defaultTrustManager().checkServerTrusted(chain, authType)
        }
    }

    /**
     * A new factory is created on every call, so nothing is cached. A null KeyStore selects the
     * platform's default trust store, and first() throws NoSuchElementException if the factory
     * returns no X509TrustManager.
     */
    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {

    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {
        if (!mTrustAll) {
            val tm = defaultTrustManager()
            // The engine-aware check is preferred when available, and the plain two-argument check
            // is the fallback.
            if (tm is X509ExtendedTrustManager) {
                tm.checkServerTrusted(chain, authType, engine)
            } else {
                tm.checkServerTrusted(chain, authType)
            }
        }
    }


}
