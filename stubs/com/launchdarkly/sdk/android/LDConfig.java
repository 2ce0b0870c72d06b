// Stand-in for the LaunchDarkly Android client SDK's LDConfig (see LDClient): the mobile keys only.
package com.launchdarkly.sdk.android;

import java.util.HashMap;
import java.util.Map;

public class LDConfig {
    final String mobileKey;
    final Map<String, String> secondaryMobileKeys;

    private LDConfig(String mobileKey, Map<String, String> secondaryMobileKeys) {
        this.mobileKey = mobileKey;
        this.secondaryMobileKeys = secondaryMobileKeys;
    }

    public static class Builder {
        private String mobileKey;
        private final Map<String, String> secondary = new HashMap<>();

        public Builder mobileKey(String key) {
            this.mobileKey = key;
            return this;
        }

        public Builder secondaryMobileKeys(Map<String, String> keys) {
            secondary.clear();
            // Unlike the SDK, repeated keys or the primary key among them are not rejected here.
            secondary.putAll(keys);
            return this;
        }

        public LDConfig build() {
            if (mobileKey == null) throw new IllegalStateException("mobile key is required");
            return new LDConfig(mobileKey, new HashMap<>(secondary));
        }
    }
}
