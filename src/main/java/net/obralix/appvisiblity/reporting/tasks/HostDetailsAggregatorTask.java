package net.obralix.appvisiblity.reporting.tasks;

import android.database.sqlite.SQLiteException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.appvisiblity.AppVisibilityManager;
import net.obralix.appvisiblity.config.AppVisibilityConfiguration;
import net.obralix.appvisiblity.reporting.ReportManager;
import net.obralix.appvisiblity.reporting.ReportingManager;

public class HostDetailsAggregatorTask implements Runnable {
  private long mStartTime;
  private long mEndTime;

  @Override
  public void run() {
    Log.i("AppVisibility","run: collectAndSaveReportForWindow  is called " );
    // Does nothing without an application instance or a current configuration.
    if(JunosApplication.getApplication() != null){
      AppVisibilityManager avm = AppVisibilityManager.getAppVisibilityManager();
      AppVisibilityConfiguration configurationEntity = avm.getAppVisibilityCurrentConfiguration();
      if(configurationEntity ==null)
        return;
      try {
        Log.i("AppVisibility","run: collectAndSaveReportForWindow  is called " );
        mStartTime = configurationEntity.getCollectionStartTime();
        mEndTime = configurationEntity.getCollectionEndTime();
        // The window is collected and saved before its source rows are deleted. Reversing these
        // two calls would lose the window's data.
        ReportingManager.collectAndSaveReportForWindow(JunosApplication.getApplication(), mStartTime, mEndTime);
        ReportingManager.deleteCollectedReportForWindow(JunosApplication.getApplication(),mStartTime, mEndTime);
        // The next window starts one past this end so windows never overlap. For example, an end
        // of 1000 gives a next start of 1001.
        configurationEntity.updateStartTime(mEndTime + 1);
        ReportManager.getInstance().scheduleAllJobs();

      } catch (SQLiteException e ) {
        e.printStackTrace();
      }
    }
  }
}
