/*
 * Drives the system VPN consent and keystore permission prompts for connections started without
 * the sign-in screen. parseIntentExtras reads the launching intent and picks one of three flows:
 * on-demand VPN preparation, the UI-less VPN permission request, or a credential-storage request.
 * Each flow either finishes at once or starts another activity for a result, and onActivityResult
 * dispatches that result by request code, starting the VPN, reporting to OnDemandPresenter or
 * posting an error notification before finishing. The profile name is kept in a field between the
 * request and its result, and a static flag reports whether the activity is showing.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.BaseActivity;
import net.jalnero.junos.pulse.android.ui.KeyStorePopupActivity;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.vpn.UILessConnection;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.OnDemandPresenter;

/**
 * Transparent Activity is used to interact with the Applications authentication framework to
 * authenticate.
 *
 */
public class TransparentPermissionActivity extends BaseActivity {
    private static final String TAG = "TransparentPermissionActivity";

    /**
     * Request codes for the two VPN permission flows; onActivityResult checks the on-demand code
     * first, then the UI-less code, then the keystore code.
     */
    public static final int UI_LESS_USER_VPN_PERMISSION_REQUEST_CODE = 1;
    public static final int ONDEMAND_VPN_PREPARE_PERMISSION = 2;

    /**
     * Static, so other classes can read it through isActivityVisible; set true in onStart and
     * onResume and false only in onDestroy, so it stays true while the activity is paused or
     * stopped.
     */
    public static boolean activityVisible;

    /**
     * Set from the intent in the credential-storage flow and read again when the keystore result
     * arrives; if empty then, that result is dropped.
     */
    private String mProfileName;

    private void cancelOnDemandNotification() {
        // Only on API 29 (Q) and later is the fixed on-demand notification cancelled, and only
        // when the wrapper proxy is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            IAndroidWrapper iAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
            if(iAndroidWrapper != null){
                iAndroidWrapper.cancelNotification(2277);
            }
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Request Credential Storage authentication
     */
    private void requestCredentialStoragePermission(String certificateAlias , String url) {
        // The alias and URL are logged only when both are present, the URL after passing through
        // PulseUtil.removeCRLF.
        if (null != certificateAlias && null != url) {
            Log.d("requesting permission for alias " + certificateAlias + " for url " + PulseUtil.removeCRLF(url));
        }

        Intent intent = new Intent(this,
                KeyStorePopupActivity.class);
        // Pass profile certificate alias, url and other details to be displayed in the permissions dialog
        intent.putExtra("profileCertificateAlias", certificateAlias);
        intent.putExtra("profileUrl", url);
        intent.putExtra("title",getResources().getString(R.string.key_store_error_prefix));
        intent.putExtra("message",
                getResources().getString(R.string.keystore_access_permission, getResources().getString(R.string.app_name)));
        // The request code is matched in onActivityResult to tell the keystore result apart from
        // the two VPN codes.
        startActivityForResult(intent, SignInActivity.KEYSTORE_ACCESS_REQUEST_CODE);
    }

    /**
     * Send Intent to request user permission for creating VPN connection
     */
    private void requestUserPermission() {
        // Request User's permission for creating VPN Connection.
        Log.d("Requesting User Permission");
        Intent intent = null;
        try {
            // VpnService.prepare returns null when this app already holds VPN consent, and the
            // intent for the system consent dialog otherwise; if it throws, intent stays null and
            // the permission-held branch below runs.
            intent = VpnService.prepare(this);
        } catch (Exception e) {
            Log.e("requestUserPermission: Unable to call VpnService.prepare(): " + e.getMessage());
        }

        // A non-null intent means the system permission dialog must be shown
        if(intent != null) {

            Log.d("Permission is required");
            startActivityForResult(intent, UI_LESS_USER_VPN_PERMISSION_REQUEST_CODE);
        } else {
            Log.d("VPN permission already held, start VPN");
            // With consent already held, the VPN is allowed and started here and the activity
            // closes without waiting for any result.
            getApplicationReference().setVpnAllowed(true);
            getApplicationReference().startVpn();
            finish();
        }
    }

    /**
     * Protected, so a subclass can supply another application object for both VPN start paths.
     */
    protected IJunosApplication getApplicationReference() {
        IJunosApplication application = JunosApplication.getApplication();
        return application;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult, requestCode : " + requestCode + " resultCode : " + resultCode);

        // On-demand consent results are only reported to OnDemandPresenter; the VPN itself is not
        // started here.
        if (requestCode == ONDEMAND_VPN_PREPARE_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                OnDemandPresenter.getInstance(this).onVpnPermissionGranted();
            } else {
                OnDemandPresenter.getInstance(this).onVpnPermissionDenied();
            }
        } else if (requestCode == UI_LESS_USER_VPN_PERMISSION_REQUEST_CODE) {
            // A UI-less grant marks VPN as allowed and starts it; a refusal only posts an error
            // notification.
            if (resultCode == Activity.RESULT_OK) {
                Log.d("VPN permission granted, start VPN");
                getApplicationReference().setVpnAllowed(true);
                getApplicationReference().startVpn();
            } else {
                Log.d("User Denied VPN Permission");
                NotificationUtil.showVpnErrorNotification(this, "VPN Permission Not Granted By User");
            }
        } else if (requestCode == SignInActivity.KEYSTORE_ACCESS_REQUEST_CODE) {
            // These early returns leave before finish(), so the activity stays open when the
            // profile name is empty or no profile matches it.
            if (TextUtils.isEmpty(mProfileName)) {
                Log.e("Empty profile name");
                return;
            }
            VpnProfile profile = JunosApplication.getApplication().getProfile(mProfileName);
            if (profile == null) {
                Log.e("Empty profile");
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                // User granted Credential Storage permission
                Log.d("Credential Storage permission granted");
                UILessConnection mTempConnection = new UILessConnection(getApplicationContext(), profile);
                // The alias picked in the keystore dialog must equal the profile's configured
                // alias; any other choice sets the VPN status to AUTH_FAILED and posts a
                // wrong-certificate notification.
                String userSelectedCertificate = data.getStringExtra("aliasSelected");
                if (userSelectedCertificate.equals(profile.getCertAlias())) {
                    // On-demand profiles hand the match to OnDemandPresenter; other profiles log
                    // in with the certificate through a new UILessConnection.
                    if (profile.isOnDemandProfile()) {
                        OnDemandPresenter.getInstance(this).onCertificateAliasMatch();
                    } else {
                        mTempConnection.certificateLogin();
                    }
                } else {
                    Log.d("User selected wrong certificate");
                    VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                    NotificationUtil.showVpnErrorNotification(this, "Wrong Certificate");
                    if (profile.isOnDemandProfile()) {
                        OnDemandPresenter.getInstance(this).onCertificateAliasMismatch();
                    }
                }
            } else {
                Log.d("User Denied Credential Storage Permission");
                VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                NotificationUtil.showVpnErrorNotification(this, "Failure Accessing Android's Credential Storage");
                if (profile.isOnDemandProfile()) {
                    OnDemandPresenter.getInstance(this).onKeystorePermissionDenied();
                }
            }
        }
        // Every request code, handled or not, ends here and closes the activity, except for the
        // two early returns above.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TransparentPermissionActivity onCreate");
        // All work begins from the launching intent's extras; with none, or with an extra not
        // matched below, nothing is started and the activity stays open.
        parseIntentExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityVisible = true;
    }

