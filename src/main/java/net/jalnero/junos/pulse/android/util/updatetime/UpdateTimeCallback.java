/*
 * Receives session time text and a session-expired notice with its profile id.
 */
package net.jalnero.junos.pulse.android.util.updatetime;

public interface UpdateTimeCallback {
    public void onUpdateTime(String timeText);
    public void onSessionExpired(long profileId);
}
