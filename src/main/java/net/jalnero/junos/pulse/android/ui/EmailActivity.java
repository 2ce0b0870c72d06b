package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;

/**
 * Opens the web e-mail of the signed-in session: the e-mail path the gateway gave the session,
 * on the session's host.
 */
public class EmailActivity extends WebActivity {

    @Override
    protected String getUrl() {
        Session session = JunosApplication.getApplication().getSession();
        // Returns null with no session or no e-mail path, and WebActivity then loads nothing.
        if (session == null || session.params().getEmailURL() == null) {
            return null;
        }
        // The gateway's e-mail path is resolved against the session's host.
        return session.createFQDNURLForPath(session.params().getEmailURL());
    }
}
