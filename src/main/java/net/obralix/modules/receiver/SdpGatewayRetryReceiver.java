package net.obralix.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionResumeConnectionGatways;
import net.jalnero.junos.pulse.android.util.Log;

/**
 * Receives net.obralix.modules.receiver.GATEWAY_SESSION_RETRY and resumes the current session on
 * SDP gateways. From the tunnel (GATEWAY_RESUME_FROM_XPLATFORM true, one gateway named in
 * SDP_GATEWAY_RESUME_NAME) the work is SdpGatewayRetryTask's. From the gateway recovery job
 * (false, the unreachable gateways in "gateway_list") each listed gateway gets a resume request;
 * its result is stored with JunosApplication.setResumeStatus, which the recovery scheduler
 * watches.
 */
public class SdpGatewayRetryReceiver extends BroadcastReceiver {
    private static final String TAG = "SdpGatewayRetryReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both paths need the current session. Without one, nothing is resumed and no resume
        // status is stored here.
        Session session = JunosApplication.getApplication().getSession();
        if (session == null) {
            Log.d(TAG, "no current session, gateway retry skipped");
            return;
        }
        // A missing extra counts as true, so a broadcast without it takes the tunnel path.
        if (intent.getBooleanExtra("GATEWAY_RESUME_FROM_XPLATFORM", true)) {
            // onReceive runs on the main thread and must return quickly, so the tunnel's resume
            // work runs on its own thread.
            new Thread(new SdpGatewayRetryTask(context, intent, session)).start();
            return;
        }
        // getExtras() is null when the intent has no extras, and a missing "gateway_list" key also
        // gives null.
        @SuppressWarnings("unchecked")
        List<String> gatewayList = intent.getExtras() == null ? null
                : (List<String>) intent.getExtras().getSerializable("gateway_list");
        if (gatewayList == null || gatewayList.isEmpty()) {
            Log.d(TAG, "no unreachable gateways to retry");
            return;
        }
        for (String gatewayUrl : gatewayList) {
            Log.d(TAG, "retrying gateway " + gatewayUrl);
            session.addConnection(new SessionResumeConnectionGatways(session,
                    SessionResumeConnectionGatways.getResumeGateWayUrlForSDPVersion(gatewayUrl), gatewayUrl, false));
        }
        // download runs once, after every listed gateway's connection has been added.
        session.download();
    }
}
