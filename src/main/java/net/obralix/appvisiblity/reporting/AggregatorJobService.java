package net.obralix.appvisiblity.reporting;

import android.app.job.JobParameters;
import android.app.job.JobService;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.appvisiblity.reporting.tasks.HostDetailsAggregatorTask;

/**
 * Runs the report window task on a background thread.
 */
public class AggregatorJobService extends JobService {
  private static final String TAG = "AppVisibility";

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    Log.i(TAG, "onStartJob: ");

    // The work runs on a plain thread; the job stays open until the thread calls jobFinished.
    Thread thread = new Thread(() -> {
      new HostDetailsAggregatorTask().run();
      jobFinished(jobParameters, false);
    });
    thread.start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    Log.i(TAG, "onStopJob: ");

    // Returning false means an interrupted job is not retried.
    return false;
  }
}
