/*
 * Drives recovery of a list of gateways. Each gateway URI gets mHandler registered with
 * SettingsUtil, and a job with ID 110 that runs NetworkTaskService is scheduled with the recovery
 * flag set. Each status message counts toward the current round, and gateways whose stored state
 * is "true" are forwarded to the caller's handler and dropped from the pending map. When a round's
 * count reaches its starting size and gateways remain, the next job waits longer as attempts grow.
 * startGatewaysRecoveryTask must come first, since it sets the handler that mHandler forwards to.
 */
package net.jalnero.junos.pulse.android.network.schedulers;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;

public class SDPGatewayRetryTaskHelper {

    private static String GATEWAY_NAME_KEY = "gateway_name";
    /**
     * Boolean extras key, set to true in every job this class schedules.
     */
    static String GATEWAY_RECOVERY_TASK = "gw_recovery_task";
    static final String SDP_GATEWAY_RESUME_RECEIVER = "net.obralix.modules.receiver.SdpGatewayRetryReceiver";
    static final String SDP_GATEWAY_RESUME_SESSION_RETRY = "net.obralix.modules.receiver.GATEWAY_SESSION_RETRY";

    public static final String SDP_GATEWAY_LIST = "gateway_list";
    //-- message sent when a gateway status changes --//
    private static final int GW_STATUS_UPDATED = 10;
    //-- job id of scheduled retry task --//
    private static final int JOB_ID = 110;


    //-- interval to retry connect to gateways --/
    private static final long MIN_REFRESH_INTERVAL = 30 * 1000;

    //-- max interval to retry with exponential back-off--/
    private static final long MAX_REFRESH_INTERVAL = 30 * 60 * 1000;

    /**
     * Set by startGatewaysRecoveryTask; receives GW_STATUS_UPDATED messages whose obj is the URI
     * of a gateway found connected.
     */
    private Handler mHandlerCallback;

