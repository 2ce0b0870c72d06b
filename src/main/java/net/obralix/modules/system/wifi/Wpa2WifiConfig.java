/*
 * Builds a WPA2 personal configuration from a quoted SSID and a quoted pre-shared key, so the
 * password is taken as an ASCII passphrase. Key management and ciphers are not set here.
 */
package net.obralix.modules.system.wifi;

import android.net.wifi.WifiConfiguration;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiSettings;

public class Wpa2WifiConfig extends WifiConfigStrategy {
    @Override
    public WifiConfiguration createConfiguration(WifiSettings wifiSettings,
                                                 CertificateResponseMsg certificateResponseMsg) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\"" + wifiSettings.ssid + "\"";
        wc.preSharedKey = "\"" + wifiSettings.password + "\"";
        return wc;
    }
}
