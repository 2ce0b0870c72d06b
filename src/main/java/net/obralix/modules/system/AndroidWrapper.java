/*
 * Wraps the Android device-policy, package, alarm, notification and preference services in one
 * module. The rest of the program reaches it through the IAndroidWrapper interface and
 * ModuleRegistry proxies, and it reports app changes, alarms, profile events and work-account
 * results back to the module client. The constructor builds the shared state that most methods
 * use: the admin component, the policy manager and its parent-profile counterpart, a preference
 * store, the Wi-Fi policy manager, two alarm PendingIntents (unless skipAlarmSetup is set) and two
 * notification channels. Provisioning carries string preferences to the new side through
 * buildPrefsBundle, and restorePrefsFromBundle writes them back. Cross-profile requests travel as
 * activity intents whose actions are opened with addCrossProfileIntentFilter, and
 * ParentToManagedActivity acts as the probe that receives them.
 */
package net.obralix.modules.system;

import android.Manifest;
import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyRegistrar;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.ui.BaseActivity;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SecureKeyDerivation;
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredKeys;
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnAuthUserChoice;
import net.obralix.infra.BaseModule;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.DebugFlags;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.ContainerType;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.IntentHelper;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.RegisterType;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.wifi.WifiPolicyManager;
import net.obralix.modules.vpn.OnDemandVPN;
import net.obralix.modules.workspace.AdminReceiver;
import net.obralix.modules.workspace.AppData;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.obralix.R;
import net.obralix.pws.ui.CrossProfileActivity;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.pws.ui.SnackbarHelper;

public class AndroidWrapper extends BaseModule<IAndroidWrapper.AppStateListener> implements IAndroidWrapper {
    private final static org.slf4j.Logger LOG = CommonUtils.getCallerLogger();

    /**
     * Preference key that isLaunchRequired reads as an int and compares with the MODE_ constants
     * below. Any stored value other than MODE_OFF means no launch is required.
     */
    public static String SETUP_WIZARD_KEY = "is_setup_wizard";
    /**
     * Static switch that the constructor reads once. When it is true, policyAlarmIntent and
     * checkAlarmIntent stay null, so it has to be set before an instance is built to have any
     * effect.
     */
    public static boolean skipAlarmSetup = false ;

    /**
     * Mode values stored under SETUP_WIZARD_KEY. Only MODE_OFF is compared in this class, and it
     * is also the default when the key is absent.
     */
    public static int MODE_OFF = 0;
    public static int MODE_ON = 1;
    public static int MODE_TEMP = 2;

    /**
     * These three are final and are all null when the constructor receives a null context.
     * mainHandler runs the timed wake-lock release on the main thread.
     */
    private final Context context;
    private final PackageManager packageManager;
    private final Handler mainHandler;

    /**
     * Baseline of package names recorded at setup. It is null until loadPreinstalledPackages or
     * savePreinstalledPackages fills it, and while it is non-null it is not read from preferences
     * again.
     */
    private HashSet<String> preinstalledPackages;
    /**
     * Preference store shared by every getter and setter here. It wraps a SharedPrefsStore, which
     * reads and writes the private prefs file.
     */
    private Preferences prefs;

    /**
     * Admin receiver component, passed as the admin argument to each DevicePolicyManager call here
     * that takes one.
     */
    ComponentName adminComponent;
    private DevicePolicyManager policyManager = null;
    /**
     * Target for calls that must act on the parent profile. It equals policyManager unless, from N
     * on, this app runs in a managed profile; it is then the parent-profile instance.
     * enableProfile recomputes it.
     */
    private DevicePolicyManager parentPolicyManager;

    /**
     * Activity class set by setMainActivityClass and used to build the launch and notification
     * intents. It has to be set before launchMainActivity, showProvisionNotification or a
     * notification without a launch intent.
     */
    private Class mainActivityClass;

    /**
     * Gate for onPackageChanged. It is false by default, so package events are dropped until
     * setPackageListenerEnabled(true) is called.
     */
    boolean packageListenerEnabled = false;

    AlarmManager alarmManager;
    /**
     * Alarm PendingIntents. The on-demand VPN one is created lazily by scheduleExactAlarm with
     * request code 1. The policy one (code 0) and the check one (code 2) are built in the
     * constructor unless skipAlarmSetup is set.
     */
    PendingIntent onDemandVpnIntent, policyAlarmIntent , checkAlarmIntent ;

    WifiPolicyManager wifiPolicy;

