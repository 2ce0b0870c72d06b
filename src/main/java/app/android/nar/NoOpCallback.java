package app.android.nar;

import app.tnc.SessionListener;

/* SessionListener that ignores all calls.
 * Returned from AndroidPlatform getSession() method.
 */
public final class NoOpCallback implements SessionListener {
    /**
     * Does nothing, so configuration events are dropped.
     */
    @Override
    public void onConfigured(String sessionID, String url, String locale) {}	
}
