package net.obralix.modules.alwaysonvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.util.Log;

/**
 * Receives net.obralix.modules.always_on_vpn.START_APP, which the VPN service sends when the
 * system starts it for the always-on VPN, and starts the always-on connection.
 */
public class AlwaysOnVpnReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action that reaches this receiver starts the connection. The action is only
        // logged, never checked.
        Log.d("AlwaysOnVpnReceiver", "always-on VPN start: " + intent.getAction());
        AlwaysOnVpnProfileState.getInstance().connect();
    }
}
