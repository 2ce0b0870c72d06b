package net.obralix.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.modules.vpn.OnDemandVPN;

/**
 * Receives net.obralix.modules.pzt.PZT_SIGN_IN_STATUS from the sign-in screen of the on-demand
 * profile. Status 2: the user cancelled the sign-in, so the on-demand VPN drops the connection it
 * asked for and goes back to monitoring.
 */
public class PZTSignInReceiver extends BroadcastReceiver {
    static final int SIGN_IN_CANCELLED = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, which, like every status but 2, is only logged.
        int status = intent.getIntExtra(JunosApplication.PZT_SIGN_IN_STATUS, 0);
        Log.d("PZTSignInReceiver", "PZT sign-in status " + status);
        // Only a cancel acts. Any other status leaves the on-demand VPN's request in place.
        if (status == SIGN_IN_CANCELLED) {
            OnDemandVPN.onSignInCancelled();
        }
    }
}
