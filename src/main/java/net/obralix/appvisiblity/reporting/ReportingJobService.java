/*
 * Job service that starts a ReportingTask on a new thread each time the reporting job fires.
 */
package net.obralix.appvisiblity.reporting;

import android.app.job.JobParameters;
import android.app.job.JobService;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.appvisiblity.reporting.tasks.ReportingTask;

public class ReportingJobService extends JobService {
  private static final String TAG = "AppVisibility";

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    Log.i(TAG, "onStartJob: Starting Reporting Task");
    Thread s = new Thread(new ReportingTask());
    s.start();

    // Returning false tells the system the job is already finished, so the job is not held open
    // while the thread runs.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    return false;
  }
}
