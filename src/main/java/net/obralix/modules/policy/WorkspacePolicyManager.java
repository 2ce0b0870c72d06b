/*
 * Applies a server-sent workspace policy on an Android managed profile or device-owned device and
 * reports compliance and app state back to the server and to this module's client. Policies arrive
 * through the protocol listener and are validated and stored in the PolicyManager. applyPolicy
 * then pushes them out in order: compliance check, app-state calculation and report, device
 * restrictions, Wi-Fi and location settings, per-app restrictions and permissions, and finally the
 * VPN profile and certificates. App states are recomputed from the installed packages and the
 * stored rules on each refresh and cached back into the store, and the current PolicyState feeds
 * that calculation. A repeating compliance alarm re-runs the compliance check and the expiry
 * warning.
 */
package net.obralix.modules.policy;

import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.appvisibility.manager.AppVisibilityManager;
import net.obralix.infra.BaseModule;
import net.obralix.infra.CommonUtils;
import net.obralix.location2.LocationAwareness;
import net.obralix.modules.proto.AppPermissions;
import net.obralix.modules.proto.AppRule;
import net.obralix.modules.proto.AppStateItem;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.ConnectionPolicy;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.InstallState;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.PolicyViolationMsg;
import net.obralix.modules.proto.ServerActionState;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.PSPackageInfo;
import net.obralix.modules.vpn.IVpnProfileManager;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.modules.workspace.ComplianceData;

/**
 * Module whose client receives compliance, policy and state callbacks; the proxies obtained in the
 * constructor connect it to the platform wrapper, the REST protocol and location settings.
 */
public class WorkspacePolicyManager extends BaseModule<IPolicy.PolicyListener> implements IPolicy {
    /**
     * Read once in the constructor from the "isRooted" preference, false when unset, and not
     * updated anywhere in this class; it feeds the rooted-detection compliance entry.
     */
    boolean rooted;
    final PolicyManager policyStore = new PolicyManager();
    /**
     * Starts as null, so the first setPolicyState call always notifies the client, with null as
     * the previous state. It is also passed into app-state calculation, where PolicyDisabled makes
     * add_optional apps mandatory.
     */
    private IPolicy.PolicyState policyState;
    IAndroidWrapper androidWrapper;
    IWorkspaceRestProtocol workspaceProtocol;
    LocationAwareness settingsApplier;
    /**
     * Holds the raw policy that was current just before the latest onPolicy replaced it.
     */
    private PolicyMsg lastPolicy;
    /**
     * Created on first use in configureVpnProfile.
     */
    private IVpnProfileManager vpnProfileManager;

    public WorkspacePolicyManager() {
        // Each proxy is paired with a listener, so wrapper events (app changes, alarms) and
        // protocol events (new policies) come back into the inner classes below.
        androidWrapper = getProxy(IAndroidWrapper.class, new WrapperEventListener());
        workspaceProtocol = getProxy(IWorkspaceRestProtocol.class, new PolicyProtocolListener());
        settingsApplier = getProxy(LocationAwareness.class, new LocationAwareness.LocationAwarenessAdapter());
        rooted = androidWrapper.getPrefs().getBoolean("isRooted", false);
    }

    /**
     * Reacts to package installs and removals and to fired alarms reported by the wrapper.
     */
    private class WrapperEventListener extends IAndroidWrapper.AppStateListenerAdapter {
        @Override
        public void onAppStateChanged(IAndroidWrapper.AppStateChanged info) {
            // App changes are reported only while running as managed profile or device owner;
            // anywhere else the event is dropped.
            if (!androidWrapper.isManagedProfile() && !androidWrapper.isDeviceOwner()) {
                Log.d("not inside profile - ignoring");
                return;
            }

            if (info == null) {
                Log.d("appinfo is null");
                return;
            }

            // The whole state is recomputed, which also refreshes the cached app states in the
            // policy store, but only the entry for the changed package is sent, flagged as a
            // delta.
            IWorkspaceRestProtocol.AppsStateMsg newState = computeAppsState();
            IWorkspaceRestProtocol.AppsStateMsg delta = new IWorkspaceRestProtocol.AppsStateMsg();
            delta.workspace_state = newState.workspace_state;
            AppStateItem newItem = null;
            for (AppStateItem item : newState.app_states) {
                if (info.info.package_name.equals(item.package_name)) {
                    newItem = item;
                    break;
                }
            }

            // A package absent from the computed states still gets an entry with no_action: a
            // removal is reported as state none, otherwise system_enabled for a system app or
            // installed for any other.
            if (newItem == null) {
                newItem = new AppStateItem(info.info.package_name);
                newItem.action = ServerActionState.no_action;
                if (info.event == IAndroidWrapper.AppChangeType.Removed)
                    newItem.state = InstallState.none;
                else
                    newItem.state = info.info.isSystem() ? InstallState.system_enabled : InstallState.installed;
            }

            delta.app_states = new AppStateItem[]{newItem};
            delta.delta = true;
            workspaceProtocol.sendAppsState(delta);

            // If app is installed, apply App Restrictions.
            if (info.event == IAndroidWrapper.AppChangeType.Installed) {
                // Only an installation goes on to push the package's managed restrictions and
                // permission grants from its rule; removals and other changes stop once the delta
                // has been sent.
                PSPackageInfo pkgInfo = info.info;
                if (pkgInfo == null || TextUtils.isEmpty(pkgInfo.package_name)) {
                    Log.d("package name not found");
                    return;
                }
                Log.d("Package installed = " + pkgInfo.package_name);
                applyAppRestrictions(pkgInfo.package_name);
                applyPermissions(pkgInfo.package_name);
            }
        }

        @Override
        public void onAlarmReceived(Intent intent) {
            // Request code 2 marks the compliance alarm; other alarm codes are ignored here, and
            // initTimeoutTask schedules the next run.
            int requestCode = intent.getExtras().getInt("requestCode");
            if (requestCode == 2) {
                Log.e("Compliance Alarm Received");
                initTimeoutTask();
            }
        }
    }

