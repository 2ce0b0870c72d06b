package net.obralix.modules.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import java.util.List;
import java.util.Map;

import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnAuthUserChoice;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.ContainerType;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.RegisterType;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.wifi.WifiPolicyManager;
import net.obralix.modules.workspace.AppData;

import com.dorbeno.api.Msg;

import net.obralix.infra.ClientInterface;
import net.obralix.infra.IClient;
import net.obralix.infra.IModule;
import net.obralix.infra.ModuleSubInterface;

/**
 * The workspace's access to the device: packages, device policy, certificates, alarms,
 * notifications and its preferences. AndroidWrapper is the device implementation,
 * MockAndroidWrapper the one for tests. Its callers read its answers at once, so it is a direct
 * module: called on the caller's thread.
 */
public interface IAndroidWrapper extends ModuleSubInterface, IModule {

    Preferences getPrefs();
    void setPermissionPolicy(PermissionChoice choice);
    void setVpnAuthUserChoice(VpnAuthUserChoice choice);
    VpnAuthUserChoice getVpnAuthUserChoice();
    void hideShortcuts(boolean hideAll);
    void restrictAppControl();
    void enableProfile();
    void saveSdkVersionBeforeUpgrade();
    boolean isUpgradingFromPreviousSdk();
    void enableSendLogsCrossProfileIntent();
    void grantBasicPermissions();
    void setLaunchActivityEnabled(boolean enable);
    boolean isLaunchActivityEnabled();
    boolean hasFineLocationPermission();
    boolean isAdbDisabled();
    boolean hasGpsFeature();
    boolean isGpsEnabled();
    boolean isNetworkConnected();
    void openLocationSettings();
    void openAppDetailsSettings();
    boolean isDeviceOwner();
    boolean isPulseAppDeviceAdmin();
    boolean isProfileOwner();
    boolean isManagedProfile();
    boolean hasManagedUsersFeature();
    void enterProfile();
    boolean hasParentProfileActivity();
    void notifyUsbDebuggingStateChanged();
    void removeProfile();
    void notifyProvisioningCompleted();
    void showProvisionNotification();
    void requestNewPassword();
    boolean isPasswordSufficient();
    boolean isPasswordSufficientSafe();
    void wipeIfNotProfileOwner();
    void lockNow();
    List<String> getLauncherPackages();
    void reinstateShortcuts();
    PSPackageInfo getPackageInfo(String packageName);
    List<String> getNewlyInstalledPackages();
    /** Names of all packages installed on the device. */
    List<String> getPackageNames();
    boolean removeKeyPairForAlias(String alias);
    boolean hasSdpProfileId();
    void enablePulseAsDeviceAdmin();
    void lockPersonalProfileScreen();
    void sendDeviceWipeIntent();
    void openPasswordSettings(Activity callback, int request);
    boolean installCertificate(InstallCertMsg msg);
    Callback acquireWakeLock(int num);
    void setPackageListenerEnabled(boolean enabled);
    void onPackageChanged(String packageName, String action, boolean replacing);
    void addAccountRestrictions();
    void setInstallUnknownSourcesDisabled(boolean disabled);
    boolean setAppPermissions(String packageName, Map<String, String> kvPermissionsMap);
    Map<String, Object> getApplicationRestrictions(String packageName);
    boolean setApplicationRestrictions(String packageName, Map<String, Object> restrictions);
    boolean haveApplicationRestrictionsChanged(String packageName, Map<String, Object> restrictions);
    Class getMainActivityClass();
    String getString(int id);
    String getFormattedString(int id, Object... args);
    String getGsfAndroidId();
    void savePreinstalledPackages();
    void setMainActivityClass(String className);
    void launchMainActivity();
    void launchMainActivityWithIntent(Intent intent);
    Object registerConnectivityReceiver(Runnable action);
    void setMaxFailedPasswords(int limit, ProfileType type);
    void applyPasswordComplexity(PasswordComplexityMsg policy, ProfileType profileType);
    void scheduleAlarm(int requestCode, long when);
    void scheduleRepeatingAlarm(PolicyScope policyScope, long triggerAtMillis, long intervalMillis);
    void scheduleExactAlarm(int alarm, long timeInMillis);
    void cancelOnDemandAlarm();
    void onAlarmReceived2(Intent intent);
    void showNotification(String id, Intent launchIntent);
    void showNotificationWithReason(String id, Intent launchIntent, String reason);
    void showNotificationFull(String id, Intent launchIntent, String reason, String explicitMessage);
    void cancelNotification(int id);
    void clearDefaultNotification();
    void grantLocationPermissions(boolean enable);
    void requestDeviceAdmin(Activity activity, int requestCode);
    void sendDeviceAdminEnabledIntent(Context context, boolean isEnable);
    boolean isMcEnrolmentProgress();
    void setMcEnrolmentProgress(boolean isInProgress);
    boolean isUpgradingFromMc();
    void setUpgradingFromMc(boolean isUpgradingFromMc);
    boolean isMcEnrolled();
    boolean isUpgradingToWorkspace();
    void setUpgradingToWorkspace(boolean isUpgrdWs);
    void setMcEnrolled(boolean isMcEnrolled);
    boolean isSdpEnrollAllowed();
    void setSdpEnrollAllowed(boolean isSdpEnrollAllowed);
    boolean getShowSdpEnrollLimitWarning();
    void setShowSdpEnrollLimitWarning(boolean show);
    boolean getBooleanPreference(String key);
    void setBooleanPreference(String key, boolean value);
    void setScreenCaptureDisabled(boolean disabled);
    void setCrossProfileCallerIdDisabled(boolean disabled);
    void setCameraDisabled(boolean disabled);
    void setSdpDeviceInfoUpdateRequired(boolean enabled);
    boolean isSdpDeviceInfoUpdateRequired();
    void setVpnState(int state);
    int getVpnState();
    void setPztAutoLaunch(boolean enabled);
    boolean isPztAutoLaunch();
    void setClassicOnDemandEnabled(boolean enabled);
    boolean isClassicOnDemandEnabled();
    void setPztMonitoringEnabled(boolean enabled);
    boolean isPztMonitoringEnabled();
    void setPztConnected(boolean enabled);
    boolean isPztConnected();
    void setPztPrevStateMonitoring(boolean enabled);
    boolean isPztPrevStateMonitoring();
    /** Device owner or profile owner. */
    default boolean isManagedDevice() { return isDeviceOwner() || isProfileOwner(); }
    /** Whether an SDP (ZTA) connection is the active one. */
    default void setSdpActive(boolean active) { setBooleanPreference("mIsSdpActive", active); }
    /** Whether signing out of the profile's session needs a logout at the gateway. */
    default boolean isLogoutRequired(String profileName) { return getBooleanPreference("mLogoutRequired_" + profileName); }
    /** The connection state the sign-in starts from (1: connecting). */
    default void setConnectionState(int state) { getPrefs().putInt("mConnectionState", state); }
    /** Whether the VPN service's sign-in notification is shown. */
    default boolean isVpnServiceNotificationShown() { return getBooleanPreference("mVpnServiceNotificationShown"); }
    default void setVpnServiceNotificationShown(boolean shown) { setBooleanPreference("mVpnServiceNotificationShown", shown); }
    /** Marks that the active SDP session is disconnected because the device is being unenrolled. */
    default void setDisconnectedForUnenroll(boolean disconnected) { setBooleanPreference("mDisconnectedForUnenroll", disconnected); }
    /** Whether the managed VPN profile may use split tunnelling. */
    default boolean isSplitTunnelAllowed() { return getBooleanPreference("mSplitTunnelAllowed"); }
    /** Whether split tunnelling is on by default for the managed VPN profile. */
    default boolean isSplitTunnelDefault() { return getBooleanPreference("mSplitTunnelDefault"); }
    void setPrefTempCredentials(String data);
    void setForceVpnCertInstall(boolean enabled);
    boolean isForceVpnCertInstall();
    void setMdEnrolmentProgress(boolean inProgress);
    boolean isMdEnrolmentProgress();
    void setSdpCertInstalled(boolean enabled);
    void setSdpDeviceOsVersion(String version);
    String getSdpDeviceOsVersion();
    void setSdpVersionFromUrl(String sdpUrl);
    SDPEnrollmentController.SDPVersion getSdpVersion();
    ContainerType getProvisioningMode();
    AppData getAppData(String packageName);
    void applyWifiPolicy(PolicyProperties properties, CertificateResponseMsg certStore, boolean disseminationComplete);
    boolean isFingerprintAvailable();
    void setUserRestriction(String restriction, boolean disabled);
    boolean provisionManagedProfile(Activity activity, int requestCode, PersistableBundle extras);
    boolean provisionManagedDevice(Activity activity, int requestCode, PersistableBundle extras);
    void openDevelopmentSettings();
    void restorePrefsFromBundle(PersistableBundle bundle);
    boolean setVpnAuthCredentials(VpnAuthCredentials vpnAuthCredentials);
    boolean hasMatchingVpnAuthCredentials(VpnAuthCredentials credentials);
    void removeVpnAuthCredentials(String url);
    void setLocationPermissions(boolean grant, boolean silent);

