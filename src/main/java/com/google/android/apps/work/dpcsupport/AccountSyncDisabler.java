package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to turn off sync for enroller accounts (Google accounts whose names contain no
 * "@") on the device. Only acts when this app is the device owner.
 *
 * @see EnrollerAccountRemover
 */
public class AccountSyncDisabler {

  private final AccountManager accountManager;
  private final DeviceAdminChecker adminChecker;

  public AccountSyncDisabler(Context context) {
    this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    this.adminChecker = new DeviceAdminChecker(context);
  }

  /**
   * Return all Google {@link Account} values whose names contain no "@".
   */
  private List<Account> getEnrollerAccounts() {
    // Accounts whose names contain "@" are logged and skipped; only the rest are treated as
    // enroller accounts.
    Account[] googleAccounts = accountManager.getAccountsByType("com.google");
    List<Account> enrollerAccounts = new ArrayList<>();
    for (Account account : googleAccounts) {
      if (account.name.contains("@")) {
        Log.w("dpcsupport", "Unexpected account on device: " + account.name);
      } else {
        enrollerAccounts.add(account);
      }
    }
    return enrollerAccounts;
  }

  private boolean isDeviceOwner() {
    return this.adminChecker.isDeviceOwner();
  }

  /**
   * Disable sync for all enroller accounts on the device.
   */
  public void disableAccountSync() {
    // Without device ownership nothing is changed, even if enroller accounts exist.
    if (!isDeviceOwner()) {
      return;
    }
    List<Account> enrollerAccounts = getEnrollerAccounts();

    if (enrollerAccounts.isEmpty()) {
      return;
    }
    Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");

    // Every Google sync adapter authority is disabled for every enroller account, so the number of
    // calls is authorities times accounts.
    for (SyncAdapterType syncType : ContentResolver.getSyncAdapterTypes()) {
      if ("com.google".equals(syncType.accountType)) {
        for (Account account : enrollerAccounts) {
          Log.i("dpcsupport", "Disabling account " + account.name + " from syncing "
              + syncType.authority);
          // 0 marks the account as not syncable for this authority
          ContentResolver.setIsSyncable(account, syncType.authority, 0);
        }
      }
    }
  }
}
