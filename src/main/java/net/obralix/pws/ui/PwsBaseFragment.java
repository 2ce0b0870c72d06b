/*
 * Base class for card screens. It sets the host's screen title, forwards permission results and
 * shows simple message dialogs. For screens that need no auth while the app is in PWS mode, it
 * follows workspace state from onResume until onPause. During that time a workspace client turns
 * error messages into an alert, and Blocked or Locked states into a non-cancelable dialog that
 * leads to settings. A handler also runs auto-launch tasks on a new thread when the VPN profile
 * allows it and the VPN is not connected.
 */
package net.obralix.pws.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.slf4j.Logger;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.permissions.PermissionRequester;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.navigation.PageRouter;
import net.obralix.psui.CardFragment;

public abstract class PwsBaseFragment extends CardFragment {
    private static Logger LOG = CommonUtils.getCallerLogger();
    protected PermissionRequester callback;
    /**
     * Registered in onResume, then unregistered and cleared in onPause. It is null while paused or
     * when no client was registered.
     */
    IWorkspace.Client workspaceClient;
    protected VpnProfile vpnProfile;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment. A DO_AUTO_LAUNCH message carries its task in obj. The task starts
     * on a new thread only when isPztVodEnabled holds for vpnProfile and isVpnConnected is false.
     */
    Handler autoLaunchHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // auto launch request carrying the task to run
            if (msg.what == PSBaseFragment.DO_AUTO_LAUNCH) {
                Runnable runnable = (Runnable) msg.obj;
                if (runnable != null) {
                    if (isPztVodEnabled(vpnProfile) && !isVpnConnected((IJunosApplication) JunosApplication.getApplication())) {
                        Thread vpnTunnelThread = new Thread(runnable);
                        vpnTunnelThread.start();
                        Log.d("starting auto launch for vod_pzt.");
                    }
                }
            }
        }
    };

    /**
     * True only when the profile is non-null, is an SDP profile, and the wrapper reports SDP
     * VERSION_3. The wrapper proxy is fetched with no listener.
     */
    boolean isPztVodEnabled(VpnProfile vpnProfile) {
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        if ((vpnProfile != null) && (vpnProfile.isSDPProfile() && (wrapper.getSdpVersion() == SDPEnrollmentController.SDPVersion.VERSION_3))) {
            Log.d("pzt vod is enabled.");
            return true;
        }
        return false;
    }

    /**
     * Counts as connected only when the user is signed in and the VPN service is connected with
     * state 1 or 3. Example: signed in with state 2 gives false, and so does state 3 without
     * sign-in.
     */
    private boolean isVpnConnected(IJunosApplication app) {

        boolean isUserLoggedIn = false;
        boolean isVpnServiceConnected = false;

        isUserLoggedIn = JunosApplication.getApplication().getConnectionStatusManager().isSignedIn();
        if (isUserLoggedIn) {
            Log.d("user has already signed in.");
        }

        if (app.getVpnConn().isVpnServiceConnected()) {
            int vpnState = app.getVpnConn().getStateInt();
            Log.d("service is connected. vpnState = " + vpnState);
            if ((vpnState == 1) || (vpnState == 3)) {
                isVpnServiceConnected = true;
            }
        }
        boolean bResult = (isUserLoggedIn) && (isVpnServiceConnected);

        return bResult;
    }


    /**
     * Hook for subclasses; empty by default.
     */
    protected void onSessionChanged(boolean isConnected) {
    }


    @Override
    public void onPause() {
        super.onPause();
        // The client is unregistered when the fragment pauses, then cleared, so a new
        // one is registered on the next resume.
        ModuleRegistry.unregisterClient(workspaceClient);
        workspaceClient = null;
    }

    /**
     * Both workspace callbacks share this field, so only one of their dialogs is tracked at a
     * time. A new dialog is built only when none is showing.
     */
    private AlertDialog dialog = null;

    @Override
    public void onResume() {
        super.onResume();

        LOG.debug("PSBaseFragment on resume action:" + isAuthRequired() + "mode is  : " + DpcApplication.getAppMode());

        // The title is set only when the host is a PSBaseActivity.
        FragmentActivity host = getActivity();
        if (host instanceof PSBaseActivity)
            ((PSBaseActivity) host).setScreenTitle(getScreenTitle());

        // isAuthRequired defaults to true, so subclasses that keep the default never register the
        // client.
        if (!isAuthRequired() && (DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.PWS)) {

            workspaceClient = new IWorkspace.Client() {
                @Override
                public void onDpcError(IWorkspace.DpcErrorMsg msg) {
                    LOG.debug("Got a server error after Profile is Enabled.");
                    // An error with no userMessage, or one that arrives after detach, shows
                    // nothing.
                    if ((dialog == null) || (!dialog.isShowing())) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && msg.userMessage != null) {
                            dialog = new ThemedAlertBuilder(activity)
                                    .setTitle(R.string.workspace_blocked)
                                    .setMessage(msg.userMessage)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create();
                            dialog.show();
                        }
                    }
                }

                @Override
                public void onStateChanged(IWorkspace.DpcStateMsg msg) {
                    LOG.debug("PSBaseFragment state is:" + msg.newState + " activity is " + getActivity());

                    switch (msg.newState) {
                        case Blocked:
                        case Locked:
                            if ((dialog == null) || ((dialog != null) && (!dialog.isShowing()))) {

                                // Build alert dialog on top of the Activity
                                FragmentActivity activity = getActivity();
                                if (activity != null) {

                                    dialog = new ThemedAlertBuilder(activity)
                                            .setTitle(getResources().getString(R.string.workspace_locked_title))
                                            .setMessage(getResources().getString(R.string.workspace_locked_message))
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Cancel dialog
                                                    dialog.cancel();

                                                    // Switch to the settings page
                                                    PageRouter.switchTo(getActivity(), R.id.nav_settings);
                                                }
                                            })
                                            .create();
                                    // The dialog cannot be dismissed by back or an outside touch,
                                    // so OK, which opens the settings page, is the only way out.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }

                            break;
                        default:
                            // Any other state cancels whatever dialog the field holds, the error
                            // dialog included.
                            if (dialog != null) {
                                dialog.cancel();
                            }
                            break;
                    }
                }
            };

            // Passing the client to getProxy registers it; requestState then asks the workspace
            // for its current state with the client already in place.
            IWorkspace ws = ModuleRegistry.getProxy(this, IWorkspace.class, workspaceClient);
            ws.requestState();

            // A compliance check is triggered on each such resume.
            IPolicy policyModule = ModuleRegistry.getProxy(this, IPolicy.class, null);
            policyModule.checkComplianceActionRequired();
        }
    }


    /**
     * Dismisses only the dialog made by the latest showMessage call, not the workspace dialog.
     */
    public void dismissDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    protected IJunosApplication getJunosApplication() {
        IJunosApplication jApp = null;
        jApp = JunosApplication.getApplication();

        return jApp;
    }


    /**
     * Null by default; onResume passes this value to PSBaseActivity.setScreenTitle.
     */
    protected String getScreenTitle() {
        return null;
    }

    protected Boolean isAuthRequired() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private androidx.appcompat.app.AlertDialog progressDialog;

    /**
     * Each call replaces progressDialog with a new dialog whose OK button dismisses it.
     */
    public void showMessage(String title, String message) {
        progressDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        progressDialog.show();
    }

    /**
     * Forwarded only when a subclass has set callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callback != null)
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
