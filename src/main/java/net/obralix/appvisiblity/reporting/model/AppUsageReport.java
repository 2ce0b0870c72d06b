/*
 * Groups usage by package: each package name maps to one HostUsage that tallies hosts. record
 * creates the HostUsage on the first sight of a package and adds the usage to the named host.
 */
package net.obralix.appvisiblity.reporting.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.obralix.util.time.TimeUtils;

public class AppUsageReport {

  @Expose(serialize = false)
  Map<String, HostUsage> appUsage;

  public AppUsageReport(long windowStart, long windowEnd) {
    appUsage = new HashMap<>();
    new ArrayList<>();

    String start_format = TimeUtils.formatUtcTime(windowStart);
    String end_format = TimeUtils.formatUtcTime(windowEnd);
  }


  public void record(String packageName, String packageVersion, String hostName, int usage) {
    HostUsage c;
    if (appUsage.containsKey(packageName)) {
      c = appUsage.get(packageName);
    } else {
      c = new HostUsage(packageName, packageVersion);
      // The first version seen for a package is kept, and later versions for the same package are
      // not used.
      appUsage.put(packageName, c);
    }

    c.increment(hostName, usage);
    new ArrayList<>(appUsage.values());
  }
}
