/*
 * Turns a list of stored host connections into one serialized report for a time window. The
 * constructor builds the report at once, so the JSON is ready before save writes it as an
 * AggregatedReport row. Each connection counts as one use of its host by its package, and the app
 * version is looked up from the package manager.
 */
package net.obralix.appvisiblity.reporting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.List;

import net.obralix.appvisiblity.reporting.model.AppStatsData;
import net.obralix.appvisibility.storage.dao.AggregatedReportDao;
import net.obralix.appvisibility.storage.model.AggregatedReport;
import net.obralix.appvisibility.storage.model.HostConnection;

public class ReportBuilder {

  AppStatsData report;
  String json;
  long windowStart;
  long windowEnd;
  /**
   * Weak, so a held builder does not keep the context alive; lookups fall back to an empty version
   * once it is gone.
   */
  WeakReference<Context> contextRef;

  List<HostConnection> apps;

  public ReportBuilder(Context context, List<HostConnection> apps, long windowStart, long windowEnd) {
    this.apps = apps;
    this.windowStart = windowStart;
    this.windowEnd = windowEnd;
    contextRef = new WeakReference<>(context);
    buildReport();
  }

  public void buildReport() {
    report = new AppStatsData(windowStart, windowEnd);
    for (HostConnection item : apps) {
      String appVersion = contextRef.get() != null ? getAppVersion(item.getPackageName()) : "" ;
      // The usage passed is always 1, so three connections for the same package and host add up to
      // 3.
      report.add(item.getPackageName(), appVersion, item.getHostName(), 1);
    }

    GsonBuilder builder = new GsonBuilder();
    // Only fields marked @Expose reach the JSON, which also governs how ReportEnvelope reads it
    // back.
    builder.excludeFieldsWithoutExposeAnnotation();
    Gson gson = builder.create();
    json = gson.toJson(report);
  }

  public void save(AggregatedReportDao dao) {
    dao.insert(new AggregatedReport(json));
  }

  public String getAppVersion(String packageName) {
    String appVersion = "";
    try {
      if (contextRef.get() != null) {
        PackageInfo packageInfo =
            contextRef.get().getPackageManager().getPackageInfo(packageName, 0);
        appVersion = packageInfo.versionName;
      }

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } finally {
      // Returning from finally yields "" when the context is gone or the package is not installed.
      return appVersion;
    }
  }
}
