/*
 * Processes one collection window read from the stored preferences. It collects and saves the
 * report for that window, deletes the window's reports, moves the collection start just past the
 * window's end and reschedules jobs. It does nothing when the application or the preferences are
 * absent.
 */
package net.obralix.appvisiblity.reporting.tasks;

import android.database.sqlite.SQLiteException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.appvisibility.manager.AppVisibilityManager;
import net.obralix.appvisibility.state.AppVisibilityPreferences;
import net.obralix.appvisiblity.reporting.JobScheduleManager;
import net.obralix.appvisiblity.reporting.ReportingUtil;

public class HostDetailsAggregatorTask implements Runnable {
  private long mStartTime;
  private long mEndTime;

  @Override
  public void run() {
    Log.i("AppVisibility","run: collectAndSaveReportForWindow  is called " );
    if(JunosApplication.getApplication() != null){
      AppVisibilityManager avm = AppVisibilityManager.getInstance();
      AppVisibilityPreferences configurationEntity = avm.getConfigStore();
      if(configurationEntity ==null)
        return;
      try {
        Log.i("AppVisibility","run: collectAndSaveReportForWindow  is called " );
        mStartTime = configurationEntity.getCollectionStartTime();
        mEndTime = configurationEntity.getCollectionEndTime();
        ReportingUtil.collectAndSaveReportForWindow(JunosApplication.getApplication(), mStartTime, mEndTime);
        ReportingUtil.deleteReportsForWindow(JunosApplication.getApplication(),mStartTime, mEndTime);
        // Adding 1 makes the next window start at the millisecond after this end, so windows do
        // not overlap; an SQLiteException from the earlier calls skips this step and the
        // rescheduling, which leaves the start unchanged.
        configurationEntity.setCollectionStartTime(mEndTime + 1);
        JobScheduleManager.getInstance().scheduleAllJobs();

      } catch (SQLiteException e ) {
        e.printStackTrace();
      }
    }
  }
}
