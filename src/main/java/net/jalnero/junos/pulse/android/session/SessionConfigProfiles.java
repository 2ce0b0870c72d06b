/*
 * Downloads the device profile document and saves it in the settings store. The body is cut from
 * its XML declaration through the closing androidProfile tag. A non-200 status or an empty body
 * fails the session with the onboarding error, and so do missing markers.
 */
package net.jalnero.junos.pulse.android.session;

import android.text.TextUtils;

import net.jalnero.junos.pulse.android.provisioning.SettingsStore;
import net.jalnero.junos.pulse.android.util.Log;

public class SessionConfigProfiles extends SessionConnection {

	public SessionConfigProfiles(Session session, String downloadPath) {
		super(session, downloadPath);
        Log.d("download path:" + downloadPath);
	}

	protected void handleDownloadResults(int code, byte[] results) {
		if(code != 200 || (results.length == 0)) {
			m_session.setErrorString(new String(results));
			m_session.connectionFailed(Session.kErrorOnboardingFailed);
			return;
		}
		String xmlString = new String(results);
		int index_s = xmlString.indexOf("<?xml");
        int index_e = xmlString.indexOf("</androidProfile>");
		if(index_s == -1 || index_e == -1) {
			m_session.connectionFailed(Session.kErrorOnboardingFailed);
			return;
		}
		// Moves the end past the closing tag so the substring includes it; e.g. a tag found at 100
		// becomes 117, since the tag is 17 characters.
		index_e += "</androidProfile>".length();
		String profileXml = xmlString.substring(index_s, index_e);
        if (TextUtils.isEmpty(profileXml)) {
            Log.d("XML profile is empty: " + Integer.toString(code));
        } else {
            Log.d("Received XML profile: " + new String(results));
            SettingsStore.setByodProfileXml(profileXml);
        }
	}
}
