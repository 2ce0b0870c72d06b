// Stand-in for the LaunchDarkly Android client SDK's ConnectionInformation (see LDClient).
package com.launchdarkly.sdk.android;

public interface ConnectionInformation {
    enum ConnectionMode {STREAMING, POLLING, OFFLINE, SET_OFFLINE, SHUTDOWN}

    ConnectionMode getConnectionMode();
}
