/*
 * Drives the on-demand VPN as a process-wide singleton. It decides whether the tunnel may start,
 * moves an OnDemandVPN through its states, and asks for the VPN permission or shows a one-time
 * info screen when needed. Compliance and on-premises Wi-Fi events arrive through two inner
 * listeners registered with ModuleRegistry, and these feed into startOnDemandVpn,
 * restartOnDemandVpn and stopOnDemandVpn. Profile, certificate and permission events enter through
 * the public on* methods, which set the OnDemandVPN state before calling startOnDemandVpn again,
 * so that state steers each pass. stopOnDemandVpn tears everything down and clears the singleton,
 * so the next getInstance builds a new presenter.
 */
package net.obralix.modules.workspace;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.slf4j.Logger;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.location2.LocationAwareness;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.PolicyViolationMsg;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.OnDemandVPN;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.obralix.vpnprofile.IVpnProfileState;
import net.obralix.pws.ui.OnDemandInfoActivity;
import net.obralix.pws.ui.TransparentPermissionActivity;

public class OnDemandPresenter implements VpnProfileManager.VpnEventListener, IVpnProfileState {
    /**
     * Cleared by stopOnDemandVpn; the next getInstance then creates a presenter with its own
     * VpnProfileManager and OnDemandVPN.
     */
    private static OnDemandPresenter mInstance = null;
    /**
     * Preference flag set by onOnDemandInfoShown and reset by onSwitchToOtherTrigger; while it is
     * false, startOnDemandVpn can stop at the info screen instead of going on.
     */
    private static final String PREF_KEY_PREV_PROFILE_ONDEMAND = "prev_profile_ondemand";
    private VpnProfileManager mVpnManager;
    /**
     * Holds the state that every decision here reads and writes; it is constructed with this
     * presenter as its second argument.
     */
    private OnDemandVPN mOnDemandVPN;
    private Context mContext;
    private static Logger logger = CommonUtils.getCallerLogger();

    /**
     * Both location fields are non-null only between registerLocationAwarenessCallback and
     * unregisterLocationAwarenessCallback.
     */
    private LocationAwareness mLocationAwareness;
    private LocationAwareness.LocationAwarenessListener mLocationAwareClient;

    /**
     * A non-null mPolicyClient marks the compliance listener as registered;
     * registerCallbackClients and unregisterCallbackClients test it so they never register or
     * unregister twice.
     */
    private IPolicy mPolicy;
    private IPolicy.PolicyListener mPolicyClient;

    /**
     * The context is kept for intents and notifications for as long as this singleton lives.
     */
    private OnDemandPresenter(Context context) {
        mContext = context;
        mVpnManager = new VpnProfileManager(context);
        mOnDemandVPN = new OnDemandVPN(mContext,this);
    }

    /**
     * The context is used only when an instance is created; later calls ignore it and return the
     * existing presenter.
     */
    public static OnDemandPresenter getInstance(Context context){
        if(mInstance == null){
            mInstance = new OnDemandPresenter(context);
        }
        return mInstance;
    }

    /*******  Compliance Change service class and interface bind method ***********/
    private class PolicyClient extends IPolicy.PolicyListenerAdapter {
        /**
         * Restarts only after an earlier non-compliance set Blocked. restartOnDemandVpn writes
         * NotInitialized before starting, and this is what lets shouldStartOnDemandVpn pass again,
         * since it refuses while Blocked.
         */
        @Override
        public void onDeviceCompliant() {
            super.onDeviceCompliant();
            logger.info("OnDemand: device compliant.");

            // If On Demond is blocked because of Non-Compliant then try to start it again once it is becomes complaint.
            if (mOnDemandVPN.getState() == OnDemandVPN.State.Blocked) {
                restartOnDemandVpn();
            }
        }

        /**
         * Blocked is written after stopOnDemandVpn because that method ends by setting
         * NotInitialized. In the other order the block would be lost and later start attempts
         * would not be refused. A repeated report while already Blocked does nothing.
         */
        @Override
        public void onDeviceNonCompliance(PolicyViolationMsg message) {
            super.onDeviceNonCompliance(message);

            if(!mOnDemandVPN.getState().equals(OnDemandVPN.State.Blocked)) {
                logger.info("OnDemand: device non-compliant.");
                stopOnDemandVpn();
                mOnDemandVPN.setState(OnDemandVPN.State.Blocked);
            }
        }
    }

