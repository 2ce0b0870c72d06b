package net.obralix.pws.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import org.slf4j.Logger;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.OnDemandPresenter;

/**
 * This fragment performs a log out operation. The logout process includes
 * disconnecting the session and informing the server that session has ended.
 * This is an asynchronous operation.
 * This fragment shows the logout progress dialog while the session is disconnected.
 */

public class LogoutDialogFragment extends DialogFragment implements Session.Listener{

    /**
     * Set from the host activity in onAttach; used without null checks apart from the broadcast
     * receiver.
     */
    LogoutListener logoutListener;
    Logger logger = CommonUtils.getCallerLogger();

    private BroadcastReceiver logoutReceiver;
    private Context receiverContext;
    private boolean logoutStarted;

    /**
     * This interface must be implemented by activities that contain this
     *  dialog fragment to allow an interaction in this fragment to be
     *  communicated to the activity.
     */
    public interface LogoutListener {

        /**
         * Called when user initiated sign out request
         * is completed.
         */
        void onLogoutComplete();

        /**
         * called when user initiated sign out request
         * does not require the logout.
         * E.g. user is already logged out.
         */
        void onLogoutNotRequired();

    }

    private IAndroidWrapper androidWrapper;
    /**
     * Unregister logout receivers
     */
    protected void unregisterLogoutReceiver() {
        // The field is cleared either way, so calling this twice does nothing the second time.
        if (null != logoutReceiver) {
            receiverContext.unregisterReceiver(logoutReceiver);
        }
        logoutReceiver = null;
    }

    /**
     * On API level 23+ the listener is taken from the Context callback.
     *
     * The listener is only set if the argument is an {@link android.app.Activity}.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-activity context leaves logoutListener unset; a host activity that lacks the
        // interface fails at once with ClassCastException.
        if (context instanceof Activity){
            // make sure that the activity implements the callback
            try {
                logoutListener = (LogoutListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " does not implement VpnLogoutListener.");
            }
        }
    }

    /**
     * show the logout progress  dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        ProgressDialog progressDialog = new ProgressDialog(getActivity(),this.getTheme());
        progressDialog.setMessage(getString(R.string.vpn_logout_progress));
        // Not cancelable, so the dialog stays up until the host reacts to a listener callback.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (logoutStarted) {
            return;
        }
        logoutStarted = true;

        // The cast assumes the application object implements IJunosApplication.
        IJunosApplication app = (IJunosApplication) getActivity().getApplicationContext();
        // On-demand profiles finish through the session_state_change broadcast; other profiles
        // finish through the Session callback.
        if(JunosApplication.getApplication().getOnDemandProfile() != null){
            registerLogoutReceiver();
            androidWrapper = ModuleRegistry.getProxy(this,
                    IAndroidWrapper.class, null);
            // androidWrapper is used without a null check here, unlike in the receiver.
            androidWrapper.setLoggingOut(true);
            OnDemandPresenter.getInstance(JunosApplication.getContext()).stopOnDemandVpn();
        } else {
            if (app.getConnectionStatusManager().isSignedIn()) {
                logger.debug("Vpn is signed in");
                Session vpnSession = app.getSession();
                if (vpnSession != null) {
                    Log.d("dpc.application", "stopVpn called");
                    // stopVpn runs before the callback is added and logout starts, so the
                    // completion callback can arrive only after this registration.
                    app.stopVpn();
                    vpnSession.addCallback(this);
                    vpnSession.startLogout();
                } else {
                    logoutListener.onLogoutNotRequired();
                }
            } else {
                logoutListener.onLogoutNotRequired();
            }
        }
    }

    /* ***************************************
     * START ASYNCHRONOUS RESPONSE HANDLERS
     * ***************************************
     */

    /**
     * Receives the callback when the session synchronization is completed.
     *
     * @param status Contains the error or success code.
     */
    @Override
    public void sessionSyncCompleted(Session session, int status) {
    }

    @Override
    public void sessionLogoutCompleted(Session session, int status) {
        logger.debug("sessionLogoutCompleted");
        logoutListener.onLogoutComplete();
    }

    protected void registerLogoutReceiver() {
        // Drops any earlier receiver so resuming again never leaves two registered.
        unregisterLogoutReceiver();
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String sessionStateString = intent.getStringExtra("session_state");
                if (sessionStateString == null) {
                    return;
                }
                // The receiver removes itself once the logout-complete state arrives; other states
                // are ignored.
                switch (sessionStateString) {
                    case "session_logout_complete":
                        unregisterLogoutReceiver();
                        if (logoutListener != null) {
                            logoutListener.onLogoutComplete();
                        }
                        if (androidWrapper != null) {
                            androidWrapper.setLoggingOut(false);
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        IntentFilter f = new IntentFilter("session_state_change");
        // Registered on the application context and not exported, so only this app can deliver the
        // broadcast and it outlives the activity.
        receiverContext = getActivity().getApplicationContext();
        ContextCompat.registerReceiver(receiverContext, logoutReceiver, f,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Below API 23 the Context overload may not be called, so the listener is taken here; from
        // 23 on, onAttach(Context) sets it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                logoutListener = (LogoutListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " does not implement VpnLogoutListener.");
            }
        }
    }
}
