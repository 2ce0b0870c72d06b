/*
 * Builds the persisted job that runs AggregatorJobService after the configured aggregation period.
 * The delay comes from the stored configuration. If the manager has no preferences store,
 * buildJobInfo returns null and the inherited schedule call schedules nothing. The job needs no
 * network, charging or idle state.
 */
package net.obralix.appvisiblity.reporting;

import android.app.job.JobInfo;
import android.content.ComponentName;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.appvisibility.manager.AppVisibilityManager;
import net.obralix.appvisibility.state.AppVisibilityPreferences;
import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;

public class AggregatorScheduler extends BaseJobScheduler {

  public AggregatorScheduler() {
    super(AGG_JOB_ID, JunosApplication.getApplication());
  }

  @Override
  public JobInfo buildJobInfo() {
    ComponentName componentName = new ComponentName(JunosApplication.getApplication(), AggregatorJobService.class);

    AppVisibilityManager manager = AppVisibilityManager.getInstance();

    AppVisibilityPreferences preferences = manager.getConfigStore();

    if (preferences == null) {
      return null;
    }

    AppVisibilityConfigurationEntity configurationEntity = preferences.getConfig();

    long lastCollectionEndTime = preferences.getCollectionEndTime();

    JobInfo.Builder builder = new JobInfo.Builder(getJobId(), componentName);

    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
    builder.setRequiresCharging(false);
    builder.setRequiresDeviceIdle(false);
    builder.setMinimumLatency(lastCollectionEndTime);
    // The delay is aggregate_duration_hours times hourMillis, for example 24 × 3,600,000 =
    // 86,400,000 ms. hourMillis is a long, so the product is computed as a long and cannot
    // overflow int.
    builder.setMinimumLatency(configurationEntity.aggregate_duration_hours * hourMillis );
    // A persisted job is kept by the system across device reboots.
    builder.setPersisted(true);

    jobInfo = builder.build();

    return jobInfo;
  }

  @Override
  public void schedule() {
    super.schedule();
  }
}
