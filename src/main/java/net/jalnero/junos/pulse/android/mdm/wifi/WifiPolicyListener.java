/*
 * Callback that receives a Wi-Fi policy as text along with user credentials.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import java.util.HashMap;

import net.jalnero.junos.pulse.android.mdm.UserCredentials;

public interface WifiPolicyListener {
	public void onWifiPolicyReceived(String strDocument, HashMap<String, UserCredentials> userCredentials);
}
