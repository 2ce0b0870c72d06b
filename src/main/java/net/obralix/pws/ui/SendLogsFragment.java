/*
 * Settings screen whose lines open sub-screens (soft tokens, certificates, logging, UI mode), plus
 * an SDP log upload and, in one app mode, an unenroll action. The upload is a small state machine,
 * Preparing, Uploading, Finishing and Success, driven by three SDPEnrollListener callbacks. Each
 * callback checks its expected status code and the current state before advancing. The callbacks
 * share progressDialog, errorDialog, cancelled, uploadState, prefs, signedUrl and logFiles with
 * startUpload and resetState. A failure builds an error dialog whose Retry runs startUpload again.
 * In the React UI mode all three upload callbacks return at once.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.app.Activity;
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

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.pztpolicy.PZTPolicyManager;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.SendLogs;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.UiModeManager;
import net.obralix.modules.policy.ManagedPolicyHandler;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.IAndroidWrapper;

public class SendLogsFragment extends TitledFragment implements ModeSettingsFragment.ModeChangeListener {
    /**
     * Each step has its expected status: 200 for the signed URL, 201 for the zip upload and 204
     * for the final status. The value 1000 is only passed locally, when files or the URL are
     * missing.
     */
    private static int uploadDoneCode = 204;
    private static int uploadStatusCode = 201;
    private static int signedUrlCode = 200;
    private static int uploadErrorCode = 1000;
    /**
     * Each callback advances only from the state just before its own step, so a repeated or
     * out-of-order callback changes nothing.
     */
    enum UploadState {
        Preparing,
        Uploading,
        Finishing,
        Success,
    }
    /**
     * Filled by sendLogs.emailLogs in startUpload only when an SDP profile exists; otherwise it
     * keeps its earlier value, which may be null.
     */
    ArrayList<Uri> logFiles;
    private SendLogs sendLogs;
    /**
     * Built lazily by showErrorDialog, reused while non-null, and dropped by resetState.
     */
    AlertDialog errorDialog ;
    /**
     * Created on the first tap of the region line and reused afterwards, with this fragment as its
     * listener.
     */
    private ModeSettingsFragment supportEmailSender;
    private String logTag = "SettingsFragment";
    private FragmentListener fragmentListener;
    private LinkedLine regionLine;
    LinkedLine sdpLine;
    private IAndroidWrapper mAndroidWrapper;
    /**
     * Set in onCreateView to the inverse of the "key_enable_react_ui" preference; while true, the
     * three upload callbacks ignore every event.
     */
    private boolean reactUi = false;
    /**
     * Identifies this fragment's storage permission request in onRequestPermissionsResult.
     */
    private static int permissionRequestCode = 10001;
    /**
     * Passed to the SDPEnrollmentController proxy only in managed mode. Enrol and unenrol events
     * show or hide the upload line.
     */
    private SDPEnrollmentController.SDPEnrollListener mSdpCallback = new SDPEnrollmentController.SDPEnrollListener() {
        @Override
        public void onSDPEnrolled() {
            sdpLine.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSDPUnEnrolled(SDPEnrollmentController.SDPUnEnrollType em) {
            sdpLine.setVisibility(View.GONE);
        }

        @Override
        public void onSDPNotAllowed(SDPEnrollmentController.SDPErrorCode errorCode, String errorMessage) {
        }

        @Override
        public void onReceivedSignedUrl(String signedurl, int status) {

            Log.d("onReceivedSignedUrl :" + status);
            if (reactUi) {
                Log.d("onReceivedSignedUrl :Don't handle callback for reactnative UI");
                return;
            }

            // After a user cancel, the signed URL is discarded and the upload goes no further.
            if (cancelled) {
                Log.d(logTag, "onReceivedSignedUrl :User Canceled operation");
                return;
            }

            // Advancing needs both a non-empty URL and status 200, and it happens only from
            // Preparing, so a second URL callback cannot start a second upload.
            if (!signedurl.isEmpty() && status == SendLogsFragment.signedUrlCode) {
                signedUrl = signedurl;
                if (uploadState.equals(UploadState.Preparing)) {
                    uploadState = UploadState.Uploading;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.upload_progress_sec));
                    }
                    uploadToSignedUrl();
                }
            } else {
                Log.e("Could not receive upload Url from server");
                // Any status other than 200 closes the progress dialog and shows the error dialog.
                // A status of 200 with an empty URL only logs, and the progress dialog stays open.
                if (status != SendLogsFragment.signedUrlCode) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (!cancelled) {
                        if (errorDialog == null) {
                            // showErrorDialog only builds the dialog; the next check shows it, and
                            // an already built dialog is shown again rather than rebuilt.
                            showErrorDialog(status);
                        }
                        if (errorDialog != null && !errorDialog.isShowing()) {
                            errorDialog.show();
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedIsZipUpload(boolean isZipUploaded, int status) {
            Log.d("onReceivedIsZipUpload :" + isZipUploaded);
            if (reactUi) {
                Log.d("onReceivedIsZipUpload :Don't handle callback for reactnative UI");
                return;
            }

            if (cancelled) {
                Log.d(logTag, "onReceivedIsZipUpload :User Canceled operation");
                return;
            }

            // A finished zip upload with status 201 moves Uploading to Finishing and reports
            // success through sendLogUploadStatus. onReceivedUploadStatus, which acts only in
            // Finishing, is the next step here.
            if (isZipUploaded && status == SendLogsFragment.uploadStatusCode) {
                if (uploadState.equals(UploadState.Uploading)) {
                    uploadState = UploadState.Finishing;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.upload_progress_final_fin));
                    }
                    sendLogUploadStatus(isZipUploaded);
                }
            } else {
                //show the error dialog on failure

                if ((status != SendLogsFragment.uploadStatusCode)) {
                    // Like the other callbacks, this one checks progressDialog for null first.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (!cancelled) {
                        if (errorDialog == null) {
                            showErrorDialog(status);
                        }
                        if (errorDialog != null && !errorDialog.isShowing()) {
                            errorDialog.show();
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedUploadStatus(boolean isUploadedSuccessfully, int code) {
            Log.d(logTag, "onReceivedUploadStatus :" + code);

            if (reactUi) {
                Log.d("onReceivedUploadStatus :Don't handle callback for reactnative UI");
                return;
            }


            // Unlike the two earlier callbacks, a cancel does not stop this one: it still clears
            // the progress flag and updates or closes the dialogs.
            if (cancelled) {
                Log.d(logTag, "onReceivedUploadStatus :User Canceled operation but log upload already done , So continue and update UI");
            }
            Log.d("Got upload status" + isUploadedSuccessfully);
            // The in-progress flag is cleared on every status that reaches this point, whether
            // success or failure.
            if (prefs != null) {
                prefs.putBoolean("SDP Client Log Upload progress", false);
                prefs.commit();
            }
            // A success needs code 204 and the Finishing state. The progress dialog then turns
            // into a completion notice: Cancel hidden, Ok shown, bar fixed at 100.
            if (isUploadedSuccessfully && code == SendLogsFragment.uploadDoneCode) {
                if (uploadState.equals(UploadState.Finishing)) {
                    uploadState = UploadState.Success;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.upload_progress_func_done));
                        progressDialog.setTitle(getString(R.string.upload_progress_final_func_done));
                        // The dialog is already showing here, so getButton returns the buttons
                        // created in showUploadProgress.
                        progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                        progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(100);
                    }
                }
            } else {
                Log.e("Got upload status : failed" + isUploadedSuccessfully);
                // Here the progress dialog is dismissed but its reference is kept until resetState
                // clears it.
                if (code != SendLogsFragment.uploadDoneCode) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (!cancelled) {
                        if (errorDialog == null) {
                            showErrorDialog(code);
                        }
                        if (errorDialog != null && !errorDialog.isShowing()) {
                            errorDialog.show();
                        }
                    }
                }
            }
        }

    };
    /**
     * Shared by every upload step; null when no upload dialog exists.
     */
    ProgressDialog progressDialog = null;
    /**
     * Set by the Cancel button and by onDetach; cleared by resetState and by showErrorDialog.
     */
    boolean cancelled = false;
    UploadState uploadState = UploadState.Preparing;
    /**
     * Loaded lazily from the SDP profile before an upload starts; it stays null without an SDP
     * profile, and then every flag write is skipped.
     */
    Prefs prefs = null;
    private String signedUrl;


    /**
     * On confirm, deletes only the first SDP profile found, after clearing the login notification,
     * the transient credentials and the saved policy. It then calls unEnroll whether or not a
     * profile was found.
     */
    private void showUnenrollConfirm() {

        AlertDialog.Builder builder = new ThemedAlertBuilder(getActivity());
        builder.setCancelable(true)
                .setTitle(R.string.confirm_unenroll_title)
                .setMessage(R.string.confirm_unenroll_msg)
                .setPositiveButton(R.string.conform_unenroll_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                for (VpnProfile conn : JunosApplication.getApplication().getProfiles()) {
                                    if (conn.isSDPProfile()) {
                                        //delete the SDP profile
                                        try {
                                            // A failure to cancel the notification is printed and
                                            // does not stop the rest of the unenroll.
                                            JunosApplication.getApplication().cancelVodLoginNotification();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        JunosApplication.getApplication().clearTransientVpnAuthCredential();
                                        PZTPolicyManager.savePolicyAsJson("");
                                        //force delete the profile
                                        net.obralix.connection.ConnectionApiImpl.Companion.createInstance().deleteProfile(conn.getName());
                                        break;
                                    }
                                }

                                //trigger unenroll
                                ModuleRegistry.getProxy(this, ManagedPolicyHandler.class, null).unEnroll(true, new WeakReference<Activity>(getActivity()));
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });


        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onDetach() {
        // Once detached, navigation taps do nothing, and cancelled makes the signed-URL and zip
        // callbacks return early.
        super.onDetach();
        fragmentListener = null;
        cancelled = true;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.menu_settings);
    }

    /**
     * True for MANAGED_CLIENT and PWS; only these modes pass mSdpCallback to the controller.
     */
    private boolean isManagedMode() {
        if (DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT
                || (DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.PWS)) {
            return true;
        }
        return false;
    }
    /**
     * Opens a horizontal, indeterminate bar with no percent or count text. Its Cancel button marks
     * the upload cancelled; its Ok button stays hidden until the success step shows it. The back
     * key can close it, but a touch outside cannot.
     */
    private void showUploadProgress()
    {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(getString(R.string.upload_progress_desc));
        progressDialog.setMessage(getString(R.string.upload_progress_init));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel" , new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    // Setting cancelled here makes the remaining callbacks stop, except the final
                    // status callback.
                    cancelled = true;
                    if (prefs != null) {
                        prefs.putBoolean("SDP Client Log Upload progress", false);
                        prefs.commit();
                    }
                }
            }
        });
        progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    // resetState after Ok lets the next upload start from Preparing.
                    resetState();

                    if (prefs != null) {
                        prefs.putBoolean("SDP Client Log Upload progress", false);
                        prefs.commit();
                    }

                }
            }
        });
        progressDialog.show();
        // The button can only be fetched after show(), because an AlertDialog creates its buttons
        // when it is shown.
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    /**
     * Resets the state and opens the progress dialog before marking the upload in progress. Log
     * files are collected only when an SDP profile exists. The request for the upload URLs is what is expected to
     * deliver the signed URL through onReceivedSignedUrl.
     */
    private synchronized void startUpload() {
        // Clearing state first drops any old dialogs and the cancelled flag before the new
        // progress dialog opens. The method is synchronized, so two starts cannot interleave these
        // field updates.
        resetState();
        showUploadProgress();

        uploadState = UploadState.Preparing;
        if (prefs != null) {
            prefs.putBoolean("SDP Client Log Upload progress", true);
            prefs.commit();
        }
        VpnProfile tmpSdpProf = JunosApplication.getApplication().getSDPProfile();
        // Without an SDP profile, logFiles is not refreshed and the previous list (or null) is
        // what gets uploaded.
        if((tmpSdpProf != null && tmpSdpProf.isSDPProfile()))
        {
            logFiles = sendLogs.emailLogs(null, null, true);
        }
        ModuleRegistry.getProxy(this, ManagedPolicyHandler.class, null).requestLogUploadUrls();
    }

    private void uploadToSignedUrl() {
        try {
            // Both the file list and the URL must be non-empty; otherwise the error dialog is
            // shown with code 1000.
            if (!logFiles.isEmpty() && !signedUrl.isEmpty()) {
                ModuleRegistry.getProxy(this, ManagedPolicyHandler.class, null).uploadFiles(logFiles, signedUrl);
            } else {
                if (errorDialog == null) {
                    showErrorDialog(SendLogsFragment.uploadErrorCode);
                }
                if (errorDialog != null && !errorDialog.isShowing()) {
                    errorDialog.show();
                }
            }
        } catch (Exception ex) {
            Log.e("uploadLogtoSignedUrl: ", "uploadLogtoSignedUrl upload log to signed url");
            ex.printStackTrace();
        }
    }

    /**
     * Drops the dialog references without dismissing them and returns the state machine to
     * Preparing.
     */
    void resetState() {
        cancelled = false;
        if (logFiles != null && logFiles.isEmpty() == true) {
            logFiles.clear();
        }
        if (progressDialog != null) {
            progressDialog = null;
        }
        if (errorDialog != null) {
            errorDialog = null;
        }
        uploadState = UploadState.Preparing;
    }

    public void showRegion() {
        Context context = getContext();
        if (context != null)
        {
            // The array index is the UI mode minus 70: mode 70 picks entry 0 and mode 72 picks
            // entry 2.
            String[] regionArray = context.getResources().getStringArray(
                    R.array.ui_modes_extended);
            // UI mode values start at 70
            String regionMode = regionArray[UiModeManager.getUiMode()-70];
            regionLine.setSelectedText(regionMode);
        }
    }


    //Show restart dialog popup
    private void showRestartDialog(Boolean enabled) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.settings_restart_apps);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                PrefUtils.saveToBooleanPrefs(requireContext(), "key_enable_react_ui", !enabled);
                getActivity().finishAffinity();
                dialog.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * When cancelled is set, no dialog is built: a showing error dialog is dismissed and cancelled
     * is cleared. Otherwise a dialog is built and stored but not shown; callers show it.
     */
    void showErrorDialog(int errorCode)
    {
        if (cancelled)
        {
            Log.d("progress dialog cancelled by user");
            if(errorDialog != null)
            {
                if(errorDialog.isShowing())
                {
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
            cancelled = false;
        }
        else
        {
            String errorString = getString(R.string.upload_log_error);

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(getString(R.string.upload_log_error_title))
                    .setMessage(errorString)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry requires a network connection; without one a snackbar appears
                            // and the error dialog stays open. startUpload then resets state and
                            // writes and commits the flag again.
                            if (mAndroidWrapper.isNetworkConnected()) {
                                dialog.dismiss();
                                if (prefs != null) {
                                    prefs.putBoolean("SDP Client Log Upload progress", true);
                                }
                                startUpload();
                            } else {
                                final String noConnectivity = getResources().getString(R.string.no_connectivity);
                                SnackbarHelper.showSnackbar(getActivity(), noConnectivity, Snackbar.LENGTH_SHORT);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Cancel clears the upload state so that a later start begins from
                            // Preparing.
                            resetState();

                            if (prefs != null) {
                                prefs.putBoolean("SDP Client Log Upload progress", false);
                            }

                        }
                    })
                    .create();
            errorDialog = alertDialog;
        }
    }

    // Called after the UI mode selection changed
    @Override
    public void onSettingsChanged() {
        // Popping the back stack leaves the mode screen before the region text is refreshed.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
        showRegion();
        // Only mode 72 asks for an app restart.
        if (UiModeManager.getUiMode() == 72) {
            //show restart dialog popup
            showRestartDialog(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.setting_fragment, parent, false);

        // The wrapper is obtained here and later used by the upload line and by Retry, so those
        // actions rely on this method having run.
        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

        LinkedLine softTokenLine = v.findViewById(R.id.softtoken_line);
        softTokenLine.setAction(new View.OnClickListener() {
            public void onClick(View view) {
                if (fragmentListener != null) {
                    fragmentListener.onFragmentSelected(new SoftTokenListFragment());
                }
            }
        });

        LinkedLine certImportLine = v.findViewById(R.id.certificate_line);
        certImportLine.setAction(new View.OnClickListener() {
            public void onClick(View view) {
                if (fragmentListener != null) {
                    fragmentListener.onFragmentSelected(new CertificateImportFragment());
                }
            }
        });


        LinkedLine logLine = v.findViewById(R.id.logging_line);
        logLine.setAction(new View.OnClickListener() {
            public void onClick(View view) {
                if (fragmentListener != null) {
                    fragmentListener.onFragmentSelected(new LogSettingsFragment());
                }
            }
        });

        regionLine = v.findViewById(R.id.region_line);
        // regionLine must be assigned before showRegion writes the selected text into it.
        showRegion();
        regionLine.setAction(new View.OnClickListener() {
            public void onClick(View view) {
                if (supportEmailSender == null) {
                    supportEmailSender = new ModeSettingsFragment();
                    supportEmailSender.setListener(SendLogsFragment.this);
                }
                if (fragmentListener != null) {
                    fragmentListener.onFragmentSelected(supportEmailSender);
                }
            }
        });


        sdpLine = v.findViewById(R.id.sdp_line);
        // The upload line shows only with both an SDP profile id and an SDP profile; enrolment
        // callbacks may change this later.
        if (mAndroidWrapper.hasSdpProfileId() && JunosApplication.getApplication().getSDPProfile() != null) {
            sdpLine.setVisibility(View.VISIBLE);
        }
        sdpLine.setAction(new View.OnClickListener() {
            public void onClick(View view) {
                if (mAndroidWrapper.isNetworkConnected()) {
                    // On API 26 to 28, READ_EXTERNAL_STORAGE must be granted first. If it is
                    // missing, a request is issued, and the upload starts from
                    // onRequestPermissionsResult instead. Other API levels start the upload at
                    // once.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        if (requestPermissionIfNeeded( Manifest.permission.READ_EXTERNAL_STORAGE, permissionRequestCode)) {
                            if (prefs == null && JunosApplication.getApplication().getSDPProfile() != null) {
                                prefs = JunosApplication.getApplication().getLogUploadPrefs(JunosApplication.getApplication().getSDPProfile());
                            }
                            startUpload();
                        }
                    } else {
                        if (prefs == null && JunosApplication.getApplication().getSDPProfile() != null) {
                            prefs = JunosApplication.getApplication().getLogUploadPrefs(JunosApplication.getApplication().getSDPProfile());
                        }
                        startUpload();
                    }
                }
                else {
                    final String noConnectivity = getResources().getString(R.string.no_connectivity);
                    SnackbarHelper.showSnackbar(getActivity(), noConnectivity, Snackbar.LENGTH_SHORT);

                }
            }
        });


        // Unenroll is offered only in MANAGED_CLIENT, not in PWS, although both count as managed
        // above.
        if (DpcApplication.getAppMode() == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT) {
            // show the Unenroll button
            final LinkedLine unenroll = v.findViewById(R.id.unenroll_sdp);
            unenroll.setVisibility(View.VISIBLE);

            unenroll.setAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnenrollConfirm();
                }
            });
        }


        // Send the screen view event if analytics tracking is available
        if (AnalyticsTracker.getInstance() != null)
            AnalyticsTracker.getInstance().logFragmentScreen(this, "Settings");

        // startUpload needs this instance to collect the log files.
        sendLogs = new SendLogs(getActivity());


        if (isManagedMode()) {
            ModuleRegistry.getProxy(this, SDPEnrollmentController.class, mSdpCallback);
        }

        // The stored preference is inverted: a value of true means the native upload callbacks are
        // handled.
        reactUi = !PrefUtils.getBooleanPrefs(getActivity(), "key_enable_react_ui");
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement FragmentListener leaves the navigation lines
        // inert.
        if (context instanceof FragmentListener) {
            fragmentListener = (FragmentListener) context;
        }
    }

    private void sendLogUploadStatus(Boolean uploadSuccess){
        ManagedPolicyHandler handler = ModuleRegistry.getProxy(this, ManagedPolicyHandler.class, null);
        handler.reportLogUploadStatus(uploadSuccess);
    }

    /**
     * Returns true when the permission is already granted. Otherwise it issues the request and
     * returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public boolean requestPermissionIfNeeded(String permission, int requestCode)  {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permission)
                == PackageManager.PERMISSION_DENIED) {
            // Directly ask for the permission
            requestPermissions(new String[] { permission }, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Other request codes are ignored; a denial does nothing and shows no message.
        if (requestCode != permissionRequestCode) return;

        // An empty result array, which Android delivers when the request is interrupted, is
        // treated as no grant.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(logTag,"onRequestPermissionsResult :User granted permission");
            if (prefs == null && JunosApplication.getApplication().getSDPProfile() != null) {
                prefs = JunosApplication.getApplication().getLogUploadPrefs(JunosApplication.getApplication().getSDPProfile());
            }
            startUpload();
        }
    }

}
