/*
 * Runnable that resumes a session against a gateway named in the intent once the network allows
 * it. run() resolves the gateway name to a URI and, unless the intent's platform-resume flag is
 * false, adds a resume connection to the session and starts its download. The context, intent and
 * session are fixed at construction and read only when run() executes.
 */
package net.obralix.modules.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionResumeConnectionGatways;
import net.jalnero.junos.pulse.android.util.Log;

public class SdpGatewayRetryTask implements Runnable {

    private static final String TAG = "SdpGatewayRetryTask";
    private final Context context;
    private final Intent intent;
    private Session currentSession;
    boolean isFromXResumeGateway;

    /**
     * Only stores its inputs; nothing is read from the intent until run().
     */
    protected SdpGatewayRetryTask(Context context, Intent intent, Session session) {
        this.context = context;
        this.intent = intent;
        this.currentSession = session;
    }

    /**
     * Only logs, noting when the intent is null; it does not call run().
     */
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "SdpGatewayRetryTask onReceive called");
        if (intent == null) {
            Log.d(TAG, "intent null...");
        }
    }

    /**
     *  will be used to received the X platfrom gateway details during Gateway resume
       Network changed during active connection
     **/
    @Override
    public void run() {
        ConnectivityManager connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connection.getActiveNetworkInfo();
        String gatewayUri = null;
        // A null active network skips this check and the resume goes ahead; only a known but
        // disconnected network stops the task.
        if (networkInfo != null) {
            if (!networkInfo.isConnected()) {
                Log.d(TAG, "No network ...avoiding resume ");
                return;
            }
        }
        // Collects action, name and URI so they are logged together, and only if the resume step
        // finishes without throwing.
        StringBuilder gatewayLog = new StringBuilder();
        try {
            gatewayLog.append("Action: " + intent.getAction() + "\n");
            String gatewayname = intent
                    .getStringExtra("net.obralix.obralix.SDP_GATEWAY_RESUME_NAME");
            gatewayLog.append("\n gatewayname: " + gatewayname + "\n");
            gatewayUri = SessionResumeConnectionGatways.getResumeGateWayUrlForSDPVersion(gatewayname);
            gatewayLog.append("\n gatewayUri: " + gatewayUri + "\n");
            ArrayList<String> gatewayList = (ArrayList<String>) intent
                    .getExtras().getSerializable("gateway_list");
            // Defaults to true, so an intent without this extra still triggers the resume.
            isFromXResumeGateway = intent.getBooleanExtra("GATEWAY_RESUME_FROM_XPLATFORM", true);
            if(isFromXResumeGateway){
                currentSession.addConnection(new SessionResumeConnectionGatways(currentSession, gatewayUri, gatewayname, isFromXResumeGateway));
                currentSession.download();
            }
            Log.d(TAG, gatewayLog.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
