package net.obralix.location;

import android.app.job.JobInfo;
import android.content.ComponentName;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.appvisiblity.reporting.BaseJobScheduler;

/**
 * Schedules LocationService through the job scheduler under the location job id.
 */
public class LocationSchedulerManager extends BaseJobScheduler {
    public LocationSchedulerManager() {
        super(retryJobId, JunosApplication.getApplication());
    }

    @Override
    public JobInfo buildJobInfo() {
        // Job runs LocationService.
        ComponentName serviceComp = new ComponentName(JunosApplication.getApplication(),
                LocationService.class);
        JobInfo.Builder builder = new JobInfo.Builder(getJobId(), serviceComp);

        // Job may run on any network, unplugged and while in use, with no initial delay.
        // Persisting it across reboots needs the RECEIVE_BOOT_COMPLETED permission.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setMinimumLatency(0)
                .setPersisted(true);

        // The built job is cached in jobInfo as well as returned.
        jobInfo = builder.build();
        return jobInfo;
    }
}
