/*
 * Builds the home screen of the VPN client as a list of cards: an add-connection card when no
 * profiles exist, a card for the default profile while not signed in, or a card for the active
 * session while signed in, plus a compliance card in some device modes. onCreateView classifies
 * the stored profiles, registers policy and SDP controller clients that call refreshViews when
 * their state changes, and onDestroyView unregisters them and drops pending handler messages.
 * refreshViews rebuilds the cards on the UI thread and may post a DO_AUTO_LAUNCH message to
 * mHandler carrying the connect runnable kept in mDisconnectButtonAction. mVpnProfile, mState and
 * the application-wide resumed flag are shared between the card actions, the background threads
 * and the callbacks. Connecting picks between a direct connect, the system key chooser and a
 * keystore popup activity, depending on the profile's certificate fields.
 */
package net.obralix.pws.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.EmailActivity;
import net.jalnero.junos.pulse.android.ui.KeyStorePopupActivity;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.ClientCertificate;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnAuthUserChoice;
import net.obralix.analytics.AnalyticsManager;
import net.obralix.infra.PSUtils;
import net.obralix.modules.policy.IManagedClientPolicy;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.sdp.ISDPController;
import net.obralix.modules.system.FingerprintHandler;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.modules.workspace.OnDemandPresenter;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.LinkLine;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Home screen fragment; it implements FingerprintHandler.FingerprintAuth so the fingerprint helper
 * created in onCreateView can start the connection after a successful scan or show an alert on
 * failure.
 */
public class HomeFragment extends ConnectionsHandlerFragment implements FingerprintHandler.FingerprintAuth{
    // Profile types combinations
    private static final int PC_CLASSIC_NONE = 0;
    /**
     * onCreateView writes one of these into mProfileCombination, chosen from which kinds of stored
     * profiles it found: SDP profiles, profiles where isOnDemandProfile is true, and the remaining
     * ones.
     */
    private static final int PC_PZT_CLASSIC = 1;
    private static final int PC_PZT_CLASSIC_OD = 2;
    private static final int PC_PZT = 3;
    private static final int PC_CLASSIC = 4;
    private static final int PC_CLASSIC_OD = 5;

    Logger logger = PSUtils.getClassLogger();
    // constants used for state machine
    private static final int CONNECT = 0;
    /**
     * The code shown here writes only IDLE (the start value), CONNECTING and SWITCHTOVOD into
     * mState, and reads it only to log it from the connect action.
     */
    private static final int CONNECTING = 1;
    private static final int RESET = 2;
    private static final int DISCONNECT = 3;
    private static final int DISCONNECTING = 4;
    private static final int DISCONNECTED = 5;
    private static final int RESETTING = 6;
    private static final int MONITORING = 7;
    private static final int CONNECTEDPZTMONITORING = 8;
    private static final int CLASSICODMONITORING = 9;
    private static final int CLASSICAOMONITORING = 10;
    private static final int MAX_STATE = 11;
    /**
     * These event values reuse the numbers 0 to 4 that the state list above also uses, so an int
     * stored in mState does not by itself show which list it came from.
     */
    private static final int CANCEL = 1;
    private static final int CANCELING = 2;
    private static final int CONNECTED = 3;
    private static final int SWITCHTOVOD = 4;
    private static final int IDLE = 0;
    private static final int MAX_EVENT = 5;
    /**
     * Set to CONNECTING by each connect path in this class and to SWITCHTOVOD by the disconnect
     * action, just before the VPN manager is called.
     */
    private int mState = IDLE;

    /**
     * Set once per onCreateView. It stays PC_CLASSIC_NONE when none of the classification branches
     * match, for example when there are no profiles.
     */
    private int mProfileCombination = PC_CLASSIC_NONE;
    /**
     * Stays null unless mAndroidWrapper reports fingerprint hardware as available when the view is
     * created.
     */
    private FingerprintHandler mFingerprintHandlerHelper;

    /**
     * Overrides the timer callback. It refreshes mVpnProfile from the active session on each call,
     * then shows the establishing spinner only when the user is signed in, the manager is
     * reconnecting, the wrapper state is SDP_VPN_STATE_ESTABLISHING and the active profile is an
     * SDP profile. A repeat call while the spinner is up does nothing, because
     * showVpnEstablishingSpinner checks isShowing.
     */
    @Override
    public void onUpdateTime(final String timeStr) {
        super.onUpdateTime(timeStr);
        // This overwrites the shared mVpnProfile, which the card actions read when they run, so
        // they act on whatever profile was assigned last.
        mVpnProfile = mVpnManager.getActiveSession();

        if(mVpnManager.isSignedIn() && mVpnProfile != null && mVpnManager.isReconnecting() == true) {
            Log.d("HomeFragment, mAndroidWrapper.getVpnState() = " + mAndroidWrapper.getVpnState());

            if(mAndroidWrapper.getVpnState() == JunosApplication.SDP_VPN_STATE_ESTABLISHING && mVpnProfile.isSDPProfile()){
               showVpnEstablishingSpinner(SDP_VPN_STATE_TIMEOUT);
            }
        }
    }

