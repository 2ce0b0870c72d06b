/*
 * Holds one parsed Wi-Fi policy: network configs keyed by SSID, user credentials keyed by string,
 * and the XML document, with both maps created empty.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import java.util.HashMap;

import net.jalnero.junos.pulse.android.mdm.UserCredentials;

import org.w3c.dom.Document;

public class WifiPolicy {

	public HashMap<String, NetworkConfig> mNetworkConfigs;
	public HashMap<String, UserCredentials> mUserCredentials;
	public Document mXmlDoc;

	public WifiPolicy() {
		mNetworkConfigs = new HashMap<String, NetworkConfig>();
		mUserCredentials = new HashMap<String, UserCredentials>();
	}

	/**
	 * True when the SSID has an entry; a key mapped to null counts as absent.
	 */
	public boolean isNetworkInPolicy(String ssid) {
		NetworkConfig n = mNetworkConfigs.get(ssid);
		return (n != null);
	}

}
