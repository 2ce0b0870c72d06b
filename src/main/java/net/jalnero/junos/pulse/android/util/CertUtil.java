package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.vpn.Profile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * The client certificate of a connection profile, from the app's keystore or the system key chain
 * (by alias), or from files on the device (PEM or DER certificate and key, or a password protected PKCS#12 file), and
 * the PEM helpers the profile importers use.
 */
public class CertUtil {
    private static final String TAG = "CertUtil";

    /**
     * The profile's certificate chain and private key: its alias in the app's keystore or the key
     * chain when it has one, else its certificate file (PKCS#12 with the profile's certificate password, or a certificate and
     * a key file). Null when the profile names no certificate or a file can't be read.
     */
    public static ClientCertificate getCertificate(Profile profile) throws KeyChainException {
        if (profile == null) return null;
        ClientCertificate result = new ClientCertificate();
        if (!TextUtils.isEmpty(profile.getCertAlias())) {
            Context ctx = PulseUtil.appContext();
            // a certificate the app installed itself (SDP enrolment, managed policy) is in its own keystore
            ClientCertificate own = new KeystoreCertUtil().getCertificate(ctx, profile.getCertAlias(), profile.getCertPassword());
            if (own != null) return own;
            try {
                X509Certificate[] chain = KeyChain.getCertificateChain(ctx, profile.getCertAlias());
                PrivateKey key = KeyChain.getPrivateKey(ctx, profile.getCertAlias());
                if (chain == null || key == null) return null;
                result.setCertArray(chain);
                result.setPrivateKey(key);
                return result;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        String certPath = profile.getCertPath();
        if (!isValidFilePath(certPath)) return null;
        try {
            if (!TextUtils.isEmpty(profile.getCertPassword())) {
                return fromPkcs12(certPath, profile.getCertPassword());
            }
            String keyPath = TextUtils.isEmpty(profile.getKeyPath()) ? certPath : profile.getKeyPath();
            List<X509Certificate> certs = readCertificates(certPath);
            PrivateKey key = readPrivateKey(keyPath);
            if (certs.isEmpty() || key == null) return null;
            result.setCertArray(certs.toArray(new X509Certificate[0]));
            result.setPrivateKey(key);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "reading the client certificate of " + profile.getUrl() + " failed", e);
            return null;
        }
    }

    private static ClientCertificate fromPkcs12(String path, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password.toCharArray());
        }
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (!ks.isKeyEntry(alias)) continue;
            Certificate[] chain = ks.getCertificateChain(alias);
            ClientCertificate result = new ClientCertificate();
            result.setCertArray(Arrays.copyOf(chain, chain.length, X509Certificate[].class));
            result.setPrivateKey((PrivateKey) ks.getKey(alias, password.toCharArray()));
            return result;
        }
        return null;
    }

    private static List<X509Certificate> readCertificates(String path) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certs = new ArrayList<>();
        try (InputStream in = new FileInputStream(path)) {
            // the factory reads PEM and DER, and every certificate of a PEM chain
            for (Certificate c : cf.generateCertificates(in)) certs.add((X509Certificate) c);
        }
        return certs;
    }

    private static PrivateKey readPrivateKey(String path) throws Exception {
        byte[] der = parsePEMFile(path, " PRIVATE KEY-----");
        if (der == null) der = Files.readAllBytes(new File(path).toPath());
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        for (String algorithm : new String[]{"RSA", "EC"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (Exception ignored) {
                // try the next key type
            }
        }
        // a traditional PKCS#1 RSA or SEC1 EC key
        try (PEMParser pem = new PEMParser(new FileReader(path))) {
            Object pair = pem.readObject();
            if (pair instanceof PEMKeyPair) return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) pair).getPrivate();
        } catch (Exception ignored) {
            // not a PEM key pair either
        }
        return null;
    }

    /** True when the path names a readable file. */
    public static boolean isValidFilePath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File f = new File(path);
        return f.isFile() && f.canRead();
    }

    /** True when the file holds both a certificate and a private key (one file for both fields). */
    public static boolean checkForCombinedCertKeyPair(String path) {
        return parsePEMFile(path, " CERTIFICATE-----") != null && parsePEMFile(path, " PRIVATE KEY-----") != null;
    }

    /**
     * The DER bytes of the first PEM block of the file whose BEGIN line ends with the marker
     * (" CERTIFICATE-----", " PRIVATE KEY-----"); null when the file has none or can't be read.
     */
    public static byte[] parsePEMFile(String fileName, String marker) {
        if (!isValidFilePath(fileName)) return null;
        String text;
        try {
            text = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            return null;
        }
        StringBuilder body = null;
        for (String line : text.split("\r?\n")) {
            String l = line.trim();
            if (body == null) {
                if (l.startsWith("-----BEGIN") && l.endsWith(marker)) body = new StringBuilder();
            } else if (l.startsWith("-----END")) {
                try {
                    return android.util.Base64.decode(body.toString(), android.util.Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            } else if (!l.contains(":")) {
                body.append(l);
            }
        }
        return null;
    }

    /** The X.509 certificate in the bytes (DER or PEM); null when they hold none. */
    public static X509Certificate getX509CertFromByteArray(byte[] bytes) {
        if (bytes == null) return null;
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the key chain holds, under the alias, a certificate with this serial number. */
    public static boolean isCertPresentInKeychain(Context context, BigInteger serialNumber, String alias) {
        try {
            X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
            return chain != null && chain.length > 0 && chain[0].getSerialNumber().equals(serialNumber);
        } catch (KeyChainException | InterruptedException | RuntimeException e) {
            return false;
        }
    }
}
