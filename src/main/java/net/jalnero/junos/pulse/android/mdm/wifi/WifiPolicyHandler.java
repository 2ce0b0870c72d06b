package net.jalnero.junos.pulse.android.mdm.wifi;

import java.util.HashMap;

import net.jalnero.junos.pulse.android.credentials.Credential;

/**
 * Applies the Wi-Fi section of an onboarding profile (a wifiNetworkConfigs XML block) to the
 * device's saved networks; EAP networks find their credentials in the map by id.
 */
public interface WifiPolicyHandler {
	/**
	 * The keys of credentials are the ids the policy XML uses for its EAP networks.
	 */
	public void applyPolicy(String policyXml, HashMap<String, Credential> credentials);
}
