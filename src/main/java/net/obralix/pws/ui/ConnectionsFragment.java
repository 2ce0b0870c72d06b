/*
 * Shows the VPN connection list as cards and drives connecting, disconnecting and switching
 * between profiles from those cards. refreshViews sets up the add button and then, on the UI
 * thread, initCardList picks the active profile, places it first through addConnectedProfile and
 * lists the rest through addDisconnectedProfile, then restarts an UpdateTimeTask that calls
 * onUpdateTime to push partial timer, user and state updates to the active card's position. A
 * switch stores the target in mNextConnection and ends the current session; onSessionEnded then
 * connects it by one of three routes: an SDP certificate tie, the on-demand VPN, or a plain or
 * certificate-based connect. Several background threads poll the VPN state once a second, and they
 * stop when the shared "connection fragment resumed" flag, set in refreshViews and cleared in
 * onPause, turns false.
 */
package net.obralix.pws.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.pztpolicy.PZTPolicyManager;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.KeyStorePopupActivity;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.ClientCertificate;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.jalnero.junos.pulse.android.vpn.SslVpnStats;
import net.jalnero.junos.pulse.android.vpnservice.VpnService;
import net.obralix.analytics.AnalyticsManager;
import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.policy.IManagedClientPolicy;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.sdp.ISDPController;
import net.obralix.modules.system.FingerprintHandler;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.IVpnProfileManager;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.modules.workspace.OnDemandPresenter;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.PSRecyclerAdapter;
import net.obralix.psui.PartiallyChangedViewData;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Connection list screen that also receives fingerprint results: a success connects the profile it
 * is given, or the default profile when that is null, and a failure shows an alert.
 */
