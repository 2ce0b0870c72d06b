/*
 * Request total for one host, written as "request_count".
 */
package net.obralix.appvisiblity.reporting.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestCounter {

  @Expose
  @SerializedName("request_count")
  private Integer requestCount;

  public RequestCounter(String hostName, int usage) {
    this.requestCount = usage;
  }

  public void increment(int usage) {
    // Adds to the running total; for example, 1 plus 1 gives 2.
    requestCount = requestCount + usage;
  }

}
