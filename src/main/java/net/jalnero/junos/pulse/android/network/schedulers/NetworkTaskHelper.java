/*
 * Schedules one JobScheduler job with a fixed ID that runs NetworkTaskService, carrying the VPN
 * profile name in its extras and a two-minute override deadline. On Android P and above the job
 * asks for an internet, unrestricted network through setRequiredNetwork, looked up by reflection.
 * Below P, or if reflection fails, it falls back to NETWORK_TYPE_ANY. The static isJobScheduled
 * flag records whether scheduling succeeded; RetryCallHelper reads it and cancelJob clears it.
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
import android.os.PersistableBundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;

public class NetworkTaskHelper {
    private static String TAG = "NetworkTaskHelper";
    /**
     * 120 000 ms, two minutes; used only as the override deadline, after which the job runs even
     * if its network requirement is not met.
     */
    private static final long REFRESH_INTERVAL =
            120 * 1000;
    /**
     * Scheduling again under this ID replaces any pending job with the same ID, so at most one
     * such job is pending.
     */
    public static final int JOB_ID = 57;
    /**
     * Process-wide and held only in memory; it turns true only when schedule() returns
     * RESULT_SUCCESS.
     */
    public static boolean isJobScheduled;
    public static String PROFILE_NAME_KEY = "profile_name";

    /**
     * Below Lollipop nothing is scheduled and isJobScheduled stays false.
     */
    public static void scheduleNetworkTaskService(String vpnProfile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG,"Stealth Mode: BuildVersion >= Lollipop!");
            scheduleJob(vpnProfile);
        }
    }

    /**
     * Returns null when setRequiredNetwork cannot be found or invoked, which tells the caller to
     * use the fallback builder.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static JobInfo.Builder getJobBuilder(Context context, String profileName) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(NetworkTaskHelper.PROFILE_NAME_KEY, profileName);

        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(NetworkTaskHelper.JOB_ID,
                new ComponentName(context, NetworkTaskService.class))
                .setOverrideDeadline(REFRESH_INTERVAL)
                .setExtras(extras);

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
    private static void scheduleJob(String profileName) {
        // While a job is flagged as scheduled, further calls do nothing, even for a different
        // profile, so the first profile name stays in the extras.
        if (!isJobScheduled) {
            JunosApplication applicationContext = JunosApplication.getApplication();
            JobScheduler jobScheduler =
                    (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            Log.d(TAG,"Stealth Mode: Build version >= Lollipop Scheduling Job!");
            PersistableBundle extras = new PersistableBundle();
            extras.putString(NetworkTaskHelper.PROFILE_NAME_KEY, profileName);

            // 0 equals JobScheduler.RESULT_FAILURE, so if no schedule() call runs, the flag ends
            // up false.
            int result = 0;
            JobInfo.Builder jobInfoBuilder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                jobInfoBuilder = getJobBuilder(applicationContext, profileName);

                if (jobInfoBuilder != null) {
                    result = jobScheduler.schedule(
                            jobInfoBuilder.build());
                }
            }

            // The fallback runs below P or when reflection failed; a non-null builder whose
            // schedule() failed is not tried again here.
            if (jobInfoBuilder == null) {
                result = (jobScheduler.schedule(
                        new JobInfo.Builder(NetworkTaskHelper.JOB_ID,
                                new ComponentName(applicationContext, NetworkTaskService.class))
                                .setOverrideDeadline(REFRESH_INTERVAL)
                                .setExtras(extras)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .build()
                ));
            }

            isJobScheduled = result == JobScheduler.RESULT_SUCCESS;
            if (isJobScheduled) {
                Log.d(TAG,"Stealth Mode: Job Scheduled.");
            } else {
                Log.d(TAG,"Stealth Mode: Job Schedule failed.");
            }
        }
    }

    public static void cancelJob(){
        Log.d(TAG,"Stealth Mode: Job Cancelling.");
        // Cleared before cancelling, and on every API level.
        isJobScheduled = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            cancel();
        }
    }

    private static void cancel(){
        JobScheduler jobScheduler =
                (JobScheduler) JunosApplication.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }
}
