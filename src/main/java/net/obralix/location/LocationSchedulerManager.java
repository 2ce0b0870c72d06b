package net.obralix.location;

import android.app.job.JobInfo;
import android.content.ComponentName;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.appvisiblity.reporting.BaseScheduler;

/**
 * Schedules LocationService through the job scheduler under LOCATION_JOB_ID.
 */
public class LocationSchedulerManager extends BaseScheduler {
    public LocationSchedulerManager() {
        super(LOCATION_JOB_ID, JunosApplication.getApplication());
    }

    @Override
    public JobInfo getJobInfo() {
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

        // The built job is cached in mJobInfo as well as returned.
        mJobInfo = builder.build();
        return mJobInfo;
    }
}
