/*
 * Runs device and work-profile enrollment as a singleton module whose flow is driven by the
 * WorkspaceSM state machine. init obtains proxies for the REST protocol, push notifications,
 * policy, managed-client policy, SDP enrollment, the Android wrapper and the account manager, each
 * paired with an inner client class. Those client classes turn callbacks into state-machine events
 * or into direct actions such as removing the profile or refreshing policy. The current state is
 * written to preferences under WORKSPACE_STATE and restored by loadState through reflection, and
 * every transition is forwarded to the registered client as a DpcStateMsg. Package-private helpers
 * such as startTimer, makePersistent and blockProfile are left for callers in this package, such
 * as the state machine that holds this instance.
 */
package net.obralix.modules.workspace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Field;

import statemap.TransitionUndefinedException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.pztpolicy.PZTPolicyManager;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SendLogs;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.appvisibility.manager.AppVisibilityManager;
import net.obralix.appvisiblity.reporting.JobScheduleManager;
import net.obralix.appvisiblity.reporting.ReportingUtil;
import net.obralix.infra.BaseAndroidService;
import net.obralix.infra.BaseModule;
import net.obralix.infra.ModuleBinding;
import net.obralix.infra.ModuleRegistry;
import net.obralix.location.LocationJobInfo;
import net.obralix.modules.account.IAccountManager;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.policy.ManagedClientGcmHandler;
import net.obralix.modules.policy.ManagedPolicyHandler;
import net.obralix.modules.proto.AuthMethod;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.AuthTypeRespMsg;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.proto.IGcmNotifications;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.ProvisioningModeChecker;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.PolicyViolationMsg;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.proto.RegisterRespMsg;
import net.obralix.modules.proto.SamlRegisterMsg;
import net.obralix.modules.proto.SessionTokenRegisterMsg;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.AndroidWrapper;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Preferences;
import net.obralix.modules.vpn.IVpnProfileManager;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.navigation.PageRouter;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.pws.ui.LaunchActivity;

/**
 * Implementation of the Workspace module.
 */

public class WorkspaceImpl extends BaseModule<IWorkspace.Client> implements IWorkspace {

    public static final String PREFS_NAME = "dpcPrefs";
    static boolean runOnAndroid = true;
    /**
     * Preference key for the persisted state name, such as "ProfileEnabled"; loadState reads it
     * back as a field name of WorkspaceSM.Workspace, so the stored text must match a field there
     * exactly.
     */
    public static final String WORKSPACE_STATE = "workspaceState";
    public static final String AUTH_TYPE = "authType";
    public static final String AUTH_URL = "authUrl";
    public static final String EULA_CONTENT = "eulaContent";
    /**
     * Set to true by onPolicyChanged whenever a check-in arrives while the app mode is known.
     */
    public static final String GOT_CHECK_IN_FROM_SERVER = "GotCheckInFromServer";
    /**
     * blockProfile puts this extra, with FRAGMENT_POLICY as its value, into the notification
     * intent so the main activity opens on the policy page.
     */
    public static final String FRAGMENT_TO_LAUNCH = "fragmentToLaunch";
    public static final String FRAGMENT_POLICY = "policyFragment";

    public static int MAX_TIMEOUT = 30 * 1000; // in milliseconds, 30 seconds
    public static int GET_POLICY_MAX_TIMEOUT = 60 * 1000; // in milliseconds, 60 seconds

    /**
     * Managed-client policy proxy, used in place of pol when the app runs in MANAGED_CLIENT mode.
     */
    private ManagedPolicyHandler mManagedClientPolicy;

    private static final int MS_IN_SEC = 1000;
    /**
     * The long suffix makes the constant a long (3,600,000), and checkPolicy multiplies the
     * refresh hours by it.
     */
    private static final long HOURS_TO_MILLISECONDS = 1000 * 60 * 60L;

    private IVpnProfileManager mVpnManager;
    /**
     * Holds the refresh interval from the most recent policy handled by checkPolicy.
     */
    private double policy_refresh_time_hours;
    // fsm
    WorkspaceSM _fsm = new WorkspaceSM(this);

    // injected modules
    IWorkspaceRestProtocol proto;
    /**
     * This proxy and the ones below stay null until init runs; the no-argument constructor never
     * sets them.
     */
    IGcmNotifications gcm;
    IPolicy pol;
    private IAccountManager account;

    IAndroidWrapper mAndroidWrapper;
    
    /**
     * The no-argument Handler binds to the looper of the thread that creates this instance, and
     * the delayed SDP reconnect runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Thread waiting on the current timeout, or null once that thread has finished.
     */
    Thread mTimer;
    private Context mContext;

    /**
     * String form of the last compliance message, so only a changed status is sent to the server.
     */
    private String mLastCompliance;
    /**
     * Push registration id, set in GcmClient.onRegistered; it is null in any device-info message
     * built before registration.
     */
    private String mGcmId;
    /**
     * The single instance handed out by getInstance.
     */
    static WorkspaceImpl sWorkspaceImpl;
    private SDPEnrollmentController mSDPController;

    /**
     * Non-null only while the app waits for a classic session logout before reconnecting with the
     * SDP profile.
     */
    private BroadcastReceiver mSessionStateChangeReceiver;
    /**
     * Push listener chosen by app mode; it is unregistered from ModuleRegistry before being
     * replaced, so two listeners are not both registered.
     */
    private IGcmNotifications.GcmListener mGcmClient;

    private static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;
    /**
     * Preference key for the blocked flag that blockProfile sets and unblockProfile clears;
     * showNotificationWithReason also compares the notification key with it.
     */
    private static final String PROFILE_BLOCKED = "ProfileBlocked";
    static boolean mAssertOnStateError = false;
    private IWorkspace.State mAssertedState;

    /**
     * Creates the instance on the first call. Later calls return that same instance and ignore
     * their context argument, so the first caller's context is kept for the life of the process.
     */
    public static WorkspaceImpl getInstance(Context context) {
        if (sWorkspaceImpl == null) {
            sWorkspaceImpl = new WorkspaceImpl(context);
        }

        return sWorkspaceImpl;
    }

    /**
     * The context is stored before init so that init can create the VPN profile manager and start
     * the long-lived service.
     */
    private WorkspaceImpl(Context context) {
        mContext = context;
        init();
    }

    /**
     * Leaves the context null and skips init, so every proxy stays null.
     */
    private  WorkspaceImpl(){
    }

