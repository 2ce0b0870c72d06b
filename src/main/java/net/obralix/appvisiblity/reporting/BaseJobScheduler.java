/*
 * Shared base for the job schedulers. Each subclass supplies a JobInfo through buildJobInfo, and
 * schedule hands it to the system JobScheduler under the job id held here. The id constants keep
 * the aggregation, reporting and retry jobs apart in the app's pending-job list, which
 * JobScheduleManager checks before scheduling.
 */
package net.obralix.appvisiblity.reporting;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

public abstract class BaseJobScheduler {

    static final int AGG_JOB_ID = 100000;
    static final int REPORT_JOB_ID = 100001;
    static final int REPORT_RETRY_JOB_ID = 100002;

    JobScheduler jobScheduler;
    int jobId;
    protected WeakReference<Context> contextRef;
    public static int retryJobId = 100004;
    /**
     * One hour in milliseconds, 3,600,000, typed long so hour counts multiplied by it give long
     * delays.
     */
    public static long hourMillis = 1000 * 60 * 60;
    protected JobInfo jobInfo;

    public BaseJobScheduler(int jobId, Context context) {
        this.contextRef = new WeakReference<>(context);
        // The context argument is still strongly held here, so get() cannot return null at this
        // point.
        jobScheduler = (JobScheduler) contextRef.get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        this.jobId = jobId;
    }

  public abstract JobInfo buildJobInfo();

    protected int getJobId() {
        return jobId;
    }

    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    public void schedule() {

        // A null JobInfo, returned when no preferences store exists, means nothing is scheduled.
        if (buildJobInfo() != null) {
            int result = jobScheduler.schedule(buildJobInfo());

            if (result != JobScheduler.RESULT_SUCCESS) {
                Log.e("Scheduler", "Error in scheduling Job, Job Id :" + getJobId());
            }
        }
    }
}
