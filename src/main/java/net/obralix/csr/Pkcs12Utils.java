/*
 * Converts a certificate and private key to and from a Base64 string of a PKCS#12 store. The store
 * is built entirely in memory. Both directions address a single entry by alias, and one password
 * protects both the key entry and the store.
 */
package net.obralix.csr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.jalnero.junos.pulse.android.util.Base64;

public class Pkcs12Utils {
    public static String toPkcs12Base64(X509Certificate cert, PrivateKey privateKey, String alias, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null);
        // The entry's chain holds only this certificate. The same password protects the key entry
        // here and the whole store below.
        ks.setKeyEntry(alias, privateKey, password.toCharArray(), new Certificate[]{cert});
        ks.store(bos, password.toCharArray());
        bos.flush();
        bos.close();
        return Base64.encode(bos.toByteArray());
    }

    public static CertificateKeyPair parsePkcs12(String pkcs12, String alias, String password) {
        try {
            // Reverses toPkcs12Base64, so the alias and password must match the ones used when
            // encoding.
            byte[] pfx = Base64.decode(pkcs12);
            ByteArrayInputStream bis = new ByteArrayInputStream(pfx);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(bis, password.toCharArray());

            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, password.toCharArray());

            // A wrong alias makes both lookups return null, so the method returns null instead of
            // a half-filled pair.
            if (certificate != null && privateKey!= null) {
                return new CertificateKeyPair(certificate, privateKey);
            }

        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | IOException | CertificateException e) {
            e.printStackTrace();
        }
        // Reached when the entry is incomplete or a keystore, decoding or password error was
        // caught. Callers must handle null.
        return null;
    }
}
