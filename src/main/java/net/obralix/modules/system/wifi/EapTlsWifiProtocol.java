/*
 * Builds an Android EAP-TLS network entry from a policy WifiConfig and a certificate response that
 * carries a base64 PKCS12 bundle and its password. The bundle is decoded and loaded into a PKCS12
 * KeyStore. The certificate and private key stored under its first alias become the client key
 * entry. The shared enterprise key-management, protocol and cipher bits come from
 * WifiProtocol.configureEnterpriseWifiSettings. Missing input, a load failure or an absent
 * certificate or key yields null rather than a partial configuration.
 */
package net.obralix.modules.system.wifi;

import android.annotation.SuppressLint;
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
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiConfig;

import org.slf4j.Logger;

public class EapTlsWifiProtocol extends WifiProtocol {

    @SuppressLint("NewApi")
    @Override
    public WifiConfiguration createWifiConfig(WifiConfig wifiConfig, CertificateResponseMsg certResponseMsg) {

        Logger logger = PSUtils.getClassLogger();
        WifiConfiguration config = null;
        String certificate = "";
        String password = "";
        X509Certificate cert = null;
        PrivateKey privateKey = null;
        String alias = null;
        ByteArrayInputStream bAStream = null;
        KeyStore ks = null;
        char[] pass = null;

        config = new WifiConfiguration();
        // Quoting the SSID makes Android read it as a plain network name, so Office is stored as
        // "Office".
        config.SSID = "\"" + wifiConfig.wifi_ssid + "\"";

        // WifiEnterpriseConfig exists only from API 18, and without a certificate response there
        // is nothing to authenticate with, so either case falls through to the final return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && certResponseMsg != null) {

            logger.debug("Adding EAP TLS Wifi Network");

            certificate = certResponseMsg.certificate;
            password = certResponseMsg.password;

            if (TextUtils.isEmpty(certificate) || TextUtils.isEmpty(password)) {
                logger.debug("At least one of the input args is empty");
                return null;
            }

            bAStream = new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT));

            try {

                ks = KeyStore.getInstance("PKCS12");

                // The same characters unlock both the store and the private key entry read a few
                // lines below.
                pass = password.toCharArray();

                // PKCS12 keystore read from a byte array
                ks.load(bAStream, pass);

                // Only the first alias is used
                alias = ks.aliases().nextElement();
                cert = (X509Certificate) ks.getCertificate(alias);
                // If the key entry needs a different password, getKey throws
                // UnrecoverableKeyException, which is caught below and turned into null.
                privateKey = (PrivateKey) ks.getKey(alias, pass);

                if (cert == null) {
                    logger.debug("Couldn't get Certificate from PKCS12");
                    return null;
                }
                if (privateKey == null) {
                    logger.debug("Couldn't get PrivateKey from PKCS12");
                    return null;
                }

            } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | IllegalArgumentException e) {
                // Each listed failure ends with a null result, which configureWifi logs as a
                // failed configuration without adding a network.
                e.printStackTrace();
                return null;
            }

            // set Enterprise WIFI config parameters
            configureEnterpriseWifiSettings(config);

            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
            // The private key and its matching certificate form the client credential presented
            // during the TLS handshake.
            enterpriseConfig.setClientKeyEntry(privateKey, cert);

            // set wifi identity information
            if (!TextUtils.isEmpty(wifiConfig.wifi_identity)) {
                enterpriseConfig.setIdentity(wifiConfig.wifi_identity);
            }

            config.enterpriseConfig = enterpriseConfig;
            config.status = WifiConfiguration.Status.ENABLED;

            return config;
        }
        return null;
    }
}
