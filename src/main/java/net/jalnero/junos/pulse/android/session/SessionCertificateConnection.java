/*
 * A connection on path "/" whose finished download queues the next session step: a device-details
 * request for connection type 2, otherwise a mobile-params connection.
 */
package net.jalnero.junos.pulse.android.session;

public class SessionCertificateConnection extends SessionConnection {

     public static boolean isOnBoarding= true;

	public SessionCertificateConnection(Session aSession) {
		super(aSession, "/");


	}

	public SessionCertificateConnection(Session aSession, boolean isSilentOnboarding) {
	super(aSession, "/",isSilentOnboarding);

	}

	@Override
	protected void handleDownloadResults(int code, byte[] data) {
		// The response code and data are not examined; only the session's connection type picks
		// the next step.
		if(m_session.getConnectionType() == 2)
			m_session.addConnection(new SessionSendDeviceDetails(m_session,  "/dana/home/onboarding_device.cgi"));
		else
			m_session.addConnection(new SessionMobileParamsConnection(m_session, true));

    }
}
