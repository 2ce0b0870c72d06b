/*
 * Adds a fail-over connect to VpnProfileManager: connectToFailOverUrl packs a start flag, the
 * profile's database id and a fail-over flag into a Bundle and passes it to the inherited
 * connect(profile, bundle).
 */
package net.obralix.modules.vpn;

import android.content.Context;
import android.os.Bundle;

import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;

public class SmartConnectionSetVpnProfileManager extends VpnProfileManager implements ISmartConnectionSetVpnProfileManager {

    public SmartConnectionSetVpnProfileManager(Context ctx) {
        super(ctx);
    }

    @Override
    public void connectToFailOverUrl(SmartConnectionSetVpnProfile profile) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("pulse_start_vpn", true);
        // profile must be non-null, since its database id is read here.
        bundle.putLong("profileId", profile.getDatabaseId());
        bundle.putBoolean("connect_fail_over_url", true);

        super.connect(profile, bundle);
    }
}
