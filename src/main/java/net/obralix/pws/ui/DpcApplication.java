/*
 * Boots the application process: it reads the stored provisioning mode, then registers modules
 * into a shared registry, and starts device-policy setup, location monitoring and background work
 * to suit that mode. onCreate runs the steps in a fixed order: core modules first, because
 * stale-state clearing and later steps use the Android wrapper they create; then the mode-specific
 * modules; then the policy setup, which on newer platforms waits for the first activity. The rest
 * of the class answers calls from the base class. These calls cover feature-flag lookups, TLS
 * protocol choice, credential storage held in the wrapper's preferences or a soft reference, SDP
 * enrollment checks and on-demand VPN restarts after new app configuration arrives.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obralix.ztaeventemitter.ZTAEventEmitter;

import java.io.File;
import java.lang.ref.SoftReference;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.WebActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.util.SystemUtils;
import net.jalnero.junos.pulse.android.vpn.VPNManager;
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnAuthUserChoice;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.featureflags.FeatureFlag;
import net.obralix.featureflags.FeatureFlags;
import net.obralix.infra.AnrWatchdog;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.CrashHandlerInstaller;
import net.obralix.infra.EnvironmentConfig;
import net.obralix.infra.LogSupport;
import net.obralix.infra.LoggingSingleton;
import net.obralix.infra.ModuleRegistry;
import net.obralix.mock.MockProto;
import net.obralix.modules.account.AccountManagerImpl;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.safetynet.SafetyNetImpl;
import net.obralix.modules.policy.CurrentPolicyImpl;
import net.obralix.modules.policy.ICurrentPolicy;
import net.obralix.modules.policy.ManagedClientPolicyImpl;
import net.obralix.modules.policy.ManagedPolicyHandler;
import net.obralix.modules.policy.PolicyProvider;
import net.obralix.modules.policy.WorkspacePolicyManager;
import net.obralix.modules.proto.ProvisioningModeChecker;
import net.obralix.modules.proto.GcmImpl;
import net.obralix.modules.proto.ICheckProvisioningMode.ApplicationMode;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.ProtoImpl;
import net.obralix.modules.sdp.ISDPController;
import net.obralix.modules.sdp.SDPControllerImpl;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.sdp.SdpPresenter;
import net.obralix.modules.system.AndroidWrapper;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.LocationBroadcastReceiver;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.modules.workspace.OnDemandPresenter;
import net.obralix.modules.workspace.WorkspaceImpl;
import net.obralix.navigation.PageRouter;
import net.obralix.obralix.work.VpnRestrictions;
import net.obralix.csr.CertificateEnroller;
import net.obralix.csr.ScepCertificateEnroller;
import net.obralix.location2.LocationAwareness;
import net.obralix.location2.LocationAwarenessImpl;

/**
 * Application subclass whose static fields (mode, dpcInitialized, the started and registered
 * flags, inForeground) are read by other classes as process-wide state. They live only as long as
 * the process and are rebuilt from preferences on each cold start.
 */
public class DpcApplication extends JunosApplication {
    /**
     * Current provisioning mode, shared by every instance and by static callers. It is loaded from
     * preferences in onCreate, forced to VPN in secondary processes, and changed at run time only
     * through setAppMode.
     */
    private static ApplicationMode mode;
    /**
     * Created in initCoreModules. It stays null if that registration threw, and the later null
     * checks in initDpc and elsewhere rely on that.
     */
    private AndroidWrapper androidWrapper;
    /**
     * Set once by initDpc and never cleared. onDeviceRebooted uses it to decide whether the reboot
     * can be handled now or must be recorded for later.
     */
    private static boolean dpcInitialized;
    /**
     * Held softly, so the garbage collector may drop the credentials under memory pressure.
     * Callers must treat a null from getTransientVpnAuthCredential as "not available", not as
     * "never set".
     */
    private SoftReference<VpnAuthCredentials> transientCredentials;

    /**
     * Guards initWorkspaceModules so it runs at most once per process. It is set before the
     * sandbox-relay check, so a relay process never retries.
     */
    public static boolean workspaceStarted;
    /**
     * Static guard that keeps the managed module set from being registered twice, even if several
     * paths call initManagedModules.
     */
    public static boolean managedModulesRegistered;

    /**
     * Per-instance guard for initVpnModules. initWorkspaceModules also reads it so the workspace
     * path is skipped once the VPN module set is in place.
     */
    private boolean vpnModulesRegistered = false;
    /**
     * BroadcastReceiver
     */
    private LocationBroadcastReceiver locationReceiver;

