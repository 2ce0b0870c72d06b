package net.obralix.modules.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.obralix.vpnprofile.IVpnProfileState;

/**
 * The on-demand VPN of the on-demand profile, driven by OnDemandPresenter. Between sessions the
 * tunnel runs in monitoring mode (no gateway session, the service only watches); a sign-in for the
 * on-demand profile starts the real tunnel, and the profile's idle timeout (an exact alarm,
 * OnDemandAlarmBroadcastReceiver) ends the session and goes back to monitoring.
 */
public class OnDemandVPN {
    private static final String TAG = "OnDemandVPN";
    /**
     * This is the request code of the idle-timeout alarm. The receiver ignores any intent whose
     * OnDemandRequestCode extra differs, and a missing extra reads as 0.
     */
    private static final int ON_DEMAND_ALARM = 1;

    public enum State {
        NotInitialized, Initializing, Initialized, PrepareMonitoring, Monitoring, PrepareConnection,
        TunnelEstablished, Blocked
    }

    /**
     * This is the last instance constructed. The static callbacks act on it and do nothing while
     * it is null.
     */
    private static OnDemandVPN sInstance;

    private final Context mContext;
    private final IVpnProfileState mListener;
    /**
     * The field is volatile so the receiver and the static callbacks see the latest state written
     * on another thread.
     */
    private volatile State mState = State.NotInitialized;
    private VpnProfile mProfile;
    private boolean mVpnEnabled;
    private boolean mConnectionRequested;

    public OnDemandVPN(Context context, IVpnProfileState listener) {
        mContext = context;
        mListener = listener;
        sInstance = this;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        Log.d(TAG, "state " + mState + " -> " + state);
        mState = state;
    }

    /** Loads the on-demand profile from the stored profiles. */
    public void initialize() {
        mProfile = JunosApplication.getApplication().getOnDemandProfile();
    }

    public boolean isConfigLoaded() {
        return mProfile != null;
    }

    /** Loaded and allowed to run the VPN (consent given). */
    public boolean isReady() {
        // VpnService.prepare returns null once the user has allowed this app to run a VPN.
        return mProfile != null && android.net.VpnService.prepare(mContext) == null;
    }

    /** The classic on-demand setting of the managed configuration starts it by itself. */
    public boolean isAutoStart() {
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        return androidWrapper != null && androidWrapper.isClassicOnDemandEnabled();
    }

    /** The on-demand profile is the active one. */
    public boolean isOnDemandProfileActive() {
        VpnProfile active = JunosApplication.getApplication().getActiveProfile();
        return active != null && active.isOnDemandProfile();
    }

    public void enableVpn() {
        mVpnEnabled = true;
    }

    public void disableVpn() {
        mVpnEnabled = false;
    }

    /** Forgets a connection asked for and not made yet. */
    public void resetConnection() {
        mConnectionRequested = false;
    }

    /** Starts the tunnel in monitoring mode (no gateway session). */
    public void startMonitoring() {
        // Without a loaded profile and VPN consent, nothing starts.
        if (isReady()) {
            Log.d(TAG, "start monitoring");
            JunosApplication.getApplication().startVpnInMonitoringMode();
        }
    }

    public void stopMonitoring() {
        Log.d(TAG, "stop monitoring");
        JunosApplication.getApplication().stopVpn();
    }

    /** Signs in with the on-demand profile (the sign-in screen starts the tunnel). */
    public void prepareConnection() {
        // A second request is ignored until resetConnection or clearSession, so the sign-in screen
        // opens only once.
        if (mProfile == null || mConnectionRequested) {
            return;
        }
        mConnectionRequested = true;
        Log.d(TAG, "sign in to " + mProfile.getName());
        new VpnProfileManager(mContext).connect(mProfile);
    }

    /**
     * Starts the tunnel on the signed-in session, when enabled, and arms the idle-timeout alarm of
     * the profile (minutes; 0 means none).
     */
    public void resumeSession() {
        // While disabled, the tunnel is not started, the state is unchanged and no alarm is armed.
        if (!mVpnEnabled) {
            Log.d(TAG, "vpn disabled, session not resumed");
            return;
        }
        JunosApplication.getApplication().startVpn();
        setState(State.TunnelEstablished);
        // A timeout of 0 or less arms no alarm.
        if (mProfile != null && mProfile.getIdleTimeout() > 0) {
            IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
            if (androidWrapper != null) {
                // Minutes are turned into milliseconds in long arithmetic, so large timeouts
                // cannot overflow int. For example, 15 minutes gives 15 * 60 * 1000 = 900000 ms.
                androidWrapper.scheduleExactAlarm(ON_DEMAND_ALARM, mProfile.getIdleTimeout() * 60L * 1000L);
            }
        }
    }

    public void stopAlarm() {
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        if (androidWrapper != null) {
            androidWrapper.cancelOnDemandAlarm();
        }
    }

    /** Ends the on-demand session: the tunnel goes back to monitoring once restarted. */
    public void clearSession() {
        mConnectionRequested = false;
        // Only an established tunnel goes back to Monitoring; any other state is kept.
        if (mState == State.TunnelEstablished) {
            setState(State.Monitoring);
        }
    }

    /** The sign-in of the on-demand profile was cancelled: back to monitoring. */
    public static void onSignInCancelled() {
        OnDemandVPN onDemandVPN = sInstance;
        // A cancelled sign-in matters only while a connection is pending; in any other state it is
        // ignored.
        if (onDemandVPN != null && onDemandVPN.mState == State.PrepareConnection) {
            onDemandVPN.resetConnection();
            onDemandVPN.setState(State.Monitoring);
        }
    }

    /**
     * The on-demand alarm (net.obralix.pws.ALARM_RECEIVED, OnDemandRequestCode 1): the idle timeout
     * of the session ran out, so the listener reconnects (back to monitoring).
     */
    public static class OnDemandAlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            OnDemandVPN onDemandVPN = sInstance;
            if (onDemandVPN == null || intent.getIntExtra("OnDemandRequestCode", 0) != ON_DEMAND_ALARM) {
                return;
            }
            Log.d(TAG, "on-demand idle timeout, state " + onDemandVPN.mState);
            // An alarm arriving after the session ended is ignored. With no profile loaded,
            // reconnect gets a null name.
            if (onDemandVPN.mState == State.TunnelEstablished && onDemandVPN.mListener != null) {
                onDemandVPN.mListener.reconnect(onDemandVPN.mProfile != null ? onDemandVPN.mProfile.getName() : null);
            }
        }
    }
}
