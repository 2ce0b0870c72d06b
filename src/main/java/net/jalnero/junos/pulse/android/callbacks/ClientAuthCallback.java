package net.jalnero.junos.pulse.android.callbacks;

import java.net.HttpCookie;
import java.util.List;

/**
 * Reports the result of client authentication to the caller.
 */
public interface ClientAuthCallback {
    /**
     * This callback is called when the client authentication succeeds
     */
    void onClientAuthenticationSuccess(List<HttpCookie> cookie);

    /**
     * This callback is called when the client authentication fails
     */
    void onClientAuthenticationFailed(String errorMsg, String redirectUrl);
}
