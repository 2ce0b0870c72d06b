package net.jalnero.junos.pulse.android.util;

/**
 * A client certificate as the VPN engine takes it: the certificate chain (each DER-encoded, the
 * client's own certificate first) and the private key (encoded).
 */
public class ClientCertificateBuffer {
    private final byte[][] mCertificates;
    private final byte[] mPrivateKey;

    public ClientCertificateBuffer(byte[][] certificates, byte[] privateKey) {
        mCertificates = certificates;
        mPrivateKey = privateKey;
    }

    public byte[][] getCertificates() {
        return mCertificates;
    }

    public byte[] getPrivateKey() {
        return mPrivateKey;
    }
}
