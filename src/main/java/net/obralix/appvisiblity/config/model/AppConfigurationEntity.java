/*
 * Pairs a package name with the AppConfiguration flags that apply to that package.
 */
package net.obralix.appvisiblity.config.model;

import com.dorbeno.api.Msg;

public class AppConfigurationEntity extends Msg {
  public String package_name;
  public AppConfiguration config;
}
