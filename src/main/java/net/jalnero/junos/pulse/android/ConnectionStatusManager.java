/*
 * Tracks whether the user is signed in and whether connectivity is limited, using volatile fields
 * so reads from other threads see the latest writes. setSignIn and setSignOut update the in-memory
 * flag and persist it to the "Connection" shared preferences under ConnectionStatus. isSignedIn
 * also returns true when the active profile has stored cookies and a stored connection, so a saved
 * session counts as signed in even if this instance never saw setSignIn. Signing out also clears
 * the limited-connectivity flag.
 */
package net.jalnero.junos.pulse.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Prefs;

public class ConnectionStatusManager implements IConnectionStatus {

    public static final String PREFS_NAME = "Connection";
    public static final String OPTION_NAME = "ConnectionStatus";
    private static final String TAG = "ConnectionStatusManager";
    private volatile boolean signedIn;
    private Context m_context;
    private volatile boolean m_limitedConnectivity;

    public ConnectionStatusManager(Context context) {
        m_context = context;
        signedIn = false;
        m_limitedConnectivity = false;
    }

    /**
     * Returns true only when the active profile name and that profile's stored cookies and
     * connection are all non-empty; with no active profile both stay null, which TextUtils.isEmpty
     * treats as empty.
     */
    private boolean ifSessionExists() {
        Prefs prefs = Prefs.create(m_context, "profile_pref_name");
        String lastProfile = prefs.getString("active_profile_name", "");
        String strCookies = null;
        String strConnection = null;

        if (!TextUtils.isEmpty(lastProfile)) {
            VpnProfile last = JunosApplication.getApplication().getProfile(lastProfile);
            Prefs cookies = JunosApplication.getApplication().getCookiePrefs(last);
            strCookies = cookies.getString("cookies", "");
            strConnection = cookies.getString("connection", "");
        }

        boolean rt = false;
        if (!TextUtils.isEmpty(strCookies) && !TextUtils.isEmpty(strConnection) &&
                !TextUtils.isEmpty(lastProfile)) {
            rt =  true;
        }
        return rt ;
    }

    private void setState() {
        // With no context there is nowhere to persist, so only the in-memory flag changes.
        if (m_context == null) {
            return;
        }
        SharedPreferences.Editor settings = m_context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS).edit();
        settings.putBoolean(OPTION_NAME, signedIn);
        // commit writes synchronously before returning, so the stored value matches signedIn once
        // this method ends.
        settings.commit();
    }

    @Override
    public boolean isLimitedConnectivity() {
        return m_limitedConnectivity;
    }

    @Override
    public boolean isSignedIn() {
        return (signedIn || ifSessionExists());
    }

    @Override
    public void setLimitedConnectivity(boolean limited) {
        m_limitedConnectivity = limited;
    }

    @Override
    public void setSignIn() {
        signedIn = true;
        setState();
    }

    @Override
    public void setSignOut() {
        signedIn = false;
        setState();
        // Cleared after the sign-out state is persisted; this flag itself is never written to
        // preferences.
        m_limitedConnectivity = false;
    }
}
