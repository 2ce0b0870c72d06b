// Stand-in for the LaunchDarkly Android client SDK's LDAllFlagsListener (see LDClient).
package com.launchdarkly.sdk.android;

import java.util.List;

public interface LDAllFlagsListener {
    void onChange(List<String> flagKeys);
}
