/*
 * Turns a base64 PKCS12 bundle from the certificate response into an EAP-TLS WifiConfiguration.
 * The bundle is loaded into a PKCS12 KeyStore using the response's password field, and the
 * certificate and private key under its first alias are taken. The shared WPA/RSN settings from
 * WifiConfigStrategy are then applied and an enterprise config is attached. Null is returned below
 * API 18, for a null response, when either field is empty, or when the bundle cannot be read.
 */
package net.obralix.modules.system.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import net.obralix.infra.CommonUtils;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiSettings;

/* Builds an EAP TLS configuration from the PKCS12 client certificate
 * carried in the certificate response.
 */

public class EapTlsWifiConfig extends WifiConfigStrategy {

    @Override
    public WifiConfiguration createConfiguration(WifiSettings wifiSettings, CertificateResponseMsg certificateResponseMsg) {
        Logger logger = CommonUtils.getCallerLogger();
        WifiConfiguration wc = new WifiConfiguration();
        // The SSID is wrapped in double quotes, as WifiConfiguration expects for a plain-text
        // name; for example corp becomes "corp".
        wc.SSID = "\"" + wifiSettings.ssid + "\"";
        // WifiEnterpriseConfig only exists from API 18, so older platforms get null and the caller
        // logs a failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { // < API 18
            // we can't specify this
            return null;
        }

        // add wifi TLS configuration here
        if (certificateResponseMsg != null) {
            logger.debug("Adding EAP TLS Wifi Network");
            PrivateKey key = null;
            X509Certificate certificate = null;

            String userCertificate = certificateResponseMsg.certificate;
            // The same password opens the PKCS12 store and recovers the private key.
            String userPrivateKey = certificateResponseMsg.password;

            if (!(TextUtils.isEmpty(userCertificate) || TextUtils.isEmpty(userPrivateKey))) {
                ByteArrayInputStream certInputStream = new ByteArrayInputStream(Base64.decode(userCertificate, Base64.DEFAULT));
                try {
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    char[] charPassword = userPrivateKey.toCharArray();
                    ks.load(certInputStream, charPassword);
                    // Only the first alias is used; if a bundle holds several entries, the rest
                    // are ignored.
                    String alias = ks.aliases().nextElement();
                    certificate = (X509Certificate) ks.getCertificate(alias);
                    key = (PrivateKey) ks.getKey(alias, charPassword);
                    if (certificate == null) {
                        logger.debug("Couldn't get Certificate from PKCS12");
                        return null;
                    }

                    if (key == null) {
                        logger.debug("Couldn't get PrivateKey from PKCS12");
                        return null;
                    }
                } catch (IOException | java.security.cert.CertificateException | NoSuchAlgorithmException
                        | UnrecoverableKeyException | KeyStoreException | IllegalArgumentException ex) {
                    // A wrong password or malformed bundle ends here with null, so no partly built
                    // configuration is returned.
                    ex.printStackTrace();
                    return null;
                }

                // The common settings are applied only after the key and certificate were read
                // successfully.
                applyCommonSettings(wc);

                WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                enterpriseConfig.setClientKeyEntry(key, certificate);

                // The identity is optional for TLS and is set only when the policy supplies a
                // non-empty username.
                if (!TextUtils.isEmpty(wifiSettings.username))
                    enterpriseConfig.setIdentity(wifiSettings.username);

                wc.enterpriseConfig = enterpriseConfig;
                wc.status = WifiConfiguration.Status.ENABLED;

                return wc;
            } else {
                logger.debug("At least one of the input args is empty");
            }
        }
        // Reached when the response is null or its certificate or password is empty.
        return null;
    }
}
