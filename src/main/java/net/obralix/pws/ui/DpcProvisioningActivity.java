/*
 * Runs the on-device enrolment screens for a work profile or a fully managed device, driven by a
 * workspace service that reports state changes back to this activity. The service proxy is created
 * in onCreate together with a client whose callbacks hop onto the UI thread and feed updateStatus.
 * updateStatus picks a layout, dialog or outside activity for each state; user actions and
 * returned activity results send messages back to the service, which answers with the next state.
 * The current and previous layout ids are shared by setViewIfModified, the support page, back
 * handling and saved-state restore, while several flags stop dialogs and the provisioning intent
 * from being shown twice. The client is unregistered when the activity is destroyed or the user
 * cancels to the welcome screen.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorbeno.api.JsonWrapperImpl;
import com.google.android.material.snackbar.Snackbar;

import java.util.Set;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.ui.BaseActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.permissions.PermissionRequester;
import net.obralix.modules.policy.PolicyProvider;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.proto.RegisterRespMsg;
import net.obralix.modules.proto.SamlRegisterMsg;
import net.obralix.modules.proto.SessionTokenRegisterMsg;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.AndroidWrapper;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.IVpnProfileManager;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.navigation.PageRouter;

/**
 * Implements the permission callback so GET_ACCOUNTS results reach
 * onPermissionsGranted/onPermissionsDenied, and the support page listener so that page can ask to
 * go back through switchToPreviousScreen.
 */
