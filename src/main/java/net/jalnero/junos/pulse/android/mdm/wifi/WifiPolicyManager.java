/*
 * Turns received policy text and user credentials into device Wi-Fi settings. onWifiPolicyReceived
 * copies each UserCredentials into a Credential, and applyPolicy parses the XML, builds a
 * WifiPolicy and passes it to the shared PulseWifiManager. An empty or null policy removes all
 * managed networks instead. A parse failure is logged and leaves the device unchanged.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import android.text.TextUtils;

import java.util.HashMap;

import net.jalnero.junos.pulse.android.credentials.Credential;
import net.jalnero.junos.pulse.android.enterprise.CertificateElement;
import net.jalnero.junos.pulse.android.mdm.UserCredentials;
import net.jalnero.junos.pulse.android.provisioning.CertEntry;
import net.jalnero.junos.pulse.android.util.Log;

import org.w3c.dom.Document;

public class WifiPolicyManager implements WifiPolicyListener, WifiPolicyHandler{
	
	private String TAG = "WifiPolicyManager";
	
	@Override
	public void onWifiPolicyReceived(String strPolicy, HashMap<String, UserCredentials> userCredentials) {
		// the parser reads the EAP credentials in the onboarding profile's form
		HashMap<String, Credential> credentials = new HashMap<String, Credential>();
		// A null map still leads to applyPolicy, with an empty credentials map.
		if (userCredentials != null) {
			for (java.util.Map.Entry<String, UserCredentials> e : userCredentials.entrySet()) {
				UserCredentials u = e.getValue();
				Credential c = new Credential();
				c.name = u.name;
				c.userName = u.username;
				c.password = u.password;
				c.realm = u.realm;
				c.role = u.role;
				c.certAlias = u.clientCertAlias;
				c.caAlias = u.caCertAlias;
				c.certEntry = certEntry(u.wifiCertElem);
				c.caCertEntry = certEntry(u.caCertElem);
				credentials.put(e.getKey(), c);
			}
		}
		applyPolicy(strPolicy, credentials);
	}

	/**
	 * A null certificate gives a null entry, so a user without a Wi-Fi or CA certificate gets null
	 * in that field.
	 */
	private static CertEntry certEntry(CertificateElement cert) {
		return cert == null ? null : new CertEntry(cert.certificateBase64String, cert.alias, cert.password, cert.type);
	}

	@Override
	public void applyPolicy(String strPolicy, HashMap<String, Credential> credentials) {
		PulseWifiManager pWifiManager = PulseWifiManager.getInstance(); 
		if(TextUtils.isEmpty(strPolicy)) {
			pWifiManager.removeAllManagedNetworks();
			return;
		}
			
		WifiPolicyParser parser = new WifiPolicyParser();
		Document doc = parser.parseXml(strPolicy);
		if(doc == null) {
			Log.d(TAG, "error creating policy document");
			return;
		}
		
		WifiPolicy policy = parser.parseNetworks(doc, credentials);
		if (policy == null) {
			Log.d(TAG, "parse error in wifi policies");
			return;
		}
		pWifiManager.onPolicyUpdate(policy);
		
		 // onPolicyUpdate must come before this call, because updateWifiPolicy relies on the
		 // context, system manager and policy that it sets.
		 pWifiManager.updateWifiPolicy();
	}
	

}
