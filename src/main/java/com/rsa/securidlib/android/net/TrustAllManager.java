/*
 * Trust manager placed in TlsSocketFactory's SSL context when its constructor flag is true; it
 * keeps the factory it was built with.
 */
package com.rsa.securidlib.android.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate without checking it.
 */
class TrustAllManager implements X509TrustManager {

    final TlsSocketFactory factory;

    TrustAllManager(TlsSocketFactory factory) {
        this.factory = factory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // do nothing
    }

    /**
     * Returns normally for any chain, so no server certificate is rejected.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
