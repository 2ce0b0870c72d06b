package net.obralix.modules.vpn;

import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;

/**
 * Adds fail-over connecting to the ordinary profile manager for Smart Connection Set profiles.
 */
public interface ISmartConnectionSetVpnProfileManager extends IVpnProfileManager {
    /**
     * Starts a VPN connection of the given profile using its fail-over URL.
     *
     * @param profile  The Smart Connection Set profile
     */
    void connectToFailOverUrl(SmartConnectionSetVpnProfile profile);
}
