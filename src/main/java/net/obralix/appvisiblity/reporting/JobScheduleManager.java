/*
 * Schedules the aggregation and reporting jobs through one entry point without duplicating them.
 * One lazily created instance owns one AggregatorScheduler and one ReportingScheduler. Each
 * schedule method first scans the system's pending jobs for the target id and schedules only when
 * that id is absent, so repeated calls leave a pending job as it is. scheduleAllJobs queues
 * reporting and then aggregation, and cancelAll clears the app's pending jobs.
 */
package net.obralix.appvisiblity.reporting;

import static net.obralix.appvisiblity.reporting.BaseJobScheduler.AGG_JOB_ID;
import static net.obralix.appvisiblity.reporting.BaseJobScheduler.REPORT_JOB_ID;
import static net.obralix.appvisiblity.reporting.BaseJobScheduler.REPORT_RETRY_JOB_ID;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;

public class JobScheduleManager {

  private static final String TAG = "AppVisibility";

  /**
   * volatile makes sure a thread that sees a non-null instance also sees its fully built
   * schedulers.
   */
  private static volatile JobScheduleManager instance = null;
  private final AggregatorScheduler aggregatorScheduler;
  private final ReportingScheduler reportingScheduler;

  private JobScheduleManager() {
    aggregatorScheduler = new AggregatorScheduler();
    reportingScheduler = new ReportingScheduler();
  }

  public static JobScheduleManager getInstance() {
    // Double Checked Locking
    if (instance == null) {
      synchronized (JobScheduleManager.class) {
        if (instance == null) {
          instance = new JobScheduleManager();
        }
      }
    }
    return instance;
  }

  /**
   * Linear scan of this app's pending jobs; returns true on the first matching id and false for an
   * empty list.
   */
  public boolean hasJob(JobScheduler scheduler, int jobId) {
    List<JobInfo> jobs = scheduler.getAllPendingJobs();

    for (JobInfo info : jobs) {
      if (info.getId() == jobId) {
        return true;
      }
    }

    return false;
  }

  public void scheduleFailedReportingJob() {
    Log.i(TAG, "scheduleFailedReportingJob: ");
    if (!hasJob(reportingScheduler.getJobScheduler(), REPORT_RETRY_JOB_ID)) {
      // The retry job uses its own id, so it can be pending alongside the regular reporting job.
      reportingScheduler.scheduleWithJobId(REPORT_RETRY_JOB_ID);
    } else {
      Log.i(TAG, "scheduleReportingJob: Already scheduled with " + REPORT_RETRY_JOB_ID);
    }
  }

  public void scheduleAggregatorJob() {
    Log.i(TAG, "scheduleHostDetailAggregatedJob: ");
    if (!hasJob(aggregatorScheduler.getJobScheduler(), AGG_JOB_ID)) {
      aggregatorScheduler.schedule();
    } else {
      Log.i(TAG, "scheduleHostDetailAggregatedJob: Already scheduled with " + AGG_JOB_ID);
    }
  }

  public void scheduleReportingJob() {
    Log.i(TAG, "scheduleReportingJob: ");
    if (!hasJob(reportingScheduler.getJobScheduler(), REPORT_JOB_ID)) {
      reportingScheduler.schedule();
    } else {
      Log.i(TAG, "scheduleReportingJob: Already scheduled with " + REPORT_JOB_ID);
    }
  }

  /**
   * Cancels every job this app has scheduled.
   */
  public void cancelAll() {
    Log.i(TAG, "Stopping all Scheduled Jobs");

    if (reportingScheduler != null) {
      // JobScheduler.cancelAll removes every job of the calling app, including the aggregation
      // job, even though it is reached through the reporting scheduler.
      reportingScheduler.getJobScheduler().cancelAll();
    }
  }

  public void scheduleAllJobs() {
    Log.i(TAG, "scheduleAllJobs: trying to Schedule Jobs");

    this.scheduleReportingJob();
    this.scheduleAggregatorJob();
  }

}
