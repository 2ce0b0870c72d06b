/*
 * Stand-in: the test certificate authority of the local controller and SCEP stand-ins (the real servers'
 * CAs can't be had). Makes an RSA CA at start with spongycastle, issues TLS server certificates for
 * 127.0.0.1, signs client CSRs and key pairs, and packs PKCS#12 bundles.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StandinCa {
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    public final KeyPair keyPair;
    public final X509Certificate cert;

    public StandinCa(String name) {
        try {
            keyPair = newKeyPair(2048);
            X500Name subject = new X500Name("CN=" + name);
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(subject, nextSerial(),
                    new Date(System.currentTimeMillis() - 3600_000L),
                    new Date(System.currentTimeMillis() + 3650L * 86400_000L), subject, keyPair.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            cert = sign(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static KeyPair newKeyPair(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    static BigInteger nextSerial() {
        return BigInteger.valueOf(SERIAL.incrementAndGet());
    }

    private X509Certificate sign(JcaX509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    /** Issues a certificate for the subject and key, valid for the given days. */
    public X509Certificate issue(String subjectDn, PublicKey key, int days, String ipSan) {
        try {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(cert, nextSerial(),
                    new Date(now - 60_000L), new Date(now + days * 86400_000L), new X500Name(subjectDn), key);
            if (ipSan != null)
                b.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, ipSan)));
            return sign(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server TLS context for 127.0.0.1 with a certificate issued by this CA. */
    public SSLContext serverContext() throws Exception {
        KeyPair kp = newKeyPair(2048);
        X509Certificate c = issue("CN=127.0.0.1", kp.getPublic(), 30, "127.0.0.1");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", kp.getPrivate(), "pw".toCharArray(), new Certificate[]{c, cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pw".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // a client certificate, where a server asks for one, is taken as offered: the server checks who issued it
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{cert}; }
        }}, new SecureRandom());
        return ctx;
    }

    /** Base64 of a PKCS#12 holding the key and its certificate chain, sealed with the password. */
    public String pkcs12(String alias, PrivateKey key, X509Certificate c, String password) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry(alias, key, password.toCharArray(), new Certificate[]{c, cert});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, password.toCharArray());
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final java.util.List<X509Certificate> TRUSTED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Makes HttpsURLConnection's defaults trust certificates issued by the given stand-in CA (besides the
     * JDK's own roots), so the code's plain HTTPS calls reach the local stand-ins.
     */
    public static synchronized void trustInDefaults(X509Certificate caCert) {
        try {
            if (!TRUSTED.contains(caCert)) TRUSTED.add(caCert);
            javax.net.ssl.TrustManagerFactory tmf =
                    javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            final javax.net.ssl.X509TrustManager jdk = (javax.net.ssl.X509TrustManager) tmf.getTrustManagers()[0];
            javax.net.ssl.X509TrustManager tm = new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    jdk.checkClientTrusted(chain, authType);
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    X509Certificate last = chain[chain.length - 1];
                    for (X509Certificate ca : TRUSTED) {
                        try {
                            if (last.equals(ca)) last = chain[0];
                            last.verify(ca.getPublicKey());
                            chain[0].checkValidity();
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                    jdk.checkServerTrusted(chain, authType);
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return jdk.getAcceptedIssuers();
                }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new javax.net.ssl.TrustManager[]{tm}, new SecureRandom());
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String pem(X509Certificate c) {
        try {
            return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
