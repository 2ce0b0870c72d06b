// Stand-in for the LaunchDarkly Android client SDK's LDStatusListener (see LDClient).
package com.launchdarkly.sdk.android;

public interface LDStatusListener {
    void onConnectionModeChanged(ConnectionInformation connectionInformation);

    void onInternalFailure(LDFailure ldFailure);
}