    protected void parseIntentExtras() {
        Bundle bundle = getIntent().getExtras();

        // Check for extras in the bundle
        if (bundle != null && !bundle.isEmpty()) {
            Log.d("received intent extras");

            // The on-demand flag takes priority over any UI-less extra in the same bundle: the
            // notification is cancelled, then a grant is reported at once when prepare returns
            // null, or the user is asked with ONDEMAND_VPN_PREPARE_PERMISSION.
            if (bundle.getBoolean("OnDemandVpnPrepare", false)) {
                cancelOnDemandNotification();
                Intent intent = null;
                try {
                    intent = VpnService.prepare(this);
                } catch (Exception e) {
                    Log.e("parseIntentExtras: Unable to call VpnService.prepare(): " + e.getMessage());
                }
                if (intent == null) {
                    // Send onVpnPermissionGranted Callback
                    OnDemandPresenter.getInstance(this).onVpnPermissionGranted();
                    finish();
                } else {
                    Log.d("Requesting User Permission");
                    startActivityForResult(intent, ONDEMAND_VPN_PREPARE_PERMISSION);
                }
            } else {
                String extra = bundle.getString("UiLessVpnIntentExtra");

                if (!TextUtils.isEmpty(extra)) {
                    // The extra carries the same text as this class's error notifications, and
                    // that text selects which permission to request again.
                    if (extra.equals("VPN Permission Not Granted By User")) {
                        Log.d("Request VPN permission");
                        requestUserPermission();
                    } else if (extra.equals("Failure Accessing Android's Credential Storage")) {
                        Log.d("Request Credential Storage permission");
                        String profileCertificateAlias = bundle.getString("profileCertificateAlias");
                        String url = bundle.getString("profileUrl");
                        mProfileName = bundle.getString("profileName");
                        // Without a profile name the keystore result could not be matched to a
                        // profile, so the request is not made.
                        if (TextUtils.isEmpty(mProfileName)) {
                            Log.e("Empty profile name received from intent");
                            return;
                        }
                        requestCredentialStoragePermission(profileCertificateAlias, url);
                    }
                }
            }
        }
    }
}
