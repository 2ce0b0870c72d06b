package net.jalnero.junos.pulse.android.util;

/**
 * A client certificate in the form the VPN engine takes it: the DER encodings of the chain (the
 * client certificate first) and the PKCS#8 encoding of its private key.
 */
public class ClientCertificateBuffer {
    public final byte[][] certificates;
    public final byte[] privateKey;

    public ClientCertificateBuffer(byte[][] certificates, byte[] privateKey) {
        this.certificates = certificates;
        this.privateKey = privateKey;
    }
}
