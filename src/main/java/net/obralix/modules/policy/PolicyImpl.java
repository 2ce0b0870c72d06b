/*
 * Turns a server-sent policy into device settings, app install state and compliance reports for a
 * device owner or managed work profile. Policies arrive through ProtoClient.onPolicy, are checked
 * by setPolicy and kept in a CurrentPolicyImpl. Most entry points first call reloadPolicy, which
 * reloads that holder and recomputes per-package state with calculateWorkspaceState and
 * getAppAction. applyPolicy sends that state to the server, then applies restrictions, passwords,
 * Wi-Fi, per-app rules, a VPN profile and certificates through the IAndroidWrapper proxy.
 * Compliance is computed by getComplianceInfoSync and re-run on a repeating alarm, on root-state
 * changes and from applyPolicy; the PolicyState field feeds back into the next calculation.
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
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.obralix.analytics.AnalyticsManager;
import net.obralix.appvisibility.manager.AppVisibilityManager;
import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;
import net.obralix.modules.locationawareness.ILocationAwareness;
import net.obralix.modules.proto.AppPermissions;
import net.obralix.modules.proto.AppRule;
import net.obralix.modules.proto.AppStateItem;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.ConnectionPolicy;
import net.obralix.modules.proto.InstallState;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.PolicyProperties.ComplianceAction;
import net.obralix.modules.proto.PolicyProperties.ComplianceActionType;
import net.obralix.modules.proto.PolicyViolationMsg;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.proto.ServerActionState;
import net.obralix.modules.safetynet.ISafetynet;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.PSPackageInfo;
import net.obralix.modules.vpn.IVpnProfileManager;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.modules.workspace.ComplianceData;
import net.obralix.pws.R;

/**
 * Listener events go out through getClient(); the proxies below deliver their callbacks to the
 * inner client classes, which read and write this object's fields.
 */
public class PolicyImpl extends BaseModuleImpl<IPolicy.PolicyListener> implements IPolicy {
  /**
   * Preference key for the last root result from the safety client, so a new instance starts from
   * that value rather than false.
   */
  static final String IS_ROOTED = "isRooted";
  /**
   * Preference key holding the id of the VPN profile created from policy; -1 means none has been
   * saved.
   */
  public static final String POLICY_PROFILE_ID = "policyProfileId";
  /**
   * Field initializers run before the constructor body, so this proxy already exists when the
   * constructor reads the root flag from its preferences.
   */
  IAndroidWrapper mAndroidWrapper = getProxy(IAndroidWrapper.class, new AndroidWrapperClient());
  ISafetynet mSafetyCheck = getProxy(ISafetynet.class, new SafetynetClient());
  IWorkspaceRestProtocol proto = getProxy(IWorkspaceRestProtocol.class, new ProtoClient());
  ILocationAwareness mLocationAwareness = getProxy(ILocationAwareness.class, new ILocationAwareness.DefaultClient());
  /**
   * Compared with a whole-day count that TimeUnit.toDays truncates, so 5 days 23 hours counts as 5
   * and still shows the notice.
   */
  private final static int DAYS_LEFT_TO_SHOW_EXPIRY_NOTIFICATION = 5;

  /**
   * Accepted values of vpn_conn_type, mapped by getVpnType; any other value falls back to Manual.
   */
  public static final String VPN_TYPE_MANUAL = "manual";
  public static final String VPN_TYPE_ON_DEMAND ="onDemand";
  public static final String VPN_TYPE_ALWAYS_ON = "alwaysOn";

  /**
   * Holds the active policy; it is final, its contents are set here only through setPolicy and
   * refreshed by reloadPolicy.
   */
  final CurrentPolicyImpl mPolicy;
  /**
   * Created lazily on the first vpnConfigure call.
   */
  private IVpnProfileManager mVpnManager;
  private PolicyMsg prevPolicy;
  /**
   * Last state published by setState; it starts null, so add_optional apps are not installed
   * before the state is first set to PolicyDisabled.
   */
  private IPolicy.PolicyState state;

  
  static final String OPEN_DEVELOPER_SETTINGS_MENU = "openDeveloperSettingsMenu";

  /**
   * Written by SafetynetClient and read by getComplianceInfoSync for the root-access issue.
   */
  boolean isDeviceRooted;
  /**
   * Returns the same holder as getPolicy, typed as the implementation class.
   */
  public CurrentPolicyImpl registerCurrentPolicyImpl()
  {
    return mPolicy;
  }
  
  
  private AppStateItem[] mAppStates = null;
  public PolicyImpl() {
    mPolicy = new CurrentPolicyImpl();

    // Restores the persisted root flag, defaulting to false when it was never stored.
    isDeviceRooted = mAndroidWrapper.getPrefs().getBool(IS_ROOTED, false);

  }

  /**
   * Replaces only the wrapper used by this object's own calls; the proxies held in the other
   * fields stay as created.
   */
  public void setAndroidWrapper(IAndroidWrapper androidWrapper) {
    mAndroidWrapper = androidWrapper;
  }

  /**
   * The checks run in this order and each throws NullPointerException, so a policy missing its
   * message, properties or settings is never stored; on success the workspace state is recomputed
   * against the new policy.
   */
  public void setPolicy(CurrentPolicyImpl.Policy policy)
  {
    if (policy == null || policy.msg == null) {
      throw new NullPointerException("invalid null policy");
    } else if (policy.getProperties() == null) {
      throw new NullPointerException("policy/properties");
    } else if (policy.getSettings() == null) {
      throw new NullPointerException("policy/settings");
    }
    mPolicy.setPolicy(policy);
    updateWorkspaceState();
  }

  /**
   * Reloads first so the listener sees current data; both sides of the message carry the same
   * state because this is a query, not a transition.
   */
  public void requestState() {
    reloadPolicy();
    getClient().onStateChanged(new IPolicy.PolicyStateMsg(state, state));
  }

  /**
   * Every reload also recomputes the per-package state and hands it to the policy holder through
   * updateWorkspaceState.
   */
  void reloadPolicy() {
    mPolicy.reloadPolicy();
    updateWorkspaceState();
  }

  public void requestPolicy() {
    reloadPolicy();
    getClient().onRequestedPolicy(mPolicy.getPolicyMsg());
  }

