package net.jalnero.junos.pulse.android.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.vpnservice.VpnService;

import net.obralix.obralix.work.TunnelTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A disconnect reason broadcast as the tunnel service sends it, to the receiver the app registers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TunnelTestApp.class)
public class VpnDisconnectReceiverTest {
    private void disconnect(JunosApplication app, int reasonId) {
        Intent i = new Intent(VpnService.VPN_SESSION_DISCONNECTED);
        i.putExtra(VpnService.VPN_DISCONNECT_REASON_TEXT,
                app.getResources().getStringArray(R.array.vpn_disconnect_reasons)[reasonId]);
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void terminatedSessionSignsOutAndUnknownReasonDoesNot() {
        JunosApplication app = JunosApplication.getApplication();
        app.registerReceiver(new VpnDisconnectReceiver(), new IntentFilter(VpnService.VPN_SESSION_DISCONNECTED));
        app.getConnectionStatusManager().setSignIn();
        disconnect(app, 0); // NC_NO_ERROR: nothing to do
        assertTrue(app.getConnectionStatusManager().isSignedIn());
        disconnect(app, 5); // NC_SESSION_TERMINATED
        assertFalse(app.getConnectionStatusManager().isSignedIn());
    }
}
