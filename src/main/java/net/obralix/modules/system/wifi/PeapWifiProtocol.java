/*
 * Builds an Android PEAP network entry from the policy WifiConfig alone and ignores the
 * certificate response. It applies the shared enterprise settings and sets identity and password
 * directly. It adds the anonymous identity only when one is present, and maps the
 * inner-authentication string to a phase-2 method.
 */
package net.obralix.modules.system.wifi;

import android.annotation.SuppressLint;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiConfig;

public class PeapWifiProtocol extends WifiProtocol {

    @SuppressLint("NewApi")
    @Override
    public WifiConfiguration createWifiConfig(WifiConfig wifiConfig, CertificateResponseMsg certResponseMsg) {

        // Below API 18 WifiEnterpriseConfig is unavailable, so null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + wifiConfig.wifi_ssid + "\"";

            // set enterprise configuration attributes
            configureEnterpriseWifiSettings(config);

            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);

            // PEAP credentials are: username, password, and anonymous_id.

            // set wifi identity information
            enterpriseConfig.setIdentity(wifiConfig.wifi_identity);

            // set password
            enterpriseConfig.setPassword(wifiConfig.wifi_password);

            //anonymous_identity is optional
            if (!TextUtils.isEmpty(wifiConfig.wifi_anonymous_identity)) {
                enterpriseConfig.setAnonymousIdentity(wifiConfig.wifi_anonymous_identity);
            }

            // set the inner authentication protocol: MSCHAPv2 when requested, otherwise none.
            String eapAuthentication = wifiConfig.wifi_eap_inner_authentication;
            if (!TextUtils.isEmpty(eapAuthentication)) {
                switch (eapAuthentication) {
                    // String switch matching is exact and case-sensitive. "MSCHAPv2" selects
                    // MSCHAPV2, while "mschapv2", "MSCHAP" or "PAP" all land in default and get
                    // NONE.
                    case WifiProtocol.sEapPhase2Mschapv2:
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                    default:
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
                        break;
                }
            } else {
                // A null or empty inner-authentication value gives NONE, the same result as an
                // unrecognised one.
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
            }
            config.enterpriseConfig = enterpriseConfig;
            config.status = WifiConfiguration.Status.ENABLED;

            return config;
        }
        return null;
    }
}
