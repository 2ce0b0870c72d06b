/*
 * Builds a WEP configuration with a single key taken from the password, ignoring the certificate
 * response. The key is quoted, so it is treated as ASCII text, and slot 0 is both the only key and
 * the transmit key.
 */
package net.obralix.modules.system.wifi;

import android.net.wifi.WifiConfiguration;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiSettings;

public class WepWifiConfig extends WifiConfigStrategy {

    @Override
    public WifiConfiguration createConfiguration(WifiSettings wifiSettings,
                                                 CertificateResponseMsg certificateResponseMsg) {

        // for now let's consider one wep key only
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\"" + wifiSettings.ssid + "\"";
        wc.wepKeys[0] = "\"" + wifiSettings.password + "\"";
        wc.wepTxKeyIndex = 0;

        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        return wc;
    }
}
