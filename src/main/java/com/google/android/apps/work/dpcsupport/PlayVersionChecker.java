/*
 * Compares the installed versionCode of com.google.android.gms and com.android.vending against
 * minimum versions and logs both numbers. Each method throws NameNotFoundException when its
 * package is absent, and an equal version counts as up to date.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

/** Checks version of installed apps against version requirements. */
class PlayVersionChecker {
  private static final String TAG = "dpcsupport";
  private static final int PLAY_SERVICES_VERSION_MODERN = 11200000;
  private static final int PLAY_STORE_VERSION = 80711100;

  private PackageManager packageManager;

  PlayVersionChecker(Context context) {
    this.packageManager = context.getPackageManager();
  }

  boolean isPlayServicesUpToDate() throws NameNotFoundException {
    int version = packageManager
        .getPackageInfo("com.google.android.gms", 0).versionCode;
    // The requirement is the larger of the fixed floor and the client library's own version code,
    // so building against a newer library raises it. For example, a library code of 12000000 means
    // an installed 11500000 needs an update.
    int requiredVersion = Math.max(PLAY_SERVICES_VERSION_MODERN,
        com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    String logMessage = String.format("Play Services required version %d, actual version %d.",
        Integer.valueOf(requiredVersion), Integer.valueOf(version));
    if (version >= requiredVersion) {
      Log.d(TAG, String.valueOf(logMessage).concat(" Does not need update."));
      return true;
    }
    Log.d(TAG, String.valueOf(logMessage).concat(" Needs update."));
    return false;
  }

  boolean isPlayStoreUpToDate() throws NameNotFoundException {
    int version = packageManager
        .getPackageInfo("com.android.vending", 0).versionCode;
    // The Play Store minimum is a fixed value that does not depend on the client library.
    int requiredVersion = PLAY_STORE_VERSION;
    String logMessage = String.format("Play Store required version %d, actual version %d.",
        Integer.valueOf(requiredVersion), Integer.valueOf(version));
    if (version >= requiredVersion) {
      Log.d(TAG, String.valueOf(logMessage).concat(" Does not need update."));
      return true;
    }
    Log.d(TAG, String.valueOf(logMessage).concat(" Needs update."));
    return false;
  }
}
