/*
 * Build and device checks; both methods return false unconditionally.
 */
package net.obralix.infra;

public class DebugFlags {
  static {
    CommonUtils.getCallerLogger();
  }

  public static boolean isDebugBuild() {
    return false;
  }

  public static boolean isEmulator() {
    return false;
  }
}
