/*
 * Abstract base fragment that keeps an active-connection card in step with VPN and session state,
 * and offers sign-out and home-URL actions. Subclasses supply refreshViews, which runs on each
 * resume, on every connection-state broadcast and after logout. A progress dialog held in
 * mInfoDialog spans a disconnect: performDisconnect shows it and asks the profile manager to end
 * the session, and the session-state receiver closes it on sync or logout. While that dialog is
 * pending, receivers outlive the view, and whichever session callback finds getView() null
 * unregisters them. Timer ticks and expiry arrive through UpdateTimeCallback and switch the card
 * between connected, reconnecting, expired and disconnected.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.obralix.infra.PSUtils;
import net.obralix.modules.sdp.ISDPController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.IVpnProfileManager;
import net.obralix.pws.R;

import org.slf4j.Logger;

/**
 * Base fragment for connections page. It handles displaying the active connection.
 *
 */
abstract class ConnectionsHandlerFragment extends PSBaseFragment implements UpdateTimeCallback {
    /**
     * Class logger used for lifecycle tracing; the ZTA and home-URL paths log through the app's
     * Log utility instead.
     */
    Logger logger =  PSUtils.getClassLogger();

    // this is the active connection card to display the active connection status.
    protected ConnectionBox mActiveConnectionCard;
    /**
     * Source of profiles, the active session, sign-in and reconnect state; the disconnect and
     * profile-lookup paths use it without a null check, so it must be set before they run.
     */
    protected IVpnProfileManager mVpnManager;
    protected Dialog mInfoDialog;
    /**
     * Timer whose ticks arrive at onUpdateTime; it is stopped on pause and when the session ends.
     */
    protected UpdateTimeTask mUpdateTime;
    /**
     * Null whenever not registered, which lets the unregister methods skip it.
     */
    private BroadcastReceiver mVpnStateChangeReceiver;
    private BroadcastReceiver mSessionStateChangeReceiver;

    public ConnectionsHandlerFragment() {
    }


    @Override
    public void onResume() {
        logger.debug("onResume");
        super.onResume();
        // Rebuilds the card from the manager's current state, since broadcasts may have been
        // missed.
        refreshViews();
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
        if (mUpdateTime != null) {
            // Stops ticks from updating the card while the fragment is not in the foreground.
            mUpdateTime.stopTimerTask();
        }
    }

    @Override
    public void onDestroyView() {
        // Receivers stay registered while a sign-out dialog is pending so the session broadcast
        // can still close it; onSessionEnded or onSessionSyncCompleted then unregister once
        // getView() is null.
        logger.debug("onDestroy");
        // UNREGISTER RECEIVERS
        if (null == mInfoDialog)
            unregisterReceivers();
        super.onDestroyView();
    }

    /**
     * Runs on the "session_logout_complete" broadcast: cancels any pending dialog and the timer,
     * then either finishes the deferred unregistration when the view is gone or refreshes the
     * card.
     */
    protected void onSessionEnded() {
        logger.debug("onSessionEnded");
        if (mInfoDialog != null) {
            mInfoDialog.cancel();
            mInfoDialog = null;
        }
        if (mUpdateTime != null) {
            mUpdateTime.stopTimerTask();
        }
        if (getView() == null) {
            unregisterReceivers();
            return;
        }
        refreshViews();
    }

    protected void registerReceivers() {
        registerVpnStateChangeReceiver();
        registerSessionStateChangeReceiver();
    }

    protected void unregisterReceivers() {
        unregisterVpnStateChangedReceiver();
        unregisterSessionStateChangeReceiver();
    }

