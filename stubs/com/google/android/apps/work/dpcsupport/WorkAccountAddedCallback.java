/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * The result of adding the managed work account: the account, or why it failed.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {
  public enum Error {
    AUTHENTICATION_FAILED,
    EXCEPTION_ADDING_ACCOUNT
  }

  public abstract void onAccountReady(Account account, String deviceHint);

  public abstract void onFailure(Error error);
}
