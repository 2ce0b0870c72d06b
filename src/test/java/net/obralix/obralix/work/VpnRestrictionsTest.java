package net.obralix.obralix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Managed configuration: the restrictions bundle creates, then deletes, the profile it names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TunnelTestApp.class)
public class VpnRestrictionsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private boolean apply(Bundle restrictions) {
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE))
                .setApplicationRestrictions(app.getPackageName(), restrictions);
        return new VpnRestrictions(app).applyVpnRestrictions();
    }

    @Test
    public void bundleCreatesThenDeletesProfile() {
        Bundle b = new Bundle();
        b.putString("profile_name", "Branch");
        b.putString("url", "https://branch.example.com/sales");
        b.putString("username", "ann");
        b.putString("route_type", "0");
        apply(b);
        JunosApplication ja = JunosApplication.getApplication();
        assertTrue(ja.isProfileAvailable("Branch"));
        VpnProfile p = null;
        for (VpnProfile x : ja.getProfiles()) if ("Branch".equals(x.getName())) p = x;
        assertEquals("https://branch.example.com/sales", p.getUrl());
        assertEquals("ann", p.getUsername());
        assertEquals(258, p.getFlags());

        b.putString("vpn_action", "1");
        apply(b);
        assertFalse(ja.isProfileAvailable("Branch"));
    }
}
