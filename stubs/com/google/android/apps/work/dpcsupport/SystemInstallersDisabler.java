/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * Hides the system apps that install packages (they handle ACTION_INSTALL_PACKAGE), but the given ones.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

class SystemInstallersDisabler {
  private final Context context;
  private final ComponentName adminComponent;

  SystemInstallersDisabler(Context context, ComponentName adminComponent) {
    this.context = context;
    this.adminComponent = adminComponent;
  }

  void disableSystemInstallers(List<String> keep) {
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(Uri.parse("file:///x.apk"));
    for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(install, 0)) {
      ApplicationInfo app = ri.activityInfo.applicationInfo;
      if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !keep.contains(app.packageName)) {
        dpm.setApplicationHidden(adminComponent, app.packageName, true);
      }
    }
  }
}
