package platform.compat.check;

import android.os.Build;

/** Whether the platform has the always-on VPN of a managed configuration (Android 7.0 and later). */
public final class PlatformCheck {
    private PlatformCheck() {
    }

    public static boolean isSupported() {
        // VERSION_CODES.N is API level 24, so this is false on API 23 and below.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