    WifiPolicyManager getWifiPolicy();
    void createAfwAccountProfile(IWorkspaceRestProtocol.QueryAfwAuthToken queryToken);
    /** afw when the device can be provisioned with a managed profile, else sandbox. */
    RegisterType getClientType();
    boolean isAfwMode();
    void setAfwMode(boolean afwMode);
    /** Whether background data is blocked for this app on the active (metered) network. */
    boolean isNetworkRestricted();
    /** The profile restrictions set once the workspace profile is enabled. */
    void applyProfileSettings();
    /** Whether turning off device admin is refused with a warning (the device is enrolled in a workspace). */
    boolean isDisableBlocked();
    /** Whether the app must be launched once provisioning completes (not started from the setup wizard). */
    boolean isLaunchRequired();
    boolean isWorkChallengeSupported();
    void onGcmRegistrationFailed();
    void setLoggingOut(boolean loggingOut);
    boolean isWSPEDevice();
    boolean isBESDevice();
    void disableForceStopForPulseApp();
    void setSdpProfileUnenrolling(String profileName, boolean unenrolling);

    /** Events from the wrapper. */
    interface Client extends IClient, ClientInterface {
        void onAppStateChanged(AppStateChanged info);

        void onAlarmReceived(Intent intent);

        void onAfwAccountProfileCreated();