    /**
     * Assigned only when the device is a managed profile or device owner. The managed-client
     * branch leaves it null.
     */
    private IPolicy mPolicy;
    /**
     * Non-null only in MANAGED_CLIENT mode on a device that is neither a managed profile nor a
     * device owner. onDestroyView passes it to unregisterClient even when it is null.
     */
    private IManagedClientPolicy.Client mManagedClientPolicyClient;
    private IPolicy.PolicyListenerAdapter mPolicyClient;
    private IAndroidWrapper mAndroidWrapper;
    /**
     * Latest compliance report from the policy client. It is null until the first
     * onComplianceStatus call, and addCompliance skips the card while it is null.
     */
    private IWorkspaceRestProtocol.ComplianceInfoMsg mComplianceMsg;
    /**
     * Created lazily in addConnectedProfile with the looper of the thread that runs it, which is
     * the UI thread through refreshViews. It is cleared of all messages in onDestroyView.
     */
    private Handler mUiHandler;
    /**
     * Created in each onCreateView as a non-cancelable "please wait" dialog. It is shown and
     * dismissed only by showVpnEstablishingSpinner.
     */
    private ProgressDialog mProgressDialog;

    /**
     * True only in MANAGED_CLIENT or PWS application mode. It gates SDP controller registration
     * and the server un-enroll dialog.
     */
    private boolean isWorkSpaceEnabled() {
        ICheckProvisioningMode.ApplicationMode mode = DpcApplication.getAppMode();
        return mode == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT ||
                mode == ICheckProvisioningMode.ApplicationMode.PWS;
    }

    /**
     * Obtained only when isWorkSpaceEnabled is true at view creation, otherwise null. The SDP
     * certificate path in the connect action calls it without a null check.
     */
    private ISDPController mSDPController;