    private void applyLocationSettings() {
        // Runtime location permissions exist only from Android M on, and devices without GPS
        // hardware are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidWrapper.hasGpsFeature()) {
            androidWrapper.setLocationPermissions(policyStore.getSettings().location_enabled.booleanValue(),policyStore.getSettings().background_location_enabled);
        }
    }

    /**
     * Receives new policies from the REST protocol; other protocol callbacks keep the adapter
     * defaults.
     */
    private class PolicyProtocolListener extends IWorkspaceRestProtocol.ClientAdapter {
        @Override
        public void onPolicy(PolicyMsg policyMsg) {
            // The previous policy must be captured before setPolicy replaces the holder, since
            // getRawPolicy returns the new one afterwards.
            lastPolicy = policyStore.getRawPolicy();
            setPolicy(new PolicyManager.PolicyHolder(policyMsg));
            // The store's own listeners hear of the change first, then this module's client
            // receives the new raw policy.
            policyStore.getClient().onPolicyChanged();
            WorkspacePolicyManager.this.getClient().onPolicyReceived(policyStore.getRawPolicy());
        }
    }

    @Override
    public void checkComplianceActionRequired() {
        // Outside a device owner or managed profile nothing is checked and no client callback
        // fires.
        if (androidWrapper.isDeviceOwner() || androidWrapper.isManagedProfile()) {
            PolicyViolationMsg msg = buildViolationMsg();
            if (msg.action == PolicyProperties.ComplianceActionType.allow) {
                Log.d("device is compliant, no action needs to be taken");
                getClient().onDeviceCompliant();
            } else {
                Log.d("device is non-compliant, " + msg.action + " action needs to be taken");
                getClient().onDeviceNonCompliance(msg);
            }
            // Each of these rebuilds the compliance report on its own, so one check produces three
            // evaluations: the verdict above, the issue list and the server-facing status message.
            requestComplianceIssues();
            getComplianceStatus();
        } else {
            Log.d("checkComplianceActionRequired called outside of profiletrue");
        }
    }

    /**
     * Checks compliance, warns about an upcoming policy expiry and reschedules the compliance alarm.
     */
    @Override
    public void initTimeoutTask() {
        // The alarm is rescheduled in the finally block, so an exception in the compliance check
        // or the notification code does not stop future checks.
        try {
            Log.d("initTimeoutTask");
            checkComplianceActionRequired();
            // The expiry notification with id 2222 is cleared when expiry is off or already past;
            // an expired policy shows up as a blocking compliance entry instead.
            if (!policyStore.isExpiryEnabled() || policyStore.isPolicyExpired()) {
                androidWrapper.cancelNotification(2222);
            } else {
                // toDays truncates: 5 days 23 hours until expiry gives 5 and shows the warning,
                // while exactly 6 days gives 6 and shows nothing.
                long days = TimeUnit.MILLISECONDS.toDays(policyStore.getTimeUntilExpiry());
                String msg = String.format(androidWrapper.getString(R.string.compliance_expires_3_days),days);
                if (days <= 5){
                    androidWrapper.showNotificationFull(
                            "policyNeedsRefresh",
                            null, null, msg);
                }
            }
        } finally {
            // Both the first delay and the repeat interval equal the policy refresh period, e.g.
            // 24 hours becomes 24 * 3,600,000 = 86,400,000 ms.
            long timeInMillis = (long) (policyStore.getProperties().policy_refresh_time_hours * TimeUnit.HOURS.toMillis(1));
            androidWrapper.scheduleRepeatingAlarm(IAndroidWrapper.PolicyScope.compliance, timeInMillis, timeInMillis);
        }
    }

    void applyDevicePolicy() {
        // Reloads the stored policy so the restrictions below use the latest properties and
        // settings.
        refreshPolicyState();
        PolicyProperties policy = policyStore.getProperties();
        // location_enabled is a Boolean that is unboxed here, so the settings must carry a value
        // for it.
        androidWrapper.grantLocationPermissions(policyStore.getSettings().location_enabled.booleanValue());
        androidWrapper.setScreenCaptureDisabled(!policy.afw_allow_screenshot);
        androidWrapper.setCameraDisabled(!policy.afw_allow_use_camera);
        androidWrapper.disableForceStopForPulseApp();
        // Cross-profile caller ID and copy/paste restrictions are applied only when the app is not
        // device owner, that is, in the profile-owner case.
        if (!androidWrapper.isDeviceOwner()) {
            androidWrapper.setCrossProfileCallerIdDisabled(policy.disable_cross_profile_caller_id);
            androidWrapper.setUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE, policy.disallow_cross_profile_copy_paste);
        }
        androidWrapper.setUserRestriction(UserManager.DISALLOW_OUTGOING_BEAM, policy.disable_nfc_beaming);
        // Debugging features are disallowed only when the legacy usb_debugging action ranks above
        // notify; a missing value leaves them allowed.
        androidWrapper.setUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES,
                policy.usb_debugging == null ? false : policy.usb_debugging.getLevel() > PolicyProperties.ComplianceActionType.notify.getLevel());
        androidWrapper.setInstallUnknownSourcesDisabled(policy.afw_block_unknown_sources);

        // The parent-profile lock is always configured, and the work-profile lock only when the
        // app is not device owner.
        IAndroidWrapper.PasswordComplexityMsg profileLockComplexity = policyStore.getPasswordComplexity();
        androidWrapper.applyPasswordComplexity(profileLockComplexity, IAndroidWrapper.ProfileType.ParentProfile);
        androidWrapper.setMaxFailedPasswords(profileLockComplexity.password_max_tries, IAndroidWrapper.ProfileType.ParentProfile);

        if (!androidWrapper.isDeviceOwner()) {
            IAndroidWrapper.PasswordComplexityMsg workLockComplexity = policyStore.getWorkProfilePasswordComplexity();
            androidWrapper.applyPasswordComplexity(workLockComplexity, IAndroidWrapper.ProfileType.WorkProfile);
            androidWrapper.setMaxFailedPasswords(workLockComplexity.password_max_tries, IAndroidWrapper.ProfileType.WorkProfile);
        }
        androidWrapper.setPermissionPolicy(policy.advanced_afw_runtime_permission_policy);
        // Device owners also get account restrictions; location settings are applied for device
        // owners and for managed profiles.
        if (androidWrapper.isDeviceOwner()) {
            androidWrapper.addAccountRestrictions();
            applyLocationSettings();
        }
        if (androidWrapper.isManagedProfile()) {
            applyLocationSettings();
        }
    }

    /**
     * Produce a violation message indicating the compliance status of the device.
     *
     * @return the violation message.
     */
    public PolicyViolationMsg buildViolationMsg() {
        // Refreshes first so the verdict reflects the current policy and installed apps.
        refreshPolicyState();
        ComplianceCollector compliance = buildComplianceReport();
        // The message carries the strictest action over all report entries together with the
        // description of what caused it.
        return new PolicyViolationMsg(compliance.getStrictestAction(), compliance.describeCause());
    }

    /**
     * Compliance check.
     *
     * @return the collected compliance checks.
     */
    ComplianceCollector buildComplianceReport() {
        // Entries are added in a fixed order: USB debugging, root, lock complexity and policy
        // refresh, then remote wipe and location when they apply.
        ComplianceCollector c = new ComplianceCollector(androidWrapper);
        // The result of isAdbDisabled drives both the enabled/disabled text and the flag passed
        // for the USB debugging entry.
        boolean debuggable = androidWrapper.isAdbDisabled();

        PolicyProperties.ComplianceAction usbDebugging = policyStore.getProperties().compliance_usb_debugging;
        PolicyProperties.ComplianceAction rootedDetection = policyStore.getProperties().compliance_rooted_detection;
        PolicyProperties.ComplianceAction locationService = policyStore.getProperties().compliance_location_service;
        int usbAction = R.string.policy_usb_debugging;
        int rootAction = R.string.policy_rooted_detection;
        // When the newer compliance_* action is absent, the legacy setting is converted instead,
        // defaulting to Restrict_VPN, and the entry takes the legacy label; e.g. with neither
        // compliance_usb_debugging nor usb_debugging set, the entry uses Restrict_VPN under
        // oem_policy_usb_debugging.
        if (usbDebugging == null) {
            usbDebugging = policyStore.getProperties().usb_debugging == null ? PolicyProperties.ComplianceAction.Restrict_VPN : policyStore.getProperties().usb_debugging.toComplianceAction();
            usbAction = R.string.oem_policy_usb_debugging;
        }
        if (rootedDetection == null) {
            rootedDetection = policyStore.getProperties().rooted_detection == null ? PolicyProperties.ComplianceAction.Restrict_VPN : policyStore.getProperties().rooted_detection.toComplianceAction();
            rootAction = R.string.checkpoint_report_rooted_detected;
        }
        c.addEntry(usbAction, R.string.device_system_debuggable, androidWrapper.getString(debuggable ? R.string.enabled : R.string.disabled), debuggable, usbDebugging.toActionType(), R.string.popup_disable_debugging, R.string.msg_disable_debugging, true);
        // The flag passed is !rooted, so on a rooted device this entry gets false.
        c.addEntry(rootAction, R.string.system_is_rooted, androidWrapper.getString(rooted ? R.string.yes : R.string.no), !rooted, rootedDetection.toActionType(), R.string.popup_system_rooted, R.string.msg_system_rooted, false);
        // From Android N with a supported work challenge, the work and personal locks are checked
        // separately; otherwise only the personal lock is. Each check passes when the policy asks
        // for no password quality, and each blocks when it fails.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT && androidWrapper.isWorkChallengeSupported()) {
            c.addEntry(R.string.work_challenge_complexity, R.string.work_challenge_complexity, "", policyStore.getWorkProfilePasswordComplexity().quality == IAndroidWrapper.PasswordQuality.none || androidWrapper.isPasswordSufficientSafe(), PolicyProperties.ComplianceActionType.block, R.string.config_screen_lock, R.string.work_challenge_policy_complexity, true);
            c.addEntry(R.string.personal_challenge_complexity, R.string.personal_challenge_complexity, "", policyStore.getPasswordComplexity().quality == IAndroidWrapper.PasswordQuality.none || androidWrapper.isPasswordSufficient(), PolicyProperties.ComplianceActionType.block, R.string.config_containerlock, R.string.personal_challenge_policy_complexity, true);
        } else {
            c.addEntry(R.string.personal_challenge_complexity, R.string.personal_challenge_complexity, "", policyStore.getPasswordComplexity().quality == IAndroidWrapper.PasswordQuality.none || androidWrapper.isPasswordSufficient(), PolicyProperties.ComplianceActionType.block, R.string.config_containerlock, R.string.personal_challenge_policy_complexity, true);
        }
        // Holds true when the policy has expired; the entry receives its negation, so an expired
        // policy yields a blocking entry described by describeExpiry.
        boolean ok = policyStore.isPolicyExpired();
        c.addEntry(R.string.compliance_refresh, R.string.policy_refresh_status,
                describeExpiry(), !ok, PolicyProperties.ComplianceActionType.block, 0, R.string.compliance_refresh_policy, null, false);

        // The remote-wipe entry appears only in a managed profile whose settings allow full device
        // wipe; it passes when the DEVICE_ADMIN_ENABLED preference is true and blocks otherwise.
        if (policyStore.getSettings().full_device_wipe_allowed && androidWrapper.isManagedProfile()) {
            PolicyProperties.ComplianceAction remoteWipe = PolicyProperties.ComplianceAction.Block;
            boolean remoteWipeEnabled = androidWrapper.getPrefs().getBoolean("DEVICE_ADMIN_ENABLED", false);
            c.addEntry(R.string.config_allow_remote_wipe,
                    R.string.config_allow_remote_wipe,
                    androidWrapper.getString(remoteWipeEnabled ? R.string.config_allow_remote_wipe_enabled : R.string.config_allow_remote_wipe_disabled),
                    remoteWipeEnabled, remoteWipe.toActionType(),
                    R.string.popup_remote_wipe_disabled,
                    R.string.settings_full_device_wipe_summary, true);
        }
        // The location entry appears only when the policy enables location and the device has GPS;
        // without a compliance_location_service action it defaults to Restrict_VPN, and it passes
        // while GPS is on.
        if (policyStore.getSettings().location_enabled && androidWrapper.hasGpsFeature()) {

            if (locationService == null) {
                locationService = PolicyProperties.ComplianceAction.Restrict_VPN;
            }

            boolean locationServiceEnabled = androidWrapper.isGpsEnabled();
            c.addEntry(R.string.config_allow_location_service,
                    R.string.config_allow_location_service,
                    androidWrapper.getString(locationServiceEnabled ? R.string.location_service_enabled : R.string.location_service_disabled),
                    locationServiceEnabled, locationService.toActionType(),
                    R.string.location_service_disabled,
                    R.string.popup_enable_location, true);
        }
        return c;
    }

    public String getVpnUserId() {
        PolicyProperties policy = policyStore.getProperties();
        // An explicit vpn_userid wins; otherwise vpn_userid_field picks the user name ("username")
        // or the Google account ("work email"), and any other field value yields an empty string.
        if (TextUtils.isEmpty(policy.vpn_userid)) {
            if ("username".equals(policy.vpn_userid_field)) {
                return policyStore.getSettings().user_name;
            } else if ("work email".equals(policy.vpn_userid_field)) {
                return policyStore.getSettings().google_account;
            }
            return "";
        } else {
            return policy.vpn_userid;
        }
    }

    public PolicyManager getPolicyStore() {
        return policyStore;
    }

    void refreshPolicyState() {
        // Reloading must come first, because computeAppsState reads the raw policy from the store.
        policyStore.reloadPolicy();
        computeAppsState();
    }

    private void installVpnCert() {
        // The certificate is installed under the alias PULSE_CERTIFICATE, the same alias
        // configureVpnProfile uses for certificate auth and removes when VPN is disabled.
        CertificateResponseMsg vpn_cert_msg = policyStore.getRawPolicy().vpn_cert_msg;
        if (vpn_cert_msg != null) {
            IAndroidWrapper.InstallCertMsg certMsg = new IAndroidWrapper.InstallCertMsg(vpn_cert_msg.certificate, vpn_cert_msg.password, "PULSE_CERTIFICATE");
            if (androidWrapper.installCertificate(certMsg)) {
                // Analytics is optional; with no tracker instance the event is skipped.
                if (AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance().logSelectContent("AFW Configuration", "Client Certificate", "Settings", 1L);
                }
                // The saved certificate version is recorded, but only after a
                // successful install.
                workspaceProtocol.saveVpnCertificateState(new IWorkspaceRestProtocol.SavedCertificateMsg(policyStore.getRawPolicy().vpn_cert_msg.version));
                Log.d("Installed vpn certificate in managed profile");
            } else
                Log.d("Could not install vpn certificate in managed profile");
        }
    }

    private void installActiveSyncCert() {
        // The ActiveSync certificate uses the alias sent by the server; a failed install produces
        // no log line or callback.
        CertificateResponseMsg activeSyncMsg = policyStore.getRawPolicy().active_sync_cert_msg;
        if (activeSyncMsg != null) {
            IAndroidWrapper.InstallCertMsg certMsg = new IAndroidWrapper.InstallCertMsg(activeSyncMsg.certificate, activeSyncMsg.password, activeSyncMsg.cert_alias);
            if (androidWrapper.installCertificate(certMsg)) {
                Log.d("Installed active sync certificate in managed profile");
            }
        }
    }

    public void configureVpnProfile() {
        Log.d("configuring VPN profile ");
        if (vpnProfileManager == null)
            vpnProfileManager = new VpnProfileManager(JunosApplication.getApplication());
        ArrayList<String> vpnPackageNames = new ArrayList<>();
        PolicyProperties policy = policyStore.getProperties();
        // Every rule whose network_access is anything other than direct puts its package on the
        // per-app VPN list.
        for (String pkgName : policyStore.getRulePackageNames()) {
            AppRule rule = policyStore.getRule(pkgName);
            if (rule.network_access != ConnectionPolicy.direct)
                vpnPackageNames.add(rule.package_name);
        }
        // policyProfileId records the database id of the profile this module saved; -1 means none
        // exists.
        long profileId = androidWrapper.getPrefs().getLong("policyProfileId", -1L);
        if (policy.vpn_enabled) {
            VpnProfile.Trigger vpnTrigger = toVpnTrigger(policy.vpn_conn_type);
            // With no host the method returns before saving, leaving any previously saved policy
            // profile as it is.
            if (TextUtils.isEmpty(policy.vpn_host)) {
                Log.w("VPN host URL is empty. Profile not created");
                return;
            }
            // An on-demand profile is saved only when it is both UI-less and
            // certificate-authenticated; otherwise the method returns without saving.
            if (VpnProfile.Trigger.OnDemand == vpnTrigger) {
                if (policy != null && !policy.vpn_ui_less) {
                    Log.d("Incorrect OnDemand profile as Stealth mode is set to false. Profile not created");
                    return;
                }

                if (policy != null && !policy.vpn_certificate_auth) {
                    Log.d("Incorrect OnDemand profile as Vpn certificate auth is false. Profile not created");
                    return;
                }
            }
            // The normalized URL is written back into the policy properties object, not just used
            // locally.
            policy.vpn_host = StringUtil.fixURL(policy.vpn_host);
            String userName = getVpnUserId();
            String clientCertAlias = policy.vpn_certificate_auth ? "PULSE_CERTIFICATE" : null;
            VpnProfile existingProfile = vpnProfileManager.getProfile(policy.vpn_connection_name);
            // A same-named profile without FLAG_MDM in its flags gets a "(work)" suffix, so it
            // stays distinct from the profile saved below. That profile always carries FLAG_MDM.
            if (existingProfile != null  && ((existingProfile.getFlags() & JunosDbAdapter.FLAG_MDM) == 0)) {
                existingProfile.setName(existingProfile.getName() + "(" + androidWrapper.getString(R.string.work) + ")");
                vpnProfileManager.updateProfile(existingProfile);
            }
            if (AnalyticsTracker.getInstance() != null && existingProfile == null)
                AnalyticsTracker.getInstance().logSelectContent("Configure VPN", "AFW", "Settings", 1L);
            // An on-demand profile with no per-app rules falls back to every package name the
            // wrapper reports.
            if (vpnTrigger == VpnProfile.Trigger.OnDemand && vpnPackageNames.isEmpty()) {
                for (String appPkg : androidWrapper.getPackageNames()) {
                    vpnPackageNames.add(appPkg);
                }
                Log.d("Number of packages for OnDemand VPN is " + vpnPackageNames.size());
            }
            Log.d("saving VPN profile connection");
            // FLAG_UI_LESS_AUTH is added to FLAG_MDM only when the profile is both UI-less and
            // certificate-authenticated. All other policy profiles get FLAG_MDM alone.
            int flags = (policy != null && policy.vpn_ui_less && policy.vpn_certificate_auth) ? JunosDbAdapter.FLAG_MDM | JunosDbAdapter.FLAG_UI_LESS_AUTH : JunosDbAdapter.FLAG_MDM;
            // Realm and role selection is disabled only when there is no SDP profile id and SDP
            // enrollment is not allowed.
            boolean disableRealmRole = !androidWrapper.hasSdpProfileId() && !androidWrapper.isSdpEnrollAllowed();
            long savedId = vpnProfileManager.saveConnection(profileId, policy.vpn_connection_name, policy.vpn_host, userName, flags, policy.vpn_juniper_realm, policy.vpn_juniper_role, null, null, clientCertAlias, disableRealmRole, vpnPackageNames, vpnTrigger.ordinal(), 0, null);
            // When the save returns a different id, the new id is stored and the old profile
            // deleted; e.g. stored 5 and saved 9 stores 9 and deletes 5, while a first save from
            // -1 to 3 deletes nothing.
            if (profileId != savedId) {
                androidWrapper.getPrefs().putLong("policyProfileId", savedId);
                if (profileId >= 0)
                    vpnProfileManager.deleteConnection(vpnProfileManager.getProfile(profileId));
            }
        } else {
            // Disabling VPN removes the saved policy profile, resets the id to -1 and deletes the
            // key pair under PULSE_CERTIFICATE; with no stored id nothing happens.
            if (profileId >= 0) {
                Log.d("deleting VPN profile connection");
                vpnProfileManager.deleteConnection(vpnProfileManager.getProfile(profileId));
                androidWrapper.getPrefs().putLong("policyProfileId", -1L);
                androidWrapper.removeKeyPairForAlias("PULSE_CERTIFICATE");
            }
        }
    }

    private VpnProfile.Trigger toVpnTrigger(String profileType) {
        // The default label falls through to Manual, so any unrecognized value, e.g. "always-on",
        // gives Manual.
        switch (profileType) {
            default:
            case "manual":
                return VpnProfile.Trigger.Manual;
            case "onDemand":
                return VpnProfile.Trigger.OnDemand;
            case "alwaysOn":
                return VpnProfile.Trigger.AlwaysOn;
        }
    }

    @Override
    public void applyPolicy() {
        Log.d("applyPolicy starting");
        // Compliance is checked first; that check reloads the policy, so the app states computed
        // next see the reloaded rules.
        checkComplianceActionRequired();
        IWorkspaceRestProtocol.AppsStateMsg appsStateMsg = computeAppsState();
        Log.d("applyPolicy: state=" + appsStateMsg.workspace_state + ", needed app changes:");
        for (AppStateItem item : appsStateMsg.app_states) {
            Log.d("applyPolicy: - " + item);
        }
        // Client-side actions are rewritten to their server equivalents before the message is
        // sent.
        applyLocalState(appsStateMsg);
        workspaceProtocol.sendAppsState(appsStateMsg);
        // Any workspace state other than policy_current disables the policy, and the new value
        // feeds later app-state calculations.
        if (appsStateMsg.workspace_state == IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState.policy_current) {
            setPolicyState(IPolicy.PolicyState.PolicyEnabled);
        } else {
            setPolicyState(IPolicy.PolicyState.PolicyDisabled);
        }

        // Device restrictions run after the state change; applyDevicePolicy reloads the policy
        // again before applying anything.
        applyDevicePolicy();

        androidWrapper.applyWifiPolicy(policyStore.getProperties(), policyStore.getRawPolicy().wifi_cert_msg,policyStore.getSettings().location_enabled.booleanValue());
        settingsApplier.applyPolicy(policyStore.getProperties());

        AppVisibilityManager.getInstance().setConfiguration(policyStore.getAppVisibilityConfig());
        Iterable<AppRule> appRuleList = policyStore.getAppRules();
        for (AppRule appRule : appRuleList) {
            // Restrictions are pushed only when the wrapper reports a change, while permissions
            // are reapplied for every rule.
            if (androidWrapper.haveApplicationRestrictionsChanged(appRule.package_name,
                    appRule.app_restrictions)) {
                Log.d("restrictions changed for package " + appRule.package_name);
                applyAppRestrictions(appRule.package_name);
            }
            applyPermissions(appRule.package_name);
        }
        // The VPN profile is saved before its client certificate is installed; the profile refers
        // to the certificate only by alias.
        configureVpnProfile();
        installVpnCert();
        installActiveSyncCert();
        Log.d("applyPolicy ending");
    }

    @Override
    public void refreshPolicy() {
        Log.d("refresh policy");

        refreshPolicyState();

        // This only refreshes local state and asks the server for the policy. No policy is
        // applied here.
        workspaceProtocol.requestPolicy();
    }

    @Override
    public void requestComplianceIssues() {
        refreshPolicyState();
        // buildViolationMsg reloads the policy once more, so the action and the issue list come
        // from separate report builds.
        IPolicy.ComplianceFailureMsg complianceFailureMsg = new IPolicy.ComplianceFailureMsg();
        complianceFailureMsg.action = buildViolationMsg().action;
        complianceFailureMsg.issues = buildComplianceIssues();
        getClient().onComplianceIssues(complianceFailureMsg);
    }

    @Override
    public void getComplianceStatus() {
        // Unlike the other compliance calls, this one does not reload the policy first. An "allow"
        // result is reported as "ignore".
        IWorkspaceRestProtocol.ComplianceInfoMsg complianceInfoMsg = buildComplianceReport().toMessage();
        if (complianceInfoMsg.compliance_action_taken.equals("allow")){
            complianceInfoMsg.compliance_action_taken = "ignore";
        }
        getClient().onComplianceStatus(complianceInfoMsg);
    }

    @Override
    public void requestPolicy() {
        // The policy is reloaded so the client receives the stored raw policy as it is now.
        refreshPolicyState();
        getClient().onRequestedPolicy(policyStore.getRawPolicy());
    }

    private List<ComplianceData> buildComplianceIssues() {
        // One ComplianceData is built per report entry, in report order.
        List<ComplianceData> complianceData = new Vector<>();
        final String okAvailableText = androidWrapper.getString(R.string.policy_ok_available);
        final String actionRequiredText = androidWrapper.getString(R.string.policy_action_required);
        ComplianceCollector collector = buildComplianceReport();
        for (ComplianceCollector.ComplianceEntry entry : collector.getEntries()) {
            ComplianceData data = new ComplianceData();
            data.setComplianceName(entry.getLabel());
            data.setIsCompliant(entry.enabled);
            String description = "";
            // The status reads the title, then " - ", then the OK or action-required text, or just
            // that text when the entry has no title; e.g. title "Root" on a failing entry gives
            // "Root - " followed by the action-required string.
            if (!TextUtils.isEmpty(entry.title)) {
                description = entry.title + " - ";
            }
            description += entry.enabled ? okAvailableText : actionRequiredText;
            data.setComplianceStatus(description);
            data.setDetails(entry.getDetail());
            // "fix" only marks that the entry has a corrective action. The action itself is picked
            // by name in applyComplianceIssue.
            if (entry.isRequired())
                data.setFix("fix");
            complianceData.add(data);
        }
        return complianceData;
    }

    /**
     * Describes how long ago the policy expired or when it was last refreshed.
     *
     * @return the expiry status.
     */
    String describeExpiry() {
        // A negative time means the policy is overdue, and the expired text shows by how much,
        // e.g. -7,200,000 ms formats as 2 hours. Otherwise the text shows the time since the last
        // refresh.
        if (policyStore.getTimeUntilExpiry() < 0L) {
            return androidWrapper.getFormattedString(R.string.config_compliance_expired, formatDuration(-policyStore.getTimeUntilExpiry()));
        } else {
            return androidWrapper.getFormattedString(R.string.config_compliance_expires, formatDuration(System.currentTimeMillis() - policyStore.getRefreshTime()));
        }
    }

    /**
     * Change the state of the current policy and notify the client.
     *
     */
    private void setPolicyState(IPolicy.PolicyState policyState) {
        IPolicy.PolicyState was = this.policyState;
        // Repeated calls with the same state do not notify the client.
        if (was == policyState) {
            return;
        }
        this.policyState = policyState;
        // The client receives both the previous and the new state.
        getClient().onStateChanged(new IPolicy.PolicyStateMsg(was, policyState));
    }

    public void setPolicy(PolicyManager.PolicyHolder policy) {
        // A policy lacking its message, properties or settings is rejected before the store is
        // touched.
        if (policy == null || policy.msg == null) throw new NullPointerException("invalid null policy");
        if (policy.getProperties() == null) throw new NullPointerException("policy/properties");
        if (policy.getSettings() == null) throw new NullPointerException("policy/settings");
        policyStore.setHolder(policy);
        // App states are recomputed right away so the store's cached states match the new rules.
        computeAppsState();
    }

    private boolean applyPermissions(String pkgName) {
        Log.d("Apply Permissions");
        // Each guard returns false without changes: empty name, this app's own package, no rule,
        // no permissions block, or no package name or values in the rule.
        if (TextUtils.isEmpty(pkgName)) return false;
        if ("net.obralix.obralix".equals(pkgName)) {
            Log.w("Received permissions for our own package");
            return false;
        }
        AppRule appRule = policyStore.getRule(pkgName);
        if (appRule == null) {
            return false;
        }
        String packageName = appRule.package_name;
        AppPermissions appPermissions = appRule.app_permissions;
        if (appPermissions == null) return false;
        Map<String, String> permissions = appPermissions.values;
        if (TextUtils.isEmpty(packageName) || permissions == null) return false;
        else {
            Log.d("pkgName is " + packageName);
            // The result is whatever the wrapper reports for setting the grants.
            return androidWrapper.setAppPermissions(packageName, permissions);
        }
    }

    private boolean applyAppRestrictions(String pkgName) {
        // The guards mirror applyPermissions: empty name, this app's own package, no rule, or a
        // rule without package name or restrictions all return false.
        if (TextUtils.isEmpty(pkgName)) return false;
        if ("net.obralix.obralix".equals(pkgName)) {
            Log.w("Received app restrictions for our own package");
            return false;
        }
        AppRule appRule = policyStore.getRule(pkgName);
        if (appRule == null) {
            return false;
        }
        String packageName = appRule.package_name;
        Map<String, Object> restrictions = appRule.app_restrictions;
        if (TextUtils.isEmpty(packageName) || restrictions == null) return false;

        Log.d("pkgName is " + packageName);
        // Restrictions are written only when they differ from what the wrapper reports as current;
        // an unchanged set returns false.
        if (androidWrapper.haveApplicationRestrictionsChanged(packageName, restrictions)) {
            // The formatter runs over the map before it is handed to the wrapper.
            RestrictionFormatter formatter = new RestrictionFormatter();
            formatter.format(packageName, restrictions);
            return androidWrapper.setApplicationRestrictions(packageName, restrictions);
        }

        Log.d("Restrictions did not change for package " + packageName);
        return false;
    }

    /**
     * Compute the application states and store them in the policy store.
     *
     * @return The message action and state for each application in the current policy.
     */
    IWorkspaceRestProtocol.AppsStateMsg computeAppsState() {
        // Uses the current policyState, so the same rules can yield different actions before and
        // after applyPolicy changes the state.
        IWorkspaceRestProtocol.AppsStateMsg msg = calculateWorkspaceState(policyState, androidWrapper, policyStore.getRawPolicy());
        policyStore.setAppStates(msg.app_states);
        return msg;
    }

    /**
     * Determine the Android state for the given application for the given policy.
     *
     * @param policyState   Current policy state.
     * @param packageHolder The policy.
     * @param packageName   The package name to analyze
     * @return The state of the application.
     */
    static AppStateItem getAppAction(IPolicy.PolicyState policyState, PolicyManager.PolicyHolder packageHolder, IAndroidWrapper androidWrapper, String packageName) {
        // Lookups go through the given holder and wrapper rather than the module's fields, so this
        // works on any policy message.
        AppStateItem response = new AppStateItem(packageName);
        PSPackageInfo pkg = androidWrapper.getPackageInfo(packageName);
        AppRule rule = packageHolder.getRule(packageName);
        Log.d("getAppAction - pkg:" + packageName + ", rule:" + rule);
        // Without a rule, an app already in the workspace is either disabled on the client (system
        // apps and apps not from the market) or removed by the server (market apps); apps outside
        // the workspace need nothing.
        if (rule == null) {
            if (pkg != null && pkg.isInWorkspace()) {
                if (pkg.isSystem() || !pkg.from_market) {
                    response.state = InstallState.system_enabled;
                    response.action = ServerActionState.client_disable;
                } else {
                    response.state = InstallState.installed;
                    response.action = ServerActionState.server_remove;
                }
            } else {
                response.action = ServerActionState.no_action;
                response.state = InstallState.none;
            }
        } else {
            // With a rule, system apps are always enabled on the client, whether they are missing
            // from the workspace or already present in it.
            if (pkg.isSystem()) {
                if (!pkg.isInWorkspace()) {
                    response.action = ServerActionState.client_enable;
                    response.state = InstallState.system_missing;
                } else {
                    response.action = ServerActionState.client_enable;
                    response.state = InstallState.system_enabled;
                }
            } else {
                // add is always mandatory, add_optional only while the policy is disabled, other
                // commands never; e.g. a missing add_optional app gets server_enable while the
                // policy is enabled and server_install while it is disabled.
                boolean makeMandatory = rule.command == AppRule.AppRuleCommand.add;
                if (rule.command == AppRule.AppRuleCommand.add_optional) {
                    makeMandatory = policyState == IPolicy.PolicyState.PolicyDisabled;
                }
                // An app already in the workspace needs no action, whatever its command.
                if (pkg != null && pkg.isInWorkspace()) {
                    response.action = ServerActionState.no_action;
                    response.state = InstallState.installed;
                } else {
                    response.action = makeMandatory ? ServerActionState.server_install : ServerActionState.server_enable;
                    response.state = InstallState.missing;
                }
            }
        }
        return response;
    }

    /**
     * Compute the application states and the overall workspace state.
     *
     * @param policyState   Current policy state.
     * @param policy        The policy.
     * @return The workspace state together with the state of each application.
     */
    static IWorkspaceRestProtocol.AppsStateMsg calculateWorkspaceState(IPolicy.PolicyState policyState, IAndroidWrapper androidWrapper, PolicyMsg policy) {
        IWorkspaceRestProtocol.AppsStateMsg msg = new IWorkspaceRestProtocol.AppsStateMsg();
        // A fresh holder wraps the given message, so the calculation does not read the store.
        PolicyManager.PolicyHolder policyHolder = new PolicyManager.PolicyHolder(policy);

        // Starts as every package the wrapper lists; packages handled by the first loop are
        // removed, and whatever remains is evaluated in the last loop.
        HashSet<String> notInPolicy = new HashSet();
        notInPolicy.addAll(CommonUtils.nonNullList(androidWrapper.getPackageNames()));
        // LinkedHashMap keeps insertion order; a later put for the same package replaces the item
        // but keeps its first position.
        LinkedHashMap<String, AppStateItem> status = new LinkedHashMap<>();
        LinkedHashMap<String, ArrayList<AppRule>> groups = new LinkedHashMap<>();
        // First assign the "normal" rules and record the groups the others apply to
        for (AppRule rule : policyHolder.getRules()) {
            // Grouped system rules whose package is not installed are skipped entirely, with no
            // group membership and no entry.
            if (rule._getAllGroups().size() > 0) {
                PSPackageInfo info = androidWrapper.getPackageInfo(rule.package_name);
                if (rule.source == AppRule.AppRuleSource.system && info.installState == IAndroidWrapper.AppInstallState.AppNotInstalled) {
                    continue;
                }

                // The rule is added to the list of every group it names, in rule order.
                for (String group : rule._getAllGroups()) {
                    ArrayList<AppRule> groupRules = groups.get(group);
                    if (groupRules == null) {
                        groupRules = new ArrayList<>();
                        groups.put(group, groupRules);
                    }
                    groupRules.add(rule);
                }

                // Grouped apps other than system apps are handled through their group only
                if (rule.source != AppRule.AppRuleSource.system) {
                    // Non-system grouped rules stop here: they get no entry of their own and are
                    // not removed from notInPolicy, so an installed one is still evaluated by the
                    // final loop.
                    continue;
                }
            }

            AppStateItem item = getAppAction(policyState, policyHolder, androidWrapper, rule.package_name);
            status.put(item.package_name, item);
            Log.d("calculateWorkspaceState: policy app " + rule.package_name +
                    ": " + item);
            notInPolicy.remove(rule.package_name);
        }
        // Now take care of all groups not appearing in the "normal" list.
        for (String tag : groups.keySet()) {
            // The default is the first non-system rule in list order, and the group counts as
            // covered once any member, checked in order, already has an entry. E.g. a group of an
            // installed system app A and a store app B is covered by A from the first loop, so B
            // is not added here.
            ArrayList<AppRule> groupRules = groups.get(tag);
            AppRule defRule = null;
            boolean found = false;
            for (AppRule rule : groupRules) {
                if (defRule == null && rule.source != AppRule.AppRuleSource.system) {
                    defRule = rule;
                }
                if (status.containsKey(rule.package_name)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                // A member of this group already has a state
                continue;
            }

            if (defRule != null) {
                AppStateItem item = getAppAction(policyState, policyHolder, androidWrapper, defRule.package_name);
                status.put(item.package_name, item);
            } else {
                // A group made only of system rules, none of them with an entry, gets no default
                // and only a log line.
                Log.d("group-tag '{}' with no default", tag);
            }
        }
        // Remaining packages are evaluated with their rule if one exists, which covers grouped
        // non-system members, or as apps outside the policy otherwise.
        for (String pkg : notInPolicy) {
            AppStateItem item = getAppAction(policyState, policyHolder, androidWrapper, pkg);
            status.put(item.package_name, item);
            Log.d("calculateWorkspaceState: not-in-policy app " + pkg + ": " + item);
        }

        // The workspace stays policy_current unless an app has a server action other than
        // server_remove and either no rule or a rule whose command is add; e.g. server_install for
        // an add rule gives policy_installing, while server_enable for add_optional is skipped.
        IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState state = IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState.policy_current;
        for (AppStateItem s : status.values()) {
            if (s.action.isServerAction()) {
                if (s.action != ServerActionState.server_remove) {
                    AppRule rule = policyHolder.getRule(s.package_name);
                    if (rule != null && (rule.command == null || !rule.command.equals(AppRule.AppRuleCommand.add))) {
                        continue;
                    } else {
                        state = IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState.policy_installing;
                        break;
                    }
                }
            }
        }

        msg.workspace_state = state;
        msg.delta = false;
        // Order follows the map: rule entries first, then group defaults, then the other device
        // packages.
        AppStateItem[] appStates = status.values().toArray(new AppStateItem[status.size()]);
        msg.app_states = appStates;
        Log.d("calculateWorkspaceState output: workspace_state= " + msg.workspace_state);
        for (AppStateItem item : appStates) {
            Log.d(" calc:" + item.package_name + item.state + "form " + policyHolder.getRule(item.package_name));
        }
        return msg;
    }

    void applyLocalState(IWorkspaceRestProtocol.AppsStateMsg msg) {
        Log.d("applyLocalState");
        // Items are changed in place: client_disable becomes server_remove and client_enable
        // becomes server_install, and other actions pass through.
        for (AppStateItem item : msg.app_states) {
            Log.d("applyLocalState - package:" + item.package_name + ", action:" + item.action.toString());
            switch (item.action) {
                case client_disable:
                    item.action = ServerActionState.server_remove;
                    break;
                case client_enable:
                    item.action = ServerActionState.server_install;
                    break;
            }
        }
    }

    @Override
    public void applyComplianceIssue(ComplianceData complianceData) {
        // Launches the corrective action that belongs to the given compliance item.
        if (complianceData.getComplianceName().equals(androidWrapper.getString(R.string.device_system_debuggable)) || complianceData.getComplianceName().equals(androidWrapper.getString(R.string.policy_usb_debugging))) {
            // Names are compared with the localized strings, so both the debuggable label and the
            // USB debugging policy title open developer settings.
            androidWrapper.openDevelopmentSettings();
        } else if (complianceData.getComplianceName().equals(androidWrapper.getString(R.string.personal_challenge_complexity)) && androidWrapper.isManagedProfile()) {
            // In a managed profile the personal lock entry locks the personal profile screen;
            // elsewhere it, like the work lock entry, opens password settings.
            androidWrapper.lockPersonalProfileScreen();
        } else if (complianceData.getComplianceName().equals(androidWrapper.getString(R.string.work_challenge_complexity)) || complianceData.getComplianceName().equals(androidWrapper.getString(R.string.personal_challenge_complexity))) {
            androidWrapper.openPasswordSettings(null, 0);
        } else if (complianceData.getComplianceName().equals(androidWrapper.getString(R.string.config_allow_remote_wipe))) {
            // A remote-wipe item asks to enable this app as device admin, a location item opens
            // location settings, and any other name does nothing.
            androidWrapper.enablePulseAsDeviceAdmin();
        } else if (complianceData.getComplianceName().equals(androidWrapper.getString(R.string.config_allow_location_service))) {
            androidWrapper.openLocationSettings();
        }
    }

    /**
     * Format a duration in milliseconds as days, hours or minutes, falling back to
     * a fixed text for shorter durations.
     *
     * @param milli duration in milliseconds
     * @return the localized duration text
     */
    String formatDuration(long milli) {
        // Each unit must exceed 1 to be used, so exactly one day falls through to hours: 1.5 days
        // gives 36 hours, and 90 seconds gives the fixed seconds text because its 1 minute is not
        // above 1.
        long days = TimeUnit.MILLISECONDS.toDays(milli);
        if (days > 1) {
            return androidWrapper.getFormattedString(R.string.checkpoint_remaining_days, days);
        }
        long hours = TimeUnit.MILLISECONDS.toHours(milli);
        if (hours > 1) {
            return androidWrapper.getFormattedString(R.string.checkpoint_remaining_hours, hours);
        }
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milli);
        if (minutes > 1) {
            return androidWrapper.getFormattedString(R.string.checkpoint_remaining_minutes, minutes);
        }
        return androidWrapper.getString(R.string.checkpoint_remaining_seconds);
    }
}