        void onAfwProfileCreationFailed();

        void onProfileAdded();

        void onProfileRemoved();
    }

    /** The listener AndroidWrapper broadcasts to. */
    interface AppStateListener extends Client {
    }

    /** Does nothing on every event; extend it to handle some. */
    class DefaultClient implements AppStateListener {
        @Override public void onAppStateChanged(AppStateChanged info) {}
        @Override public void onAlarmReceived(Intent intent) {}
        @Override public void onAfwAccountProfileCreated() {}
        @Override public void onAfwProfileCreationFailed() {}
        @Override public void onProfileAdded() {}
        @Override public void onProfileRemoved() {}
    }

    class AppStateListenerAdapter extends DefaultClient {
    }

    /** A release handle: a wake lock or a timeout that must be ended. */
    interface Callback {
        void release();
    }

    enum AppInstallState {AppInstalled, AppNotInstalled, SystemEnabled, SystemDisabled}

    enum AppChangeType {Installed, Removed, Replaced, Changed}

    enum ProfileType {WorkProfile, ParentProfile}

    enum PasswordQuality {none, biometric, pattern, pin, pin_complex, alpha, alphanumeric, password, complex}

    enum PermissionChoice {prompt, grant, deny}

    enum PolicyScope {policy, compliance}

    enum AlarmType {policy, compliance}

    /** A package was installed, removed, replaced or changed. */
    class AppStateChanged extends Msg {
        public PSPackageInfo info;
        public AppChangeType event;
        public String packageName;

        public AppStateChanged(PSPackageInfo info, AppChangeType event, String packageName) {
            this.info = info;
            this.event = event;
            this.packageName = packageName;
        }
    }

    /** The lock-screen password rules; -1 leaves a rule unset. */
    class PasswordComplexityMsg extends Msg {
        public PasswordQuality quality;
        public int passcode_length = -1;
        public int passcode_history = -1;
        public int password_expiration_days = -1;
        public int password_max_tries = -1;
        public int require_lower = -1;
        public int require_upper = -1;
        public int require_letters = -1;
        public int require_number = -1;
        public int require_non_letter = -1;
        public int require_special = -1;
        public int lock_timeout = -1;
    }

    /** A PKCS#12 certificate (base64) with its password, to install under an alias. */
    class InstallCertMsg extends Msg {
        public String base64Pkcs12Cert;
        public String password;
        public String alias;

        public InstallCertMsg(String base64Pkcs12Cert, String password, String alias) {
            this.base64Pkcs12Cert = base64Pkcs12Cert;
            this.password = password;
            this.alias = alias;
        }
    }
}