    public static String versionName = "22.6.1 (r899854.8)";
    private ContentObserver adbObserver;
    /**
     * Tracks whether any activity of the process is started. The process-lifecycle observer
     * registered in onCreate is the only writer.
     */
    public static boolean inForeground;
    /**
     * True until the first activity is created on API 26 and later. This ensures the deferred
     * initDpcIfNeeded call happens only once.
     */
    private boolean firstActivityPending = true;
    public static boolean pendingFlag;
    /**
     * Created when the application object is constructed, so it is bound to that thread's looper.
     * applyOnDemandConfig posts its delayed restart here.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        System.out.println("version: 22.6.1 (r899854.8) pkg: net.obralix.obralix");

        // Turns off debug logging in the shared Log utility before the base onCreate runs, so
        // nothing logged during base initialisation is at debug level.
        net.jalnero.junos.pulse.android.util.Log.m_debug = false;
        JunosApplication.version_name = "22.6.1 (r899854.8)";

        FirebaseApp.initializeApp(this);
        FirebaseApp.initializeApp(getApplicationContext());

        // The base onCreate must run before the process name and the shared-preferences store are
        // read below.
        super.onCreate();

        final String procName = JunosApplication.getProcessName();
        // Reads the persisted mode through a preferences store wrapping this context. A fresh
        // install gets whatever default readProvisioningMode returns.
        mode = ProvisioningModeChecker.readProvisioningMode(new AndroidWrapper.SharedPrefsStore(this));

        System.out.println("appMode - " + mode);
        System.out.println("procName - " + procName);

        // Only the main process installs the crash handler and registers the menu-to-screen
        // routes. Every other process is forced into VPN mode and only gets logging. This means
        // the switch below always takes the VPN branch outside the main process.
        if (SystemUtils.isMainProcess(procName)) {
            initMainProcess();
        } else {
            mode = ApplicationMode.VPN;
            initLogging();
        }

        // initCoreModules has its own internal catches. This outer catch keeps a failure in the
        // uncaught steps, such as logger or watchdog setup, from aborting the rest of onCreate.
        try {
            initCoreModules();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must follow initCoreModules because it calls the Android wrapper and the registry proxy.
        // It can reset mode to UNKNOWN, which sends the switch below down the workspace path.
        clearStaleState();

        // Every branch calls initVpn first; the branches differ only in the module set. VPN
        // registers the VPN set. MANAGED_CLIENT registers the managed set. PWS, UNKNOWN and any
        // other value start workspace modules, which in turn register the managed set unless the
        // process is a sandbox relay.
        switch (mode) {
            case VPN:
                initVpn();
                initVpnModules();
                break;
            case MANAGED_CLIENT:
                initVpn();
                initManagedModules();
                break;
            case PWS:
            case UNKNOWN:
            default:
                initVpn();
                initWorkspaceModules();
                break;
        }

        // From API 26 the DPC setup waits until the first activity is created. Older platforms run
        // it here, during onCreate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            registerLifecycleCallbacks();
        } else {
            initDpcIfNeeded();
        }

        // In the main process, PWS mode starts watching location-provider changes. Other modes
        // instead post applyAppConfiguration to the main looper, so it runs after onCreate returns
        // rather than inside it.
        if (SystemUtils.isMainProcess(JunosApplication.getProcessName())) {
            if (mode == ApplicationMode.PWS) {
                startLocationMonitoring();
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        applyAppConfiguration();
                    }
                });
            }
        }

        /**
         * Monitor the lifecycle of the entire app
         */
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new androidx.lifecycle.DefaultLifecycleObserver() {
            // ProcessLifecycleOwner reports the whole process: onStart fires when the first
            // activity starts, and onStop fires after the last one stops.
            @Override
            public void onStart(LifecycleOwner owner) {
                DpcApplication.inForeground = true;
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                // When the app goes to the background with the older UI (react UI preference
                // false), it looks for the first SDP profile. It re-checks enrollment only in
                // MANAGED_CLIENT or PWS mode with a network connection. With no SDP profile, or in
                // VPN mode, nothing happens.
                DpcApplication.inForeground = false;
                boolean isNewUIEnabled = PrefUtils.getBooleanPrefs(DpcApplication.this, "key_enable_react_ui");
                if (!isNewUIEnabled) {
                    VpnProfile sdpProfile = null;
                    // Get SDP profile
                    for (VpnProfile vpnProfile : JunosApplication.getApplication().getProfiles()) {
                        // The loop stops at the first SDP profile, so later SDP profiles are never
                        // considered.
                        if (vpnProfile.isSDPProfile()) {
                            sdpProfile = vpnProfile;
                            break;
                        }
                    }
                    if (sdpProfile != null && sdpProfile.isSDPProfile() && isManagedMode() &&
                            androidWrapper.isNetworkConnected()) {
                        checkSDPEnrollStatus();
                    }
                }
            }
        });

        // Runs last so that flag initialisation on the worker thread starts after module
        // registration is finished.
        startBackgroundWork();
    }

    /**
     * True for MANAGED_CLIENT and PWS; false for VPN, UNKNOWN or a mode not yet read.
     */
    private boolean isManagedMode() {
        ApplicationMode appMode = DpcApplication.getAppMode();
        return (appMode == ApplicationMode.MANAGED_CLIENT || appMode == ApplicationMode.PWS);
    }

    /**
     * Used only on API 26 and later. The callback stays registered until the first activity is
     * created, and the other lifecycle hooks are intentionally empty.
     */
    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                net.jalnero.junos.pulse.android.util.Log.d("dpc.application",
                        "onActivityCreated lifecycle called.");
                if (firstActivityPending == true) {
                    // Initialize the DPC once, on the first activity launch
                    firstActivityPending = false;
                    // The callback unregisters itself right after, so later activities pay no
                    // cost. firstActivityPending covers any call that arrives before the removal
                    // takes effect.
                    DpcApplication.this.initDpcIfNeeded();
                    unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Sets the base class's implementation reference first, because the settings and analytics
     * calls that follow may read it. Each group of steps has its own catch, so a failure in
     * analytics setup does not stop module registration.
     */
    private void initCoreModules() {
        JunosApplication.m_impl = this;

        try {
            SettingsUtil.initSettingsUtil(this);

            // The analytics-enabled state comes from settings, so initSettingsUtil must run before
            // this line. Crash reporting is then turned on regardless of that choice.
            AnalyticsTracker.init(this, SettingsUtil.getAppAnalyticsEnabledState());

            // get firebase instance
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // enable firebase crash reporting
            crashlytics.setCrashlyticsCollectionEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // register common modules used in all apps
            androidWrapper = new AndroidWrapper(this, (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE));
            // The wrapper is registered with its listener interface, so other modules can both
            // call it and receive its app-state callbacks. An IllegalStateException from any of
            // the three registrations skips the rest of the block but leaves androidWrapper
            // assigned.
            ModuleRegistry.registerPojoModule(androidWrapper, IAndroidWrapper.class,
                    IAndroidWrapper.AppStateListener.class);
            // the policy pages read the stored workspace policy through ICurrentPolicy, a direct module
            ModuleRegistry.registerPojoDirectModule(new CurrentPolicyImpl(), ICurrentPolicy.class, null);

            ModuleRegistry.registerModuleClass(ProvisioningModeChecker.class);
        } catch (IllegalStateException e) {
            net.jalnero.junos.pulse.android.util.Log.d("dpc.application", e.getMessage());
        }

        // Stores the platform SDK level only when the key is absent (reads as 0), so the first-run
        // value survives OS updates. Example: first launch on SDK 30 stores 30, and after an
        // update to SDK 33 the stored value stays 30.
        if (androidWrapper != null && androidWrapper.getPrefs().getInt("SDK_VERSION_BEFORE_UPGRADE", 0) == 0) {
            androidWrapper.getPrefs().putInt("SDK_VERSION_BEFORE_UPGRADE", Build.VERSION.SDK_INT);
        }

        // Points the VPN Log utility at the shared "VPN" logger. After this, logging from both
        // code bases goes through one sink.
        Log.initUnifiedLogger(CommonUtils.getLogger("VPN"));

        LogSupport.configureLogging(this);

        /*   ANR - WATCHDOG */
        AnrWatchdog.start2(this);
    }


    /**
     * Registers the protocol, push, attestation, location, policy, account, certificate, SDP and
     * managed-policy modules. Order matters where one module is built from another, such as the
     * policy store taken from the policy manager.
     */
    private void initManagedModules() {
        if (managedModulesRegistered) {
            return;
        }
        managedModulesRegistered = true;
        // The real protocol module is used in prod, and outside prod only when the debug
        // register.json file exists. A non-prod build without that file gets the mock.
        if (EnvironmentConfig.currentEnvironment != EnvironmentConfig.Environment2.prod && !new File("/sdcard/csdebug/register.json").exists()) {
            ModuleRegistry.registerPojoModule(new MockProto(this));
        } else {
            ModuleRegistry.registerPojoModule(new ProtoImpl(this));
        }
        ModuleRegistry.registerPojoModule(new GcmImpl(this));
        ModuleRegistry.registerPojoModule(new SafetyNetImpl(this));
        ModuleRegistry.registerPojoModule(new LocationAwarenessImpl(this), LocationAwareness.class, LocationAwareness.LocationAwarenessListener.class);

        WorkspacePolicyManager pMgr = new WorkspacePolicyManager();
        ModuleRegistry.registerPojoModule(pMgr);
        // The policy manager's store is registered separately under PolicyProvider, so listeners
        // of policy changes subscribe to the store rather than the manager.
        ModuleRegistry.registerPojoModule(pMgr.getPolicyStore(), PolicyProvider.class, PolicyProvider.PolicyChangeListener.class);

        ModuleRegistry.registerPojoModule(new AccountManagerImpl(this));
        ModuleRegistry.registerPojoModule(new ScepCertificateEnroller(), CertificateEnroller.class, CertificateEnroller.EnrollmentCallback.class);
        ModuleRegistry.registerPojoModule(new SdpPresenter(this));
        ModuleRegistry.registerPojoModule(new SDPControllerImpl(this), ISDPController.class, ISDPController.Client.class);
        // one module under both its names: the last registration's client broadcast (ManagedPolicyClient) serves both
        ManagedClientPolicyImpl managedClientPolicy = new ManagedClientPolicyImpl(this);
        ModuleRegistry.registerPojoModule(managedClientPolicy);
        // The same instance is registered twice, once plainly and once under ManagedPolicyHandler,
        // so both lookups reach one shared object.
        ModuleRegistry.registerPojoModule(managedClientPolicy, ManagedPolicyHandler.class, ManagedPolicyHandler.ManagedPolicyClient.class);
        // Creates the workspace singleton bound to this context after its dependent modules are
        // registered.
        WorkspaceImpl.getInstance(this);


    }

    private void initMainProcess() {
        CrashHandlerInstaller.install();
        registerActivities();
    }

    /**
     * Public so callers outside onCreate can start the workspace path. It does nothing once
     * workspace or VPN modules have been started in this process.
     */
    public void initWorkspaceModules() {
        if (!workspaceStarted && !vpnModulesRegistered) {
            workspaceStarted = true;
            // A sandbox-relay process stops here: it gets neither the managed modules nor the
            // USB-debugging observer.
            if (WorkspaceImpl.isSandboxRelay()) {
                return;
            }
            this.initManagedModules();
            this.registerAdbObserver();
        }
    }

    /**
     * Registers the same module set as initManagedModules, but guarded by the per-instance flag.
     * Because the two guards are separate flags, each method still keeps itself from running
     * twice.
     */
    private void initVpnModules() {
        if (vpnModulesRegistered) return;
        vpnModulesRegistered = true;
        if (EnvironmentConfig.currentEnvironment != EnvironmentConfig.Environment2.prod && !new File("/sdcard/csdebug/register.json").exists()) {
            ModuleRegistry.registerPojoModule(new MockProto(this));
        } else {
            ModuleRegistry.registerPojoModule(new ProtoImpl(this));
        }
        ModuleRegistry.registerPojoModule(new GcmImpl(this));
        ModuleRegistry.registerPojoModule(new SafetyNetImpl(this));
        ModuleRegistry.registerPojoModule(new LocationAwarenessImpl(this), LocationAwareness.class, LocationAwareness.LocationAwarenessListener.class);

        WorkspacePolicyManager pMgr = new WorkspacePolicyManager();
        ModuleRegistry.registerPojoModule(pMgr);
        ModuleRegistry.registerPojoModule(pMgr.getPolicyStore(), PolicyProvider.class, PolicyProvider.PolicyChangeListener.class);

        ModuleRegistry.registerPojoModule(new AccountManagerImpl(this));
        ModuleRegistry.registerPojoModule(new ScepCertificateEnroller(), CertificateEnroller.class, CertificateEnroller.EnrollmentCallback.class);
        ModuleRegistry.registerPojoModule(new SdpPresenter(this));
        ModuleRegistry.registerPojoModule(new SDPControllerImpl(this), ISDPController.class, ISDPController.Client.class);
        // one module under both its names: the last registration's client broadcast (ManagedPolicyClient) serves both
        ManagedClientPolicyImpl managedClientPolicy = new ManagedClientPolicyImpl(this);
        ModuleRegistry.registerPojoModule(managedClientPolicy);
        ModuleRegistry.registerPojoModule(managedClientPolicy, ManagedPolicyHandler.class, ManagedPolicyHandler.ManagedPolicyClient.class);
        WorkspaceImpl.getInstance(this);
    }

    private void initLogging() {
        Log.initLog(this, true);
    }

    /**
     * Maps menu and page ids to the activity and fragment that show them. Ids mapped to PSActivity
     * open top-level pages, while PSSubActivity ones open nested pages.
     */
    private void registerActivities() {
        // Maps menu ids to the activity and page that show them
        PageRouter.mapMenuToActivity(this, R.id.menu_home_user_mfa,
                PSActivity.class, HomeUserMfaFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.menu_home_user,
                PSActivity.class, HomeUserFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.menu_home,
                PSActivity.class, HomeFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.menu_user_grid,
                PSActivity.class, UserGridFragment.class);
        // Unlike the other entries, this one also passes the extra "upgrade" = true to
        // LoginActivity.
        PageRouter.mapMenu(this, R.id.upgrade_to_workspace,
                LoginActivity.class, null, "upgrade", Boolean.TRUE);
        PageRouter.mapMenuToActivity(this, PSActivity.EDIT_CONNECTION, ActivityEditConnection.class, null);
        PageRouter.mapMenuToActivity(this, R.id.menu_more, MenuActivity.class, null);
        PageRouter.mapMenuToActivity(this, PSActivity.LOGIN, LoginActivity.class, null);
        PageRouter.mapMenuToActivity(this, PSActivity.WEB, WebActivity.class, null);

        PageRouter.mapMenuToActivity(this, PSActivity.VPN_HOME, PSSubActivity.class,
                VpnHomeFragment.class);
        PageRouter.mapMenuToActivity(this, PSActivity.WEB_APPS, PSSubActivity.class,
                WebAppsFragment.class);
        PageRouter.mapMenuToActivity(this, PSActivity.CONNECTIONS, PSSubActivity.class,
                ConnectionsFragment.class);
        PageRouter.mapMenuToActivity(this, PSActivity.NOTIFICATIONS, PSSubActivity.class,
                NotificationsFragment.class);
        PageRouter.mapMenuToActivity(this, PSActivity.FORMS, PSSubActivity.class,
                FormsFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.menu_settings,
                PSSubActivity.class, SettingsFragment.class);
        PageRouter.mapMenuToActivity(this, net.obralix.pws.ui.R.id.ps_menu_managed_applications, PSSubActivity.class,
                ManagedApplicationsFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.menu_network,
                PSSubActivity.class, NetworkFragment.class);
        PageRouter.mapMenuToActivity(this, PSActivity.EDIT_DETAILS,
                PSSubActivity.class, EditDetailsFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.menu_notification_details,
                PSSubActivity.class, NotificationDetailsFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.ps_menu_profile_details,
                PSSubActivity.class, ProfileDetailsFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.packages,
                PSSubActivity.class, AppsFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.ps_menu_api_invoke,
                PSSubActivity.class, ApiInvokeFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.ps_menu_internal_page,
                PSSubActivity.class, InternalPageFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.menu_bookmarks,
                PSSubActivity.class, BookmarksFragment.class);
        PageRouter.mapMenuToActivity(this, R.id.menu_add_bookmark,
                PSSubActivity.class, AddBookmarkFragment.class);

        // The user grid is reachable both as a top-level page (menu_user_grid) and as a sub-page
        // (menu_user_grid_sub).
        PageRouter.mapMenuToActivity(this, R.id.menu_user_grid_sub,
                PSSubActivity.class, UserGridFragment.class);

    }

    /**
     * Flag initialisation runs on the shared worker thread. Flag getters called before it finishes
     * see whatever FeatureFlags returns before initialisation.
     */
    private void startBackgroundWork() {
        // Init feature flags in background
        PulseUtil.getWorkerThreadService().submit(FeatureFlags.INSTANCE::initialize);
    }

    public static ApplicationMode getAppMode() {
        return mode;
    }

    public static boolean isDpcInitialized() {
        return dpcInitialized;
    }

    /**
     * Only PWS mode tracks the reboot itself. If the DPC is ready, the workspace is told at once
     * and the pending flag is cleared. Otherwise the flag is set so a later step can handle it. In
     * every mode, the base class is then told the reboot happened, together with the current PZT
     * connection state.
     */
    public static void onDeviceRebooted() {
        if (DpcApplication.getAppMode() == ApplicationMode.PWS) {
            if (isDpcInitialized()) {
                JunosApplication.getApplication().setDeviceRebooted(false);
                ModuleRegistry.getProxy("bootreceiver", IWorkspace.class, null).deviceBooted();
            } else {
                JunosApplication.getApplication().setDeviceRebooted(true);
            }
        }
        // Looks up the wrapper through the registry because this method is static and has no
        // instance field to use.
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy("dpc.application", IAndroidWrapper.class, null);
        JunosApplication.getApplication().handleDeviceRebooted(androidWrapper.isPztConnected());
    }

    /**
     * VPN mode never sets up the DPC. Every other mode, including UNKNOWN, goes through initDpc,
     * which returns at once if it already ran.
     */
    public void initDpcIfNeeded() {
        switch (mode) {
            case VPN:
                break;
            case MANAGED_CLIENT:
            case PWS:
            case UNKNOWN:
            default:
                initDpc();
                break;
        }
    }

    /**
     * Wires the Android components into the registry, starts the workspace, and re-applies policy
     * only when the app is device or profile owner and a parent-profile activity exists. This is
     * the restart case noted in the log.
     */
    private void initDpc() {
        if (dpcInitialized) {
            return;
        }

        // Set before the work rather than after, so a re-entrant call during setup returns instead
        // of running it twice.
        dpcInitialized = true;

        // init module registry
        ModuleRegistry.registerAndroidComponents(this);
        WorkspaceImpl.getInstance(this);

        ModuleRegistry.getProxy("dpc.application", IWorkspace.class, null).initWorkspace();
        IPolicy policyManager =
                ModuleRegistry.getProxy("probe.activity", IPolicy.class, null);
        if (policyManager != null && androidWrapper != null &&
                (androidWrapper.isDeviceOwner() || androidWrapper.isProfileOwner())) {
            if (androidWrapper.hasParentProfileActivity()) {
                Log.i("dpc.application", "initDpc: Applying Policy, Application might have restarted");
                // System apps are enabled before applyPolicy, so the policy is applied with those
                // apps already present.
                androidWrapper.enableSystemApps();

                policyManager.applyPolicy();
            }
        }

        if (androidWrapper != null) {
            // Runs even when the app is not an owner, so the wrapper always knows LaunchActivity
            // as the main entry.
            androidWrapper.setMainActivityClass(LaunchActivity.class.getName());
        }
    }

    public void startLocationMonitoring() {
        registerLocationReceiver();
    }

    /**
     * Registers the receiver at most once on the application context, so it lives as long as the
     * process. PROVIDERS_CHANGED_ACTION fires when location providers are switched on or off.
     */
    private void registerLocationReceiver() {
        if (locationReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            locationReceiver = new LocationBroadcastReceiver();
            getApplicationContext().registerReceiver(locationReceiver, intentFilter);
        }
    }

    /**
     * Runs only when no parent-profile activity exists, the app is not profile owner, and the
     * launch activity is enabled. In that case it wipes all wrapper preferences, resets the mode
     * to UNKNOWN and leaves the launch activity enabled.
     */
    private void clearStaleState() {
        // Reset the stored state when the launch activity is enabled without owner status
        if (androidWrapper.hasParentProfileActivity() == false && androidWrapper.isProfileOwner() == false && androidWrapper.isLaunchActivityEnabled()) {
            androidWrapper.getPrefs().clear();
            // setAppMode persists the mode right after the clear, so the preferences hold UNKNOWN
            // rather than nothing.
            setAppMode(ApplicationMode.UNKNOWN);
            androidWrapper.setLaunchActivityEnabled(true);
        }
    }

    /**
     * Updates the in-memory mode first, then stores mode.toString() under "applicationMode"
     * through the registered wrapper. It therefore needs the wrapper module registered before it
     * is called.
     */
    public static void setAppMode(ApplicationMode mode) {
        DpcApplication.mode = mode;
        // Save the application mode in the preferences
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy("dpc.application", IAndroidWrapper.class, null);
        androidWrapper.getPrefs().putString("applicationMode", mode.toString());
    }

    @Override
    public void sendProfileChangeEventToRN() {
        // The event is sent only with the older UI (react UI preference false). With the new UI
        // enabled, no event is sent.
        boolean isNewReactUIEnabled =
                PrefUtils.getBooleanPrefs(JunosApplication.getContext(),
                        "key_enable_react_ui");
        /* Notify the UI of the profile change */
        if (!isNewReactUIEnabled) {
            ZTAEventEmitter.getInstance().sendEvent(
                    "connectionStatusEventConfigChange",
                    null);
        }
    }

    @Override
    public void notifyProfileRemoved() {
        // do nothing
    }

    @Override
    public void notifyProfileCreated() {
        // do nothing
    }

    @Override
    public void notifyProfileUpdated() {
        // do nothing
    }

    @Override
    public void stopConnection(final String profileName) {

        Log.d("dpc.application", "Attempting to stop connection: " + profileName);

        // The lookup is by name. An unknown name returns null and goes down the VPNManager path.
        VpnProfile p = new VpnProfileManager(this).getProfile(profileName);

        // On-demand profiles are stopped through the presenter; an unknown name (null profile) falls
        // through to the VPNManager path.
        if (p != null && p.isOnDemandProfile())
            OnDemandPresenter.getInstance(this).stopOnDemandVpn();
        else {
            // A new VPNManager is built per call; this object is passed in as its callback
            // context.
            VPNManager vpnManager = new VPNManager(this, getPackageName(), this);
            vpnManager.stopConnection(profileName);
        }
    }

    @Override
    public String getProtocolForSslContext() {
        // Defaults to the generic "TLS" context. It asks for "TLSv1.2" only when the TLS 1.2
        // certificate-auth flag is on.
        String protocol = "TLS";
        if (getTls12ForCertAuth()) {
            protocol = "TLSv1.2";
        }
        net.jalnero.junos.pulse.android.util.Log.d("getProtocolForSslContext() - Protocol = " + protocol);
        return protocol;
    }

    @Override
    public String[] getSupportedTlsProtocols() {
        // With the flag on, TLSv1 through TLSv1.2 are offered. With it off, an empty array is
        // returned, and what that means is left to the caller.
        if (getTls12ForCertAuth()) {
            return new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
        }
        return new String[]{};
    }

    @Override
    public boolean getIftTlsForZTAStatus() {
        // Each flag getter below casts the stored flag value to Boolean and unboxes it.
        return (Boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.IFT_TLS_ZTA);
    }

    @Override
    public boolean getIftTlsForClassic() {
        return (Boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.IFT_TLS_CLASSIC);
    }

    @Override
    public boolean getUDIDStatus() {
        return (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.UDID);
    }

    @Override
    public boolean getCorelateLogStatus() {
        return (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.CORELATE_LOGS_ZTA);
    }

    @Override
    public boolean getChromeBookMtuSupport() {
        return (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.CHROMEBOOK_MTU_SUPPORT);
    }

    @Override
    public boolean getAndroidChromeOSStatus() {
        return (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.ANDROID_ON_CHROME);
    }



    @Override
    public boolean isHostNameVerificationEnabled() {
        boolean hnvValue = (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.HOSTNAME_VALIDATION_ENABLED);
        net.jalnero.junos.pulse.android.util.Log.d("hnvValue is " + hnvValue);
        return hnvValue;
    }

    @Override
    public boolean getTransitionZTAClassicReassert() {
        return (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.TRANSITION_ZTA_CLASSIC_REASSERT);
    }

    @Override
    public void saveCredentialsTemporarily(String credentialsJson) {
        // The JSON is stored through the wrapper's preferences. getTempCredentials reads back the
        // same value.
        androidWrapper.setPrefTempCredentials(credentialsJson);
    }

    @Override
    public String getTempCredentials() {
        return androidWrapper.getPrefTempCredentials();
    }

    @Override
    public boolean getHostCheckerVODStatus() {
        return (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.HOSTCHECKER_VOD);
    }

    @Override
    public boolean getTls12ForCertAuth() {
        return (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.TLS_1_2_CERT_AUTH);
    }

    @Override
    public void onResumeStarted(String profileName, String URL, boolean isClientCert, long startTime) {
    }

    @Override
    public void setTransientVpnAuthCredential(VpnAuthCredentials credentials) {
        // Each call replaces any earlier reference; the old credentials are not cleared first.
        transientCredentials = new SoftReference<>(credentials);
        net.jalnero.junos.pulse.android.util.Log.d("dpc.application", "setTransientVpnAuthCredential");
    }

    @Override
    public VpnAuthCredentials getTransientVpnAuthCredential() {
        // Returns null both when nothing was set and when the garbage collector has cleared the
        // soft reference.
        return transientCredentials != null ? transientCredentials.get() : null;
    }

    @Override
    public void clearTransientVpnAuthCredential() {
        // Clears the referent as well as dropping the reference, so a copy of the old
        // SoftReference held elsewhere also yields null.
        if (transientCredentials != null) {
            transientCredentials.clear();
            transientCredentials = null;
        }
    }

    /**
     * Initialises the logging singleton on every call. It creates the observer only once, and the
     * observer watches the global adb_enabled setting and its descendants.
     */
    public void registerAdbObserver() {
        LoggingSingleton.initialize(this);
        if (adbObserver == null) {
            adbObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // Fetches the wrapper through the registry on each change, not from the field.
                    // A null proxy means no notification is sent.
                    super.onChange(selfChange, uri);
                    IAndroidWrapper androidWrapper =
                            ModuleRegistry.getProxy("probe.activity",
                                    IAndroidWrapper.class, null);
                    if (androidWrapper != null) {
                        androidWrapper.notifyUsbDebuggingStateChanged();
                    }
                }
            };
            // Registering on the application context keeps the observer active for the process
            // lifetime. The Handler makes onChange run on the main looper.
            getApplicationContext().getContentResolver().registerContentObserver(
                    Uri.parse(
                            "content://settings/global/adb_enabled"), true,
                    adbObserver);
        }
    }

    @Override
    public VpnAuthCredentials getSecuredVpnAuthCredential(String url) {
        return androidWrapper.getVpnAuthCredentials(url);
    }

    @Override
    public boolean isSaveVpnAuthEnabled() {
        // Saving is enabled for every user choice except NEVER_SAVE, including one not yet made.
        return (androidWrapper.getVpnAuthUserChoice() !=
                VpnAuthUserChoice.NEVER_SAVE);
    }

    @Override
    public void onConnectionFailedWithError(VpnProfile profile, String errMsg) {
        // Handle certificate errors on SDP profiles.
        if (profile != null) {
            if (profile.isSDPProfile()) {
                // Reacts only when the profile is an SDP profile, no SDP certificate is installed,
                // and the error text contains that certificate message. The certificate is then
                // detached from the profile. Any other error or profile type is ignored.
                if (!androidWrapper.isSdpCertInstalled() && errMsg.contains("Check that your certificate is valid and up-to-date, and try again.")) {
                    SDPEnrollmentController sdpController = ModuleRegistry.getProxy("dpc.application",
                            SDPEnrollmentController.class, null);
                    sdpController.untieCertFromSDPProfile(profile);
                }
            }
        }
    }

    @Override
    public void forceVPNCertInstall() {
        net.jalnero.junos.pulse.android.util.Log.d("dpc.application", "Force VPN Cert Install");
        // The flag is set before the policy request, so the request is made with the force flag
        // already on. If the request fails, the flag stays set.
        androidWrapper.setForceVpnCertInstall(true);

        try {
            IWorkspaceRestProtocol protocol  =
                    ModuleRegistry.getProxy(
                            this, IWorkspaceRestProtocol.class, null);
            if (protocol != null) {
                // A policy request from the protocol module is what triggers the certificate
                // install. If no protocol module is registered, the lookup throws and the error is
                // only logged.
                protocol.requestPolicy();
            }
        } catch (IllegalStateException | IllegalArgumentException e){
            net.jalnero.junos.pulse.android.util.Log.e("dpc.application", "Force VPN Cert Install Error " + e.getMessage());
        }
    }

    @Override
    public void applyAppConfiguration() {

        net.jalnero.junos.pulse.android.util.Log.d("dpc.application", "Applying app config");

        // The restrictions are applied on the worker thread. On-demand rules follow only when
        // applyVpnRestrictions reports success.
        PulseUtil.getWorkerThreadService().submit(new Runnable() {
            @Override
            public void run() {
                VpnRestrictions vpnRestr = new VpnRestrictions(DpcApplication.this);
                if (vpnRestr.applyVpnRestrictions()) {
                    net.jalnero.junos.pulse.android.util.Log.d("dpc.application", "Success applying app config. Handle OnDemand if configured...");
                    // Apply Ondemand rules if present
                    applyOnDemandConfig();
                } else {
                    net.jalnero.junos.pulse.android.util.Log.d("dpc.application", "Unable to apply app config");
                }
            }
        });
    }

    /**
     * With an on-demand profile present and no active SDP session, it makes that profile the
     * default and restarts or starts on-demand VPN. An active SDP session leaves everything
     * untouched. With no on-demand profile, the presenter is told to switch to another trigger.
     */
    private void applyOnDemandConfig() {
        VpnProfileManager pfMgr = new VpnProfileManager(this);
        VpnProfile profile = pfMgr.getOnDemandProfile();
        VpnProfile activeProfile = pfMgr.getActiveSession();

        if (null != profile) {
            if (null != activeProfile) {
                net.jalnero.junos.pulse.android.util.Log.d("activeProfile = " + activeProfile.getName());
            } else {
                net.jalnero.junos.pulse.android.util.Log.d("activeProfile is null.");
            }
            // Apply the OnDemand rules unless an SDP profile is active
            if (activeProfile == null || !activeProfile.isSDPProfile()) {
                // The default profile changes before the restart, so the restarted on-demand VPN
                // picks up the new profile.
                JunosApplication.getApplication().setDefaultProfileID(profile.getDatabaseId());
                //If ondemand is connected,stop it and start with new rules
                if (OnDemandPresenter.getInstance(DpcApplication.this).isOnDemandConnected()) {
                    net.jalnero.junos.pulse.android.util.Log.d("new config received but ondemand is already connected, stopping ondemand to start with new config.");
                    OnDemandPresenter.getInstance(DpcApplication.this).stopOnDemandVpn();
                    // The restart is delayed by 3000 ms on the main handler after the stop, which
                    // gives the stop time to take effect before startOnDemandVpn runs.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            net.jalnero.junos.pulse.android.util.Log.d("starting ondemand with new config.");
                            OnDemandPresenter.getInstance(DpcApplication.this).startOnDemandVpn();
                        }
                    }, 3000);
                } else { //connect to ondemand
                    OnDemandPresenter.getInstance(DpcApplication.this).startOnDemandVpn();
                }
            }
        } else {
            OnDemandPresenter.getInstance(DpcApplication.this).onSwitchToOtherTrigger();
        }
    }

    @Override
    public void checkSDPEnrollStatus() {
        // Without a network connection, the method returns without checking.
        if (androidWrapper.isNetworkConnected()) {
            try {
                // The registry throws IllegalArgumentException when no SDP enrollment module is
                // registered, for example in a mode that never registered it. That case is only
                // logged.
                SDPEnrollmentController sdpController = ModuleRegistry.getProxy(this, SDPEnrollmentController.class, null);
                sdpController.checkSDPEnrollStatus();
            } catch (IllegalArgumentException e) {
                net.jalnero.junos.pulse.android.util.Log.d("No proxy for the given module, " +
                        "exception message: " + e);
            }
        }
    }

    @Override
    public boolean isSDPVersion3() {
        // True only when the wrapper reports VERSION_3; any other or unset version gives false.
        return (androidWrapper.getSdpVersion() ==
                SDPEnrollmentController.SDPVersion.VERSION_3);
    }

    @Override
    public void onTerminate() {
        Log.d("onTerminate DpcApplication");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.d("onLowMemory DpcApplication");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // The level is logged as the raw integer passed in, before the base class handles
        // trimming.
        Log.d("onTrimMemory DpcApplication : level =" + level);
        super.onTrimMemory(level);
    }

    @Override
    public boolean isActionableInsightsEnable() {
        return (boolean) FeatureFlags.INSTANCE.getFlagValue(FeatureFlag.ACTIONABLE_INSIGHTS);
    }

}
