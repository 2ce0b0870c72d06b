package net.jalnero.junos.pulse.android.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.receiver.VpnDisconnectReceiver;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.vpn.VPNManager;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.VpnEngine;

/**
 * After sign-in (MainApplication from the manifest): VpnParams → VpnServiceConnection →
 * VpnServiceIcs with the engine stand-in; then the user's stop, or the gateway ending the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class TunnelStartTest {
    private JunosApplication app;
    private VpnServiceIcs svc;
    private VpnServiceConnection conn;
    private final List<String> states = new CopyOnWriteArrayList<>();

    @Before
    public void signedInWithProfile() {
        ShadowVpnBuilder.sConfig.clear();
        app = JunosApplication.getApplication();
        VpnProfile p = new VpnProfile();
        p.setName("Home");
        p.setUrl("https://home.example.com");
        p.setFlags(258);
        new VPNManager(app, null, app).createVpnProfile(p);
        app.getConnectionStatusManager().setSignIn();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { states.add(i.getStringExtra("STATE")); }
        }, new IntentFilter(VpnService.CONNECTION_STATE_CHANGE));
        svc = Robolectric.buildService(VpnServiceIcs.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnServiceIcs.class), svc.onBind(new Intent()));
        conn = new VpnServiceConnection(app);
    }

    private void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 100 && conn.getStateInt() != state; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the service polls the engine each second
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(state, conn.getStateInt());
    }

    private void startTunnel() throws InterruptedException {
        conn.startVpn(new VpnParams("home.example.com", "DSID=0a0b0c0d", "ab12", "Home", false, false,
                false, null, 0, false, false, false, false, "ua"));
        waitFor(VpnService.NCUI_STATUS_CONNECTED);
    }

    @Test
    public void tunnelComesUpWithSessionAddressAndStopsOnRequest() throws Exception {
        startTunnel();
        assertTrue(ShadowVpnBuilder.sConfig.toString(), ShadowVpnBuilder.sConfig.get(0).matches("addr 10\\.\\d+\\.\\d+\\.\\d+/32"));
        assertTrue(ShadowVpnBuilder.sConfig.toString(), ShadowVpnBuilder.sConfig.contains("route 0.0.0.0/0"));
        assertEquals(app.getString(R.string.vpn_action_connected), states.get(states.size() - 1));
        assertNotNull(shadowOf(svc).getLastForegroundNotification());

        conn.stopVpn();
        waitFor(VpnService.NCUI_STATUS_DISCONNECTED);
        assertEquals(app.getString(R.string.vpn_action_disconnected), states.get(states.size() - 1));
        assertTrue(app.getConnectionStatusManager().isSignedIn());
    }

    @Test
    public void tunnelComesUpWhenTheGatewayIsExemptFromTheSystemProxy() throws Exception {
        System.setProperty("http.proxyHost", "proxy.example.net");
        System.setProperty("http.nonProxyHosts", "*.example.com|localhost");
        try {
            startTunnel();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    public void legacyStartWithoutProfileNameBringsTheTunnelUp() throws Exception {
        IVpnInterface vpn = IVpnInterface.Stub.asInterface(svc.onBind(new Intent()));
        vpn.startVpn("home.example.com", "DSID=0a0b0c0d", "ab12");
        conn.onServiceConnected(null, vpn.asBinder());
        waitFor(VpnService.NCUI_STATUS_CONNECTED);
        conn.stopVpn();
        waitFor(VpnService.NCUI_STATUS_DISCONNECTED);
    }

    @Test
    public void gatewayEndingTheSessionSignsOut() throws Exception {
        app.registerReceiver(new VpnDisconnectReceiver(), new IntentFilter(VpnService.VPN_SESSION_DISCONNECTED));
        startTunnel();
        VpnEngine.current().endSession(5, null); // NC_SESSION_TERMINATED
        waitFor(VpnService.NCUI_STATUS_DISCONNECTED);
        assertFalse(app.getConnectionStatusManager().isSignedIn());
    }
}