public class DpcProvisioningActivity extends BaseActivity implements PermissionRequester.Callback
        , SupportFragment.PreviousScreenListener {
    /**
     * Prefix for the saved-state keys that hold EditText contents: each key is this prefix plus
     * the view's numeric id, and loadViewParams strips the prefix and parses the rest back into an
     * id.
     */
    private static final String VIEW_ID = "item_";
    /**
     * Saved-state key for the layout id in use when state was saved; the default 0 read back in
     * loadViewParams means nothing was stored.
     */
    private static final String VIEW_ID_KEY = "view_id";

    private static final String SCREEN_ENROLLMENTCOMPLETEVIEW = "EnrollmentCompleteView";
    private static final String SCREEN_EMAILPINVIEW = "EmailPinView";
    /**
     * Request codes 1 to 4 are all distinct so onActivityResult can tell the managed profile,
     * SAML, managed device and AAA results apart; the device admin request in
     * displayDeviceAdminWarning uses 1001, which matches none of them and goes straight to super.
     */
    private static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;
    private static final String WORKSPACE_SUPPORT_FRAGMENT_TAG = "WORKSPACE_SUPPORT_FRAGMENT_TAG";
    private static final int REQUEST_GET_SAML_ASSERTION = 2;
    private static final int REQUEST_PROVISION_MANAGED_DEVICE = 3;
    private static final int REQUEST_AAA_AUTH = 4;
    /**
     * Static, so one value is shared by every instance for as long as the class stays loaded;
     * displayDeviceAdminWarning clears it and displayContinueDialog then stops showing its dialog.
     */
    public static boolean showContinueDialog = true;
    /**
     * Default for the stored workspace state; takeUserToWelcomeScreen passes the stored text to
     * IWorkspace.State.valueOf, so this must stay the exact name of a State constant.
     */
    public static final String UNSET_STATE = "Unset";
    /**
     * Intent extra key under which the authentication URL is handed to the SAML and AAA
     * activities.
     */
    static final String URL_EXTRA = "url";
    /**
     * Minimum password length for the new Google account, checked on submit and by the focus and
     * text listeners of both password fields.
     */
    public static int MIN_PSW_LEN = 8;

    private Button mSubmitButton;
    EditText mCaEmailAddress;
    EditText mCaPsw_code1;
    EditText mCaPsw_code2;
    private ProgressDialog pleaseWaitDialog;

    private IAndroidWrapper mAndroidWrapper;
    private Fragment fragmentSendLogs;
    private Button mSupportButton;
    private Button mCancelButton;
    private Button mReprovisionButton;
    private FragmentManager fragmentManager;
    /**
     * Set when the user backs out of the system provisioning screen; from then on
     * displayContinueDialog shows nothing.
     */
    private boolean mIsBackPressedOnProvisioningScreen = false;
    /**
     * Per-instance switch so the device admin warning is offered only once;
     * displayDeviceAdminWarning clears it.
     */
    private boolean showDeviceAdminWarning = true;
    private PolicyProvider mPolicy;
    /**
     * Enrollment URL from preferences; when present it replaces the stored auth URL in
     * onAAAAuthenticate.
     */
    private String mEnrollmenturl = null;
    private String mLoginurl = null;
    IWorkspace.Client mWorkspaceClient;
    private IWorkspace mWorkspaceService;
    private AlertDialog mDeviceAdminNotEnabledDialog;
    /**
     * Layout resource id last passed to setContentView, or 0 before any; onPause, onResume and the
     * continue dialog treat the support page specially by checking it.
     */
    private int currentContentView;
    /**
     * The layout shown before the last change, used by onBackPressed to leave the support page.
     */
    private int previousContentView;
    View progBar;
    private String mPwsUrl;
    private String mPwsRealm;
    private EditText mRegEditext;
    private String mRegPinText;
    private EditText mEmailEdittext;
    private TextView mEmailErr;
    private TextView mRegErr;
    /**
     * Sign-in field text captured before the support page replaces the view, so initRegisterUI can
     * put it back.
     */
    private String mEmailText;
    protected PermissionRequester mPermissionPresenter;
    /**
     * Required number of key characters once hyphens and spaces are removed; the formatter inserts
     * a hyphen after each group of four.
     */
    private int mRegValueLen = 8;
    /**
     * Email passed in by the launching intent; initRegisterUI prefills the email field with it and
     * moves focus to the key.
     */
    private String mEmailUsedForDiscovery;
    RegKeyTextWatcher mRegTextWatcher;
    private AlertDialog mCancelWorkspaceWarningDialog;
    /**
     * Most recent dialog from the already-exists case or the Android Q prompt; it is dismissed
     * before being replaced, and while it shows onResume does not ask the service to resend its
     * state.
     */
    private AlertDialog mAlert;
    /**
     * True once a provisioning intent has been sent, so repeated ProfileCreating reports do not
     * launch it again; a cancelled or user-defined result clears it.
     */
    private boolean mCreatingProfile;

    /**
     * Text Watcher for formatting registration key.
     */
    public class RegKeyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after){
        }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count){
        }

        /**
         * Inserts a hyphen into the key as it is typed. Typing a fifth character into "ABCD" gives
         * "ABCDE": keyLen 5, 5 % 4 == 1, lastChar "E", hyphenCount 1, oldHyphenCount 0, sb becomes
         * "ABCD" with modulus 0, and since 0 <= 1 and 5 <= 8 it appends "-E", so the field shows
         * "ABCD-E". Stripped lengths of 6 to 8 fail the % 4 == 1 test and are left as typed.
         */
        private void formatRegKey(Editable s) {
            String value = s.toString();
            value = value.replace("-", "").replace(" ", "");
            int keyLen = value.length();

            if (keyLen > 4) {
                if (keyLen % 4 == 1) {
                    String lastChar = value.substring(keyLen - 1);
                    if (lastChar.equals("-")) {
                        return;
                    }
                    // The division is already integer, so this is keyLen / 4, for example 1 for a
                    // key of five characters.
                    int hyphenCount = (int) Math.floor(keyLen / 4);
                    int entireKeyLength = s.toString().length();
                    // The number of hyphens and spaces stripped out above, compared below against
                    // the hyphens the key should have.
                    int oldHyphenCount = entireKeyLength - keyLen;
                    // setText would call this watcher again and re-enter formatting, so it is
                    // detached around the rewrite and attached again afterwards.
                    mRegEditext.removeTextChangedListener(mRegTextWatcher);
                    StringBuilder sb = new StringBuilder();
                    sb.append(value);
                    // Drops the last character so it can be appended again below, after a hyphen
                    // if one is due.
                    sb.replace(sb.length() - 1, sb.length(), "");

                    // Cond to identify if new pin char is added and we dont have enough(8) characters
                    int modulus = sb.length() % 4;
                    // A hyphen goes in only on a four-character boundary, when the field held no
                    // more separators than expected and the key is not longer than mRegValueLen.
                    // The else branch puts the character back without a hyphen while the key is
                    // still short. At a stripped length of 9 neither branch runs, so the field is
                    // set to the first eight characters alone and the ninth is not kept.
                    if (modulus == 0
                            && oldHyphenCount <= hyphenCount
                            && keyLen <= mRegValueLen) {
                        sb.append("-");
                        sb.append(lastChar);
                    } else if (keyLen < mRegValueLen) { // Cond to check if user press backspace and characters deleted are not -
                        sb.append(lastChar);
                    }
                    mRegEditext.setText(sb.toString()); // set respective to editText
                    // Moves the cursor to the end after setText, so further typing continues after
                    // the inserted hyphen.
                    mRegEditext.setSelection(mRegEditext.getText().toString().length());
                    mRegEditext.addTextChangedListener(mRegTextWatcher);
                }
            }
        }

        /**
         * Formats first and then validates the field's current text, which may by now have been
         * rewritten by formatRegKey; the error label stays visible until the stripped key is
         * exactly mRegValueLen long.
         */
        @Override
        public void afterTextChanged(Editable s){
            formatRegKey(s);
            if (!isRegKeyValid(mRegEditext.getText().toString())) {
                mRegErr.setText(R.string.bad_reg_msg);
                mRegErr.setVisibility(View.VISIBLE);
            } else {
                mRegErr.setText("");
                mRegErr.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Ignores hyphens and spaces, so both "ABCD-EFGH" and "ABCDEFGH" pass with the default length
     * of 8, while "ABCD-EFG" fails.
     */
    private boolean isRegKeyValid(String value) {
        value = value.replace("-", "").replace(" ", "");
        return (value.length() == mRegValueLen);
    }

    /**
     * Sets the application mode, with a managed-client enrolment taking precedence over a VPN
     * profile and UNKNOWN as the fallback. It then stops listening to the service and cancels the
     * work-profile process, reopens LaunchActivity when provisioning had not got past profile
     * creation, and finally closes this activity.
     */
    private void takeUserToWelcomeScreen() {
        if (mAndroidWrapper.isMcEnrolled()) {
            DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT);
        } else if (isVpnProvisioned()) {
            DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.VPN);
        } else {
            DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.UNKNOWN);
        }
        //Cancel provisioning process
        String cancelState = mAndroidWrapper.getPrefs().getString("workspaceState", UNSET_STATE);
        // The state is read before the client is unregistered and the process is cancelled, so the
        // choice below uses the state as it stood when the user cancelled. valueOf throws
        // IllegalArgumentException if the preference holds text that is not a State name.
        IWorkspace.State currentState = IWorkspace.State.valueOf(cancelState);
        ModuleRegistry.unregisterClient(mWorkspaceClient);
        mWorkspaceService.cancelWorkProfileProcess();

        // Only these early states open LaunchActivity; from later states the activity just
        // finishes.
        if (currentState.in(IWorkspace.State.Unset,
                IWorkspace.State.GettingAuthType,
                IWorkspace.State.GotAuthTypeSaml,
                IWorkspace.State.SamlRegistering,
                IWorkspace.State.PinRegistering,
                IWorkspace.State.GotAuthTypePin,
                IWorkspace.State.AcceptingEula,
                IWorkspace.State.ProfileCreating)) {
            startActivity( new Intent(this, LaunchActivity.class));
        }

        finish();
    }


    /**
     * A VPN counts as provisioned when the application holds at least one VPN profile.
     */
    private boolean isVpnProvisioned(){
        if(!getVpnApplicationReference().getProfiles().isEmpty()) {
            Log.d("VPN profile found");
            return true;
        }
        return false;
    }

    /**
     * Requires the application object to implement IJunosApplication; otherwise the cast throws
     * ClassCastException.
     */
    private IJunosApplication getVpnApplicationReference() {
        return (IJunosApplication) getApplicationContext();
    }

    /**
     * Requests the authentication type for the configured URL and realm.
     */
    private void getAuthType() {
        // It reads mPwsUrl and mPwsRealm at the time of the call, and either may be null if the
        // launching intent left them out. A plain message (not an anonymous subclass): the call
        // reaches the service as JSON, and Gson writes an anonymous class as null.
        AuthTypeMsg msg = new AuthTypeMsg();
        // The message carries whatever URL and realm onCreate read from the intent.
        msg.url = mPwsUrl;
        msg.realm = mPwsRealm;
        mWorkspaceService.getAuthType(msg);
    }

    /**
     * The warning is skipped when the setup wizard started provisioning, when this app is already
     * device owner or device admin, when it was already shown once, or when its dialog is on
     * screen. Otherwise it is shown only in ProfileCreating or CreatingAccount, and only if the
     * policy allows a full device wipe.
     */
    private boolean shouldWeDisplayDeviceAdminWarning(IWorkspace.State state) {
        if (isProvisioningLaunchedByWizard()
                || mAndroidWrapper.isDeviceOwner()
                || mAndroidWrapper.isPulseAppDeviceAdmin()
                || !showDeviceAdminWarning) {
            return false;
        }

        if (mDeviceAdminNotEnabledDialog != null
                && mDeviceAdminNotEnabledDialog.isShowing()) {
            return false;
        }

        // For every other state the answer is false, whatever the policy says.
        if (state.in(IWorkspace.State.ProfileCreating,
                IWorkspace.State.CreatingAccount)) {
            return mPolicy.isFullDeviceWipeAllowed();
        }
        return false;
    }

    /**
     * A stored setup-wizard mode other than MODE_OFF means the wizard started provisioning; a
     * missing value counts as MODE_OFF.
     */
    private boolean isProvisioningLaunchedByWizard() {
        return mAndroidWrapper.getPrefs().getInt(AndroidWrapper.SETUP_WIZARD_KEY, AndroidWrapper.MODE_OFF)
                != AndroidWrapper.MODE_OFF;
    }

    /**
     * Builds the service client, gets the policy, workspace and system proxies, then reads the
     * enrollment preferences and intent extras. No state is requested here; onResume does that,
     * and the answer arrives through the client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JsonWrapperImpl.init();
        Log.d("onCreate");

        // The service may call back off the main thread, so both callbacks post to the UI thread
        // before touching views.
        mWorkspaceClient = new IWorkspace.Client() {
            @Override
            public void onDpcError(IWorkspace.DpcErrorMsg error_msg) {
                final IWorkspace.DpcErrorMsg error = error_msg;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setReason(error.code + ": " + error.userMessage);
                        // An error carries only the current state, so it is passed as both new and
                        // old state. The switch therefore sees a repeat; for example, in
                        // ProfileEnabling the newState != oldState test fails and nothing
                        // navigates.
                        updateStatus(error.currentState, error.currentState, error.userMessage, true);
                    }
                });
            }

            @Override
            public void onStateChanged(IWorkspace.DpcStateMsg state_msg) {
                final IWorkspace.DpcStateMsg msg = state_msg;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus(msg.newState, msg.oldState, msg.reason, false);
                    }
                });
            }
        };

        mPolicy = ModuleRegistry.getProxy("prov.activity",
                PolicyProvider.class, null);
        // Passing the client here is what routes the workspace service's state and error callbacks
        // to this activity; it is unregistered in onDestroy and takeUserToWelcomeScreen.
        mWorkspaceService = ModuleRegistry.getProxy("prov.activity", IWorkspace.class, mWorkspaceClient);
        mAndroidWrapper = ModuleRegistry.getProxy("prov.activity", IAndroidWrapper.class, null);

        mRegTextWatcher = new RegKeyTextWatcher();
        mEnrollmenturl = mAndroidWrapper.getPrefs().getString("PZT_ENROLLMENT_URL", null);
        mLoginurl = mAndroidWrapper.getPrefs().getString("PZT_LOGIN_URL", null);
        Log.d("DPC Provission Activity enrollurlment URL :" + mEnrollmenturl + "loginurl :" + mLoginurl);

        // Both values are only logged here; only mEnrollmenturl is used later, in
        // onAAAAuthenticate.
        if (mEnrollmenturl == null && mLoginurl == null) {
            Log.d(" No headers received from server for enrollment, normal flow");

        } else {
            Log.d(" Able to fetch enrollment and login details");
        }
        // Any of these may be null when the launching intent leaves them out; url and realm are
        // sent as they are by getAuthType.
        mPwsUrl = getIntent().getStringExtra("url");
        mPwsRealm = getIntent().getStringExtra("realm");
        mEmailUsedForDiscovery = getIntent().getStringExtra("email");
    }



    /**
     * Asks the service to create the work account; the service answers with AfW states such as
     * FetchingAfwAuthToken or AfwAccountProfileCreationFailed.
     */
    private void registerAfw() {
        Log.d("registerAfw");
        mWorkspaceService.createAfwAccount();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving any screen other than the support page confirms completion to the service.
        if (currentContentView != R.layout.sendlogs) {
            mWorkspaceService.completionConfirmed();
        }
        Log.d("onPause");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume");
        // Asks the service to resend its state, which comes back through onStateChanged and
        // redraws the matching screen. This is skipped on the support page so it stays up, and
        // while mAlert is showing so that dialog is not disturbed.
        if (currentContentView != R.layout.sendlogs) {
            if (mAlert == null || !mAlert.isShowing()) {
                mWorkspaceService.requestState();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the layout id and the text of the touchable EditTexts on top of the framework's
        // own saved state.
        storeViewData(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called after onCreate with a non-null bundle, so the layout can be rebuilt before
        // onResume asks the service for its state.
        loadViewParams(savedInstanceState);
    }

    private void loadViewParams(Bundle savedInstanceState) {
        // 0 is the default when nothing was saved, and a saved value of 0 means no layout had been
        // set yet, so there is nothing to restore.
        if (savedInstanceState.getInt(VIEW_ID_KEY, 0) <= 0) {
            return;
        }
        try {
            int viewId = savedInstanceState.getInt(VIEW_ID_KEY);
            // The support page is rebuilt with its fragment, and both ids are set to it, so back
            // from this page then has no earlier screen to return to.
            if (viewId == R.layout.sendlogs) {
                setSendLogsView();
                currentContentView = viewId;
                previousContentView = viewId;
            } else {
                // Any other layout is only reinflated; the state that onResume requests fills it
                // in. A failure here is logged and the field restore below is skipped.
                setViewIfModified(savedInstanceState.getInt(VIEW_ID_KEY, 0));
            }
        } catch (Exception ex) {
            Log.e("Failed to load view with id:" + savedInstanceState.getInt(VIEW_ID_KEY, 0));
            return;
        }

        // Puts saved text back into fields that exist in the restored layout, for example "item_"
        // + an id becoming that EditText's text. The "view_id" key lacks the prefix and is
        // skipped; keys that do not parse or do not name an EditText are logged and ignored.
        Set<String> set = savedInstanceState.keySet();
        for (String k : set) {
            try {
                if (k.contains(VIEW_ID)) {
                    EditText field = (EditText) findViewById(
                            Integer.parseInt(k.replace(VIEW_ID, ""))
                    );
                    if (field != null) {
                        field.setText(savedInstanceState.getString(k));
                    }
                }
            } catch (Exception e) {
                Log.d("Wrong value in bundle:{}", k);
            }
        }
    }

    private void storeViewData(Bundle savedInstanceState) {
        // The current layout id is saved first so loadViewParams can reinflate that layout before
        // refilling its fields.
        savedInstanceState.putInt(VIEW_ID_KEY, currentContentView);
        // Only the EditTexts that the decor view lists as touchables are saved.
        for (View view : getWindow().getDecorView().getTouchables()) {
            if (view instanceof EditText) {
                String viewId = String.valueOf(view.getId());
                String value = ((EditText) view).getText().toString();
                savedInstanceState.putString(VIEW_ID + viewId, value);
            }
        }
    }

    /**
     * Only logs the reason; it changes no state.
     */
    void setReason(String reason) {
        Log.d("Reason for state changed is " + reason);
    }

    /**
     * Central handler for every service state report. It may show the device admin warning and
     * stop there; otherwise it may show the continue dialog, enable the cross-profile send-logs
     * intent, and then run the action for newState, often depending on oldState or the error flag.
     */
    protected void updateStatus(IWorkspace.State newState,
                                IWorkspace.State oldState,
                                final String reason,
                                boolean error) {
        Log.d("updateStatus from " + oldState + " to " + newState
                + " due to " + reason + " with error=" + error);

        // The device admin warning takes priority: the switch and the setReason call at the end
        // are skipped for this update.
        if (shouldWeDisplayDeviceAdminWarning(newState)) {
            displayDeviceAdminWarning();
            return;
        }
        if (shouldWeDisplayContinueDialog(newState, reason)) {
            displayContinueDialog();
        }
        // Enabled only when not upgrading from a managed client, with no reason, and outside the
        // pre-registration and EULA states.
        if (shouldWeEnableCrossProfileSendLogsIntent(newState, reason)) {
            mAndroidWrapper.enableSendLogsCrossProfileIntent();
        }

        Log.d("State : " + newState.name());
        switch (newState) {
            case Unset:
                // Returning to Unset from managed-client SDP enrollment clears the managed-client
                // and SDP-allowed flags and the stored SDP version, and does nothing more.
                if (oldState == IWorkspace.State.ManagedClientSDPEnrollment) {
                    mAndroidWrapper.setMcEnrolled(false);
                    mAndroidWrapper.setSdpEnrollAllowed(false);
                    mAndroidWrapper.setSdpVersionFromUrl("");
                    break;
                }
                // Checked before the oldState branches below, so a managed-client device reports
                // its upgrade even on the first Unset report.
                if (mAndroidWrapper.isMcEnrolled()) {
                    mWorkspaceService.onUpgradeFromManagedClientDevice();
                }

                // The first report, Unset to Unset, starts authentication by requesting the auth
                // type; after SessionTokenRegistering or GettingAuthTypeFailed the activity stays
                // as it is; any other previous state sends the user to LoginActivity and closes
                // this screen.
                if (oldState == IWorkspace.State.Unset) {
                    setViewProgressBar(R.string.authenticating);
                    getAuthType();
                    break;
                } else if (oldState == IWorkspace.State.SessionTokenRegistering
                        || oldState == IWorkspace.State.GettingAuthTypeFailed) {
                    break;
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case GettingAuthType:
                if (error) {
                    showError(reason);
                }
                break;
            case GotAuthTypePin:
                // The PIN auth type is acknowledged to the service before the email and key form
                // is shown.
                mWorkspaceService.onGotAuthType();
                dismissPleaseWaitDialog();
                initRegisterUI();
                break;

            case SessionTokenRegistering:
            case ManagedClientSDPEnrollment:
                if (error) {
                    // A failed session-token or SDP step goes back to the login page with the
                    // service's reason, or a generic registration error when the reason is null.
                    PageRouter.navigateTo(this, PSActivity.LOGIN, "error",
                            reason != null ? reason : getString(R.string.error_register_failed));
                    finish();
                }
                break;
            case GotAuthTypeSessionToken:
                dismissPleaseWaitDialog();
                onAAAAuthenticate();
                break;
            case GotAuthTypeSaml:
                dismissPleaseWaitDialog();
                // No view is passed; onSamlAuthenticate ignores its argument.
                onSamlAuthenticate(null);
                break;
            case SamlRegistering:
                break;
            case PinRegistering:
                // Without an error a wait dialog covers the submission; with one, the wait dialog
                // is removed and the reason is shown in a dialog, leaving the form in place for
                // another try.
                if (!error) {
                    launchPleaseWaitDialog(getResources().getString(R.string.submitting), null);
                } else {
                    dismissPleaseWaitDialog();
                    AlertDialog.Builder builder = new ThemedAlertBuilder(this);
                    builder.setTitle(R.string.unable_to_authenticate);
                    builder.setMessage(reason);
                    builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                break;

            // After an AfW account timeout the OK button cancels the whole provisioning through
            // takeUserToWelcomeScreen.
            case AfwAccountNotAttached: {
                dismissPleaseWaitDialog();
                AlertDialog.Builder builder = new ThemedAlertBuilder(this);
                builder.setTitle(R.string.login_error_title);
                builder.setMessage(R.string.login_error_afw_gms_login_timeout);
                builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        takeUserToWelcomeScreen();
                    }
                });
                builder.show();
                break;
            }

            case GettingEula:
                launchPleaseWaitDialog(getResources().getString(R.string.submitting), null);
                break;

            // The failure is acknowledged to the service before going back to login, where the
            // generic registration error is shown.
            case GettingAuthTypeFailed:
                mWorkspaceService.gotAuthTypeFailed();
                PageRouter.navigateTo(this, PSActivity.LOGIN, "error",
                        getString(R.string.error_register_failed));
                finish();
                break;

            case AcceptingEula:
                dismissPleaseWaitDialog();
                setEulaScreen();
                break;

            case GettingPolicy:
                if (error) {
                    showError(reason);
                } else {
                    launchPleaseWaitDialog(getResources().getString(R.string.submitting), null);
                }
                break;

            case ProfileCreating:
                dismissPleaseWaitDialog();
                Log.d("Start creating managed profile on this device");
                setViewProgressBar(R.string.provisioning);

                // The VPN profiles are written into the bundle passed to system provisioning.
                IVpnProfileManager vpnManager = new VpnProfileManager(this);
                PersistableBundle persistableBundle = new PersistableBundle();
                vpnManager.persistProfilesToBundle(persistableBundle);

                //If profile creation intent is called. Dismiss the warn dialog
                dismissCancelWorkspaceWarningDialog();
                // ProfileCreating can be reported more than once, for example again after onResume
                // asks for the state, so the flag keeps the provisioning intent to a single launch
                // until onActivityResult clears it.
                if (!mCreatingProfile) {
                    mCreatingProfile = true;

                    // Under the setup wizard the whole device is provisioned and this activity
                    // finishes at once. Otherwise a managed profile is created, and the bundle
                    // also records whether this app is device admin as "true" or "false".
                    if (isProvisioningLaunchedByWizard()) {
                        mAndroidWrapper.provisionManagedDevice(this
                                , REQUEST_PROVISION_MANAGED_DEVICE, persistableBundle);
                        Log.d("DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE is called");
                        finish();
                    } else {
                        persistableBundle.putString("DEVICE_ADMIN_ENABLED"
                                , Boolean.toString(mAndroidWrapper.isPulseAppDeviceAdmin()));
                        mAndroidWrapper.provisionManagedProfile(this
                                , REQUEST_PROVISION_MANAGED_PROFILE, persistableBundle);

                        Log.d("DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE is called");
                    }
                }
                break;

            case ProfileCreatedDisabledOutSide:
                mAndroidWrapper.enterProfile();
                finish();
                break;

            case ProfileCreatedDisabled:
                // The enterprise type stored in preferences is compared with the afw constant's
                // name; any other value, including none, goes to the permission step.
                String enterpriseType = mAndroidWrapper.getPrefs().getString("enterpriseType", null);
                if (RegisterRespMsg.EnterpriseType.afw.toString().equals(enterpriseType)) {
                    registerAfw();
                } else {
                    Log.d("requesting user permissions");
                    mWorkspaceService.requestUserPermission();
                }
                break;

            case RequestingUserPermission:
                // With GET_ACCOUNTS already granted the Google account query starts at once, using
                // the account from policy settings.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.GET_ACCOUNTS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    Log.d("Accounts permission is already granted.");
                    IWorkspaceRestProtocol.QueryGoogleAccountMsg query = new IWorkspaceRestProtocol.QueryGoogleAccountMsg();
                    query.google_account = mPolicy.getSettings().google_account;
                    mWorkspaceService.queryGoogleAccount(query);

                } else {
                    // The permission prompt opens only on entry to this state, not when the same
                    // state is reported again, so a resumed activity does not prompt a second
                    // time; the result arrives in onPermissionsGranted or onPermissionsDenied.
                    if (oldState != IWorkspace.State.RequestingUserPermission) {
                        Log.d("Request for permission.");
                        PermissionRequester.Builder permission_builder =
                                new PermissionRequester.Builder();
                        permission_builder.setPermissions(new String[]{
                                Manifest.permission.GET_ACCOUNTS});
                        permission_builder.setActivity(this);
                        permission_builder.setTitle(getString(R.string.account_request_permission_title));
                        permission_builder.setRationaleTitle(
                                getString(R.string.account_permission_rationale_title));
                        permission_builder.setRationaleMessage(
                                getString(R.string.account_permission_rationale_desc));
                        permission_builder.setShowRationale(true);
                        permission_builder.setShowSettingsPrompt(false);
                        permission_builder.setShowCheckbox(true);
                        mPermissionPresenter = permission_builder.build();
                        mPermissionPresenter.request(this);
                    }
                }
                break;

            case FetchingAfwAuthToken:
            case CreatingAfwAccountProfile:
                launchPleaseWaitDialog(getResources().getString(R.string.submitting), null);
                break;

            case AfwAccountProfileCreationFailed:
                dismissPleaseWaitDialog();
                setViewIfModified(R.layout.afw_failed);
                break;

            case GoogleAccountCreated:
            case CreatingAccount:
                break;

            case QueryingGoogleAccount:
                setViewProgressBar(R.string.provisioning);
                break;

            case QueryGoogleAccountExists:
                // The retry button tells the service the account exists only when the network is
                // up; otherwise a snackbar is shown.
                setViewIfModified(R.layout.google_account2);
                if(AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance().logSelectContent("Accounts",
                            "Google", "Settings", 1L);
                }

                mSubmitButton = (Button) findView(R.id.retry);
                mSubmitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mAndroidWrapper.isNetworkConnected()) {
                            showError(getResources().getString(R.string.noinet));
                            return;
                        }
                        mWorkspaceService.googleAccountExists();
                    }
                });
                break;

            case CreatingGoogleAccount:
                setViewProgressBar(R.string.creating);
                if(AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance().logSelectContent("Accounts",
                            "Google", "Settings", 1L);
                }
                break;

            // The user can remove the profile, clearing every stored preference and closing, or
            // continue with the existing account. Any earlier mAlert is dismissed before this one
            // is stored, so one such dialog shows at a time.
            case GoogleAccountCreatedAlreadyExists: {
                AlertDialog.Builder builder = new ThemedAlertBuilder(this);
                builder.setTitle("Already exists");
                builder.setMessage("Account "
                        + mPolicy.getSettings().google_account + " already exists.");
                builder.setNegativeButton("Cancel"
                        , new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                mAndroidWrapper.getPrefs().clear();
                                mWorkspaceService.removeProfile();
                                DpcProvisioningActivity.this.finish();
                            }
                        });

                builder.setPositiveButton("Continue"
                        , new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                mWorkspaceService.googleAccountExists();
                            }
                        });
                if(mAlert != null) {
                    mAlert.dismiss();
                }
                mAlert = builder.create();
                mAlert.show();
                break;
            }

            case GoogleAccountCreationFailed:
            case QueryGoogleAccountNotExist:
                initCreateGoogleAccountUI();
                // Both states show the account form, but only a creation failure with a non-empty
                // reason also shows that reason.
                if (newState == IWorkspace.State.GoogleAccountCreationFailed
                        && reason != null && !reason.equals("")) {
                    showError(reason);
                }
                break;

            case AccountCreated:
                Log.w("Gms Login completed successfully state:" + newState);
                break;

            // The timeout layout is shared by several failures; each case sets its own message,
            // button label and listener. setViewIfModified keeps an already shown layout, so only
            // the text and listener change.
            case AccountCreationFailed:
                Log.w("Gms Login failed state:" + newState);
                setViewIfModified(R.layout.timeout);
                TextView mTimeoutMessage = (TextView) findViewById(R.id.reg_timeout2);
                mTimeoutMessage.setText(R.string.provisioning_failed_gms_login);

                Button gmsFailRetryButton = (Button) findViewById(R.id.reg_timeout_retry_button);
                gmsFailRetryButton.setText(getResources().getString(R.string.workspace_reenrol_btn));
                gmsFailRetryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!mAndroidWrapper.isNetworkConnected()) {
                            showError(getResources().getString(R.string.noinet));
                            return;
                        }
                        mWorkspaceService.googleAccountExists();
                    }
                });

                break;
            case GcmRegistering:
                dismissPleaseWaitDialog();
                setViewProgressBar(R.string.provisioning);
                break;

            case SendingDeviceInfoFailed:
            case SendingManagedClientDeviceInfoFailed:
                // Only the managed-client variant dismisses the wait dialog; the device-info
                // variant leaves any dialog alone.
                if(newState == IWorkspace.State.SendingManagedClientDeviceInfoFailed) {
                    dismissPleaseWaitDialog();
                }
                Log.w("DeviceInfo sending failed state:" + newState);
                setViewIfModified(R.layout.timeout);
                TextView mTimeoutTitle = (TextView) findViewById(R.id.reg_timeout2);
                mTimeoutTitle.setText(R.string.deviceinfo_send_timed_out);

                Button mTimeoutRetryBtn = (Button) findViewById(R.id.reg_timeout_retry_button);
                mTimeoutRetryBtn.setText(getResources().getString(R.string.workspace_reenrol_btn));
                mTimeoutRetryBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!mAndroidWrapper.isNetworkConnected()) {
                            showError(getResources().getString(R.string.noinet));
                            return;
                        }
                        // The progress view is shown before the resend so the retry cannot be
                        // tapped again while it runs.
                        setViewProgressBar(R.string.provisioning);
                        mWorkspaceService.resendDeviceInfo();
                    }
                });
                break;

            case GcmRegistrationFailed:
            case ManagedClientGcmRegFailed:
                if(newState == IWorkspace.State.ManagedClientGcmRegFailed) {
                    dismissPleaseWaitDialog();
                }
                // The retry button asks the service to register again, and the outcome comes back
                // as a new state.
                setViewIfModified(R.layout.provisioning_gcm_error);
                Button reregister_button = (Button) findViewById(R.id.gcmreg_retry);
                reregister_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mWorkspaceService.registerGcm();
                    }
                });
                break;

            case ProfileEnabling:
            case Notified:
            case ProfileEnabled:
            case Blocked:
            case Locked:
                // These states all lead to the main navigator, but only on a real change; a
                // repeated report of the same state leaves the screen alone.
                if (newState != oldState) {
                    PageRouter.switchTo(this, R.id.esp_navigator);
                    finish();
                }
                break;

            // Both dialogs are dismissed before the completion screen, so neither is left over it.
            case ProvisioningCompleted:
                dismissCancelWorkspaceWarningDialog();
                dismissPleaseWaitDialog();
                setViewIfModified(R.layout.completionscreen);
                if(AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance().logActivityScreen(this, SCREEN_ENROLLMENTCOMPLETEVIEW);
                }
                break;

            // The failure screen's button offers re-enrolment, which starts provisioning again
            // through reprovision.
            case ManagedClientRegistrationFailed:
                showReEnrolManagedClientDeviceUI();
                Log.d("ManagedClientRegistrationFailed");
                break;
            case ManagedClientEnrolment:
            case ManagedClientRequestPolicy:
            case ManagedClientApplyPolicy:
            case ManagedClientSendDeviceInfo:
            case ManagedDeviceSDPEnrollment:
                break;
            case ManagedClientEnrolmentCompleted:
                dismissPleaseWaitDialog();
                break;
            // A registration failure shows the timeout screen, whose retry button also calls
            // reprovision.
            case RegisterationFailure:
                dismissPleaseWaitDialog();
                initTimeoutUI();
                Log.d("Timeout occur");
                break;
            default:
                Log.w("Unhandled state:" + newState);
                break;
        }
        // Reached on every path except the early return for the device admin warning.
        setReason(reason);
    }

    /**
     * Opens the AAA login page; its result comes back in onActivityResult under REQUEST_AAA_AUTH.
     * For SDP 2.5 String.replace changes every "aaa" in the stored URL, and a stored enrollment
     * URL replaces the URL altogether.
     */
    public void onAAAAuthenticate() {
        Intent intent = new Intent(this, AAAAuthActivity.class);
        String url = mAndroidWrapper.getPrefs().getString("authUrl", "");
        SDPEnrollmentController.SDPVersion sdpVersion = mAndroidWrapper.getSdpVersion();
        if (sdpVersion == SDPEnrollmentController.SDPVersion.VERSION_2_5) {
            // SDP version 2.5 uses the onboard page
            url = url.replace("aaa", "onboard");
        }
        if(mEnrollmenturl != null) {
            intent.putExtra(DpcProvisioningActivity.URL_EXTRA, mEnrollmenturl);
        } else {
            intent.putExtra(DpcProvisioningActivity.URL_EXTRA, url);
        }
        startActivityForResult(intent, REQUEST_AAA_AUTH);
    }

    /**
     * Without a stored auth URL it requests the auth type again instead of opening the SAML page.
     */
    public void onSamlAuthenticate(View v) {
        Intent intent = new Intent(this, SAMLAuthenticationActivity.class);
        String url = mAndroidWrapper.getPrefs().getString("authUrl", null);
        if (url == null) {
            getAuthType();
        } else {
            intent.putExtra(DpcProvisioningActivity.URL_EXTRA, url);
            startActivityForResult(intent, REQUEST_GET_SAML_ASSERTION);
        }
    }

    /**
     * Checks the network, the key, then the email, in that order. The key is sent as displayed,
     * hyphen included, for example "ABCD-EFGH", together with the device model, maker and OS
     * release.
     */
    public void onAuthenticate(View v) {
        if (!mAndroidWrapper.isNetworkConnected()) {
            showError(getResources().getString(R.string.noinet));
            return;
        }

        if (mRegEditext != null
                && isRegKeyValid(mRegEditext.getText().toString())) {
            if( ! StringUtil.isValidEmail(getEditTextEmail())) {
                mEmailErr.setText(R.string.bad_email_msg);
                mEmailErr.setVisibility(View.VISIBLE);
                return;
            }
            RegisterMsg msg = new RegisterMsg();
            msg.user_email = getEditTextEmail();
            /* Registration Key  */
            msg.reg_key = mRegEditext.getText().toString();
            msg.model = Build.MODEL;
            msg.manufacturer = Build.MANUFACTURER;
            msg.os_version = android.os.Build.VERSION.RELEASE;
            // The service answers the registration with PinRegistering, with or without an error.
            if (mAndroidWrapper.isNetworkConnected()) {
                if(AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance().logSelectContent("PWS Auth Mode",
                            "Pin", "Settings", 1L);
                }
                mWorkspaceService.register(msg);

            } else {
                showError(getResources().getString(R.string.e1004_network_err));
            }

            // Hide keyboard
            mRegEditext.requestFocus();
            getApplicationContext();
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden whether or not the registration was sent.
            if (imm != null) {
                imm.hideSoftInputFromWindow(mRegEditext.getWindowToken(), 0);
            }
        } else {
            mRegErr.setText(R.string.bad_reg_msg);
            mRegErr.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the AfW account request again from the AfW failure screen.
     */
    public void onAfwRetry(View v) {
        registerAfw();
    }

    public void onAfwCancel(View v) {
        finish();
    }

    private void popAlertMessage(String title, String message, Integer iconId, Boolean cancelable) {
        AlertDialog.Builder builder = new ThemedAlertBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        if (iconId != null && iconId.intValue() > 0) {
            builder.setIcon(iconId.intValue());
        }
        builder.setCancelable(cancelable);
        builder.setPositiveButton(getString(android.R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Suppressed on the support page, after the user backed out of system provisioning, and once
     * the static flag has been cleared by the device admin warning. Otherwise a new dialog opens
     * on each call.
     */
    private void displayContinueDialog() {
        if (currentContentView != R.layout.sendlogs && !mIsBackPressedOnProvisioningScreen) {
            if (showContinueDialog) {
                (new ThemedAlertBuilder(this))
                        .setTitle(R.string.profile_created)
                        .setMessage(R.string.press_continue_to_provision)
                        .setPositiveButton(R.string.button_continue_provisioning,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        }
    }

    /**
     * Shown after a managed profile is created on Android Q or later; it replaces any dialog held
     * in mAlert.
     */
    private void displayContinueDialogForAndroidQAndAbove() {
        AlertDialog.Builder builder = new ThemedAlertBuilder(this);
        builder.setTitle(R.string.profile_created);
        builder.setMessage(R.string.continue_device_encryption_pop_up);
        builder.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        if(mAlert != null) {
            mAlert.dismiss();
        }
        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * The continue dialog appears only when not upgrading from a managed client, when the update
     * carries no reason, and when the state is not one of those listed; so a state such as
     * AcceptingEula with a null reason shows it.
     */
    private boolean shouldWeDisplayContinueDialog(IWorkspace.State newState,
                                                  String reason) {
        if (mAndroidWrapper.isUpgradingFromMc()) {
            return false;
        }

        if ((reason == null)
                && !newState.in(IWorkspace.State.Unset,
                IWorkspace.State.GettingAuthType,
                IWorkspace.State.GotAuthTypeSaml,
                IWorkspace.State.SamlRegistering,
                IWorkspace.State.GotAuthTypeSessionToken,
                IWorkspace.State.SessionTokenRegistering,
                IWorkspace.State.ProfileCreating,
                IWorkspace.State.ProfileCreatedDisabledOutSide,
                IWorkspace.State.ProfileCreatedDisabled,
                IWorkspace.State.RequestingUserPermission,
                IWorkspace.State.GcmRegistering,
                IWorkspace.State.ProfileEnabled,
                IWorkspace.State.ProfileEnabling,
                IWorkspace.State.Blocked,
                IWorkspace.State.Locked,
                IWorkspace.State.Notified,
                IWorkspace.State.QueryingGoogleAccount,
                IWorkspace.State.QueryGoogleAccountExists,
                IWorkspace.State.CreatingAccount,
                IWorkspace.State.ManagedClientEnrolmentCompleted)) {
            return true;

        }
        return false;
    }

    /**
     * Same preconditions pattern as the continue dialog, but with a shorter list of excluded
     * states covering authentication, PIN, SAML and EULA steps.
     */
    private boolean shouldWeEnableCrossProfileSendLogsIntent(IWorkspace.State newState,
                                                             String reason) {

        if (!mAndroidWrapper.isUpgradingFromMc()
                && (reason == null)
                && !newState.in(IWorkspace.State.Unset,
                IWorkspace.State.PinRegistering,
                IWorkspace.State.SamlRegistering,
                IWorkspace.State.AcceptingEula,
                IWorkspace.State.GettingEula,
                IWorkspace.State.GettingAuthType,
                IWorkspace.State.GettingAuthTypeFailed)) {
            return true;

        }
        return false;
    }



    /**
     * Switches to the progress layout if needed, then sets its label and makes the bar visible, so
     * repeated calls with a new message only change the text.
     */
    public void setViewProgressBar(int msg) {
        setViewIfModified(R.layout.progress);
        TextView msg_view = (TextView) findViewById(R.id.progress_bar_label);
        msg_view.setText(msg);
        progBar = findViewById(R.id.pbar);
        progBar.setVisibility(View.VISIBLE);
    }

    /**
     * Errors appear as a short snackbar and are logged; the screen and state stay as they are.
     */
    public void showError(String error) {
        Log.d("Error msg:" + error);
        SnackbarHelper.showSnackbar(this, error, Snackbar.LENGTH_SHORT);
    }

    /**
     * Confirms completion to the service, as onPause also does.
     */
    public void onCompletionConfirmed(View v) {
        mWorkspaceService.completionConfirmed();
    }

    /**
     * The EULA text comes from preferences; a missing value leaves the view empty.
     */
    private void setEulaScreen() {
        setViewIfModified(R.layout.eula_screen);
        TextView eulaBody = (TextView) findViewById(R.id.EulaView);
        if (eulaBody != null) {
            eulaBody.setText(mAndroidWrapper.getPrefs().getString("eulaContent", null));
        }
    }

    /**
     * Agreement is sent only when the network is up; the service then moves on to its next state.
     */
    public void onEulaAgreed(View v) {
        if (!mAndroidWrapper.isNetworkConnected()) {
            showError(getResources().getString(R.string.noinet));
            return;
        }
        mWorkspaceService.eulaConfirmed();
    }

    /**
     * Declining only shows a notice; the EULA screen stays and nothing is sent to the service.
     */
    public void onEulaDecline(View v) {
        // Showing Alert Message
        new ThemedAlertBuilder(this)
                .setTitle(R.string.cancelprov)
                .setMessage(R.string.eulacancel)
                .setPositiveButton(R.string.okay,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
    }

    /**
     * setContentView runs only when the layout actually changes, so fields keep their contents on
     * repeated reports of the same state. Each real change records the previous layout and rebinds
     * the cancel and support buttons, since the new view tree holds new button objects.
     */
    private void setViewIfModified(int viewId) {
        Log.d("setViewIfModified" + getResources().getResourceEntryName(viewId));
        if (currentContentView == viewId) {
            return;
        }
        previousContentView = currentContentView;
        currentContentView = viewId;
        setContentView(viewId);
        initializeLogandCancelButton();

    }

    /**
     * Not every layout has these buttons, so each listener is attached only when findViewById
     * finds its button.
     */
    public void initializeLogandCancelButton(){
        mCancelButton = null;
        mSupportButton = null;

        mCancelButton = (Button) findViewById(R.id.cancelprov);
        mSupportButton  = (Button) findViewById(R.id.send_log);

        if(mCancelButton != null){
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayWarningDialogForCancel();
                }
            });
        }
        if(mSupportButton != null){
            mSupportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("Support Button clicked");
                    setSendLogsView();
                }
            });
        }
    }


    /**
     * The email and key are saved before the layout changes because the sign-in views are
     * discarded with it; initRegisterUI restores them on return. A new support fragment replaces
     * any earlier one in the container.
     */
    private void setSendLogsView(){
        if(currentContentView == R.layout.gmail_sign_in){
            //Save user entered email and registration pin
            mEmailText  = mEmailEdittext.getText().toString();
            mRegPinText = mRegEditext.getText().toString();
        }

        setViewIfModified(R.layout.sendlogs);
        fragmentSendLogs = new SupportFragment();

        if(fragmentManager == null){
            fragmentManager = getFragmentManager();
        }

        // commitAllowingStateLoss lets the transaction go through even after the activity's state
        // has been saved, instead of throwing.
        fragmentManager.beginTransaction()
                .replace(R.id.support_page_container, fragmentSendLogs,
                        WORKSPACE_SUPPORT_FRAGMENT_TAG).
                commitAllowingStateLoss();
    }

    /**
     * Errors from a previous attempt are cleared first. Then the first password must be at least
     * MIN_PSW_LEN characters, the two must match, and the network must be up, before the email and
     * password are sent.
     */
    public void onCreateGoogleAccount(View v) {

        mCaPsw_code1.setError(null);
        mCaPsw_code2.setError(null);

        if (mCaPsw_code1.getText().toString().length() < MIN_PSW_LEN) {
            mCaPsw_code1.setError(getResources().getString(R.string.err_too_short) + " " + MIN_PSW_LEN);
            return;
        } else if (!mCaPsw_code1.getText().toString().equals(mCaPsw_code2.getText().toString())) {
            mCaPsw_code2.setError(getResources().getString(R.string.password_match_error));
            return;
        }

        if (!mAndroidWrapper.isNetworkConnected()) {
            showError(getResources().getString(R.string.noinet));
            return;
        }

        IWorkspaceRestProtocol.CreateGoogleAccountMsg msg =
                new IWorkspaceRestProtocol.CreateGoogleAccountMsg(
                        mCaEmailAddress.getText().toString(),
                        mCaPsw_code1.getText().toString());
        mWorkspaceService.createGoogleAccount(msg);
    }

    /**
     * Asks again for GET_ACCOUNTS from the retry screen, this time without the rationale.
     */
    public void onAccountCreationRetry(View v) {
        PermissionRequester.Builder permission_builder =
                new PermissionRequester.Builder();
        permission_builder.setPermissions(new String[]{
                Manifest.permission.GET_ACCOUNTS});
        permission_builder.setActivity(this);
        permission_builder.setTitle(getString(R.string.account_request_permission_title));
        permission_builder.setRationaleTitle(
                getString(R.string.account_permission_rationale_title));
        permission_builder.setRationaleMessage(
                getString(R.string.account_permission_rationale_desc));
        permission_builder.setShowRationale(false);
        permission_builder.setShowSettingsPrompt(false);
        mPermissionPresenter = permission_builder.build();
        mPermissionPresenter.request(this);
    }

    /**
     * Starts the Google account query for the account named in policy settings, just as the
     * already-granted path in updateStatus does.
     */
    @Override
    public void onPermissionsGranted() {
        IWorkspaceRestProtocol.QueryGoogleAccountMsg query = new IWorkspaceRestProtocol.QueryGoogleAccountMsg();
        query.google_account = mPolicy.getSettings().google_account;
        mWorkspaceService.queryGoogleAccount(query);
    }

    /**
     * A denial with don't-ask-again closes the activity; otherwise the account permission screen
     * is shown.
     */
    @Override
    public void onPermissionsDenied(boolean donAskAgain) {
        if (donAskAgain) {
            finish();
        } else {
            setViewIfModified(R.layout.account_permission);
        }
    }

    /**
     * Handles the result of each activity or system flow that was started here, then always passes
     * the result to super.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 final Intent data) {
        if(requestCode == REQUEST_PROVISION_MANAGED_PROFILE){

            if(resultCode == Activity.RESULT_OK){
                //managed Profile created successfully
                setResult(Activity.RESULT_OK);
                // On a created profile the send-logs intent is enabled, and on Android Q or later
                // the encryption prompt follows.
                mAndroidWrapper.enableSendLogsCrossProfileIntent();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    displayContinueDialogForAndroidQAndAbove();
                }
            }
            else if(resultCode == Activity.RESULT_FIRST_USER || resultCode == Activity.RESULT_CANCELED){
                //Mark that we are not creating profile
                mCreatingProfile = false;
                // mark back button clicked so it will not display continue dialog.
                mIsBackPressedOnProvisioningScreen = true;
                //Cancelled by user.
                mWorkspaceService.backButtonPressedOnGoogleProvisioningScreen();
                // The flag reset above lets the next ProfileCreating report launch provisioning
                // again, and the service is told the user backed out.
                setResult(resultCode);
            }
        }
        else if(requestCode == REQUEST_PROVISION_MANAGED_DEVICE){
            // Device provisioning ends this activity on OK or on a user-defined result; any other
            // result only reaches super.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
                Log.d("onActivityResult: ACTION_PROVISION_MANAGED_DEVICE : Success :" + resultCode);
                setResult(resultCode);
                finish();
                return;
            }
        }
        else if (requestCode == REQUEST_GET_SAML_ASSERTION){
            if(resultCode == RESULT_OK){
                // data must not be null when the result is OK.
                SamlRegisterMsg samlMsg = new SamlRegisterMsg();
                // On RESULT_OK, the post URL and SAML response extras are forwarded to the service
                // behind a wait dialog.
                samlMsg.url = data.getStringExtra("PostUrl");
                samlMsg.saml_response = data.getStringExtra("SamlResponse");
                if (mAndroidWrapper.isNetworkConnected()) {
                    launchPleaseWaitDialog(getResources().getString(R.string.submitting), null);
                    mWorkspaceService.samlRegister(samlMsg);

                } else {
                    showError(getResources().getString(R.string.e1004_network_err));
                }
            }else{
                //if the intent does not return OK from SAML Authentication Activity
                Log.d("Saml assertion failed");
                // Any other result, including a cancel, is reported to the service as a failed
                // assertion.
                mWorkspaceService.samlAssertionFailed();
            }
        }
        else if(requestCode == REQUEST_AAA_AUTH) {
            if (resultCode == RESULT_OK) {
                if (mAndroidWrapper.isNetworkConnected()) {
                    SessionTokenRegisterMsg msg = new SessionTokenRegisterMsg();
                    // The session cookie returned by the AAA page is sent for registration behind
                    // a wait dialog.
                    msg.dsidCookie = data.getStringExtra("EXTRA_DSID_RESPONSE");
                    launchPleaseWaitDialog(getResources().getString(R.string.submitting), null);
                    mWorkspaceService.sessionTokenRegister(msg);
                } else {
                    showError(getResources().getString(R.string.e1004_network_err));
                }
            } else {
                //if the intent does not return OK from AAA Auth Activity
                Log.d("AAA Auth cancelled");
                // Cancelling the AAA page cancels provisioning and returns to the welcome flow.
                takeUserToWelcomeScreen();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the support page reacts to back: it returns to the previous screen, running the
     * screen's own setup so listeners are bound and saved text restored. super is not called, so
     * back does nothing on any other screen.
     */
    @Override
    public void onBackPressed() {
        if(currentContentView == R.layout.sendlogs){
            if(previousContentView == R.layout.google_account1){
                initCreateGoogleAccountUI();
            }
            else if(previousContentView == R.layout.gmail_sign_in){
                initRegisterUI();
            }
            else if(previousContentView == R.layout.eula_screen){
                setEulaScreen();
            }
            else{
                setViewIfModified(previousContentView);
            }
            fragmentSendLogs = null;
        }
    }

    /**
     * Forwards permission results to the requester built most recently, which then calls
     * onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (mPermissionPresenter != null) {
            mPermissionPresenter.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }
    }

    /**
     * The wait dialog is dismissed before the window goes away, and the service client is removed
     * so no further callbacks arrive here.
     */
    @Override
    protected void onDestroy() {
        Log.d("onDestroy");
        dismissPleaseWaitDialog();
        super.onDestroy();
        ModuleRegistry.unregisterClient(mWorkspaceClient);
    }

    /**
     * Shows the email and key form and binds its fields and focus validation again, since
     * setViewIfModified may have inflated new views.
     */
    private void initRegisterUI() {
        setViewIfModified(R.layout.gmail_sign_in);

        if(AnalyticsTracker.getInstance() != null){
            AnalyticsTracker.getInstance().logActivityScreen(this, SCREEN_EMAILPINVIEW);
        }

        mEmailEdittext = (EditText) findViewById(R.id.email_id);
        mEmailErr = (TextView) findViewById(R.id.email_id_error);
        mRegErr = (TextView) findViewById(R.id.reg_error);

        mEmailEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                if ( StringUtil.isValidEmail(getEditTextEmail())) {
                    mEmailErr.setText("");
                    mEmailErr.setVisibility(View.GONE);
                } else {
                    mEmailErr.setText(R.string.bad_email_msg);
                    mEmailErr.setVisibility(View.VISIBLE);
                }
            }
        });


        // The shared watcher always writes to mRegEditext, so it is detached from the old field
        // before the field reference changes.
        if (mRegEditext != null) {
            mRegEditext.removeTextChangedListener(mRegTextWatcher);
        }
        mRegEditext = (EditText) findViewById(R.id.reg_key);
        mRegEditext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                if ( isRegKeyValid(mRegEditext.getText().toString()) ) {
                    mRegErr.setText("");
                    mRegErr.setVisibility(View.GONE);
                } else {
                    mRegErr.setText(R.string.bad_reg_msg);
                    mRegErr.setVisibility(View.VISIBLE);
                }
            }
        });

        mRegEditext.addTextChangedListener(mRegTextWatcher);

        // The discovery email fills the email field and focus moves to the key. An email saved
        // before visiting the support page then overrides it, and a saved key goes through the
        // formatter as it is set.
        if (!TextUtils.isEmpty(mEmailUsedForDiscovery)) {
            mEmailEdittext.setText(mEmailUsedForDiscovery);
            mRegEditext.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mRegEditext, InputMethodManager.SHOW_IMPLICIT);
        }

        if (mEmailText != null && mEmailText.length() > 0) {
            mEmailEdittext.setText(mEmailText);
        }

        if (mRegPinText != null && mRegPinText.length() > 0) {
            mRegEditext.setText(mRegPinText);
        }
    }

    /**
     * The retry button asks the service to start provisioning again.
     */
    private void initTimeoutUI() {
        setViewIfModified(R.layout.timeout);
        TextView mTimeoutMessage = (TextView) findViewById(R.id.reg_timeout2);
        mTimeoutMessage.setText(R.string.timedout);

        Button mTimeoutRetryBtn = (Button) findViewById(R.id.reg_timeout_retry_button);
        mTimeoutRetryBtn.setText(getResources().getString(R.string.retry));
        mTimeoutRetryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mWorkspaceService.reprovision();
            }
        });
    }

    /**
     * Shows the Google account form, prefilled with the account from policy settings, and binds
     * its validation listeners. The keyboard is hidden while focus rests on the email field.
     */
    private void initCreateGoogleAccountUI() {

        Log.d("initCreateGoogleAccountUI");
        setViewIfModified(R.layout.google_account1);
        mCaEmailAddress = (EditText) findViewById(R.id.email_id);
        mCaEmailAddress.setText(mPolicy.getSettings().google_account);

        mSubmitButton = (Button) findView(R.id.register);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mAndroidWrapper.isNetworkConnected()) {
                    showError(getResources().getString(R.string.noinet));
                    return;
                }
                onCreateGoogleAccount(view);
            }
        });
        mCaPsw_code1 = (EditText) findViewById(R.id.pin_code);
        mCaPsw_code1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, so the length error can appear as soon as
                // the field is entered.
                if (mCaPsw_code1.getText().toString().length() <  MIN_PSW_LEN) {
                    mCaPsw_code1.setError(getResources().getString(R.string.err_too_short) + " " + MIN_PSW_LEN);
                } else {
                    mCaPsw_code1.setError(null);
                }
            }
        });

        mCaPsw_code2 = (EditText) findViewById(R.id.pin_confirm_code);
        mCaPsw_code2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                CreateGoogleAccountValidatePswFields();
            }
        });
        // Done on the confirm field submits the form through the same click handler, including its
        // network check; returning false leaves the editor's default handling in place.
        mCaPsw_code2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mSubmitButton.callOnClick();
                }
                return false;
            }
        });

        mCaPsw_code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                CreateGoogleAccountValidatePswFields();
            }
        });

        // request focus at email address
        mCaEmailAddress.requestFocus();
        // hide keyboard
        getApplicationContext();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mCaEmailAddress.getWindowToken(), 0);
        }
    }

    /**
     * Checks the confirm field's length before the match, so a short confirmation shows the length
     * error first. Nothing happens until both password fields have been bound.
     */
    private void CreateGoogleAccountValidatePswFields() {

        if (mCaPsw_code1 != null && mCaPsw_code2 != null) {
            if (mCaPsw_code2.getText().toString().length() <  MIN_PSW_LEN) {
                mCaPsw_code2.setError(getResources().getString(R.string.err_too_short) + " " + MIN_PSW_LEN);
            } else if (!mCaPsw_code1.getText().toString().equals(mCaPsw_code2.getText().toString())) {
                mCaPsw_code2.setError(getResources().getString(R.string.password_match_error));
            } else {
                mCaPsw_code2.setError(null);
            }
        }
    }

    /**
     * The support page calls this to leave, and it goes through the same path as the back key.
     */
    @Override
    public void switchToPreviousScreen() {
        onBackPressed();
    }

    /**
     * initialize and launch please wait dialog window
     */
    public void launchPleaseWaitDialog(String title, String message) {
        // Only one wait dialog shows at a time; it is indeterminate and cannot be cancelled by the
        // user.
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            return;
        }
        pleaseWaitDialog = ProgressDialog.show(this, title, message, true, false);
    }

    /**
     * dismiss please wait dialog window
     */
    public void dismissPleaseWaitDialog() {
        // Safe to call when no dialog was ever created or it is already gone.
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            pleaseWaitDialog.dismiss();
        }
    }

    /**
     * The dialog is built once and shown again when hidden. Showing it clears both the
     * per-instance flag and the static continue-dialog flag, so neither dialog returns. Proceed
     * requests device admin with request code 1001.
     */
    private void displayDeviceAdminWarning() {
        DpcProvisioningActivity.showContinueDialog = false;
        if (mDeviceAdminNotEnabledDialog == null) {
            mDeviceAdminNotEnabledDialog = new ThemedAlertBuilder(this)
                    .setTitle(R.string.enable_admin_title)
                    .setMessage(R.string.enable_admin_message)
                    .setPositiveButton(R.string.proceed,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    mAndroidWrapper.requestDeviceAdmin(DpcProvisioningActivity.this, 1001);
                                    DpcProvisioningActivity.this.showDeviceAdminWarning = false;
                                    DpcProvisioningActivity.showContinueDialog = false;
                                }
                            }).setCancelable(false).show();
        }

        if (!mDeviceAdminNotEnabledDialog.isShowing()) {
            mDeviceAdminNotEnabledDialog.show();
        }

        showDeviceAdminWarning = false;
    }

    /**
     * The dialog is built once and reused; OK cancels provisioning through
     * takeUserToWelcomeScreen, and Cancel only closes the dialog.
     */
    public void displayWarningDialogForCancel(){
        if(mCancelWorkspaceWarningDialog == null){
            mCancelWorkspaceWarningDialog = new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(getString(R.string.cancel_workspace_warning_title))
                    .setMessage(getString(R.string.cancel_workspace_warning_msg))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If user press Ok.
                            takeUserToWelcomeScreen();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }else {
            mCancelWorkspaceWarningDialog.show();
        }
    }

    /**
     * Called on reaching profile creation or completion, so the cancel prompt does not stay up
     * once those steps begin.
     */
    public void dismissCancelWorkspaceWarningDialog(){
        if(mCancelWorkspaceWarningDialog != null && mCancelWorkspaceWarningDialog.isShowing()){
            mCancelWorkspaceWarningDialog.dismiss();
        }
    }

    /**
     * Same timeout screen as initTimeoutUI but with the re-enrol label, and it dismisses any wait
     * dialog first.
     */
    private void showReEnrolManagedClientDeviceUI() {
        dismissPleaseWaitDialog();
        setViewIfModified(R.layout.timeout);
        TextView mTimeoutMessage = (TextView) findViewById(R.id.reg_timeout2);
        mTimeoutMessage.setText(R.string.timedout);

        Button mTimeoutRetryBtn = (Button) findViewById(R.id.reg_timeout_retry_button);
        mTimeoutRetryBtn.setText(getResources().getString(R.string.workspace_reenrol_btn));
        mTimeoutRetryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mWorkspaceService.reprovision();
            }
        });
    }

    /**
     * Returns the email trimmed of surrounding whitespace, or null when the sign-in form has not
     * been bound yet.
     */
    private String getEditTextEmail() {
        if (mEmailEdittext != null) {
            return mEmailEdittext.getText().toString().trim();
        }
        return null;
    }
}
