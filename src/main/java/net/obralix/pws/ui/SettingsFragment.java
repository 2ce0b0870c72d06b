/*
 * Builds a settings screen whose rows open other fragments, reset the enrolled app data, and run a
 * log upload in three steps. The upload is a state machine. uploadLogsToZTA shows a progress
 * dialog, sets an "in progress" preference, collects log file URIs and asks the policy module for
 * a signed URL. The controller client callbacks then move logUploadstate from Preparing to
 * Uploading (send the zip to the URL), then to Finishing (report the status), then to Success.
 * Each callback checks isProgressDialogCancelled and an expected response code. An unexpected code
 * swaps the progress dialog for a shared retry dialog. The callbacks, the dialog buttons and
 * clearData all share the dialog fields, the cancel flag and the state.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.pztpolicy.PZTPolicyManager;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.SendLogs;
import net.obralix.analytics.AnalyticsManager;
import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IManagedClientPolicy;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.sdp.ISDPController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsFragment extends BaseFragment {

    /**
     * Request code sent with the storage permission prompt. onRequestPermissionsResult matches on
     * it to resume the upload.
     */
    private static int STORAGE_PERMISSION_CODE = 10001;
    private ISDPController mSDPController;
    private IBaseFragmentListener mListener;
    private IAndroidWrapper mAndroidWrapper;
    /**
     * The expected success codes for the three upload steps (signed URL, zip upload, status). Any
     * other code ends that step with the retry dialog.
     */
    private static int SIGNED_URL_UPLOAD_RESPONSE_CODE = 200;
    private static int ZIP_LOG_UPLOAD_RESPONSE_CODE = 201;
    private static int LOG_UPLOAD_STATUS_RESPONSE_CODE = 204;
    /**
     * Passed to createRetryDialog when the log list or the URL is empty, so there is nothing to
     * upload.
     */
    private static int NO_INTERNET = 1000;
    /**
     * The signed URL from the latest successful onReceivedSignedUrl. uploadLogtoSignedUrl reads
     * it.
     */
    private String urls;
    /**
     * Log file URIs that SendLogs collects for the current attempt. It stays unchanged when no SDP
     * profile is found.
     */
    ArrayList<Uri> uriList ;
    LinkedLine UploadlogSettings;
    ProgressDialog progressDialog = null;
    /**
     * Set when the user cancels or the fragment detaches. The first two callbacks then drop their
     * result. clearData and createRetryDialog reset it to false.
     */
    boolean isProgressDialogCancelled = false;
    AlertDialog retryAlertDialog = null;
    /**
     * Each callback moves the state only from the state just before it, so a duplicate or late
     * callback does not repeat a step.
     */
    LogUploadState logUploadstate = LogUploadState.Preparing;

    private SendLogs mSendLogs;

    /**
     * Loaded on first use from the SDP profile and stays null without one. Every write to it is
     * guarded.
     */
    Prefs logUploadPrefs = null;
    private String TAG = "SettingsFragment";

    /**
     * Upload steps in order. clearData and uploadLogsToZTA reset the state to Preparing.
     */
    enum LogUploadState{
        Preparing,
        Uploading,
        Finishing,
        Success
    }

    /**
     * Receives enrollment changes and the results of the three upload requests. onCreateView
     * registers it through getProxy only when isWorkSpaceEnabled is true, so in other modes these
     * methods are never wired.
     */
    private ISDPController.Client mSdpControllerClient = new ISDPController.Client() {
        @Override
        public void onSDPEnrolled() {
            UploadlogSettings.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSDPUnEnrolled(@Nullable ISDPController.SDPUnEnrollMsg msg) {
            UploadlogSettings.setVisibility(View.GONE);
        }

        @Override
        public void onSDPNotAllowed(@NotNull ISDPController.SDPNotAllowedReason reason,
                                    @Nullable String msg) {

        }

        // Result of step one. If the user cancelled, it returns without touching any dialog. A
        // non-empty URL with code 200 stores the URL; only from Preparing does it move to
        // Uploading and start the zip upload. Any code other than 200 replaces the progress dialog
        // with the retry dialog.
        @Override
        public void onReceivedSignedUrl(@NotNull String url, int respCode) {

            Log.d("onReceivedSignedUrl :" +respCode);
            if (isProgressDialogCancelled) {
                Log.d(TAG,"onReceivedSignedUrl :User Canceled operation");
                return;
            }
            // Example: url "" with respCode 200 goes to the else branch, is only logged, and
            // leaves the progress dialog showing Preparing.
            if(!url.isEmpty() && respCode == SIGNED_URL_UPLOAD_RESPONSE_CODE) {
                urls = url;
                if (logUploadstate == LogUploadState.Preparing) {
                    logUploadstate = LogUploadState.Uploading;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.logs_upload_dialog_message_uploading));
                    }
                    uploadLogtoSignedUrl();
                }
            }
            else{
                Log.e("Could not receive upload Url from server");
                if(respCode != SIGNED_URL_UPLOAD_RESPONSE_CODE) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // Nulled so that later null checks on the progress dialog skip it.
                        progressDialog = null;
                    }
                    if(!isProgressDialogCancelled) {
                        // The retry dialog is built once and reused. createRetryDialog can leave
                        // it null when the cancel flag is set, which is why show is guarded again.
                        if (retryAlertDialog == null)
                            createRetryDialog(respCode);

                        if(retryAlertDialog != null && !retryAlertDialog.isShowing())
                            retryAlertDialog.show();
                    }
                }
            }
        }

        // Result of step two. zipUpload true with code 201 moves Uploading to Finishing and asks
        // the controller for the final status. zipUpload false with code 201 matches neither
        // branch, so the dialog stays as it is.
        @Override
        public void onReceivedIsZipUpload(boolean zipUpload, int respCode) {

            Log.d("onReceivedIsZipUpload :" +zipUpload);
            if (isProgressDialogCancelled) {
                Log.d(TAG,"onReceivedIsZipUpload :User Canceled operation");
                return;
            }
            if(zipUpload && respCode == ZIP_LOG_UPLOAD_RESPONSE_CODE) {
                if (logUploadstate == LogUploadState.Uploading) {
                    logUploadstate = LogUploadState.Finishing;
                    if ((progressDialog != null) && (progressDialog.isShowing())) {
                        progressDialog.setMessage(getString(R.string.logs_upload_dialog_message_finishing));
                    }
                    UpdateLogStatusToController(zipUpload);
                }
            }
            else if(respCode != ZIP_LOG_UPLOAD_RESPONSE_CODE){
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if(!isProgressDialogCancelled) {
                        if (retryAlertDialog == null)
                            createRetryDialog(respCode);

                        if(retryAlertDialog != null && !retryAlertDialog.isShowing())
                            retryAlertDialog.show();
                    }
            }
        }

        // Result of step three. It does not return on cancel because the upload has already
        // happened. It clears the in-progress preference before it looks at the result.
        @Override
        public void onReceivedUploadStatus(boolean logUploadStatus , int respCode){

            Log.d(TAG,"onReceivedUploadStatus :" +respCode);
            if (isProgressDialogCancelled) {
                Log.d(TAG,"onReceivedUploadStatus :User Canceled operation but log upload already done , So continue and update UI");
            }

            Log.d("Got upload status"+logUploadStatus);
            if (logUploadPrefs != null) {
                logUploadPrefs.putBoolean("SDP Client Log Upload progress", false);
                logUploadPrefs.commit();
            }
            // True with code 204, reached from Finishing, marks Success. The progress dialog then
            // becomes a completion notice: Cancel is hidden, OK is rebound to just dismiss, and
            // the bar shows full.
            if(logUploadStatus && respCode == LOG_UPLOAD_STATUS_RESPONSE_CODE){

                if(logUploadstate == LogUploadState.Finishing) {
                    logUploadstate = LogUploadState.Success;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.logs_upload_dialog_message_success));
                        progressDialog.setTitle(getString(R.string.logs_upload_dialog_title_success_logs));
                        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                        // Now set the action for the Ok button
                        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                "Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(progressDialog.isShowing()){
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        // Indeterminate mode must be switched off for setProgress(100) to show a
                        // filled bar.
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(100);
                    }
                }
            }
            else {
                // A false status with code 204 is only logged here. The dialog is left as it is.
                Log.e("Got upload status : failed"+logUploadStatus);

                if(respCode != LOG_UPLOAD_STATUS_RESPONSE_CODE) {
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if(!isProgressDialogCancelled) {
                        if (retryAlertDialog == null)
                            createRetryDialog(respCode);

                        if(retryAlertDialog != null && !retryAlertDialog.isShowing())
                            retryAlertDialog.show();
                    }
                }
            }
        }
    };

    /**
     * Inflates the layout and wires each row. mAndroidWrapper is fetched first because the upload
     * row's visibility and click handler use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        mAndroidWrapper = ModuleRegistry.getProxy(this,
                IAndroidWrapper.class, null);

        LinkedLine llSoftTokenMng = (LinkedLine)v.findViewById(R.id.soft_token_mng);
        llSoftTokenMng.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.showFragment(new SoftTokenManagementFragment());
            }
        });

        LinkedLine llInstallCert = (LinkedLine)v.findViewById(R.id.install_cert);
        llInstallCert.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.showFragment(new InstallCertificateFragment());
            }
        });

        LinkedLine llLogSettings = (LinkedLine)v.findViewById(R.id.log_settings);
        llLogSettings.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.showFragment(new LogSettingsFragment());
            }
        });

        UploadlogSettings = (LinkedLine) v.findViewById(R.id.Upload_log_settings);
        // The upload row starts visible only when enrolled with an SDP profile. The SDP callbacks
        // show or hide it later.
        if(mAndroidWrapper.isMcEnrolled() && JunosApplication.getApplication().getSDPProfile() != null) {
            UploadlogSettings.setVisibility(View.VISIBLE);
        }
        UploadlogSettings.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Checked before any permission prompt, so an offline tap only shows a snackbar
                // and starts nothing.
                if (!mAndroidWrapper.isNetworkConnected()) {
                    PSSnackBar.show(getActivity(),
                            getResources().getString(R.string.e1003_no_network), -1);
                    return;
                }
                // Storage permission is only requested on Android 8.0 to 9
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // If the permission is missing, checkPermission requests it and returns false.
                    // The upload then resumes from onRequestPermissionsResult. Below API 26 or
                    // above 28, no permission is checked.
                    boolean readStoragePermissionAvailable = checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE_PERMISSION_CODE);
                    if(readStoragePermissionAvailable) {
                        // Preferences are loaded once, lazily. Without an SDP profile they stay
                        // null and the upload still starts.
                        if ((logUploadPrefs == null) && (JunosApplication.getApplication().getSDPProfile() != null)) {
                            logUploadPrefs = JunosApplication.getApplication().getLogUploadPrefs(JunosApplication.getApplication().getSDPProfile());
                        }
                        uploadLogsToZTA();
                    }
                }
                else {
                    if ((logUploadPrefs == null) && (JunosApplication.getApplication().getSDPProfile() != null)) {
                        logUploadPrefs = JunosApplication.getApplication().getLogUploadPrefs(JunosApplication.getApplication().getSDPProfile());
                    }
                    uploadLogsToZTA();
                }
            }
        });


        // The reset row is only shown in MANAGED_CLIENT mode.
        if (DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT) {
            LinkedLine llResetAppData = (LinkedLine)v.findViewById(R.id.reset_app_data);
            llResetAppData.setVisibility(View.VISIBLE);
            llLogSettings.hideDivider(false);
            llResetAppData.setAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayResetAppDataWarning();
                }
            });
        }

        if (AnalyticsManager.getInstance() != null) {
            AnalyticsManager.getInstance().setScreenName(this, "Settings");
        }
        // uploadLogsToZTA uses this to collect log files into uriList.
        mSendLogs = new SendLogs(getActivity());

        // The controller proxy, with the callbacks above, is obtained only in MANAGED_CLIENT or
        // PWS mode.
        if(isWorkSpaceEnabled())
        {
            mSDPController = ModuleRegistry.getProxy(this, ISDPController.class,
                    mSdpControllerClient);
        }
        return v;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements IBaseFragmentListener. The row clicks
        // check it for null.
        if (context instanceof IBaseFragmentListener) {
            mListener = (IBaseFragmentListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Flags pending upload work as cancelled, so the signed URL and zip callbacks return early
        // after detach.
        isProgressDialogCancelled = true;
    }

    /**
     * Asks for confirmation. On Yes it clears transient state for the first SDP profile found and
     * unenrolls through the policy module. No closes the dialog and does nothing else.
     */
    private void displayResetAppDataWarning() {
        AlertDialog.Builder warningBuilder = new PSDialogBuilder(this.getActivity());
        warningBuilder.setCancelable(true)
                .setTitle(R.string.reset_app_data)
                .setMessage(R.string.dialog_message_reset_app_data)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface confirmDialog, int which) {
                        confirmDialog.dismiss();

                        // The break means only the first SDP profile in the list is handled.
                        for (VpnProfile profile: JunosApplication.getApplication().getProfiles()) {
                            if (profile.isSDPProfile()) {
                                // A failure to cancel the notification is printed and does not
                                // stop the reset.
                                try {
                                    JunosApplication.getApplication().cancelVodLoginNotification();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                JunosApplication.getApplication().clearTransientVpnAuthCredential();
                                PZTPolicyManager.savePolicyAsJson("");
                                mAndroidWrapper.setSdpProfileUnenrolling(profile.getName(), true);
                                break;
                            }
                        }

                        // Here this is the click listener, not the fragment, so the listener is
                        // passed to getProxy.
                        IManagedClientPolicy mcPolicy = ModuleRegistry.getProxy(this, IManagedClientPolicy.class, null);
                        mcPolicy.unEnroll(true, new WeakReference<>(getActivity()));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface confirmDialog, int id) {
                        confirmDialog.cancel();
                    }
                });
        AlertDialog confirmDialog = warningBuilder.create();
        confirmDialog.show();
    }


    /**
     * Starts an attempt from scratch. clearData resets the flags and drops old dialog references
     * before the new progress dialog exists. The dialog is shown before the URL request so the
     * step-one callback finds it. It is synchronized on the fragment, so calls run one at a time.
     */
    private synchronized void uploadLogsToZTA(){
        clearData();
        showProgressDialog();
        logUploadstate = LogUploadState.Preparing;
        if (logUploadPrefs != null) {
            logUploadPrefs.putBoolean("SDP Client Log Upload progress", true);
            logUploadPrefs.commit();
        }

        VpnProfile sdpProfile = JunosApplication.getApplication().getSDPProfile();
        if ((sdpProfile != null) && (sdpProfile.isSDPProfile())) {
            // URIs are collected only for an SDP profile. Otherwise uriList keeps its previous
            // value.
            uriList = mSendLogs.emailLogs(null, null,true);
        }
        IManagedClientPolicy mcPolicy = ModuleRegistry.getProxy(this, IManagedClientPolicy.class, null);
        // The answer arrives later through onReceivedSignedUrl.
        mcPolicy.getLogUploadUrl();
    }

    /**
     * Called from the step-one callback. Both the file list and the URL must be non-empty to
     * upload. Any exception is logged and printed, and no dialog is shown for it.
     */
    private void uploadLogtoSignedUrl() {
        try {
            if (!uriList.isEmpty() && !urls.isEmpty()) {
                IManagedClientPolicy mcPolicy = ModuleRegistry.getProxy(this, IManagedClientPolicy.class, null);
                mcPolicy.uploadZipFiletoPZT(uriList, urls);
            } else {
                // An empty list or URL goes straight to the retry dialog with NO_INTERNET.
                if (retryAlertDialog == null)
                    createRetryDialog(NO_INTERNET);

                if (retryAlertDialog != null && !retryAlertDialog.isShowing())
                    retryAlertDialog.show();
            }
        } catch (Exception e) {
            Log.e("uploadLogtoSignedUrl: ", "uploadLogtoSignedUrl upload log to signed url");
            e.printStackTrace();
        }
    }

    /**
     * Creates a horizontal bar with its number and percent labels removed, in indeterminate mode
     * until the success step. Back can cancel it; a touch outside cannot.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(getString(R.string.logs_upload_dialog_title_uploading_logs));
        progressDialog.setMessage(getString(R.string.logs_upload_dialog_message_preparing));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // Cancel sets the flag so that pending callbacks drop their results, and clears the
        // in-progress preference.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            isProgressDialogCancelled = true;
                            if (logUploadPrefs != null) {
                                logUploadPrefs.putBoolean("SDP Client Log Upload progress", false);
                                logUploadPrefs.commit();
                            }
                        }
                    }
                });

        // OK is hidden at first. The status callback shows it on success and rebinds its action.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            clearData();
                            if (logUploadPrefs != null) {
                                logUploadPrefs.putBoolean("SDP Client Log Upload progress", false);
                                logUploadPrefs.commit();
                            }
                        }
                    }
                });

        progressDialog.show();
        // Dialog buttons only exist after show(), so OK can only be hidden after this call.
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    /**
     * Step three request. The answer arrives through onReceivedUploadStatus.
     */
    private void UpdateLogStatusToController(Boolean logUploadStatus){
        IManagedClientPolicy mcPolicy = ModuleRegistry.getProxy(this, IManagedClientPolicy.class, null);
        mcPolicy.updateLogStatus(logUploadStatus);
    }

    /**
     * If the cancel flag is set, this uses up the flag (resets it to false), dismisses any visible
     * retry dialog and leaves retryAlertDialog null, so the caller's null check skips show.
     * Otherwise it only builds the dialog; the callers show it.
     */
    void createRetryDialog(int respCode) {

        if (isProgressDialogCancelled) {
            Log.d("progress dialog cancelled by user");
            if(retryAlertDialog != null && retryAlertDialog.isShowing()) {
                retryAlertDialog.dismiss();
                retryAlertDialog = null;
            }
            isProgressDialogCancelled = false;
            return;
        }

        retryAlertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(getString(R.string.logs_upload_failed_to_upload_title))
                .setMessage(getString(R.string.logs_upload_failed_retry_message))
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Offline, Retry shows a snackbar and leaves the dialog open, because
                        // dismiss comes after this check.
                        if (!mAndroidWrapper.isNetworkConnected()) {
                            PSSnackBar.show(getActivity(),
                                    getResources().getString(R.string.e1003_no_network), -1);
                            return;
                        }
                        dialog.dismiss();
                        if (logUploadPrefs != null) {
                            logUploadPrefs.putBoolean("SDP Client Log Upload progress", true);
                        }
                        // Retry restarts the whole three-step flow from Preparing.
                        uploadLogsToZTA();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Cancel resets the shared state for the attempt that was dropped.
                        clearData();
                        if (logUploadPrefs != null) {
                            logUploadPrefs.putBoolean("SDP Client Log Upload progress", false);
                        }
                    }
                })
                .create();
    }

    /**
     * True only for MANAGED_CLIENT and PWS modes.
     */
    private boolean isWorkSpaceEnabled() {
        ICheckProvisioningMode.ApplicationMode appMode = DpcApplication.getAppMode();
        return appMode == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT
                || appMode == ICheckProvisioningMode.ApplicationMode.PWS;
    }


    /**
     * Resets the state for one attempt. It only drops the dialog references without dismissing
     * them, so callers dismiss a showing dialog first.
     */
    void clearData(){
        isProgressDialogCancelled = false;
        if((uriList != null) && uriList.isEmpty()){
            uriList.clear();
        }
        if(progressDialog != null){
            progressDialog = null;
        }
        if(retryAlertDialog != null){
            retryAlertDialog = null;
        }
        logUploadstate = LogUploadState.Preparing;
    }

    /**
     * Returns true if the permission is already granted. Otherwise it requests the permission and
     * returns false; the answer comes back through onRequestPermissionsResult with requestCode.
     */
    public boolean checkPermission(String permission, int requestCode)
    {
        boolean permissionGranted = true;
        if(ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED){

            requestPermissions(new String[]{permission}, requestCode);
            permissionGranted = false;
        }
        return permissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
        // Only the storage code is handled, and only the first result is read. A denial or an
        // empty result does nothing.
        if(requestCode == STORAGE_PERMISSION_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG,"onRequestPermissionsResult :User granted permission");
                if(( logUploadPrefs == null) && (JunosApplication.getApplication().getSDPProfile() != null)) {
                    logUploadPrefs = JunosApplication.getApplication().getLogUploadPrefs(JunosApplication.getApplication().getSDPProfile());
                }
                uploadLogsToZTA();
            }
        }
    }
}
