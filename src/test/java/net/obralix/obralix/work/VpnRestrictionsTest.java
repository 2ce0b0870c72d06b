package net.obralix.obralix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.vpnprofile.VpnProfileService;
import net.obralix.obralix.vpnprofile.IVpnProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Managed configuration: the restrictions bundle creates, then deletes, the profile it names; an MDM app's XML
 * commands through the bound VpnProfileService do the same.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnRestrictionsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** New restrictions, announced by the system's broadcast; the app applies them on its worker thread. */
    private void apply(Bundle restrictions, String profile, boolean present) throws InterruptedException {
        // The bundle is stored before the broadcast, so the receiver reads the new restrictions.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE))
                .setApplicationRestrictions(app.getPackageName(), restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // This polls at most 100 times, 50 ms apart (about 5 s), idling the main looper each round
        // so work posted there runs. A timeout does not fail here; the assertions after the call
        // report it.
        for (int i = 0; i < 100 && JunosApplication.getApplication().isProfileAvailable(profile) != present; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void bundleCreatesThenDeletesProfile() throws Exception {
        Bundle b = new Bundle();
        b.putString("profile_name", "Branch");
        b.putString("url", "https://branch.example.com/sales");
        b.putString("username", "ann");
        b.putString("route_type", "0");
        apply(b, "Branch", true);
        JunosApplication ja = JunosApplication.getApplication();
        assertTrue(ja.isProfileAvailable("Branch"));
        VpnProfile p = null;
        for (VpnProfile x : ja.getProfiles()) if ("Branch".equals(x.getName())) p = x;
        // p stays null if no profile is named Branch, and this line then throws
        // NullPointerException instead of failing an assertion.
        assertEquals("https://branch.example.com/sales", p.getUrl());
        assertEquals("ann", p.getUsername());
        // This is the exact flags word the app derives from this bundle. Any change in how the
        // bundle's fields map to flags changes it.
        assertEquals(258, p.getFlags());

        // The same bundle with vpn_action set turns creation into deletion of the named profile.
        b.putString("vpn_action", "1");
        apply(b, "Branch", false);
        assertFalse(ja.isProfileAvailable("Branch"));
    }

    /** With no React screen started, each XML command through the bound service writes the profile and answers 1. */
    @Test
    public void boundServiceAddsUpdatesThenDeletesProfile() throws Exception {
        // onBind is called directly on a created service. The binder it returns is wrapped as the
        // AIDL interface with no ServiceConnection.
        IVpnProfile service = IVpnProfile.Stub.asInterface(
                Robolectric.buildService(VpnProfileService.class).create().get().onBind(new Intent()));
        // The first %s is the command name and the second is the URL path. Every command names the
        // same connection, Depot.
        String command = "<commands><command><commandName>%s</commandName><connectionName>Depot</connectionName>"
                + "<url>https://depot.example.com/%s</url></command></commands>";
        JunosApplication ja = JunosApplication.getApplication();
        assertEquals(1, service.doCommand(String.format(command, "addVPNConnection", "north")));
        assertEquals(1, service.doCommand(String.format(command, "updateVPNConnection", "south")));
        VpnProfile p = null;
        for (VpnProfile x : ja.getProfiles()) if ("Depot".equals(x.getName())) p = x;
        assertEquals("https://depot.example.com/south", p.getUrl());
        assertEquals(1, service.doCommand(String.format(command, "deleteVPNConnection", "south")));
        assertFalse(ja.isProfileAvailable("Depot"));
    }
}
