package net.obralix.modules.alwaysonvpn;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import net.jalnero.junos.pulse.android.sql.VpnProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Always-on through the always_on_vpn flag: the managed configuration names the always-on profile, whose
 * own trigger stays Manual (a class of its own: AlwaysOnVpnUtil, made once a process, keeps the first start's app).
 */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnFlagStartTest {
    @Test
    public void systemStartOfTheServiceSignsInToTheProfileTheFlagNames() {
        Bundle b = new Bundle();
        b.putString("profile_name", "Branch");
        b.putString("url", "https://branch.example.com");
        b.putBoolean("always_on_vpn", true);
        // The flag alone leads to the same sign-in, yet the created profile keeps the Manual
        // trigger, so always-on here is not read from the trigger.
        assertEquals(VpnProfile.Trigger.Manual, AlwaysOnStartTest.systemStartSignsInTo("Branch", b).getTrigger());
    }
}
