package net.jalnero.junos.pulse.android.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService;

import android.content.Intent;

import net.jalnero.junos.pulse.android.JunosApplication;

import net.obralix.obralix.work.TunnelTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/** The third-party VPN API as the Knox framework (system uid) and a stranger app call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TunnelTestApp.class)
public class KnoxVpnApiTest {
    /**
     * The profile the framework hands over; the assertions below rely on its profileName "Lab" and
     * its host, so change them together.
     */
    private static final String JSON = "{\"KNOX_VPN_PARAMETERS\":{\"profile_attribute\":{"
            + "\"profileName\":\"Lab\",\"host\":\"lab.example.com\",\"vpn_route_type\":0,"
            + "\"vpn_type\":\"ssl\",\"isUserAuthEnabled\":true},\"ssl\":{\"basic\":{\"username\":\"kim\"}}}}";

    /**
     * A new service for each test; onBind must return the Knox binder, or the cast fails.
     */
    private IKnoxVpnService bind() {
        VpnSamsungKnoxService svc = Robolectric.buildService(VpnSamsungKnoxService.class).create().get();
        return (IKnoxVpnService) svc.onBind(new Intent());
    }

    @Test
    public void frameworkCreatesReadsRemoves() throws Exception {
        IKnoxVpnService api = bind();
        // 1000 is Android's system uid, the framework's caller; it is set before the first call,
        // since the calls judge the caller by it.
        ShadowBinder.setCallingUid(1000);
        assertEquals(0, api.createConnection(JSON));
        assertTrue(JunosApplication.getApplication().isProfileAvailable("Lab"));
        assertEquals(1, api.getAllConnections().size());
        assertTrue(api.getConnection("Lab").contains("lab.example.com"));
        // 0 means removed, and the profile must then be gone from the app too.
        assertEquals(0, api.removeConnection("Lab"));
        assertEquals(false, JunosApplication.getApplication().isProfileAvailable("Lab"));
    }

    @Test
    public void strangerIsRefused() throws Exception {
        IKnoxVpnService api = bind();
        ShadowBinder.setCallingUid(12345);
        // A refused create returns 1 and stores nothing; a refused read gives null, not an empty
        // list.
        assertEquals(1, api.createConnection(JSON));
        assertNull(api.getAllConnections());
        assertEquals(false, JunosApplication.getApplication().isProfileAvailable("Lab"));
    }
}
