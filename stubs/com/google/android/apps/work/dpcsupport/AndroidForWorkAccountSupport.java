/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * Entry point for the DPC: prepares the working environment (ProvisioningWorkflow) and adds the managed
 * work account through the work-account authenticator with the token the enterprise server issued.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AndroidForWorkAccountSupport {
  private static final String TAG = "dpcsupport";
  private final Context context;
  private final ComponentName adminComponent;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public AndroidForWorkAccountSupport(Context context, ComponentName adminComponent) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.adminComponent = adminComponent;
  }

  public void ensureWorkingEnvironment(WorkingEnvironmentCallback callback) {
    new ProvisioningWorkflow(context, adminComponent, handler, true).prepare(callback);
  }

  public void addAndroidForWorkAccount(String token, final WorkAccountAddedCallback callback) {
    Bundle options = new Bundle();
    options.putString(WorkAccountApiHelper.KEY_TOKEN, token);
    AccountManager.get(context).addAccount(WorkAccountApiHelper.WORK_ACCOUNT_TYPE, null, null, options, null,
        (AccountManagerFuture<Bundle> future) -> {
          try {
            Bundle result = future.getResult();
            String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
            if (name == null) {
              callback.onFailure(WorkAccountAddedCallback.Error.AUTHENTICATION_FAILED);
              return;
            }
            callback.onAccountReady(new Account(name, WorkAccountApiHelper.WORK_ACCOUNT_TYPE),
                result.getString(AccountManager.KEY_AUTHTOKEN));
          } catch (Exception e) {
            Log.e(TAG, "Adding the work account failed", e);
            callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
          }
        }, handler);
  }
}
