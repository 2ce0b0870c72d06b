package com.rsa.securidlib.android.net;

import com.rsa.crypto.CryptoProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Used to create a TLS socket connection with a fixed list of enabled protocols.
 * 
 * Also, supports creating non-secure connections if the override flag is passed in.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private static final String[] protocols = new String[] { "TLSv1.2", "TLSv1.1" };
    private static final String[] blockedCipherMarkers = new String[] { "DES", "MD5", "RC4", "EXPORT", "TLS_ECDH_" };
    private static final Provider provider = CryptoProvider.getProvider();

    /**
     * Underlying SSLSocketFactory obj. to which most of the functionality is delegated.
     */
    private SSLSocketFactory delegate;

    /**
     * Constructor, initializes the SSL context with a seeded CTR_DRBG random source.
     * 
     * @param allowSecureSocket when set, every server certificate is accepted
     */
    public TlsSocketFactory(boolean allowSecureSocket) throws KeyManagementException, NoSuchAlgorithmException {

        // Throws NoSuchAlgorithmException out of the constructor if the provider lacks this DRBG.
        SecureRandom ctrRandom = SecureRandom.getInstance("CTRDRBG128", provider);

        // Seed the CTR_DRBG
        seedRandom(ctrRandom);

        TrustManager[] trustManagers = new TrustManager[] { new TrustAllManager(this) };

        // Get a new SSL context
        SSLContext context = SSLContext.getInstance("TLS");

        // if the flag is set, use the trust manager that accepts any certificate. Otherwise, use the default ones
        if (allowSecureSocket) {
            context.init(null, trustManagers, ctrRandom);
        } else {
            // Null trust managers make the context use the platform default trust managers; null
            // key managers mean no client certificate is sent.
            context.init(null, null, ctrRandom);
        }

        this.delegate = context.getSocketFactory();
    }

    private Socket enableProtocols(Socket socket) {
        // Non-SSL and null sockets are returned unchanged; SSL sockets accept only the listed
        // protocols, and setEnabledProtocols throws IllegalArgumentException for any the runtime
        // does not support.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }

        return socket;
    }

    private void seedRandom(SecureRandom random) {
        ByteBuffer ourSeedBuff = null;

        // Seed
        ourSeedBuff = ByteBuffer.allocate(64);
        try {
            ourSeedBuff.putLong(System.nanoTime());
            ourSeedBuff.putLong(System.identityHashCode(ourSeedBuff));
        } catch (BufferOverflowException e) {
        }
        // Only two longs are written (8 + 8 = 16 bytes), so the seed holds 16 bytes, not the 64
        // allocated.
        byte seed[] = new byte[ourSeedBuff.position()];
        ((Buffer) ourSeedBuff).flip();
        ourSeedBuff.get(seed);

        random.setSeed(seed);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = this.delegate.createSocket(host, port);
        return enableProtocols(socket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = this.delegate.createSocket(host, port, localHost, localPort);
        return enableProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = this.delegate.createSocket(host, port);
        return enableProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
        return enableProtocols(socket);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket; with autoClose, closing the result also
        // closes s.
        Socket socket = this.delegate.createSocket(s, host, port, autoClose);
        return enableProtocols(socket);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are passed through unfiltered; only protocols are restricted.
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }
}