    @ModuleBinding(client=IWorkspace.Client.class, value=IWorkspace.class)
    public static class Service extends BaseAndroidService {

        @Override
        public void onCreate() {
            super.onCreate();
            // When the stored provisioning mode is VPN, the service stops itself without creating
            // the module; in any other mode the service itself becomes the module's context.
            if (ProvisioningModeChecker.readProvisioningMode(new AndroidWrapper.SharedPrefsStore(this)) == ICheckProvisioningMode.ApplicationMode.VPN) {
                Log.d("stopping WorkspaceImpl.Service - vpn mode");
                stopSelf();
            } else {
                Log.d("starting workspace service");
                setModule(WorkspaceImpl.getInstance(this));
            }
        }
    }


    /**
     * Initializes workspace app
     */
    void init() {
        // The proxies are created first, because the state-change listener and every callback
        // below depend on them.
        Log.i("WorkspaceImpl {}","WorkspaceImpl::Init()");
        proto = getProxy(IWorkspaceRestProtocol.class, new ProtoClient());
        // The push listener is chosen here from the app mode, so that mode has to be known before
        // the first getInstance call.
        initGcmClientAsPerAppMode();
        pol = getProxy(IPolicy.class, new PolicyClient());
        mManagedClientPolicy = getProxy(ManagedPolicyHandler.class,
                new ManagedClientPolicyClient());
        mSDPController = getProxy(SDPEnrollmentController.class, new SDPControllerClient());
        mAndroidWrapper = getProxy(IAndroidWrapper.class, new WrapperClient());
        account = getProxy(IAccountManager.class, new AccountManagerClient());
        // Everything in this block is skipped when the context is null, and mVpnManager then stays
        // null.
        if(mContext != null) {
            mVpnManager = new VpnProfileManager(mContext);
            try {
                // The long-lived service is started only below Android O (API 26).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mContext.startService(new Intent(mContext, LonglivedService.class));
                }
            } catch (SecurityException ex) {
                Log.e("failed starting service", "", ex);
                // A SecurityException whose message contains "is stopped" is only logged, and init
                // continues; any other SecurityException leaves init.
                if (!ex.getMessage().contains("is stopped")) {
                    throw ex;
                }
                Log.w("LonglivedService not started");
            }
        }

