/*
 * Receives messages from other apps and, once a device admin component has been stored, applies
 * the application restrictions they carry through DevicePolicyManager. enableProxy saves the
 * flattened admin component in private shared preferences, and handleMessage reloads it for every
 * message, so enableProxy must run before any message is acted on. A message is acted on only if
 * its sending UID includes the com.android.vending package and that package's installed signatures
 * match one of two SigningCertificates values. Only then are the message's packageName and
 * applicationRestrictions entries passed to applyRestrictions.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/**
 * A helper class for {@link ManagedConfigurationsProxy}. Handles incoming messages, enables the
 * proxy at the device management controller's request, and applies application restrictions on
 * behalf of Play Store.
 */
@TargetApi(21)
class ManagedConfigurationsProxyHandler extends Handler {
  private static final String TAG = "dpcsupport";

  private final Context context;

  ManagedConfigurationsProxyHandler(Context context) {
    this.context = context;
  }

  /** Activates the proxy with the DPC specified in {@code adminComponent}. */
  static void enableProxy(Context context, ComponentName adminComponent) {
    // The flattened string form is what loadAdminComponent later unflattens; saving again replaces
    // any earlier admin component.
    saveAdminComponent(context, adminComponent.flattenToString());
    Log.i(TAG, "Enabled application restrictions proxy.");
  }

  @Override
  public void handleMessage(Message msg) {
    // Reading preferences on each message lets a proxy enabled after construction take effect
    // without recreating the handler; a null result means enableProxy has never run.
    ComponentName adminComponent = loadAdminComponent();
    if (adminComponent == null) {
      Log.w(TAG, "Application restrictions proxy is disabled.");
      return;
    }

    // sendingUid identifies the sender; messages from any other UID are dropped with only a log
    // line.
    if (!isCallerPlayStore(msg.sendingUid)) {
      return;
    }

    applyRestrictions(adminComponent, msg.getData().getString("packageName"),
        msg.getData().getBundle("applicationRestrictions"));
  }

  private void applyRestrictions(
      ComponentName adminComponent, String packageName, Bundle applicationRestrictions) {
    // Both values come from the message bundle, so a sender that omits either key gets an
    // exception here and no restrictions are set.
    if (packageName == null) {
      throw new IllegalArgumentException("packageName cannot be null.");
    }
    if (applicationRestrictions == null) {
      throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
    }
    DevicePolicyManager devicePolicyManager
        = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    devicePolicyManager.setApplicationRestrictions(adminComponent,
        packageName, applicationRestrictions);

    String packageNameText = String.valueOf(packageName);
    // packageName was checked non-null above; an empty name logs the message without a package
    // suffix.
    Log.d(TAG, packageNameText.length() != 0
        ? "Application restrictions set for package ".concat(packageNameText)
        : new String("Application restrictions set for package "));
  }

  private boolean isCallerPlayStore(int callingUid) {
    PackageManager packageManager = context.getPackageManager();
    // One UID can map to several packages, so every name is checked; a null array means no package
    // and fails the check.
    String[] callingPackages = packageManager.getPackagesForUid(callingUid);
    boolean isPlayStore = false;
    if (callingPackages != null) {
      for (String name : callingPackages) {
        if (name.equals("com.android.vending")) {
          isPlayStore = true;
        }
      }
    }
    if (!isPlayStore) {
      String callingPackagesText = String.valueOf(Arrays.toString(callingPackages));
      Log.w(TAG, new StringBuilder(callingPackagesText.length() + 32).append("Proxy caller ").append(callingPackagesText).
          append(" is not Play Store.").toString());
      return false;
    }

    Signature[] signatures;
    try {
      // The package name alone is not accepted: the installed package's signatures are compared
      // next. If the package cannot be found after the UID check passed, the result is an
      // IllegalStateException, not a false return.
      PackageInfo playStorePackage = packageManager.
          getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
      signatures = playStorePackage.signatures;
    } catch (NameNotFoundException e) {
      throw new IllegalStateException("Play Store signature not found.");
    }

    // A match on any single signature is enough to accept the caller.
    for (Signature sig : signatures) {
      if (sig.equals(SigningCertificates.googleSignature) ||
          sig.equals(SigningCertificates.androidSignature)) {
        return true;
      }
    }
    Log.w(TAG, "Play Store signature doesn't match.");
    return false;
  }

  private ComponentName loadAdminComponent() {
    SharedPreferences sharedPreferences = context.getSharedPreferences(
        "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler",
        Context.MODE_PRIVATE);
    // The preferences file name and key must match saveAdminComponent exactly, or the proxy reads
    // as disabled.
    String adminComponail =
        sharedPreferences.getString("managed_configurations_admin_component", null);
    if (adminComponail != null) {
      return ComponentName.unflattenFromString(adminComponail);
    }
    return null;
  }

  private static void saveAdminComponent(Context context, String adminComponent) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(
        "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler",
        Context.MODE_PRIVATE);
    // commit writes synchronously, so the component is stored before enableProxy logs and returns.
    sharedPreferences.edit().putString("managed_configurations_admin_component",
        adminComponent).commit();
  }
}
