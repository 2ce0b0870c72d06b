// Stand-in for the Samsung Knox SDK (not served by any registry): the context a Knox VPN provider
// hands to VpnService.prepare for a managed (Knox framework) profile. It is the app's context,
// bound to the profile the consent is asked for.
package com.samsung.android.knox.net.vpn.serviceprovider;

import android.content.Context;
import android.content.ContextWrapper;

public class GenericVpnContext extends ContextWrapper {
    private String profileName;
    private boolean managed;

    public GenericVpnContext(Context base) {
        super(base);
    }

    /** Binds this context to the Knox VPN profile (and whether the Knox framework manages it). */
    public void setProfile(String profileName, boolean managed) {
        this.profileName = profileName;
        this.managed = managed;
    }
}
