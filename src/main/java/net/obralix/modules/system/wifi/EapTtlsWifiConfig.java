package net.obralix.modules.system.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiSettings;

/* This builds a TTLS configuration for WifiManager from the
 * distributed credentials. */
public class EapTtlsWifiConfig extends WifiConfigStrategy {

    /**
     * Same flow as the PEAP strategy but with TTLS, which also accepts PAP and MSCHAP as inner
     * methods. Returns null below API 18.
     */
    @Override
    public WifiConfiguration createConfiguration(WifiSettings wifiSettings, CertificateResponseMsg certificateResponseMsg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { // < API 18
            // we can't specify this
            return null;
        }

        /*
         * STEP 1: create WifiConfiguration object
		 */
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // The SSID must be quoted, e.g. Corp becomes "Corp"; an unquoted value is read as hex.
        wifiConfiguration.SSID = "\"" + wifiSettings.ssid + "\"";

        applyCommonSettings(wifiConfiguration);

		/*
         * STEP3: create WifiEnterpriseConfig object
		 */
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();

		/*
         * STEP4: set Enterprise Configuration - TTLS method
		 */
        enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);

		/*
         * STEP5: set identity
		 */
        enterpriseConfig.setIdentity(wifiSettings.username);

		/*
         * STEP6: set password
		 */
        enterpriseConfig.setPassword(wifiSettings.password);

		/*
         * STEP7: set anonymousIdentity
		 * this is optional-- we set this only if user entered details
		 */

        if (!TextUtils.isEmpty(wifiSettings.eapIdentity)) {
            enterpriseConfig.setAnonymousIdentity(wifiSettings.eapIdentity);
        }

		/*
         * STEP8: set Phase 2 authentication
		 * this is optional -- we set if this cfg has any
		 */

        String auth = wifiSettings.eapInnerAuthentication;
        if (!TextUtils.isEmpty(auth)) {
            // Matching is exact and case-sensitive, so "mschapv2" or any unknown name becomes
            // NONE. Empty and null also become NONE.
            switch (auth) {
                case "PAP":
                    enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
                    break;
                case "MSCHAPv2":
                    enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                    break;
                case "MSCHAP":
                    enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
                    break;
                default:
                    enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
            }
        } else {
            enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
        }

		/*
         * STEP13: set enterprise configuration
		 */
        wifiConfiguration.enterpriseConfig = enterpriseConfig;

		/*
         * STEP14: set status of the configuration to enabled
		 */
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;

        return wifiConfiguration;
    }
}
