/*
 * Polls a set of unreachable gateways until each reports recovery, using a JobScheduler job with
 * id 110 that wakes NetworkTaskService. startRecovery stores the caller's handler, records each
 * profile by gateway URI, registers callbackHandler with SettingsUtil for that URI and schedules
 * the first run 30 seconds out. Each callback for a gateway counts as a response, and when the
 * stored setting for that gateway reads "true" the caller is sent what 10 and the gateway is
 * dropped. Once every remaining gateway has answered, another run is scheduled with a growing
 * delay, and cancelRecovery removes the pending job.
 */
package net.jalnero.junos.pulse.android.network.schedulers;

import android.annotation.TargetApi;
import android.app.Application;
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

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;

public class GatewayRecoveryScheduler {

    /**
     * Package-visible so NetworkTaskService can read it; a true value under this key in the job
     * extras sends the job down the gateway retry path instead of the VPN profile path.
     */
    static String gwRecoveryTaskKey = "gw_recovery_task";

    private static String gatewayNameKey = "gateway_name";

    /**
     * Caller's handler, which receives a what 10 message carrying the gateway key for each gateway
     * that recovers.
     */
    private Handler handler;

    /**
     * Gateways still awaiting recovery, keyed by gateway URI; the same string arrives as msg.obj
     * in callbacks, and an empty map stops further rescheduling.
     */
    private HashMap<String, SDPGatewayProfile> gatewayProfiles
            = new HashMap<String, SDPGatewayProfile>();

    /**
     * Counts successful schedules; it is 1 after the first 30 second run is scheduled and switches
     * on the backoff once it exceeds 3.
     */
    private int retryCount = 0;

    /**
     * Callbacks received since the last successful schedule, reset to 0 there and compared with
     * expectedCount to tell when a round of answers is complete.
     */
    private int responseCount = 0;

    /**
     * Set from the list size and lowered by one as each gateway recovers.
     */
    private int expectedCount = 0;

