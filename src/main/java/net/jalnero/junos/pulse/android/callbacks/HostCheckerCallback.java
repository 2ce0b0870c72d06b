/*
 * Receives host-checker status text, either alone or with a detail string.
 */
package net.jalnero.junos.pulse.android.callbacks;

public interface HostCheckerCallback {
    void onMessage(String msg);

    void onMessageWithDetail(String message, String detail);
}
