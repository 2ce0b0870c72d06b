/*
 * Receives the boolean result of a server certificate trust check.
 */
package net.jalnero.junos.pulse.android.util.servertrust;

public interface ICheckServerTrustResult {
    public void onServerTrustResult(boolean trusted);
}
