/*
 * Answers whether this app's package holds admin, device-owner or profile-owner status by asking
 * DevicePolicyManager about the package name from the context.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.List;

class DeviceAdminChecker {
  private final DevicePolicyManager devicePolicyManager;
  private final Context context;

  DeviceAdminChecker(Context context) {
    this.context = context;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  /**
   * Confirms that we have an active device admin.
   * @return Whether we are a device admin.
   */
  boolean hasActiveAdmin() {
    List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
    // A null list of active admins means there are none, so the answer is false.
    if (admins == null) {
      return false;
    }
    for (ComponentName activeAdmin : admins) {
      // Any active admin component from this package counts, whatever its class name.
      if (activeAdmin.getPackageName().equals(context.getPackageName())) {
        return true;
      }
    }
    return false;
  }

  boolean isDeviceOrProfileOwner() {
    return isDeviceOwner() || isProfileOwner();
  }

  boolean isDeviceOwner() {
    // Before Lollipop the owner checks are not made and report false, so isDeviceOrProfileOwner is
    // false there too.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    } else {
      return false;
    }
  }

  boolean isProfileOwner() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    } else {
      return false;
    }
  }
}