    /**
     * Registered with the SDP controller in onCreateView and unregistered in onDestroyView. Its
     * callbacks either refresh the cards or show a dialog.
     */
    private ISDPController.Client mSdControllerClient = new ISDPController.Client() {
        @Override
        public void onSDPEnrolled(){
            // Clears the unenrolling flag stored under the current mVpnProfile name, so
            // mVpnProfile must be set when enrollment completes.
            mAndroidWrapper.setSdpProfileUnenrolling(mVpnProfile.getName(), false);
            refreshViews();
        }

        @Override
        public void  onSDPUnEnrolled(@Nullable ISDPController.SDPUnEnrollMsg msg){
            // A server-initiated un-enroll shows a blocking certificate-revoked dialog only while
            // the fragment is attached and in a workspace mode. Any other message, or a detached
            // fragment, just rebuilds the cards.
            if(isAdded() && msg == ISDPController.SDPUnEnrollMsg.MSG_SERVER_UN_ENROLL && isWorkSpaceEnabled()){
                setHaltAutoLaunch(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.cert_revoked_title)
                        .setMessage(R.string.cert_revoked_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // With no network, tapping OK only closes the dialog, and no
                                // un-enroll request is sent.
                                if( mAndroidWrapper.isNetworkConnected()) {
                                    IManagedClientPolicy managedClientPolicy =
                                            net.obralix.infra.ModuleRegistry.getProxy(this, IManagedClientPolicy.class, null);
                                    managedClientPolicy.unEnroll(true, new WeakReference<>(getActivity()));
                                }
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else
                refreshViews();
        }
        // The upload and signed-URL callbacks do nothing on this screen.
        @Override
        public void onReceivedUploadStatus(boolean uploadStatusFlag, int requestId){}

        @Override
        public void onReceivedIsZipUpload(boolean isZipUpload, int requestId){}

        @Override
        public void onReceivedSignedUrl(@NotNull String signedUrl, int requestId){}

        @Override
        public void onSDPNotAllowed(@NotNull ISDPController.SDPNotAllowedReason reason, @Nullable String msg) {
            // Only a BAD_REQUEST refusal shows the warning, and only while the stored preference
            // allows it. The dialog's OK button clears that preference, so later refusals stay
            // silent.
            if(reason == ISDPController.SDPNotAllowedReason.BAD_REQUEST && isAdded() && mAndroidWrapper.getShowSdpEnrollLimitWarning()){
                showSDPEnrollmentWarningDialog(msg);
            }
        }
    };

    /**
     * Guards against stacking credential dialogs. It is set when the dialog is shown and cleared
     * in the dialog's dismiss listener.
     */
    private boolean mIsAuthSaveChoiceDialogShowing;

    private void showSDPEnrollmentWarningDialog(String message){
        // A null message becomes empty text. For example, "Limit reached" becomes "Limit reached "
        // followed by the contact_admin string.
        StringBuffer dialogMessage = new StringBuffer(message != null ? message : "");
        dialogMessage.append(" ");
        dialogMessage.append(getString(R.string.contact_admin));

        PSDialogBuilder dialogBuilder = new PSDialogBuilder(getContext());
        Dialog dialog = dialogBuilder.setMessage(dialogMessage)
                .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
                    mAndroidWrapper.setShowSdpEnrollLimitWarning(false);
                    dialogInterface.dismiss();
                }).create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Offers to save the credentials from the last sign-in. It is skipped when a dialog is already
     * up, when the user chose never to save, when the application holds no transient credential,
     * or when the stored credentials already match it. In that last case it returns early and
     * leaves the transient credential in place.
     */
    private void showSaveVpnAuthCredentialsDialog(VpnProfile profile) {
        VpnAuthUserChoice saveVPNAuthChoice = mAndroidWrapper.getVpnAuthUserChoice();

        if((!mIsAuthSaveChoiceDialogShowing) && (saveVPNAuthChoice != VpnAuthUserChoice.NEVER_SAVE)) {
            VpnAuthCredentials vpnAuthCredential = getApplicationReference().getTransientVpnAuthCredential();
            if (vpnAuthCredential != null) {
                if(mAndroidWrapper.hasMatchingVpnAuthCredentials(vpnAuthCredential)) {
                    return;
                }

                // Set before the dialog is built, so a second call within the 500 ms delay window
                // of another refresh does not open a second dialog.
                mIsAuthSaveChoiceDialogShowing = true;

                PSDialogBuilder dialogBuilder = new PSDialogBuilder(getContext());
                Dialog dialog = dialogBuilder.setTitle(R.string.title_save_credentials)
                        .setMessage(R.string.message_save_credentials)
                        .setPositiveButton(R.string.button_yes, (dialogInterface, i) -> {
                            // The SAVE choice is recorded only when storing the credentials
                            // succeeds. The temporary credential preference is cleared in either
                            // case.
                            if (mAndroidWrapper.setVpnAuthCredentials(vpnAuthCredential)) {
                                mAndroidWrapper.setVpnAuthUserChoice(VpnAuthUserChoice.SAVE);
                            }

                            mAndroidWrapper.setPrefTempCredentials("");
                            dialogInterface.dismiss();
                        }).setNegativeButton(R.string.button_not_now, (dialog1, which) -> {
                            // "Not now" and "Never ask again" both delete any credentials saved
                            // for this profile URL and differ only in the recorded choice. A
                            // NEVER_SAVE choice stops this dialog from appearing again.
                            mAndroidWrapper.setVpnAuthUserChoice(VpnAuthUserChoice.CANCEL);
                            mAndroidWrapper.removeVpnAuthCredentials(profile.getUrl());
                            mAndroidWrapper.setPrefTempCredentials("");
                            dialog1.dismiss();
                        }).setNeutralButton(R.string.button_never_ask_again, (dialog1, which) -> {
                            mAndroidWrapper.setVpnAuthUserChoice(VpnAuthUserChoice.NEVER_SAVE);
                            mAndroidWrapper.removeVpnAuthCredentials(profile.getUrl());
                            mAndroidWrapper.setPrefTempCredentials("");
                            dialog1.dismiss();
                        }).create();

                // Neither the back key nor a tap outside closes the dialog, so one of the three
                // buttons must be chosen.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                // Each button calls dismiss, so this listener runs after every choice: it releases
                // the guard and drops the transient credential so it is not offered twice.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        mIsAuthSaveChoiceDialogShowing = false;
                        getApplicationReference().clearTransientVpnAuthCredential();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Sets up the fragment once per view: receivers, a placeholder card and the progress dialog,
     * then the profile classification, the policy client registration for the device mode, the
     * optional fingerprint helper and the SDP controller. The view itself comes from the
     * superclass.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        logger.debug("onCreateView");
        registerReceivers();
        // Placeholder only; initCardsView replaces mActiveConnectionCard with a card built for the
        // current profile state.
        mActiveConnectionCard = new ConnectionBox(getContext());
        mProgressDialog =  new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.please_wait);
        mProgressDialog.setCancelable(false);
        if (AnalyticsManager.getInstance() != null) {
            AnalyticsManager.getInstance().setScreenName(this, "Home");
        }
        // A new manager is built for each view, so its profile list reflects storage at creation
        // time.
        mVpnManager = new VpnProfileManager(getActivity());

        // isPC marks SDP profiles. isOD marks profiles where isOnDemandProfile is true. isAO marks
        // the rest, and an on-demand profile resets it to false.
        boolean isPC = false;
        boolean isAO = false;
        boolean isOD = false;

        // analysing profile combinations
        for (final VpnProfile profile : mVpnManager.getProfiles()) {
            // The on-demand check comes first, so a profile that is both on-demand and SDP counts
            // only toward isOD.
            if (profile.isOnDemandProfile()) {
                isAO = false;
                isOD = true;
                continue;
            }
            else if (profile.isSDPProfile()) {
                isPC = true;
                continue;
            }
            else {
                isAO = true;
            }
        }
        // Examples: one SDP profile plus one on-demand profile gives PC_PZT_CLASSIC_OD; a single
        // SDP profile gives PC_PZT; a single plain profile gives PC_CLASSIC; an empty list matches
        // nothing and keeps PC_CLASSIC_NONE.
        if (isPC && isOD) {
            this.mProfileCombination = PC_PZT_CLASSIC_OD;
        }
        else if (isPC && isAO) {
            this.mProfileCombination = PC_PZT_CLASSIC;
        }
        else if (isPC && !(isAO || isOD)) {
            this.mProfileCombination = PC_PZT;
        }
        else if (!(isPC || isAO) && isOD) {
            this.mProfileCombination = PC_CLASSIC_OD;
        }
        else if (!(isPC || isOD) && isAO) {
            this.mProfileCombination = PC_CLASSIC;
        }

        // Obtained outside the try block, because the code after the catch uses it regardless of
        // whether policy registration failed.
        mAndroidWrapper = net.obralix.infra.ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        try {
            // A device that is neither a managed profile nor a device owner registers a
            // managed-client listener, and only in MANAGED_CLIENT mode. Otherwise a policy
            // listener is registered so compliance reports reach addCompliance.
            if(!mAndroidWrapper.isManagedProfile() && !mAndroidWrapper.isDeviceOwner()) {
                if(DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT) {
                    mManagedClientPolicyClient = new IManagedClientPolicy.Client() {
                        @Override
                        public void onPolicyApplied() {
                            refreshViews();
                        }

                        @Override
                        public void onUnenroll() {
                            refreshViews();
                        }

                        @Override
                        public void onDpcError(IWorkspace.DpcErrorMsg msg) {

                        }

                        @Override
                        public void onPolicyReceived(@NotNull PolicyMsg msg) {

                        }

                        @Override
                        public void onError(@NotNull IWorkspaceRestProtocol.Client.ErrorMsg msg) {

                        }

                        @Override
                        public void onStateChanged(IWorkspace.DpcStateMsg msg) {

                        }
                    };
                    // The returned proxy is discarded. Passing the client is what registers it for
                    // the policy callbacks.
                    net.obralix.infra.ModuleRegistry.getProxy(this, IManagedClientPolicy.class, mManagedClientPolicyClient);
                }
            }
            else {
                mPolicyClient = new IPolicy.PolicyListenerAdapter() {
                    @Override
                    public void onComplianceStatus(IWorkspaceRestProtocol.ComplianceInfoMsg msg) {
                        mComplianceMsg = msg;
                        refreshViews();
                    }
                };
                mPolicy = net.obralix.infra.ModuleRegistry.getProxy(this, IPolicy.class, mPolicyClient);
            }
        }
        catch (IllegalStateException | IllegalArgumentException ex){
            // A registration failure is logged and reported to Crashlytics, and view creation
            // continues without that listener.
            logger.error(ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        if(mAndroidWrapper.isFingerprintAvailable()){
            mFingerprintHandlerHelper = new FingerprintHandler(getContext(), this);
        }
        if(isWorkSpaceEnabled()){
            mSDPController = net.obralix.infra.ModuleRegistry.getProxy(this, ISDPController.class, mSdControllerClient);
            // The enrollment check is requested only with a network connection. Its result arrives
            // asynchronously through mSdControllerClient.
            if(mAndroidWrapper.isNetworkConnected()) {
                mSDPController.checkSDPEnrollStatus();
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Removes pending work on both handlers so a delayed credential dialog or a DO_AUTO_LAUNCH
     * message cannot run against a destroyed view. It then unregisters every listener registered
     * in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mUiHandler != null)
            mUiHandler.removeCallbacksAndMessages(null);
        if(mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        // Either client may be null depending on the device mode; both are passed to
        // unregisterClient without a check.
        net.obralix.infra.ModuleRegistry.unregisterClient(mPolicyClient);
        net.obralix.infra.ModuleRegistry.unregisterClient(mManagedClientPolicyClient);
        if(mSDPController != null)
            net.obralix.infra.ModuleRegistry.unregisterClient(mSdControllerClient);
    }

    @Override
    protected Boolean isAllowedWhenBlocked() {return false;}

    /**
     * Rebuilds the cards and then decides whether to start an automatic connection, either through
     * the pending auto-launch flag or, for an SDP profile with monitoring enabled, through a
     * delayed background check.
     */
    @Override
    protected void refreshViews() {
        // Marks the home screen as resumed before anything else. The background auto-connect
        // thread and the spinner thread read this flag, and onPause clears it.
        getApplicationReference().setHomeFragmentResumed(true);
        final Activity ctx = getActivity();
        // Returns before both the card rebuild and the auto-launch logic when the fragment has no
        // live activity.
        if (ctx == null || ctx.isFinishing()) return;
        // Card building touches views, so it is posted to the UI thread and callbacks from other
        // threads can still call refreshViews.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initCardsView(getCardsList());
            }
        });

        // The DO_AUTO_LAUNCH message carries mDisconnectButtonAction as its payload. The hasMessages check stops a
        // second launch from being queued while one is pending, and the flag is cleared before
        // posting so the next refresh does not post it again.
        if(mAndroidWrapper.isPztAutoLaunch() && !mHandler.hasMessages(DO_AUTO_LAUNCH)) {
           Log.d("home fragment, triggering auto_launch");
           mAndroidWrapper.setPztAutoLaunch(false);
           Message msg = mHandler.obtainMessage(DO_AUTO_LAUNCH, mDisconnectButtonAction);
           // The one-second delay gives the cards just built time to appear before the connect
           // action runs.
           mHandler.sendMessageDelayed(msg, 1000L);
        }

        boolean isSignedInAndConnectionActive = getApplicationReference().getConnectionStatusManager().isSignedIn() &&
                getApplicationReference().getVpnConn().isVpnServiceConnected();

        VpnProfile pztProfile = getSDPProfile();

        // If the auto-launch branch above ran, it has already cleared the flag, so this branch can
        // also run. The hasMessages recheck in the thread then stops a second message from being
        // queued.
        if (!isSignedInAndConnectionActive && !mAndroidWrapper.isPztAutoLaunch() && pztProfile !=null && mAndroidWrapper.isPztMonitoringEnabled() ){

                //if OD and AO profiles don't exist, start a thread for auto-connect
                if (getOnDemandProfile() == null && getAlwaysOnProfile() == null){
                    // This runs on a plain thread that waits about one second before acting. It
                    // then checks the resumed flag and the pending DO_AUTO_LAUNCH message again, because
                    // onPause or the auto-launch branch may have changed them during the wait.
                    Runnable mAutoConnectBackgroundRunnable = new Runnable() {
                        // Used only for a timed one-second wait. Nothing shown here notifies it,
                        // so the wait ends by timeout unless the thread is interrupted.
                        Object lock1 = new Object();
                        @Override
                        public void run() {
                            synchronized (lock1) {
                                try {
                                    lock1.wait(1000);

                                } catch (InterruptedException e) {
                                    // An interrupt is only printed, and the resumed and
                                    // pending-message checks still run afterwards.
                                    e.printStackTrace();
                                }
                            }

                            if(getApplicationReference().isHomeFragmentResumed() && !mHandler.hasMessages(DO_AUTO_LAUNCH)) {
                                // The PZT profile is made the active one before DO_AUTO_LAUNCH is
                                // posted, so the queued connect action picks up that profile.
                                mVpnProfile = pztProfile;

                                // The application-wide active profile name is updated along with
                                // the field, so other components see the PZT profile as active.
                                JunosApplication.getApplication().setActiveProfileName(mVpnProfile.getName());

                                Log.d("sending message for auto connect from HomeFragment. " + mVpnProfile.getName());
                                Message msg = mHandler.obtainMessage(DO_AUTO_LAUNCH, mDisconnectButtonAction);
                                mHandler.sendMessageDelayed(msg, 1000L);
                            }
                        }
                    };
                    // A new thread starts on each refresh that meets these conditions; it does not
                    // keep running after its single check.
                    Thread thread = new Thread(mAutoConnectBackgroundRunnable);
                    thread.start();
                }
            }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag stops the pending auto-connect thread and any running spinner thread
        // at their next check.
        getApplicationReference().setHomeFragmentResumed(false);
    }

    /**
     * Chooses one main card: add-connection when no profiles exist, the default profile when not
     * both signed in and service-connected, or the active session otherwise. The compliance card
     * is added afterwards in managed-profile or device-owner mode.
     */
    @Override
    public void initCardsView(PSCardList cardList) {
        logger.debug("initCardsView");

        if (mVpnManager.getProfiles().isEmpty()) {
            mActiveConnectionCard = ConnectionBox.addAddConnectionCard(getActivity(), cardList);
        }
        else {
            boolean isSignedInAndConnectionActive = getApplicationReference().getConnectionStatusManager().isSignedIn() &&
                    getApplicationReference().getVpnConn().isVpnServiceConnected();

            if (!isSignedInAndConnectionActive) {
                addDisconnectedProfile(cardList);
            } else {
                logger.debug("signedIn and active session non-null");
                addConnectedProfile(cardList);
            }
        }
        if(mAndroidWrapper.isManagedProfile() || mAndroidWrapper.isDeviceOwner()) {
            addCompliance(cardList);
        }
    }

    /**
     * "ignore" as the action taken reads as compliant, and any other value, including null, reads
     * as noncompliant. The line links to the compliance page.
     */
    private void addCompliance(PSCardList cardList) {
        if(mComplianceMsg == null) return;
        boolean isIgnoreAction = "ignore".equals(mComplianceMsg.compliance_action_taken);
        SpannableString complianceStatus =
                ComplianceFragment.getComplianceString(getContext(), isIgnoreAction,
                getString(isIgnoreAction ? R.string.compliant : R.string.noncompliant));
        Runnable action = PSPage.getSwitchToRunnable(getActivity(), R.id.menu_compliance);
        LinkLine link = new LinkLine(getString(R.string.compliance_status_title), complianceStatus, action);
        link.setShowDivider(false);
        // Stored under the key "compli", the same key on every refresh.
        cardList.setCard("compli",
                new PSCard().setHeader(R.string.compliance_title).addLine(link));


    }
    /**
     * Holds the connect runnable built by addDisconnectedProfile, despite its name, and is null
     * when that profile gets no connect action. The DO_AUTO_LAUNCH messages carry this value.
     */
    private Runnable mDisconnectButtonAction;

    /**
     * Shows the default profile with a connect button and may start an on-demand VPN directly. It
     * reassigns mVpnProfile and mDisconnectButtonAction, which the auto-launch messages depend on.
     */
    @TargetApi(23)
    private void addDisconnectedProfile(final PSCardList cardList) {
        final Activity ctx = getActivity();
        if (ctx == null) return;

        // The default profile replaces whatever mVpnProfile held before, including a PZT profile
        // assigned by the auto-connect thread.
        mVpnProfile = mVpnManager.getDefaultProfile();
        Log.d("mVpnProfile = " + mVpnProfile);
        if(mVpnProfile !=null) {
            Log.d("mVpnProfile.getName() = " + mVpnProfile.getName());
        }

        // Only an SDP profile under SDP version 3 counts as workspace mode, and this only switches
        // the button label between button_zta and button_connect.
        boolean isWorkSpaceMode =
                (mAndroidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3 &&
                        mVpnProfile != null && mVpnProfile.isSDPProfile()) ? true : false;

        // With no default profile, no card is added and mDisconnectButtonAction keeps its previous
        // value.
        if (mVpnProfile == null){
            logger.debug("Default profile is null, returning.");
            return;
        }
        logger.debug("Adding disconnected default profile on home fragment");

        // The runnable reads mVpnProfile when tapped, not when built, so it edits whichever
        // profile the field holds at that moment.
        final Runnable editAction =  new Runnable() {
            @Override
            public void run() {
                ConnectionBox.editConnection(getActivity(), mVpnProfile);
            }
        };

        boolean isKnoxOrOD = false;

        // A default KNOX or OD profile gets no connect action
        if(mVpnManager.isKNOXProfile(mVpnProfile) || mVpnProfile.getTrigger() == VpnProfile.Trigger.OnDemand) {
            isKnoxOrOD = true;
        }

        // When run, it checks the network, reloads the default profile if the field was cleared,
        // and then takes one of two routes: the key chooser for an SDP profile without a
        // certificate alias, or connectNonSdpVpnProfile when the VPN service reports
        // NCUI_STATUS_DISCONNECTED.
        final Runnable disconnectAction = isKnoxOrOD ? null :  new Runnable() {
            @Override
            public void run() {
                Log.d("mState = " + mState);
                // Without a network it shows the no-network dialog once, skipping it if another
                // dialog is already up, and does not connect.
                if(!mAndroidWrapper.isNetworkConnected() && ctx instanceof Activity) {
                    if(!PSUiUtils.isDialogShowing())
                        PSUiUtils.noNetworkDialog(ctx);
                    return;
                }
                // A missing default profile shows a toast and is reported to Crashlytics as a
                // non-fatal error instead of connecting.
                if (mVpnProfile == null) {
                    mVpnProfile = mVpnManager.getDefaultProfile();
                    if (mVpnProfile == null) {
                        Toast.makeText(getActivity(), getString(R.string.vpn_profile_not_found_error), Toast.LENGTH_SHORT).show();
                        FirebaseCrashlytics.getInstance().recordException(new Throwable(getString(R.string.vpn_profile_not_found_error)));
                        return ;
                    }
                }
                    if (mVpnProfile.isSDPProfile() && TextUtils.isEmpty(mVpnProfile.getCertAlias())) {
                        logger.debug("Found SDP profile without cert");
                        // The null and -1 arguments leave key types, issuers, host, port and the
                        // preselected alias unset, so the system chooser lists every available
                        // key.
                        KeyChain.choosePrivateKeyAlias(getActivity(), new KeyChainAliasCallback() {
                            @Override
                            public void alias(@Nullable final String alias) {
                                // A chosen alias is bound to the SDP profile before connecting,
                                // and the connect uses the default profile from the manager. An
                                // empty or cancelled choice only shows a snackbar.
                                if (!TextUtils.isEmpty(alias)) {
                                    mState = CONNECTING;
                                    mSDPController.tieCertWithSDPProfile(alias, mVpnProfile);
                                    mVpnManager.connect(mVpnManager.getDefaultProfile());
                                } else {
                                    PSSnackBar.show(getActivity(), getString(R.string.cert_alias_is_required), PSSnackBar.LENGTH_LONG);
                                }
                            }
                        }, null, null, null, -1, null);
                    } else if (JunosApplication.getApplication().getVpnConn().getStateInt() == net.jalnero.junos.pulse.android.vpnservice.VpnService.NCUI_STATUS_DISCONNECTED) {
                        // For any other service state the tap does nothing, which keeps a second
                        // connect from starting while one is in progress.
                        connectNonSdpVpnProfile(mVpnProfile);
                    }
            }
        };
        // The connect action is kept in a field so that the DO_AUTO_LAUNCH message can carry it.
        mDisconnectButtonAction = disconnectAction;

        mActiveConnectionCard = new ConnectionBox(ctx);
        // The label comes from isWorkSpaceMode, computed before the null check on the profile.
        int btnMessage = isWorkSpaceMode ? R.string.button_zta :  R.string.button_connect;
        mActiveConnectionCard.setIsHomeScreen(true)
                .setProfile(mVpnProfile, false,
                        disconnectAction, null,
                        editAction, null, null, btnMessage, null, R.string.home);
        cardList.setCard("active", mActiveConnectionCard);

        // The on-demand VPN starts here only when it is not already connected, no workspace
        // upgrade is running, and VpnService.prepare returns null, which means the VPN permission
        // is already granted, so no consent screen would be needed.
        if(mVpnProfile.isOnDemandProfile() &&
                !mAndroidWrapper.isUpgradingToWorkspace() &&
                !OnDemandPresenter.getInstance(JunosApplication.getContext()).isOnDemandConnected() &&
                VpnService.prepare(getActivity()) == null) {
            OnDemandPresenter.getInstance(JunosApplication.getContext()).startOnDemandVpn();
        }
    }

    /**
     * A non-empty alias starts a connection to the default profile, and an empty one shows a
     * snackbar. It is called from onActivityResult and from the certificate lookup thread.
     */
    private void onAliasSelected(final String alias) {
        if (!TextUtils.isEmpty(alias)) {
            mState = CONNECTING;
            mVpnManager.connect(mVpnManager.getDefaultProfile());
        } else {
            PSSnackBar.show(getActivity(), getString(R.string.cert_alias_is_required), PSSnackBar.LENGTH_LONG);
        }
    }

    /**
     * A profile with a certificate path, or with no alias, connects directly. Only an alias with
     * an empty path goes through the certificate lookup. For example, path "" and alias "vpnkey"
     * takes the certificate route.
     */
    private void connectNonSdpVpnProfile(final VpnProfile profile) {
        if(!TextUtils.isEmpty(profile.getCertPath()) || TextUtils.isEmpty(profile.getCertAlias())) {
            connectNonCertProtectedProfile(profile);
        } else {
            connectCertProtectedProfile(profile);
        }
    }

    /**
     * The certificate lookup runs on a new thread. Any exception counts as no certificate, which
     * opens the keystore popup; a certificate that is found leads to onAliasSelected with the
     * stored alias.
     */
    private void connectCertProtectedProfile(final VpnProfile profile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientCertificate cert = null;
                try {
                    cert = CertUtil.getCertificate(profile);
                } catch (Exception ex){
                    logger.debug("exception to get certificate ex: " + ex);
                }
                if(cert == null){
                    chooseCertFromKeystore(profile.getCertAlias());
                } else {
                    onAliasSelected(profile.getCertAlias());
                }
            }
        }).start();
    }

