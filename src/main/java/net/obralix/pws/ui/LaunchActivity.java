/*
 * Decides at launch which screen the app opens, based on the stored application mode, work-profile
 * status and any existing VPN configuration. onCreate obtains the IAndroidWrapper proxy, disables
 * this launcher when it is visible in a personal profile without device ownership, loads the
 * enrollment URLs, reads the react-UI preference and builds a workspace client. onResume does the
 * routing: managed-client enrolment, a provisioned VPN or the stored PWS settings lead through
 * startApplication to the VPN home screen, the react root, the login screen or a workspace state
 * request. For the PWS work-profile case the answer arrives later through onStateChanged, and the
 * started flag lets only the first state change call startCurrentActivity.
 */
package net.obralix.pws.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.slf4j.Logger;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.ui.BaseActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.PulseReactRootActivity;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.DebugFlags;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.proto.ContainerType;
import net.obralix.modules.system.AndroidWrapper;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.modules.workspace.OnDemandPresenter;
import net.obralix.navigation.ScreenNavigator;
import net.obralix.obralix.work.VpnRestrictions;

public class LaunchActivity extends BaseActivity {

    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Logger logger = CommonUtils.getCallerLogger();
    /**
     * Both URLs are filled by setProvisioningHeaderInfo and forwarded by startCurrentActivity only
     * when both are non-null.
     */
    private String mEnrollUrl = null;
    private String mLoginUrl = null;
    private IAndroidWrapper mAndroidWrapper;
    /**
     * Set in onCreate from the inverted preference; when true, the react root replaces the login,
     * provisioning and VPN home screens.
     */
    boolean mReactNativeUIEnabled = false;
    private String mRealmUrl;
    private String mEmail;
    private String mApiUrl;
    /**
     * Stays null until the warning is first shown, so repeated onResume calls do not stack
     * dialogs.
     */
    AlertDialog.Builder mDialogAppOpenedOutsideWorkProfile;

    /**
     * Successfully applied restrictions count as a configured VPN in isVpnProvisioned.
     */
    private boolean applyVpnRestrictions() {
        logger.info("ApplyRestrictions");

        VpnRestrictions vpnRestrictions;
        vpnRestrictions = new VpnRestrictions(this);

        if (vpnRestrictions.applyVpnRestrictions() == false) {
            logger.info("Restrictions couldn't be applied");
            return false;
        }
        return true;
    }

    /**
     * Returns false whenever Play services are not ready. A user-fixable problem shows the system
     * dialog; anything else is only logged.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                logger.info("Prompting user to install/update gms");
                    apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                logger.warn("device does not support gcm");
            }
            return false;
        }
        return true;
    }

    /**
     * Only VPN mode on a device with managed-client enrolment resets that enrolment. A proxy
     * failure is logged and the launch continues.
     */
    private void clearManagedClientProfilesIfRequired(ICheckProvisioningMode.ApplicationMode mode)
    {
        if (mode == ICheckProvisioningMode.ApplicationMode.VPN) {
            if (mAndroidWrapper.isMcEnrolled()) {
                try {
                    IWorkspace proxy = ModuleRegistry.getProxy("dpc.activity", IWorkspace.class, null);
                    proxy.resetManagedClientEnrolment(true);
                } catch(Exception e) {
                    Log.e("Workspace proxy error: " + e.getMessage());
                }
            }
        }
    }

    private IJunosApplication getVpnApplicationReference()
    {
        // Assumes the application context implements IJunosApplication; otherwise the cast throws.
        return (IJunosApplication) getApplicationContext();
    }

    private void goToLoginActivity() {
        Intent loginActIntent;

        // Besides returning the source, this stores the setup-wizard flag in preferences whenever
        // the launch intent carries it.
        int launchedBy = getWhoLaunchedPulseApp(getIntent());
        logger.debug("Application is Launched by : " + launchedBy);

        if (mReactNativeUIEnabled) {
            loginActIntent = new Intent(this, PulseReactRootActivity.class);
        } else {
            loginActIntent = new Intent(this, LoginActivity.class);
        }

        // All launch extras are forwarded, so parameters given to this activity reach the login or
        // react screen.
        if (getIntent().getExtras() != null) {
            loginActIntent.putExtras(getIntent().getExtras());
        }

        startActivity(loginActIntent);
        finish();
    }

