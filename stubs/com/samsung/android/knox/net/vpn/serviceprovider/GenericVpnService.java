// Stand-in for the Samsung Knox SDK (not served by any registry): the base class of a Knox generic
// VPN provider service. Here it runs on Android's own VpnService: the tunnel interface is built
// with Android's VpnService.Builder, and consent is Android's VpnService.prepare.
package com.samsung.android.knox.net.vpn.serviceprovider;

import android.content.Context;
import android.content.Intent;

public abstract class GenericVpnService extends android.net.VpnService {
    private static String sActiveProfile;

    /**
     * Asks for the VPN consent of a Knox profile before a start (start == true: returns the consent
     * intent, or null when consent is already given); a stop releases the profile and returns null.
     */
    public static Intent prepare(Context context, String profileName, boolean systemWide, boolean start) {
        if (!start) {
            if (profileName != null && profileName.equals(sActiveProfile)) {
                sActiveProfile = null;
            }
            return null;
        }
        sActiveProfile = profileName;
        return android.net.VpnService.prepare(context);
    }

    /** The tunnel builder of the Knox profile: Android's VpnService.Builder of this service. */
    public class Builder extends android.net.VpnService.Builder {
    }
}
