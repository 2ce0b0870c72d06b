/*
 * Holds the app-visibility settings: the per-app list, the on/off flag, the network mode, and two
 * hour counts that the schedulers turn into job delays.
 */
package net.obralix.appvisiblity.config.model;

import com.dorbeno.api.Msg;

import java.util.ArrayList;
import java.util.List;

public class AppVisibilityConfigurationEntity extends Msg {

  public static final String CELLULAR_ONLY = "Cellular Only";
  public static final String WIFI_AND_CELLULAR = "Wifi And Cellular";
  public static final String WIFI_ONLY = "Wifi Only";

  public List<AppConfigurationEntity> apps;
  public int aggregate_duration_hours;
  public int report_frequency_hours;
  public boolean enabled;

  /**
   * Compared with the string constants above, and ReportingScheduler treats only WIFI_ONLY
   * specially.
   */
  public String network_access;

  public AppVisibilityConfigurationEntity() {
    apps = new ArrayList<>();
  }
}
