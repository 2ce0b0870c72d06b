package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The app's own key store: a PKCS#12 file in the app's files folder, locked with the install's
 * device UUID. It holds client certificates (with their keys) by alias, as the controller or the
 * ZTA enrollment delivers them (Base64 PKCS#12 with its password), and the SDP client and server CA
 * lists.
 */
public class KeystoreCertUtil implements IKeystoreCertUtil {
    private static final String TAG = "KeystoreCertUtil";
    private static final String STORE_FILE = "app_certificates.p12";
    private static final String CLIENT_CA_PREFIX = "sdp_client_ca_";
    private static final String SERVER_CA_PREFIX = "sdp_server_ca_";

    private static char[] storePassword() {
        return new DeviceInfo().getDeviceUuidString().toCharArray();
    }

    private static synchronized KeyStore load(Context context)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        File file = new File(context.getFilesDir(), STORE_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, storePassword());
            }
        } else {
            ks.load(null, storePassword());
        }
        return ks;
    }

    private static synchronized void store(Context context, KeyStore ks)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), STORE_FILE))) {
            ks.store(out, storePassword());
        }
    }

    private static List<X509Certificate> getCAs(Context context, String prefix) {
        try {
            KeyStore ks = load(context);
            List<String> aliases = new ArrayList<>();
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (alias.startsWith(prefix)) {
                    aliases.add(alias);
                }
            }
            if (aliases.isEmpty()) {
                return null;
            }
            Collections.sort(aliases);
            List<X509Certificate> certs = new ArrayList<>();
            for (String alias : aliases) {
                certs.add((X509Certificate) ks.getCertificate(alias));
            }
            return certs;
        } catch (Exception e) {
            Log.e(TAG, "reading CA certificates failed: " + e);
            return null;
        }
    }

    private static void saveCAs(Context context, String prefix, List<? extends X509Certificate> certificates)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = load(context);
        for (String alias : Collections.list(ks.aliases())) {
            if (alias.startsWith(prefix)) {
                ks.deleteEntry(alias);
            }
        }
        for (int i = 0; i < certificates.size(); i++) {
            ks.setCertificateEntry(prefix + i, certificates.get(i));
        }
        store(context, ks);
    }

    @Override
    public List<X509Certificate> getSDPClientCACertsFromKeystore(Context context) {
        return getCAs(context, CLIENT_CA_PREFIX);
    }

    @Override
    public void saveSDPClientCACertsInKeystore(Context context, List<? extends X509Certificate> certificates)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        saveCAs(context, CLIENT_CA_PREFIX, certificates);
    }

    @Override
    public List<X509Certificate> getSDPServerCACertsFromKeystore(Context context) {
        return getCAs(context, SERVER_CA_PREFIX);
    }

    @Override
    public void saveSDPServerCACertsInKeystore(Context context, List<? extends X509Certificate> certificates)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        saveCAs(context, SERVER_CA_PREFIX, certificates);
    }

    /** Trusts the saved SDP server CAs (none saved: trusts nothing). */
    public X509TrustManager getSDPServerCACertsTrustManager(Context context) {
        List<X509Certificate> cas = getSDPServerCACertsFromKeystore(context);
        return trustManagerFor(cas != null ? cas : new ArrayList<X509Certificate>());
    }

    /** Trusts the CA certificates saved for classic connections (not the SDP lists); null if none. */
    public X509TrustManager getClassicTrustManager(Context context) {
        List<X509Certificate> cas = new ArrayList<>();
        try {
            KeyStore ks = load(context);
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isCertificateEntry(alias) && !alias.startsWith(CLIENT_CA_PREFIX) && !alias.startsWith(SERVER_CA_PREFIX)) {
                    cas.add((X509Certificate) ks.getCertificate(alias));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "reading the classic CA certificates failed: " + e);
        }
        return cas.isEmpty() ? null : trustManagerFor(cas);
    }

    private static X509TrustManager trustManagerFor(List<X509Certificate> cas) {
        try {
            KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
            anchors.load(null, null);
            for (int i = 0; i < cas.size(); i++) {
                anchors.setCertificateEntry("ca" + i, cas.get(i));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(anchors);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "building a trust manager failed: " + e);
        }
        return null;
    }

    @Override
    public boolean deleteCertificate(Context context, String alias) {
        try {
            KeyStore ks = load(context);
            if (!ks.containsAlias(alias)) {
                return false;
            }
            ks.deleteEntry(alias);
            store(context, ks);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "deleting " + alias + " failed: " + e);
            return false;
        }
    }

    @Override
    public boolean deleteCACertificate(Context context) {
        try {
            KeyStore ks = load(context);
            boolean deleted = false;
            for (String alias : Collections.list(ks.aliases())) {
                if (alias.startsWith(CLIENT_CA_PREFIX) || alias.startsWith(SERVER_CA_PREFIX)) {
                    ks.deleteEntry(alias);
                    deleted = true;
                }
            }
            store(context, ks);
            return deleted;
        } catch (Exception e) {
            Log.e(TAG, "deleting the CA certificates failed: " + e);
            return false;
        }
    }

    @Override
    public ClientCertificate getCertificate(Context context, String alias, String password) {
        try {
            KeyStore ks = load(context);
            Key key = ks.getKey(alias, storePassword());
            Certificate[] chain = ks.getCertificateChain(alias);
            if (!(key instanceof PrivateKey) || chain == null) {
                return null;
            }
            X509Certificate[] certs = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                certs[i] = (X509Certificate) chain[i];
            }
            ClientCertificate cert = new ClientCertificate();
            cert.setCertArray(certs);
            cert.setPrivateKey((PrivateKey) key);
            return cert;
        } catch (Exception e) {
            Log.e(TAG, "reading " + alias + " failed: " + e);
            return null;
        }
    }

    @Override
    public Certificate saveCertificateInKeystore(Context context, String alias, String certificateData, String password) {
        try {
            char[] pass = password != null ? password.toCharArray() : new char[0];
            KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
            pkcs12.load(new ByteArrayInputStream(Base64.decode(certificateData, Base64.DEFAULT)), pass);
            for (String entry : Collections.list(pkcs12.aliases())) {
                if (pkcs12.isKeyEntry(entry)) {
                    Key key = pkcs12.getKey(entry, pass);
                    Certificate[] chain = pkcs12.getCertificateChain(entry);
                    KeyStore ks = load(context);
                    ks.setKeyEntry(alias, key, storePassword(), chain);
                    store(context, ks);
                    return chain[0];
                }
            }
            Log.e(TAG, "no key entry in the certificate data for " + alias);
        } catch (Exception e) {
            Log.e(TAG, "saving " + alias + " failed: " + e);
        }
        return null;
    }
}
