/*
 * Prepares a managed device or profile for provisioning and reports progress, success or a
 * CheckinFailure through the callback passed to prepare. prepare checks preconditions and adjusts
 * Chrome, account sync and system installers. It then starts a chain: Play Store version check,
 * optional download and install, Play Services version check, optional checkin and update,
 * enroller account removal, and work account authenticator setup. Each step calls the next from
 * its success path, several of them asynchronously on backgroundHandler, and any failure ends the
 * chain through reportError.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.CheckinCallback.CheckinFailure;
import com.google.android.apps.work.dpcsupport.PlayStoreDownloader.DownloadCallback;

import java.io.InputStream;
import java.util.Collections;

class ProvisioningWorkflow {
  private static final String TAG = "dpcsupport";

  private final Context context;
  private final ComponentName adminComponent;
  private final Handler backgroundHandler;
  private final boolean supportWorkAccount;
  private final DevicePolicyManager devicePolicyManager;
  private final DeviceAdminChecker deviceOwnerChecker;
  private final WorkAccountApiHelper workAccountApiHelper;
  private final SystemInstallersDisabler systemInstallersDisabler;
  private final AccountSyncDisabler enrollerAccountSyncHelper;

  /**
   * Set by prepare and used by every later step, so reportError, reportProgress and notifySuccess
   * need prepare to have run first.
   */
  private CheckinCallback callback;
  private PlayVersionChecker versionChecker;

  /**
   * Manifest permissions that prepare checks before it changes anything on the device.
   */
  private static final String[] REQUIRED_PERMISSIONS = {
      "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
      "android.permission.GET_ACCOUNTS",
      "android.permission.MANAGE_ACCOUNTS",
      "android.permission.WRITE_SYNC_SETTINGS",
      "com.google.android.providers.gsf.permission.READ_GSERVICES"};

  ProvisioningWorkflow(Context context, ComponentName adminComponent, Handler backgroundHandler,
      boolean supportWorkAccount) {
    this(context, adminComponent, backgroundHandler, supportWorkAccount,
        new WorkAccountApiHelper(context),
        new AccountSyncDisabler(context),
        new SystemInstallersDisabler(context, adminComponent));
  }

  /**
   * Takes the helpers as arguments so they can be replaced; the version checker and admin checker
   * are always built here.
   */
  ProvisioningWorkflow(Context context, ComponentName adminComponent, Handler backgroundHandler,
      boolean supportWorkAccount, WorkAccountApiHelper workAccountApiHelper,
      AccountSyncDisabler disableEnrollerAccountSyncHelper,
      SystemInstallersDisabler disableSystemInstallers) {
    this.context = context;
    this.adminComponent = adminComponent;
    this.backgroundHandler = backgroundHandler;
    devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    deviceOwnerChecker = new DeviceAdminChecker(context);
    this.supportWorkAccount = supportWorkAccount;
    versionChecker = new PlayVersionChecker(context);
    this.workAccountApiHelper = workAccountApiHelper;
    enrollerAccountSyncHelper = disableEnrollerAccountSyncHelper;
    this.systemInstallersDisabler = disableSystemInstallers;
  }

  private boolean isDeviceProvisioned() {
    // A missing setting defaults to 0, so a device without the value counts as not provisioned.
    return Settings.Global.getInt(context.getContentResolver(),
        Settings.Global.DEVICE_PROVISIONED, 0) == 1;
  }

  private boolean hasArcSystemFeature() {
    return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
  }

  void prepare(final CheckinCallback workingEnvironmentCallback) {
    callback = workingEnvironmentCallback;
    // When the ARC device-management feature is present, the provisioning check is skipped. Each
    // precondition failure reports FAILED_PRECONDITION and returns before anything on the device
    // is changed.
    if (!hasArcSystemFeature() && !isDeviceProvisioned()) {
      Log.e(TAG,
          "SetupWizard is still running. Please wait for onProfileProvisioningComplete before calling");
      reportError(CheckinFailure.FAILED_PRECONDITION);
      return;
    }
    // An active admin alone is enough to pass here, though the later Play Store download needs a
    // device owner.
    if (!deviceOwnerChecker.isDeviceOrProfileOwner() && !deviceOwnerChecker.hasActiveAdmin()) {
      Log.e(TAG, "Must be Device Owner, Profile Owner, or Device Admin to use this API.");
      reportError(CheckinFailure.FAILED_PRECONDITION);
      return;
    }
    if (!new PermissionChecker(context, adminComponent, deviceOwnerChecker).hasPermissions(
        REQUIRED_PERMISSIONS)) {
      Log.e(TAG, "Must have expected permissions in manifest for provisioning.");
      reportError(CheckinFailure.FAILED_PRECONDITION);
      return;
    }
    // Checks the version code of the client library this app is built with, not the installed
    // package.
    if (com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
      Log.e(TAG, "Must have gmscore sdk version at least 11200000");
      reportError(CheckinFailure.FAILED_PRECONDITION);
      return; 
    }

    // Runs only on API 26 (O) in a profile owner. MATCH_UNINSTALLED_PACKAGES lets the lookup find
    // Chrome even when it is not installed for this user, and the FLAG_INSTALLED test detects that
    // case before enableSystemApp is called.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && deviceOwnerChecker.isProfileOwner()) {
      try {
        final PackageInfo chromePacakgeInfo =
            context.getPackageManager().getPackageInfo("com.android.chrome",
                PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if ((chromePacakgeInfo.applicationInfo.flags
                & ApplicationInfo.FLAG_INSTALLED) == 0) {
          Log.i(TAG, "Enabling Chrome");
          devicePolicyManager.enableSystemApp(adminComponent, "com.android.chrome");
        }
        Log.i(TAG, "Prevent uninstall of Chrome");
        devicePolicyManager.setUninstallBlocked(adminComponent, "com.android.chrome",
            true);
      } catch (PackageManager.NameNotFoundException e) {
        Log.w(TAG, "Chrome not found.", e);
      }
    }
    enrollerAccountSyncHelper.disableAccountSync();

    if (deviceOwnerChecker.isProfileOwner() || deviceOwnerChecker.isDeviceOwner()) {
      // Called with an empty list, and only for a device or profile owner.
      systemInstallersDisabler.disableSystemInstallers(Collections.emptyList());
    }

    ensurePlayStoreVersion();
  }

  private void reportError(final CheckinFailure error) {
    callback.onFailure(error);
  }

  private void reportProgress(float progress) {
    callback.onProgress(progress);
  }

  private void ensurePlayStoreVersion() {
    Log.i(TAG, "Ensuring Play Store has required version.");
    try {
      if (!versionChecker.isPlayStoreUpToDate()) {
        // Only a device owner on API 23 or later can download and install the Play Store; any
        // other caller gets PLAY_STORE_OUTDATED.
        if (!deviceOwnerChecker.isDeviceOwner() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          reportError(CheckinFailure.PLAY_STORE_OUTDATED);
        } else {
          reportProgress(0.05f);
          downloadPlayStore();
        }
        return;
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Play store not found.", e);
      reportError(CheckinFailure.PLAY_STORE_NOT_FOUND);
      return;
    }
    reportProgress(0.4f);
    Log.i(TAG, "Play Store is already up to date.");
    ensurePlayServicesVersion();
  }

  private void downloadPlayStore() {
    Log.i(TAG, "Downloading Play Store.");
    new PlayStoreDownloader(context, backgroundHandler).download(new DownloadCallback() {
      @Override
      public void onDownloaded(InputStream content) {
        Log.i(TAG, "Play Store download complete.");
        reportProgress(0.25f);
        installPlayStore(content);
      }

      @Override
      public void onFailure(CheckinFailure reason) {
        reportError(reason);
      }

      @Override
      public void onProgress(float progress) {
        // Maps download progress into the range 0.05 to 0.25; for example, halfway (0.5) reports
        // 0.05 + 0.1 = 0.15.
        reportProgress(0.05f + 0.2f * progress);
      }
    });
  }

  private void installPlayStore(InputStream playStoreInstaller) {
    Log.i(TAG, "Installing Play Store.");
    new PlayStoreInstaller(context, adminComponent, backgroundHandler).install(playStoreInstaller,
        new CheckinCallback() {
      @Override
      public void onSuccess() {
        Log.i(TAG, "Play Store installation complete.");
        reportProgress(0.4f);
        // The chain continues only after installation succeeds, and progress 0.4 matches the
        // already-up-to-date path.
        ensurePlayServicesVersion();
      }

      @Override
      public void onFailure(CheckinFailure reason) {
        reportError(reason);
      }
    });
  }

  private void ensurePlayServicesVersion() {
    Log.i(TAG, "Ensuring Play Services has required version.");
    try {
      if (!versionChecker.isPlayServicesUpToDate()) {
        // Computes the same requirement as PlayVersionChecker, used here only for the log line.
        int requestedVersion = Math.max(
            11200000, com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        Log.i(TAG, "Need to update play services. Requested version: " + requestedVersion);
        // Unlike the Play Store step, a profile owner may update Play Services; a plain device
        // admin gets PLAY_SERVICES_OUTDATED.
        if (!deviceOwnerChecker.isDeviceOrProfileOwner()) {
          reportError(CheckinFailure.PLAY_SERVICES_OUTDATED);
        } else {
          reportProgress(0.45f);
          updatePlayServices();
        }
        return;
      }
    } catch (NameNotFoundException e) {
      Log.e(TAG, "Play services not found.", e);
      reportError(CheckinFailure.PLAY_SERVICES_NOT_FOUND);
      return;
    }
    reportProgress(0.7f);
    Log.i(TAG, "Play Services already has required version.");
    removeEnrollerAccountsThenFinish();
  }

  private void updatePlayServices() {
    final CheckinCallback finishCallback = new CheckinCallback() {
      @Override
      public void onSuccess() {
        reportProgress(0.7f);
        removeEnrollerAccountsThenFinish();
      }

      @Override
      public void onFailure(CheckinFailure reason) {
        reportError(reason);
      }

      @Override
      public void onProgress(float progress) {
        // Maps update progress into the range 0.45 to 0.7; for example, 0.4 reports 0.45 + 0.1 =
        // 0.55.
        reportProgress(0.45f + 0.25f * progress);
      }
    };
    // The update starts only after CheckinChecker reports success, and its failures are forwarded
    // unchanged.
    new CheckinChecker(context, backgroundHandler).ensureCheckinComplete(new CheckinCallback() {
      @Override
      public void onSuccess() {
        Log.i(TAG, "Updating Play Services.");
        // A new PlayServicesUpdater is created for each call and reports through finishCallback.
        new PlayServicesUpdater(context, backgroundHandler).runUpdate(finishCallback);
      }

      @Override
      public void onFailure(CheckinFailure reason) {
        reportError(reason);
      }
    });
  }

  private void removeEnrollerAccountsThenFinish() {
    // Enroller accounts are removed only for a device owner; any other caller goes straight to the
    // authenticator step at progress 0.8.
    if (!deviceOwnerChecker.isDeviceOwner()) {
      reportProgress(0.80f);
      enableWorkAccountAuthenticator();
      return;
    }
    Log.i(TAG, "Removing enroller accounts.");
    if (new EnrollerAccountRemover(context).removeEnrollerAccounts()) {
      reportProgress(0.80f);
      enableWorkAccountAuthenticator();
      return;
    }
    // A failed removal stops the chain before the authenticator step.
    reportError(CheckinFailure.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
  }

  private void notifySuccess() {
    callback.onSuccess();
  }

  /**
   * Enables the work account authenticator. Skipped when work account support is off.
   */
  private void enableWorkAccountAuthenticator() {
    // Without work account support the chain succeeds at progress 0.8, with no final 1.0 report.
    if (!supportWorkAccount) {
      notifySuccess();
      return;
    }
    Log.i(TAG, "Enabling work account authenticator.");
    CheckinFailure failure = new WorkAccountAuthenticatorEnabler(context, adminComponent,
        deviceOwnerChecker, workAccountApiHelper).enable();
    // enable returns null on success and a CheckinFailure otherwise.
    if (failure == null) {
      reportProgress(1.0f);
      notifySuccess();
    } else {
      reportError(failure);
    }
  }
}