    /**
     * Uses the same id 110 that every job built here carries, so it removes whichever retry is
     * pending.
     */
    private void cancelJob() {
        Log.d("Stealth Mode: Job Cancel.");
        JobScheduler scheduler = (JobScheduler) JunosApplication.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null)
            scheduler.cancel(110);
    }

    /**
     * Builds fresh extras holding only the recovery flag, so the job started in NetworkTaskService
     * takes the gateway retry branch.
     */
    private void scheduleRetry(long time) {

        Log.d("Stealth Mode: BuildVersion >= Lollipop!");

        ComponentName networkTaskService = new ComponentName(JunosApplication.getApplication(), NetworkTaskService.class);

        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(gwRecoveryTaskKey, true);

        scheduleRetryJob(extras, networkTaskService, time);

    }

    private void scheduleRetryJob(PersistableBundle extras, ComponentName component, long time) {

        Log.d("Stealth Mode: BuildVersion >= Lollipop!");

        String key = extras.getString(gatewayNameKey);

        scheduleJob(extras, component, time);
    }

    private void registerGateways(List<SDPGatewayProfile> gateways) {
        // expectedCount is overwritten, not added to, so a second call resets it to the new list
        // size while entries from earlier calls stay in gatewayProfiles; a URI repeated in the
        // list replaces its map entry but still counts twice here.
        expectedCount = gateways.size();
        for (int i = 0; i < gateways.size(); i++) {
            String key = gateways.get(i).getGatewayUri();

            // add it to the registered list
            gatewayProfiles.put(key, gateways.get(i));

            // add callback for gateway status change to the settings util
            SettingsUtil.addCallback(key, callbackHandler);
        }

        // The first check waits at least 30 seconds; later delays are chosen in the callback
        // handler.
        scheduleRetry(30 * 1000);
    }

    /**
     * The handler must be stored before registerGateways runs, because callbacks use it to report
     * recovered gateways.
     */
    public void startRecovery(List<SDPGatewayProfile> gateways, Handler handler) {
        this.handler = handler;
        registerGateways(gateways);
    }

    public void cancelRecovery() {
        Log.d("Stealth Mode: Job Cancelling.");
        cancelJob();
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs this scheduler and SettingsUtil callbacks are handled there.
     */
    private Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("received callback callback:, msg.what =+ "+ msg.what);
            if (msg.what == 10) {
                String gatewayFqdn = (String)msg.obj;
                // Every callback counts as a response, whether or not the gateway recovered.
                responseCount++;
                SDPGatewayProfile gatewayProfile =  gatewayProfiles.get(gatewayFqdn);
                String value = SettingsUtil.getStringValueForKey(gatewayFqdn);
                // A recovered gateway is unregistered and removed, and both counters drop by one
                // so it no longer takes part in the round comparison.
                if ("true".equals(value)) {
                    Message m = Message.obtain();
                    m.what = 10;
                    m.obj = gatewayFqdn;
                    SettingsUtil.removeCallback(gatewayFqdn, callbackHandler);
                    handler.sendMessage(m);
                    gatewayProfiles.remove(gatewayFqdn);
                    expectedCount--;
                    responseCount--;
                }
                // Example: three gateways give expectedCount 3; one recovers (responses 1 then 0,
                // expected 2), two more fail (responses 2), 2 equals 2 with two gateways left, so
                // a retry is scheduled.
                if (responseCount == expectedCount && gatewayProfiles.size() > 0) {
                    long delay = 30000L;
                    // Retries 1 to 3 wait 30 seconds; a retry count of 4 gives 2^4 × 60000 =
                    // 960000 ms, and 5 gives 1920000 ms, which is capped to 1800000 ms.
                    if (retryCount > 3) {
                        // exponential backoff, capped at 30 minutes
                        delay = Math.min((int)Math.pow(2, retryCount) * 60000L,
                                1800000L);
                    }
                    scheduleRetry(delay);
                }
            }
        }
    };

    /**
     * Returns null when setRequiredNetwork cannot be found or invoked by reflection, which makes
     * scheduleJob fall back to a plain network-type builder. The job may start after delay, must
     * run by delay plus 10 seconds, and needs a network with internet access that is not
     * restricted.
     */
    @TargetApi(28)
    private JobInfo.Builder buildJobInfo(Context context, PersistableBundle extras,
                                                ComponentName jobService, long  delay) {
        JobInfo.Builder jobInfo;

        if (jobService == null) {
            jobService = new ComponentName(context, NetworkTaskService.class);
        }

        jobInfo =  new JobInfo.Builder(110, jobService)
                .setExtras(extras);

        jobInfo.setMinimumLatency(delay);
        jobInfo.setOverrideDeadline(delay + (10 * 1000));

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build();

        try {
            jobInfo = (JobInfo.Builder) JobInfo.Builder.class.getMethod("setRequiredNetwork", NetworkRequest.class).
                    invoke(jobInfo, networkRequest);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            jobInfo = null;
        }

        return jobInfo;
    }

    /**
     * On API 28 and above it tries the NetworkRequest builder first; on older releases, or when
     * that builder is null, it uses NETWORK_TYPE_ANY with the deadline equal to the delay. Only
     * RESULT_SUCCESS advances retryCount and starts a new round of responses.
     */
    private void scheduleJob(PersistableBundle extras, ComponentName jobService, long delay) {

        int result = JobScheduler.RESULT_FAILURE;

        Application app = JunosApplication.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo.Builder jobInfo = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            jobInfo = buildJobInfo(app, extras, jobService, delay);
            if (scheduler != null && jobInfo != null) {
                result = scheduler.schedule(jobInfo.build());
            }
        }

        if (jobInfo == null){
            if (jobService == null) {
                jobService = new ComponentName(app, NetworkTaskService.class);
            }
            jobInfo =  new JobInfo.Builder(110, jobService)
                    .setExtras(extras).setRequiredNetworkType
                            (JobInfo.NETWORK_TYPE_ANY);

            jobInfo.setMinimumLatency(delay).setOverrideDeadline(delay);
            if (scheduler != null)
                result = scheduler.schedule(jobInfo.build());
        }


        if (result == JobScheduler.RESULT_SUCCESS) {
            retryCount++;
            responseCount = 0;
            Log.d("Stealth Mode: Job Scheduled.");
        } else {
            Log.d("Stealth Mode: Job Schedule failed.");
        }
    }

}
