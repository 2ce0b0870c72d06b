package net.jalnero.junos.pulse.android.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.vpn.VPNManager;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;

import net.obralix.obralix.work.TunnelTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** After sign-in: VpnParams → VpnServiceConnection → VpnServiceIcs with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TunnelTestApp.class, shadows = ShadowVpnBuilder.class)
public class TunnelStartTest {
    @Test
    public void signedInSessionBringsTunnelUp() throws Exception {
        JunosApplication app = JunosApplication.getApplication();
        VpnProfile p = new VpnProfile();
        p.setName("Home");
        p.setUrl("https://home.example.com");
        p.setFlags(258);
        new VPNManager(app, null, app).createVpnProfile(p);
        app.getConnectionStatusManager().setSignIn();
        app.getSharedPreferences("Connection", Context.MODE_PRIVATE).edit()
                .putBoolean("ConnectionStatus", true).commit();

        List<String> states = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { states.add(i.getStringExtra("STATE")); }
        }, new IntentFilter(VpnService.CONNECTION_STATE_CHANGE));

        VpnServiceIcs svc = Robolectric.buildService(VpnServiceIcs.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnServiceIcs.class), svc.onBind(new Intent()));
        VpnServiceConnection conn = new VpnServiceConnection(app);
        conn.startVpn(new VpnParams("home.example.com", "DSID=0a0b0c0d", "ab12", "Home", false, false,
                false, null, 0, false, false, false, false, "ua"));
        for (int i = 0; i < 100 && conn.getStateInt() != VpnService.NCUI_STATUS_CONNECTED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnService.NCUI_STATUS_CONNECTED, conn.getStateInt());
        assertTrue(ShadowVpnBuilder.sConfig.toString(), ShadowVpnBuilder.sConfig.get(0).startsWith("addr 10."));
        assertTrue(states.toString(), states.contains(app.getString(net.jalnero.junos.pulse.android.R.string.vpn_action_connected)));
    }
}