    /**
     * An existing profile is checked first. Restrictions are applied only when none exists and
     * only on Lollipop and later, so this method can change state as a side effect.
     */
    private boolean isVpnProvisioned()
    {
        IJunosApplication vpnApp = getVpnApplicationReference();

        // Check if a VPN connection is already configured
        if (!(vpnApp.getProfiles().isEmpty())) {
            logger.info("VPN profile found");
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (applyVpnRestrictions()) {
                logger.info("vpn restrictions found");
                return true;
            }
        }
        return false;
    }

    private void setProvisioningHeaderInfo() {
        mEnrollUrl = mAndroidWrapper.getPrefs().getString("PZT_ENROLLMENT_URL", null);
        mLoginUrl = mAndroidWrapper.getPrefs().getString("PZT_LOGIN_URL", null);
        Log.d("enrollment url : " + mEnrollUrl);
        Log.d("login url : " + mLoginUrl);
    }

    /**
     * Builds and shows the warning only once; both OK and cancel finish the activity.
     */
    private void showWarningAppOpenedInPersonalProfile() {

        if (mDialogAppOpenedOutsideWorkProfile == null) {
            mDialogAppOpenedOutsideWorkProfile = new WorkProfileWarningDialogBuilder(this);
            mDialogAppOpenedOutsideWorkProfile.setMessage(getString(R.string.app_opened_outside_work_profile));
            mDialogAppOpenedOutsideWorkProfile.setPositiveButton(getString(R.string.ok), new
                DialogInterface.OnClickListener(){
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                      finish();
                    }
                }
            );
            mDialogAppOpenedOutsideWorkProfile.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            mDialogAppOpenedOutsideWorkProfile.show();
        }
    }

    private void startCurrentActivity(IWorkspace.State newState) {

        int launchedBy = getWhoLaunchedPulseApp(getIntent());
        logger.info("launched by" + String.valueOf(launchedBy));
        Intent intent;

        // Any of these workspace states means the work profile is in use, so the VPN home screen
        // opens instead of provisioning.
        if (newState.in(IWorkspace.State.ProfileEnabling, IWorkspace.State.ProfileEnabled, IWorkspace.State.Blocked,
                IWorkspace.State.Locked, IWorkspace.State.Notified)) {
            logger.info("Launch PSActivity");
            ScreenNavigator.navigateTo(this, R.id.GoToVpnHomeScreenMsg);
            finish();
            return;
        }

        logger.info("Dpc app in primary profile is launched");

        // Only a launch not marked as coming from the setup wizard requires Play services; without
        // them the method returns without starting anything or finishing.
        if (launchedBy  == AndroidWrapper.MODE_OFF) {
            if (!checkPlayServices()) {
                logger.warn("GCM is not supported on this device");
                return;
            }
        }

        intent = new Intent(LaunchActivity.this, DpcProvisioningActivity.class);

        if (mReactNativeUIEnabled) {
            intent = new Intent(LaunchActivity.this, PulseReactRootActivity.class);
        }

        intent.putExtra("url", mApiUrl);
        intent.putExtra("realm", mRealmUrl);
        intent.putExtra("email", mEmail);

        if (mEnrollUrl != null && mLoginUrl != null) {
            intent.putExtra("PZT_ENROLLMENT_URL", mEnrollUrl);
            intent.putExtra("PZT_LOGIN_URL", mLoginUrl);
            Log.d("login url : " + mLoginUrl);
            Log.d("enrollment Url : " + mEnrollUrl);
        }
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    public Intent createVPNIntent(String url, boolean addConnection)
    {
        Intent intent;
        if (mReactNativeUIEnabled) {
            intent = new Intent(LaunchActivity.this, PulseReactRootActivity.class);
        } else {
            intent = ScreenNavigator.createIntent(this, R.id.GoToVpnHomeScreenMsg);
        }

        if (addConnection) {
            IJunosApplication app = getVpnApplicationReference();
            if (app.getProfiles().isEmpty()) {
                intent.putExtra("URL", url);
                intent.putExtra("HOST", url);
                intent.putExtra("editConnectionId", -1L);
                intent.putExtra("ACTION", "add");
            }
        }

        return intent;
    }

    /**
     * Returns MODE_TEMP or MODE_OFF from the setup-wizard extra and stores it. A launch with true
     * therefore makes later launches without the extra also return MODE_TEMP.
     */
    int getWhoLaunchedPulseApp(Intent intent)
    {
        if (intent != null) {
            //Setup wizard start intent extra will contain boolean value to identify clearly, app is started from setup wizard
            if (intent.hasExtra(AndroidWrapper.SETUP_WIZARD_KEY)) {
                boolean launchedFrom =  intent.getBooleanExtra(AndroidWrapper.SETUP_WIZARD_KEY, false);
                mAndroidWrapper.getPrefs().putInt(AndroidWrapper.SETUP_WIZARD_KEY, launchedFrom ?  AndroidWrapper.MODE_TEMP :
                        AndroidWrapper.MODE_OFF);
                logger.info("Pulse Secure is launched from Setup Wizard : " + launchedFrom);
                return launchedFrom ? AndroidWrapper.MODE_TEMP : AndroidWrapper.MODE_OFF;
            }
        }
        // Without the extra, fall back to the launch source stored in the preferences
        return mAndroidWrapper.getPrefs().getInt(AndroidWrapper.SETUP_WIZARD_KEY, AndroidWrapper.MODE_OFF);
    }

    /**
     * True when a parent-profile activity exists and this app is not the profile owner.
     */
    public boolean isAppVisibleInPersonalProfile()
    {
        return (mAndroidWrapper.hasParentProfileActivity()
                && !mAndroidWrapper.isProfileOwner());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        logger.info("onCreate");

        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

        // Returning here leaves mWorkspaceClient null; onResume repeats the same check and shows
        // the warning dialog.
        if (!mAndroidWrapper.isDeviceOwner() && isAppVisibleInPersonalProfile()) {
            mAndroidWrapper.setLaunchActivityEnabled(false);
            return;
        }

        setProvisioningHeaderInfo();

        // the react UI is on unless the preference turns it off
        boolean disableReactUi = PrefUtils.getBooleanPrefs(this, "key_enable_react_ui");
        mReactNativeUIEnabled = !disableReactUi;

        // build the client.
        mWorkspaceClient = new IWorkspace.Client() {
            @Override
            public void onDpcError(IWorkspace.DpcErrorMsg errorMessage) {
                Log.d("DpcError Message " + errorMessage.toString());
            }

            @Override
            public void onStateChanged(IWorkspace.DpcStateMsg oStateMsg) {
                // State messages can repeat; only the first one routes to a screen.
                if (!started) {
                    started = true;
                    startCurrentActivity(oStateMsg.newState);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, the notification posted under id 2255 is cancelled when the
            // launcher opens.
            NotificationManagerCompat.from(this).cancel(2255);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the client that the getProxy call in startApplication registered for state
        // updates.
        ModuleRegistry.unregisterClient(mWorkspaceClient);
    }

    private IWorkspace.Client mWorkspaceClient;
    /**
     * False until the first workspace state change; not reset afterwards.
     */
    private boolean started;

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the warning also appears when onCreate returned early.
        if (!(mAndroidWrapper.isDeviceOwner()) && isAppVisibleInPersonalProfile()) {
            showWarningAppOpenedInPersonalProfile();
            return;
        }

        ICheckProvisioningMode.ApplicationMode appMode = DpcApplication.getAppMode();

        if (DebugFlags.isEmulator()) {
            // On an emulator the stored mode is ignored and the PWS path is always taken.
            appMode = ICheckProvisioningMode.ApplicationMode.PWS;
        }

        logger.info("appMode is " + appMode);

        // Every mode except PWS resumes the classic on-demand VPN when it is enabled.
        if (appMode != ICheckProvisioningMode.ApplicationMode.PWS && mAndroidWrapper.isClassicOnDemandEnabled()) {
            OnDemandPresenter.getInstance(JunosApplication.getContext()).resumeOnDemandVPN();
        }

        // With the react UI on, the stored mode is ignored and the order is managed-client
        // enrolment, then a provisioned VPN, then the login screen.
        if (appMode == ICheckProvisioningMode.ApplicationMode.UNKNOWN || mReactNativeUIEnabled) {
            if (mAndroidWrapper.isMcEnrolled()) {
                DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT);
                mRealmUrl = "";
                mApiUrl = "";
                startApplication(ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT, "", "", false);
            } else if (isVpnProvisioned()) {
                DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.VPN);
                mRealmUrl = "";
                mApiUrl = "";
                startApplication(ICheckProvisioningMode.ApplicationMode.VPN, "", "", false);
            } else {
                goToLoginActivity();
            }
        } else {
            // Missing preferences default to empty strings, so apiUrl passed below is never null
            // on this path.
            mRealmUrl = mAndroidWrapper.getPrefs().getString("provisioningUrl", "");
            mApiUrl = mAndroidWrapper.getPrefs().getString("pwsUrlKey", "");
            mEmail = mAndroidWrapper.getPrefs().getString("email", "");

            // A PWS device that is also enrolled as a managed client is switched to managed-client
            // mode first.
            if (appMode == ICheckProvisioningMode.ApplicationMode.PWS && mAndroidWrapper.isMcEnrolled()) {
                DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT);
                mRealmUrl = "";
                mApiUrl = "";
                startApplication(ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT, "", "", false);
            } else {
                // The addConnection extra decides whether createVPNIntent prepares an
                // add-connection request.
                startApplication(appMode, mRealmUrl, mApiUrl, getIntent().getBooleanExtra("addConnection", false));
            }
        }
    }

    /**
     * Starts the VPN screen for VPN and managed-client modes. PWS with an afw container instead
     * initializes the DPC and asks the workspace for its state, answered through mWorkspaceClient.
     * Every other case goes to the login screen.
     */
    public void startApplication(ICheckProvisioningMode.ApplicationMode appMode, String realmUrl, String apiUrl, boolean addConnection) {
    if (appMode == ICheckProvisioningMode.ApplicationMode.VPN || appMode == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT) {
            clearManagedClientProfilesIfRequired(appMode);
            Intent intent = createVPNIntent(realmUrl, addConnection);
            // Analytics records only launches that ask to add a connection.
            if (AnalyticsTracker.getInstance() != null && addConnection) {
                AnalyticsTracker.getInstance().logSelectContent("Configure VPN", "AFW", "Settings", 1L);
            }

            if (intent != null) {
                try {
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    Log.printStackTrace(e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if (appMode == ICheckProvisioningMode.ApplicationMode.PWS) {
            if (apiUrl != null) {
                if (this.mAndroidWrapper.getProvisioningMode() == ContainerType.afw) {
                    try {
                        ((DpcApplication) getApplication()).initDpcIfNeeded();
                        // getProxy with the client registers it, so the requestState answer
                        // reaches onStateChanged and then startCurrentActivity.
                        IWorkspace proxy = ModuleRegistry.getProxy("dpc.activity", IWorkspace.class, mWorkspaceClient);
                        proxy.requestState();
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        Log.e("Workspace proxy error: requestState{}" + e.getMessage() + ":" + appMode.toString());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    goToLoginActivity();
                }
            } else {
                goToLoginActivity();
            }
        } else {
            goToLoginActivity();
        }
    }
}
