/*
 * Screen where the user types a server URL or an email address to discover how the device should
 * be provisioned. startInstallation checks the input, makes sure a provisioning-mode listener is
 * registered, and sends a request tagged with the current request number while a non-cancelable
 * progress dialog is shown. The listener handles the reply on the UI thread: it drops stale
 * replies, reports errors, rejects unsupported modes, and otherwise may ask for the phone-state
 * permission before storing the returned URLs and moving on to LaunchActivity. Cancelling or
 * destroying the screen advances the request number, so any reply still in flight is discarded.
 * onResume decides whether the screen stays open or forwards at once.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;

import java.net.MalformedURLException;
import java.net.URL;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.ui.BaseActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.DebugFlags;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.permissions.PermissionRequester;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.system.AndroidWrapper;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.navigation.PageRouter;

public class LoginActivity extends BaseActivity {

    private ProgressDialog mProgressDialog;
    /**
     * Static, so a single logger is shared by every instance of this activity.
     */
    private static Logger logger = CommonUtils.getCallerLogger();

    public static final String ADD_CONNECTION = "addConnection";
    public static final String PWS_URL_EXTRA = "url";
    public static final String PWS_EMAIL_EXTRA = "email";
    public static final String PWS_REALM_EXTRA = "realm";
    public static final String PROVISIONING_URL = "provisioningUrl";
    public static final String PWS_URL_KEY = "pwsUrlKey";
    public static final String PZT_LOGIN_URL = "PZT_LOGIN_URL";
    public static final String PZT_ENROLLMENT_URL = "PZT_ENROLLMENT_URL";

    /**
     * Set to true once a proxy has been obtained with the listener; it is checked before
     * unregistering.
     */
    private boolean mClientRegistered;
    private ICheckProvisioningMode mCheckProvisioningMode;
    private AlertDialog mDialogWrongUrl;
    /**
     * Copied into each outgoing request and compared with the number in each reply; only
     * unRegisterProxyClient increases it.
     */
    private int mRequestNumber = 0;
    /**
     * Static, so the flag outlives any single activity instance; within this class it is only read
     * and written through the two accessors.
     */
    private static boolean sInitialLaunch = true;
    protected PermissionRequester mPermissionPresenter;
    public static final String EXTRA_IS_UPGRADE = "upgrade";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ADD_CLEAR_TASK_FLAG = "addClearTaskFlag";
    public static final String APPLICATION_MODE = "applicationMode";

    /**
     * Static, and reassigned in every onCreate.
     */
    private static IAndroidWrapper mAndroidWrapper;
    TextView mUrlErr;
    EditText mUrlTextBox;
    private String mEmail;
    private static final String SCREEN_URLVIEW = "URLView";

    /**
     * Created lazily by waitForUserInput and reused until the Cancel button sets it back to null.
     */
    ICheckProvisioningMode.ProvisioningModeListener mCheckProvisioningClient;
    /**
     * Builds the listener only when none exists, then always asks ModuleRegistry for a fresh
     * ICheckProvisioningMode proxy bound to it. This is called again after each unregister, so a
     * later request is sent through a newly obtained proxy.
     */
    private void waitForUserInput() {
        if (mCheckProvisioningClient == null) {
            mCheckProvisioningClient = new ICheckProvisioningMode.ProvisioningModeListener() {
                @Override
                public void onModeResponse(final ICheckProvisioningMode.ProvisioningModeResponseMsg response) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Responses to outdated requests are ignored.
                            if (response.getRequestNumber() != mRequestNumber) {
                                return;
                            }
                            // The dialog is dismissed only for the current request; a stale reply
                            // leaves the dialog of a newer request on screen.
                            mProgressDialog.dismiss();
                            logger.info("received provisioning mode is " + response.getApplicationMode());
                            // UNKNOWN means discovery failed, and the error code picks the
                            // feedback. NOT_FOUND gives an invalid-URL snackbar, SERVER_ERROR
                            // gives an indefinite snackbar, URL_ERROR opens the wrong-URL dialog,
                            // and any other code gives a connection-failed snackbar.
                            if (response.getApplicationMode() == ICheckProvisioningMode.ApplicationMode.UNKNOWN) {
                                if (response.getErrorCode() == ICheckProvisioningMode.ProvisioningError.NOT_FOUND_ERROR) {
                                    SnackbarHelper.showSnackbar(LoginActivity.this, getResources().getString(R.string.invalid_server_url), Snackbar.LENGTH_LONG);
                                } else if (response.getErrorCode() == ICheckProvisioningMode.ProvisioningError.SERVER_ERROR) {
                                        SnackbarHelper.showSnackbar(LoginActivity.this, getResources().getString (R.string.server_error), Snackbar.LENGTH_INDEFINITE);
                                } else if (response.getErrorCode() == ICheckProvisioningMode.ProvisioningError.URL_ERROR){
                                    showWrongUrlDialog();
                                } else {
                                    SnackbarHelper.showSnackbar(LoginActivity.this, getResources().getString(R.string.server_connection_failed), Snackbar.LENGTH_LONG);
                                }
                            } else if ((response.getApplicationMode() == ICheckProvisioningMode.ApplicationMode.PWS)
                                    && !mAndroidWrapper.hasManagedUsersFeature()) {
                                // PWS mode needs the managed-users feature; the app mode is reset
                                // to UNKNOWN so that a later onResume does not forward past this
                                // screen.
                                DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.UNKNOWN);
                                SnackbarHelper.showSnackbar(LoginActivity.this, getResources().getString(R.string.work_profile_not_supported), Snackbar.LENGTH_INDEFINITE);
                                logger.error("Work Profile is not supported on this device");
                            } else if ((response.getApplicationMode() == ICheckProvisioningMode.ApplicationMode.VPN) &&
                                    mAndroidWrapper.getPrefs().getInt(AndroidWrapper.SETUP_WIZARD_KEY, AndroidWrapper.MODE_OFF) != AndroidWrapper.MODE_OFF) {
                                // A VPN URL is refused whenever the setup-wizard preference holds
                                // anything other than MODE_OFF; a missing preference reads as
                                // MODE_OFF and is allowed.
                                DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.UNKNOWN);
                                SnackbarHelper.showSnackbar(LoginActivity.this, getResources().getString(R.string.vpn_url_not_supported_corp_owned), Snackbar.LENGTH_INDEFINITE);
                                logger.error("Adding VPN Url not supported during corp Owned Provisioning");
                            } else {
                                // Only PWS goes through the permission step; every other accepted
                                // mode completes straight away.
                                if (response.getApplicationMode() == ICheckProvisioningMode.ApplicationMode.PWS) {
                                    requestForRequiredEarlyPermissions(response);
                                } else {
                                    onCheckModeComplete(response);
                                }
                            }
                        }
                    });
                }
            };
        }
        mCheckProvisioningMode = ModuleRegistry.getProxy(this, ICheckProvisioningMode.class, mCheckProvisioningClient);
        mClientRegistered = true;
    }

    /**
     * Unregisters the listener, increments mRequestNumber and registers again. For example, a
     * request sent with number 0 is followed by a cancel, which raises the number to 1; the late
     * reply still carries 0 and fails the check in the listener.
     */
    public void unRegisterProxyClient() {
         if (mClientRegistered) {
             ModuleRegistry.unregisterClient(mCheckProvisioningClient);
             mRequestNumber++;
             waitForUserInput();
         }
    }

    public static boolean isInitialLaunch() {
        return sInitialLaunch;
    }

    public static void setInitialLaunch(boolean isInitialLaunch) {
        sInitialLaunch = isInitialLaunch;
    }

    /**
     * True when the application's VPN profile list holds at least one profile.
     */
    private boolean isVpnProvisioned() {
        if (!getVpnApplicationReference().getProfiles().isEmpty()) {
            logger.info("VPN profile found");
            return true;
        }
        return false;
    }

    /**
     * Both the grant and the deny callbacks continue in the same way, so READ_PHONE_STATE is asked
     * for but is not needed to proceed. The request shows no rationale and no settings prompt.
     */
    private void requestForRequiredEarlyPermissions(final ICheckProvisioningMode.ProvisioningModeResponseMsg response) {
        if (shouldSkipRequestPhoneStatePermission()) {
            onCheckModeComplete(response);
            return;
        }
        PermissionRequester.Builder permissionRequesterBuilder = new PermissionRequester.Builder();
        permissionRequesterBuilder.setPermissions(new String[]{Manifest.permission.READ_PHONE_STATE});
        permissionRequesterBuilder.setActivity(this);
        permissionRequesterBuilder.setShowRationale(false);
        permissionRequesterBuilder.setShowSettingsPrompt(false);

        mPermissionPresenter = permissionRequesterBuilder.build();

        mPermissionPresenter.request(new PermissionRequester.Callback() {
            @Override
            public void onPermissionsGranted() {
                onCheckModeComplete(response);
            }

            @Override
            public void onPermissionsDenied(boolean foreverDenied) {
                onCheckModeComplete(response);
            }
        });
    }

    /**
     * Android Q and later always skip the request; earlier versions skip it only when the
     * permission is already granted.
     */
    private boolean shouldSkipRequestPhoneStatePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  ||
                ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores the URLs returned by the provisioning mode check and the entered email,
     * then continues to the launch screen.
     *
     * @param response
     */
    private void onCheckModeComplete(ICheckProvisioningMode.ProvisioningModeResponseMsg response) {
        String enrolmentUrl = response.getEnrolmentUrl();
        String loginUrl = response.getLoginUrl();
        Log.d(" enrollurl" + enrolmentUrl + " Loginurl " + loginUrl);
        // The two PZT URLs are stored only when both are present. The realm URL, API URL and email
        // below are always written, and the email is null after a URL-based discovery.
        if (enrolmentUrl != null && loginUrl != null) {
            mAndroidWrapper.getPrefs().putString(PZT_ENROLLMENT_URL, response.getEnrolmentUrl());
            mAndroidWrapper.getPrefs().putString(PZT_LOGIN_URL, response.getLoginUrl());
        }
        mAndroidWrapper.getPrefs().putString(PROVISIONING_URL, response.getRealmUrl());
        mAndroidWrapper.getPrefs().putString(PWS_URL_KEY, response.getApiUrl());
        mAndroidWrapper.getPrefs().putString(PWS_EMAIL_EXTRA, mEmail);
        // Passing true adds the addConnection extra for LaunchActivity.
        goToLaunchActivity(true);
    }

    /**
     * Neither the back button nor a touch outside can dismiss the dialog, so the Cancel button or
     * a matching reply is the only way to end it.
     */
    public void showProgressDialog(String message) {
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mProgressDialog.dismiss();
                if (mClientRegistered) {
                    // unRegisterProxyClient re-registers using the existing listener; clearing the
                    // field afterwards makes the next waitForUserInput build a new listener
                    // object.
                    unRegisterProxyClient();
                    mCheckProvisioningClient = null;
                }
            }
        });
        mProgressDialog.show();
    }


    /**
     * The url is null when the user entered an email, and the message then carries the email
     * instead; the current mRequestNumber is embedded so the reply can be matched.
     */
    private void checkMode(URL url) {
        ICheckProvisioningMode.CheckProvisioningModeMsg msg = new ICheckProvisioningMode.CheckProvisioningModeMsg(url, mEmail, mRequestNumber);
        showProgressDialog(getString(R.string.connecting));
        mCheckProvisioningMode.checkMode(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        logger.info("LoginActivity onCreate");
        if (AnalyticsTracker.getInstance() != null) {
            AnalyticsTracker.getInstance().logActivityScreen(this, SCREEN_URLVIEW);
        }
        mAndroidWrapper = ModuleRegistry.getProxy(this,IAndroidWrapper.class,null);
        mProgressDialog = new ProgressDialog(this);
        mUrlTextBox = (EditText) findViewById(R.id.domain_edit_text);
        mUrlErr = (TextView) findViewById(R.id.error_url);
        mUrlTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The error hint is hidden whenever the text is a valid URL or a valid email, and
                // shown otherwise, on every edit.
                String url = mUrlTextBox.getText().toString();
                if (StringUtil.isValidUrl(url) || StringUtil.isValidEmail(url)) {
                    mUrlErr.setText("");
                    mUrlErr.setVisibility(View.GONE);
                } else {
                    mUrlErr.setText(R.string.url_invalid);
                    mUrlErr.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void onClick(View v) {
        // Both branches pass the clicked view's id to PageRouter.navigateTo with hideMenu set to
        // true.
        if (v.getId() == R.id.video_link) {
            PageRouter.navigateTo(this, R.id.video_link, "hideMenu", true);
        } else
            PageRouter.navigateTo(this, v.getId(), "hideMenu", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SnackbarHelper.dismissSnackbar();
        ICheckProvisioningMode.ApplicationMode mode = DpcApplication.getAppMode();
        // On an emulator the mode is forced to PWS, which makes the known-mode branch below
        // forward at once unless an intent extra takes priority.
        if (DebugFlags.isEmulator()) {
            mode = ICheckProvisioningMode.ApplicationMode.PWS;
        }
        logger.info("appMode is " + mode);
        // The order of checks matters. An error extra resets the mode and keeps the user here. An
        // upgrade extra initialises the workspace and DPC modules and then waits. A known mode or
        // an existing VPN profile forwards without the addConnection extra. Only the remaining
        // case waits for input.
        String errorMessage = getIntent().getStringExtra(EXTRA_ERROR);
        if (!TextUtils.isEmpty(errorMessage)) {
            DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.UNKNOWN);
            SnackbarHelper.showSnackbar(this, errorMessage, Snackbar.LENGTH_SHORT);
            waitForUserInput();
        } else if (getIntent().getBooleanExtra(EXTRA_IS_UPGRADE, false)) {
            ((DpcApplication)getApplication()).initWorkspaceModules();
            ((DpcApplication)getApplication()).initDpcIfNeeded();
            waitForUserInput();
        } else if (mode != ICheckProvisioningMode.ApplicationMode.UNKNOWN) {
            logger.warn("LoginActivity reached when appMode is known - " + mode);
            goToLaunchActivity(false);
        } else if (isVpnProvisioned()) {
            logger.warn("LoginActivity reached when VPN is already provisioned on the device");
            goToLaunchActivity(false);
        } else {
            waitForUserInput();
        }
    }

    @Override
    protected void onDestroy() {
        // Goes through unRegisterProxyClient, which also advances mRequestNumber, so a reply to a
        // request sent before destruction fails the number check.
        super.onDestroy();
        unRegisterProxyClient();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The presenter exists only after a phone-state request has been made; otherwise the
        // result is ignored.
        if (mPermissionPresenter != null) {
            mPermissionPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The dialog is built once and reused, and it is shown only when it is not already on screen,
     * so repeated URL errors do not stack dialogs.
     */
    public void showWrongUrlDialog() {
        if(mDialogWrongUrl == null) {
            mDialogWrongUrl = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.incorrect_url_title))
            .setMessage(getString(R.string.incorrect_url_message))
            .setCancelable(true)
            .create();
            mDialogWrongUrl.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mDialogWrongUrl.dismiss();
                }
            });
        }
        if (!mDialogWrongUrl.isShowing())
            mDialogWrongUrl.show();
    }

    /**
     * Assumes the application context implements IJunosApplication; otherwise the cast throws
     * ClassCastException.
     */
    private IJunosApplication getVpnApplicationReference() {
        return (IJunosApplication)getApplicationContext();
    }

    public void startInstallation(View v) {
        SnackbarHelper.dismissSnackbar();
        // With no network connection nothing is sent and no listener is registered.
        if (!mAndroidWrapper.isNetworkConnected()) {
            SnackbarHelper.showSnackbar(this, getResources().getString(R.string.e1003_no_network), Snackbar.LENGTH_SHORT);
            return;
        }
        String discoveryInput = mUrlTextBox.getText().toString();
        URL url = null;
        // Input that is a valid email sets mEmail and leaves url null. Otherwise the text is
        // passed through fixURL and accepted only if it is then a valid URL and parses; a
        // MalformedURLException is only logged and leaves url null.
        if (StringUtil.isValidEmail(discoveryInput)) {
            mEmail = discoveryInput;
            if (AnalyticsTracker.getInstance() != null)
                AnalyticsTracker.getInstance().logSelectContent("Email Discovery Enabled", "On",  "Feature", 1L);
        } else {
            mEmail = null;
            discoveryInput = StringUtil.fixURL(discoveryInput);
            if (StringUtil.isValidUrl(discoveryInput)) {
                try {
                    url = new URL(discoveryInput);
                    if (AnalyticsTracker.getInstance() != null)
                        AnalyticsTracker.getInstance().logSelectContent("Email Discovery Enabled", "Off",  "Feature", 0L);
                } catch (MalformedURLException e) {
                    logger.info("Incorrect URL format entered  " + e.getMessage());
                }
            }
        }
        // The listener is registered before the input check, so it is registered even when no
        // request follows.
        waitForUserInput();
        if (url != null || mEmail != null) {
            checkMode(url);
        }
    }

    private void goToLaunchActivity(boolean addConnectionFlag) {
        Intent intent = new Intent(this, LaunchActivity.class);
        if (addConnectionFlag) {
            intent.putExtra(ADD_CONNECTION, true);
        }
        startActivity(intent);
        // finish removes this screen, so going back from LaunchActivity does not return here.
        finish();
    }
}
