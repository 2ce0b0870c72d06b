/*
 * A non-cancelable "disconnecting" progress dialog that ends the VPN session and reports back to
 * its host activity. On its first resume it takes one of three paths. If an on-demand profile
 * exists, it listens for session-state broadcasts, sets the upgrading-to-workspace flag and stops
 * on-demand VPN. If the user is signed in with a session, it stops the VPN and starts a logout
 * whose result arrives through sessionLogoutCompleted. Otherwise it reports at once that no logout
 * is needed. The host must implement VpnLogoutListener, which is captured in onAttach. The
 * broadcast receiver is removed on destroy or when logout completes.
 */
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

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.OnDemandPresenter;
import net.obralix.pws.R;

import org.slf4j.Logger;

public class VpnLogoutDialogFragment extends DialogFragment implements Session.Listener{

    /**
     * Set in onAttach; it stays null if the attaching context is not an Activity.
     */
    VpnLogoutListener mListener;
    Logger logger = PSUtils.getClassLogger();
    private BroadcastReceiver mSessionStateChangeReceiver;
    private IAndroidWrapper mAndroidWrapper;
    /**
     * Guards against starting a second logout when the fragment is resumed again. It is not saved
     * in the instance state bundle.
     */
    private boolean mLogoutStarted;

    public interface VpnLogoutListener{
        void onLogoutComplete();
        void onLogoutNotRequired();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is discarded and a ProgressDialog is returned
        // instead.
        super.onCreateDialog(savedInstanceState);

        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getString(R.string.disconnecting));
        // Back presses and outside taps cannot dismiss the dialog while the disconnect is running.
        dialog.setCancelable(false);

        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            if (context instanceof Activity) {
                mListener = (VpnLogoutDialogFragment.VpnLogoutListener) context;
            }
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " does not implement VpnLogoutListener.");
        }

    }

    /* Below API 23 the listener is taken here; from API 23 on
       onAttach(Context) does it, so only one of the two is active.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            try {
                mListener = (VpnLogoutListener) activity;
            } catch(ClassCastException e) {
                throw new ClassCastException(activity.toString() +
                        " does not implement VpnLogoutListener.");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLogoutStarted) {
            return;
        }
        mLogoutStarted = true;

        IJunosApplication app = (IJunosApplication)getActivity().getApplicationContext();
        if (JunosApplication.getApplication().getOnDemandProfile() != null) {
            // The receiver is registered before on-demand VPN is stopped, so a logout-complete
            // broadcast sent during the stop is not missed.
            registerSessionStateChangeReceiver();
            mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
            // This flag is set back to false by the receiver once logout completes.
            mAndroidWrapper.setUpgradingToWorkspace(true);
            OnDemandPresenter.getInstance(JunosApplication.getContext()).stopOnDemandVpn();
        } else if (app.getConnectionStatusManager().isSignedIn()) {
            logger.debug("Vpn is signed in");
            //Disconnect VPN..
            Session session = app.getSession();
            if(session != null) {
                Log.d("dpc.application","stopVpn called");
                app.stopVpn();
                // The callback is added before startLogout so that sessionLogoutCompleted can
                // reach this fragment.
                session.addCallback(this);
                session.startLogout();
            } else {
                // The user is signed in but there is no session to log out, so the host is told no
                // logout is needed.
                mListener.onLogoutNotRequired();
            }
        } else {
            mListener.onLogoutNotRequired();
        }
    }

    @Override
    public void onDestroy() {
        // The activity is still attached here, since onDetach follows onDestroy, so the
        // getActivity() call inside unregister works.
        unregisterSessionStateChangeReceiver();
        super.onDestroy();
    }

    @Override
    public void sessionSyncCompleted(Session session, int result) {
    }

    @Override
    public void sessionLogoutCompleted(Session session, int result) {
        logger.debug("sessionLogoutCompleted");
        mListener.onLogoutComplete();
    }

    protected void unregisterSessionStateChangeReceiver() {
        // The null check and the reset below make repeated calls do nothing.
        if(mSessionStateChangeReceiver != null)
            getActivity().getApplicationContext().unregisterReceiver(mSessionStateChangeReceiver);
        mSessionStateChangeReceiver = null;
    }

    protected void registerSessionStateChangeReceiver() {
        // Clears any earlier receiver so that calling this twice does not leave two registered.
        unregisterSessionStateChangeReceiver();

        mSessionStateChangeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra("session_state");
                // Switching on a null String throws NullPointerException, so the broadcast must
                // carry a session_state extra. States other than logout-complete are ignored; the
                // receiver removes itself once logout completes.
                switch (extra) {
                    case "session_logout_complete": {
                        unregisterSessionStateChangeReceiver();
                        if (mListener != null) {
                            mListener.onLogoutComplete();
                        }
                        if (mAndroidWrapper != null) {
                            mAndroidWrapper.setUpgradingToWorkspace(false);
                        }
                        break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("session_state_change");
        // Registered on the application context, which is the same context
        // unregisterSessionStateChangeReceiver uses to remove it.
        getActivity().getApplicationContext().registerReceiver(mSessionStateChangeReceiver, filter);
    }
}
