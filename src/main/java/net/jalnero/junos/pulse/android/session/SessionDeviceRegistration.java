/*
 * Handles the device registration response. A 200 with a body is parsed as TLV data into the
 * session parameters. The BYOD URL read from them becomes the path of a profile download queued on
 * the session, and any other response fails onboarding.
 */
package net.jalnero.junos.pulse.android.session;

public class SessionDeviceRegistration extends SessionConnection {
	private static final String TAG = "SessionDeviceRegistration";

	public SessionDeviceRegistration(Session s, String downloadPath) {
		super(s, downloadPath);
	}

	protected void handleDownloadResults(int response, byte[] resultBytes) {
		if (response != 200 || resultBytes.length == 0) {
			m_session.setErrorString(new String(resultBytes));
			m_session.connectionFailed(Session.kErrorOnboardingFailed);
			return;
		}

		m_session.params().initFromTLVData(resultBytes);
		String byod_url = m_session.params().getbyod_url();
		String download_path = getDownloadPath(byod_url);
		m_session.addConnection(new SessionConfigProfiles(m_session, download_path));
	}
}
