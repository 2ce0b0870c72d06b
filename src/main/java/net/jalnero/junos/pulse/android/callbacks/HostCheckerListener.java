package net.jalnero.junos.pulse.android.callbacks;

import android.content.Context;

import java.net.URL;

/**
 * Handles host checker and remediation events sent from the server.
 */
public interface HostCheckerListener {
    /**
     * Hostchecker message from the server
     * @param details details of the hostchecker
     * @param cb callback to update the status of the hostchecker
     */
    public void onReceiveHoscheckerUrl(Context context, String details, String pulseCookie, HostCheckerCallback cb);

    /**
     * The cookie is passed along so the remediation URL can be opened within the same session.
     */
    void onReceiveRemediationMessage(Context context, URL urlObj, String cookie);
    void onRemediationgotoMonitoring();
}