public class ConnectionsFragment extends ConnectionsHandlerFragment implements
        FingerprintHandler.FingerprintAuth {

    /**
     * Profile shown as the connected top card. initCardList sets it from the signed-in session,
     * then the on-demand profile, then the always-on profile under PZT monitoring; null means
     * every profile is listed as disconnected.
     */
    private VpnProfile mActiveConnection;
    /**
     * Last timer text received in onUpdateTime, replayed when addConnectedProfile rebuilds the
     * active card.
     */
    private String mSessionTimerText;
    private Logger logger = PSUtils.getClassLogger();
    /**
     * Profile to connect after the current session ends; set by the switch and disconnect flows,
     * and consumed and cleared in onSessionEnded.
     */
    private VpnProfile mNextConnection;
    /**
     * Set when an SDP version-3 tunnel is taken down for a switch; onSessionEnded turns PZT
     * monitoring back on once and clears it.
     */
    private boolean mIsEnablePztMonitoring;
    /**
     * Connect action of the SDP profile card; the auto-connect thread sends it as the object of
     * the delayed DO_AUTO_LAUNCH message.
     */
    private Runnable mDisconnectButtonAction;
    /**
     * Adapter position of the active card. onUpdateTime sends updates only while it is non-null,
     * and it is cleared once the session is seen as signed out.
     */
    private Integer mActiveConnectionPosition;
    private PSRecyclerAdapter<PSCard> mCardViewRecyclerViewAdapter;
    private IAndroidWrapper mAndroidWrapper;
    private ISDPController mSDPController;
    private View mRoot;
    /**
     * Created only when the wrapper reports fingerprint support, so it stays null on other
     * devices.
     */
    private FingerprintHandler mFingerprintHandlerHelper;

    /**
     * Profile whose certificate alias is being resolved; onAliasSelected connects this field
     * rather than a parameter, so it must be set before the keystore flow starts.
     */
    private VpnProfile mSelectedConnection;
    /**
     * One non-cancelable dialog shared by both spinner paths; the isShowing checks keep it from
     * being shown twice.
     */
    private ProgressDialog mProgressDialog;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        registerReceivers();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.please_wait);
        mProgressDialog.setCancelable(false);
        // Must exist before refreshViews below, which reads the profile list and the default
        // profile id.
        mVpnManager = new VpnProfileManager(getActivity());
        mRoot = inflater.inflate(R.layout.fragment_connections,
                container, false);

        // Fetched before refreshViews because card building queries the wrapper's PZT, SDP and VPN
        // state.
        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        if (mAndroidWrapper.isFingerprintAvailable()) {
            mFingerprintHandlerHelper = new FingerprintHandler(getContext(), this);
        }
        // false lets the "select a default connection" prompt appear when profiles exist but none
        // is default.
        refreshViews(mRoot, false);

        if (AnalyticsManager.getInstance() != null) {
            AnalyticsManager.getInstance().setScreenName(this, "Connections");
        }
        // The SDP controller proxy is bound with mSdControllerClient only in managed-client or PWS
        // mode, and onDestroyView unregisters the client only when it was bound.
        if (isWorkSpaceEnabled()) {
            mSDPController = net.obralix.infra.ModuleRegistry.getProxy(ConnectionsFragment.this, ISDPController.class,
                    mSdControllerClient);
        }
        return mRoot;
    }


    /**
     * Answers false to the base class's blocked-state check for this screen.
     */
    @Override
    protected Boolean isAllowedWhenBlocked()
    {
        return false;
    }

    /**
     * Rebuilds with the inflated root and never suppresses the default-connection prompt.
     */
    @Override
    protected void refreshViews()
    {
        refreshViews(mRoot, false);
    }

    @Override
    public void onSessionEnded() {
        super.onSessionEnded();

        if (mNextConnection != null) {
            // Restores PZT monitoring that the SDP version-3 switch path turned off. The flag is
            // cleared first, so this runs once per switch.
            if (mIsEnablePztMonitoring) {
                mIsEnablePztMonitoring = false;
                mAndroidWrapper.setPztMonitoringEnabled(true);
            }
            Log.d("mNextConnection.getName = " + mNextConnection.getName());
            // SDP profiles without a certificate alias go through the KeyChain picker first.
            // On-demand profiles start the on-demand VPN, and all others use the
            // certificate-or-plain connect path.
            if (mNextConnection.isSDPProfile() && TextUtils.isEmpty(mNextConnection.getCertAlias())) {
                tieSDPCertAndConnect(mNextConnection);
            } else if (mNextConnection.isOnDemandProfile()) {
                Log.d("Next connection is onDemand starting onDemand.");
                OnDemandPresenter.getInstance(getActivity()).startOnDemandVpn();
            } else
                connectNonSdpVpnProfile(mNextConnection);

            // Cleared so that a later session end does not reconnect the same profile.
            mNextConnection = null;
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onUpdateTime(String sessionTimerText) {

        // Both are null until onCreateView and initCardList have run, so early ticks are ignored.
        if (mVpnManager != null && mCardViewRecyclerViewAdapter != null) {
            mVpnProfile = mVpnManager.getActiveSession();
            if(mVpnProfile != null) {
                if (mActiveConnectionPosition != null) {
                    List<PartiallyChangedViewData> partialData = new ArrayList<>();
                    if (mVpnManager.isSignedIn()) {
                        mSessionTimerText = sessionTimerText;
                        partialData.add(new PartiallyChangedViewData(ConnectionBox.TIME_CHANGED, mSessionTimerText));
                        partialData.add(new PartiallyChangedViewData(ConnectionBox.USER_CHANGED, mVpnManager.getActiveConnectionUsername()));
                        if (mVpnManager.isReconnecting()) {
                            partialData.add(new PartiallyChangedViewData(ConnectionBox.IS_RECONNECTING, "true"));
                            Log.d("ConnectionFragment mAndroidWrapper.getVpnState() = " + mAndroidWrapper.getVpnState());
                            if (mAndroidWrapper.getVpnState() == JunosApplication.SDP_VPN_STATE_ESTABLISHING) {
                                showVpnEstablishingSpinner(SDP_VPN_STATE_TIMEOUT);
                            }
                        }
                        mCardViewRecyclerViewAdapter.notifyItemPartiallyChanged(mActiveConnectionPosition, partialData);
                    } else {
                        partialData.add(new PartiallyChangedViewData(ConnectionBox.DISCONNECTED, "true"));
                        mCardViewRecyclerViewAdapter.notifyItemPartiallyChanged(mActiveConnectionPosition, partialData);
                        // With the position cleared, later ticks skip the card until initCardList
                        // places an active card again.
                        mActiveConnectionPosition = null;
                        mSessionTimerText = sessionTimerText;
                    }
                }
            }
        }
    }

    /**
     * Shared rebuild entry point. It marks the fragment as resumed, wires the add button, builds
     * the card list and may prompt for a default connection. suppressDefaultPrompt is true after a
     * delete and after PZT monitoring is stopped, so those refreshes do not nag.
     */
    private void refreshViews(final View v, boolean suppressDefaultPrompt) {
        // Set before the activity check, so the resumed flag is true even when the method returns
        // early.
        getApplicationReference().setConnectionFragmentResumed(true);
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Set up the click listener for the "+" button for adding new
        // connections.
        v.findViewById(R.id.add_connection).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (AnalyticsManager.getInstance() != null) {
                            AnalyticsManager.getInstance().sendEvent(
                                    "Configure VPN", "Manual", "Settings",
                                    1L);
                        }
                        final Intent i = new Intent(getActivity(),
                                ActivityEditConnection.class);
                        startActivity(i);
                    }
                });

        // Build the connection card list on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initCardList(v);
            }
        });
        if (!suppressDefaultPrompt) {
            // Prompt the user to select a default connection.
            if (!mVpnManager.getProfiles().isEmpty()
                    && mVpnManager.getDefaultProfileId() < 0) {
                // The OK handler does nothing; the dialog only informs. It is kept in mInfoDialog
                // so that other flows can check or cancel it.
                AlertDialog.Builder builder = new PSDialogBuilder(getActivity());
                builder.setCancelable(true).setTitle(R.string.please_select_default_connection_title).setMessage(R.string.please_select_default_connection)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                mInfoDialog = builder.create();
                mInfoDialog.show();
            }
        }
    }

    /**
     * shows spinner until either timeout happens or vpn either gets
     * established or canceled.
     *
     * @param seconds timeout in seconds
     */
    private void showVpnEstablishingSpinner(final int seconds) {
        if (getApplicationReference().isConnectionFragmentResumed()
                && mProgressDialog != null
                && !mProgressDialog.isShowing()) {
            Log.d("start showing progress bar, timeout = " + seconds);
            // A BadTokenException from a window that is no longer valid is logged, and the dismiss
            // thread still starts.
            try {
                mProgressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
                Log.d("mProgressDialog show BadTokenException");
            }
            Runnable waitForUpdateTime = new Runnable() {
                // Private lock used only for a timed wait; nothing notifies it, so each wait lasts
                // about one second unless it is interrupted.
                Object lock = new Object();

                @Override
                public void run() {
                    for (int i = seconds;i > 0; i--) {
                        synchronized (lock)
                        {
                            try {
                                lock.wait(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Either a pause (flag false) or leaving the establishing state ends the
                        // wait early.
                        if ((getApplicationReference().isConnectionFragmentResumed()) && mAndroidWrapper.getVpnState() == JunosApplication.SDP_VPN_STATE_ESTABLISHING) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    try {
                        mProgressDialog.dismiss();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                        Log.d("mProgressDialog dismiss BadTokenException");
                    }
                    Log.d("stop showing progress bar.");
                }
            };
            new Thread(waitForUpdateTime).start();
        } else {
            Log.d("mProgressDialog is either null or already getting shown.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag ends the spinner polling loops early and stops the auto-connect thread
        // from queuing DO_AUTO_LAUNCH while paused.
        getApplicationReference().setConnectionFragmentResumed(false);
    }

    /**
     * create the connection list
     */
    @TargetApi(Build.VERSION_CODES.M)
    void initCardList(View view) {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final PSCardList cardlist = PSCardList.attach(
                view.findViewById(R.id.root), R.id.cardlist_view);
        // The adapter is kept so onUpdateTime can send partial changes to the active card's
        // position.
        mCardViewRecyclerViewAdapter = cardlist.getPSRecyclerAdapter();
        List<VpnProfile> profiles = mVpnManager.getProfiles();

        // If there are no connections, then we don't want to add any, but show
        // the "No connections" card.
        if (profiles.isEmpty()) {
            // With no profiles the method returns before the timer is replaced, so any earlier
            // timer task keeps its old state.
            ConnectionBox.addAddConnectionCard(getActivity(), cardlist);
            return;
        } else {
            // mVpnProfile is also set in each branch because addConnectedProfile builds the active
            // card from mVpnProfile, while defaults and actions use mActiveConnection.
            mVpnProfile = mVpnManager.getActiveSession();
            if (mVpnProfile != null
                    && JunosApplication.getApplication()
                    .getConnectionStatusManager().isSignedIn()
                    && getApplicationReference().getVpnConn()
                    .isVpnServiceConnected()) {
                mActiveConnection = mVpnProfile;
            } else {
                VpnProfile onDemandProfile = mVpnManager.getOnDemandProfile();
                if (onDemandProfile != null) {
                    Log.d("making onDemand profile as active profile");
                    mActiveConnection = onDemandProfile;
                    mVpnProfile = onDemandProfile;
                } else {
                    VpnProfile alwaysOnProfile = mVpnManager.getAlwaysOnProfile();
                    VpnProfile sDPProfile = mVpnManager.getSDPProfile();
                    if (alwaysOnProfile != null && sDPProfile != null
                            && mAndroidWrapper.isPztMonitoringEnabled()) {
                        //PZT_MONITORING
                        Log.d("making alwaysOn profile as active profile");
                        mActiveConnection = alwaysOnProfile;
                        mVpnProfile = alwaysOnProfile;
                    } else {
                        // Clearing the position makes onUpdateTime ignore ticks until an active
                        // card exists again.
                        mActiveConnection = null;
                        mActiveConnectionPosition = null;
                    }
                }
            }
        }

        VpnProfile onDemandProfile = mVpnManager.getOnDemandProfile();
        if (onDemandProfile != null) {
            mRoot.findViewById(R.id.add_connection).setVisibility(View.GONE);
            if (mActiveConnection != null) {
                addConnectedProfile(cardlist);
            }
            // Each profile flagged on-demand adds a card for the manager's on-demand profile, and
            // each SDP profile goes through addDisconnectedProfile. Profiles of any other kind get
            // no card in this mode.
            for (VpnProfile profile : profiles) {
                // Profiles are matched by name, so any profile with the active profile's name is
                // skipped, because it already appears as the active card.
                if (mActiveConnection != null
                        && profile.getName().equals(mActiveConnection.getName())) {
                    continue;
                }
                if (profile.isOnDemandProfile()) {
                    ConnectionBox box = new ConnectionBox(activity);
                    box.setIsHomeScreen(false)
                            .setAsDefaultConnection(isConnectionDefault(onDemandProfile))
                            .setProfile(onDemandProfile, false, null, null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            editConnection(onDemandProfile);
                                        }
                                    },
                                    null,
                                    null,
                                    R.string.button_connect, null, 0);
                    cardlist.addCard(box);
                    makeDraggable(onDemandProfile, box, box.isDefault());
                }
                if (profile.isSDPProfile()) {
                    addDisconnectedProfile(cardlist, profile);
                }
            }
        } else {
            if (mActiveConnection != null) {
                addConnectedProfile(cardlist);
            }

            // Add the disconnected profiles.
            for (VpnProfile profile : profiles) {
                if (mActiveConnection != null
                        && profile.getName().equals(mActiveConnection.getName())) {
                    continue;
                }

                addDisconnectedProfile(cardlist, profile);
            }
        }

        // Start/stop the update time task.
        if (mUpdateTime != null) {
            mUpdateTime.stopTimerTask();
        }

        // -1L is passed as the database id when there is no active profile.
        mUpdateTime = new UpdateTimeTask(this, JunosApplication.getApplication(),
                (mActiveConnection != null ? mActiveConnection.getDatabaseId() : -1L));

        // A non-SDP active profile always starts the timer; an active SDP profile starts it only
        // when the application holds a session for connection type 3. In every other case the new
        // task is created but never started.
        if (mActiveConnection != null && !mActiveConnection.isSDPProfile()) {
            mUpdateTime.starTimerTask();
        } else if (mActiveConnection != null &&
                (JunosApplication.getApplication().getSessionForConnectionType((byte) 3) != null)) {
            // it is active SDP profile, but SDP profile has pzt session
            mUpdateTime.starTimerTask();

        }
    }

    /**
     * true only for the MANAGED_CLIENT and PWS app modes; this gates the SDP controller binding
     * and the certificate-revoked dialog.
     */
    private boolean isWorkSpaceEnabled() {
        ICheckProvisioningMode.ApplicationMode appMode = DpcApplication.getAppMode();
        return (appMode == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT
                || appMode == ICheckProvisioningMode.ApplicationMode.PWS);
    }

    /**
     * SDP controller callbacks. Only onSDPUnEnrolled acts; the other callbacks are empty.
     */
    private ISDPController.Client mSdControllerClient = new ISDPController.Client() {
        @Override
        public void onSDPEnrolled() {

        }

        @Override
        public void onReceivedIsZipUpload(boolean b, int i) {
        }

        @Override
        public void onReceivedUploadStatus(boolean b, int i) {
        }

        @Override
        public void onReceivedSignedUrl(@NotNull String s, int i) {
        }

        @Override
        public void onSDPNotAllowed(@NotNull ISDPController.SDPNotAllowedReason sdpNotAllowedReason, @Nullable String s) {

        }


        @Override
        public void onSDPUnEnrolled(@Nullable ISDPController.SDPUnEnrollMsg msg) {
            // A local copy, so the null check and the isShowing check see the same dialog even if
            // the field is replaced.
            final Dialog infoDialog = mInfoDialog;
            if (infoDialog == null || (!infoDialog.isShowing())) {
                // A server-side unenroll in workspace mode, while the fragment is attached, halts
                // auto-launch and shows a non-cancelable revoked-certificate dialog; any other
                // case only rebuilds the list. When another dialog is already showing, nothing
                // happens at all.
                if (isAdded() && msg == ISDPController.SDPUnEnrollMsg.MSG_SERVER_UN_ENROLL
                        && isWorkSpaceEnabled()) {
                    setHaltAutoLaunch(true);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.cert_revoked_title)
                            .setMessage(R.string.cert_revoked_msg).setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Without a network connection, OK just closes the dialog and
                                    // no unenroll is requested.
                                    if (mAndroidWrapper.isNetworkConnected()) {
                                        IManagedClientPolicy mcp = ModuleRegistry.getProxy(this, IManagedClientPolicy.class, null);
                                        mcp.unEnroll(true, new WeakReference<Activity>(getActivity()));
                                    }
                                }
                            });
                    mInfoDialog = builder.create();
                    mInfoDialog.show();
                } else {
                    refreshViews();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mHandler != null) {
            // Pending handler work, including the delayed auto-connect DO_AUTO_LAUNCH message, is dropped so
            // it does not fire after the view is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mSDPController != null) {
            // Unregistered only when the controller was bound in onCreateView, which happens only
            // in workspace mode.
            ModuleRegistry.unregisterClient(mSdControllerClient);
        }
    }

    /**
     * Helper method to add and configure a single profile item.
     * @param cardlist  The recycler view.
     * @param connection The connection to be added.
     */
    private void addDisconnectedProfile(final PSCardList cardlist, final VpnProfile connection) {
        // A null connection counts as non-SDP here.
        boolean isSdpProfile = (connection != null && connection.isSDPProfile());
        final ConnectionBox box = new ConnectionBox(getActivity());
        Runnable disconnectButtonAction = null;
        if (isSdpProfile && mAndroidWrapper.isPztMonitoringEnabled()) {
            //PZT_MONITORING
            if(mActiveConnection == null) {
                // Wait a second, then auto connect the SDP profile.
                Runnable waitForCTimeThenAutoConnect = new Runnable() {
                    // Private lock used only for the one-second timed wait before the auto-connect
                    // check.
                    Object lock = new Object();
                    @Override
                    public void run() {
                        synchronized (lock)
                        {
                            try {
                                lock.wait(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // DO_AUTO_LAUNCH is skipped if one is already queued, so repeated refreshes do
                        // not stack auto-connects. The total wait is about 1 s on the thread plus
                        // a 1 s delayed send.
                        if (getApplicationReference().isConnectionFragmentResumed() && !(mHandler.hasMessages(DO_AUTO_LAUNCH))) {
                            // The SDP profile becomes mVpnProfile and the application's active
                            // profile name, which getConnectionButtonText later compares against.
                            mVpnProfile = getSDPProfile();
                            if (mVpnProfile != null) {
                                JunosApplication.getApplication().setActiveProfileName(mVpnProfile.getName());
                                Log.d("sending message for auto connect from connectionsFragment. " + mVpnProfile.getName());
                                // The message carries whatever mDisconnectButtonAction holds when
                                // this line runs, after the wait, not when the thread was started.
                                Message message = mHandler.obtainMessage(DO_AUTO_LAUNCH, ConnectionsFragment.this.mDisconnectButtonAction);
                                mHandler.sendMessageDelayed(message, 1000);
                            }
                        }
                    }
                };
                new Thread(waitForCTimeThenAutoConnect).start();
            }

            if (mActiveConnection != null) {

                // When the monitoring card is added, the regular card is skipped, but the SDP
                // connect action is still stored for auto-launch.
                if (addPZTMonitoringProfile(cardlist)) {
                    mDisconnectButtonAction = getDisconnectButtonAction(connection);
                    return;
                }
            }

        }

        // Profiles flagged by isKNOXProfile and profiles with the OnDemand trigger get a card with
        // no connect action.
        if (!mVpnManager.isKNOXProfile(connection) && connection.getTrigger() != VpnProfile.Trigger.OnDemand) {
            disconnectButtonAction = getDisconnectButtonAction(connection);
            if (isSdpProfile) {
                // Only SDP cards update the shared field, so a later auto-launch uses the SDP
                // profile's action.
                mDisconnectButtonAction = disconnectButtonAction;
            }
        }
        int buttonText = isSdpProfile ? R.string.button_zta : R.string.button_connect;
        box.setIsHomeScreen(false)
            .setAsDefaultConnection(isConnectionDefault(connection))
            .setProfile(connection, false, disconnectButtonAction, null,
                new Runnable() {
                    @Override
                    public void run() {
                        editConnection(connection);
                    }
                },
                null,
                null,
                buttonText,
                null,
                0);
        cardlist.addCard(box);
        // The swipe options depend on whether this profile is the default; see makeDraggable.
        makeDraggable(connection, box, box.isDefault());
    }

    /**
     * Set up the "Disconnect" button action.
     * @param connection The profile.
     * @return Connect/ Disconnect button Runnable action.
     */
    private Runnable getDisconnectButtonAction(final VpnProfile connection) {
        return new Runnable() {
            @Override
            public void run() {

                if (!mAndroidWrapper.isNetworkConnected() && getActivity() instanceof Activity) {
                    if (!PSUiUtils.isDialogShowing())
                        PSUiUtils.noNetworkDialog(getActivity());
                    return;
                }

                // Looper.prepare throws when the thread already has a Looper, hence the check
                // before preparing one.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                Log.d("mActiveConnection = " + mActiveConnection);
                final VpnProfile onDemandProfile = mVpnManager.getOnDemandProfile();

                if (mActiveConnection == null && onDemandProfile == null) {
                    if (connection.isSDPProfile() && TextUtils.isEmpty(connection.getCertAlias())) {
                        tieSDPCertAndConnect(connection);
                    } else if (JunosApplication.getApplication().
                            getVpnConn().getStateInt() == VpnService.NCUI_STATUS_DISCONNECTED) {
                        connectNonSdpVpnProfile(connection);
                    }
                } else {
                    if (mInfoDialog != null) {
                        mInfoDialog.cancel();
                    }

                    // For an active SDP version-3 session, monitoring is re-enabled after the
                    // tunnel ends, because onSessionEnded sees mIsEnablePztMonitoring and then
                    // connects mNextConnection.
                    if (mActiveConnection.isSDPProfile()
                            && mAndroidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3) {
                        Log.d("enabling pzt monitoring mode and disconnecting pzt tunnel mode.");
                        mIsEnablePztMonitoring = true;
                        disconnectPztTunnel();
                        mNextConnection = connection;
                    }
                    //PZT_MONITORING
                    else if(!TextUtils.isEmpty(PZTPolicyManager.getPolicy()) && mActiveConnection.isMdmProfile()
                        && mAndroidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3) {
                        // No disconnect happens on this path; monitoring is switched on and the
                        // list is rebuilt.
                        mAndroidWrapper.setPztMonitoringEnabled(true);
                        //Make sure controller is running.
                        if (JunosApplication.getApplication().getVpnConn().isVpnServiceConnected()) {
                            //Let VPN controller know that pzt Monitoring is now enabled.
                            JunosApplication.getApplication().enablePZTMonitoring(true);
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshViews();
                            }
                        });
                    }
                    else {
                        // The prompt is formatted with the target profile's name first and the
                        // active profile's name second.
                        String disconnectMsg = String.format(getString(R.string.disconnect_prompt), connection.getName(),
                                mActiveConnection.getName());
                        AlertDialog.Builder builder = new PSDialogBuilder(getActivity());
                        builder.setCancelable(true).setTitle("").setMessage(disconnectMsg)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        boolean isOnDemandPending;
                                        // With no active profile, the null check makes this false.
                                        boolean isOnDemandConnected = mActiveConnection != null ? mActiveConnection.isOnDemandProfile() : false;
                                        if (mActiveConnection == null && onDemandProfile != null) {
                                            isOnDemandPending = true;
                                        } else {
                                            isOnDemandPending = false;
                                        }
                                        //If OnDemand connection is active or onDemand is pending disconnect "classic onDemand".
                                        if (isOnDemandConnected || isOnDemandPending) {
                                            mAndroidWrapper.setClassicOnDemandEnabled(false);
                                            OnDemandPresenter.getInstance(getContext()).stopOnDemandVpn();
                                        } else {
                                            // Leaving an always-on session for an SDP profile
                                            // first makes the SDP profile the default.
                                            if (mActiveConnection.getTrigger() == VpnProfile.Trigger.AlwaysOn
                                                    && connection.isSDPProfile()) {
                                                mVpnManager.makeDefaultConnection(connection);
                                            }
                                            disconnectActiveSession();
                                        }
                                        // Set on both branches, so onSessionEnded connects the
                                        // chosen profile once the current session ends.
                                        mNextConnection = connection;
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        mInfoDialog = builder.create();
                        mInfoDialog.show();
                    }
                }
            }
        };
    }

    /**
     * A non-empty alias connects mSelectedConnection; the alias itself is not stored here. A null
     * or empty alias shows the "alias is required" snackbar instead.
     */
    private void onAliasSelected(String alias) {

        if (!TextUtils.isEmpty(alias)) {
            mVpnManager.connect(mSelectedConnection);
        } else {
            PSSnackBar.show(getActivity(), getString(R.string.cert_alias_is_required), PSSnackBar.LENGTH_LONG);
        }
    }

    private void connectNonSdpVpnProfile(final VpnProfile profile) {

        // Only a profile with an alias and no certificate path takes the certificate route. A
        // profile with a path set, or with both empty, connects directly.
        if (TextUtils.isEmpty(profile.getCertPath())
                && !TextUtils.isEmpty(profile.getCertAlias())) {
            // Profile has only an alias name, connect with the alias.
            connectCertProtectedProfile(profile);
        } else {
            // Connect any non cert protected profile.
            connectNonCertProtectedProfile(profile);
        }
    }


    private void connectCertProtectedProfile(final VpnProfile profile) {

        // Stored first, because onAliasSelected, whether reached from the thread or from
        // onActivityResult, connects this field.
        mSelectedConnection = profile;

        // The certificate lookup runs on a new thread. Any exception is logged and treated as
        // having no certificate, which opens the keystore picker.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientCertificate clientCertificate = null;
                try {
                    clientCertificate = CertUtil.getCertificate(profile);
                } catch (Exception ex) {
                    logger.debug("exception to get certificate ex: " + ex);
                }

                if (clientCertificate == null) {
                    chooseCertFromKeystore(profile.getCertAlias());
                } else {
                    onAliasSelected(profile.getCertAlias());
                }
            }
        }).start();
    }

    private void connectNonCertProtectedProfile(final VpnProfile profile) {
        mVpnManager.connect(profile);
    }

    private void chooseCertFromKeystore(String alias) {

        // Passes the profile's alias, a title and a message that names the app as string extras.
        final Intent keyStoreIntent = new Intent(getActivity(), KeyStorePopupActivity.class);
        keyStoreIntent.putExtra("profileCertificateAlias", alias);
        keyStoreIntent.putExtra("title",
                getResources().getString(R.string.cert_alias_AIDL_title));
        keyStoreIntent.putExtra("message", getResources().getString(
                R.string.cert_alias_AIDL_message, getResources().getString(R.string.app_name)));
        // The request code must match the check in onActivityResult.
        startActivityForResult(keyStoreIntent, SignInActivity.KEYSTORE_ACCESS_REQUEST_CODE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the keystore request is handled. On success the "aliasSelected" extra goes to
        // onAliasSelected, where null or empty also ends in the snackbar; any other result shows
        // the snackbar directly.
        if (requestCode == SignInActivity.KEYSTORE_ACCESS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String alias = data.getStringExtra("aliasSelected");
                Log.d("onActivityResult alias=" + alias);
                onAliasSelected(alias);
            } else {
                PSSnackBar.show(getActivity(), getString(R.string.cert_alias_is_required), PSSnackBar.LENGTH_LONG);
            }
        }
    }

    /**
     * Opens the KeyChain alias picker with no key-type, issuer, host or preselected-alias filter
     * and port -1. A chosen alias is tied to the SDP profile through the controller and then
     * connected; a cancelled or empty choice shows the snackbar.
     */
    private void tieSDPCertAndConnect(final VpnProfile connection) {
        logger.debug("Found SDP profile without cert");
        KeyChain.choosePrivateKeyAlias(
                getActivity(),
                new KeyChainAliasCallback() {
                    @Override
                    public void alias(@Nullable String s) {
                        if (!TextUtils.isEmpty(s)) {
                            ISDPController SDPController = net.obralix.infra.ModuleRegistry.getProxy(this,
                                    ISDPController.class, null);
                            SDPController.tieCertWithSDPProfile(s, connection);
                            mVpnManager.connect(connection);
                        } else {
                            PSSnackBar.show(getActivity(), getString(R.string.cert_alias_is_required), PSSnackBar.LENGTH_LONG);
                        }
                    }
                },
                null,
                null,
                null,
                -1,
                null);
    }

    /**
     * A null connection is never the default. Otherwise the profile is the default only when its
     * database id equals the manager's default profile id.
     */
    private boolean isConnectionDefault(VpnProfile connection) {
        if (connection == null) {
            return false;
        }
        long defaultId = mVpnManager.getDefaultProfileId();
        if (defaultId == connection.getDatabaseId())
            return true;
        else
            return false;

    }

    /**
     * Opens the editor with "editConnectionId" set; the add button opens the same activity without
     * the extra.
     */
    private void editConnection(VpnProfile connection) {
        final Intent i = new Intent(getActivity(),
                ActivityEditConnection.class);
        i.putExtra("editConnectionId",
                connection.getDatabaseId());
        startActivity(i);

    }


    /**
     * Builds the active card from mVpnProfile and mActiveConnection, both chosen in initCardList.
     * Its disconnect action ends the session and, when an SDP session is left while an on-demand
     * profile exists, queues that profile in mNextConnection. SDP version-3 sessions also get a
     * Home action. After placing the card it records the card's position, marks PZT as connected
     * for SDP sessions, and shows the expired message when signed in to an SDP profile with no
     * session of connection type 3.
     */
    private void addConnectedProfile(final PSCardList cardlist) {
        // Add the active profile
        Runnable disconnectButtonAction = null;
        Runnable homeButtonAction = null;

        if (!mVpnManager.isKNOXProfile(mActiveConnection) && mActiveConnection.getTrigger() != VpnProfile.Trigger.OnDemand) {
            disconnectButtonAction = new Runnable() {
                @Override
                public void run() {
                    if(mActiveConnection.isSDPProfile() && mVpnManager.getOnDemandProfile() != null) {
                        mNextConnection = mVpnManager.getOnDemandProfile();
                    }
                    disconnectActiveSession();
                }
            };

            // The Home action is built only inside the disconnect branch, so excluded and
            // OnDemand-trigger profiles never get one.
            if (mVpnProfile.isSDPProfile()
                    && mAndroidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3) {
                homeButtonAction = new Runnable() {
                    @Override
                    public void run() {
                        handleActiveSessionHomeAction();
                    }
                };
            }
        }
        // While the VPN is still establishing, a spinner is shown for up to 17 one-second waits.
        if (isVodPztEnabled(mVpnProfile)
                && mAndroidWrapper.getVpnState() == JunosApplication.SDP_VPN_STATE_ESTABLISHING) {
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                Log.d("start showing progress bar ");
                mProgressDialog.show();
            }
            Runnable waitForUpdateTime = new Runnable() {
                Object lock = new Object();
                @Override
                public void run() {
                    // Example: if the state leaves ESTABLISHING during the third wait, the loop
                    // dismisses the dialog after about 3 s.
                    for (int i = 17; i > 0; i--) {
                        synchronized (lock)
                        {
                            try {
                                lock.wait(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if ((getApplicationReference().isConnectionFragmentResumed()) && mAndroidWrapper.getVpnState() == JunosApplication.SDP_VPN_STATE_ESTABLISHING) {
                            continue;
                        } else {
                            mProgressDialog.dismiss();
                            break;
                        }
                    }
                    // This covers the case where all 17 waits pass without a break.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Log.d("stop showing progress bar ");
                }
            };
            new Thread(waitForUpdateTime).start();
        }
        mActiveConnectionCard = new ConnectionBox(getActivity());
        mActiveConnectionCard.setIsHomeScreen(false)
            .setAsDefaultConnection(isConnectionDefault(mActiveConnection))
            .setProfile
            (mVpnProfile,
                true,
                disconnectButtonAction,
                new Runnable() {
                    @Override
                    public void run() {
                        boolean isOnDemandConnected = mActiveConnection != null ? mActiveConnection.isOnDemandProfile() : false;
                        // If this is OnDemand connection and it is not in connected state then
                        // don't go into Report activity.
                        if (isOnDemandConnected) {
                            SslVpnStats sslVpnStats = JunosApplication.getApplication().getVpnStats();
                            if (sslVpnStats != null) {
                                // The state text is compared with the localized "vpnconnected"
                                // string, so the on-demand card opens VPN home only once it is
                                // connected.
                                if (sslVpnStats.State != null && sslVpnStats.State.contentEquals(
                                        ConnectionsFragment.this.getString(R.string.vpnconnected))) {
                                    PSPage.switchTo(ConnectionsFragment.this.getActivity(), PSActivity.VPN_HOME);
                                }
                            }
                        } else {
                            // If not OnDemand then proceed.
                            PSPage.switchTo(getActivity(), PSActivity.VPN_HOME);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (AnalyticsManager.getInstance() != null) {
                            AnalyticsManager.getInstance().sendEvent("VPN", "Session",
                                    getActivity().getString(R.string.connection_details), 1L);
                        }
                        editConnection(mActiveConnection);
                    }
                },
                null,
                null,
                getConnectionButtonText(mVpnManager, mVpnProfile.getName()),
                homeButtonAction,
                R.string.home);
        // Replays the last stored timer text through the base class's onUpdateTime while the card
        // is being rebuilt.
        super.onUpdateTime(mSessionTimerText);
        // The card is placed under the key "active", and its position is read only after
        // placement.
        cardlist.setCard("active", mActiveConnectionCard);
        mActiveConnectionPosition = mActiveConnectionCard.getPosition();
        // Only a false flag is changed, so the wrapper is set once per SDP card build.
        if (mActiveConnection.isSDPProfile()
                && mAndroidWrapper.isPztConnected() == false) {
            mAndroidWrapper.setPztConnected(true);
        }
        if (mVpnManager.isSignedIn() && mVpnProfile.isSDPProfile()
                && JunosApplication.getApplication().getSessionForConnectionType((byte) 3) == null) {
            //SDP Session must have expired.
            mActiveConnectionCard.onTimerExpired(getString(R.string.message_session_expired), ContextCompat.getColor(getActivity(), R.color.ruby_status_green_dark));
        }


    }

    /**
     * Adds PZT monitoring profile.
     * @param cardlist  The recycler view.
     * @return true if the card was added, false if no PZT profile was found.
     */
    private boolean addPZTMonitoringProfile(final PSCardList cardlist) {
        final VpnProfile profile = getSDPProfile();
        if (profile == null) {
            Log.e("cant add PZT monitoring profile because no PZT profile found.");
            return false;
        }
        //Let ConManager know that we are monitoring pzt
        JunosApplication.getApplication().enablePZTMonitoring(true);
        Runnable stopPztMonitoring = new Runnable() {
            @Override
            public void run() {

                VpnProfile activeSession = mVpnManager.getActiveSession();
                // Allow pzt disconnect only when another, non-OnDemand session is active.
                if (activeSession == null || activeSession.isOnDemandProfile()) {
                    showZTADisconnectAlert(getContext(), false);
                } else {
                    // Disable pzt monitoring when the user deliberately disconnects the SDP session.
                    mAndroidWrapper.setPztMonitoringEnabled(false);
                    //Make sure controller is running.
                    if (JunosApplication.getApplication().getVpnConn().isVpnServiceConnected()) {
                        //Let VPN controller know that pzt Monitoring is now disabled.
                        JunosApplication.getApplication().enablePZTMonitoring(false);
                    }
                    // true keeps the default-connection prompt from appearing on this rebuild.
                    refreshViews(mRoot, true);
                }
            }
        };

        final ConnectionBox box = new ConnectionBox(getActivity());
        box.setIsHomeScreen(false)
                .setAsDefaultConnection(isConnectionDefault(profile))
                .setProfile(profile, true, stopPztMonitoring, null,
                        new Runnable() {
                            @Override
                            public void run() {
                                editConnection(profile);
                            }
                        },
                        null,
                        null,
                        R.string.button_disconnect,
                        null,
                        0);

        cardlist.addCard(box);
        makeDraggable(profile, box, box.isDefault());
        return true;

    }

    /*
    Add the check marks for
    connection which is currently the default. Make this connection draggable, so that it can be
    deleted,made default.
     */
    private void makeDraggable(final VpnProfile connection, PSCard card, boolean isDefault) {
        View.OnClickListener onDragListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.getId() == R.id.make_default_btn) {
                    mVpnManager.makeDefaultConnection(connection);
                    refreshViews(mRoot, false);
                } else if (view.getId() == R.id.delete_btn) {
                    AlertDialog.Builder builder = new PSDialogBuilder(getActivity());
                    // The confirmation text changes when the profile being deleted is the current
                    // default.
                    int description = (mVpnManager
                            .getDefaultProfileId() == connection
                            .getDatabaseId() ? R.string.confirm_delete_default
                            : R.string.confirm_delete);

                    builder.setCancelable(true).setTitle(R.string.confirm_delete_title).setMessage(description)
                            .setPositiveButton(R.string.button_delete, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    if (mVpnManager.getActiveSession() != null
                                            && mVpnManager.getActiveSession().getDatabaseId() == connection.getDatabaseId()) {

                                        boolean haveUserSignedIn = JunosApplication.getApplication().getConnectionStatusManager().isSignedIn();
                                        if (haveUserSignedIn) {
                                            Log.d("user has already signed in.");
                                        }

                                        boolean iSServiceDisconnected = false;
                                        if (JunosApplication.getApplication().getVpnConn().isVpnServiceConnected()) {
                                            int vpnState = JunosApplication.getApplication().getVpnConn().getStateInt();
                                            Log.d("service is connected. vpnState = " + vpnState);
                                            // The flag is true only when the service is bound and
                                            // reports state 1 or 3.
                                            if (vpnState == 1 || vpnState == 3) {
                                                iSServiceDisconnected = true;
                                            }
                                        }
                                        if (!haveUserSignedIn && !iSServiceDisconnected) {
                                            //delete connection.
                                            mVpnManager.deleteConnection(connection);
                                            refreshViews(mRoot, true);
                                            return;
                                        } else {
                                            Log.d("Disconnect active signed in session.");
                                            // The disconnect is only requested; the code falls
                                            // through and deletes the profile without waiting for
                                            // the session to end.
                                            disconnectActiveSession();
                                        }
                                    }
                                    //delete connection.
                                    mVpnManager.deleteConnection(connection);
                                    refreshViews(mRoot, true);
                                }
                            }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    mInfoDialog = builder.create();
                    mInfoDialog.show();
                }
            }
        };

        // Make the card draggable to the left.
        if (connection.isMdmPolicy() || connection.isThirdParty()) {
            if (!isDefault)
                card.setDraggable(R.layout.make_default_layout, onDragListener);
        } else
            card.setDraggable(isDefault ? R.layout.delete_layout
                    : R.layout.make_default_delete_layout, onDragListener);
    }



    /**
     * Returns Connect only when the user is not signed in and the application's active profile
     * name is null or differs from profileName; in every other case it returns Disconnect.
     * Example: not signed in, active name "Work", profile "Work" gives Disconnect; profile "Home"
     * gives Connect; when signed in, any name gives Disconnect.
     */
    public static int getConnectionButtonText(IVpnProfileManager CurrentVpnMngr, String profileName) {
        String activeProfileName = JunosApplication.getApplication().getActiveProfileName();
        int buttonText;
        if (CurrentVpnMngr.isSignedIn() == false &&
                (activeProfileName == null || activeProfileName.equals(profileName) == false)) {
            buttonText = R.string.button_connect;
        } else {
            buttonText = R.string.button_disconnect;
        }
        return buttonText;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds with the prompt allowed, so the default-connection prompt can reappear after a
        // rotation.
        if (mRoot != null) {
            refreshViews(mRoot, false);
        }
    }

    @Override
    public void onFingerprintAuthenticated(VpnProfile profileToConnect) {
        logger.debug("Fingerprint authentication successful, start VPN");
        // Any open alert is closed before connecting.
        cancelAlertDialog();
        if (profileToConnect != null) {
            mVpnManager.connect(profileToConnect);
        } else {
            // A null profile falls back to the manager's default profile.
            mVpnManager.connect(mVpnManager.getDefaultProfile());
        }
    }

    @Override
    public void onFingerprintAuthenticationFailed(String msg) {
        // The previous alert is closed first, so only the failure message stays on screen.
        cancelAlertDialog();
        showAlertDialog(getString(R.string.fingerprint_auth_failed_title),
                msg);
    }


}
