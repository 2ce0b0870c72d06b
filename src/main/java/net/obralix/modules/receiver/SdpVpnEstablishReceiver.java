package net.obralix.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;

/**
 * Receives the SDP tunnel establish status from the VPN service and its connection
 * (net.obralix.modules.receiver.SDP_VPN_ESTABLISH, extra SDP_VPN_ESTABLISH_STATUS: 1 establishing,
 * 2 established, 3 establish timed out, 4 disconnected, 5 revoked) and keeps it as the VPN state
 * that the screens poll (IAndroidWrapper.getVpnState).
 */
public class SdpVpnEstablishReceiver extends BroadcastReceiver {
    private static final String TAG = "SdpVpnEstablishReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which is outside 1 to 5 and is still stored as the state.
        int status = intent.getIntExtra(JunosApplication.SDP_VPN_ESTABLISH_STATUS, 0);
        Log.d(TAG, "SDP VPN establish status = " + status);
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        // When no proxy is returned, the status is dropped and the polled state keeps its last
        // value.
        if (androidWrapper != null) {
            androidWrapper.setVpnState(status);
        }
    }
}
