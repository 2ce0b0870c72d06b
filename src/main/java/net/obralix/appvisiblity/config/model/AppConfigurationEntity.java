package net.obralix.appvisiblity.config.model;

import com.dorbeno.api.BaseModel;

public class AppConfigurationEntity extends BaseModel {
  /**
   * Package name of the app that the config applies to.
   */
  public String package_name;
  public AppConfiguration config;
}
