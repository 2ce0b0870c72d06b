// Stand-in for the device's /proc/<pid>/cmdline, which the host's JVM does not have for the app:
// on a device the app's main process is named after its application info's process name.
package net.jalnero.junos.pulse.android.util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SystemUtils.class)
public class ShadowSystemUtils {
    /**
     * Replaces the static method, so every caller under Robolectric gets the application's process
     * name.
     */
    @Implementation
    protected static String getProcName() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().processName;
    }
}
