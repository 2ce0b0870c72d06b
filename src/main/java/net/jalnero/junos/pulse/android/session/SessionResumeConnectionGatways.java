/*
 * Sends one resume request per gateway and records each gateway's outcome in the application.
 * Instances share a static counter that each counted result bumps; when it reaches
 * JunosApplication.gatewayListCount it resets to 0, marking that every gateway has answered.
 * Requests flagged isFromXplatformResumeGateway bypass the counter and resume status, and only log
 * or remove the connection.
 */
package net.jalnero.junos.pulse.android.session;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;

public class SessionResumeConnectionGatways extends SessionConnection {

    private static final String TAG = "SessionResumeConnectionGatways";
    String gatewayUrl;
    /**
     * Shared across all instances; counts results received since the last completed round.
     */
    static int gatewayResumeCount=0;
    boolean isFromXplatformResumeGateway = false;

    public SessionResumeConnectionGatways(Session session, String path, String gatewayUrl,
            boolean isFromXplatformResumeGateway) {
        super(session, path);
        this.gatewayUrl = gatewayUrl;
        this.isFromXplatformResumeGateway = isFromXplatformResumeGateway;
    }

    /**
     * Counts one result and reports whether it completed the round. With three gateways, the third
     * call returns true and resets the count to 0 for the next round.
     */
    private synchronized boolean IsAllGatewayResumeResultDone(){
        gatewayResumeCount++;
         if(gatewayResumeCount == JunosApplication.gatewayListCount){
             Log.d(TAG,"gatewayResumeCount:"+ gatewayResumeCount);
             gatewayResumeCount = 0;
             return true;
        }
        else {
             Log.d(TAG,"gatewayResumeCount: increment"+ gatewayResumeCount);
             return false;
        }
     }

    //append default dana url with gateway url for sdp resume request
    public static String getResumeGateWayUrlForSDPVersion(String sGatewayUrl){
        String resumeGatewayUrl = sGatewayUrl;
        // The login path is appended directly to the gateway URL, and version 3 omits the
        // url_default segment.
        if(JunosApplication.getApplication().isSDPVersion3()) {
            resumeGatewayUrl = sGatewayUrl + "/dana-na/auth/sdp_mobile_login.cgi";
        }
        else {
            resumeGatewayUrl = sGatewayUrl + "/dana-na/auth/url_default/sdp_mobile_login.cgi";
        }
        return resumeGatewayUrl;
    }

    public synchronized int getResumeGatewayCount(){
        return this.gatewayResumeCount;
    }

    @Override
    protected void handleDownloadFailedResults(String failedDownloadPath, Exception e,
            SessionConnection connection) {
        Log.d(TAG,"handleDownloadRFailed with reason for gateway : "+
                  (((!TextUtils.isEmpty(gatewayUrl))?gatewayUrl:"") +"with error :"+e.getCause()));

        // Only failures whose path contains this instance's gateway URL are handled; any other
        // failure is ignored here.
        if (!TextUtils.isEmpty(failedDownloadPath) && !TextUtils.isEmpty(gatewayUrl) &&
                failedDownloadPath.contains(gatewayUrl)) {
            if(isFromXplatformResumeGateway ) {
                Log.d(TAG,"In isFromXplatformResumeGateway, setReassertionResumeStatus failed with reason: "+ e
                        +e.getCause());
                m_session.removeResumeConnection(connection);
            }
            else {
                // Handle reassertion failure for gateways
                JunosApplication.getApplication().setResumeStatus(gatewayUrl, false);
               // The gateway that completes the round goes through removeConnection, and every
               // earlier one through removeResumeConnection.
               if(IsAllGatewayResumeResultDone()){
                   //send it to webview for unlocking once all gateways finish
                    m_session.removeConnection(connection);
               }
               else {
                    m_session.removeResumeConnection(connection);
               }
            }
        }
    }

    @Override
    public void handleDownloadResults(int statusCode, byte[] content)
    {
        // A 404 fails the whole session, not just this gateway.
        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            m_session.connectionFailed(Session.kErrorDownload);
        } else {

            String response = new String(content);
            Log.d(TAG, "handleDownloadResults:"+"GatewayName :" + (((!TextUtils.isEmpty(gatewayUrl))?gatewayUrl:"") +
                               "Gateway Resume Response :" + response));

            // Only this exact body counts as success. Any other non-404 body is only logged,
            // neither counted toward the round nor recorded as a resume status.
            if(response.equals("Success: Succesflly fetched session")){
                if(isFromXplatformResumeGateway){
                    Log.d(TAG,"isFromXplatformResumeGateway, In setReassertionResumeStatus: Success");
                }
                    else {
                    IsAllGatewayResumeResultDone();
                    JunosApplication.getApplication().setResumeStatus(gatewayUrl, true);
                    }
                }
            }
        }
}
