/*
 * Holds one reporting window's per-app request counts in the shape Gson writes as JSON. The
 * constructor fixes the window and formats both ends as UTC strings. Each add call finds or
 * creates the AppStatsEntity for a package, passes it the host and count, and rebuilds the data
 * list from the package map so the two stay in step.
 */
package net.obralix.appvisiblity.reporting.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obralix.appvisiblity.util.AppVisibilityDateUtil;

/**
 * Collected app statistics for one time window.
 */
public class AppStatsData {
  @Expose
  @SerializedName("timestamp_start")
  private String timestampStart;

  @Expose
  @SerializedName("timestamp_end")
  private String timestampEnd;

  @Expose
  @SerializedName("data")
  private List<AppStatsEntity> data = new ArrayList<>();

  //map of packagename to appstatsentity
  @Expose(serialize = false)
  Map<String, AppStatsEntity> mAppStatsEntityMap = new HashMap<>();

  @Expose(serialize = false)
  long mStartTime;
  @Expose(serialize = false)
  long mEndTime;


  public AppStatsData(long startTime, long endTime) {
    mStartTime = startTime;
    mEndTime = endTime;
    this.timestampStart = AppVisibilityDateUtil.getUTCDateInStringFormat(startTime);
    this.timestampEnd =  AppVisibilityDateUtil.getUTCDateInStringFormat(endTime);

  }

  public String getTimestampStart() {
    return timestampStart;
  }

  public void setTimestampStart(String timestampStart) {
    this.timestampStart = timestampStart;
  }

  public String getTimestampEnd() {
    return timestampEnd;
  }

  public void setTimestampEnd(String timestampEnd) {
    this.timestampEnd = timestampEnd;
  }

  public List<AppStatsEntity> getData() {
    return data;
  }

  public void setData(List<AppStatsEntity> data) {
    this.data = data;
  }

  public void add(String packagename, String appversion, String hostname, int requestCount){
    AppStatsEntity appStatsEntity;
    // A package seen before keeps the version from its first call, so adding ("a","1","h",3) then
    // ("a","2","h",2) gives one entry with version 1 and host h at 5.
    if(mAppStatsEntityMap.containsKey(packagename)){
      appStatsEntity = mAppStatsEntityMap.get(packagename);
    }
    else {
      appStatsEntity = new AppStatsEntity(packagename, appversion);
      mAppStatsEntityMap.put(packagename, appStatsEntity);
    }

    appStatsEntity.add(hostname, requestCount);
    // The list is rebuilt after each add, so its order follows HashMap iteration rather than call
    // order.
    this.data = new ArrayList<>(mAppStatsEntityMap.values());
  }

}
