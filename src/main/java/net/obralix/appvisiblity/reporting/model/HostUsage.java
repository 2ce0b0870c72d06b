/*
 * Tallies usage per host name for one package, keeping one RequestCounter per host.
 */
package net.obralix.appvisiblity.reporting.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HostUsage {

  @Expose(serialize = false) private Map<String, RequestCounter> domainCounts;

  public HostUsage(String packageName, String packageVersion) {
    domainCounts = new HashMap<>();
  }

  public void increment(String hostName, int usage) {
    // A repeated host adds to its counter; for example, calls with usage 1 and then 2 leave 3.
    if (domainCounts.containsKey(hostName)) {
      RequestCounter counter = domainCounts.get(hostName);
      counter.increment(usage);
    } else {
      RequestCounter newItem = new RequestCounter(hostName, usage);
      domainCounts.put(hostName, newItem);
    }

    new ArrayList<>(domainCounts.values());
  }
}
