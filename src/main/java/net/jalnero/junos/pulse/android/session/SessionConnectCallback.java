package net.jalnero.junos.pulse.android.session;

/**
 * Told when a session sync started with startSyncWithServerCallback could not reach the gateway,
 * so the caller can sync again.
 */
public interface SessionConnectCallback {
    /**
     * The interface reports only failure; there is no success call.
     */
    void onSessionConnectionFailed();
}
