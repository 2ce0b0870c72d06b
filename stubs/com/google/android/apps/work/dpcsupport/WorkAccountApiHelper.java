/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * Knows the work-account authenticator: its account type and whether the device offers it.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

public class WorkAccountApiHelper {
  static final String WORK_ACCOUNT_TYPE = "com.google.work";
  static final String KEY_TOKEN = "token";
  private final Context context;

  public WorkAccountApiHelper(Context context) {
    this.context = context;
  }

  boolean hasWorkAccountAuthenticator() {
    for (AuthenticatorDescription d : AccountManager.get(context).getAuthenticatorTypes()) {
      if (WORK_ACCOUNT_TYPE.equals(d.type)) {
        return true;
      }
    }
    return false;
  }
}