        _fsm.addStateChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Takes the text after the first dot of the state's name, so a name such as
                // "Workspace.Blocked" becomes IWorkspace.State.Blocked; a state name without a dot
                // would throw here.
                IWorkspace.State oldState = IWorkspace.State.valueOf(evt.getOldValue().toString().split("\\.")[1]);
                IWorkspace.State newState = IWorkspace.State.valueOf(evt.getNewValue().toString().split("\\.")[1]);
                Log.e("fsm change: " + oldState + " -> " + newState + " because of " + _fsm.getTransition());
                // With no client bound, the transition is only logged.
                if (getClient() != null)
                    getClient().onStateChanged(new DpcStateMsg(oldState, newState, _fsm.getTransition()));
            }
        });

    }

    /**
     * MANAGED_CLIENT mode gets ManagedClientGcmHandler and every other mode gets GcmClient; the
     * chosen listener is then registered through getProxy.
     */
    private void initGcmClientAsPerAppMode() {
        if (DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT){
            mGcmClient = new ManagedClientGcmHandler();
        } else {
            mGcmClient = new GcmClient();
        }
        gcm = getProxy(IGcmNotifications.class,mGcmClient);
    }

    void hideLauncherIcon() {
        mAndroidWrapper.setLaunchActivityEnabled(false);
    }

    void showLauncherIcon() {
        // Called from onProfileRemoved, which restores the launcher icon after the profile is
        // gone.
        mAndroidWrapper.setLaunchActivityEnabled(true);
    }

    /**
     * Save current workspace state.
     */
    void makePersistent() {
        Log.d("making state " + getState() + " persistent");
        // Stored through toString, which gives the enum name that loadState and
        // resetFsmStateToUnset expect.
        mAndroidWrapper.getPrefs().putString(WORKSPACE_STATE, getState().toString());
    }

    /**
     * The timeout is delivered through execute rather than on the timer thread. An interrupt from
     * stopTimer ends the wait without firing timedOut, and either way mTimer is cleared when the
     * thread ends, unless a newer timer has already replaced it.
     */
    void startTimer(int delayTime) {
        // Each call starts a new thread and overwrites mTimer, so stopTimer can only interrupt the
        // most recent one.
        mTimer = new Thread() {
            @Override public void run() {
                try {
                    Thread.sleep(delayTime);
                    execute(new Runnable() {
                        @Override
                        public void run() {
                            _fsm.timedOut();
                        }
                    });
                } catch (InterruptedException ex) {
                } finally {
                    if (mTimer == this) {
                        mTimer = null;
                    }
                }
            };
        };
        mTimer.start();
    }

    /**
     * mTimer is not cleared here; the interrupted thread clears it in its finally block, so it can
     * still be non-null for a moment after this returns.
     */
    void stopTimer() {
        if (mTimer != null)
            mTimer.interrupt();
    }
    
    
    /**
     * Loads the saved state of the workspace when the app is started.
     */
    void loadState() {
        // Any failure to read or resolve the stored name, such as a state name with no matching
        // field, is rethrown as a RuntimeException, and the machine is left unchanged.
        Log.d("loadState");

        statemap.State newState = null;
        try {
            
            // getField finds only public fields, and f.get(null) reads a static one, so each
            // stored name must be a public static state constant of WorkspaceSM.Workspace.
            Field f = WorkspaceSM.Workspace.class.getField(mAndroidWrapper.getPrefs().getString(WORKSPACE_STATE, "Unset"));
            newState = (statemap.State)f.get(null);

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        _fsm.setState(newState);
        
        // enterStartState runs only after setState, so it acts on the restored state and not on
        // the machine's initial one.
        _fsm.enterStartState();
    }
    
    @Override
    public void initWorkspace() {
        loadState();
    }
    
    /**
     * @return the current state of the workspace.
     */
    public State getState() {
        statemap.State state = null;
        try{
            // If reading the current state throws, the previous state is returned instead.
            state = _fsm.getState();
        }
        catch(Exception e){
            state = _fsm.getPreviousState();
        }

        // Same conversion as in the state-change listener: the text after the first dot becomes
        // the IWorkspace.State name.
        return State.valueOf(state.toString().split("\\.")[1]);
    }

    @Override
    public void deviceBooted() {
        // Managed-profile and device-owner setups both count as the work side here.
        boolean inWorkProfile = mAndroidWrapper.isManagedProfile() || mAndroidWrapper.isDeviceOwner();
        String state = getState().toString();
        if (inWorkProfile) {
            Log.d("boot complete received by workspace app in work profile in state " + state);
            // Device info and a policy request are sent at boot only after provisioning has finished.
            if (!is_provisioning()) {
                // Passes null rather than the message that sendDeviceInfo builds from the push id.
                proto.sendDeviceInfo(null);
                // The policy is requested only with a network connection; device info is sent
                // either way.
                if (mAndroidWrapper.isNetworkConnected()) {
                    proto.requestPolicy();
                }
            }
        } else {
            Log.d("boot complete received by workspace app in primary profile in state " + state);
            // In the primary profile no action is taken; the boot is only logged, including the
            // ProfileCreating case.
            if (state.equals(State.ProfileCreating.toString())) {
                Log.d("device booted in profile creating state ... continuing profile creation");
            }
        }
    }

    /**
     * The managed-device progress flag is cleared last. Until then, onPolicyChanged ignores
     * check-ins and onProfileWipe ignores wipes.
     */
    public void enableWorkspace() {
        Log.d("enableWorkspace - ProfileEnabled");
        mAndroidWrapper.enableProfile();
        Intent intent = PageRouter.createIntent(mContext, R.id.menu_network);
        mAndroidWrapper.showNotification("profileEnabled", intent);
        mAndroidWrapper.applyProfileSettings();
        pol.applyPolicy();
        mAndroidWrapper.setMdEnrolmentProgress(false);
    }

    void sendDeviceInfo() {
        String androidId = mAndroidWrapper.getGsfAndroidId();
        boolean isDeviceOwner = mAndroidWrapper.isDeviceOwner();
        // The device-owner status is sent as 1 or 0.
        proto.sendDeviceInfo(new IWorkspaceRestProtocol.DeviceInfoMsg(mGcmId, androidId, isDeviceOwner ? 1 : 0));
    }
    
    void sendWiped() {
        Log.d("sending wiped message");
        IWorkspaceRestProtocol.AppsStateMsg msg = new IWorkspaceRestProtocol.AppsStateMsg();
        // After a wipe the app falls back to VPN mode when VPN profiles remain and to UNKNOWN
        // otherwise.
        if (JunosApplication.getApplication().getProfiles() != null
                && JunosApplication.getApplication().getProfiles().size() > 0) {
            DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.VPN);
        } else {
            DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.UNKNOWN);
        }
        msg.workspace_state = IWorkspaceRestProtocol.AppsStateMsg.WorkspaceState.wiped;
        msg.delta = true;
        // Offline, local data is cleared at once; online, onSentAppsState clears it once the state
        // is Unset, and a network error in Unset clears it too.
        if(!mAndroidWrapper.isNetworkConnected()) {
            clearData();
        }
        proto.sendAppsState(msg);
    }
    
    /**
     * Clears all saved settings and resets the app mode.
     */
    public void clearData() {
        // Managed-client devices also reset the state machine to Unset; other devices only lose
        // the push token.
        if(mAndroidWrapper.isMcEnrolled()) {
            resetManagedClientEnrolment(true);
        } else {
            deleteFcmToken();
        }
        // Preferences are cleared only after the token is deleted, because deleteFcmToken reads
        // the sender id from them.
        mAndroidWrapper.getPrefs().clear();
        DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.UNKNOWN);
    }

    private void deleteFcmToken() {
        final String senderId = mAndroidWrapper.getPrefs().getString("googleSenderId","000000000000");
        try {
            // deleteToken does blocking network I/O, so onPolicyChanged runs this method on its
            // own thread; here it runs on the caller's thread. An IOException is only logged, so
            // clearData carries on.
            FirebaseInstanceId.getInstance().deleteToken(senderId, "FCM");
            Log.i("deleted FCM token");
        } catch (final IOException e) {
            e.printStackTrace();
            Log.e("Could not delete FCM token: ", "", e);
        }
    }


    // FSM related functions


    /**
     * Logs the error and reports it to the client.
     */
    void handleError(final String msg) {
        // Unlike handleGotWrongState, this does not check for a missing client before reporting.
        Log.e(msg);
        getClient().onDpcError(new DpcErrorMsg(getState(),null,msg));
    }
    
    /**
     * Unprocessed state event.
     */
    public void handleGotWrongState() {
        final String state = _fsm.getTransition();
        // These two events are dropped silently in any state that does not define them; every
        // other undefined event is logged and reported.
        if (state.equals("gotDeviceInfo") || state.equals("timedOut")) {
            return;
        }
        final String msg = 
                "got illegal event: " + state +
                " in state " + getState();
        
        Log.e("fsm " + msg);

        if (getClient() != null) {
            getClient().onDpcError(new DpcErrorMsg(getState(),null, msg));
        }
    }
    
    /**
     * Create google account.
     */
    @Override public void createGoogleAccount(IWorkspaceRestProtocol.CreateGoogleAccountMsg msg) { _fsm.createGoogleAccount(msg); }

    /**
     * Query google account existence.
     */
    @Override public void queryGoogleAccount(IWorkspaceRestProtocol.QueryGoogleAccountMsg msg) { _fsm.queryingGoogleAccount(msg); }
    
    /**
     * Handles the result of profile creation.
     */
    @Override public void onCreateProfileResult(CreateProfileResultMsg msg) { 
        // Provisioning is marked complete whether or not creation succeeded; certificate files are
        // deleted only on success.
        _fsm.provisioningComplete();
        if(msg.created_ok){
            mVpnManager.deleteCertificateFiles();
        }
    }
    
    @Override
    public void onPasswordChanged() {
        // During provisioning the password change triggers no policy refresh.
        if (!is_provisioning()) {
            pol.refreshPolicy();
        }
    }

    private boolean is_provisioning()
    {
        // Any state outside these five counts as provisioning. Unset or GettingPolicy gives true,
        // and ProfileEnabled gives false.
        final boolean provisioning = !this.getState().in(
                State.ProfileEnabling,
                State.ProfileEnabled,
                State.Blocked,
                State.Locked,
                State.Notified);
        return provisioning;
    }
    
    /**
     * Request that workspace be removed.
     */
    @Override
    public void removeProfile() {
        mAndroidWrapper.removeProfile();
    }
    
    /**
     * Re-provision workspace.
     */
    @Override public void reprovision() {
        _fsm.reprovision();
    }

    /**
     * Create AFW account
     */
    @Override public void createAfwAccount() {
        Log.d("createAfwAccount");
        _fsm.creatingAfwProfile();
    }
    /**
     * Reports the current state of the workspace to the client.
     */
    @Override public void requestState() {
        // Reports the current state as both the old and the new state, with a null transition, so
        // the client can refresh without a real change.
        getClient().onStateChanged(
                new DpcStateMsg(getState(),getState(),null));
    }
    
    
    // IWorkspaceRestProtocol.Client callbacks
    
    private class ProtoClient extends IWorkspaceRestProtocol.ClientAdapter {
        @Override public void onCreatedGoogleAccount(IWorkspaceRestProtocol.CreatedGoogleAccountMsg msg) {
            // Created, AlreadyExists and any other result each map to their own event; any other
            // result counts as failure.
            if (msg.reason == IWorkspaceRestProtocol.CreatedGoogleAccountMsg.CreateAccountResult.Created) {
                _fsm.googleAccountCreated();
            }
            else if (msg.reason == IWorkspaceRestProtocol.CreatedGoogleAccountMsg.CreateAccountResult.AlreadyExists) {
                _fsm.googleAccountCreatedAlreadyExists();
            }
            else {
                _fsm.googleAccountCreationFailed();
            }
        }
        
        @Override public void onSentDeviceInfo() { _fsm.gotDeviceInfo(); }
        @Override public void onSentAppsState() {
            // Unset here follows a wipe or a reset, so the wipe report's completion is what clears
            // local data.
            if (getState() == State.Unset) {
                clearData();
            }
            super.onSentAppsState();
        }

        @Override
        public void onSentAppVisibilityData() {
            Log.d("onSentAppVisibilityData: Data updated to server successfully ");
            // The uploaded report is found through the last report id and deleted only after a
            // successful send.
            int reportId = AppVisibilityManager.getInstance().getConfigStore().getLastReportId();
            ReportingUtil.deleteReport(JunosApplication.getApplication(),reportId);
        }
        @Override public void onRegistered(RegisterRespMsg msg) {
            // For managed clients with SDP allowed and version 3, enrollment is marked done at
            // once and SDP3 provisioning starts. Other managed clients use the managed-client
            // flow, and everything else uses the managed-device flow with its progress flag set.
            if (msg.client_type == RegisterRespMsg.ClientType.managed_client) {
                mAndroidWrapper.setMcEnrolmentProgress(true);
                if (mAndroidWrapper.isSdpEnrollAllowed() &&
                        mAndroidWrapper.getSdpVersion() == SDPEnrollmentController.SDPVersion.VERSION_3) {
                    mAndroidWrapper.setMcEnrolled(true);
                    _fsm.startSDP3Provision();
                } else {
                    _fsm.startManagedClientProvision();
                }
            } else {
                mAndroidWrapper.setMdEnrolmentProgress(true);
                _fsm.startManagedDeviceProvision();
            }
        }
        
        // query auth type
        @Override public void onGotAuthType(AuthTypeRespMsg msg) {
            // The push listener and any managed-client enrolment are reset before the new auth
            // type is handled, and the URL is stored for every type; an unrecognised type fires no
            // event.
            WorkspaceImpl.this.onGotAuthType();
            mAndroidWrapper.getPrefs().putString(AUTH_URL, msg.url);
            if (msg.auth_type == AuthMethod.pin) {
                _fsm.gotAuthTypePin();
            } else if (msg.auth_type == AuthMethod.saml) {
                _fsm.gotAuthTypeSaml();
            } else if(msg.auth_type == AuthMethod.session_token) {
                // SDP enrollment is allowed and its version is taken from the URL; onRegistered
                // reads both later.
                mAndroidWrapper.setSdpEnrollAllowed(true);
                mAndroidWrapper.setSdpVersionFromUrl(msg.url);
                _fsm.gotAuthTypeSessionToken();
            }
        }
        
        // query Eula
        @Override public void onEulaRecieved(IWorkspaceRestProtocol.EulaGetMsg msg) {
            // An empty body means no EULA, so nothing is stored.
            if (msg.content.equals(""))
                _fsm.NoEula();
            else {
                mAndroidWrapper.getPrefs().putString(EULA_CONTENT, msg.content);
                _fsm.gotEula();
            }
        }

        // query afw profile exists
        @Override public void onQueryGoogleAccount(IWorkspaceRestProtocol.QueryGoogleAccountMsg msg) {
            if (msg.exists)
                _fsm.queryGoogleAccountExists();
            else
                _fsm.queryGoogleAccountNotExist();
        }

        // GetAfwAuthToken

        @Override public void onAfwAuthenticationToken(IWorkspaceRestProtocol.QueryAfwAuthToken token){
            // A response without a token counts as failed profile creation.
            if (token.token != null) {
                _fsm.gotAfwAuthToken(token);
            } else {
                _fsm.afwProfileCreationFailed();
            }
        }

        @Override
        public void onAfwNotAttachedError() {
            _fsm.afwAccountNotAttachedError();
        }

        @Override
        public void onError(IWorkspaceRestProtocol.Client.ErrorMsg msg) {
            // Every branch except a network error in Unset ends in a networkError event carrying
            // the chosen message.
            String messageToShow = null;

            switch (msg.error) {
                case ServerErr:
                    messageToShow = mAndroidWrapper.getString(R.string.e1005_server_err);
                    // While waiting for a policy, the more specific policy-server message replaces
                    // the generic server one.
                    if (getState() == State.GettingPolicy) {
                        messageToShow = mAndroidWrapper.getString(R.string.e1006_policy_server_err);
                    }
                    break;

                case AuthExpired:
                    messageToShow = mAndroidWrapper.getString(R.string.has_auth_expired);
                    break;
                case NetworkErr:
                    // In Unset a network error only clears local data and fires no event; this is
                    // the offline path after a wipe report.
                    if (getState() == State.Unset) {
                        clearData();
                        return;
                    }
                    messageToShow = mAndroidWrapper.getString(R.string.e1004_network_err);
                    break;

                // There is no break, so after scheduling the retry job this falls into default and
                // shows the server's reason.
                case AppVisibilityDataUpdateError:
                    JobScheduleManager.getInstance().scheduleFailedReportingJob();
                default:
                    messageToShow = msg.reason;
                    break;
            }

            _fsm.networkError(messageToShow);
        }

    }

    /**
     * Only a ManagedClientGcmHandler is replaced, with the listener the current app mode selects;
     * an existing GcmClient is kept.
     */
    private void reRegisterGcmClientIfRequired() {
        if (!(mGcmClient instanceof GcmClient)) {
            ModuleRegistry.unregisterClient(mGcmClient);
            initGcmClientAsPerAppMode();
        }
    }

    private class GcmClient implements IGcmNotifications.GcmListener {
        @Override public void onRegistered(IGcmNotifications.GcmRegisteredMsg msg) {
            // The id is stored before the sendDeviceInfo event, so a device-info message built
            // from that event carries the new id.
            _fsm.gcmRegistered();
            Log.d("GCM registered");
            mGcmId = msg.gcm_id;
            _fsm.sendDeviceInfo();
        }
        @Override public void onRegistrationFailed() { _fsm.gcmRegistrationFailed(); }
        @Override
        public void onLock() {
            Log.d("GcmClient:onLock");
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().logSelectContent(
                        "PWS", "DPC Command", "Gcm", 1);
            }
            mAndroidWrapper.lockNow();
        }

        public void onPasscodeChanged() {
        }
        @Override
        public void onPolicyChanged() {
            Log.d("GcmClient:onPolicyChanged" + DpcApplication.getAppMode());
            // In UNKNOWN mode the only effect is deleting the push token on a background thread;
            // no flag is set and no policy is fetched.
            if (DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.UNKNOWN) {
                // app mode is UNKNOWN: delete the FCM token
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteFcmToken();
                    }
                }).start();

                return;
            }
            // Set before the enrolment check, so a check-in during enrolment is still recorded.
            mAndroidWrapper.getPrefs().setBoolean(GOT_CHECK_IN_FROM_SERVER, true);
            //if not already provisioning
            if (mAndroidWrapper.isMcEnrolmentProgress() || mAndroidWrapper.isMdEnrolmentProgress()) {
                return;
            }

            // Managed clients refresh through the managed-client policy; other modes reinstate
            // shortcuts first and then refresh the standard policy.
            if (DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT) {
                mManagedClientPolicy.refreshPolicy();
            } else {
                mAndroidWrapper.reinstateShortcuts();
                pol.refreshPolicy();

                if (AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance().logSelectContent(
                            "PWS", "DPC Command", "Check In", 1);
                }
            }
        }
        
        @Override public void onGPSLocationUpdate() {
            Log.i("LocationScheduler", "onPolicyReceived: scheduling Job ");
            LocationJobInfo locationJobInfo = new LocationJobInfo();
            locationJobInfo.schedule();
        }
        
        @Override public void onDeviceWipe() {
            Log.d("FCMClient: on DeviceWipe");
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().logSelectContent(
                        "PWS", "DPC Command", "Device Wipe", 1);
            }
           // A device owner removes the profile; otherwise a wipe intent is sent instead.
           if (mAndroidWrapper.isDeviceOwner()) {
               mAndroidWrapper.removeProfile();
           } else {
               mAndroidWrapper.sendDeviceWipeIntent();
           }
        }

		@Override
		public void onProfileWipe() {
            // Wipe commands during managed-device enrolment are ignored.
            if (mAndroidWrapper.isMdEnrolmentProgress()) {
                return;
            }

            Log.d("GcmClient:onProfileWipe");
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().logSelectContent(
                        "PWS", "DPC Command", "Gcm", 1);
            }
            // -1 is used when no SDP profile id was stored. The SDP unenrollment is requested before
            // the profile is removed.
            long profileId = mAndroidWrapper.getPrefs().getLong("sdpProfileId", -1);
            mSDPController.unEnrollSDP(profileId, false, null);
            mAndroidWrapper.removeProfile();
		}
		
        @Override public void onSendLogs() {
            Log.d("GcmClient:onSendLogs");
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().logSelectContent(
                        "PWS", "Send Logs", "Gcm", 1);
            }
            // Log files gathered by SendLogs are uploaded through the protocol.
            proto.sendFileUris(new SendLogs(mContext).emailLogs(null, null, false));
        }
        
    }

    /**
     * Called when the authentication type has been received from the server.
     */
    @Override
    public void onGotAuthType() {
        // Passing false keeps the current state-machine state and clears only the managed-client
        // data and push token.
        reRegisterGcmClientIfRequired();

        resetManagedClientEnrolment(false);
    }
    
    private class PolicyClient extends IPolicy.PolicyListenerAdapter {
        @Override public void onPolicyReceived(PolicyMsg msg) {
            // During provisioning the policy goes to the state machine; afterwards checkPolicy
            // applies it directly.
            if (is_provisioning()) {
                _fsm.policyRecieved(msg);
            } else {
                checkPolicy(msg);
            }
                
        }
        
        @Override public void onComplianceStatus(IWorkspaceRestProtocol.ComplianceInfoMsg msg) {
        	// FIXME: need Compliance class to compare equality
            if (mLastCompliance == null || 
                    !mLastCompliance.equals(msg.toString())) {
                proto.sendCompliance(msg);
            }
            // Updated even when nothing was sent, so an unchanged status is never sent twice in a
            // row.
            mLastCompliance = msg.toString();
        }
        @Override public void onDeviceCompliant() {
            try {
                // deviceCompliant is not defined in every state; the exception is logged and
                // reported to Crashlytics instead of propagating.
                _fsm.deviceCompliant();
            } catch (TransitionUndefinedException ex) {
                Log.e(ex.getMessage());
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        @Override public void onDeviceNonCompliance(PolicyViolationMsg msg) {
            Log.d("onDeviceNonCompliance " + msg.action);
            // actions: notify, block, lock, wipe
            PolicyProperties.ComplianceActionType action = msg.action;
            // Each action except wipe becomes a state-machine event with its cause; wipe removes
            // the profile directly, and an unknown action does nothing.
            if (action == PolicyProperties.ComplianceActionType.notify)
                _fsm.notify(msg.cause);
            else if (action == PolicyProperties.ComplianceActionType.block)
                _fsm.block(msg.cause);
            else if (action == PolicyProperties.ComplianceActionType.lock)
                _fsm.lock(msg.cause);
            else if (action == PolicyProperties.ComplianceActionType.wipe)
                mAndroidWrapper.removeProfile();
        }
        
        @Override public void onRequestedPolicy(PolicyMsg msg) {
            // creatingAccount fires first, so every branch below ends in accountCreated or
            // createAccountFailed from that state.
            _fsm.creatingAccount();
            final Preferences prefs = mAndroidWrapper.getPrefs();
            final String enterpriseType = prefs.getString("enterpriseType",null);
            String account = null;
            // Enterprise type afw needs no Google account, so creation is marked done and push
            // registration starts at once.
            if (RegisterRespMsg.EnterpriseType.afw.toString().equals(enterpriseType)) {
                Log.d("skipping google account authentication");
                _fsm.accountCreated();
                registerGcm();
                return;
            }
            if (msg != null && msg.settings != null)
                account = msg.settings.google_account;
            // The local account shadows the field, hence the qualified WorkspaceImpl.this.account;
            // the outcome arrives later through AccountManagerClient.
            if (isValidGoogleAccount(account)) {
                IAccountManager.CreateAccountMsg createAccountMsg = new IAccountManager.CreateAccountMsg(account);
                WorkspaceImpl.this.account.createAccount(createAccountMsg);
            }
            else {
                _fsm.createAccountFailed();
            }
        }
    }

    private class AccountManagerClient implements IAccountManager.AccountListener {
        @Override 
        public void onAccountCreated() {
            // A new account and an existing one are handled alike: accountCreated, then push
            // registration.
            Log.d("GMS Login account created");
            _fsm.accountCreated();
            registerGcm();
        }

        @Override
        public void onAccountAlreadyExists() {
            Log.d("GMS Login account already created");
            _fsm.accountCreated();
            registerGcm();
        }

        @Override public void onAccountCreationFailed() { _fsm.createAccountFailed(); }
    }
    
    private class WrapperClient extends IAndroidWrapper.AppStateListenerAdapter {
        @Override
        public void onAlarmReceived(Intent i) {
            // Alarms marked with OnDemandRequestCode 1 belong to on-demand VPN and are left alone.
            if(i.getExtras().getInt("OnDemandRequestCode") == 1) {
                Log.d("Don't process and return, as Alarm received meant for " +
                        "ALARM_PENDING_INTENT_ONDEMAND_REQUEST_CODE -> ONDEMANDVPN_ALARM_REQUEST_CODE");
                return;
            }
            // Bundle.getInt returns 0 when the key is absent, so an alarm without a requestCode
            // takes the policy branch.
            int requestCode = i.getExtras().getInt("requestCode");
            switch(requestCode) {
                case 0:
                    Log.e("Policy Alarm Received");
                    // Credentials are expired before the refresh, so the refresh works with new
                    // ones.
                    proto.expireCredentials();
                    pol.refreshPolicy();
                    break;

                case 3:
                    Log.i("SCEP vpn cert renewal alarm received");
                    // Stored as the string "true"; case 6 instead uses a boolean preference.
                    mAndroidWrapper.getPrefs().putString("SCEP_VPN_CERT_RENEW", String.valueOf(true));
                    pol.refreshPolicy();
                    break;

                case 4:
                    Log.i("SCEP wifi cert renewal alarm received");
                    mAndroidWrapper.getPrefs().putString("SCEP_WIFI_CERT_RENEW", String.valueOf(true));
                    pol.refreshPolicy();
                    break;

                case 5:
                    Log.i("Active sync SCEP cert renewal alarm received");
                    mAndroidWrapper.getPrefs().putString("activeSyncScepRenewCert", String.valueOf(true));
                    pol.refreshPolicy();
                    break;

                case 6:
                    Log.i("Managed client VPN cert renewal alarm received");
                    mAndroidWrapper.getPrefs().setBoolean("managedClientRenewCert", true);
                    mManagedClientPolicy.refreshPolicy();
                    break;

                default:
                    break;
            }
        }

        @Override public void onAfwProfileCreationFailed() {
            Log.d("Managed profile creation failed");
            _fsm.afwProfileCreationFailed();
        }
        @Override public void onProfileAdded() {
            Log.d("Managed profile added to the device");
            // Profile creation success reaches the state machine here, as it also does through
            // onCreateProfileResult.
            _fsm.provisioningComplete();
        }
        @Override public void onProfileRemoved() {
            Log.d("Managed profile removed from the device");
            // The state machine is updated before the launcher icon comes back.
            _fsm.profileRemoved();
            showLauncherIcon();
        }
        @Override public void onAfwAccountProfileCreated() {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().logSelectContent(
                        "Accounts", "AFW", "Settings", 1);
            }
            Log.d("onAfwAccountProfileCreated");
            _fsm.afwProfileCreated();
        }
    }
    
    private class SDPControllerClient implements SDPEnrollmentController.SDPEnrollListener {
        @Override public void onSDPEnrolled() {
            Log.d("SDP Enrolled");
            JunosApplication.getApplication().getSDPProfile();
            // With a classic on-demand profile present, the receiver waits for that session to log
            // out and then reconnects with the SDP profile; without one, only the auto-launch and
            // upgrade flags change.
            if (JunosApplication.getApplication().getOnDemandProfile() != null) {
                Log.d("classic OD profile exists, need to stop classic OD connection.");
                registerSessionStateChangeReceiver();
                mAndroidWrapper.setClassicOnDemandEnabled(false);
                OnDemandPresenter onDemandPresenter = OnDemandPresenter.getInstance(JunosApplication.getContext());
                onDemandPresenter.stopOnDemandVpn();
            } else {
                if (PrefUtils.getBooleanPrefs(JunosApplication.getContext(), "key_enable_react_ui")) {
                    mAndroidWrapper.setPztAutoLaunch(true);
                }
                mAndroidWrapper.setUpgradingToWorkspace(false);
            }
            // The saved zero-trust policy is replaced by an empty one after enrollment.
            PZTPolicyManager.savePolicyAsJson("");
            // The event fires only when SDP enrollment was allowed, and the flag is cleared right
            // after, so a repeat callback fires no second event.
            if (mAndroidWrapper.isSdpEnrollAllowed()) {
                _fsm.sdpEnrolled();
                mAndroidWrapper.setSdpEnrollAllowed(false);
            }
        }

        @Override public void onSDPNotAllowed(SDPEnrollmentController.SDPErrorCode errorCode, String msg) {
            Log.d("SDP Not Allowed");
            // The limit-reached event fires whatever the allow flag says; other errors fire
            // sdpNotAllowed only while enrollment is allowed.
            if (errorCode == SDPEnrollmentController.SDPErrorCode.ENROLLMENT_LIMIT_REACHED ) {
                _fsm.sdpEnrolmentLimitReached(msg);
            } else if (mAndroidWrapper.isSdpEnrollAllowed()) {
                _fsm.sdpNotAllowed();
                mAndroidWrapper.setSdpEnrollAllowed(false);
            }
        }
        @Override public void onSDPUnEnrolled(SDPEnrollmentController.SDPUnEnrollType type) {}
        @Override public void onReceivedSignedUrl(String signedUrl, int status) {}
        @Override public void onReceivedIsZipUpload(boolean zipUpload, int status) {}
        @Override public void onReceivedUploadStatus(boolean success, int status) {}
    }

    private class ManagedClientPolicyClient implements ManagedPolicyHandler.ManagedPolicyClient {
        private String tag = "ManagedClntPolicyClnt";
        @Override
        public void onPolicyApplied() {
            // Only during managed-client enrolment does an applied policy advance the state
            // machine and mark the device enrolled.
            if (isManagedClientEnrolmentInProgress()) {
                _fsm.managedClientPolicyApplied();
                mAndroidWrapper.setMcEnrolled(true);
            } else {
                Log.d(tag, "onPolicyApplied");
            }
        }

        @Override
        public void onUnenroll() {
            Log.d(tag, "onUnenroll called clearing all app data");
            // clearData sets the mode to UNKNOWN first; remaining VPN profiles then switch it to
            // VPN.
            clearData();
            if (!JunosApplication.getApplication().getProfiles().isEmpty()) {
                DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.VPN);
            }else {
                // With no VPN profiles left, LaunchActivity becomes the main activity and is
                // relaunched with the upgrade and clear-task extras.
                mAndroidWrapper.setMainActivityClass(LaunchActivity.class.getName());
                Intent confirmationIntent = new Intent();
                confirmationIntent.putExtra("upgrade", true);
                confirmationIntent.putExtra("addClearTaskFlag", true);
                mAndroidWrapper.launchMainActivityWithIntent(confirmationIntent);
                JunosApplication.getApplication().cancelVodLoginNotification();
            }
        }

        @Override
        public void onDpcError(DpcErrorMsg msg) {
            Log.e(tag, "onDpcError: " + msg.userMessage);
        }

        @Override
        public void onStateChanged(DpcStateMsg msg) {
            Log.d(tag, "onStateChanged: " + msg.newState);
        }

        @Override
        public void onError(IWorkspaceRestProtocol.Client.ErrorMsg msg) {
            Log.e(tag, "onError: " + msg.reason);
        }

        @Override
        public void onPolicyReceived(PolicyMsg msg) {
            // During enrolment the policy goes to the state machine; otherwise it is applied at
            // once.
            if (isManagedClientEnrolmentInProgress()) {
                _fsm.policyRecieved(msg);
            } else {
                mManagedClientPolicy.applyPolicy();
            }
        }

        private boolean isManagedClientEnrolmentInProgress() {
            return mAndroidWrapper.isMcEnrolmentProgress();
        }
    }

    void managedClientApplyPolicy() { mManagedClientPolicy.applyPolicy(); }
    void managedClientRequestPolicy() { mManagedClientPolicy.requestPolicy(); }
    void managedClientEnrolmentCompleted() {
        // The mode is set before the push listener is rebuilt, so initGcmClientAsPerAppMode picks
        // ManagedClientGcmHandler.
        DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT);
        mAndroidWrapper.launchMainActivity();
        mAndroidWrapper.setMcEnrolmentProgress(false);
        mAndroidWrapper.setUpgradingFromMc(false);
        ModuleRegistry.unregisterClient(mGcmClient);
        initGcmClientAsPerAppMode();
        // The machine returns to Unset and that state is persisted, leaving the workspace flow
        // ready for a later enrollment.
        resetFsmStateToUnset();
    }


    @Override
    public void resetManagedClientEnrolment(boolean resetFsmState) {
        // This does nothing unless the device is managed-client enrolled. Only when
        // resetFsmState is true is the FSM also reset to Unset.
        if(mAndroidWrapper.isMcEnrolled()) {
            deleteFcmToken();
            mManagedClientPolicy.resetData();
            if (resetFsmState) {
                resetFsmStateToUnset();
            }
        }
    }

    private void resetFsmStateToUnset() {
        // Jumps straight to Unset without a transition event and writes the same name that
        // makePersistent would store.
        _fsm.setState(WorkspaceSM.Workspace.Unset);
        mAndroidWrapper.getPrefs().putString(WORKSPACE_STATE, "Unset");
    }

    @Override
    public void onUpgradeFromManagedClientDevice() {
        // This flag makes clearManagedClientData reset the managed-client data later.
        mAndroidWrapper.setUpgradingFromMc(true);
    }

    void clearManagedClientData() {
        // Only during an upgrade from a managed client; the state-machine state is kept.
        if (mAndroidWrapper.isUpgradingFromMc()) {
            resetManagedClientEnrolment(false);
        }
    }

    @Override public void registerGcm() { _fsm.registerGcm(); }

    @Override public void profileCreated(ProfileCreatedMsg msg) {
        // The persisted state is reloaded before the event, so profileCreated acts on the stored
        // state and not on whatever this instance held.
        loadState();
        _fsm.profileCreated();
        mAndroidWrapper.savePreinstalledPackages();
        DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.PWS);
        mAndroidWrapper.setUpgradingFromMc(false);
        // On Android Q (API 29) and later, a work profile that is not device-owned is continued
        // from a notification; otherwise the main activity opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !mAndroidWrapper.isDeviceOwner()) {
            mAndroidWrapper.showProvisionNotification();
        } else {
            mAndroidWrapper.launchMainActivity();
        }
    }

    protected void unregisterSessionStateChangeReceiver() {
        // Safe to call repeatedly; the field is nulled even when nothing was registered.
        if (mSessionStateChangeReceiver != null) {
            mContext.unregisterReceiver(mSessionStateChangeReceiver);
        }
        mSessionStateChangeReceiver = null;
    }

    protected void registerSessionStateChangeReceiver() {
        // Any earlier receiver is removed first, so at most one is registered.
        unregisterSessionStateChangeReceiver();
        mSessionStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("registerSessionStateChangeReceiver::onReceive");
                String state = intent.getStringExtra("session_state");
                // Only a completed logout is handled; the receiver removes itself, so it fires
                // once, and waits 2000 ms before connecting the SDP profile.
                switch(state) {
                    case "session_logout_complete":
                        unregisterSessionStateChangeReceiver();
                        // reconnect with the SDP profile after a short delay
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mVpnManager.connect(JunosApplication.getApplication().getSDPProfile());
                            }
                        }, 2000L);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("session_state_change");
        mContext.registerReceiver(mSessionStateChangeReceiver, intentFilter);
    }

    

    @Override public void samlRegister(SamlRegisterMsg msg) { _fsm.samlRegister(msg); }
    @Override public void samlAssertionFailed() { _fsm.samlAssertionFailed(); }

    @Override public void eulaConfirmed() { _fsm.EulaConfirmed(); }

    @Override public void register(RegisterMsg msg) {
            _fsm.register(msg);
    }

    void checkProfile() {
        // Losing profile ownership is reported to the state machine as a removed profile.
        Log.d("checkProfile was called and profile is in state : " + mAndroidWrapper.isProfileOwner());
        if (!mAndroidWrapper.isProfileOwner()) {
            _fsm.profileRemoved();
        }
    }

    @Override
    public void getAuthType(AuthTypeMsg msg) {
        _fsm.getAuthType(msg);
    }

    @Override
    public void gotAuthTypeFailed() {_fsm.gotAuthTypeFailure();}

    boolean isValidGoogleAccount(String accountName) {
        if(accountName == null) {
            return false;
        }

        int atIndex = accountName.indexOf('@');
        if(atIndex == -1) {
            return false;
        }

        if(accountName.indexOf('.', atIndex) == -1) {
            return false;
        }

        return true;
    }

    @Override
    public void checkSDPEnrollmentStatus() {
        // When SDP enrollment is not allowed, the controller is not asked and sdpNotAllowed fires
        // at once.
        if(mAndroidWrapper.isSdpEnrollAllowed()) {
            mSDPController.checkSDPEnrollStatus();
        }
        else {
            _fsm.sdpNotAllowed();
        }
    }

    @Override
    public void sessionTokenRegister(SessionTokenRegisterMsg msg) {
        _fsm.sessionTokenRegister(msg);
    }

    @Override
    public void backButtonPressedOnGoogleProvisioningScreen() {
        _fsm.backButtonPressedOnGoogleProvisioningPage();
    }

    @Override
    public void requestUserPermission() {
        Log.d("requestUserPermission");
        _fsm.requestUserPermission();
    }

    @Override
    public void cancelWorkProfileProcess() {
        _fsm.cancelWorkProfileCreation();
    }

    @Override
    public void completionConfirmed() {
        _fsm.completionConfirmed();
    }

    @Override
    public void googleAccountExists() {
        _fsm.googleAccountExists();
    }

    @Override
    public void resendDeviceInfo() {
        // Reuses the same event as push registration, so device info goes out again.
        _fsm.sendDeviceInfo();
    }

    void unblockProfile(){
        mAndroidWrapper.reinstateShortcuts();
        mAndroidWrapper.clearDefaultNotification();
        // The policy is re-requested only when the profile had actually been blocked,
        // and the blocked flag is cleared afterwards.
        if (mAndroidWrapper.getPrefs().getBoolean(PROFILE_BLOCKED, false)) {
            proto.requestPolicy();
            mAndroidWrapper.getPrefs().setBoolean(PROFILE_BLOCKED, false);
        }
    }

    void blockProfile(String text, String notificationString) {

        // Without a main activity class nothing happens: no notification, no hidden shortcuts and
        // no blocked flag.
        Class mainActivity = mAndroidWrapper.getMainActivityClass();
        if (mainActivity == null) {
            Log.e("Workspace::blockProfile(), AndroidWrapper::getMainActivityClass is null");
            return;
        }

        Intent intent = new Intent(mContext, mainActivity);
        intent.putExtra(FRAGMENT_TO_LAUNCH, FRAGMENT_POLICY);

        // The notification is shown for every key; only the blocked and locked keys below also
        // restrict the device.
        showNotificationWithReason(text, notificationString, intent);

        if (notificationString.equals("profileBlocked") 
                || notificationString.equals("profileLocked")) {
            // Hide shortcuts on the device when the profile is blocked or locked.
            mAndroidWrapper.hideShortcuts(false);

            // The VPN is disconnected only with an active, signed-in session and a connected VPN
            // service.
            if (mContext != null && mVpnManager.getActiveSession() != null
                    && mVpnManager.isSignedIn() && JunosApplication.getApplication()
                    .getVpnConn().isVpnServiceConnected()) {
                mVpnManager.disconnectActiveSession();
            }
            // The blocked flag is what lets unblockProfile request the policy again
            // later.
            mAndroidWrapper.getPrefs().setBoolean(PROFILE_BLOCKED, true);
        }
    }

    private void showNotificationWithReason(String text, String notificationString, Intent intent) {
        // The device-admin notification is used only when the key equals PROFILE_BLOCKED and the
        // text matches device_admin_not_enabled; every other case passes the key through.
        if (notificationString.equals(PROFILE_BLOCKED)) {
            String pwsAuthText = mContext.getString(R.string.device_admin_not_enabled);
            if (text.equals(pwsAuthText)) {
                mAndroidWrapper.showNotificationWithReason("deviceAdminNotEnabled", intent, text);
            } else {
                mAndroidWrapper.showNotificationWithReason(notificationString, intent, text);
            }
        } else {
            mAndroidWrapper.showNotificationWithReason(notificationString, intent, text);
        }
    }

    public static boolean isSandboxRelay() { return false; }

    public void checkPolicy(PolicyMsg msg) {
        // The steps run in this order: the compliance status is requested, the refresh alarm is
        // rescheduled from the new properties, and only then is the policy applied.
        pol.getComplianceStatus();
        Log.d("onPolicyReceived, set Alarm");

        policy_refresh_time_hours = msg.properties.policy_refresh_time_hours;
        // For example, 0.5 hours gives 0.5 × 3,600,000 = 1,800,000 ms; the cast drops any fraction
        // of a millisecond.
        long repeatTime = (long)(policy_refresh_time_hours * HOURS_TO_MILLISECONDS);

        // The same interval serves as both the first delay and the repeat period.
        mAndroidWrapper.scheduleRepeatingAlarm(IAndroidWrapper.PolicyScope.policy, repeatTime, repeatTime);
        pol.applyPolicy();
    }
}
