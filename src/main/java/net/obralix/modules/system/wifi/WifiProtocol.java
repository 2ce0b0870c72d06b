package net.obralix.modules.system.wifi;

import android.annotation.SuppressLint;
import android.net.wifi.WifiConfiguration;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiConfig;

/**
 * Base for the per-protocol builders. Each returns a WifiConfiguration ready for addNetwork, or
 * null when it cannot build one.
 */
public abstract class WifiProtocol {
    /**
     * These match the inner-authentication strings in the policy. Only sEapPhase2Mschapv2 is
     * checked by PeapWifiProtocol.
     */
    public static final String sEapPhase2Mschap = "MSCHAP";
    public static final String sEapPhase2Mschapv2 = "MSCHAPv2";
    public static final String sEapPhase2Pap = "PAP";

    public abstract WifiConfiguration createWifiConfig(WifiConfig wifiConfig,
                                                       CertificateResponseMsg certResponseMsg);

    /**
     * Settings shared by the enterprise builders. Allowing both WPA and RSN and both TKIP and CCMP
     * lets the network match older and newer access points.
     */
    @SuppressLint("NewApi")
    void configureEnterpriseWifiSettings(WifiConfiguration config) {
        // set att for enterprise network

        // set key management algorithm for EAP security protocol
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        // setting the preferred protocols, RSN and WPA are set.
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        // set the ciphers. Only CCMP(AES) and TKIP are set.
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    }
}
