/*
 * Builds a WEP network entry whose single key is the policy password, quoted and stored in key
 * slot 0.
 */
package net.obralix.modules.system.wifi;

import android.net.wifi.WifiConfiguration;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiConfig;

public class WepWifiProtocol extends WifiProtocol {

    @Override
    public WifiConfiguration createWifiConfig(WifiConfig wifiConfig, CertificateResponseMsg certResponseMsg) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + wifiConfig.wifi_ssid + "\"";

        // WEP key
        config.wepKeys[0] = "\"" + wifiConfig.wifi_password + "\"";
        config.wepTxKeyIndex = 0;
        // Key management NONE, together with the static key in slot 0 and the WEP40 group cipher,
        // marks this entry as WEP rather than open.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        return config;
    }

}
