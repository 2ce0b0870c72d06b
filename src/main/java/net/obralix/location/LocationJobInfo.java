package net.obralix.location;

import android.app.job.JobInfo;
import android.content.ComponentName;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.appvisiblity.reporting.BaseJobScheduler;

/**
 * Encapsulates the job information for job service which enables us to use the builder class to
 * build JobInfo objects.
 * Job scheduler for scheduling Service which retrieves location.
 */
public class LocationJobInfo extends BaseJobScheduler {

    /**
     * Constructor for initializing job id with retryJobId.
     */
    public LocationJobInfo() {
        // retryJobId comes from BaseJobScheduler. Any other scheduler that uses the same id will
        // replace this job.
        super(retryJobId, JunosApplication.getApplication());
    }

    /**
     * Builds the jobInfo for retrieving location
     *
     * @return build jobInfo
     */
    @Override
    public JobInfo buildJobInfo() {
        JobInfo.Builder builderLoc;
        JobInfo info;
        ComponentName service = new ComponentName(JunosApplication.getApplication(),
                LocationService.class);
        // Schedules LocationService. That service does its work in onCreate, so running the job is
        // what triggers the location fix.
        builderLoc = new JobInfo.Builder(getJobId(), service);

        // Set up network requirements
        builderLoc.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // Set up device requirements
        builderLoc.setRequiresCharging(false);
        builderLoc.setRequiresDeviceIdle(false);

        //To schedule a job immediately
        builderLoc.setMinimumLatency(0);
        // setPersisted(true) keeps the job across reboots but needs the RECEIVE_BOOT_COMPLETED
        // permission.
        builderLoc.setPersisted(true);
        info = builderLoc.build();
        jobInfo = info;
        return info;
    }
}