    /**
     * The listener passed to bindModuleInterface is mPolicyClient, the same one later
     * unregistered. mPolicyClient also marks that registration was done.
     */
    private void registerComplianceChangeCallback() {
        mPolicyClient = new PolicyClient();
        mPolicy = (IPolicy) ModuleRegistry
                .getProxy (OnDemandPresenter.this, IPolicy.class,
                        mPolicyClient);
    }

    /**
     * Nulling both fields lets registerCallbackClients register afresh later.
     */
    private void unregisterComplianceChangeCallback()
    {
        ModuleRegistry.unregisterClient(mPolicyClient);
        mPolicy = null;
        mPolicyClient = null;
    }

    /*************** Location Aware Service Interface Bind Methods ******************/
    private class LocationAwareClient extends LocationAwareness.LocationAwarenessAdapter {
        /**
         * On the on-premises network the tunnel is dropped. From Monitoring it calls
         * startMonitoring and returns to NotInitialized; from TunnelEstablished it stops the
         * alarm, clears the session and disconnects before returning to NotInitialized. Blocked
         * and every other state are left as they are.
         */
        @Override
        public void onClientConnectedToOnPremWifi() {
            if(!mOnDemandVPN.getState().equals(OnDemandVPN.State.Blocked)) {
                if (mOnDemandVPN.getState().equals(OnDemandVPN.State.Monitoring)) {
                    mOnDemandVPN.startMonitoring();
                    mOnDemandVPN.setState(OnDemandVPN.State.NotInitialized);
                } else if (mOnDemandVPN.getState().equals(OnDemandVPN.State.TunnelEstablished)) {
                    mOnDemandVPN.stopAlarm();
                    mOnDemandVPN.clearSession();
                    mVpnManager.disconnectActiveSession();
                    mOnDemandVPN.setState(OnDemandVPN.State.NotInitialized);
                }
            }
        }

        /**
         * Leaving the on-premises network restarts unless Blocked; restartOnDemandVpn still skips
         * when the state counts as connected.
         */
        @Override
        public void onClientDisconnectFromOnPremWifi() {
            if(!mOnDemandVPN.getState().equals(OnDemandVPN.State.Blocked)) {
                restartOnDemandVpn();
            }
        }
    }

    private void registerLocationAwarenessCallback() {
        mLocationAwareClient = new LocationAwareClient();
        mLocationAwareness = ModuleRegistry
            .getProxy (OnDemandPresenter.this, LocationAwareness.class,
                    mLocationAwareClient);
    }

    private void unregisterLocationAwarenessCallback() {
        ModuleRegistry.unregisterClient(mLocationAwareClient);
        mLocationAwareness = null;
        mLocationAwareClient = null;
    }

    /**
     * Each listener is registered only if its client field is null, so calling this on every
     * profile add or update never stacks duplicate listeners.
     */
    private void registerCallbackClients() {
        if(mPolicyClient == null) {
            registerComplianceChangeCallback();
        }

        if(mLocationAwareClient == null) {
            registerLocationAwarenessCallback();
        }
    }