  /**
   * Reloads, then writes each policy property to the device through the wrapper. Settings that
   * only apply inside a work profile, cross-profile caller id, cross-profile copy-paste and the
   * work-profile password, are skipped in device-owner mode.
   */
  void applyProfileSettings() {
    reloadPolicy();

    final PolicyProperties properties = mPolicy.getProperties();

    // Allow run time permission over-riding by user for location access
    mAndroidWrapper.grantLocationPermissions(mPolicy.getSettings().location_enabled);
    // Policy allow flags are negated because the wrapper takes disable flags.
    mAndroidWrapper.setScreenCaptureDisabled(!properties.afw_allow_screenshot);
    mAndroidWrapper.setCameraDisabled(!properties.afw_allow_use_camera);
    mAndroidWrapper.disableForceStopForPulseApp();
    if (!mAndroidWrapper.isDeviceOwner()) {
      mAndroidWrapper.setCrossProfileCallerIdDisabled(properties.disable_cross_profile_caller_id);
      mAndroidWrapper.setUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE,
                                         properties.disallow_cross_profile_copy_paste);
    }
    mAndroidWrapper.setUserRestriction(UserManager.DISALLOW_OUTGOING_BEAM, properties.disable_nfc_beaming);
    // Debugging is restricted only when the action level is above notify; a null action or notify
    // itself leaves it allowed.
    final ComplianceActionType debuggingAction = properties.usb_debugging;
    mAndroidWrapper.setUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES,
        debuggingAction != null && debuggingAction.getLevel() > ComplianceActionType.notify.getLevel());
    mAndroidWrapper.setInstallUnknownSourcesDisabled(properties.afw_block_unknown_sources);

    // The parent-profile password rules always apply; the work-profile rules follow only outside
    // device-owner mode.
    final IAndroidWrapper.PasswordComplexityMsg passwordProps = mPolicy.getPasswordProps();
    mAndroidWrapper.applyPasswordComplexity(passwordProps, IAndroidWrapper.ProfileType.ParentProfile);
    mAndroidWrapper.setMaxFailedPasswords(passwordProps.password_max_tries,
        IAndroidWrapper.ProfileType.ParentProfile);
    if (!mAndroidWrapper.isDeviceOwner()) {
      final IAndroidWrapper.PasswordComplexityMsg workProfilePasswordProps = mPolicy.getWorkProfilePasswordProps();
      mAndroidWrapper.applyPasswordComplexity(workProfilePasswordProps, IAndroidWrapper.ProfileType.WorkProfile);
      mAndroidWrapper.setMaxFailedPasswords(workProfilePasswordProps.password_max_tries,
          IAndroidWrapper.ProfileType.WorkProfile);
    }
    mAndroidWrapper.setPermissionPolicy(properties.advanced_afw_runtime_permission_policy);

    // Location permissions are set both as device owner and inside a managed profile;
    // applyLocationPermission also requires API 23 and a GPS feature.
    if (mAndroidWrapper.isDeviceOwner()) {
      mAndroidWrapper.addAccountRestrictions();
      applyLocationPermission();
    }
    if (mAndroidWrapper.isManagedProfile()) {
      applyLocationPermission();
    }
  }

  private void applyLocationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mAndroidWrapper.hasGpsFeature()) {
      mAndroidWrapper.setLocationPermissions(mPolicy.getSettings().location_enabled,
          mPolicy.getSettings().background_location_enabled);
    }
  }

  /**
   * Installs the VPN client certificate from the policy under the fixed alias that vpnConfigure
   * names for certificate auth. On success the certificate version is reported to the server; a
   * failure is only logged, and since applyPolicy calls this on each run it is tried again while
   * the policy still carries the certificate.
   */
  private void installCertInManagedProfile() {
    CertificateResponseMsg vpnCertMsg = mPolicy.getPolicyMsg().vpn_cert_msg;
    if (vpnCertMsg != null) {
      IAndroidWrapper.InstallCertMsg msg = new IAndroidWrapper.InstallCertMsg(
          vpnCertMsg.certificate,
          vpnCertMsg.password, "PULSE_CERTIFICATE");
      boolean isSuccess = mAndroidWrapper.installCertificate(msg);

      if (isSuccess) {
        // Analytics is optional; the event is skipped when no manager instance exists.
        if (AnalyticsManager.getInstance() != null)
          AnalyticsManager.getInstance().sendEvent("AFW Configuration", "Client Certificate", "Settings", 1L);
        proto.saveVpnCertificateState(new IWorkspaceRestProtocol.SavedCertificateMsg(mPolicy.getPolicyMsg().vpn_cert_msg.version));
        Log.d("Installed vpn certificate in managed profile");
      }
      else {
        Log.d("Could not install vpn certificate in managed profile");
      }
    }
  }

  /**
   * Follows the VPN certificate path but takes the alias from the message and reports nothing to
   * the server.
   */
  private void installActiveSyncCertInManagedProfile() {
    CertificateResponseMsg activeSyncCertMsg = mPolicy.getPolicyMsg().active_sync_cert_msg;
    if (activeSyncCertMsg != null) {
      boolean isSuccess = mAndroidWrapper.installCertificate(
          new IAndroidWrapper.InstallCertMsg(
              activeSyncCertMsg.certificate,
              activeSyncCertMsg.password, activeSyncCertMsg.cert_alias));
      if (isSuccess)
        Log.d("Installed active sync certificate in managed profile");
    }
  }

  /**
   * Runs only as device owner or inside a managed profile. It tells the listener whether the
   * device is compliant, then sends the issue list and the status message; each of these steps
   * rebuilds the compliance helper from live device state.
   */
  public void checkComplianceActionRequired() {
    if (!mAndroidWrapper.isDeviceOwner()) {
      if (!mAndroidWrapper.isManagedProfile()) {
        Log.d("checkComplianceActionRequired called outside of profile" + true);
        return;
      }
    }
    PolicyViolationMsg results = checkDeviceCompliance();
    if (results.action == ComplianceActionType.allow) {
      Log.d("device is compliant, no action needs to be taken");
      getClient().onDeviceCompliant();
    } else {
      Log.d("device is non-compliant, " + results.action + " action needs to be taken");
      getClient().onDeviceNonCompliance(results);
    }

    requestComplianceIssues();

    getComplianceStatus();
  }

  /**
   * Builds one UI row per compliance item. The status is the item value, a dash, then the
   * localized compliant or non-compliant word; a value "X" on a failing check gives "X - " plus
   * the non-compliant string, and an empty value leaves only the word.
   */
  private List<ComplianceData> getComplianceData() {
    List<ComplianceData> complianceDataList = new Vector<ComplianceData>();
    String compliantStr = mAndroidWrapper.getString(R.string.compliant);
    String noncompliantStr = mAndroidWrapper.getString(R.string.noncompliant);
    for (ComplianceInfoHelper.MsgEx ci : getComplianceInfoSync().getItems()) {
      ComplianceData complianceData = new ComplianceData();
      complianceData.setComplianceName(ci.getUiProperty());
      complianceData.setIsCompliant(ci.is_compliant);
      String value = "";
      if (!TextUtils.isEmpty(ci.value))
        value = ci.value + " - ";
      complianceData.setComplianceStatus(value +
          (ci.is_compliant ? compliantStr : noncompliantStr));
      complianceData.setDetails(ci.issueDetails());
      // Rows that have a fix carry the marker string "fix"; applyComplianceIssue later dispatches
      // on the row name, not on this value.
      if (ci.hasFix())
        complianceData.setFix("fix");
      complianceDataList.add(complianceData);
    }
    return complianceDataList;
  }

  /**
   * Dispatches on the row name, which must equal one of these localized strings; unmatched names
   * do nothing. The parent-password check comes before the general password branch, so in a
   * managed profile it locks the personal screen and only elsewhere opens password settings.
   */
  public void applyComplianceIssue(ComplianceData complianceData) {
    if (complianceData.getComplianceName().equals(mAndroidWrapper.getString(R.string.usb_debugging_ui_title)) ||
        complianceData.getComplianceName().equals(mAndroidWrapper.getString(R.string.compliance_usb_debugging))) {
      mAndroidWrapper.openDevelopmentSettings();
    } else if (complianceData.getComplianceName().equals(mAndroidWrapper.getString(R.string.parent_password_complexity))
        && mAndroidWrapper.isManagedProfile()) {
      mAndroidWrapper.lockPersonalProfileScreen();
    } else if (complianceData.getComplianceName().equals(mAndroidWrapper.getString(R.string.password_complexity)) ||
               complianceData.getComplianceName().equals(mAndroidWrapper.getString(R.string.parent_password_complexity)))
      mAndroidWrapper.openPasswordSettings(null, 0);
    else if (complianceData.getComplianceName().equals(mAndroidWrapper.getString(R.string.device_admin))) {
      mAndroidWrapper.enablePulseAsDeviceAdmin();
    } else if (complianceData.getComplianceName().equals(mAndroidWrapper.getString(R.string.location_service))) {
      mAndroidWrapper.openLocationSettings();
    }
  }

  /**
   * Reloads so the verdict reflects the stored policy, then reduces the helper to its overall
   * action and cause.
   */
  public PolicyViolationMsg checkDeviceCompliance()
  {
    reloadPolicy();
    ComplianceInfoHelper complianceInfo = getComplianceInfoSync();
    return new PolicyViolationMsg(complianceInfo.getAction(), complianceInfo.getCause());
  }

  /**
   * The server message says "ignore" where the helper says "allow"; every other action string
   * passes through unchanged.
   */
  public void getComplianceStatus() {
    IWorkspaceRestProtocol.ComplianceInfoMsg msg = getComplianceInfoSync().toMsg();
    if (msg.compliance_action_taken.equals("allow")) {
      msg.compliance_action_taken = "ignore";
    }
    getClient().onComplianceStatus(msg);
  }

  /**
   * Collects every compliance check into a fresh helper, whose overall action derives from the
   * issues added here. Password, policy-expiry and device-admin issues always use block, while
   * USB, root and location use the policy's configured action.
   */
  ComplianceInfoHelper getComplianceInfoSync() {

    ComplianceInfoHelper complianceInfo = new ComplianceInfoHelper(mAndroidWrapper);

    boolean usbDebuggingDisabled = mAndroidWrapper.isAdbDisabled();
    ComplianceAction cUsbDebugging = mPolicy.getProperties().compliance_usb_debugging;
    ComplianceAction cDeviceRoot = mPolicy.getProperties().compliance_rooted_detection;
    ComplianceAction locService = mPolicy.getProperties().compliance_location_service;

    final int usbUiTitleId, rootUiTitleId;
    // The compliance_* field takes priority; when it is absent the older field is converted, and
    // with neither set the action defaults to Restrict_VPN. The title id records which of the two
    // fields supplied the action.
    if (cUsbDebugging == null) {
      cUsbDebugging = (mPolicy.getProperties().usb_debugging == null) ? ComplianceAction.Restrict_VPN :
          mPolicy.getProperties().usb_debugging.toComplianceAction();
      usbUiTitleId = R.string.usb_debugging;
    } else {
      usbUiTitleId = R.string.compliance_usb_debugging;
    }
    if (cDeviceRoot == null) {
      cDeviceRoot = (mPolicy.getProperties().rooted_detection == null) ? ComplianceAction.Restrict_VPN :
          mPolicy.getProperties().rooted_detection.toComplianceAction();
      rootUiTitleId = R.string.rooted_detection;
    } else {
      rootUiTitleId = R.string.compliance_rooted_detection;
    }

    // USB debugging passes when the wrapper reports adb disabled; root access below passes when
    // the persisted root flag is false.
    complianceInfo.addComplianceIssue(
        usbUiTitleId,
        R.string.usb_debugging_ui_title,
        mAndroidWrapper.getString((usbDebuggingDisabled) ?
            R.string.compliance_value_usb_disabled :
            R.string.compliance_value_usb_enabled),
        usbDebuggingDisabled,
        cUsbDebugging.toActionType(),
        R.string.usb_debugging_enabled,
        R.string.compliance_disable_usb_debugging_non_compliant_info,
        true);
    complianceInfo.addComplianceIssue(
        rootUiTitleId,
        R.string.root_access,
        mAndroidWrapper.getString((isDeviceRooted) ?
            R.string.compliance_value_rooted :
            R.string.compliance_value_nonrooted),
        !isDeviceRooted,
        cDeviceRoot.toActionType(),
        R.string.device_rooted,
        R.string.compliance_device_root_detection_non_compliant_info,
        false);

    // On API 24 and above as profile owner, both the work-profile password (via
    // isPasswordSufficientSafe) and the parent password are checked; otherwise only the parent
    // password. Each passes outright when the policy asks for quality none.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mAndroidWrapper.isProfileOwner()) {
      boolean complexity = mPolicy.getWorkProfilePasswordProps().quality ==
          IAndroidWrapper.PasswordQuality.none || mAndroidWrapper.isPasswordSufficientSafe();
      complianceInfo.addComplianceIssue(
          R.string.password_complexity,
          R.string.password_complexity,
          "",
          complexity,
          ComplianceActionType.block,
          R.string.password_complexity_needs_fix,
          R.string.password_complexity_details,
          true);

      complexity = mPolicy.getPasswordProps().quality ==
          IAndroidWrapper.PasswordQuality.none || mAndroidWrapper.isPasswordSufficient();
      complianceInfo.addComplianceIssue(
          R.string.parent_password_complexity,
          R.string.parent_password_complexity,
          "",
          complexity,
          ComplianceActionType.block,
          R.string.parent_password_complexity_needs_fix,
          R.string.parent_password_complexity_details,
          true);
    } else {
      boolean complexity = mPolicy.getPasswordProps().quality ==
          IAndroidWrapper.PasswordQuality.none || mAndroidWrapper.isPasswordSufficient();
      complianceInfo.addComplianceIssue(
          R.string.parent_password_complexity,
          R.string.parent_password_complexity,
          "",
          complexity,
          ComplianceActionType.block,
          R.string.parent_password_complexity_needs_fix,
          R.string.parent_password_complexity_details,
          true);
    }

    // Expiry is always a blocking issue; its value text comes from policyExpirationStr.
    boolean notExpired = !mPolicy.isPolicyExpired();
    complianceInfo.addComplianceIssue(
        R.string.compliance_policy_update,
        R.string.policy_update_title,
        policyExpirationStr(),
        notExpired,
        ComplianceActionType.block,
        0,
        R.string.policy_expired,
        null,
        false);
    // compliance check for AFW users
    if (mPolicy.getSettings().full_device_wipe_allowed && mAndroidWrapper.isManagedProfile()) {
      ComplianceAction deviceAdmin = ComplianceAction.Block;
      boolean deviceAdminEnabled = mAndroidWrapper.getPrefs().getBool("DEVICE_ADMIN_ENABLED", false);
      complianceInfo.addComplianceIssue(
          R.string.device_admin,
          R.string.device_admin,
          mAndroidWrapper.getString((deviceAdminEnabled) ?
              R.string.device_admin_enabled :
              R.string.device_admin_not_enabled),
          deviceAdminEnabled,
          deviceAdmin.toActionType(),
          R.string.device_admin_fix,
          R.string.device_admin_fix_detail,
          true);
    }

    // Location is checked only when the policy enables it and the device has GPS; a missing action
    // defaults to Restrict_VPN.
    if (mPolicy.getSettings().location_enabled && mAndroidWrapper.hasGpsFeature()) {
      ComplianceAction cLocService = (locService == null) ?
          ComplianceAction.Restrict_VPN : locService;
      boolean locServiceEnabled = mAndroidWrapper.isGpsEnabled();
      complianceInfo.addComplianceIssue(
          R.string.location_service,
          R.string.location_service,
          mAndroidWrapper.getString((locServiceEnabled) ?
              R.string.location_enabled :
              R.string.location_disabled),
          locServiceEnabled,
          cLocService.toActionType(),
          R.string.location_disabled,
          R.string.location_fix_detail,
          true);
    }

    return complianceInfo;
  }

  /**
   * Returns the largest unit whose truncated count exceeds 1. Exactly 1 day (86,400,000 ms) has
   * toDays 1, which fails the test, so it returns the hours string with 24; 90 seconds gives 1
   * minute and ends at the less-than-a-minute string, as does negative input.
   */
  String timeDeltaToMinHourDays(long timeDelta) {
    long timeInDays = TimeUnit.MILLISECONDS.toDays(timeDelta);
    if (timeInDays > 1) {
      return mAndroidWrapper.getFormattedString(R.string.time_d__days, timeInDays);
    }

    long timeInHours = TimeUnit.MILLISECONDS.toHours(timeDelta);
    if (timeInHours > 1) {
      return mAndroidWrapper.getFormattedString(R.string.time_d__hours, timeInHours);
    }

    long timeInMin = TimeUnit.MILLISECONDS.toMinutes(timeDelta);
    if (timeInMin > 1)
      return mAndroidWrapper.getFormattedString(R.string.time_d__minutes, timeInMin);

   return  mAndroidWrapper.getString(R.string.time_less_than_a_minute);
  }

  /**
   * A negative remaining time means expired; the sign is flipped to format time since expiry, e.g.
   * -259,200,000 ms gives 3 days. Otherwise it shows how long ago the policy was last refreshed.
   */
  private String policyExpirationStr() {
    if (mPolicy.getMillisToPolicyExpiration() < 0) {
      return mAndroidWrapper.getFormattedString(R.string.compliance_value_expired__time__ago,
          timeDeltaToMinHourDays(-(mPolicy.getMillisToPolicyExpiration())));
    } else {
      return mAndroidWrapper.getFormattedString(R.string.compliance_value_updated__time__ago,
          timeDeltaToMinHourDays(System.currentTimeMillis() - mPolicy.getLastRefreshTime()));
    }
  }

  /**
   * Run on the compliance alarm. A stale, unexpired policy shows a notice only within 5 days of
   * expiry; a policy that is not stale, or is expired, cancels notification id 2222; a stale
   * policy further out does neither. The finally block reschedules the alarm even when the checks
   * throw.
   */
  public void initTimeoutTask() {
    try {
      Log.d("initTimeoutTask");
      checkComplianceActionRequired();

      if (mPolicy.isPolicyStale() && !(mPolicy.isPolicyExpired())) {
        // Truncated whole days, so 4 days 20 hours gives 4.
        long daysToPolicyExpiration = TimeUnit.MILLISECONDS.toDays(mPolicy.getMillisToPolicyExpiration());
        String expiryMessage = String.format(
            mAndroidWrapper.getString(R.string.policy_needs_refresh),
            daysToPolicyExpiration);
        if (daysToPolicyExpiration <= DAYS_LEFT_TO_SHOW_EXPIRY_NOTIFICATION) {
          mAndroidWrapper.showNotificationFull("policyNeedsRefresh",
                                           null, null, expiryMessage);
        }
      } else {
        mAndroidWrapper.cancelNotification(2222);
      }
    } finally {
      // Refresh period in milliseconds, e.g. 24 hours gives 86,400,000; used both as the first
      // delay and as the repeat period.
      long repeatInterval = (long) (mPolicy.getProperties().policy_refresh_time_hours * TimeUnit.HOURS.toMillis(1));
      mAndroidWrapper.scheduleRepeatingAlarm(IAndroidWrapper.PolicyScope.compliance,
          repeatInterval,
          repeatInterval);
    }
  }

  /**
   * Order matters: compliance is checked, workspace state is computed and its client actions
   * rewritten before sending, and the policy state is set before applyProfileSettings, whose
   * reload recomputes state using it. Device settings, Wi-Fi, location awareness and app
   * visibility follow, then per-app restrictions and permissions, the VPN profile and both
   * certificates.
   */
  public void applyPolicy() {
    Log.d("applyPolicy starting");

    checkComplianceActionRequired();

    IWorkspaceRestProtocol.AppsStateMsg actualState = updateWorkspaceState();
    Log.d("applyPolicy: state=" + actualState.workspace_state + ", needed app changes:");
    for (AppStateItem s : actualState.app_states) {
      Log.d("applyPolicy: - " + s);
    }

    // Mutates the items in place, so the server receives server_* actions rather than client_*
    // ones.
    applyLocalState(actualState);
    proto.sendAppsState(actualState);

    // Only a fully current workspace enables the policy; a pending install sets it disabled, which
    // lets add_optional apps be queued for install on the next calculation.
    if (actualState.workspace_state == IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState.policy_current) {
      setState(IPolicy.PolicyState.PolicyEnabled);
    } else {
      setState(IPolicy.PolicyState.PolicyDisabled);
    }

    applyProfileSettings();
    mAndroidWrapper.applyWifiPolicy(mPolicy.getProperties(), mPolicy.getPolicyMsg().wifi_cert_msg,
        mPolicy.getSettings().location_enabled);
    mLocationAwareness.applyLocationAwarenessConfig(mPolicy.getProperties());
    AppVisibilityManager.getInstance()
                        .setConfiguration(mPolicy.getAppVisibilityConfigurationEntity());
    // Restrictions are pushed only when the wrapper reports a change, while permissions are
    // reapplied for each rule on every run.
    for (AppRule rule : mPolicy.getAllRules()) {
      if (mAndroidWrapper.haveApplicationRestrictionsChanged(rule.package_name,rule.app_restrictions)) {
        Log.d("restrictions changed for package " + rule.package_name);
        applyRestrictions(rule.package_name);
      }
      applyPermissions(rule.package_name);
    }

    vpnConfigure();
    installCertInManagedProfile();
    installActiveSyncCertInManagedProfile();
    Log.d("applyPolicy ending");
  }

  /**
   * Creates, replaces or removes the one VPN profile owned by policy, tracking its id under
   * POLICY_PROFILE_ID. When VPN is enabled it saves a profile with the policy's host, user, realm,
   * role, flags and tunneled apps; when disabled it deletes the tracked profile and its
   * certificate key pair.
   */
  public void vpnConfigure() {
      Log.d("configuring VPN profile ");
      if (mVpnManager == null) {
        mVpnManager = new VpnProfileManager(JunosApplication.getApplication());
      }

      final PolicyProperties properties = mPolicy.getProperties();
      final ArrayList<String> selectedApps = new ArrayList<>();
    for (String pkg : mPolicy.getApps()) {
      AppRule rule = mPolicy.getAppRule(pkg);
        // Add these apps to tunnel only if their entry in "network_access"
        // is not set to "direct";
        if (rule.network_access != ConnectionPolicy.direct) {
          selectedApps.add(rule.package_name);
        }
      }
      // -1 means no policy profile has been saved yet.
      long profileid = mAndroidWrapper.getPrefs().getLong(POLICY_PROFILE_ID, -1);

        if (properties.vpn_enabled) {
        VpnProfile.Trigger vpnType = getVpnType(properties.vpn_conn_type);

        // Without a host nothing is saved, and any previously tracked profile is left in place.
        if ( TextUtils.isEmpty(properties.vpn_host)) {
          Log.w("VPN host URL is empty. Profile not created");
          return;
        }

        // An on-demand profile is accepted only with both vpn_ui_less and certificate auth set;
        // otherwise the method returns without saving or deleting anything.
        if (vpnType == VpnProfile.Trigger.OnDemand) {
          if (properties != null && !properties.vpn_ui_less) {
            Log.d("Incorrect OnDemand profile as Stealth mode is set to false. Profile not created");
            return;
          }

          if (properties != null && !properties.vpn_certificate_auth) {
            Log.d("Incorrect OnDemand profile as Vpn certificate auth is false. Profile not created");
            return;
          }
        }

        // The normalized URL is written back into the policy properties object, so later readers
        // see it too.
        properties.vpn_host = StringUtil.fixURL(properties.vpn_host);
        String username =  getUsername();
        // With certificate auth the profile names the alias under which
        // installCertInManagedProfile installs the VPN certificate.
        String vpnCertName = properties.vpn_certificate_auth ? "PULSE_CERTIFICATE" : null;
      VpnProfile vp = mVpnManager.getProfile(properties.vpn_connection_name);
      // FLAG_MDM marks a profile created from policy
      if (vp != null && (vp.getFlags() & JunosDbAdapter.FLAG_MDM) == 0) {
       // A user-made profile with the same name is renamed with a non-policy suffix so it stays
       // distinct from the policy profile saved below.
       vp.setName(vp.getName() + "(" + mAndroidWrapper.getString(R.string.non_policy) + ")");
       mVpnManager.updateProfile(vp);
      }
      // The configuration event is sent only when no profile with this name existed.
      if (AnalyticsManager.getInstance() != null && vp == null)
        AnalyticsManager.getInstance().sendEvent("Configure VPN", "AFW", "Settings", 1L);

      //Add all apps if selectedApps is empty, only if its onDemand
        if (vpnType == VpnProfile.Trigger.OnDemand && selectedApps.isEmpty()) {
          // Every package the wrapper reports is tunneled, e.g. no selected rules and 120 packages
          // yields 120 entries.
          for(String pkg : mAndroidWrapper.getPackageNames()){
              selectedApps.add(pkg);
          }
          Log.d("Number of packages for OnDemand VPN is " + selectedApps.size());
        }
        Log.d("saving VPN profile connection");
      // FLAG_UI_LESS_AUTH is added to FLAG_MDM only when both vpn_ui_less and vpn_certificate_auth
      // are set.
      int flags = (properties != null && properties.vpn_ui_less && properties.vpn_certificate_auth) ?
          JunosDbAdapter.FLAG_MDM | JunosDbAdapter.FLAG_UI_LESS_AUTH :
          JunosDbAdapter.FLAG_MDM;
      // True only when the wrapper neither has an SDP profile id nor allows SDP enrollment.
      boolean noPassword = !mAndroidWrapper.hasSdpProfileId() && !mAndroidWrapper.isSdpEnrollAllowed();
      // The returned id can differ from the stored one, for instance on the first save when the
      // stored id is -1.
      long savedProfileId = mVpnManager.saveConnection(profileid, properties.vpn_connection_name, properties.vpn_host,
                               username, flags, properties.vpn_juniper_realm, properties.vpn_juniper_role,
                               null, null, vpnCertName, noPassword, selectedApps, vpnType.ordinal(), 0, null);

      // When the id changed, the new id is stored first and the old profile is deleted only if a
      // real previous id (0 or more) existed.
      if (profileid != savedProfileId) {
        mAndroidWrapper.getPrefs().putLong(POLICY_PROFILE_ID, savedProfileId);
        if (profileid >= 0) {
            mVpnManager.deleteConnection(mVpnManager.getProfile(profileid));
          }
        }
      } else {
        // Removing the policy profile also clears the tracked id and the key pair stored under the
        // certificate alias.
        if (profileid >= 0) {
          Log.d("deleting VPN profile connection");
            mVpnManager.deleteConnection(mVpnManager.getProfile(profileid));
          mAndroidWrapper.getPrefs().putLong(POLICY_PROFILE_ID, -1);
          mAndroidWrapper.removeKeyPairForAlias("PULSE_CERTIFICATE");
        }
      }
    }

  private VpnProfile.Trigger getVpnType(String vpnType) {
      switch (vpnType) {
        case VPN_TYPE_MANUAL:
        return VpnProfile.Trigger.Manual;
        case VPN_TYPE_ON_DEMAND:
        return VpnProfile.Trigger.OnDemand;
        case VPN_TYPE_ALWAYS_ON:
        return VpnProfile.Trigger.AlwaysOn;
        default:
          return VpnProfile.Trigger.Manual;
      }
  }

  /**
   * An explicit vpn_userid wins. Otherwise vpn_userid_field selects the settings user name or the
   * work email account, and any other field value yields an empty string.
   */
  public String getUsername() {
    String usr;
    PolicyProperties properties = mPolicy.getProperties();
    usr = properties.vpn_userid;
    if (!TextUtils.isEmpty(usr))
      return usr;

    usr = "";
    if ("username".equals(properties.vpn_userid_field)) {
      usr = mPolicy.getSettings().user_name;
    } else if ("work email".equals(properties.vpn_userid_field))
      usr = mPolicy.getSettings().google_account;

    return usr;
  }
  /**
   * Fires onStateChanged only on an actual change and passes the previous value, which is null on
   * the first call.
   */
  private void setState(IPolicy.PolicyState newState) {
    IPolicy.PolicyState oldState = state;

    if (oldState == newState) {
      return;
    }

    state = newState;
    getClient().onStateChanged(new IPolicy.PolicyStateMsg(oldState, newState));
  }

  /**
   * Returns false without writing for an empty name, the app's own package, a package with no
   * rule, or a rule lacking a name or restrictions. It writes only when the wrapper reports a
   * change and returns the wrapper's result; unchanged restrictions also return false.
   */
  private boolean applyRestrictions(String pkgName) {
    if (TextUtils.isEmpty(pkgName)) {
      return false;
    } else if ("net.obralix.obralix".equals(pkgName)) {
      Log.w("Received app restrictions for our own package");
      return false;
    }

    boolean success = false;
    AppRule rule = mPolicy.getAppRule(pkgName);
    if (rule == null)
      return false;

    String packageName = rule.package_name;
    Map<String, Object> restrictions = rule.app_restrictions;

    String currentPackageName = packageName;

    if (TextUtils.isEmpty(currentPackageName) || restrictions == null)
      return false;
    Log.d("pkgName is " + currentPackageName);
    if (mAndroidWrapper.haveApplicationRestrictionsChanged(currentPackageName, restrictions)) {
      // The map is passed through the formatter before it is handed to the wrapper.
      RestrictionFormatter formatter = new RestrictionFormatter();
      formatter.format(currentPackageName, restrictions);

      success = mAndroidWrapper.setApplicationRestrictions(currentPackageName, restrictions);
    } else {
      Log.d("Restrictions did not change for package " + currentPackageName);
    }

    return success;
  }

  /**
   * Same guards as applyRestrictions, but there is no change check, so permissions are written on
   * every call; a rule without permission values returns false.
   */
  private boolean applyPermissions(String pkgName) {
    Log.d("Apply Permissions");
    if (TextUtils.isEmpty(pkgName)) {
      return false;
    } else if ("net.obralix.obralix".equals(pkgName)) {
      Log.w("Received permissions for our own package");
      return false;
    }

    boolean success = false;
    AppRule rule = mPolicy.getAppRule(pkgName);
    if (rule == null)
      return false;

    String packageName = rule.package_name;
    AppPermissions permissions = rule.app_permissions;

    Map<String, String> permmsions = null;
    if (permissions != null) {
      permmsions = permissions.values;
    }

    String currentPackageName = packageName;

    if (TextUtils.isEmpty(currentPackageName) || permmsions == null)
      return false;
    Log.d("pkgName is " + currentPackageName);

    success = mAndroidWrapper.setAppPermissions(currentPackageName, permmsions);
    return success;
  }
  /**
   * Rewrites client-side actions into server actions: client_disable becomes server_remove and
   * client_enable becomes server_install; other actions are left unchanged.
   */
  void applyLocalState(IWorkspaceRestProtocol.AppsStateMsg actualState) {
    Log.d("applyLocalState");
    for (AppStateItem item : actualState.app_states)
    {
      Log.d("applyLocalState - package:" + item.package_name + ", action:" +
          item.action.toString());
      switch (item.action) {
      case client_disable:
        item.action = ServerActionState.server_remove;
        break;
      case client_enable:
        item.action = ServerActionState.server_install;
        break;
      default:
        break;
      }
    }
  }

  /**
   * Receives wrapper callbacks for app installs and removals and for alarms.
   */
  private class AndroidWrapperClient extends IAndroidWrapper.DefaultClient {
    @Override
    public void onAppStateChanged(IAndroidWrapper.AppStateChanged appinfo) {
      if (!mAndroidWrapper.isManagedProfile() && !mAndroidWrapper.isDeviceOwner()) {
        Log.d("not inside profile - ignoring");
        return;
      } else if (appinfo == null) {
        Log.d("appinfo is null");
        return;
      }
      IWorkspaceRestProtocol.AppsStateMsg state = updateWorkspaceState();
      IWorkspaceRestProtocol.AppsStateMsg stateMsg = new IWorkspaceRestProtocol.AppsStateMsg();
      stateMsg.workspace_state = state.workspace_state;

      AppStateItem info = null;
      for (AppStateItem item : state.app_states) {
        if (appinfo.info.package_name.equals(item.package_name)) {
          info = item;
          break;
        }
      }

      if (info == null) {
        info = new AppStateItem(appinfo.info.package_name);
        info.action = ServerActionState.no_action;
        // A removed package gets none; a present one is system_enabled for system apps and
        // installed otherwise.
        if (appinfo.event == IAndroidWrapper.AppChangeType.Removed) {
          info.state = InstallState.none;
        } else {
          info.state = (appinfo.info.isSystem()) ? InstallState.system_enabled :
              InstallState.installed;
        }
      }

      stateMsg.app_states = new AppStateItem[] { info };
      stateMsg.delta = true;
      proto.sendAppsState(stateMsg);

      // A newly installed app gets its policy restrictions and permissions at once instead of
      // waiting for the next applyPolicy.
      if (appinfo.event == IAndroidWrapper.AppChangeType.Installed) {
        PSPackageInfo pkgInfo = appinfo.info;
        if (pkgInfo != null && !TextUtils.isEmpty(pkgInfo.package_name)) {
          String pkgName = pkgInfo.package_name;
          Log.d("Package installed = " + pkgName);
          applyRestrictions(pkgName);
          applyPermissions(pkgName);
        } else {
          Log.d("package name not found");
        }
      }
    }

      @Override
      public void onAlarmReceived(Intent intent) {
        int requestCode = intent.getExtras()
                                .getInt("requestCode");
      // 2 is the request code of the compliance alarm
      if (requestCode == 2) {
        Log.e("Compliance Alarm Received");
        initTimeoutTask();
      }
    }
  }

  private class ProtoClient extends IWorkspaceRestProtocol.ClientAdapter {
    @Override
    public void onPolicy(PolicyMsg msg) {
      prevPolicy = mPolicy.getPolicyMsg();
      setPolicy(new CurrentPolicyImpl.Policy(msg));
      mPolicy.getClient().onPolicyChanged();
      PolicyImpl.this.getClient().onPolicyReceived(mPolicy.getPolicyMsg());
    }
  }

  private class SafetynetClient implements ISafetynet.Client {

    @Override
    public void onDeviceRootAccessChange(ISafetynet.SafetyNetStateChangeMsg msg) {
      if (msg.state == ISafetynet.State.DeviceRooted)
        isDeviceRooted = true;
      else
        isDeviceRooted = false;

      mAndroidWrapper.getPrefs().putBool(IS_ROOTED, isDeviceRooted);
      checkComplianceActionRequired();
    }
  }

  public void applyPolicy(IWorkspaceRestProtocol.AppsStateMsg msg) {


  }

  /**
   * Computes the desired state of each policy app and each installed package. Ungrouped rules and
   * system apps are judged directly; user apps with group tags are collected, and a group gets one
   * install candidate only if no member was already recorded. Leftover installed packages are
   * judged last, and the result is marked installing while a required install is pending.
   */
  static IWorkspaceRestProtocol.AppsStateMsg calculateWorkspaceState(IPolicy.PolicyState policyState, IAndroidWrapper aw, PolicyMsg myPolicy)
  {
    CurrentPolicyImpl.Policy policy = new CurrentPolicyImpl.Policy(myPolicy);
    // Starts as every package the wrapper lists; a package leaves the set once its rule is judged
    // in the first loop.
    HashSet<String> notInPolicy = new HashSet<String>();
    notInPolicy.addAll(PSUtils.nonNull(aw.getPackageNames()));

    // LinkedHashMap keeps first-insertion order for the output array, and a later put for the same
    // package replaces the earlier entry.
    LinkedHashMap<String, AppStateItem> newAppStates = new LinkedHashMap<String, AppStateItem>();

    LinkedHashMap<String, ArrayList<AppRule>> groups = new LinkedHashMap<String, ArrayList<AppRule>>();

    for (AppRule rule : policy.getAll()) {

      // A system app that is not installed is left out of all its groups and gets no entry from
      // its rule.
      if (rule._getAllGroups().size() > 0) {
        // Skip system apps in a group that are not installed
        PSPackageInfo pkg = aw.getPackageInfo(rule.package_name);
        if ((rule.source == AppRule.AppRuleSource.system) &&
              (pkg.installState == IAndroidWrapper.AppInstallState.AppNotInstalled)) {
          continue;
        }
        for (String groupTag : rule._getAllGroups()) {
          ArrayList<AppRule> groupRules = groups.get(groupTag);
          if (groupRules == null) {
            groupRules = new ArrayList<AppRule>();
            groups.put(groupTag, groupRules);
          }
          groupRules.add(rule);
        }

        //Continue for user-apps.
        if (rule.source != AppRule.AppRuleSource.system) {
          continue;
        }
      }

      // Consider application in policy that is not in a group, or is a system app.
      AppStateItem info = getAppAction(policyState, policy, aw, rule.package_name);
      newAppStates.put(info.package_name, info);
      Log.d("calculateWorkspaceState: policy app " + rule.package_name + ": " + info);
      notInPolicy.remove(rule.package_name);
    }


    // Group apps.
    for (String groupTag : groups.keySet()) {
      ArrayList<AppRule> groupRules = groups.get(groupTag);
      boolean handled = false;
      AppRule defEntry = null;
      for (AppRule rule : groupRules) {
        if (defEntry == null && rule.source != AppRule.AppRuleSource.system) {
          defEntry = rule;
        }

        if (newAppStates.containsKey(rule.package_name)) {
          handled  = true;
          break;
        }
      }

      if (!handled) {
        if (defEntry != null) {
          AppStateItem appState = getAppAction(policyState, policy, aw, defEntry.package_name);
          newAppStates.put(appState.package_name, appState);
        } else {
          Log.d("group-tag '{}' with no default", groupTag);
        }
      }
    }

    // Leftovers include installed packages with no rule and installed user apps that sit in a
    // group; getAppAction still finds a rule for the latter.
    for (String packageName : notInPolicy) {
      AppStateItem info = getAppAction(policyState, policy, aw, packageName);
      newAppStates.put(info.package_name, info);
      Log.d("calculateWorkspaceState: not-in-policy app " + packageName + ": " + info);
    }

    // check if any installs are pending
    IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState workspaceState = IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState.policy_current;
    for (AppStateItem item : newAppStates.values())
    {
      // A server action other than removal counts as pending unless the package has a rule whose
      // command is not add; e.g. an add_optional app with server_install does not hold back
      // policy_current.
      if (item.action.isServerAction() && item.action != ServerActionState.server_remove) {
        AppRule rule = policy.get(item.package_name);
        if (rule != null && rule.command != AppRule.AppRuleCommand.add)
          continue;

        workspaceState = IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState.policy_installing;
      }
    }

    IWorkspaceRestProtocol.AppsStateMsg msg = new IWorkspaceRestProtocol.AppsStateMsg();
    msg.workspace_state = workspaceState;
    // A full snapshot, unlike the delta sent from onAppStateChanged.
    msg.delta = false;
    msg.app_states = newAppStates.values().toArray(new AppStateItem[newAppStates.size()]);

    Log.d("calculateWorkspaceState output: workspace_state= " + msg.workspace_state);
    for(AppStateItem appState : msg.app_states)
      Log.d(" calc:" + appState.package_name + appState.state + "form " + policy.get(appState.package_name));

    return msg;
  }

  /**
   * No rule: a workspace package is server-removed when it is a non-system market app and
   * client-disabled otherwise, and a package outside gets no_action. Rule for a system app: always
   * client_enable. Rule for a user app: present gives no_action; missing gives server_install for
   * add, or add_optional while the policy is disabled, and server_enable otherwise.
   */
  static AppStateItem getAppAction(IPolicy.PolicyState policyState, CurrentPolicyImpl.Policy policy, IAndroidWrapper aw, String packageName)
  {
    AppStateItem appState = new AppStateItem(packageName);
    PSPackageInfo pi = aw.getPackageInfo(packageName);
    AppRule rule = policy.get(packageName);

    Log.d("getAppAction - pkg:" + packageName + ", rule:" + rule);

    if (rule == null) {
      // there is no rule for this package: remove or disable it if it is in the workspace
      if (pi != null && pi.isInWorkspace()) {
        if (!pi.isSystem() && pi.from_market) {
          appState.state = InstallState.installed;
          appState.action = ServerActionState.server_remove;
        } else {
          appState.state = InstallState.system_enabled;
          appState.action = ServerActionState.client_disable;
        }
      } else {
        appState.action = ServerActionState.no_action;
        appState.state = InstallState.none;
      }
    } else if (pi.isSystem()) {
      if (!pi.isInWorkspace()) {
        appState.action = ServerActionState.client_enable;
        appState.state = InstallState.system_missing;
      } else {
        appState.action = ServerActionState.client_enable;
        appState.state = InstallState.system_enabled;
      }
    } else {
      // add == install immediately
      // add_optional == install only while the policy is disabled
      boolean install = (rule.command == AppRule.AppRuleCommand.add);
      if (rule.command == AppRule.AppRuleCommand.add_optional) {
        install = (policyState == IPolicy.PolicyState.PolicyDisabled);
      }

      if ((pi != null) && pi.isInWorkspace()) {
        appState.action = ServerActionState.no_action;
        appState.state = InstallState.installed;
      } else {
        appState.action = (install ? ServerActionState.server_install : ServerActionState.server_enable);
        appState.state = InstallState.missing;
      }
    }

    return appState;
  }

  public ICurrentPolicy getPolicy() {
    return mPolicy;
  }

  public void register(RegisterMsg msg) {

  }

  /**
   * Reloads, then sends the overall action together with the per-item rows to the listener.
   */
  public void requestComplianceIssues() {
    reloadPolicy();
    IPolicy.ComplianceFailureMsg msg = new IPolicy.ComplianceFailureMsg();
    PolicyViolationMsg checkResults = checkDeviceCompliance();
    msg.action = checkResults.action;
    msg.issues = getComplianceData();
    getClient().onComplianceIssues(msg);
  }

  /**
   * Reloads the stored policy and asks the server for a new one; the reply arrives through
   * ProtoClient.onPolicy.
   */
  @Override
  public void refreshPolicy() {
    Log.d("refresh policy");
    reloadPolicy();

    proto.requestPolicy();
  }

  /**
   * Uses the last published PolicyState, so add_optional apps depend on the previous applyPolicy
   * result, then passes the computed items to the policy holder.
   */
  IWorkspaceRestProtocol.AppsStateMsg updateWorkspaceState()
  {
    IWorkspaceRestProtocol.AppsStateMsg state = calculateWorkspaceState(this.state, mAndroidWrapper, mPolicy.getPolicyMsg());
    mPolicy.setCalculatedAppState(state.app_states);
    return state;
  }
}