    /**
     * Marks the state as connecting and connects the default profile returned by the manager.
     */
    private void connectNonCertProtectedProfile(final VpnProfile vpnProfile) {
        mState = CONNECTING;
        mVpnManager.connect(mVpnManager.getDefaultProfile());
    }

    /**
     * The popup receives the alias to look for plus a title and message. Its result comes back
     * through onActivityResult with the "aliasSelected" extra.
     */
    private void chooseCertFromKeystore(String certAlias){
        Intent keyStorePopup = new Intent(getActivity(), KeyStorePopupActivity.class);
        keyStorePopup.putExtra("profileCertificateAlias", certAlias);
        keyStorePopup.putExtra("title", getResources().getString(R.string.cert_alias_AIDL_title));
        keyStorePopup.putExtra("message", getResources().getString(R.string.cert_alias_AIDL_message, getResources().getString(R.string.app_name)));

        // The request code must match the case in onActivityResult.
        startActivityForResult(keyStorePopup, SignInActivity.KEYSTORE_ACCESS_REQUEST_CODE);
    }

    /**
     * Handles only the keystore request code. RESULT_OK passes the returned alias to
     * onAliasSelected, and any other result shows the alias-required snackbar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SignInActivity.KEYSTORE_ACCESS_REQUEST_CODE:
                if(resultCode == Activity.RESULT_OK){
                    String alias = data.getStringExtra("aliasSelected");
                    Log.d("onActivityResult alias=" + alias);
                    onAliasSelected(alias);
                } else {
                    PSSnackBar.show(getActivity(), getString(R.string.cert_alias_is_required), PSSnackBar.LENGTH_LONG);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Builds the card for the active session with disconnect, switch, edit, intranet, email and
     * home actions where they apply, updates USE_INTRANET and the PZT flags, and restarts the
     * session timer.
     */
    private void addConnectedProfile(final PSCardList cardList) {
        final Activity ctx = getActivity();
        if (ctx == null || ctx.isFinishing()) return;
        // The active session, not the default profile, fills mVpnProfile here; a null session adds
        // no card.
        mVpnProfile = mVpnManager.getActiveSession();

        if(mVpnProfile == null) {
            logger.debug("mVpnProfile is null. returning.");
            return;
        }

        // For an SDP version 3 session, the credential save dialog is posted half a second later,
        // and the spinner appears if the tunnel is still establishing.
        if (mVpnProfile.isSDPProfile() && mAndroidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3) {
            // A Handler created without a looper binds to the calling thread's looper. This runs
            // from the runOnUiThread task, so it posts to the UI thread.
            if(mUiHandler == null)
                mUiHandler = new Handler();
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSaveVpnAuthCredentialsDialog(mVpnProfile);
                }
            }, 500);
            if (mAndroidWrapper.getVpnState() == JunosApplication.SDP_VPN_STATE_ESTABLISHING){
                showVpnEstablishingSpinner(SDP_VPN_STATE_TIMEOUT);
            }
        }

        final Runnable editAction =  new Runnable() {
            @Override
            public void run() {
                ConnectionBox.editConnection(getActivity(), mVpnProfile);
            }
        };

        // Opens the VPN home page; it is given to the card as the switch action.
        final Runnable switchAction = new Runnable() {
            @Override
            public void run() {
                PSPage.switchTo(getActivity(), PSActivity.VPN_HOME);
            }
        };

        //Disabling intranet incase of SDP version3 profile.
        if (mVpnProfile.isSDPProfile() && mAndroidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3) {
            // USE_INTRANET is a static flag on the application class. It is written here for every
            // connected card and read right below to decide whether an intranet action exists.
            JunosApplication.USE_INTRANET = false;
            if (!mAndroidWrapper.isPztConnected())
                mAndroidWrapper.setPztConnected(true);
        } else {
            // PZT monitoring is enabled again only when its preference allows it, and only for
            // sessions that are not SDP version 3.
            if (mAndroidWrapper.isPztMonitoringEnabled())
                JunosApplication.getApplication().enablePZTMonitoring(true);
            JunosApplication.USE_INTRANET = true;
        }
        // When run, it acts only while signed in. A custom connection opens in the web page with
        // its URL, and otherwise the intranet fragment opens.
        final Runnable intranetAction = JunosApplication.USE_INTRANET
                && JunosApplication.getApplication().intranetAllowed() ? new Runnable() {
            @Override
            public void run() {
                if (JunosApplication.getApplication().getConnectionStatusManager().isSignedIn()) {
                    if (JunosApplication.getApplication().getCustomConnection() != null) {
                        PSPage.switchTo(ctx, PSActivity.WEB, "URL",
                                JunosApplication.getApplication().getCustomConnection().toString());
                    } else {
                        PSPage.switchTo(ctx, R.id.intranet_fragment);
                    }
                }
            }
        } : null;
        Session session = JunosApplication.getApplication().getSession();
        // The email action exists only when a session is present and its email URL is not empty.
        final Runnable emailAction = session != null
                && session.params().getEmailURL().length() != 0 ? new Runnable() {
            @Override
            public void run() {
                Intent email = new Intent(getActivity(), EmailActivity.class);
                startActivity(email);
            }
        } : null;
        final Runnable disconnectAction;
        final Runnable handleAction;
        // KNOX and OD profiles get no disconnect or home action.

        if (mVpnManager.isKNOXProfile(mVpnProfile) || mVpnProfile.getTrigger() == VpnProfile.Trigger.OnDemand) {
            disconnectAction = null;
            handleAction = null;
        }
        else {
            // mState becomes SWITCHTOVOD before the session is torn down.
            disconnectAction = new Runnable() {
                @Override
                public void run() {
                    // Disconnect and mState to SWITCHTOVOD
                    mState = SWITCHTOVOD;
                    disconnectActiveSession();
                }
            };

            // The home action exists only for SDP version 3 sessions, and the card receives it
            // only while signed in.
            if (mVpnProfile.isSDPProfile() && mAndroidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3) {
                handleAction = new Runnable() {
                    @Override
                    public void run() {
                        handleActiveSessionHomeAction();
                    }
                };
            } else {
                handleAction = null;
            }
        }

        mActiveConnectionCard = new ConnectionBox(getContext());
        boolean isSignedIn = mVpnManager.isSignedIn();
        // The button reads disconnect while signed in and connect otherwise. The disconnect
        // runnable is attached in both cases.
        mActiveConnectionCard.setIsHomeScreen(true)
                .setProfile(mVpnProfile, true,
                        disconnectAction, switchAction, editAction,
                        intranetAction, emailAction, isSignedIn ? R.string.button_disconnect : R.string.button_connect,
                        isSignedIn ? handleAction : null, R.string.home);
        // The footer starts at "00:00:00" with the session's username until the timer updates it.
        mActiveConnectionCard.setConnectionFooter(mVpnManager.getActiveConnectionUsername(), "00:00:00", 0);
        if (mVpnManager.isSignedIn() && mVpnProfile.isSDPProfile()) {
            // A signed-in SDP session with no session of this connection type shows the
            // session-expired text in the dark green status color.
            if (JunosApplication.getApplication().getSessionForConnectionType((byte) 3) == null) {
                mActiveConnectionCard.onTimerExpired(getString(R.string.message_session_expired),
                        ContextCompat.getColor(getActivity(), R.color.ruby_status_green_dark));
            }
        }
        cardList.setCard("active", mActiveConnectionCard);

        // Any running timer is stopped before the new one is created, so only one timer updates
        // this card. A missing active session passes -1 as the database id.
        if (mVpnManager.isSignedIn()) {
            if (mUpdateTime != null) {
                mUpdateTime.stopTimerTask();
            }

            mUpdateTime = new UpdateTimeTask(this, JunosApplication.getApplication(),
                    mVpnManager.getActiveSession() != null ? mVpnManager.getActiveSession().getDatabaseId() : -1);
            // Update the timer in active card for
            // non-sdp type profile and only for
            // sdp profile which has intranet session...
            if (mVpnProfile != null && !mVpnProfile.isSDPProfile()) {
                // Non-SDP profiles always start the timer. SDP profiles start it only when a
                // session of the same connection type checked above exists.
                mUpdateTime.starTimerTask();
            } else if (mVpnProfile != null) {
                Session iSession = JunosApplication.getApplication().getSessionForConnectionType((byte) 3);
                if (iSession != null) {
                    mUpdateTime.starTimerTask();
                }
            }
        }
    }

    /**
     * Shows the progress dialog only while the home screen is resumed and the dialog is not
     * already showing. A thread then polls once a second for up to timeout seconds and stops early
     * when the screen pauses or the state leaves SDP_VPN_STATE_ESTABLISHING. For example, a
     * timeout of 5 keeps the dialog up for at most about five seconds.
     */
    private void showVpnEstablishingSpinner(final int timeout) {
        if(getApplicationReference().isHomeFragmentResumed() &&
                mProgressDialog != null &&
                !mProgressDialog.isShowing()){
            Log.d("start showing progress bar, timeout = " + timeout);
            mProgressDialog.show();
            Runnable mCheckVpnState = new Runnable() {
                // Used only for the timed one-second waits; nothing shown here notifies it.
                Object lock = new Object();
                @Override
                public void run() {
                    for(int i = timeout; i > 0; i--) {
                        synchronized (lock) {
                            try {
                                lock.wait(1000);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if(!getApplicationReference().isHomeFragmentResumed() ||
                                mAndroidWrapper.getVpnState() != JunosApplication.SDP_VPN_STATE_ESTABLISHING){
                            break;
                        }
                    }
                    // The dialog is dismissed whether the loop ended by timeout, by a pause or by
                    // a state change.
                    mProgressDialog.dismiss();
                    Log.d("stop showing progress bar.");
                }
            };
            Thread thread = new Thread(mCheckVpnState);
            thread.start();
        } else {
            Log.d("mProgressDialog is either null or already getting shown.");
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.home);
    }

    /**
     * Each call returns the application singleton; this class reads its resumed flag, connection
     * state and sessions through it.
     */
    @Override
    protected IJunosApplication getApplicationReference() { return JunosApplication.getApplication(); }

    /**
     * Closes any open alert, marks the state as connecting and connects the profile given by the
     * fingerprint helper, or the default profile when that is null.
     */
    @Override
    public void onFingerprintAuthenticated(VpnProfile profile){
        logger.debug("Fingerprint authentication successful, start VPN");
        cancelAlertDialog();
        mState = CONNECTING;
        if(profile != null) {
            mVpnManager.connect(profile);
        } else {
            mVpnManager.connect(mVpnManager.getDefaultProfile());
        }
    }

    /**
     * Replaces any open alert with a failure alert that shows the helper's message.
     */
    @Override
    public void onFingerprintAuthenticationFailed(String message){
        cancelAlertDialog();
        showAlertDialog(getString(R.string.fingerprint_auth_failed_title), message);
    }
}
