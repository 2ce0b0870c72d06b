/*
 * Base for the per-protocol builders: WifiPolicyManager picks a subclass from the policy's
 * protocol string and calls createConfiguration, which may return null when no configuration can
 * be made. The enterprise builders call applyCommonSettings to allow WPA-EAP and 802.1X over WPA
 * or RSN with CCMP or TKIP.
 */
package net.obralix.modules.system.wifi;

import android.net.wifi.WifiConfiguration;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiSettings;

public abstract class WifiConfigStrategy {

    public abstract WifiConfiguration createConfiguration(WifiSettings wifiSettings, CertificateResponseMsg certificateResponseMsg);

    void applyCommonSettings(WifiConfiguration wc) {

        // Key management, protocols and pairwise ciphers shared by the enterprise configurations
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    }
}
