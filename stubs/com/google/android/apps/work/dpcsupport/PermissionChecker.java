/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * Checks that the DPC's manifest requests the given permissions and declares the given service.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

class PermissionChecker {
  private final Context context;
  private final ComponentName adminComponent;
  private final DeviceAdminChecker deviceAdminChecker;

  PermissionChecker(Context context, ComponentName adminComponent, DeviceAdminChecker deviceAdminChecker) {
    this.context = context;
    this.adminComponent = adminComponent;
    this.deviceAdminChecker = deviceAdminChecker;
  }

  boolean hasPermissions(String[] permissions) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(adminComponent.getPackageName(),
          PackageManager.GET_PERMISSIONS);
      List<String> requested = info.requestedPermissions == null ? Arrays.<String>asList()
          : Arrays.asList(info.requestedPermissions);
      return requested.containsAll(Arrays.asList(permissions));
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  boolean hasService(String className) {
    try {
      context.getPackageManager().getServiceInfo(new ComponentName(adminComponent.getPackageName(), className), 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
