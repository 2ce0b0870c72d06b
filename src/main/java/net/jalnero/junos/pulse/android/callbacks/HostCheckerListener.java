package net.jalnero.junos.pulse.android.callbacks;

import android.content.Context;

import java.net.URL;

/**
 * Handles host checker and remediation events sent from the server.
 */
public interface HostCheckerListener {
    /**
     * Hostchecker message from the server
     * @param hcUrl URL of the hostchecker page
     * @param cb callback to update the status of the hostchecker
     */
    public void onReceiveHoscheckerUrl(Context context, String hcUrl, String htmlContent, HostCheckerCallback cb);

    /**
     * The page's HTML is passed along with the remediation URL.
     */
    void onReceiveRemediationMessage(Context context, URL urlObj, String htmlResponse);
    void onRemediationgotoMonitoring();
}
