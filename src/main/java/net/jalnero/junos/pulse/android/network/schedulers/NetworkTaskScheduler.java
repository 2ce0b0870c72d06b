/*
 * Schedules a single JobScheduler job, id 57, that runs NetworkTaskService for a named VPN profile
 * within two minutes. The static jobScheduled flag stops a second job being queued while one is
 * pending; it is set from the schedule result, cleared by cancelJob, and cleared again by
 * NetworkTaskService when the job starts or stops. Below Lollipop startJob does nothing, and
 * cancelJob only clears the flag.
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
import android.os.PersistableBundle;

import java.lang.reflect.InvocationTargetException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;

public class NetworkTaskScheduler {

    private static String logTag = "NetworkTaskHelper";

    /**
     * Key under which the profile name travels in the job extras; NetworkTaskService reads it back
     * with this same constant.
     */
    public static String profileNameKey = "profile_name";
    /**
     * Written here and by NetworkTaskService; it becomes true only after a schedule call returned
     * RESULT_SUCCESS.
     */
    public static boolean jobScheduled =  false;

    public static void startJob(String profileName) {

        if(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
            return;
        }

        Log.d(logTag, "Stealth Mode: BuildVersion >= Lollipop!");
        scheduleJob(profileName);
    }


    public static void cancelJob()
    {
        Log.d(logTag, "Stealth Mode: Job Cancelling.");
        // Cleared before the version check, so the flag is false after any cancel call on every
        // release.
        jobScheduled = false;
        if(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
            return;
        }

        cancelScheduledJob();
    }

    /**
     * Builds job 57 with no minimum latency and a 120000 ms deadline, carrying its own extras with
     * the profile name. The network requirement is set through reflection, and any lookup or
     * invoke failure yields null so that scheduleJob uses the fallback.
     */
    @TargetApi(28)
    private static JobInfo.Builder buildJobInfo(Context context, String profileName) {
        JobInfo.Builder jobInfo = null;

        PersistableBundle extras  = new PersistableBundle();
        extras.putString(profileNameKey, profileName);

        ComponentName networkTaskService = new ComponentName(context, NetworkTaskService.class);
            jobInfo =  new JobInfo.Builder(57, networkTaskService)
                    .setOverrideDeadline(2 * 60 * 1000)
                    .setExtras(extras);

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

    private static void scheduleJob(String profileName) {

        // A job already queued wins: a second startJob with a different profile name is ignored
        // until the flag is cleared.
        if (jobScheduled) return;

        Application app = JunosApplication.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        Log.d(logTag, "Stealth Mode: Build version >= Lollipop Scheduling Job!");

        // These extras are used only by the fallback builder; buildJobInfo makes its own with the
        // same content.
        PersistableBundle extras = new PersistableBundle();
        extras.putString(profileNameKey, profileName);

        JobInfo.Builder jobInfo = null;
        int result = JobScheduler.RESULT_FAILURE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            jobInfo = buildJobInfo(app, profileName);
            if (jobInfo != null) {
                result = scheduler.schedule(jobInfo.build());
            }
        }

        // Reached below API 28 or when reflection failed; it keeps the same id, deadline and
        // extras but accepts any network type.
        if (jobInfo == null){
         ComponentName gatewayService = new ComponentName(app, NetworkTaskService.class);
          result = scheduler.schedule(new JobInfo.Builder(57, gatewayService)
                                    .setOverrideDeadline(2 * 60 * 1000)
                                    .setExtras(extras).setRequiredNetworkType
                                        (JobInfo.NETWORK_TYPE_ANY)
                                    .build());
        }


        // Any result other than success leaves the flag false, so the next startJob tries again.
        jobScheduled = (result == JobScheduler.RESULT_SUCCESS);

        if(jobScheduled){
            Log.d(logTag, "Stealth Mode: Job Scheduled.");
        }
        else{
            Log.d(logTag, "Stealth Mode: Job Schedule failed.");
        }
    }

    /**
     * Cancelling by id 57 removes the job whichever path built it, since both paths use that id.
     */
    private static void cancelScheduledJob()
    {
        JobScheduler scheduler = (JobScheduler) JunosApplication.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(57);
    }
}