    /**
     * Runs on "session_sync_complete": dismisses the pending dialog and, like onSessionEnded,
     * unregisters receivers once the view is gone, but does not refresh.
     */
    protected void onSessionSyncCompleted() {
        logger.debug("onSessionSyncCompleted");
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }
        if (getView() == null) {
            unregisterReceivers();
        }
    }

    /**
     * Continue turns PZT monitoring off in both the system wrapper and the application; with
     * performDisconnect true it also ends the session and re-enables classic on-demand when the
     * application has an on-demand profile, otherwise it only refreshes the card. Cancel just
     * closes the alert.
     */
    protected void showZTADisconnectAlert(Context context, final boolean performDisconnect) {
        Log.d("showZTADisconnectAlert");
        // ask whether the user wants to disconnect the ZTA
        new PSDialogBuilder(context)
                .setMessage(R.string.pzt_disconnect_alert_msg)
                .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.d("User selected to disconnect the ZTA");
                        IAndroidWrapper androidWrapper = net.obralix.infra.ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
                        // disable PZT
                        androidWrapper.setPztMonitoringEnabled(false);
                        JunosApplication.getApplication().enablePZTMonitoring(false);
                        if(performDisconnect){
                            performDisconnect();

                            // Classic on-demand is re-enabled only after the disconnect request
                            // has been issued.
                            if (JunosApplication.getApplication().getOnDemandProfile() != null)
                                androidWrapper.setClassicOnDemandEnabled(true); // enable classic OD
                        } else {
                            // refresh active card ui.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshViews();
                                }
                            });
                        }
                    }

                })
                .setNegativeButton(context.getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.d("User selected to continue with ZTA");
                    }
                })
                .setCancelable(true)
                .create()
                .show();

    }

    /**
     * Any earlier dialog is cancelled before the field is replaced, so at most one sign-out dialog
     * is tracked; the new one is indeterminate and not cancellable, so only the session callbacks
     * close it.
     */
    private void performDisconnect() {
        if (mInfoDialog != null) {
            mInfoDialog.cancel();
        }
        mInfoDialog = ProgressDialog.show(getActivity(), getString(R.string.sign_out), "", true, false);
        mInfoDialog.show();
        mVpnManager.disconnectActiveSession();
    }

    protected void disconnectPztTunnel() {
        performDisconnect();
    }

    // Disconnect the active vpn session.
    protected void disconnectActiveSession() {
        logger.debug("disconnectActiveSession");
        Log.d("disconnectActiveSession");

        IAndroidWrapper androidWrapper = net.obralix.infra.ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

        // An SDP active session on SDP version 3 goes through the ZTA confirmation first; every
        // other session is disconnected at once. getActiveSession() must not be null here.
        if(androidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3 && mVpnManager.getActiveSession().isSDPProfile()) {
            showZTADisconnectAlert(this.getContext(),true);
        }
        else{
            performDisconnect();
        }
        // Runs straight away, even while the confirmation alert still awaits an answer.
        refreshViews();
    }

    // handle home click from manage connections page.
    protected void handleActiveSessionHomeAction() {
        logger.debug("handleHomeAction()");
        // The home URL is fetched off the main thread by the task below.
        new GetActiveSessionHomeUrl().execute();
    }


    /**
     * Shows a non-cancellable loading dialog, asks the manager for the active session's home URL
     * in the background, then opens it with ACTION_VIEW or shows an error toast.
     */
    private class GetActiveSessionHomeUrl extends AsyncTask<Void, Void, String> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("onPreExecute");
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.loading));
            }
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // The context is taken before the dialog is cancelled and nulled, so the toast still
            // has one even if the fragment has lost its activity.
            Context context = mProgressDialog.getContext();
            mProgressDialog.cancel();
            mProgressDialog = null;
            Activity activity = getActivity();
            // A null or "" result, or a detached fragment, falls through to the error toast.
            if (!TextUtils.isEmpty(result) && activity != null) {
                Uri uri = Uri.parse(result);
                Log.d("onPostExecute, uri :: " + uri.getHost());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                activity.startActivity(intent);
            } else
                Toast.makeText(context, R.string.error_msg,  Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return mVpnManager.getActiveSessionHomeUrl();
        }
    }

    // Get the sdp profile
    protected VpnProfile getSDPProfile() {
        // Returns the first SDP profile in the manager's order, or null if none matches; the two
        // lookups below work the same way for on-demand and always-on profiles.
        for (VpnProfile profile : mVpnManager.getProfiles()) {
            if (profile.isSDPProfile()) return profile;
        }
        return null;
    }

    // Get the on demand profile
    protected VpnProfile getOnDemandProfile() {
        for (VpnProfile profile : mVpnManager.getProfiles()) {
            if (profile.isOnDemandProfile()) return profile;
        }
        return null;
    }

    // Get the always on profile.
    protected VpnProfile getAlwaysOnProfile() {
        for (VpnProfile profile : mVpnManager.getProfiles()) {
            if (profile.isAlwaysOnProfile()) return profile;
        }
        return null;
    }

    // Register the receiver for VPN connection state changes
    protected void registerVpnStateChangeReceiver() {
        // make sure that we do not create multiple receivers
        unregisterVpnStateChangedReceiver();

        // prepare receiver
        mVpnStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshViews();
            }
        };

        // Register receiver
        IntentFilter filter = new IntentFilter("net.obralix.obralix.CONNECTION_STATE_CHANGE");
        // Registered on the current activity, so unregistering must happen while that same
        // activity is attached.
        getActivity().registerReceiver(mVpnStateChangeReceiver, filter);
    }

    protected void unregisterVpnStateChangedReceiver() {
        if (mVpnStateChangeReceiver != null) {
            getActivity().unregisterReceiver(mVpnStateChangeReceiver);
        }
        // Cleared unconditionally, so repeated unregister calls are no-ops.
        mVpnStateChangeReceiver = null;
    }

    // Register the receiver for session state changes
    protected void registerSessionStateChangeReceiver() {
        // make sure that we do not create multiple receivers
        unregisterSessionStateChangeReceiver();

        // prepare receiver
        mSessionStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the two states below are acted on; any other value is ignored.
                String sessionState = intent.getStringExtra("session_state");
                switch (sessionState) {
                    case "session_sync_complete":
                        onSessionSyncCompleted();
                        break;
                    case "session_logout_complete":
                        onSessionEnded();
                        break;
                }
            }
        };

        // Register receiver
        IntentFilter filter = new IntentFilter("session_state_change");
        // Registered on the activity, like the connection-state receiver, and removed through
        // unregisterSessionStateChangeReceiver.
        getActivity().registerReceiver(mSessionStateChangeReceiver, filter);
    }

    protected void unregisterSessionStateChangeReceiver() {
        if (mSessionStateChangeReceiver != null) {
            getActivity().unregisterReceiver(mSessionStateChangeReceiver);
        }
        mSessionStateChangeReceiver = null;
    }

    @Override
    public void onUpdateTime(String timerValue) {
        // Ticks that arrive before the manager or card is set are ignored.
        if(mVpnManager != null && mActiveConnectionCard != null) {
            try {
                //mActiveConnectionCard will contain details of the active session
                mVpnProfile = mVpnManager.getActiveSession();
                if (mVpnManager.isSignedIn()) {
                    if (mVpnProfile!=null) {
                        // The card is set to connected on each tick, then switched to reconnecting
                        // when the manager reports a reconnect.
                        mActiveConnectionCard.onConnected(mVpnManager.getActiveConnectionUsername(), timerValue);
                        if(mVpnManager.isReconnecting()) {
                            mActiveConnectionCard.onReconnecting(mVpnManager.getActiveConnectionUsername(), timerValue);
                        }
                    }
                }else {
                    //Update or show disconnected view
                    if(mVpnProfile != null) {
                        // When signed out, the card shows disconnected only if there was an active
                        // profile.
                        mActiveConnectionCard.onDisconnected(null);
                    }
                }
            }
            catch (IllegalStateException e) {
                // The tick is logged and dropped instead of crashing the timer.
                logger.debug("Failed to update UI: {}", e);
            }
        }
    }

    @Override
    public void onSessionExpired(long profileId) {
        // Based on the profile last stored by onUpdateTime, which may be null if no tick has run.
        boolean isVodPzt = isVodPztEnabled(mVpnProfile);
        if(mActiveConnectionCard != null) {
            // if vod-pzt is enabled, clear only the time, and not the host and user name
            if (isVodPzt && isAdded())
                mActiveConnectionCard.onTimerExpired(getString(R.string.message_session_expired), ContextCompat.getColor(getActivity(), R.color.ruby_status_green_dark));
            else
                mActiveConnectionCard.onDisconnected(null);
        }
        // not for VOD_PZT
        if(isAdded() && !SMUtility.isConnectionAvailable() && mVpnManager.isReconnecting()
                && !isVodPzt) {
            // Auto sign-out happens only when the fragment is attached, there is no network, the
            // manager is reconnecting and the profile is not VOD-PZT.
            disconnectActiveSession();
        }
    }

    /**
     * Rebuilds the connection views from current state; called from the main thread and from
     * broadcast and timer callbacks.
     */
    protected abstract void refreshViews();
}
