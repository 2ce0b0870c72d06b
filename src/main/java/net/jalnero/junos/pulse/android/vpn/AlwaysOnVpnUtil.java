/*
 * Lazily created single instance that wraps the always-on VPN restrictions built from the
 * application object. It exposes their profile name and a check that also applies the VPN
 * restrictions.
 */
package net.jalnero.junos.pulse.android.vpn;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.obralix.work.AlwaysOnVpnRestrictions;

public class AlwaysOnVpnUtil {

    private static AlwaysOnVpnUtil sAlwaysOnVpnInstance;
    private AlwaysOnVpnRestrictions mAlwaysOnVpnRestrictions;

    private AlwaysOnVpnUtil() {
        init();
    }

    public static AlwaysOnVpnUtil getInstance() {
        if (sAlwaysOnVpnInstance == null) {
            sAlwaysOnVpnInstance = new AlwaysOnVpnUtil();
        }
        return sAlwaysOnVpnInstance;
    }


    private void init() {
        mAlwaysOnVpnRestrictions = new AlwaysOnVpnRestrictions(JunosApplication.getApplication());
    }

    public String getProfileName() {
        return mAlwaysOnVpnRestrictions.getProfileName();
    }

    public boolean isAlwaysOnVpn(){
        // Each call that finds always-on restrictions active also applies the VPN restrictions, so
        // this check is not free of side effects.
        if(mAlwaysOnVpnRestrictions.applyAlwaysOnRestrictions()){
            mAlwaysOnVpnRestrictions.applyVpnRestrictions();
            return true;
        }
        return false;
    }
}
