/*
 * Builds the persisted reporting job that runs ReportingJobService. The network requirement
 * follows the configured network mode, and the delay depends on whether the current id is the
 * retry id. A missing preferences store yields null, so nothing is scheduled.
 */
package net.obralix.appvisiblity.reporting;

import android.app.job.JobInfo;
import android.content.ComponentName;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.appvisibility.manager.AppVisibilityManager;
import net.obralix.appvisibility.state.AppVisibilityPreferences;
import net.obralix.util.time.TimeUtils;
import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;

public class ReportingScheduler extends BaseJobScheduler {

  public ReportingScheduler() {
    super(REPORT_JOB_ID, JunosApplication.getApplication());
  }
    public void scheduleWithJobId(int jobId) {
      // The id is stored on the instance, so buildJobInfo and any later schedule call on this
      // scheduler use it.
      this.jobId = jobId;
      super.schedule();
    }


  @Override
  public JobInfo buildJobInfo() {

    ComponentName componentName = new ComponentName(JunosApplication.getApplication(), ReportingJobService.class);

    AppVisibilityManager manager = AppVisibilityManager.getInstance();

    AppVisibilityPreferences preferences = manager.getConfigStore();

    if (preferences == null) {
      return null;
    }

    AppVisibilityConfigurationEntity configurationEntity = preferences.getConfig();

    int networkAccess = JobInfo.NETWORK_TYPE_ANY;

    // Only WIFI_ONLY requires an unmetered network; the cellular and combined modes both allow any
    // network.
    if (configurationEntity.network_access.equals(
        AppVisibilityConfigurationEntity.WIFI_ONLY)) {
      networkAccess = JobInfo.NETWORK_TYPE_UNMETERED;
    }


    JobInfo.Builder builder = new JobInfo.Builder(getJobId(), componentName);
    builder.setRequiredNetworkType(networkAccess);
    builder.setRequiresCharging(false);
    builder.setRequiresDeviceIdle(false);

    if (jobId == REPORT_RETRY_JOB_ID) {
      // 180 × 1000 = 180,000 ms, a fixed three-minute wait before a retry.
      builder.setMinimumLatency(180 * 1000);
    } else {
      // Regular delay is the report frequency in milliseconds plus an offset from
      // TimeUtils.randomInt bounded by one hour's milliseconds; for 6 hours the base is 21,600,000
      // ms.
      builder.setMinimumLatency((configurationEntity.report_frequency_hours * hourMillis)
                                    + TimeUtils.randomInt(3600000));
    }

    builder.setPersisted(true);

    jobInfo = builder.build();
    return jobInfo;
  }
}
