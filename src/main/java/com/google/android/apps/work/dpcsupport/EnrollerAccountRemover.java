/*
 * Removes Google accounts whose names lack "@" from the device, one at a time, blocking the
 * calling thread. removeEnrollerAccounts walks the accounts and retries removeAccount for each
 * one. removeAccount first checks that this app is device owner and that policy does not block
 * account changes. It then runs the removal through GoogleAuthUtil on an AsyncTask and waits for
 * the result. The first account that cannot be removed stops the walk with false.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class which deletes enroller accounts (Google accounts whose names contain no "@") from the
 * device.
 *
 * @see AccountSyncDisabler
 */
class EnrollerAccountRemover {
  /**
   * Delay between attempts to remove an account after a failed attempt.
   */
  private static final long retryDelayMillis =
      TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

  private final Context context;
  private final DeviceAdminChecker adminChecker;
  private final DevicePolicyManager devicePolicyManager;
  private final UserManager userManager;

  EnrollerAccountRemover(Context context) {
    this.context = context;
    this.adminChecker = new DeviceAdminChecker(context);
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
  }

  /**
   * @return Whether we succeeded in removing all enroller accounts from the device.
   */
  boolean removeEnrollerAccounts() {
    AccountManager accountManager = AccountManager.get(context);

    for (Account account : accountManager.getAccountsByType("com.google")) {
      if (account.name.contains("@")) {
        Log.w("dpcsupport", "Unexpected account on device: " + account.name);
      } else {
        Log.i("dpcsupport", "Removing enroller account: " + account.name);
        // Each account gets up to 10 attempts, with a 10-second sleep after each failed one. Since
        // each attempt may wait 30 seconds, a single account can block for about 400 seconds, that
        // is 10 × (30 + 10).
        int attempt = 0;
        boolean removed = false;
        while (attempt < 10 && !removed) {
          removed = removeAccount(account);
          if (attempt++ < 10 && !removed) {
            SystemClock.sleep(retryDelayMillis);
          }
        }

        // Once one account cannot be removed, the remaining accounts are left untouched.
        if (!removed) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Removes an account from the device.
   *
   * @param account The account we want to remove.
   * @return Whether the account was successfully removed, ie whether the removal result's
   * "booleanResult" was true.
   */
  private boolean removeAccount(Account account) {
    // These checks repeat on every retry, so a device where this app is not owner still goes
    // through all attempts and sleeps before failing.
    if (!this.adminChecker.isDeviceOwner()) {
      Log.e("dpcsupport", "Cannot remove enroller accounts when not device owner.");
      return false;
    }
    if (Arrays.asList(this.devicePolicyManager.getAccountTypesWithManagementDisabled())
        .contains("com.google")) {
      Log.e("dpcsupport", "Cannot remove enroller accounts if Google account management is disabled");
      return false;
    }
    if (this.userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) {
      Log.e("dpcsupport", "Cannot remove enroller accounts disallowed modifying accounts");
      return false;
    }

    // Go ahead and try to remove the account
    AsyncTask<Account, Void, Boolean> activeTask = new AsyncTask<Account, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Account... accounts) {
        Account account = accounts[0];
        try {
          Bundle result = com.google.android.gms.auth.GoogleAuthUtil.removeAccount(context, account);
          // Bundle.getBoolean gives false when the key is absent, and that counts as a failed
          // removal.
          return result.getBoolean("booleanResult");
        } catch (com.google.android.gms.auth.GoogleAuthException | IOException e) {
          Log.e("dpcsupport", "Failed to remove enroller account: " + account.name, e);
          return false;
        }
      }
    }.execute(account);

    try {
      // Waits at most 30 seconds for the background removal, and every exception path below falls
      // through to return false.
      return activeTask.get(30, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up the stack can still see the
      // interruption.
      Thread.currentThread().interrupt();
      Log.e("dpcsupport", "Failed to remove enroller account - thread interrupted", e);
    } catch (ExecutionException e) {
      Log.e("dpcsupport", "Failed to remove enroller account - failed", e);
    } catch (TimeoutException e) {
      Log.e("dpcsupport", "Failed to remove enroller account - timed out", e);
      // Cancels the timed-out task, interrupting its worker thread, before the caller retries or
      // gives up.
      activeTask.cancel(true);
    }
    return false;
  }
}
