/*
 * Builds a WPA2 personal network entry from a quoted SSID and the policy password as a quoted
 * passphrase; the certificate response is unused.
 */
package net.obralix.modules.system.wifi;

import android.net.wifi.WifiConfiguration;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiConfig;

public class Wpa2WifiProtocol extends WifiProtocol {

    @Override
    public WifiConfiguration createWifiConfig(WifiConfig wifiConfig, CertificateResponseMsg certResponseMsg) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + wifiConfig.wifi_ssid + "\"";

        // WPA2 only need preshared key.
        config.preSharedKey = "\"" + wifiConfig.wifi_password + "\"";
        return config;
    }
}
