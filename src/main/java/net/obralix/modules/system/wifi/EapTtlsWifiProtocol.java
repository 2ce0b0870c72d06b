package net.obralix.modules.system.wifi;

import android.annotation.SuppressLint;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiConfig;

/**
 * EAP-TTLS network: identity and password, the optional anonymous identity, and the inner
 * authentication (PAP, MSCHAP or MSCHAPv2; none otherwise).
 */
public class EapTtlsWifiProtocol extends WifiProtocol {

    @SuppressLint("NewApi")
    @Override
    public WifiConfiguration createWifiConfig(WifiConfig wifiConfig, CertificateResponseMsg certResponseMsg) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + wifiConfig.wifi_ssid + "\"";

            configureEnterpriseWifiSettings(config);

            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
            enterpriseConfig.setIdentity(wifiConfig.wifi_identity);
            enterpriseConfig.setPassword(wifiConfig.wifi_password);

            if (!TextUtils.isEmpty(wifiConfig.wifi_anonymous_identity)) {
                enterpriseConfig.setAnonymousIdentity(wifiConfig.wifi_anonymous_identity);
            }

            String eapAuthentication = wifiConfig.wifi_eap_inner_authentication;
            int phase2 = WifiEnterpriseConfig.Phase2.NONE;
            if (WifiProtocol.sEapPhase2Pap.equals(eapAuthentication)) {
                phase2 = WifiEnterpriseConfig.Phase2.PAP;
            } else if (WifiProtocol.sEapPhase2Mschap.equals(eapAuthentication)) {
                phase2 = WifiEnterpriseConfig.Phase2.MSCHAP;
            } else if (WifiProtocol.sEapPhase2Mschapv2.equals(eapAuthentication)) {
                phase2 = WifiEnterpriseConfig.Phase2.MSCHAPV2;
            }
            enterpriseConfig.setPhase2Method(phase2);

            config.enterpriseConfig = enterpriseConfig;
            config.status = WifiConfiguration.Status.ENABLED;

            return config;
        }
        return null;
    }
}
