/*
 * Request count for one host, written by Gson as hostname and request_count.
 */
package net.obralix.appvisiblity.reporting.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostStatEntity {

  @Expose
  @SerializedName("hostname")
  private String mHostname;

  @Expose
  @SerializedName("request_count")
  private Integer mRequestCount;

  public HostStatEntity(String hostname, int requestCount) {
    this.mHostname = hostname;
    this.mRequestCount = requestCount;
  }

  public String getHostname() {
    return mHostname;
  }

  public void setHostname(String hostname) {
    this.mHostname = hostname;
  }

  public Integer getRequestCount() {
    return mRequestCount;
  }

  public void setRequestCount(Integer requestCount) {
    this.mRequestCount = requestCount;
  }

  /**
   * Adds to the stored count by unboxing it, so it throws NullPointerException after
   * setRequestCount(null); the int sum wraps on overflow.
   */
  public void incrementRequestCount(int count){
    this.mRequestCount += count;
  }

}
