/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * Lets the DPC's user add the work account: account management for the work type is allowed (owners only)
 * and the authenticator must be there. Returns null on success, else the failure.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.android.apps.work.dpcsupport.CheckinCallback.CheckinFailure;

class WorkAccountAuthenticatorEnabler {
  private final Context context;
  private final ComponentName adminComponent;
  private final DeviceAdminChecker deviceAdminChecker;
  private final WorkAccountApiHelper helper;

  WorkAccountAuthenticatorEnabler(Context context, ComponentName adminComponent,
      DeviceAdminChecker deviceAdminChecker, WorkAccountApiHelper helper) {
    this.context = context;
    this.adminComponent = adminComponent;
    this.deviceAdminChecker = deviceAdminChecker;
    this.helper = helper;
  }

  CheckinFailure enable() {
    if (deviceAdminChecker.isDeviceOrProfileOwner()) {
      DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      dpm.setAccountManagementDisabled(adminComponent, WorkAccountApiHelper.WORK_ACCOUNT_TYPE, false);
    }
    return helper.hasWorkAccountAuthenticator() ? null : CheckinFailure.PLAY_SERVICES_NOT_FOUND;
  }
}