    /**
     * Pending gateways keyed by URI; duplicate URIs in the input collapse to one entry, and an
     * entry leaves only when its gateway reports connected.
     */
    private HashMap<String, SDPGatewayProfile > mGatewayNameIDMap = new HashMap<>();
    /**
     * mGWListSize is set at start and to the remaining gateway count after each successful schedule;
     * mGWUpdateCount counts updates in the current round and resets after each successful schedule.
     */
    private int mRecoverAttempt = 0, mGWUpdateCount = 0 ,mGWListSize = 0;


// Forwards connected gateways to the caller and reschedules recovery once every gateway has reported.
private Handler mHandler = new Handler(){
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void handleMessage(Message msg){
        super.handleMessage(msg);
        Log.d("received callback callback:, msg.what =+ "+msg.what);
        if(msg.what == GW_STATUS_UPDATED){
            String updatedGW = (String)msg.obj;
            // Every message counts toward the round, including repeats from one gateway and
            // reports that are not connected.
            mGWUpdateCount++;
            SDPGatewayProfile gw = mGatewayNameIDMap.get(updatedGW);
            // Only the exact stored string "true" counts as connected.
            boolean isGwConnected = "true".equals(SettingsUtil.getStringValueForKey(updatedGW));
            if(isGwConnected) {
                // A fresh Message is sent because msg is recycled after dispatch. The SettingsUtil
                // callback is removed first, so later updates from this gateway no longer count.
                Message tempMsg = Message.obtain();
                tempMsg.what =  GW_STATUS_UPDATED;
                tempMsg.obj = updatedGW;
                SettingsUtil.removeCallback(updatedGW, mHandler);
                mHandlerCallback.sendMessage(tempMsg);
                mGatewayNameIDMap.remove(updatedGW);
            }

            // A round ends when the update count equals the number of gateways pending at the
            // start of the round.
            if(mGWUpdateCount == mGWListSize){
                if(mGatewayNameIDMap.size() > 0) {
                    long interval = MIN_REFRESH_INTERVAL;
                    // mRecoverAttempt counts successful schedules, the first one included, so
                    // rounds ending at attempts 1 to 3 wait 30 s. Attempt 4 waits 60000 × 16 = 960
                    // 000 ms, and attempt 5 gives 1 920 000 ms, capped at 1 800 000 ms (30 min).
                    if(mRecoverAttempt > 3){
                        // The int cast saturates at Integer.MAX_VALUE and the product is computed
                        // as long, so very large attempt counts still land on the cap.
                        interval = 60000L * ((int) Math.pow(2, mRecoverAttempt) ); // exponential backoff
                        interval = Math.min(interval, MAX_REFRESH_INTERVAL );
                    }
                    scheduleGatewayRecoverTask(interval);
                }
            }
        }
    }
};

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private void scheduleGatewayRecoverTask(long intervalMS){
        Log.d("Stealth Mode: BuildVersion >= Lollipop!");
        ComponentName serviceName = new ComponentName(JunosApplication.getApplication(),
                NetworkTaskService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(GATEWAY_RECOVERY_TASK, true);
        scheduleNetworkTaskService(extras, serviceName, intervalMS);
    }

    /**
     * The handler registered with SettingsUtil; messages to it need what set to GW_STATUS_UPDATED
     * and the gateway URI string in obj. Being built with no arguments, it binds to the Looper of
     * the thread that constructs this helper.
     */
    public Handler getHandler() {
        return mHandler;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private void performGWRecoveryTask(List<SDPGatewayProfile> gwList){
        // This list size is replaced by the map size once the first schedule succeeds; the map is
        // not cleared, so gateways from an earlier start stay pending.
        mGWListSize = gwList.size();
        for(int i =0; i<gwList.size(); i++){
            String gatewayName = gwList.get(i).getGatewayUri();
            mGatewayNameIDMap.put(gatewayName,gwList.get(i));
            SettingsUtil.addCallback(gatewayName, mHandler);
        }

        scheduleGatewayRecoverTask(MIN_REFRESH_INTERVAL);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void startGatewaysRecoveryTask(List<SDPGatewayProfile> gwList, Handler handler){
        mHandlerCallback = handler;
        performGWRecoveryTask(gwList);
    }

    /**
     * Cancels only job 110; SettingsUtil callbacks and pending gateways stay, so a later status
     * update can still end a round and schedule again.
     */
    public void cancelAllJob(){
        Log.d("Stealth Mode: Job Cancelling.");
        cancel();
    }

    private void cancel(){
        Log.d("Stealth Mode: Job Cancel.");
        JobScheduler jobScheduler =
                (JobScheduler) JunosApplication.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(jobScheduler!= null) {
            jobScheduler.cancel(JOB_ID);
        }
    }

    private void scheduleNetworkTaskService(PersistableBundle extras, ComponentName serviceName, long intervalMS) {
        Log.d("Stealth Mode: BuildVersion >= Lollipop!");
        extras.getString(GATEWAY_NAME_KEY);
        scheduleJob(extras, serviceName, intervalMS);
    }

    /**
     * The job may run no sooner than intervalMS and must run by intervalMS + 10 s, so 30 000 gives
     * a window of 30 to 40 s. Returns null if setRequiredNetwork cannot be found or invoked.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private JobInfo.Builder getJobBuilder(Context context, PersistableBundle extras, ComponentName serviceName, long intervalMS) {

        ComponentName scheduleService = serviceName;
        if(scheduleService == null){
            scheduleService = new ComponentName(context, NetworkTaskService.class);
        }
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID, scheduleService)
                .setExtras(extras);
        jobInfoBuilder.setMinimumLatency(intervalMS);
        jobInfoBuilder.setOverrideDeadline(intervalMS+10000);

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build();

        Method setRequiredNetworkMethod;
        try {
            setRequiredNetworkMethod = JobInfo.Builder.class.getMethod("setRequiredNetwork", NetworkRequest.class);
            jobInfoBuilder = (JobInfo.Builder) setRequiredNetworkMethod.invoke(jobInfoBuilder, request);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            jobInfoBuilder = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            jobInfoBuilder = null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            jobInfoBuilder = null;
        }

        return jobInfoBuilder;
    }

    /**
     * On P and above the reflection builder is tried first. When it is null, which is always the
     * case below P, the fallback requires NETWORK_TYPE_ANY and sets the deadline equal to the
     * minimum latency, so the job runs at about intervalMS.
     */
    private void scheduleJob(PersistableBundle extras, ComponentName serviceName, long intervalMS) {
        // Stays 0, which is RESULT_FAILURE, when no JobScheduler is returned.
        int result = 0;
        JobInfo.Builder jobInfoBuilder = null;
        JobScheduler jobScheduler = null;
        Context context = JunosApplication.getApplication();
        jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            jobInfoBuilder = getJobBuilder(context, extras, serviceName, intervalMS);

            if (jobInfoBuilder != null && jobScheduler != null) {
                result = jobScheduler.schedule(jobInfoBuilder.build());
            }
        }

        if (jobInfoBuilder == null) {
            if(serviceName == null){
                serviceName = new ComponentName(context, NetworkTaskService.class);
            }
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName)
                    .setExtras(extras)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setMinimumLatency(intervalMS);
            builder.setOverrideDeadline(intervalMS);

            if(jobScheduler != null) {
                result = jobScheduler.schedule(builder.build());
            }
        }

        // Success starts a new round: the attempt count rises, the update count resets and the
        // round size becomes the number of gateways still pending. On failure all three keep their
        // values.
        if(result == JobScheduler.RESULT_SUCCESS) {
            mRecoverAttempt++;
            mGWUpdateCount = 0;
            mGWListSize = mGatewayNameIDMap.size();
            Log.d("Stealth Mode: Job Scheduled.");
        } else {
            Log.d("Stealth Mode: Job Schedule failed.");
        }
    }

}
