/*
 * Decides account creation outcome from the account id alone: createAccount pauses via
 * PSUtils.sleep(100), logs the message, then calls either the failure or the success callback on
 * the client.
 */
package net.obralix.modules.account;

import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;

import org.slf4j.Logger;

public class MockAccountManager extends BaseModuleImpl<IAccountManager.AccountListener>
    implements IAccountManager {

  Logger logger = PSUtils.getClassLogger();
  @Override
  public void createAccount(CreateAccountMsg msg) {
    PSUtils.sleep(100);
    logger.debug("create account: {}", msg);
    String accountid = msg.accountid;
    // A null id or any id containing the substring "failed" (for example "test-failed-1") takes
    // the failure callback; every other id succeeds.
    if (accountid == null || accountid.contains("failed")) {
      logger.debug("created failed");
      getClient().onAccountCreationFailed();
    } else {
      logger.debug("create account succeeded");
      getClient().onAccountCreated();
    }
  }

}
