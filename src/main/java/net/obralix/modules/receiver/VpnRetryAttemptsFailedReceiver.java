package net.obralix.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpnservice.VpnService;

/**
 * Receives net.obralix.modules.receiver.SESSION_RETRY_FAILED from the VPN service once its
 * reconnect attempts for a profile are used up, and has the application end that session.
 */
public class VpnRetryAttemptsFailedReceiver extends BroadcastReceiver {
    private static final String TAG = "VpnRetryAttemptsFailedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is null when the broadcast has no profile-name extra, and it is passed on as is.
        String profileName = intent.getStringExtra(VpnService.VPN_PROFILE_NAME);
        Log.d(TAG, "reconnect attempts failed for profile " + profileName);
        JunosApplication.getApplication().onSessionReconnectAttemptsFailed(profileName);
    }
}
