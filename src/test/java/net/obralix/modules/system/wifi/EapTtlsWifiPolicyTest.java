package net.obralix.modules.system.wifi;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.system.AndroidWrapper.SharedPrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

/** The policy's EAP-TTLS Wi-Fi network, as the configuration screen applies it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EapTtlsWifiPolicyTest {

    @Test
    public void ttlsPolicyAddsEnterpriseNetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        PolicyProperties p = new PolicyProperties();
        p.wifi_enabled = true;
        p.wifi_ssid = "Lab-5G";
        p.wifi_protocol = "WPA2-Enterprise-EAP-TTLS";
        p.wifi_username = "bob@lab";
        p.wifi_password = "pw-77";
        p.wifi_eap_identity = "anon@lab";
        p.wifi_eap_inner_authentication = "PAP";

        WifiConfigurationManager.getInstance(ctx, new SharedPrefsStore(ctx)).applyWifiPolicy(p, null);

        List<WifiConfiguration> nets = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        assertEquals(1, nets.size());
        WifiConfiguration wc = nets.get(0);
        assertEquals("\"Lab-5G\"", wc.SSID);
        WifiEnterpriseConfig ec = wc.enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TTLS, ec.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.PAP, ec.getPhase2Method());
        assertEquals("bob@lab", ec.getIdentity());
        assertEquals("anon@lab", ec.getAnonymousIdentity());
    }

    /** An onboarding Wi-Fi policy applied again unchanged keeps its network as the device holds it, not removed and re-added. */
    @Test
    @Config(application = net.obralix.MainApplication.class)
    public void unchangedOnboardingPolicyKeepsItsNetwork() {
        String xml = "<wifiNetworkConfigs><wifiNetworkConfig name=\"Lab\"><ssid>Lab</ssid></wifiNetworkConfig></wifiNetworkConfigs>";
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        new net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyManager().applyPolicy(xml, new HashMap<>());
        WifiConfiguration joined = wm.getConfiguredNetworks().get(0);
        joined.BSSID = "02:00:00:00:00:01"; // what the device keeps of the network it joined
        wm.updateNetwork(joined);
        new net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyManager().applyPolicy(xml, new HashMap<>());
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertEquals("02:00:00:00:00:01", wm.getConfiguredNetworks().get(0).BSSID);
    }
}
