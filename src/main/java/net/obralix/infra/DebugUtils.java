/*
 * The debug switches return fixed values: a null policy and false flags. reportBug only logs a
 * warning. storePolicy requests the current policy and writes the reply's text to a file on
 * external storage.
 */
package net.obralix.infra;

import java.io.File;
import java.io.IOException;

import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.PolicyMsg;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class DebugUtils {
  private static Logger logger = PSUtils.getClassLogger();
  private static final String DEBUG_POLICY_FILE = "/sdcard/csdebug/policy.json";
  private static final String SERVER_POLICY_FILE = "/sdcard/csdebug/server_policy.json";

  public static PolicyMsg getDebugPolicy() {
    return null;
  }

  public static boolean useLegacySandbox() {
    return false;
  }


  public static void storePolicy() {
    // The listener is supplied when the proxy is obtained, so it is in place before
    // checkComplianceActionRequired runs. Each callback overwrites the file with
    // policyMsg.toString(), and a write failure is logged without the exception.
    IPolicy policy = ModuleRegistry.getProxy("profile.activity", IPolicy.class, new IPolicy.PolicyListenerAdapter() {
      @Override
      public void onRequestedPolicy(PolicyMsg policyMsg) {
        try {
          FileUtils.write(new File(SERVER_POLICY_FILE), policyMsg.toString());
        } catch (IOException e) {
          logger.error("failed writing policy");
        }
      }
    });
    policy.checkComplianceActionRequired();

  }

  public static boolean usePwsMode() {
    return false;
  }

  /**
   * The unexpected flag is not used; every message is logged at warn level.
   */
  public static void reportBug(String message, boolean unexpected) {
    logger.warn(message);
  }

  public static boolean testDeviceApiFailure() {
    return false;
  }
}
