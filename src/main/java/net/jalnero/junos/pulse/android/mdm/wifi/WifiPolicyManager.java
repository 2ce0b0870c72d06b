package net.jalnero.junos.pulse.android.mdm.wifi;

import android.text.TextUtils;

import java.util.HashMap;

import net.jalnero.junos.pulse.android.mdm.UserCredentials;
import net.jalnero.junos.pulse.android.util.Log;

import org.w3c.dom.Document;

public class WifiPolicyManager implements WifiPolicyListener{
	
	private String TAG = "WifiPolicyManager";
	
	@Override
	public void onWifiPolicyReceived(String strPolicy, HashMap<String, UserCredentials> userCredentials) {
		PulseWifiManager pWifiManager = PulseWifiManager.getInstance(); 
		if(TextUtils.isEmpty(strPolicy)) {
			pWifiManager.removeAllManagedNetworks();
			return;
		}
			
		WifiPolicyParser parser = new WifiPolicyParser();
		Document doc = parser.createDocument(strPolicy);
		if(doc == null) {
			Log.d(TAG, "error creating policy document");
			return;
		}
		
		WifiPolicy policy = parser.parseDocument(doc, userCredentials);
		if (policy == null) {
			Log.d(TAG, "parse error in wifi policies");
			return;
		}
		pWifiManager.onPolicyUpdate(policy);
		
		 pWifiManager.updateWifiPolicy();
	}
	

}
