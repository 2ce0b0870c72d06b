/*
 * Packs a certificate and its private key into a Base64 PKCS#12 keystore string, and unpacks such
 * a string back into a pair. Both directions use one password for the key entry and for the
 * keystore itself, so extraction needs the same alias and password that were used when packing.
 */
package net.obralix.modules.scep;

import androidx.annotation.Nullable;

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

public class CertUtil {

    public static String convertToPKCS12Base64(X509Certificate cert,
                                               PrivateKey privateKey,
                                               String  aliasName,
                                               String  password)

            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty keystore; entries cannot be set on a
        // keystore that has not been loaded.
        ks.load(null,null);
        // The certificate is stored as a one-element chain, and a null password throws
        // NullPointerException here.
        ks.setKeyEntry(aliasName, privateKey, password.toCharArray(), new Certificate[]{cert});
        ks.store(outputStream, password.toCharArray());
        outputStream.flush();
        outputStream.close();
        byte[] keystoreBytes = outputStream.toByteArray();
        String base64 = Base64.encode(keystoreBytes);
        return base64;
    }


    /**
     * Returns null when loading fails, the password is wrong, or the alias lacks a certificate or
     * a key; a null password or a non-X.509 entry still throws, because those exceptions are not
     * caught.
     */
    @Nullable
    public static
    net.obralix.csr.CertificateKeyPair extractPKCS12Keystore(String  base64keystore,
                                          String  aliasName,
                                          String  password) {
        try {
            byte[] keystoreBytes = Base64.decode(base64keystore);
            ByteArrayInputStream keystoreStream = new ByteArrayInputStream(keystoreBytes);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(keystoreStream, password.toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate(aliasName);
            PrivateKey privateKey = (PrivateKey) ks.getKey(aliasName, password.toCharArray());
            if(cert!=null && privateKey !=null) {
                return new net.obralix.csr.CertificateKeyPair(cert, privateKey);
            }

        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | IOException | CertificateException e) {
            e.printStackTrace();
        }
        return null;

    }
}