    private void showNotification() {
        // Runs on the main looper after 100 ms and removes the VPN status notification before
        // adding it again under the same id.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationUtil.removePulseNotification(JunosApplication.getApplication(), NotificationUtil.VPN_STATUS_NOTIFICATION_ID);
                NotificationUtil.addPulseNotification(JunosApplication.getApplication(), NotificationUtil.VPN_STATUS_NOTIFICATION_ID, 0);
            }
        }, 100L);
    }

    /**
     * On API 29 (Q) and later it also posts a full-screen notification carrying the same intent,
     * since Android 10 limits activity starts from the background. The direct startActivity call
     * runs on every API level.
     */
    private void showOnDemandInfo() {
        logger.info("OnDemand: Showing On Demand VPN Info dialog");
        Intent onDemandIntent = new Intent(mContext, OnDemandInfoActivity.class);
        onDemandIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startOnDemandInfoActivityFromNotification(mContext, onDemandIntent);
        }
        mContext.startActivity(onDemandIntent);
    }

    /**
     * The permission activity is loaded by name and flagged OnDemandVpnPrepare. On API 29 and
     * later, a null result from VpnService.prepare means the permission is already held, so the UI
     * is skipped and onVpnPermissionGranted runs directly. Otherwise a full-screen notification is
     * posted before the activity is also started. Below API 29 the activity is always started. A
     * missing class is only logged, and the state stays as the caller left it.
     */
    private void requestVpnPermission() {
        try {
            Intent onDemandIntent = new Intent(mContext,Class.forName("net.obralix.pws.ui.TransparentPermissionActivity"));
            onDemandIntent.putExtra("OnDemandVpnPrepare", true);
            onDemandIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (VpnService.prepare(mContext) == null) {
                    OnDemandPresenter.getInstance(mContext).onVpnPermissionGranted();
                    return;
                }
                else {
                    startPermissionActivityFromNotification(mContext, onDemandIntent);
                }
            }
            mContext.startActivity(onDemandIntent);
        } catch (ClassNotFoundException ex){
            logger.error("OnDemand: TransparentPermissionActivity not found");
        }
    }

    private void startOnDemandInfoActivityFromNotification(Context context, Intent intent) {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
        // request code 0.
        final PendingIntent onDemandIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "provision_notification_channel");
        builder.setContentTitle((CharSequence) context.getString(R.string.on_demand_notification_title));
        builder.setContentText((CharSequence) context.getString(R.string.on_demand_info_message));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(R.string.on_demand_info_message));
        builder.setStyle(bigTextStyle);
        // The small icon is chosen by Build.BRAND; every other brand gets the default status icon.
        if(Build.BRAND.equals("google")){
            builder.setSmallIcon(R.drawable.pixel_status_icon);
        }else {
            builder.setSmallIcon(R.drawable.status_icon);
        }
        // The full-screen intent and the Continue action both open the info activity. The
        // notification is ongoing, in the alarm category, and posted under id 2266, separate from
        // the permission notification's id.
        builder.setFullScreenIntent(onDemandIntent, true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        builder.addAction(0, context.getString(R.string.button_continue), onDemandIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(2266, builder.build());
    }

    /**
     * Built like the info notification, but with the permission message. It opens the permission
     * activity and uses id 2277, so neither notification replaces the other.
     */
    private void startPermissionActivityFromNotification(Context context, Intent intent) {
        final PendingIntent startPermissionsPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "provision_notification_channel");
        builder.setContentTitle((CharSequence) context.getString(R.string.on_demand_notification_title));
        builder.setContentText((CharSequence) context.getString(R.string.on_demand_permissions_message));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(R.string.on_demand_permissions_message));
        builder.setStyle(bigTextStyle);
        if(Build.BRAND.equals("google")){
            builder.setSmallIcon(R.drawable.pixel_status_icon);
        }else {
            builder.setSmallIcon(R.drawable.status_icon);
        }
        builder.setFullScreenIntent(startPermissionsPendingIntent, true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        builder.addAction(0, context.getString(R.string.button_continue), startPermissionsPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(2277, builder.build());
    }

    /**
     * Each unregister runs only while its client is set, so a second call does nothing.
     */
    private void unregisterCallbackClients() {
        if(mPolicyClient != null) {
            unregisterComplianceChangeCallback();
        }

        if(mLocationAwareClient != null) {
            unregisterLocationAwarenessCallback();
        }
    }

    /**
     * Returns true only when VPN is enabled in the application, the state is not Blocked, the
     * device is not on on-premises Wi-Fi, the network is not restricted, and the profile is
     * auto-start or active. The Wi-Fi test counts as false when no location listener is
     * registered, and the restriction test counts as false when no IAndroidWrapper proxy comes
     * back. Example: enabled, Monitoring, off-site, unrestricted, not auto-start but profile
     * active gives true.
     */
    private boolean shouldStartOnDemandVpn() {
        boolean startOnDemandVpn;
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        startOnDemandVpn = (JunosApplication.getApplication().isVpnEnabled() && mOnDemandVPN.getState() != OnDemandVPN.State.Blocked &&
                !( mLocationAwareClient != null ? mLocationAwareness.isOnPremWifiConnected() : false) && !( androidWrapper != null ? androidWrapper.isNetworkRestricted() : false)) &&
                (mOnDemandVPN.isAutoStart() || mOnDemandVPN.isOnDemandProfileActive());
        return startOnDemandVpn;
    }

    /**
     * The preparing states count as connected too. Monitoring, PrepareMonitoring,
     * PrepareConnection and TunnelEstablished give true; every other state, including
     * NotInitialized, Initializing, Initialized and Blocked, gives false. restartOnDemandVpn
     * relies on this to leave an attempt in progress alone.
     */
    public boolean isOnDemandConnected() {
        OnDemandVPN.State currentOnDemandState = getOnDemandVPNState();
        if (currentOnDemandState == OnDemandVPN.State.Monitoring ||
                currentOnDemandState == OnDemandVPN.State.PrepareMonitoring ||
                currentOnDemandState == OnDemandVPN.State.PrepareConnection ||
                currentOnDemandState == OnDemandVPN.State.TunnelEstablished) {
            Log.d("OnDemand is Connected.");
            return true;
        }
        else {
            Log.d("OnDemand is not Connected.");
            return false;
        }
    }

    /**
     * stopOnDemandVpn sends this broadcast only when it actually ended a session.
     */
    public void broadcastLogoutCompleted(Context context) {
        Intent intent = new Intent("session_state_change");
        intent.putExtra("session_state",
                "session_logout_complete");
        context.sendBroadcast(intent);
    }

    /**
     * Picks the flow up where it paused, once shouldStartOnDemandVpn passes and an on-demand
     * profile exists. PrepareConnection continues the connection at once, Initializing asks for
     * permission again, and NotInitialized starts from the beginning; other states are left alone.
     * The last two are posted with new Handler(), which binds to the calling thread's looper, so
     * the caller's thread must have one.
     */
    public void resumeOnDemandVPN() {
        if (shouldStartOnDemandVpn()) {
            // A new VpnProfileManager is built only for this lookup; a null profile skips resuming
            // without logging.
            if (new VpnProfileManager(JunosApplication.getContext()).getOnDemandProfile() != null) {
                OnDemandVPN.State state = mOnDemandVPN.getState();
                if(state == OnDemandVPN.State.PrepareConnection) {
                    mOnDemandVPN.prepareConnection();
                }
                else if((state == OnDemandVPN.State.NotInitialized) ||
                        (state == OnDemandVPN.State.Initializing)){
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(state == OnDemandVPN.State.Initializing) {
                                requestVpnPermission();
                            } else {
                                startOnDemandVpn();
                            }
                        }
                    });
                }
            }
        }
        else {
            Log.d("cant start onDemand vpn.");
        }
    }

    /**
     * Each call advances one step after initializing and resetting. A first attempt shows the info
     * screen. Otherwise, NotInitialized becomes Initializing and asks for the VPN permission. The
     * grant sets Initialized and calls back here, where a signed-in, connected session with no
     * pending server-property change is enabled and resumed. If that check fails, the VPN is
     * disabled and the status notification is reposted. Any other state resumes if signed in.
     */
    public void startOnDemandVpn() {
        if (shouldStartOnDemandVpn()) {
            logger.info("OnDemand: Starting OnDemand VPN");
            mOnDemandVPN.initialize();
            mOnDemandVPN.resetConnection();

            if (mOnDemandVPN.isConfigLoaded()) {
                // Registers for reconnect callbacks; stopOnDemandVpn clears this by registering
                // null.
                JunosApplication.getApplication().registerVpnProfileState(this);
                IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
                boolean wasPrevProfileOnDemand = androidWrapper.getPrefs().getBoolean(PREF_KEY_PREV_PROFILE_ONDEMAND, false);

                // Show the info dialog for the first attempt.
                if (!wasPrevProfileOnDemand && !OnDemandInfoActivity.getOnDemandInfoActivityIntiated()) {
                    showOnDemandInfo();
                }
                else {
                    OnDemandVPN.State state = mOnDemandVPN.getState();
                    logger.info("OnDemand: VPN state:" + state.name());
                    if (state.equals(OnDemandVPN.State.NotInitialized)) {
                        // Initializing is written before asking, so resumeOnDemandVPN knows a
                        // request is pending. If the permission activity is already visible, the
                        // flow goes straight to onVpnPermissionGranted.
                        mOnDemandVPN.setState(OnDemandVPN.State.Initializing);
                        if (TransparentPermissionActivity.isActivityVisible()) {
                            OnDemandPresenter.getInstance(mContext).onVpnPermissionGranted();
                            return;
                        }
                        requestVpnPermission();
                    } else if (state.equals(OnDemandVPN.State.Initialized)) {
                        // Resuming needs a signed-in, connected manager and no pending
                        // server-property change.
                        if (mVpnManager.isSignedIn() && !VpnProfileManager.mIsChangeInServerProperties
                                && mVpnManager.isConnected()) {
                            mOnDemandVPN.enableVpn();
                            mOnDemandVPN.resumeSession();
                        } else {
                            mOnDemandVPN.disableVpn();
                            showNotification();
                        }
                    } else if (mVpnManager.isSignedIn()) {
                        logger.info("OnDemand: Attempting to resume existing session");
                        mOnDemandVPN.enableVpn();
                        mOnDemandVPN.resumeSession();
                    } else {
                        mOnDemandVPN.disableVpn();
                        showNotification();
                    }
                }
            }
            else {
                logger.info("OnDemand: Unable to retrieve OnDemand configurations for the DB.");
            }
        }
        else{
            logger.info("Abort: starting On Demand Vpn");
        }
    }

    /**
     * Synchronized on the presenter. A session is ended only when the tunnel is up or the manager
     * is signed in, and that alone decides whether logout completion is broadcast. Callers that
     * want a different final state, such as Blocked, must set it after this returns.
     */
    public synchronized void stopOnDemandVpn() {
        // Removing profile registration on disconnect/revocation
        JunosApplication.getApplication().registerVpnProfileState(null);
        boolean broadCastSessionComplete = false;
        if (mOnDemandVPN.getState().equals(OnDemandVPN.State.TunnelEstablished) ||
                mVpnManager.isSignedIn()) {
            mOnDemandVPN.stopAlarm();
            mOnDemandVPN.clearSession();
            mVpnManager.disconnectActiveSession();
            broadCastSessionComplete = true;
        }
        unregisterCallbackClients();
        Log.d("dpc.application", "stopVpn called");
        JunosApplication.getApplication().stopVpn();
        JunosApplication.getApplication().getVpnConn().stopVpnService();

        // The reset ends in NotInitialized, so a later startOnDemandVpn begins at the permission
        // step.
        mOnDemandVPN.startMonitoring();
        mOnDemandVPN.resetConnection();
        mOnDemandVPN.setState(OnDemandVPN.State.NotInitialized);
        // Only the static reference is dropped; this object keeps working for the rest of the
        // call.
        mInstance = null;

        JunosApplication.getApplication().getConnectionStatusManager().setSignOut();
        if(broadCastSessionComplete) {
            broadcastLogoutCompleted(mContext);
        }
    }

    public OnDemandVPN.State getOnDemandVPNState(){
        return mOnDemandVPN.getState();
    }

    /**
     * Skipped while isOnDemandConnected is true. Otherwise NotInitialized is forced, which clears
     * Blocked or Initialized, so startOnDemandVpn runs from the beginning. Example: Blocked is not
     * connected, so it becomes NotInitialized and the start check can pass.
     */
    public void restartOnDemandVpn() {
        Log.d("restartOnDemandVpn called");
        if (!isOnDemandConnected()) {
            // reset OnDemand Vpn state to NotInitialized
            mOnDemandVPN.setState(OnDemandVPN.State.NotInitialized);
            Log.d("restartOnDemandVpn startOnDemandVpn...");
            startOnDemandVpn();
        } else {
            Log.d("restartOnDemandVpn startOnDemandVpn skipped");
        }
    }

    /**
     * A denied keystore permission only disables the VPN and leaves the state unchanged; the
     * wrong-alias case below does the same.
     */
    public void onKeystorePermissionDenied() {
        Log.d("User denied Keystore permission");
        mOnDemandVPN.disableVpn();
    }

    /**
     * A matching certificate moves straight to Monitoring before the VPN is enabled.
     */
    public void onCertificateAliasMatch() {
        Log.d("User selected certificate with correct alias");
        mOnDemandVPN.setState(OnDemandVPN.State.Monitoring);
        mOnDemandVPN.enableVpn();
    }

    public void onCertificateAliasMismatch() {
        Log.d("User selected certificate with wrong alias");
        mOnDemandVPN.disableVpn();
    }

    /**
     * Initialized is set first, so the call back into startOnDemandVpn takes the session-resume
     * branch instead of asking again.
     */
    public void onVpnPermissionGranted() {
        logger.info("OnDemand: User granted Vpn permission");
        mOnDemandVPN.setState(OnDemandVPN.State.Initialized);
        startOnDemandVpn();
    }

    /**
     * A denial keeps the state at Initializing and asks again at once.
     */
    public void onVpnPermissionDenied() {
        Log.d("OnDemand: User denied Vpn permission");
        mOnDemandVPN.setState(OnDemandVPN.State.Initializing);
        requestVpnPermission();
    }

    /**
     * Listeners are registered before the restart, so compliance and Wi-Fi changes are tracked
     * from the start.
     */
    public void onOnDemandProfileAdded() {
        logger.info("OnDemand: Adding OnDemand profile.");
        registerCallbackClients();
        restartOnDemandVpn();
    }

    /**
     * When signed in, it stops the alarm and clears the session. Otherwise, when Monitoring and
     * ready, it restarts monitoring and falls back to stopMonitoring if that throws. In
     * Monitoring, restartOnDemandVpn then skips because the state counts as connected.
     */
    public void onOnDemandProfileUpdated() {
        logger.info("OnDemand: Updating OnDemand profile.");
        if (mVpnManager.isSignedIn()) {
            logger.info("OnDemand: Session still exists. Stop Alarm.");
            mOnDemandVPN.stopAlarm();
            mOnDemandVPN.clearSession();
        } else if (mOnDemandVPN.getState().equals(OnDemandVPN.State.Monitoring) && mOnDemandVPN.isReady()) {
            try {
                mOnDemandVPN.startMonitoring();
            } catch (Exception exception) {
                exception.printStackTrace();
                mOnDemandVPN.stopMonitoring();
            }
        }
        registerCallbackClients();
        restartOnDemandVpn();
    }

    /**
     * Only logs; nothing is stopped here.
     */
    public void onOnDemandProfileRemoved() {
        logger.info("OnDemand profile removed");
    }

    public void onOnDemandInfoShown() {
        Log.d("OnDemand: User accepted VoD Info dialog. Starting Vod.");
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        // Setting the preference makes later starts skip the info screen.
        androidWrapper.getPrefs().putBoolean(PREF_KEY_PREV_PROFILE_ONDEMAND, true);
        startOnDemandVpn();
    }

    /**
     * Acts only if the previous profile was on-demand. It clears the flag, so a later on-demand
     * profile shows the info screen again, then stops the VPN and cancels the on-demand
     * notification.
     */
    public void onSwitchToOtherTrigger() {
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        boolean wasPrevProfileOnDemand = androidWrapper.getPrefs().getBoolean(PREF_KEY_PREV_PROFILE_ONDEMAND, false);
        Log.d("wasPrevProfileOnDemand{}", wasPrevProfileOnDemand + "{}");
        if (wasPrevProfileOnDemand) {
            androidWrapper.getPrefs().putBoolean(PREF_KEY_PREV_PROFILE_ONDEMAND, false);
            stopOnDemandVpn();
            mOnDemandVPN.setState(OnDemandVPN.State.NotInitialized);
            NotificationUtil.cancelPulseNotification(mContext, NotificationUtil.ON_DEMAND_NOTIFICATION_ID);
        }
    }

    /**
     * An established tunnel has its alarm stopped and its session cleared first.
     * restartOnDemandVpn then does nothing if the state still counts as connected.
     */
    @Override
    public void reconnect(String profileName) {
        logger.info("OnDemand: reconnect");
        if (mOnDemandVPN.getState().equals(OnDemandVPN.State.TunnelEstablished)) {
            mOnDemandVPN.stopAlarm();
            mOnDemandVPN.clearSession();
        }
        restartOnDemandVpn();
    }

    /**
     * This callback and the one below need no handling here.
     */
    @Override
    public void reportSessionConnected() {}
    @Override
    public void reportNotInDozeMode() {}

}
