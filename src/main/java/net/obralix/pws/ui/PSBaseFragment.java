/*
 * Provides the base behaviour for cards that watch the workspace state, show alerts and
 * auto-launch a VPN. On resume it sets the activity title from getTitle. When a subclass returns
 * false from isAllowedWhenBlocked and the app is in PWS mode, it also registers a workspace
 * client, requests the current state and triggers a policy compliance check. onPause unregisters
 * that client. Both client callbacks share mAlert, so at most one blocked or error dialog is shown
 * at a time. The handler runs a posted auto-launch task only for a version 3 SDP profile while the
 * VPN is not yet connected.
 */
package net.obralix.pws.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.PSUtils;
import net.obralix.infra.permission.PermissionPresenter;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.sdp.ISDPController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.psui.PSCardFragment;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

import org.slf4j.Logger;

public abstract class PSBaseFragment extends PSCardFragment {

    // def handler messages
    static final int DO_AUTO_LAUNCH = 10;
    static final int SDP_VPN_STATE_TIMEOUT = 17;
    /**
     * Shared by the blocked-state and error callbacks; a new dialog is built only when this one is
     * null or not showing.
     */
    private AlertDialog mAlert;
    protected PermissionPresenter mPermissionPresenter;

    // nc state ids
    static final int NCUI_STATUS_CONNECTED_NCSVC = 1;
    static final int NCUI_STATUS_CONNECTED = 3;

    /**
     * Set only in onResume for fragments that opted into block monitoring, and cleared in onPause.
     */
    IWorkspace.Client mWorkspaceClient;

    static final int UI_HANDLER_DELAY = 500;

    /**
     * Read when a DO_AUTO_LAUNCH message is handled, not when it is posted, so setting it after
     * posting still stops the launch.
     */
    private boolean mHaltAutoLaunch = false;

    protected VpnProfile mVpnProfile;

    /**
     * Kept apart from mAlert, so showAlertDialog does not replace the blocked or error dialogs.
     */
    private androidx.appcompat.app.AlertDialog mFingerprintDialog;

    private static Logger logger = PSUtils.getClassLogger();

    /**
     * Defaults to true; a subclass returning false gets the blocked or locked dialog and the
     * compliance check in onResume when the app runs in PWS mode.
     */
    protected Boolean isAllowedWhenBlocked() {
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }



    @Override
    public void onResume() {
        super.onResume();
        logger.debug("PSBaseFragment on resume action:" + isAllowedWhenBlocked() +
                "mode is  : "+ DpcApplication.getAppMode());
        // Only PSBaseActivity hosts receive the title, and a null from getTitle is passed through
        // unchanged.
        FragmentActivity activity = getActivity();
        if (activity instanceof PSBaseActivity) {
            ((PSBaseActivity) activity).initTitle(getTitle());
        }

        if (!isAllowedWhenBlocked() && DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.PWS) {
            mWorkspaceClient = new IWorkspace.Client() {

                @Override
                public void onStateChanged(IWorkspace.DpcStateMsg state) {
                    logger.debug("PSBaseFragment state is:" + state.newState + " activity is " + getActivity());

                    switch (state.newState) {
                        case Locked: // fall through
                        case Blocked:
                            // Repeated Blocked or Locked updates while a dialog is visible build
                            // no new one, so the user sees a single alert.
                            if (mAlert == null || (mAlert != null && !mAlert.isShowing())) {
                                FragmentActivity activeActivity = (FragmentActivity) getActivity();
                                if (activeActivity != null ) {
                                    mAlert = new PSDialogBuilder(activeActivity)
                                            .setTitle(getResources().getString(R.string.workspace_blocked))
                                            .setMessage(getResources().getString(R.string.workspace_not_active_while_blocked))
                                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Take you to the compliance page.
                                                    dialog.cancel();
                                                    PSPage.switchTo(PSBaseFragment.this.getActivity(), net.obralix.pws.R.id.menu_compliance);
                                                }
                                            }).create();
                                    // Touch outside and back cannot dismiss it, so the OK button,
                                    // which jumps to the compliance page, is the only way out.
                                    mAlert.setCanceledOnTouchOutside(false);
                                    mAlert.setCancelable(false);

                                    mAlert.show();
                                }
                            }
                            break;
                        default:
                            // Whenever State != Blocked/Locked and there is an alertDialog displayed, cancel it.
                            if (mAlert != null) {
                                mAlert.cancel();
                            }
                    }
                }

