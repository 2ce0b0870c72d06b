/*
 * Downloads mobile_params.cgi. A 404 falls back to queuing SessionStarterConnection and then
 * SessionAMParamsConnection. Any other status rebuilds the session params from the body as TLV
 * data and saves them.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

public class SessionMobileParamsConnection extends SessionConnection {

    public SessionMobileParamsConnection(Session session)
    {
        super(session, "/dana/home/mobile_params.cgi");
    }

    public SessionMobileParamsConnection(Session session, boolean m_onBoarding)
    {
        super(session, "/dana/home/mobile_params.cgi",m_onBoarding);
    }

    @Override
    public void handleDownloadResults(int statusCode, byte[] content)
    {
        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND)
        {
            // fall back to old connections.
            m_session.addConnection(new SessionStarterConnection(m_session));
            m_session.addConnection(new SessionAMParamsConnection(m_session));
        }
        else
        {
            // clear the webbookmarks
            m_session.params().getRoleBookmarks().clear();
            m_session.params().getCustomBookmarks().clear();

            // now initialize from the downloaded data.
            m_session.params().initFromTLVData(content);
            m_session.params().saveParameters();
        }
    }
}
