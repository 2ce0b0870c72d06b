/*
 * Holds three per-app on/off flags, one for each statistic its fields name.
 */
package net.obralix.appvisiblity.config.model;

import com.dorbeno.api.Msg;

public class AppConfiguration extends Msg {

  public boolean request_count;
  public boolean bytes_received;
  public boolean bytes_transmitted;

}