                @Override
                public void onDpcError(IWorkspace.DpcErrorMsg error) {
                    // Display the Error msg coming from the server.
                    logger.debug("Got a server error after Profile is Enabled.");
                    if (mAlert == null || !mAlert.isShowing() ) {
                        FragmentActivity activeActivity = (FragmentActivity) getActivity();
                        // An error without a user message is only logged.
                        if (activeActivity != null && error.userMessage != null) {
                            mAlert = new PSDialogBuilder(activeActivity)
                                    .setTitle(R.string.error_msg)
                                    .setMessage(error.userMessage)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).create();
                            mAlert.show();
                        }
                    }
                }
            };

            // The client passed here receives the state callbacks, and requestState asks for the
            // current state so the switch above can react to it.
            IWorkspace workspaceProxy = net.obralix.infra.ModuleRegistry.getProxy(this, IWorkspace.class, mWorkspaceClient);
            workspaceProxy.requestState();
            IPolicy policy = net.obralix.infra.ModuleRegistry.getProxy(this, IPolicy.class, null);
            policy.checkComplianceActionRequired();
        }
    }

    protected IJunosApplication getApplicationReference() {
        return JunosApplication.getApplication();
    }

    protected String getTitle() {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the field records that no client is registered until the next onResume.
        net.obralix.infra.ModuleRegistry.unregisterClient(mWorkspaceClient);
        mWorkspaceClient = null;
    }

    /**
     * True only when the user is signed in and the VPN service is connected with state 1 or 3. For
     * example, signed in with state 3 gives true, while state 2 or a disconnected service gives
     * false. The signed-in flag comes from the global application and the VPN state from app.
     */
    private boolean isVpnConnected(IJunosApplication app) {
        boolean userHasSignedIn = JunosApplication.getApplication().getConnectionStatusManager().isSignedIn();
        if (userHasSignedIn) {
            Log.d("user has already signed in.");
        }
        boolean isVpnServiceConnected = false;
        if (app.getVpnConn().isVpnServiceConnected()) {
            int vpnState = app.getVpnConn().getStateInt();
            Log.d("service is connected. vpnState = " + vpnState);
            isVpnServiceConnected = (vpnState == NCUI_STATUS_CONNECTED_NCSVC)
                    || (vpnState == NCUI_STATUS_CONNECTED);
        }
        return userHasSignedIn && isVpnServiceConnected;
    }

    /**
     * The parameter shadows the field; short-circuit evaluation queries the SDP version only when
     * the profile exists and is an SDP profile.
     */
    boolean isVodPztEnabled(VpnProfile mVpnProfile) {
        IAndroidWrapper androidWrapper = (IAndroidWrapper)
                net.obralix.infra.ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

        if (mVpnProfile != null && mVpnProfile.isSDPProfile() &&
                androidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3) {
            Log.d("pzt vod is enabled.");
            return true;
        }
        return false;
    }

    protected void setHaltAutoLaunch(boolean haltAutoLaunch) {
        mHaltAutoLaunch = haltAutoLaunch;
    }

    /**
     * Each call builds a new dialog and overwrites the field, so cancelAlertDialog dismisses only
     * the most recent one.
     */
    public void showAlertDialog(String title, String message) {
        mFingerprintDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
        mFingerprintDialog.setTitle(title);
        mFingerprintDialog.setMessage(message);

        mFingerprintDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mFingerprintDialog.show();
    }

    public void cancelAlertDialog() {
        if (mFingerprintDialog != null) {
            mFingerprintDialog.dismiss();
        }
    }

    /**
     * Results are forwarded only when a subclass has set mPermissionPresenter; otherwise they are
     * dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mPermissionPresenter != null) {
            mPermissionPresenter.handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // def handler
    Handler mHandler =
            new Handler() {

                // The no-argument constructor binds this handler to the looper of the thread that
                // constructs the fragment. Only DO_AUTO_LAUNCH is handled, its obj must be a
                // Runnable, and other what values are ignored.
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case DO_AUTO_LAUNCH:
                            Runnable doAutoLaunchOp = (Runnable) msg.obj;
                            // Runs the given task on a new thread only when auto launch is not halted,
                            // VOD PZT is enabled and the VPN is not already connected.
                            if ((doAutoLaunchOp != null)
                                    && !mHaltAutoLaunch
                                    && isVodPztEnabled(mVpnProfile)
                                    && !isVpnConnected(JunosApplication.getApplication())) {
                                // The task runs off the handler thread, so it must not touch views
                                // directly.
                                Thread doAutoLaunchThead = new Thread(doAutoLaunchOp);
                                doAutoLaunchThead.start();
                                Log.d("starting auto launch for vod_pzt.");
                            }
                            break;
                    }
                }
            };
}