    /**
     * Maps each PasswordQuality to its DevicePolicyManager constant for getPasswordQualityValue.
     * Both alphanumeric and password map to PASSWORD_QUALITY_ALPHANUMERIC, and the lookup returns
     * the first entry whose quality matches.
     */
    PasswordQualityEntry[] passwordQualities = new PasswordQualityEntry[] {
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, PasswordQuality.none),
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK, PasswordQuality.biometric),
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, PasswordQuality.pattern),
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, PasswordQuality.pin),
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX, PasswordQuality.pin_complex),
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, PasswordQuality.alpha),
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, PasswordQuality.alphanumeric),
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, PasswordQuality.password),
            new PasswordQualityEntry(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, PasswordQuality.complex)
    };

    /**
     * Builds the shared state in a fixed order: handler and package manager, preferences, admin
     * component, Wi-Fi policy (which takes the prefs), the parent policy manager (which takes the
     * admin component), the profile receiver, the alarm intents and the notification channels.
     */
    public AndroidWrapper(Context context, DevicePolicyManager policyManager) {
        LOG.error("ctr AndroidWrapper {}", context);

        // With a null context the final fields are set to null and the constructor returns. No
        // prefs, admin component, receiver, alarm intents or channels are created, so only calls
        // that touch none of them can work on such an instance.
        if (context == null) {
            this.context = null;
            packageManager = null;
            mainHandler = null;
            return;
        }

        this.context = context;

        mainHandler = new Handler(Looper.getMainLooper());
        packageManager = context.getPackageManager();

        this.policyManager = policyManager;

        // injecting a logging decorator into shared prefs
        prefs = new SharedPrefsStore(context);
        prefs = new LoggingPreferences(prefs);

        adminComponent = AdminReceiver.getComponentName(context);
        wifiPolicy = WifiPolicyManager.getInstance(context, prefs);

        // Starts as the same manager. It is replaced by the parent-profile instance only from N
        // and only inside a managed profile, and policies set through that instance apply to the
        // parent profile.
        parentPolicyManager = policyManager;
        // isAtLeastN is tested first, so isManagedProfile, which is marked as needing N, is not
        // called on older releases.
        if (androidx.core.os.BuildCompat.isAtLeastN() && isManagedProfile()) {
            parentPolicyManager = policyManager.getParentProfileInstance(adminComponent);
        }

        // The profile added and removed broadcasts are registered on the application context.
        // ProfileChangeReceiver forwards both to the module client.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MANAGED_PROFILE_ADDED);
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        ProfileChangeReceiver profileChangeReceiver = new ProfileChangeReceiver();
        context.getApplicationContext().registerReceiver(profileChangeReceiver,
                filter);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The policy intent and the check intent share the same action and target class and differ
        // only in their requestCode extra. Extras are ignored when PendingIntents are matched, so
        // only the request codes 0 and 2 keep the two apart.
        Intent policyIntent = new Intent("net.obralix.pws.ALARM_RECEIVED");
        policyIntent.putExtra("requestCode",0);
        policyIntent.setClass(context, AlarmBroadcastReceiver.class);

        int requestCode = 0;
        Intent checkIntent = new Intent("net.obralix.pws.ALARM_RECEIVED");
        checkIntent.putExtra("requestCode",2);
        checkIntent.setClass(context, AlarmBroadcastReceiver.class);


        if (!skipAlarmSetup) {
            // The flags are FLAG_IMMUTABLE alone, without FLAG_UPDATE_CURRENT. If a matching
            // PendingIntent already exists, it is returned with its original extras.
            policyAlarmIntent = PendingIntent.getBroadcast(context, requestCode, policyIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            checkAlarmIntent = PendingIntent.getBroadcast(context, 2, checkIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        }

        // The pws channel is created on every O+ device, because showNotificationFull posts to
        // it unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JunosApplication.createNotificationChannel(context,
                    "pws_notification_channel",
                    NotificationManager.IMPORTANCE_DEFAULT,
                    R.string.pws_channel_name,
                    R.string.pws_channel_description);
        }

        // High-importance channel used by showProvisionNotification and
        // showDeviceWipeNotification. The default-importance channel above serves
        // showNotificationFull.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JunosApplication.createNotificationChannel(context,
                    "provision_notification_channel",
                    NotificationManager.IMPORTANCE_HIGH,
                    R.string.provision_channel_name,
                    R.string.provision_channel_description);
        }
    }

    /**
     * One row of the passwordQualities table: a platform quality constant paired with its
     * PasswordQuality enum value.
     */
    class PasswordQualityEntry {

        final int qualityValue;
        final PasswordQuality quality;

        PasswordQualityEntry(int qualityValue, PasswordQuality quality) {
            this.qualityValue = qualityValue;
            this.quality = quality;
        }
    }

    @Override
    public Preferences getPrefs() {
        return prefs;
    }

    /**
     * Does nothing below M or for a null choice. grant and deny map to the auto-grant and
     * auto-deny policies, and any other choice falls back to prompting the user for each runtime
     * permission.
     */
    @Override
    public void setPermissionPolicy(PermissionChoice choice) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (choice == null)
            return;

        switch (choice) {
            case grant:
                policyManager.setPermissionPolicy(adminComponent,
                        DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
                break;
            case deny:
                policyManager.setPermissionPolicy(adminComponent,
                        DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY);
                break;
            default:
                policyManager.setPermissionPolicy(adminComponent,
                        DevicePolicyManager.PERMISSION_POLICY_PROMPT);
                break;
        }
    }

    /**
     * Stores the choice by enum name, and getVpnAuthUserChoice turns it back with valueOf.
     * Renaming an enum constant would make an already stored name throw when it is read.
     */
    @Override
    public void setVpnAuthUserChoice(VpnAuthUserChoice choice) {
        getPrefs().putString("vpn_auth_user_choice", choice.name());
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    @Override
    public VpnAuthUserChoice getVpnAuthUserChoice() {
        return VpnAuthUserChoice.valueOf(getPrefs().getString("vpn_auth_user_choice",
                VpnAuthUserChoice.UNKNOWN.name()));
    }

    /**
     * Hides every package that getLauncherPackages returns, which never includes this app. With
     * hideAll false, the com.google.android.gms package stays visible, and for a device owner so
     * do home and settings packages.
     */
    @Override
    public void hideShortcuts(boolean hideAll) {
        LOG.debug("hideShortcuts " + hideAll);

        List<String> pkgs = getLauncherPackages();
        for (String packageName : pkgs) {
            if (!hideAll) {
                if (isGmsPackage(packageName) || isHomeOrSettingsPackage(packageName)) {
                    LOG.debug("reinstateShortcuts - skiping :{}", packageName);
                    continue;
                }
            }
            policyManager.setApplicationHidden(adminComponent, packageName, true);
            LOG.debug("hideShortcuts - hide:{}", packageName);
        }
    }

    static boolean isGmsPackage(String packageName) {
        return packageName.equals("com.google.android.gms");
    }

    /**
     * Only a device owner protects home and settings packages. For any other role this returns
     * false, so hideShortcuts(false) still hides them.
     */
    private boolean isHomeOrSettingsPackage(String packageName) {
        /* as device owner, registered home apps, the launch activity and settings
        are reported so that they are not hidden
         */
        if (!isDeviceOwner())
            return false;

        // A package is protected if it provides a home activity, or if its name contains the
        // settings package name or the launch activity name.
        List<ResolveInfo> resolveInfos =
                packageManager.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        for (ResolveInfo info : resolveInfos) {
            if (info.activityInfo.packageName.equals(packageName))
                return true;
        }
        if ((packageName.contains("net.jalnero.junos.pulse.android.ui.LaunchActivity"))
                || (packageName.contains("com.android.settings")))
            return true;

        return false;
    }

    /**
     * Adds DISALLOW_APPS_CONTROL, which keeps the user from force-stopping, clearing or
     * uninstalling apps. It is added only when this app is profile owner or an active admin;
     * otherwise nothing is changed.
     */
    @Override
    public void restrictAppControl() {
        if (isProfileOwner() || isPulseAppDeviceAdmin())
            policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_APPS_CONTROL);
    }

    /**
     * Finishes profile setup in a fixed order. It names the profile and disables account
     * management. A device owner then grants basic permissions; any other role enables the
     * profile. A profile owner also grants permissions and opens the cross-profile intents.
     * parentPolicyManager is recomputed so that a change of profile state since construction is
     * picked up. The managed-configurations proxy is registered last.
     */
    @Override
    public void enableProfile() {
        LOG.debug("AndroidWrapper", "enabling profile");
        policyManager.setProfileName(adminComponent, "Workspace DPC");

        // Disable account management screen in personal profile.
        disableAccountManagement();

        if (!isDeviceOwner())
            policyManager.setProfileEnabled(adminComponent);
        else {
            grantBasicPermissions();
        }

        if (policyManager.isProfileOwnerApp(context.getPackageName())) {
            grantBasicPermissions();
            enableCrossProfileIntents();
        }

        if (androidx.core.os.BuildCompat.isAtLeastN() && isManagedProfile()) {
            parentPolicyManager = policyManager.getParentProfileInstance(adminComponent);
        }

        ManagedConfigurationsProxyRegistrar proxyRegistrar =
                new ManagedConfigurationsProxyRegistrar(context, adminComponent);
        proxyRegistrar.register();
    }

    /**
     * Raises the stored SDK level to the running one and never lowers it. When the key is absent,
     * the default equals the running level, so the condition is false and nothing is written.
     */
    @Override
    public void saveSdkVersionBeforeUpgrade() {
        if (getPrefs().getInt("SDK_VERSION_BEFORE_UPGRADE", Build.VERSION.SDK_INT) < Build.VERSION.SDK_INT)
            getPrefs().putInt("SDK_VERSION_BEFORE_UPGRADE", Build.VERSION.SDK_INT);
    }

    /**
     * True only while the stored level is below the running one. Example: stored 29 and running 30
     * gives true; once saveSdkVersionBeforeUpgrade stores 30, it gives false.
     */
    @Override
    public boolean isUpgradingFromPreviousSdk() {
        return getPrefs().getInt("SDK_VERSION_BEFORE_UPGRADE", Build.VERSION.SDK_INT) < Build.VERSION.SDK_INT;
    }

    /**
     * Opens six app-defined actions across the profile boundary in both directions. This lets the
     * requests started by notifyRemovingProfile, enablePulseAsDeviceAdmin, sendDeviceWipeIntent
     * and lockPersonalProfileScreen resolve in the other profile.
     */
    public void enableCrossProfileIntents() {
        LOG.debug("enabling cross profile intent from managed profile");
        IntentFilter filter = new IntentFilter();

        filter.addAction("net.obralix.pws.REMOVING_PROFILE");
        filter.addAction("net.obralix.pws.SEND_LOGS");
        filter.addAction("net.obralix.pws.VIEW_AGREEMENT");
        filter.addAction("net.obralix.pws.ENABLE_PULSE_AS_DEVICE_ADMIN");
        filter.addAction("net.obralix.pws.DEVICE_WIPE");
        filter.addAction("net.obralix.pws.SCREEN_LOCK_IN_PERSONAL_PROFILE");

        policyManager.addCrossProfileIntentFilter(adminComponent, filter,
                DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT |
                        DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);

        // Disable the cross profile activity in this profile.
        ComponentName componentName = new ComponentName(context, CrossProfileActivity.class);
        // The local CrossProfileActivity is disabled, so this profile's copy no longer handles
        // those actions. DONT_KILL_APP keeps the running process alive during the change.
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Narrower form of enableCrossProfileIntents. It opens only the send-logs action, and only
     * when a policy manager is present and this app is profile owner.
     */
    @Override
    public void enableSendLogsCrossProfileIntent() {
        LOG.debug("enabling cross profile intent from managed profile");
        if (policyManager != null && isProfileOwner()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.obralix.pws.SEND_LOGS");
            policyManager.addCrossProfileIntentFilter(adminComponent, filter,
                    DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT |
                            DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
            ComponentName componentName = new ComponentName(context, CrossProfileActivity.class);
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * From Q, re-enables and unhides a fixed list of system packages. Each call is wrapped on its
     * own, so a failure on one package is printed and the rest still run.
     */
    public void enableSystemApps() {
        // On Android Q the following system apps are enabled and made visible again
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            enableSystemApp("com.google.android.captiveportallogin");
            enableSystemApp("com.google.android.documentsui");
            enableSystemApp("com.google.android.ext.services");
            enableSystemApp("com.google.android.modulemetadata");
            enableSystemApp("com.google.android.networkstack.permissionconfig");
            enableSystemApp("com.google.android.networkstack");
            enableSystemApp("com.google.android.permissioncontroller");
            enableSystemApp("com.google.android.inputmethod.latin");

            unhideApplication("com.google.android.captiveportallogin");
            unhideApplication("com.google.android.documentsui");
            unhideApplication("com.google.android.ext.services");
            unhideApplication("com.google.android.modulemetadata");
            unhideApplication("com.google.android.networkstack.permissionconfig");
            unhideApplication("com.google.android.networkstack");
            unhideApplication("com.google.android.permissioncontroller");
            unhideApplication("com.google.android.inputmethod.latin");
        }
    }

    private void enableSystemApp(String appName) {
        try {
            policyManager.enableSystemApp(adminComponent, appName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unhideApplication(String appName) {
        try {
            policyManager.setApplicationHidden(adminComponent, appName, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From M, grants this app phone-state and external-storage read and write permissions as
     * admin. The user cannot change a grant state that an admin sets this way.
     */
    @Override
    public void grantBasicPermissions() {
        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.M)
            return;

        policyManager.setPermissionGrantState(adminComponent,
                context.getPackageName(),
                Manifest.permission.READ_PHONE_STATE,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

        policyManager.setPermissionGrantState(adminComponent,
                context.getPackageName(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

        policyManager.setPermissionGrantState(adminComponent,
                context.getPackageName(),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    }

    /**
     * True only for an explicit DISABLED state. The manifest default state counts as not disabled,
     * which matches isLaunchActivityEnabled below.
     */
    public boolean isLaunchActivityDisabled() {
        ComponentName componentName = new ComponentName(context, "net.jalnero.junos.pulse.android.ui.LaunchActivity");
        return packageManager.getComponentEnabledSetting(componentName) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Does nothing for a device owner, so the launcher entry keeps its current state. Otherwise it
     * switches the component without killing the app.
     */
    @Override
    public void setLaunchActivityEnabled(boolean enable) {
        if (isDeviceOwner()) {
            return;
        }

        ComponentName componentName = new ComponentName(context, "net.jalnero.junos.pulse.android.ui.LaunchActivity");
        if (enable) {
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /** Whether the launcher entry (the LaunchActivity alias) is shown; enabled unless turned off. */
    @Override
    public boolean isLaunchActivityEnabled() {
        ComponentName componentName = new ComponentName(context, "net.jalnero.junos.pulse.android.ui.LaunchActivity");
        return packageManager.getComponentEnabledSetting(componentName)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    @Override
    public boolean hasFineLocationPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the global ADB setting with a default of 0, so a missing value counts as disabled.
     * Only the value 1 means enabled.
     */
    @Override
    public boolean isAdbDisabled() {
            return Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) != 1;
    }


    @Override
    public boolean hasGpsFeature() {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * A missing location service counts as GPS off.
     */
    @Override
    public boolean isGpsEnabled() {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            LOG.debug("Location service unavailable");
            return false;
        }

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which gives false here.
     */
    @Override
    public boolean isNetworkConnected() {
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Goes through startActivitySafely, so a device without a location-settings screen only logs.
     * openAppDetailsSettings below calls startActivity directly and does not catch that case.
     */
    @Override
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(intent);
    }

    @Override
    public void openAppDetailsSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The device counts as owned only if one of the active admins belongs to this package and the
     * platform also reports that package as device owner. A null admin list gives false.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isDeviceOwner() {
        List<ComponentName> admins = policyManager.getActiveAdmins();
        if (admins == null) {
            return false;
        }
        for(ComponentName cn: admins) {
            String packageName = cn.getPackageName();

            if (
                    packageName.equals(context.getPackageName()) &&
                            policyManager.isDeviceOwnerApp(packageName)) {
                // Already the device owner.
                return true;
            }
        }
        return false;
    }

    /**
     * Checks active-admin status only: true when any active admin component belongs to this
     * package, whatever its ownership role. Each admin package is logged along the way.
     */
    @Override
    public boolean isPulseAppDeviceAdmin() {
        List<ComponentName> admins = policyManager.getActiveAdmins();
        if (admins == null) {
            return false;
        } else  {
            for(ComponentName cn: admins) {
                String packageName = cn.getPackageName();
                Log.i("AndroidWrapper", "isPulseAppAddedAsDeviceAdmin: "+packageName);

                if (packageName.equals(context.getPackageName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks profile ownership by package name. Below Lollipop it returns false without asking.
     */
    @Override
    public boolean isProfileOwner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return policyManager.isProfileOwnerApp(context.getPackageName());
        } else {
            return false;
        }
    }

    /**
     * A SecurityException from the query is treated as not being in a managed profile, so callers
     * get false rather than an exception.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean isManagedProfile() {
        try {
            return policyManager.isManagedProfile(adminComponent);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * A null package manager reports false.
     */
    @Override
    public boolean hasManagedUsersFeature() {
        PackageManager pm = context.getPackageManager();

        if (pm != null)
            return pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
        else
            return false;
    }

    /**
     * Starts ParentToManagedActivity through the probe action with EXTRA_MAIN set. That activity
     * then launches the main activity and requests policy. The explicit component comes from
     * resolveActivity, and when nothing resolves the call only logs a warning.
     */
    @Override
    public void enterProfile() {
        ResolveInfo resolveInfo = packageManager.resolveActivity(new Intent(ParentToManagedActivity.ACTION),
                0);
        if (resolveInfo == null) {
            LOG.warn("enterProfile failed - ParentToManagerActivity doesn't exist");
            return;
        }

        Intent intent = new Intent(ParentToManagedActivity.ACTION);
        intent.putExtra(ParentToManagedActivity.EXTRA_MAIN, true);
        intent.addFlags(resolveInfo.activityInfo.flags | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.activityInfo.name));
        context.startActivity(intent);
    }

    /**
     * Tells whether the probe action resolves from here. launchMainActivityWithIntent uses this to
     * choose between opening the profile and starting the main activity locally.
     */
    @Override
    public boolean hasParentProfileActivity() {
        Intent intent = new Intent(ParentToManagedActivity.ACTION);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        return resolveInfo != null;
    }

    /**
     * Sends the probe action with the USB-debugging extra, and ParentToManagedActivity then asks
     * the policy module to check compliance. Resolution is checked first, so a missing handler is
     * logged instead of throwing.
     */
    @Override
    public void notifyUsbDebuggingStateChanged() {
        LOG.debug("OnUsbDebuggingEnabledDisabled called : Checking for complaince");
        Intent intent = new Intent(ParentToManagedActivity.ACTION);
        intent.putExtra("USBDEBUGGING_STATECHANGED", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(packageManager) != null) {
            context.startActivity(intent);
        } else {
            LOG.error("Unable to reslove Activity : USB Complaince Check failed");
        }
    }

    /**
     * Walks the running processes visible to this app and calls killProcess on each named one
     * whose uid differs from this app's uid. Any exception ends the walk and is logged rather than
     * rethrown.
     */
    public void killProfileProcesses() {
        LOG.debug("killProfileProcesses");

        try {
            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            int myUserId = android.os.Process.myUid();
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                String name = procInfo.processName;
                if (name == null) {
                    continue;
                }
                if (procInfo.uid != myUserId) {
                    LOG.info("killing process " + name + " with pid " + procInfo.pid);
                    android.os.Process.killProcess(procInfo.pid);
                }
            }
        } catch (Exception e) {
            LOG.error("failed killing processes", e);
        }
    }

    /**
     * Notifies the other profile first, while the profile still exists, then stops processes,
     * drops the Wi-Fi configuration and wipes last. wipeData is called for a profile owner or a
     * device owner; with neither role there is no wipe.
     */
    @Override
    public void removeProfile() {
        LOG.debug("AndroidWrapper", "removing profile");
        notifyRemovingProfile();
        killProfileProcesses();
        wifiPolicy.removePreviousConfiguration();
        if (isProfileOwner()) {
            policyManager.wipeData(0);
        } else if (isDeviceOwner()) {
            policyManager.wipeData(0);
        }
    }

    /**
     * For an enabled policy it grants location permissions when disseminationComplete is set,
     * applies the Wi-Fi policy and remembers its SSID. For a disabled policy it removes the
     * configurations under the SSID remembered from the last enabled policy, or under the SSID in
     * the current properties when none was stored.
     */
    @Override
    public void applyWifiPolicy(PolicyProperties properties,
                                CertificateResponseMsg certStore,
                                boolean disseminationComplete) {
        if (properties == null) {
            LOG.error("Policy properties null. Cannot apply WIFI policy");
            return;
        }

        if (properties.wifi_enabled) {
            grantWifiLocationPermissions(disseminationComplete);
            wifiPolicy.applyWifiPolicy(properties, certStore);
            prefs.putString("wifi_policy_ssid", properties.wifi_ssid);
        } else {
            String prevPolicyWifi =
                    prefs.getString("wifi_policy_ssid", properties.wifi_ssid);
            if (prevPolicyWifi != null) {
                wifiPolicy.removeExistingConfigurations(prevPolicyWifi);
            }
        }
    }

    /**
     * From M, and only once dissemination is complete, grants this app coarse and fine location.
     * In every other case it does nothing.
     */
    private void grantWifiLocationPermissions(boolean disseminationComplete) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (disseminationComplete) {
            policyManager.setPermissionGrantState(adminComponent,
                    context.getPackageName(),
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

            policyManager.setPermissionGrantState(adminComponent,
                    context.getPackageName(),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    /**
     * Reaches the workspace module through a registry proxy, naming the admin receiver as the
     * caller, and reports that a profile was created.
     */
    private void notifyProfileCreated() {
        ModuleRegistry.getProxy(
                AdminReceiver.class.getSimpleName(), IWorkspace.class, null)
                .profileCreated(new IWorkspace.ProfileCreatedMsg());
    }

    /**
     * Adds credentials to the intent through IntentHelper before starting it. The action is in the
     * cross-profile filter from enableCrossProfileIntents. A missing handler is logged, not
     * thrown.
     */
    public void notifyRemovingProfile() {
        Intent intent = new Intent("net.obralix.pws.REMOVING_PROFILE");

        try {
            IntentHelper.putHawkCredentials(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            LOG.debug("notified DPC app in primary account about profile getting removed");
        } catch (ActivityNotFoundException e) {
            LOG.debug("no activity found for handling intent " + intent.getAction().toString());
        }
    }

    /**
     * Same delivery as notifyRemovingProfile, for the finish-registration action.
     */
    @Override
    public void notifyProvisioningCompleted() {
        Intent intent = new Intent("net.obralix.pws.FINISH_REGISTRATION");

        try {
            IntentHelper.putHawkCredentials(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            LOG.debug("notified DPC app in primary account that provisioning was completed");
        } catch (ActivityNotFoundException e) {
            LOG.debug("no activity found for handling intent " + intent.getAction().toString());
        }
    }

    /**
     * Posts an ongoing notification on the high-importance channel. Its full-screen intent and
     * continue button both open the main activity in a fresh task. It uses id 2255, the same as
     * the device-wipe notification, so each one replaces the other.
     */
    @Override
    public void showProvisionNotification() {
        Intent intent = new Intent(context, mainActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        androidx.core.app.NotificationCompat.Builder mBuilder =
                new androidx.core.app.NotificationCompat.Builder(context, "provision_notification_channel");

        mBuilder.setContentTitle((CharSequence) getString(R.string.app_name));
        mBuilder.setContentText((CharSequence) getString(R.string.continue_provisioning));

        final androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();

        bigTextStyle.bigText(getString(R.string.continue_provisioning));
        mBuilder.setStyle(bigTextStyle);

        if (Build.BRAND.equals("google")) {
            mBuilder.setSmallIcon(R.drawable.pixel_status_icon);
        } else {
            mBuilder.setSmallIcon(R.drawable.status_icon);
        }

        mBuilder.setFullScreenIntent(resultPendingIntent, true);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(true);
        mBuilder.setCategory("alarm");
        mBuilder.addAction(0,
                getString(R.string.button_continue),
                resultPendingIntent);

        // Side effect: when the react UI preference is off and the app mode is PWS, the preference
        // is switched on. This happens every time the notification is shown.
        boolean reactUiDisabled = !PrefUtils.getBooleanPrefs(context, "key_enable_react_ui");
        Log.d("AndroidWrapper", "React Native status :" + reactUiDisabled);
        if (reactUiDisabled && DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.PWS) {
            PrefUtils.saveToBooleanPrefs(context, "key_enable_react_ui", true);
        }

        androidx.core.app.NotificationManagerCompat.from(context).notify(2255,
                mBuilder.build());
    }

    /**
     * Opens the new-password screen when this profile's expiration time is at or before now. From
     * N it checks the parent profile the same way through parentPolicyManager, so both screens can
     * open in one call.
     */
    @Override
    public void requestNewPassword() {
        if (policyManager.getPasswordExpiration(adminComponent) <= System.currentTimeMillis()) {
            LOG.info("requesting new password");
            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (parentPolicyManager.getPasswordExpiration(adminComponent) <= System.currentTimeMillis()) {
                LOG.info("requesting new password for parent");
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        return;
    }

    /**
     * From N it asks parentPolicyManager, which in a managed profile checks the parent profile's
     * password; earlier versions ask policyManager. SecurityException and IllegalStateException
     * count as insufficient.
     */
    @Override
    public boolean isPasswordSufficient() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return parentPolicyManager.isActivePasswordSufficient();
            else
                return policyManager.isActivePasswordSufficient();
        } catch (SecurityException e) {
            LOG.error("isPasswordSufficient failed", e);
            return false;
        } catch (IllegalStateException e) {
            LOG.error("isActivePasswordSufficient failed", e);
            return false;
        }
    }

    /**
     * Unlike isPasswordSufficient, this asks policyManager itself and only from N. Below N it
     * reports sufficient without asking. Errors give false.
     */
    @Override
    public boolean isPasswordSufficientSafe() {
        boolean isSufficient = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                isSufficient = policyManager.isActivePasswordSufficient();
            } catch (SecurityException e) {
                LOG.error("isActivePasswordSufficient failed", e);
                isSufficient = false;
            } catch (IllegalStateException e) {
                LOG.error("isActivePasswordSufficient failed", e);
                isSufficient = false;
            }
        }
        return isSufficient;
    }

    /**
     * Calls wipeData with no flags whenever this app is not profile owner.
     */
    @Override
    public void wipeIfNotProfileOwner() {
        if (!isProfileOwner())
            policyManager.wipeData(0);
    }

    @Override
    public void lockNow() {
        LOG.debug("AndroidWrapper: locking now");
        policyManager.lockNow();
    }

    /**
     * Collects the packages of all launcher activities except this app. The set removes duplicates
     * when a package has several launcher entries, and the order of the returned list is
     * unspecified.
     */
    @Override
    public List<String> getLauncherPackages() {
        Set<String> pkgs = new HashSet<>();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        for (ResolveInfo info : resolveInfos) {
            if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                pkgs.add(info.activityInfo.packageName);
            }
        }
        return new ArrayList<>(pkgs);
    }

    /**
     * Unhides every installed package, including those flagged as uninstalled for this user. It
     * first returns early, leaving shortcuts hidden, when this is not a device owner,
     * deviceIdNotFound is set and no check-in has been received.
     */
    @Override
    public void reinstateShortcuts() {
        LOG.debug("reinstateShortcuts");

        if (!isDeviceOwner() && getPrefs().getBoolean("deviceIdNotFound", false) &&
                !getPrefs().getBoolean("GotCheckInFromServer", false)) {
            LOG.debug("Haven't received confirmation of device id. Hiding shortcuts");
            return;
        }

        List<PackageInfo> pkgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            pkgs = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        else
            pkgs = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (PackageInfo info : pkgs) {
            policyManager.setApplicationHidden(adminComponent, info.packageName, false);

            LOG.debug("reinstateShortcuts - show:{}", info.packageName);
        }
    }

    /**
     * Builds a PSPackageInfo for the name: a SHA-1 over all signing certificates, the version
     * code, whether an installer is recorded, and an install state. A package that is not found is
     * returned as AppNotInstalled with its other fields left at their defaults.
     */
    @Override
    public PSPackageInfo getPackageInfo(String packageName) {
        PSPackageInfo ret = new PSPackageInfo(packageName);

        try {
            int flags = PackageManager.GET_SIGNATURES | PackageManager.GET_UNINSTALLED_PACKAGES;

            PackageInfo pinfo = packageManager.getPackageInfo(packageName, flags);

            if (pinfo.signatures != null && pinfo.signatures.length >= 1) {
                // The digest is updated with each signature in the order returned. With two
                // signatures the result is the SHA-1 of their bytes concatenated, not one hash per
                // signature.
                MessageDigest sha1 = MessageDigest.getInstance("sha1");

                for (Signature sig : pinfo.signatures) {
                    sha1.update(sig.toByteArray());
                }

                ret.certificate = CommonUtils.bytesToString(sha1.digest());
            }

            ret.version_code = pinfo.versionCode;


            // An installed and enabled package is SystemEnabled or AppInstalled. Anything else is
            // SystemDisabled or AppNotInstalled. Updated system apps count as system. from_market
            // is set only for installed, enabled packages with an installer. Example: a disabled
            // preloaded app is SystemDisabled.
            boolean isInstalled = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
            boolean isSystemApp = (pinfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;

            String installer = packageManager.getInstallerPackageName(packageName);

            boolean isEnabled = pinfo.applicationInfo.enabled;
            if (isInstalled && isEnabled) {
                if (installer != null) {
                    ret.from_market = true;
                }
                if (isSystemApp) {
                    ret.installState = AppInstallState.SystemEnabled;
                } else {
                    ret.installState = AppInstallState.AppInstalled;
                }
            } else {
                if (isSystemApp) {
                    ret.installState = AppInstallState.SystemDisabled;
                } else {
                    ret.installState = AppInstallState.AppNotInstalled;
                }
            }

            return ret;
        } catch (PackageManager.NameNotFoundException e) {
            ret.installState = AppInstallState.AppNotInstalled;
            return ret;
        } catch (NoSuchAlgorithmException e) {
            // can't happen
            throw new IllegalArgumentException("wtf", e);
        }
    }

    /**
     * Returns the installed packages that are not in the baseline. The baseline is loaded from
     * preferences on first use and kept in memory after that.
     */
    @Override
    public List<String> getNewlyInstalledPackages() {
        loadPreinstalledPackages();

        List<PackageInfo> pkgs = packageManager.getInstalledPackages(0);
        List<String> newPkgs = new Vector<String>();

        for (PackageInfo info : pkgs) {
            if (!preinstalledPackages.contains(info.packageName)) {
                newPkgs.add(info.packageName);
            }
        }
        return newPkgs;
    }

    @Override
    public List<String> getPackageNames() {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    /**
     * Removing a key pair needs N and profile ownership. Otherwise it returns false without
     * trying.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean removeKeyPairForAlias(String alias) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;

        if (isProfileOwner())
            return policyManager.removeKeyPair(adminComponent, alias);
        else
            return false;
    }

    /**
     * -1 is the absent marker: any stored id other than -1 counts as present.
     */
    @Override
    public boolean hasSdpProfileId() {
        return getPrefs().getLong("sdpProfileId", -1) != -1;
    }

    /**
     * Catches only ActivityNotFoundException and logs it, so callers carry on when no screen
     * handles the intent.
     */
    private void startActivitySafely(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.error("Activity not Found : "+e.getMessage());
        }
    }

    /**
     * This and the next two profile-owner methods send actions that are in the cross-profile
     * filter from enableCrossProfileIntents. For any other role they do nothing.
     */
    @Override
    public void enablePulseAsDeviceAdmin() {
        if(isProfileOwner()) {
            Intent intent = new Intent("net.obralix.pws.ENABLE_PULSE_AS_DEVICE_ADMIN");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivitySafely(intent);
        }
    }

    @Override
    public void lockPersonalProfileScreen() {
        if(isProfileOwner()) {
            Intent intent = new Intent("net.obralix.pws.SCREEN_LOCK_IN_PERSONAL_PROFILE");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivitySafely(intent);
        }
    }

    /**
     * Same pattern with its own catch. From Q the same intent is also posted as a full-screen
     * notification, which is skipped if the start throws.
     */
    @Override
    public void sendDeviceWipeIntent() {
        if(isProfileOwner()) {
            try {
                Intent intent = new Intent("net.obralix.pws.DEVICE_WIPE");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    showDeviceWipeNotification(intent);
            }catch (ActivityNotFoundException e) {
                LOG.error("Activity not Found : "+e.getMessage());
            }
        }
    }

    /**
     * Mirrors showProvisionNotification with the wipe text and the given intent. It also uses id
     * 2255, so it replaces a pending provisioning notification and the reverse.
     */
    private void showDeviceWipeNotification(Intent intent) {
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        androidx.core.app.NotificationCompat.Builder mBuilder =
                new androidx.core.app.NotificationCompat.Builder(context, "provision_notification_channel");

        mBuilder.setContentTitle((CharSequence) getString(R.string.action_device_wipe));
        mBuilder.setContentText((CharSequence) getString(R.string.action_device_wipe_message));

        final androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();

        bigTextStyle.bigText(getString(R.string.action_device_wipe_message));
        mBuilder.setStyle(bigTextStyle);

        if (Build.BRAND.equals("google")) {
            mBuilder.setSmallIcon(R.drawable.pixel_status_icon);
        } else {
            mBuilder.setSmallIcon(R.drawable.status_icon);
        }

        mBuilder.setFullScreenIntent(resultPendingIntent, true);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(true);
        mBuilder.setCategory("alarm");
        mBuilder.addAction(0,
                getString(R.string.button_continue),
                resultPendingIntent);

        androidx.core.app.NotificationManagerCompat.from(context).notify(2255,
                mBuilder.build());
    }

    /**
     * Falls back from the set-password screen to general settings, and returns without doing
     * anything if neither resolves. With an activity, the result returns to its onActivityResult
     * under request. Without one, the screen opens in a new task.
     */
    @Override
    public void openPasswordSettings(Activity callback, int request) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        if(intent.resolveActivity(packageManager) == null) {
            intent = new Intent(Settings.ACTION_SETTINGS);
            if(intent.resolveActivity(packageManager) == null) {
                return;
            }
        }

        if (callback != null)
            callback.startActivityForResult(intent, request);
        else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Runs the support library's working-environment check. The outcome arrives only through the
     * callback, not as a return value.
     */
    private void prepareDeviceProvisioning(WorkingEnvironmentCallback callback) {
        LOG.info("prepareForDeviceProvisioning");
        AndroidForWorkAccountSupport deviceInitializer =
                new AndroidForWorkAccountSupport(context, adminComponent);
        deviceInitializer.ensureWorkingEnvironment(callback);
    }

    /**
     * Installs the first entry of a base64 PKCS#12 bundle under alias. Returns false for empty
     * input; when this app owns neither the device nor the profile; when the store, its
     * certificate or its key cannot be read; when the same certificate is already in the keychain
     * under alias; or when installKeyPair fails.
     */
    @Override
    public boolean installCertificate(IAndroidWrapper.InstallCertMsg msg) {
        String base64Pkcs12Cert = msg.base64Pkcs12Cert;
        String pksc12Password = msg.password;
        String alias = msg.alias;

        // Check if any of the input args are void
        if (TextUtils.isEmpty(base64Pkcs12Cert) || TextUtils.isEmpty(pksc12Password) || TextUtils.isEmpty(alias)) {
            LOG.debug("At least one of the input args is empty");
            return false;
        }

        if (!isDeviceOwner() && !isProfileOwner()) {
            LOG.debug("API is called outside managed/device profile");
            return false;
        }

        byte[] pkcs12CertAsByteArray = Base64.decode(base64Pkcs12Cert, Base64.DEFAULT);
        ByteArrayInputStream pkcs12ByteArrayInputStream = new ByteArrayInputStream(pkcs12CertAsByteArray);

        X509Certificate x509Cert = null;
        PrivateKey privateKey = null;

        try {
            KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12");
            char [] keystorePassword = pksc12Password.toCharArray();
            pkcs12KeyStore.load(pkcs12ByteArrayInputStream, keystorePassword);

            // Only the first alias in the keystore is read, and any further entries are ignored.
            // The store password is also used as the key password.
            String certAlias = pkcs12KeyStore.aliases().nextElement();
            x509Cert = (X509Certificate)pkcs12KeyStore.getCertificate(certAlias);
            privateKey = (PrivateKey)pkcs12KeyStore.getKey(certAlias, keystorePassword);

            if (x509Cert == null) {
                LOG.debug("Couldn't get Certificate from PKCS12");
                return false;
            }
            if (privateKey == null) {
                LOG.debug("Couldn't get PrivateKey from PKCS12");
                return false;
            }

        } catch (UnrecoverableKeyException e) {
            LOG.debug("UnrecoverableKeyException : "+e.getMessage());
            return false;
        } catch (NoSuchAlgorithmException e) {
            LOG.debug("NoSuchAlgorithmException : "+e.getMessage());
            return false;
        } catch (CertificateException e) {
            LOG.debug("CertificateException : "+e.getMessage());
            return false;
        } catch (KeyStoreException e) {
            LOG.debug("KeyStoreException : "+e.getMessage());
            return false;
        } catch (IOException e) {
            LOG.debug("IOException : "+e.getMessage());
            return false;
        } catch (IllegalArgumentException e) {
            LOG.debug("IllegalArgumentException in decoding Base64 certificate string: "+e.getMessage());
            return false;
        }

        // Presence is checked by certificate serial number and alias. A match skips installation
        // and returns false, so false does not always mean a failure.
        if (CertUtil.isCertPresentInKeychain(context, x509Cert.getSerialNumber(), alias) == false) {
            LOG.debug("Installing cert SN: {}", x509Cert.getSerialNumber().toString(16));

            // From N, any key pair already under this alias is removed first, so the new pair
            // takes its place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               // remove existing key with this alias, if any
               policyManager.removeKeyPair(adminComponent, alias);
            }

            boolean success;
            success = policyManager.installKeyPair(adminComponent, privateKey, x509Cert, alias);

            if (success) {
                return true;
            } else {
                return false;
            }
        } else {
            LOG.debug("Cert installation skipped as the same cert already present in the keychain");
            return false;
        }
    }

    /**
     * Returns a handle that holds a partial wake lock, acquired at once. With num above 0 the main
     * handler releases it after num seconds, so 30 gives 30000 ms. With 0 or less the caller must
     * call release. The delay is computed in int milliseconds, so num has to stay below 2147484
     * for it to stay positive.
     */
    @Override
    public IAndroidWrapper.Callback acquireWakeLock(int num) {
        PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);

        return new IAndroidWrapper.Callback() {
            Throwable creationStack;
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pwslock");

            {
                wakeLock.acquire();
                LOG.debug("wakelock acquired {}", wakeLock);

                // releases the wake lock after num seconds
                if (num > 0) {
                    // Posted on the main looper, so the timed release runs on the main thread
                    // whichever thread acquired the lock.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LOG.trace("wakelock timed-out after {} seconds - {}", Integer.valueOf(num), wakeLock);
                            release();
                        }
                    }, num * 1000);
                }
            }

            // Synchronized, and the field is nulled after the first release. The timer, the caller
            // and finalize can therefore all call it, and the lock is released only once.
            @Override
            synchronized public void release() {
                if (wakeLock != null) {
                    wakeLock.release();
                    LOG.debug("wakelock released {}", wakeLock);
                    wakeLock = null;
                }
            }

            // If the handle is garbage-collected while still holding the lock, a warning is logged
            // and the lock is released here.
            @Override
            protected void finalize() throws Throwable {
                super.finalize();
                if (wakeLock != null) {
                    LOG.warn("Wakelock leak, created from", creationStack);
                    release();
                }
            }
        };
    }

    @Override
    public void setPackageListenerEnabled(boolean enabled) {
        packageListenerEnabled = enabled;
    }

    /**
     * Dropped unless the listener is enabled. A replacing install is reported as Replaced whatever
     * the action. Otherwise the added, removed and changed actions map to their types, and any
     * other action gives a null type. The event is still sent with the package's current info.
     */
    @Override
    public void onPackageChanged(String packageName, String action, boolean replacing) {
        if (!packageListenerEnabled) {
            return;
        }

        AppChangeType changeType;
        if (replacing) {
            changeType = AppChangeType.Replaced;
        } else {
            switch (action) {
                case "android.intent.action.PACKAGE_ADDED":
                    changeType = AppChangeType.Installed;
                    break;
                case "android.intent.action.PACKAGE_REMOVED":
                    changeType = AppChangeType.Removed;
                    break;
                case "android.intent.action.PACKAGE_CHANGED":
                    changeType = AppChangeType.Changed;
                    break;
                default:
                    changeType = null;
                    break;
            }
        }

        // The info is read after the change, so a removed non-system package is reported as
        // AppNotInstalled.
        PSPackageInfo info = getPackageInfo(packageName);
        IAndroidWrapper.AppStateChanged changed = new IAndroidWrapper.AppStateChanged(info, changeType, packageName);
        changed.packageName = packageName;
        getClient().onAppStateChanged(changed);
    }


    /**
     * Keeps the user from adding or removing accounts of five account types.
     */
    private void disableAccountManagement() {
        // Disable account management
        policyManager.setAccountManagementDisabled(adminComponent, "com.google", true);
        policyManager.setAccountManagementDisabled(adminComponent, "com.android.email", true);
        policyManager.setAccountManagementDisabled(adminComponent, "com.android.exchange", true);
        policyManager.setAccountManagementDisabled(adminComponent, "com.google.android.gm.exchange", true);
        policyManager.setAccountManagementDisabled(adminComponent, "com.google.android.gm.legacyimap", true);
    }

    /**
     * Adds three user restrictions: no account changes, no adding users and no removing users.
     */
    @Override
    public void addAccountRestrictions() {
        // Disable account modification
        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);

        // Disable adding or removing users
        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER);
        policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_REMOVE_USER);
    }

    /**
     * From LOLLIPOP_MR1 through N_MR1 (API 22 to 25) it writes the install_non_market_apps secure
     * setting as 0 or 1; every other level uses the user restriction. Example: on API 24 disabling
     * writes 0, and on API 26 it adds DISALLOW_INSTALL_UNKNOWN_SOURCES.
     */
    @Override
    public void setInstallUnknownSourcesDisabled(boolean disabled) {
        if (disabled) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.LOLLIPOP_MR1 && sdk <= Build.VERSION_CODES.N_MR1) {
                policyManager.setSecureSetting(adminComponent, "install_non_market_apps", "0");
            } else {
                policyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
        } else {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.LOLLIPOP_MR1 && sdk <= Build.VERSION_CODES.N_MR1) {
                policyManager.setSecureSetting(adminComponent, "install_non_market_apps", "1");
            } else {
                policyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
        }
    }

    /**
     * Applies grant states from a map of permission name to state. Returns false for an empty
     * package name, below M, or for a null or empty map. Otherwise it returns the result of the
     * last permission actually applied, so earlier failures are not reflected, and a map whose
     * entries are all skipped gives false.
     */
    @Override
    public boolean setAppPermissions(String packageName,
                                     Map<String, String> kvPermissionsMap) {
        LOG.debug("Setting application permissions");
        if (android.text.TextUtils.isEmpty(packageName)) {
            LOG.debug("package name is empty");
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                kvPermissionsMap == null || kvPermissionsMap.size() == 0) {
            LOG.debug("Running on a pre M device or no Application Permissions in the policy for " + packageName);
            return false;
        }

        int grantState = 0;
        boolean status = false;

        for (Map.Entry<String, String> entry : kvPermissionsMap.entrySet()) {
            String permission = entry.getKey();
            String permissionVal = entry.getValue();
            if (android.text.TextUtils.isEmpty(permission) || android.text.TextUtils.isEmpty(permissionVal)) {
                LOG.debug("key or value is null or empty");
                continue;
            }

            // Only prompt, granted and denied are recognised. Any other value resets the
            // permission to the default state, the same as prompt.
            switch (permissionVal) {
                case "prompt":
                    grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
                    break;
                case "granted":
                    grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
                    break;
                case "denied":
                    grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
                    break;
                default:
                    grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
                    break;
            }
            /*
             * The check is to ensure that only android defined permissions are applied.
             */
            String permRegex = ".*" + "android.permission" + ".*";
            // A name is applied if it contains android.permission, or if it contains com.android
            // followed later by permission. Example: android.permission.CAMERA and
            // com.android.voicemail.permission.ADD_VOICEMAIL are applied; a name with neither is
            // skipped with a log.
            String tempPermRegex = ".*" + "com.android." + "*" + "permission" + ".*";
            Pattern permPattern = Pattern.compile(permRegex);
            Pattern tempPermPattern = Pattern.compile(tempPermRegex);
            Matcher permMatcher = permPattern.matcher(permission);
            Matcher tempPermMatcher = tempPermPattern.matcher(permission);
            if (permMatcher.matches() || tempPermMatcher.matches()) {
                try {
                    LOG.info("Calling setPermissionGrantState for pkg "+ packageName +", permission: "+permission + ", grantState "+grantState);
                    // An IllegalArgumentException for one permission is logged, status keeps its
                    // previous value, and the loop moves on.
                    status = policyManager.setPermissionGrantState(adminComponent, packageName, permission, grantState);
                    LOG.debug("result of setPermissionGrantState: " + status);
                } catch (IllegalArgumentException ex) {
                    LOG.error("Exception calling  setPermissionGrantState: " + ex.getMessage());
                }
            } else {
                LOG.debug("Permission is not an Android defined one. Ignoring");
            }
        }

        return status;
    }

    /**
     * Copies the package's current restrictions into a map, keeping only String, String[], Integer
     * and Boolean values, the same four types setApplicationRestrictions accepts. Other values are
     * logged and dropped. The returned map is never null.
     */
    public Map<String, Object> getApplicationRestrictions(String packageName) {
        LOG.debug("getApplicationRestrictions");
        Bundle restrictions = policyManager.getApplicationRestrictions(adminComponent, packageName);
        Map<String, Object> restrictionsMap = new HashMap<>();
        for (String key : restrictions.keySet()) {
            Object value = restrictions.get(key);
            if (value instanceof String) {
                restrictionsMap.put(key, value);
                continue;
            }
            if (value instanceof String[]) {
                restrictionsMap.put(key, value);
                continue;
            }
            if (value instanceof Integer) {
                restrictionsMap.put(key, value);
                continue;
            }
            if (value instanceof Boolean) {
                restrictionsMap.put(key, value);
                continue;
            }
            LOG.debug("Not a valid restriction entry");
        }
        return restrictionsMap;
    }

    /**
     * Builds a bundle from the four supported value types, skipping empty keys, null values and
     * any other type. Returns false for an empty package name, an empty map, or when no entry
     * survives. Otherwise returns true, even if the platform call threw IllegalStateException,
     * which is only logged. The bundle replaces the package's whole restriction set.
     */
    @Override
    public boolean setApplicationRestrictions(String packageName, Map<String, Object> restrictions) {
        LOG.debug("Setting application restrictions");
        if (TextUtils.isEmpty(packageName)) {
            LOG.debug("package name is empty");
            return false;
        }

        Bundle bundle = new Bundle();
        if (restrictions == null || restrictions.size() == 0) {
            LOG.debug("No Application Restrictions in the policy");
            return false;
        }

        for (Map.Entry<String, Object> entry : restrictions.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (TextUtils.isEmpty(key) || value == null) {
                LOG.debug("key or value is null or empty");
                continue;
            }
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(key, (String[]) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                LOG.debug("Not a valid restriction entry");
            }
        }

        LOG.debug("Setting application restrictions on package name " + packageName);
        if (bundle.size() == 0) {
            LOG.debug("Restrictions bundle is empty");
            return false;
        }

        try {
            policyManager.setApplicationRestrictions(adminComponent, packageName, bundle);
        } catch (IllegalStateException e) {
            LOG.error("Error while setting restriction for Package - " + packageName + ".Error Message: " + e.getMessage());
        }
        return true;
    }

    /**
     * Compares the wanted map with the current one from getApplicationRestrictions, which is never
     * null. A size difference or a missing key means changed. Values are then compared by type,
     * and arrays element by element in order. Example: wanted {a: x} against current {a: y} gives
     * true; both {a: [p, q]} gives false.
     */
    @Override
    public boolean haveApplicationRestrictionsChanged(String packageName, Map<String, Object> restrictions) {
        Map<String, Object> current = getApplicationRestrictions(packageName);
        if (restrictions == null && current == null) {
            return false;
        }
        if (restrictions != null && current == null || restrictions == null && current != null) {
            return true;
        }
        // A null wanted map has already returned by this point, so both maps are non-null from
        // here on.
        if (restrictions.size() != current.size()) {
            return true;
        }
        for (Map.Entry<String, Object> entry : restrictions.entrySet()) {
            String key = entry.getKey();
            if (!current.containsKey(key)) {
                return true;
            }
            Object newValue = restrictions.get(key);
            Object currentValue = current.get(key);
            if (newValue != null && currentValue != null) {
                if (newValue instanceof String && currentValue instanceof String) {
                    if (!newValue.equals(currentValue)) {
                        return true;
                    }
                    continue;
                }
                if (newValue instanceof Boolean && currentValue instanceof Boolean) {
                    if (!newValue.equals(currentValue)) {
                        return true;
                    }
                    continue;
                }
                if (newValue instanceof Integer && currentValue instanceof Integer) {
                    if (!newValue.equals(currentValue)) {
                        return true;
                    }
                    continue;
                }
                if (newValue instanceof String[] && currentValue instanceof String[]) {
                    String[] newValues = (String[]) newValue;
                    String[] currentValues = (String[]) currentValue;
                    if (newValues.length != currentValues.length) {
                        return true;
                    }
                    for (int i = 0; i < newValues.length; i++) {
                        if (!newValues[i].equals(currentValues[i])) {
                            return true;
                        }
                    }
                }
                // Reached for matching arrays and for pairs whose types differ or are not among
                // the four handled. All of these count as unchanged; for example, Integer 5
                // against String 5 is not reported.
                continue;
            }
            // Changed when exactly one side is null. current never holds null values, so this
            // catches a null wanted value.
            if (newValue != null && currentValue == null || newValue == null && currentValue != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short-lived probe activity reached through the probe and admin-enabled actions. onCreate
     * runs one of two actions chosen by extras, handles the admin-enabled action, and then
     * finishes.
     */
    public static class ParentToManagedActivity extends BaseActivity {
        /**
         * savePreinstalledPackages opens ACTION and ACTION_ADMIN_ENABLED across profiles.
         * PROBE_ACTIVITY is the caller name passed to the registry proxies.
         */
        final static public String ACTION = "net.obralix.dpc.probe";
        final static public String EXTRA_MAIN = "main";
        final static public String PROBE_ACTIVITY="probe.activity";
        final static public String ACTION_ADMIN_ENABLED = "net.obralix.dpc.action_enabled";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The USB-debugging extra takes precedence over EXTRA_MAIN. With neither extra,
            // nothing in this chain runs.
            if(getIntent().getBooleanExtra("USBDEBUGGING_STATECHANGED", false)) {
                ModuleRegistry.getProxy(PROBE_ACTIVITY,
                        IPolicy.class, null).checkComplianceActionRequired();
            } else if (getIntent().getBooleanExtra(EXTRA_MAIN, false)) {
                IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(PROBE_ACTIVITY,
                        IAndroidWrapper.class, null);

                androidWrapper.launchMainActivity();
                ModuleRegistry.getProxy(PROBE_ACTIVITY,
                        IPolicy.class, null).requestPolicy();

            }
            // Checked separately from the extras above: stores the reported admin state with
            // setBoolean and asks the policy module to refresh.
            if(getIntent().getAction().equals(ACTION_ADMIN_ENABLED)){
                boolean isDeviceAdmin = getIntent().getBooleanExtra("DEVICE_ADMIN_ENABLED", false);
                IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(PROBE_ACTIVITY,
                        IAndroidWrapper.class, null);
                androidWrapper.getPrefs().setBoolean("DEVICE_ADMIN_ENABLED",isDeviceAdmin);
                ModuleRegistry.getProxy(PROBE_ACTIVITY,
                        IPolicy.class, null).refreshPolicy();

            }
                // Finishes after handling, whichever branch ran.
                finish();
        }

        /**
         * Shows the request and result codes in a toast; nothing else is done with the result.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            Toast.makeText(this,"Got reuslt device admin setting,"+requestCode+" , "+resultCode,Toast.LENGTH_SHORT).show();
        }

        /**
         * Handles the admin-enabled action the same way as onCreate, then shows the profile-owner
         * state in a toast.
         */
        @Override
        protected void onNewIntent(Intent intent) {
            Log.i("ParentToManaged", "onNewIntent: ");
            if(getIntent().getAction().equals(ACTION_ADMIN_ENABLED)){
                boolean isDeviceAdmin = getIntent().getBooleanExtra("DEVICE_ADMIN_ENABLED", false);
                IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(PROBE_ACTIVITY,
                        IAndroidWrapper.class, null);
                androidWrapper.getPrefs().setBoolean("DEVICE_ADMIN_ENABLED",isDeviceAdmin);
                ModuleRegistry.getProxy(PROBE_ACTIVITY,
                        IPolicy.class, null).refreshPolicy();

                if(androidWrapper.isProfileOwner()) {
                    Toast.makeText(this, "Awesome" + isDeviceAdmin, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this, "Bad" + isDeviceAdmin, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public Class getMainActivityClass() {
        return mainActivityClass;
    }

    @Override
    public String getString(int id) {
        return context.getString(id);
    }

    @Override
    public String getFormattedString(int id, Object... args) {
        return context.getString(id, args);
    }

    /**
     * Queries the services content provider for android_id and converts the decimal value in
     * column 1 to hex. Example: a stored 255 becomes ff. No cursor, no row, or any parse error
     * gives null. Once a cursor is obtained, it is closed on every path.
     */
    @Override
    public String getGsfAndroidId() {
        Uri uri = Uri.parse("content://com.google.android.gsf.gservices");
        String[] selectionArgs = {"android_id"};
        Cursor cursor = context.getContentResolver().query(uri, null, null, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return Long.toHexString(Long.parseLong(cursor.getString(1)));
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Records the installed packages as the baseline. preinstalledPackages is set to an empty set
     * first, so getNewlyInstalledPackages skips loading and treats every installed package as new,
     * and the baseline becomes the full list. The list is stored comma-joined. The probe actions
     * are then opened across profiles, and the probe activity is enabled.
     */
    @Override
    public void savePreinstalledPackages() {
        preinstalledPackages = new HashSet<String>();
        preinstalledPackages.addAll(getNewlyInstalledPackages());

        StringBuilder sb = new StringBuilder();
        for (String pkg : preinstalledPackages) {
            sb.append(",");
            sb.append(pkg);
        }
        LOG.debug("savePreinstalledPackages: {}", sb);
        // The loop writes a comma before each name, so substring(1) drops the first one. Example:
        // a and b build ,a,b, which is stored as a,b.
        getPrefs().putString("android.init.pkgs", sb.toString().substring(1));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ParentToManagedActivity.ACTION);
        intentFilter.addAction(ParentToManagedActivity.ACTION_ADMIN_ENABLED);
        // Opens the probe and admin-enabled actions in both directions, and the next step enables
        // ParentToManagedActivity so this package has a handler for them.
        policyManager.addCrossProfileIntentFilter(adminComponent, intentFilter,
                DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT |
                        DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);

        // enable parent to managed activity
        ComponentName componentName = new ComponentName(context, ParentToManagedActivity.class);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Lazy load: returns at once when the set already exists. Otherwise it splits the comma-joined
     * preference back into names.
     */
    void loadPreinstalledPackages() {
        if (preinstalledPackages != null) {
            return;
        }
        preinstalledPackages = new HashSet<String>();

        String pkgList = getPrefs().getString("android.init.pkgs", "");
        String[] pkgs = pkgList.split(",");

        preinstalledPackages.addAll(Arrays.asList(pkgs));
    }

    /**
     * Resolves the class by name. An unknown name is rethrown as a RuntimeException with the name
     * in its message.
     */
    @Override
    public void setMainActivityClass(String className) {
        try {
            mainActivityClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("missing main activity class: " + className);
        }
    }

    @Override
    public void launchMainActivity() {
        launchMainActivityWithIntent((Intent) null);
    }

    /**
     * When this app is not profile owner and the probe resolves, it hands off to enterProfile and
     * the passed intent is not used. Otherwise it starts the main activity in a fresh task with
     * the passed intent's extras copied in.
     */
    @Override
    public void launchMainActivityWithIntent(Intent intent) {


        if (!isProfileOwner() && hasParentProfileActivity()) {
            enterProfile();
            return;
        }

        Intent intentObj = new Intent(context, mainActivityClass);
        intentObj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                intentObj.putExtras(intent.getExtras());
                if (intent.getBooleanExtra("addClearTaskFlag", false))
                    intentObj.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }

        context.startActivity(intentObj);
    }

    /**
     * Runs action on every connectivity broadcast. The receiver is returned because the caller
     * needs it to unregister.
     */
    @Override
    public Object registerConnectivityReceiver(final Runnable action) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.run();
            }
        };

        context.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return broadcastReceiver;
    }

    /**
     * Below N only the parent limit is applied, through policyManager, and any other profile type
     * is ignored. From N the parent limit goes through parentPolicyManager and every other type
     * through policyManager.
     */
    @Override
    public void setMaxFailedPasswords(int limit, ProfileType type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (type == ProfileType.ParentProfile)
                policyManager.setMaximumFailedPasswordsForWipe(adminComponent, limit);
        } else {
            if (type == ProfileType.ParentProfile)
                parentPolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, limit);
            else
                policyManager.setMaximumFailedPasswordsForWipe(adminComponent, limit);
        }
    }

    /**
     * Chooses the manager the same way as setMaxFailedPasswords: below N only the parent profile
     * is handled.
     */
    @Override
    public void applyPasswordComplexity(PasswordComplexityMsg policy, ProfileType profileType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (profileType == ProfileType.ParentProfile)
                applyPasswordPolicy(policyManager, policy);
        } else {
            if (profileType == ProfileType.ParentProfile)
                applyPasswordPolicy(parentPolicyManager, policy);
            else
                applyPasswordPolicy(policyManager, policy);
        }
    }

    /**
     * A negative field or a null quality leaves that setting unchanged, so a message can change
     * only some rules. Days and seconds become milliseconds: 30 days gives 2592000000, and a
     * 300-second lock timeout gives 300000. A state or security error stops the remaining settings
     * and is printed, not rethrown.
     */
    private void applyPasswordPolicy(DevicePolicyManager policy, PasswordComplexityMsg msg) {
        try {
            if (msg.quality != null)
                policy.setPasswordQuality(adminComponent, getPasswordQualityValue(msg.quality));
            if (msg.password_expiration_days >= 0)
                policy.setPasswordExpirationTimeout(adminComponent, TimeUnit.DAYS.toMillis(msg.password_expiration_days));
            if (msg.passcode_history >= 0)
                policy.setPasswordHistoryLength(adminComponent, msg.passcode_history);
            if (msg.passcode_length >= 0){
                Log.d("AndroidWrapper", "msg.passcode_length :"+msg.passcode_length);
                policy.setPasswordMinimumLength(adminComponent, msg.passcode_length);
            }
            if (msg.require_lower >= 0)
                policy.setPasswordMinimumLowerCase(adminComponent, msg.require_lower);
            if (msg.require_upper >= 0)
                policy.setPasswordMinimumUpperCase(adminComponent, msg.require_upper);
            if (msg.require_letters >= 0)
                policy.setPasswordMinimumLetters(adminComponent, msg.require_letters);
            if (msg.require_number >= 0)
                policy.setPasswordMinimumNumeric(adminComponent, msg.require_number);
            if (msg.require_non_letter >= 0)
                policy.setPasswordMinimumNonLetter(adminComponent, msg.require_non_letter);
            if (msg.require_special >= 0)
                policy.setPasswordMinimumSymbols(adminComponent, msg.require_special);
            if (msg.lock_timeout > -1)
                policy.setMaximumTimeToLock(adminComponent, TimeUnit.SECONDS.toMillis(msg.lock_timeout));
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null maps to 0, and a quality missing from the table throws IllegalArgumentException.
     */
    int getPasswordQualityValue(PasswordQuality quality) {
        if (quality == null)
            return 0;

        for (PasswordQualityEntry entry : passwordQualities) {
            if (entry.quality == quality)
                return entry.qualityValue;
        }
        throw new IllegalArgumentException("invalid password quality: " + quality);
    }

    /**
     * Sets a one-shot wakeup alarm at the absolute time when. The intents differ only in extras,
     * so alarms are told apart by request code, and passing 0 or 2 here replaces the policy or
     * check alarm.
     */
    @Override
    public void scheduleAlarm(int requestCode, long when) {
        Intent intent = new Intent("net.obralix.pws.ALARM_RECEIVED");
        intent.setClass(context, AlarmBroadcastReceiver.class);
        intent.putExtra("requestCode", requestCode);
        PendingIntent pIntent = PendingIntent.getBroadcast(JunosApplication.getApplication(),
                requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, pIntent);
    }

    /**
     * triggerAtMillis is an offset from now, and a random jitter of up to one hour is subtracted
     * from it. From M a single alarm is set and intervalMillis is ignored, so the next one has to
     * be scheduled again. Earlier versions set a repeating alarm whose interval is shortened by
     * the same jitter. Example: offset 6 h, interval 24 h and jitter 20 min fire in 5 h 40 min,
     * then every 23 h 40 min.
     */
    @Override
    public void scheduleRepeatingAlarm(PolicyScope policyScope, long triggerAtMillis,
                                       long intervalMillis) {
        long randomValue = randomJitter(TimeUnit.HOURS.toMillis(1));
        // The policy scope uses the request-code-0 intent, and any other scope uses the code-2
        // intent. Both are null when skipAlarmSetup was set.
        PendingIntent intent = policyScope == PolicyScope.policy? policyAlarmIntent : checkAlarmIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LOG.debug("calling setAndAllowWhileIdle Alarm API, random value = "+randomValue);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + triggerAtMillis - randomValue, intent);
        } else {
            LOG.debug("calling setInexactRepeating Alarm API, random value = "+randomValue);
            try {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + triggerAtMillis - randomValue,
                        intervalMillis - randomValue, intent);
            }catch (SecurityException e) {
                LOG.error("calling setInexactRepeating Alarm API failed", e);
            }
        }
    }

    /**
     * Every call schedules the on-demand VPN alarm timeInMillis from now and replaces an earlier
     * one, because the same PendingIntent is reused. RTC alarms do not wake a sleeping device.
     * Below Lollipop nothing is scheduled.
     */
    @Override
    public void scheduleExactAlarm(int alarm, long timeInMillis) {
        LOG.debug("calling setExact Alarm API");

        // Created once per instance with request code 1 and kept, so cancelOnDemandAlarm can
        // cancel the same alarm.
        if (onDemandVpnIntent == null) {
            Intent intent = new Intent();
            intent.setClass(context, OnDemandVPN.OnDemandAlarmBroadcastReceiver.class);
            intent.setAction("net.obralix.pws.ALARM_RECEIVED");
            intent.putExtra("OnDemandRequestCode", 1);
            onDemandVpnIntent = PendingIntent.getBroadcast(context, 1, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            LOG.debug("Pending Intent for OnDemandVPN alarm set");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + timeInMillis, onDemandVpnIntent);
            LOG.debug("setExact Alarm API called ");
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + timeInMillis, onDemandVpnIntent);
            LOG.debug("setExact Alarm API called");
        }
    }


    /**
     * Does nothing until scheduleExactAlarm has run on this instance, because the PendingIntent is
     * built only there.
     */
    @Override
    public void cancelOnDemandAlarm() {
        LOG.debug("cancel pending intent for OnDemand VPN Alarm");

        if (onDemandVpnIntent != null) {
            alarmManager.cancel(onDemandVpnIntent);
        }
    }

    /**
     * Uniform value in [0, maxValue). nextDouble is below 1, so with one hour the result is at
     * most 3599999 ms.
     */
    private long randomJitter(long maxValue) {
        Random random = new Random();
        return (long) (random.nextDouble() * maxValue);
    }


    public static class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("Alarm received");
            // The wrapper is looked up when an alarm arrives (the application has registered it by
            // then; the registry caches the proxy), and every alarm is forwarded to the module's client.
            IAndroidWrapper wrapper = ModuleRegistry.getProxy(AlarmBroadcastReceiver.class.getSimpleName(),
                    IAndroidWrapper.class, null);
            wrapper.onAlarmReceived2(intent);
        }
    }

    @Override
    public void onAlarmReceived2( Intent intent){
        getClient().onAlarmReceived(intent);
    }


    /**
     * Both shortcuts end in showNotificationFull, with the arguments they lack passed as null.
     */
    @Override
    public void showNotification(String id, Intent launchIntent) {
        showNotificationWithReason(id, launchIntent, null);
    }

    @Override
    public void showNotificationWithReason(String id, Intent launchIntent, String reason) {
        showNotificationFull(id, launchIntent, reason, null);
    }

    /**
     * Builds the text in three steps. The switch appends a message for the id and sets the icon,
     * ongoing flag and notification id. A non-empty reason is appended after the word because. A
     * non-empty explicitMessage then replaces all of it. Example: policyneedstoenablegps with
     * reason R shows the location text followed by because R, under id 2233.
     */
    @Override
    public void showNotificationFull(String id, Intent launchIntent, String reason, String explicitMessage) {
        androidx.core.app.NotificationCompat.Builder mBuilder;
        // profileEnabled and ids not matched by the switch post under id 0. Locked, blocked,
        // removed and non-compliant share 1111, which clearDefaultNotification cancels, so each
        // replaces the others.
        int notificationId = 0;
        mBuilder = new androidx.core.app.NotificationCompat.Builder(context, "pws_notification_channel");

        mBuilder.setContentTitle((CharSequence) context.getString(R.string.app_name));
        mBuilder.setAutoCancel(true);

        StringBuilder notificationMessage = new StringBuilder();

        switch (id) {
            case "profileEnabled":
                notificationMessage.append(context.getString(R.string.notification_profile_enabled));
                mBuilder.setSmallIcon(R.drawable.pixel_status_workspace);
                break;

            case "profileLocked":
                notificationMessage.append(context.getString(R.string.blocked_profile_message));
                mBuilder.setSmallIcon(R.drawable.pixel_status_warning);
                mBuilder.setOngoing(true);
                notificationId = 1111;
                break;

            case "profileBlocked":
                notificationMessage.append(context.getString(R.string.blocked_profile_message));
                mBuilder.setSmallIcon(R.drawable.pixel_status_warning);
                mBuilder.setOngoing(true);
                notificationId = 1111;
                break;

            case "profileRemoved":
                notificationMessage.append(context.getString(R.string.removed_profile_message));
                mBuilder.setSmallIcon(R.drawable.pixel_status_warning);
                mBuilder.setOngoing(true);
                notificationId = 1111;
                break;

            case "deviceNonCompliant":
                notificationMessage.append(context.getString(R.string.warning_device_noncompliant));
                mBuilder.setSmallIcon(R.drawable.pixel_status_warning);
                mBuilder.setOngoing(true);
                notificationId = 1111;
                break;

            case "policyNeedsRefresh":
                notificationMessage.append(explicitMessage);
                mBuilder.setSmallIcon(R.drawable.pixel_status_warning);
                notificationId = 2222;
                break;

            case "policyneedstoenablegps":
                notificationMessage.append(context.getString(R.string.policy_needs_location));
                mBuilder.setSmallIcon(R.drawable.pixel_status_warning);
                mBuilder.setOngoing(true);
                notificationId = 2233;
                break;

            case "deviceAdminNotEnabled":
                notificationMessage.append(reason);
                mBuilder.setSmallIcon(R.drawable.pixel_status_warning);
                mBuilder.setOngoing(true);
                notificationId = 2244;
                break;

            default:
                break;
        }

        if (reason != null && !reason.isEmpty()) {
            notificationMessage.append(" because ").append(reason);
        }

        if(!TextUtils.isEmpty(explicitMessage))
            notificationMessage = new StringBuilder(explicitMessage);

        final androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationMessage.toString());
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentText((CharSequence) notificationMessage.toString());

        // Without a launch intent the main activity is used. If that class was never set, nothing
        // is posted.
        if (launchIntent == null) {
            Class mainActivityClass = getMainActivityClass();
            if (mainActivityClass == null) {
                LOG.error("mainActivityClass is null, launchIntent is empty!");
                return;
            }

            launchIntent = new Intent(context, mainActivityClass);
        }

        // Launch intents that are equal apart from extras share one PendingIntent, and
        // FLAG_UPDATE_CURRENT gives it the extras of the latest post.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    @Override
    public void cancelNotification(int id) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(id);
    }

    @Override
    public void clearDefaultNotification() {
        cancelNotification(1111);
    }

    /**
     * Grants coarse and fine location when enable is true. false leaves the current grant states
     * as they are.
     */
    @Override
    public void grantLocationPermissions(boolean enable) {
        if (enable) {
            policyManager.setPermissionGrantState(adminComponent,
                    context.getPackageName(),
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

            policyManager.setPermissionGrantState(adminComponent,
                    context.getPackageName(),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    /**
     * A profile owner needs nothing. An app that is already an active admin reports that through
     * sendDeviceAdminEnabledIntent. Otherwise the system add-admin screen opens with an
     * explanation, and its result returns to activity under requestCode.
     */
    @Override
    public void requestDeviceAdmin(Activity activity, int requestCode) {
       // nothing to do when running as profile owner
        if(isProfileOwner())
            return;

        if(isPulseAppDeviceAdmin())
            sendDeviceAdminEnabledIntent(activity,true);
        else {
            Intent intentDeviceAdminSettings = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intentDeviceAdminSettings.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intentDeviceAdminSettings.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_message));
            activity.startActivityForResult(intentDeviceAdminSettings, requestCode);
        }
    }

    /**
     * Also does nothing for a profile owner. The probe action is resolved only to find the
     * handling component, which is then started explicitly with the admin-enabled action and the
     * DEVICE_ADMIN_ENABLED extra.
     */
    @Override
    public void sendDeviceAdminEnabledIntent(Context context, boolean isEnable) {
        if(isProfileOwner())
            return;

        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(new Intent(ParentToManagedActivity.ACTION),
                0);
        if (resolveInfo == null) {
            LOG.warn("enterProfile failed - ParentToManagerActivity doesn't exist");
            return;
        }
        Intent intent = new Intent(ParentToManagedActivity.ACTION_ADMIN_ENABLED);
        intent.putExtra("DEVICE_ADMIN_ENABLED", isEnable);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.activityInfo.name));
        try {
            context.startActivity(intent);
        }catch (ActivityNotFoundException e){
            LOG.error("sendDeviceIntentToWorkprofile: ActivityNotFoundException : "+e.getMessage());
        }
    }

    @Override
    public boolean isMcEnrolmentProgress() {
        return getPrefs().getBoolean("isMcEnrolmentProgress", false);
    }

    @Override
    public void setMcEnrolmentProgress(boolean isInProgress) {
        getPrefs().setBoolean("isMcEnrolmentProgress", isInProgress);
    }

    @Override
    public boolean isUpgradingFromMc() {
        return getPrefs().getBoolean("isUpgradingFromMc", false);
    }

    @Override
    public void setUpgradingFromMc(boolean isUpgradingFromMc) {
        getPrefs().setBoolean("isUpgradingFromMc", isUpgradingFromMc);
    }

    @Override
    public boolean isMcEnrolled() {
        return getPrefs().getBoolean("isMcEnrolled", false);
    }

    /**
     * Stored as the text true or false through putString instead of setBoolean, and parseBoolean
     * turns any other text into false. A key written as a string must keep being read with
     * getString, because reading it as a boolean fails with a type error.
     */
    @Override
    public boolean isUpgradingToWorkspace() {
        return Boolean.parseBoolean(getPrefs().getString("mIsUpgradingToWorkspace", String.valueOf(false)));
    }

    @Override
    public void setUpgradingToWorkspace(boolean isUpgrdWs) {
        getPrefs().putString("mIsUpgradingToWorkspace", String.valueOf(isUpgrdWs));
    }

    @Override
    public void setMcEnrolled(boolean isMcEnrolled) {
        getPrefs().setBoolean("isMcEnrolled", isMcEnrolled);
    }

    @Override
    public boolean isSdpEnrollAllowed() {
        return Boolean.parseBoolean(getPrefs().getString("isSDPEnrollAllowed", String.valueOf(false)));
    }

    @Override
    public void setSdpEnrollAllowed(boolean isSdpEnrollAllowed) {
        getPrefs().putString("isSDPEnrollAllowed", String.valueOf(isSdpEnrollAllowed));
    }

    /**
     * Defaults to true, so the warning shows until it is switched off.
     */
    @Override
    public boolean getShowSdpEnrollLimitWarning() {
        return getPrefs().getBoolean("showSDPEnrollLimitWarning", true);
    }

    @Override
    public void setShowSdpEnrollLimitWarning(boolean show) {
        getPrefs().setBoolean("showSDPEnrollLimitWarning", show);
    }

    /**
     * Generic boolean accessors on the shared store. A missing key reads as false.
     */
    @Override
    public boolean getBooleanPreference(String key) {
        return prefs.getBoolean(key, false);
    }

    @Override
    public void setBooleanPreference(String key, boolean value) {
        prefs.setBoolean(key, value);
    }

    /**
     * This setter and the next two read the current state first and write only when it differs
     * from the wanted one.
     */
    @Override
    public void setScreenCaptureDisabled(boolean disabled) {
        if (policyManager.getScreenCaptureDisabled(adminComponent) != disabled) {
            policyManager.setScreenCaptureDisabled(adminComponent, disabled);
        }
    }

    @Override
    public void setCrossProfileCallerIdDisabled(boolean disabled) {
        if (policyManager.getCrossProfileCallerIdDisabled(adminComponent) != disabled) {
            policyManager.setCrossProfileCallerIdDisabled(adminComponent, disabled);
        }
    }

    @Override
    public void setCameraDisabled(boolean disabled) {
        if (policyManager.getCameraDisabled(adminComponent) != disabled) {
            policyManager.setCameraDisabled(adminComponent, disabled);
        }
    }

    @Override
    public void setSdpDeviceInfoUpdateRequired(boolean enabled) {
        getPrefs().putString("mIsSdpDeviceInfoUpdateRequired", String.valueOf(enabled));
    }

    /**
     * Defaults to true: an update counts as required until it is cleared.
     */
    @Override
    public boolean isSdpDeviceInfoUpdateRequired() {
        return Boolean.parseBoolean(getPrefs().getString("mIsSdpDeviceInfoUpdateRequired", String.valueOf(true)));
    }

    @Override
    public void setVpnState(int state) {
        getPrefs().putString("mVpnState", String.valueOf(state));
    }

    /**
     * Stored as decimal text, with 0 when absent. A stored value that is not a number makes
     * parseInt throw NumberFormatException.
     */
    @Override
    public int getVpnState() {
        return Integer.parseInt(getPrefs().getString("mVpnState", String.valueOf(0)));
    }

    @Override
    public void setPztAutoLaunch(boolean enabled) {
        getPrefs().putString("mIsPztAutoLaunch", String.valueOf(enabled));
    }

    @Override
    public boolean isPztAutoLaunch() {
        return Boolean.parseBoolean(getPrefs().getString("mIsPztAutoLaunch", String.valueOf(false)));
    }

    @Override
    public void setClassicOnDemandEnabled(boolean enabled) {
        getPrefs().putString("mIsClassicODEnabled", String.valueOf(enabled));
    }

    /**
     * Defaults to true, unlike the other string-backed flags near it.
     */
    @Override
    public boolean isClassicOnDemandEnabled() {
        return Boolean.parseBoolean(getPrefs().getString("mIsClassicODEnabled", String.valueOf(true)));
    }

    @Override
    public void setPztMonitoringEnabled(boolean enabled) {
        getPrefs().putString("mIsPztMonitoringEnabled", String.valueOf(enabled));
    }

    @Override
    public boolean isPztMonitoringEnabled() {
        return Boolean.parseBoolean(getPrefs().getString("mIsPztMonitoringEnabled", String.valueOf(false)));
    }

    @Override
    public void setPztConnected(boolean enabled) {
        getPrefs().putString("mIsPztConnected", String.valueOf(enabled));
    }

    @Override
    public boolean isPztConnected() {
        return Boolean.parseBoolean(getPrefs().getString("mIsPztConnected", String.valueOf(false)));
    }

    @Override
    public void setPztPrevStateMonitoring(boolean enabled) {
        getPrefs().putString("mIsPztPrevStateMonitoring", String.valueOf(enabled));
    }

    @Override
    public boolean isPztPrevStateMonitoring() {
        return Boolean.parseBoolean(getPrefs().getString("mIsPztPrevStateMonitoring", String.valueOf(false)));
    }

    @Override
    public void setPrefTempCredentials(String data) {
        getPrefs().putString("mPrefTempCredentials", data);
    }

    public String getPrefTempCredentials() {
        return getPrefs().getString("mPrefTempCredentials", "");
    }

    @Override
    public void setForceVpnCertInstall(boolean enabled) {
         getPrefs().setBoolean("force_vpn_cert_install", enabled);
    }

    @Override
    public boolean isForceVpnCertInstall() {
        return getPrefs().getBoolean("force_vpn_cert_install", false);
    }

    @Override
    public void setMdEnrolmentProgress(boolean inProgress) {
        getPrefs().putString("isMDEnrolmentProgress", String.valueOf(inProgress));
    }

    @Override
    public boolean isMdEnrolmentProgress() {
        return Boolean.parseBoolean(getPrefs().getString("isMDEnrolmentProgress", String.valueOf(false)));
    }

    public boolean isSdpCertInstalled() {
        return Boolean.parseBoolean(getPrefs().getString("mPrefIsSDPCertInstalled", String.valueOf(false)));
    }

    @Override
    public void setSdpCertInstalled(boolean enabled) {
        getPrefs().putString("mPrefIsSDPCertInstalled", String.valueOf(enabled));
    }

    @Override
    public void setSdpDeviceOsVersion(String version) {
        getPrefs().putString("mSdpDeviceOsVersion", version);
    }

    /**
     * Defaults to the text 1 when no version was stored.
     */
    @Override
    public String getSdpDeviceOsVersion() {
        return getPrefs().getString("mSdpDeviceOsVersion", String.valueOf(1));
    }

    /**
     * The longer path is tested first, because a URL containing /login/enroll also contains
     * /enroll. Example: a path ending in /login/enroll stores VERSION_3, /enroll alone stores
     * VERSION_2_5, and anything else stores VERSION_UNKNOWN.
     */
    @Override
    public void setSdpVersionFromUrl(String sdpUrl) {
        if (sdpUrl.contains("/login/enroll"))
            getPrefs().putString("mPrefSDPVersion", SDPEnrollmentController.SDPVersion.VERSION_3.name());
        else if (sdpUrl.contains("/enroll"))
            getPrefs().putString("mPrefSDPVersion", SDPEnrollmentController.SDPVersion.VERSION_2_5.name());
        else
            getPrefs().putString("mPrefSDPVersion", SDPEnrollmentController.SDPVersion.VERSION_UNKNOWN.name());
    }

    /**
     * Turns the stored name back into an enum value with valueOf, or returns VERSION_UNKNOWN when
     * nothing is stored.
     */
    @Override
    public SDPEnrollmentController.SDPVersion getSdpVersion() {
        return SDPEnrollmentController.SDPVersion.valueOf(getPrefs().getString("mPrefSDPVersion", SDPEnrollmentController.SDPVersion.VERSION_UNKNOWN.name()));
    }

    @Override
    public WifiPolicyManager getWifiPolicy() {
        return wifiPolicy;
    }

    /**
     * Debug builds always get sandbox. Otherwise afw needs both the managed-users feature and a
     * handler for the managed-profile provisioning intent; missing either gives sandbox.
     */
    @Override
    public ContainerType getProvisioningMode() {
        if (DebugFlags.isDebugBuild())
            return ContainerType.sandbox;

        PackageManager pm = this.packageManager;
        if (!pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS))
            return ContainerType.sandbox;

        Intent managedProvisioning = new Intent(
                DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        managedProvisioning.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                context.getApplicationContext().getPackageName());

        boolean canProvision = managedProvisioning.resolveActivity(pm) != null;
        if (canProvision)
            return ContainerType.afw;

        return ContainerType.sandbox;
    }

    /**
     * Below M, or without the fingerprint permission, reports false.
     */
    @Override
    public boolean isFingerprintAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (androidx.core.content.ContextCompat.checkSelfPermission( context,
                Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return (fingerprintManager == null || fingerprintManager.isHardwareDetected());
    }

    /**
     * Adds the named user restriction when disabled is true and clears it otherwise.
     */
    @Override
    public void setUserRestriction(String restriction, boolean disabled) {
        if (disabled) {
            policyManager.addUserRestriction(adminComponent, restriction);
        } else {
            policyManager.clearUserRestriction(adminComponent, restriction);
        }
    }

    /**
     * Works in two asynchronous stages: the support library first prepares the working
     * environment, and only on success adds the work account with the queried token. Success
     * reaches the client as onAfwAccountProfileCreated, and a failure in either stage as
     * onAfwProfileCreationFailed.
     */
    @Override
    public void createAfwAccountProfile(final IWorkspaceRestProtocol.QueryAfwAuthToken queryToken) {
        LOG.info("createAfwAccountProfile");
        final AndroidForWorkAccountSupport supportLib = new AndroidForWorkAccountSupport(context, adminComponent);

        supportLib.ensureWorkingEnvironment(new WorkingEnvironmentCallback(){
            @Override
            public void onSuccess() {
                supportLib.addAndroidForWorkAccount(queryToken.token, new WorkAccountAddedCallback() {
                    @Override
                    public void onAccountReady(Account account, String deviceHint) {
                        LOG.info("afw account profile created");
                        getClient().onAfwAccountProfileCreated();
                    }

                    @Override
                    public void onFailure(WorkAccountAddedCallback.Error failureReason) {
                        LOG.error("failed creating afw account - " + failureReason);
                        getClient().onAfwProfileCreationFailed();
                    }
                });
            }

            @Override
            public void onFailure(final WorkingEnvironmentCallback.CheckinFailure failureReason) {
                LOG.error("failed initializing dpc support library - " + failureReason);
                getClient().onAfwProfileCreationFailed();
            }
        });
    }

    /**
     * Starts managed-profile provisioning for a result. From M the admin is named by component,
     * before that by package. The caller's extras and this app's string preferences travel in the
     * admin extras bundle, which restorePrefsFromBundle can write back. Returns true once the
     * intent is started; without a handler it shows a snackbar and returns false.
     */
    @Override
    public boolean provisionManagedProfile(Activity activity, int requestCode,
                                           PersistableBundle extras) {
        // A null activity fails here with NullPointerException before any other work.
        com.google.common.base.Preconditions.checkNotNull(activity, "activity");

        LOG.debug("Start creating managed profile here");

        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    AdminReceiver.getComponentName(activity));
        else
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    context.getPackageName());

        extras = buildPrefsBundle(extras);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } else {
            SnackbarHelper.showSnackbar(activity, "Device provisioning is not enabled",
                    Snackbar.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Works like provisionManagedProfile, except that a device this app already owns skips the
     * provisioning screen. On that path the working environment is prepared and, on success, the
     * workspace module is told a profile was created. That path returns true at once, before the
     * asynchronous check finishes.
     */
    @Override
    public boolean provisionManagedDevice(Activity activity, int requestCode,
                                           PersistableBundle extras) {
        com.google.common.base.Preconditions.checkNotNull(activity, "activity");

        LOG.debug("Start creating managed Device here");

        if (isDeviceOwner()) {
            LOG.info("createDeviceProfile:  Device is already provisioned");

            prepareDeviceProvisioning(new WorkingEnvironmentCallback() {
                @Override
                public void onSuccess() {
                    LOG.info("onSuccess: WorkingEnviornment  ");
                    notifyProfileCreated();
                }

                @Override
                public void onFailure(WorkingEnvironmentCallback.CheckinFailure checkinFailure) {
                    LOG.error("onFailure: Unable to setup WorkingEnvironment");
                }
            });
            return true;
        }

        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    AdminReceiver.getComponentName(activity));
        else
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    context.getPackageName());

        extras = buildPrefsBundle(extras);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } else {
            SnackbarHelper.showSnackbar(activity, "Device provisioning is not enabled",
                    Snackbar.LENGTH_SHORT);
        }
        return false;
    }

    @Override
    public void openDevelopmentSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Registered by the constructor. It forwards the two profile broadcasts to onProfileAdded and
     * onProfileRemoved on the client and ignores any other action.
     */
    private class ProfileChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_MANAGED_PROFILE_ADDED)) {
                LOG.debug("Managed profile creation intent received");
                getClient().onProfileAdded();
            } else if (action.equals(Intent.ACTION_MANAGED_PROFILE_REMOVED)) {
                LOG.debug("Managed profile removal intent received");
                getClient().onProfileRemoved();
            }
        }
    };

    /**
     * Starts from the caller's extras and then copies every String-valued preference, so a
     * preference overrides an extra with the same key. Boolean, int and long preferences are not
     * copied. Example: extra a=1 and preference a=2 leave a=2 in the bundle.
     */
    PersistableBundle buildPrefsBundle(PersistableBundle extras) {
        PersistableBundle prefsBundle = new PersistableBundle();

        Preferences prefs = getPrefs();

        LOG.debug("Saving all pref keys in bundle: {}", Arrays.asList(prefs.getKeys()).toString());

        if (extras != null) {
            prefsBundle.putAll(extras);
        }

        Map<String, ?> storeMap = prefs.getAll();

        for (Map.Entry<String, ?> entry : storeMap.entrySet()) {
            if (entry.getValue().getClass().equals(String.class)) {
                prefsBundle.putString(entry.getKey(), prefs.getString(entry.getKey(), null));
            }
        }
        return prefsBundle;
    }

    /**
     * Writes every bundle key back as a string preference, including keys that came from the
     * caller's extras. DEVICE_ADMIN_ENABLED alone is parsed into a boolean, the type
     * ParentToManagedActivity stores it with. A non-string value in the bundle is read as null.
     */
    @Override
    public void restorePrefsFromBundle(PersistableBundle bundle) {
        LOG.debug("Storing pref keys from bundle: {}", Arrays.asList(bundle.keySet().toArray()).toString());

        Preferences prefs = getPrefs();
        Set<String> pkeys = bundle.keySet();

        for (String key : pkeys) {
            if (key.equals("DEVICE_ADMIN_ENABLED")) {
                prefs.setBoolean("DEVICE_ADMIN_ENABLED",Boolean.valueOf(bundle.getString("DEVICE_ADMIN_ENABLED")));
            }
            else{
                prefs.putString(key, bundle.getString(key));
            }
        }
    }

    /**
     * Preferences backed by the private SharedPreferences file named prefs. Writes use apply,
     * which updates memory at once and saves to disk in the background. clear uses commit and
     * waits for the write.
     */
    public static class SharedPrefsStore implements Preferences{
        SharedPreferences prefs;

        public SharedPrefsStore(Context context) {
            // All instances opened with the same context share the file "prefs".
            prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        }

        @Override
        public void setBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).apply();

        }

        @Override
        public boolean getBoolean(String key, boolean def) {
            return prefs.getBoolean(key, def);
        }

        @Override
        public void clear() {
            LOG.warn("Prefs - clear");

            prefs.edit().clear().commit();
        }

        @Override
        public Map<String, ?> getAll() {
            return prefs.getAll();
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return prefs.getInt(key, defaultValue);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return prefs.getLong(key, defaultValue);
        }

        @Override
        public String getString(String key, String defaultValue) {
            return prefs.getString(key, defaultValue);
        }

        @Override
        public void putInt(String key, int value) {
            prefs.edit().putInt(key, value).apply();
        }

        @Override
        public void putLong(String key, long value) {
            prefs.edit().putLong(key, value).apply();
        }

        @Override
        public void putString(String key, String value) {
            prefs.edit().putString(key, value).apply();
        };

        /**
         * Returns a snapshot of the current keys; later writes do not change the returned array.
         */
        @Override
        public String[] getKeys() {
            List<String> keys = new ArrayList<String>();
            keys.addAll(prefs.getAll().keySet());
            return keys.toArray(new String[0]);
        }

        @Override
        public String toString() {
            return "prefs";
        }
    }

    /**
     * Returns null when the package is not installed. Otherwise it returns the icon and label that
     * the package manager reports.
     */
    @Override
    public AppData getAppData(String packageName) {

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.debug("Application package "+packageName+" not found on device");
            return null;
        }

        AppData appData=new AppData();
        appData.setAppIcon(packageManager.getApplicationIcon(applicationInfo));
        appData.setAppName(packageManager.getApplicationLabel(applicationInfo).toString());
        return appData;
    }

    /**
     * Encrypts and stores the credentials on a new single-use background thread, which quits after
     * its one task. The result only says the task was posted: true is returned before storing
     * runs, and false only if posting threw.
     */
    @Override
    public boolean setVpnAuthCredentials(final VpnAuthCredentials vpnAuthCredentials) {
        boolean isCredentialUpdate = false;
        HandlerThread thread = new HandlerThread("SecuredVpnAuthThread");
        thread.start();
        try {
            Handler handler = new Handler(thread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    storeVpnAuthCredentials(vpnAuthCredentials);
                    // quitSafely lets the thread end once its queue is drained, so each call
                    // leaves no thread running afterwards.
                    thread.quitSafely();
                }
            });
            isCredentialUpdate = true;
        }catch (Exception e){
            Log.d("SetVpnAuthCredential {}",e.getMessage());
            thread.quitSafely();
        }

        return isCredentialUpdate;
    }

    /**
     * Looks up two preferences keyed by the URL path: a JSON record holding the path, IV and salt,
     * and the encrypted credential JSON. Both must exist and decrypt. Any exception or missing
     * piece gives null. URLs that getUrlPath maps to the same path share one entry.
     */
    public VpnAuthCredentials getVpnAuthCredentials(String url) {
        VpnAuthCredentials credentials = null;
        Log.d("GetVpnAuthCredential {}",url);
        try {
            String urlPath = PulseUtil.getUrlPath(url);

            String vpnAuthCredKeysStoreKey = "vpn_auth_cred_keys_" + urlPath;
            String vpnAuthCredStoreKey = "vpn_auth_cred_" + urlPath;

            String vpnAuthCredKeysValue = getPrefs().getString(vpnAuthCredKeysStoreKey, null);
            if(vpnAuthCredKeysValue != null) {
                VpnAuthCredKeys vpnAuthCredKeys = new Gson().fromJson(vpnAuthCredKeysValue, VpnAuthCredKeys.class);
                String vpnAuthEncryptedCredStr = getPrefs().getString(vpnAuthCredStoreKey, null);
                if(vpnAuthCredKeys != null && vpnAuthEncryptedCredStr != null) {
                    SecureKeyDerivation secureKeyDerivation = new SecureKeyDerivation(false);
                    String decryptedData = secureKeyDerivation.getDecryptedData(vpnAuthCredKeys.getUrlPath(), vpnAuthEncryptedCredStr, vpnAuthCredKeys.getIvSecret(), vpnAuthCredKeys.getSaltSecret());
                    if(decryptedData != null) {
                        credentials = new Gson().fromJson(decryptedData, VpnAuthCredentials.class);
                        secureKeyDerivation.clear();
                    }
                }
            }
        }catch (Exception e){
            Log.d("GetVpnAuthCredential {}",e.getMessage());
        }
        return credentials;
    }

    /**
     * A match needs a stored entry for the profile key, plus equal username and password. Any
     * exception, such as one from a null field, gives false.
     */
    @Override
    public boolean hasMatchingVpnAuthCredentials(VpnAuthCredentials credentials) {
        boolean isMatching = false;
        try {
            VpnAuthCredentials storedCredentials = getVpnAuthCredentials(credentials.getProfileKey());
            if (storedCredentials != null && storedCredentials.getUsername().equals(credentials.getUsername())
                    && storedCredentials.getPassword().equals(credentials.getPassword())) {
                isMatching = true;
            }
            Log.d("hasCredMatching {}", credentials.getProfileKey() + " : " + isMatching);
        } catch (Exception e) {
            Log.d("hasCredMatching {}", e.getMessage());
        }
        return isMatching;
    }

    /**
     * putString with null removes each key from SharedPreferences, so a later
     * getVpnAuthCredentials for the URL returns null.
     */
    @Override
    public void removeVpnAuthCredentials(String url) {
        String urlPath = PulseUtil.getUrlPath(url);
        String vpnAuthCredKeysStoreKey = "vpn_auth_cred_keys_" + urlPath;
        String vpnAuthCredStoreKey = "vpn_auth_cred_" + urlPath;
        getPrefs().putString(vpnAuthCredKeysStoreKey, null);
        getPrefs().putString(vpnAuthCredStoreKey, null);
        Log.d("removeVPNAuthCred {}", urlPath);
    }

    /**
     * Runs on the thread started by setVpnAuthCredentials, and null credentials are ignored. The
     * key-derivation object gives the ciphertext and the IV and salt it used. These are saved as a
     * keys record next to the ciphertext, both under keys built from the URL path, and the object
     * is cleared afterwards.
     */
    private void storeVpnAuthCredentials(VpnAuthCredentials credentials){
        if(credentials == null)
            return;

        Log.d("SetVpnAuthCredential {}",credentials.getProfileKey());
        SecureKeyDerivation secureKeyDerivation = new SecureKeyDerivation(true);
        String vpnAuthCredJsonStr = new Gson().toJson(credentials);
        String url = credentials.getProfileKey();
        String urlPath = PulseUtil.getUrlPath(url);
        String vpnAuthCredStoreKey = "vpn_auth_cred_" + urlPath;
        String vpnAuthCredKeysStoreKey = "vpn_auth_cred_keys_" + urlPath;
        String vpnAuthEncryptedCredStr = secureKeyDerivation.getEncryptedData(urlPath, vpnAuthCredJsonStr);
        VpnAuthCredKeys vpnAuthCredKeys = new VpnAuthCredKeys(urlPath, secureKeyDerivation.getRandomIvEncoded(), secureKeyDerivation.getSaltSecretEncoded());
        Gson gson = new Gson();
        String vpnAuthCredKeysStr = gson.toJson(vpnAuthCredKeys);
        getPrefs().putString(vpnAuthCredStoreKey, vpnAuthEncryptedCredStr);
        getPrefs().putString(vpnAuthCredKeysStoreKey, vpnAuthCredKeysStr);
        secureKeyDerivation.clear();
    }

    /**
     * A grant sets fine and coarse location to granted and, from Q, background location to granted
     * only when silent, otherwise denied. A revoke denies all three. The user cannot change grant
     * states set by an admin. A SecurityException stops the sequence and is logged.
     */
    @Override
    public void setLocationPermissions(boolean grant, boolean silent) {
        try {
            if (grant) {
                policyManager.setPermissionGrantState(
                        adminComponent, context.getPackageName(),
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

                policyManager.setPermissionGrantState(
                        adminComponent, context.getPackageName(),
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (silent) {
                        policyManager.setPermissionGrantState(
                                adminComponent, context.getPackageName(),
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                    } else {
                        policyManager.setPermissionGrantState(
                                adminComponent, context.getPackageName(),
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                    }
                }
            } else {
                policyManager.setPermissionGrantState(
                    adminComponent, context.getPackageName(),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);

                policyManager.setPermissionGrantState(
                    adminComponent, context.getPackageName(),
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    policyManager.setPermissionGrantState(
                        adminComponent, context.getPackageName(),
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                }
            }
        } catch(SecurityException e) {
            LOG.error("Unable to apply permission: " + e.getMessage());
        }
    }

    /**
     * Returns afw when getProvisioningMode finds managed-profile provisioning available, and
     * sandbox otherwise.
     */
    @Override
    public RegisterType getClientType() {
        return getProvisioningMode() == ContainerType.afw ? RegisterType.afw : RegisterType.sandbox;
    }

    @Override
    public boolean isAfwMode() {
        // Until set, AFW mode is whether this app runs as a profile owner.
        return getPrefs().getBoolean("afwMode", isProfileOwner());
    }

    @Override
    public void setAfwMode(boolean afwMode) {
        getPrefs().setBoolean("afwMode", afwMode);
    }

    @Override
    public boolean isNetworkRestricted() {
        // Data Saver blocks background data only on a metered network, and only if this app is not
        // whitelisted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered() &&
                cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    @Override
    public void applyProfileSettings() {
        restrictAppControl();
        addAccountRestrictions();
    }

    /**
     * Blocked once any workspace id is stored, whatever its value.
     */
    @Override
    public boolean isDisableBlocked() {
        return getPrefs().getString("workspaceId", null) != null;
    }

    @Override
    public boolean isLaunchRequired() {
        // The setup wizard goes on by itself after provisioning; otherwise the app is opened.
        return getPrefs().getInt(SETUP_WIZARD_KEY, MODE_OFF) == MODE_OFF;
    }

    @Override
    public boolean isWorkChallengeSupported() {
        // A separate work challenge exists from N, in a managed profile.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isManagedProfile();
    }

    /**
     * The id matches no case in showNotificationFull, so the notification posts under id 0 with
     * the explicit error text as its whole message.
     */
    @Override
    public void onGcmRegistrationFailed() {
        LOG.error("GCM registration failed");
        showNotificationFull("gcmRegistrationFailed", null, null,
                getString(net.obralix.obralix.R.string.error_register_failed));
    }

    /**
     * Boolean-backed, unlike the string-backed flags above, so it reads as false through
     * getBooleanPreference until set.
     */
    @Override
    public void setLoggingOut(boolean loggingOut) {
        setBooleanPreference("mIsLoggingOut", loggingOut);
    }

    @Override
    public boolean isWSPEDevice() {
        // Workspace enrolled: this app owns the device or its managed profile.
        return isManagedDevice();
    }

    @Override
    public boolean isBESDevice() {
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    public void disableForceStopForPulseApp() {
        // From R an owner can keep the user from force-stopping this app or clearing its data.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;
        try {
            policyManager.setUserControlDisabledPackages(adminComponent,
                    java.util.Collections.singletonList(context.getPackageName()));
        } catch (SecurityException e) {
            LOG.error("setUserControlDisabledPackages failed: " + e.getMessage());
        }
    }

    /**
     * Keeps one flag per profile name: the key is the prefix followed by the name, so a profile
     * called work uses mSdpProfileUnenrolling_work.
     */
    @Override
    public void setSdpProfileUnenrolling(String profileName, boolean unenrolling) {
        setBooleanPreference("mSdpProfileUnenrolling_" + profileName, unenrolling);
    }
}
