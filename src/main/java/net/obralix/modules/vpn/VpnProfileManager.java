/*
 * Manages stored VPN connection profiles and starts or stops their sessions, mostly by delegating
 * to the application object, a profile utility for database writes and the on-demand presenter.
 * Saves pass through one full saveConnection overload. It updates or creates the row, disconnects
 * a live session whose settings changed and picks the default profile, with an SDP profile taking
 * precedence over an on-demand one. It also stores app lists and certificate passwords. The usual
 * connect path runs a compliance check, a network check and then signIn, which may first run a
 * server certificate trust check whose listener opens sign-in or posts a full-screen notification
 * when the app is in the background. Profiles and their certificate files can also be written to
 * and restored from a PersistableBundle as JSON.
 */
package net.obralix.modules.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SSLUtilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.exception.ExceptionUtil;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.ProfileUtility;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.util.servertrust.CheckServerCertTrust;
import net.jalnero.junos.pulse.android.util.servertrust.ICheckServerTrustResult;
import net.jalnero.junos.pulse.android.vpn.AlwaysOnVpnUtil;
import net.jalnero.junos.pulse.android.vpn.AppVpn;
import net.jalnero.junos.pulse.android.vpn.Profile;
import net.jalnero.junos.pulse.android.vpn.UILessConnection;
import net.jalnero.junos.pulse.android.vpn.VPNManager;
import net.jalnero.junos.pulse.android.vpnprofile.VpnProfileDeserializer;
import net.jalnero.junos.pulse.android.vpnprofile.VpnProfileSerializer;
import net.obralix.PulseReactRootActivity;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.OnDemandPresenter;
import net.obralix.navigation.PageRouter;
import net.obralix.pws.ui.AlertDialogHelper;
import net.obralix.pws.ui.WorkProfileWarningDialogBuilder;

/**
 * Holds per-instance state (compliance, background flag, session receiver, cached presenter) tied
 * to the Context given at construction; the static mIsChangeInServerProperties is shared by every
 * instance.
 */
public class VpnProfileManager implements IVpnProfileManager {

    private final org.slf4j.Logger logger = CommonUtils.getCallerLogger();
    private static final String TAG = "VpnProfileManager";
    /**
     * Keys under which persistProfilesToBundle writes profile JSON and certificate JSON, and which
     * restoreProfilesFromBundle reads back and then removes.
     */
    public static final String VPN_DATABASE = "VPN_DATABASE";
    public static final String VPN_CERTS = "VPN_CERTS";
    public static final String RSA_PATH_STR = "Token_RSA";
    /**
     * Bundle key for a boolean handed to the sign-in screen; signIn sets it from the profile when
     * posting a notification, or forces it to true when opening the root activity.
     */
    public static final String IS_ALWAYS_ON = "IS_ALWAYS_ON";
    public static final String VPN_ACTION_ADD = "add";
    public static final String VPN_ACTION_START = "start";
    public static final String VPN_ACTION_STOP = "stop";

    public static final String EMPTY_IP = "0.0.0.0";

    // KEY for Intent Parameters
    public static final String INTENT_KEY_ACTION = "ACTION";
    public static final String INTENT_KEY_URL = "URL";
    public static final String INTENT_KEY_CALLERAPPID = "callerappid";
    public static final String INTENT_KEY_USERNAME = "username";
    public static final String INTENT_KEY_PASSWORD = "password";
    public static final String INTENT_KEY_DSDID = "DSDID";

    public static final String INTENT_KEY_SUPPORTCHROMEOS = "SUPPORTCHROMEOS";

    public static final String INTENT_KEY_DSID = "DSID";
    public static final String INTENT_KEY_HOST = "HOST";
    public static final String INTENT_KEY_PATH = "PATH";

    public static final String INTENT_KEY_SERVER_HMAC_VERSION = "HC_HMAC_VERSION_COOKIE";

    public static final String INTENT_KEY_PHCDISABLED = "DISABLE_PHC";

    public interface VpnEventListener {
    }

    public static final int AUTH_PASSWORD = 0;
    public static final int AUTH_CERTIFICATE_FILES = 1;
    public static final int AUTH_CERTIFICATE_KEYCHAIN = 2;
    public static final int AUTH_RSA_TOKEN = 3;

    public static final int AUTH_SAFENET_TOKEN = 4;
    /**
     * Reset to false at the start of every full saveConnection call and set to true only when that
     * call disconnects the active session because of the save, so it can be read right after a
     * save to see whether the live connection was dropped.
     */
    public static boolean mIsChangeInServerProperties = false;

    private final Context mContext;
    private final IAndroidWrapper mAndroidWrapper;
    private final ProfileUtility mProfileUtility;
    /**
     * Obtained lazily from OnDemandPresenter.getInstance and cleared when an on-demand profile is
     * switched to another trigger, so the switch notice in saveConnection is sent only while a
     * presenter is cached.
     */
    private OnDemandPresenter mOnDemandPresenter;
    /**
     * At most one receiver exists at a time: registering first unregisters the previous one, and
     * the receiver unregisters itself on its first broadcast.
     */
    private BroadcastReceiver mSessionStateChangeReceiver;
    public static final String ACTION_ONBOARD = "onboard";
    /**
     * Starts true and is lowered only by the policy listener on managed devices, so unmanaged
     * devices always pass canConnectToVpn.
     */
    private boolean mIsDeviceCompliant = true;
    /**
     * Cached by getTokenSerialNumber on first use; getRSASecureIdLibraryHelper does not store into
     * it.
     */
    private RSASecurIDLibHelper m_libHelper;
    /**
     * Set by signIn just before the trust check and read by ServerCertTrustListener to choose
     * between activity, notification or dialog; the listener resets it to false after each result.
     */
    private boolean mIsApplicationInTheBackground = false;

    /**
     * The wrapper proxy is fetched with no listener; addComplianceListener then registers the
     * policy listener, so compliance updates can arrive right after construction.
     */
    public VpnProfileManager(Context ctx) {
        mContext = ctx;
        mProfileUtility = new ProfileUtility(JunosApplication.getApplication());
        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        addComplianceListener();
    }

    /**
     * Returns true only when the stored app list for the profile's name holds the same packages as
     * allowedPackages. An empty input, no stored list or a size mismatch gives false, and equal
     * sizes are then compared as sets. Example: stored [a, b] against [b, a] is true, against [a,
     * b, c] is false. saveConnection treats false as a change that disconnects the active session.
     */
    private boolean CompareWithExistingApplist(List<String> allowedPackages, VpnProfile profile) {

        if (allowedPackages.isEmpty() || allowedPackages.size() <= 0) return false;

        AppVpn appVpn = AppVpn.Companion.restore(profile.getName(), mContext);

        if (appVpn == null) {
            Log.d("Applist are not equal..Changed 3");
            return false;
        }
        List<String> applist = appVpn.getAppVpnPackages();

        if (allowedPackages.size() == applist.size()) {
            if (listEqualsIgnoreOrder(applist, allowedPackages)) {
                Log.d("Applist are equal..So no change");
            } else {
                Log.d("Applist are not equal..Changed 1");
                return false;
            }
        } else {
            Log.d("Applist are not equal..Changed 2");
            return false;
        }

        return true;
    }

    /**
     * Runs only on managed devices. The policy listener marks the device compliant only when the
     * reported action is exactly "ignore"; any other value, null included, marks it non-compliant
     * and makes connect show the warning instead. If the proxy lookup throws, the device stays
     * compliant.
     */
    private void addComplianceListener() {
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        if (androidWrapper != null && androidWrapper.isManagedDevice()) {
            try {
                ModuleRegistry.getProxy(this, IPolicy.class, new IPolicy.PolicyListenerAdapter() {
                    @Override
                    public void onComplianceStatus(IWorkspaceRestProtocol.ComplianceInfoMsg complianceInfoMsg) {
                        if ("ignore".equals(complianceInfoMsg.compliance_action_taken)) {
                            mIsDeviceCompliant = true;
                        } else {
                            mIsDeviceCompliant = false;
                        }

                    }
                });
            } catch (IllegalStateException | IllegalArgumentException e) {
                logger.error(e.getMessage());
                mIsDeviceCompliant = true;
            }
        }
    }

    /**
     * Sends the same session_state_change broadcast with the logout-complete state that
     * registerSessionStateChangeReceiver waits for; used by disconnectActiveSession when there is
     * no session to log out.
     */
    private void broadcastLogoutCompleted(Context context) {
        Intent intent = new Intent("session_state_change");
        intent.putExtra("session_state", "session_logout_complete");
        context.sendBroadcast(intent);
    }

    private boolean canConnectToVpn() {
        return mIsDeviceCompliant;
    }

    /**
     * Adds the row with a fresh random UUID and returns the new id. The profile becomes default
     * when no default is set yet (default id -1) or persistent is true, so callers passing true
     * make each created profile default, and with false only the first profile created on an empty
     * setup becomes default.
     */
    private long createConnection(String connectionName, String server, String username, String realm,
                                  String role, String certPath, String keyPath, int flags, String certAlias, boolean persistent,
                                  int trigger, int idleTimeout, String connectionSet) {

        int profileID = mProfileUtility.addProfile(connectionName, server, username, realm, role,
                certPath, keyPath, flags, UUID.randomUUID().toString(), null, null, certAlias, trigger, idleTimeout, connectionSet);

        if (JunosApplication.getApplication().getDefaultProfileID() == -1 || persistent) {
            JunosApplication.getApplication().setDefaultProfileID(profileID);
        }

        return profileID;
    }

    /**
     * Reads the certificate and key files of every profile that has a certificate path into
     * strings for the bundle. Profiles without a path are skipped, and a read failure drops only
     * that profile's entry after logging.
     */
    private List<CertificateData> getCertificateData(List<VpnProfile> profiles) {
        List<CertificateData> ret = new ArrayList<>();
        for (VpnProfile profile : profiles) {
            try {
                if (!TextUtils.isEmpty(profile.getCertPath())) {
                    Log.d("persisting " + profile.getCertPath());
                    File cert = new File(profile.getCertPath());
                    File key = new File(profile.getKeyPath());
                    ret.add(new CertificateData(profile.getName(), profile.getCertPath(),
                            FileUtils.readFileToString(cert), profile.getKeyPath(), FileUtils.readFileToString(key)));
                }
            } catch (IOException e) {
                Log.e("failed persisting certificate", "", e);
            }
        }
        return ret;
    }

    /**
     * Uses the custom list serializer registered for the List<VpnProfile> type, so the same
     * TypeToken type is used here and in getVpnProfilesFromJson for the adapters to match.
     */
    private String getJsonFromVpnProfiles(List<VpnProfile> profiles) {
        Type listType = new TypeToken<List<VpnProfile>>() {
        }.getType();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(listType, new VpnProfileSerializer());
        return builder.create().toJson(profiles, listType);
    }

    /**
     * Maps a file to the same file name inside the app's private certs directory, creating it on
     * demand; mkdirs returns false when the directory already exists, so success is checked by
     * existence rather than by its return value.
     */
    private File getNewPath(File oldPath) {
        File certDir = new File(mContext.getFilesDir(), "certs");
        certDir.mkdirs();
        if (!certDir.exists() || !certDir.isDirectory()) {
            throw new RuntimeException("Failed to create certificate dir");
        }
        return new File(certDir, oldPath.getName());
    }

    /**
     * Drops every profile with a non-empty certificate alias; the rest, with or without
     * certificate files, are the ones sent through the bundle.
     */
    private List<VpnProfile> getVpnProfilesForAfwTransfer() {
        List<VpnProfile> profiles = getProfiles();
        List<VpnProfile> certAliasProfiles = new ArrayList<>();
        for (Profile profile : profiles) {
            if (!TextUtils.isEmpty(profile.getCertAlias())) certAliasProfiles.add((VpnProfile) profile);
        }
        profiles.removeAll(certAliasProfiles);
        return profiles;
    }

    /**
     * Parses with the deserializer registered for the List<VpnProfile> type; Gson returns null for
     * an empty string, and restoreProfilesFromBundle returns early on an empty value before
     * calling this.
     */
    private List<VpnProfile> getVpnProfilesFromJson(String vpnDB) {
        Type listType = new TypeToken<List<VpnProfile>>() {
        }.getType();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(listType, new VpnProfileDeserializer());
        return builder.create().fromJson(vpnDB, listType);
    }

    /**
     * Compares as sets, so order and duplicates are ignored: [a, b] equals [b, a].
     */
    private static <T> boolean listEqualsIgnoreOrder(List<T> list1, List<T> list2) {
        return new HashSet<>(list1).equals(new HashSet<>(list2));
    }

    /**
     * Returns false as soon as a stored profile has the given name and either id is -1 or that
     * profile's id differs, so it is true only when the name is free or belongs to this id.
     * Example: name held by id 5; id 5 gives true, id 7 or -1 gives false.
     */
    private boolean oldConnection(long id, String nameOfNewConnection) {
        List<VpnProfile> profiles = JunosApplication.getApplication().getProfiles();
        for (VpnProfile profile : profiles) {
            if (profile.getName().equals(nameOfNewConnection)) {
                if (id == -1 || !(id == profile.getDatabaseId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes each certificate and key string back into the private certs directory and points the
     * profile with the saved name at the new paths through updateProfile. It relies on the
     * profiles being saved already, which restoreProfilesFromBundle does first; an IO failure
     * skips only that entry.
     */
    private void restoreCertificateData(String vpnCertsJson) {
        Gson gson = new Gson();
        CertificateData[] vpnCerts = gson.fromJson(vpnCertsJson, CertificateData[].class);
        for (CertificateData vpnCert : vpnCerts) {

            try {
                Log.d("restoring " + vpnCert.certPath);
                File oldCert = new File(vpnCert.certPath);
                File oldKey = new File(vpnCert.keyPath);
                File newCert = getNewPath(oldCert);
                File newKey = getNewPath(oldKey);
                // Append is false, so any file already at the new path is overwritten.
                FileUtils.write(newCert, vpnCert.certBytes, false);
                FileUtils.write(newKey, vpnCert.keyBytes, false);
                VpnProfile profile = getProfile(vpnCert.profileName);
                profile.setCertPath(newCert.getPath());
                profile.setKeyPath(newKey.getPath());
                updateProfile(profile);
            } catch (IOException e) {
                Log.e("failed restoring certificate", "", e);
            }
        }
    }

    /**
     * Shows the non-compliance warning whose button routes to the policy page; the dialog is built
     * on mContext, so that Context must be able to host a dialog window.
     */
    private void showVpnCanNotConnectMessage() {

        AlertDialog.Builder builder = new WorkProfileWarningDialogBuilder(mContext);
        builder.setMessage(R.string.device_noncompliant);
        builder.setPositiveButton(R.string.menu_updatePolicy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PageRouter.switchTo(mContext, R.id.policyFragment);
            }
        });
        builder.show();

        Log.d("Device is non-compliant, can't connect to VPN");
    }

    /**
     * Chooses one of three sign-in paths: a server certificate trust check, a UI-less certificate
     * login, or opening a sign-in screen, directly or through a full-screen notification when
     * backgrounded on Android 10 and later. The profile comes from the bundle's profileId, -1 if
     * missing. Nothing happens when already signed in with the VPN up.
     */
    private void signIn(Bundle bundle) {

        if (JunosApplication.getApplication().getConnectionStatusManager().isSignedIn()
                && JunosApplication.getApplication().isVpnConnected()) {
            Log.e( "signIn called when already signedIn");
            return;
        }

        // The trust check is required only for a non-null profile that is neither SDP nor a smart
        // connection set and whose stored setting asks for it; every other case, a null profile
        // included, skips it.
        final boolean trustedServerCertificateCheckRequired;
        VpnProfile profile = JunosApplication.getApplication().getProfile(
                bundle.getLong("profileId", -1));

        if (profile != null && !profile.isSDPProfile() && !(profile instanceof SmartConnectionSetVpnProfile)) {
            trustedServerCertificateCheckRequired = SettingsUtil.getTrustedServerCertRequired(profile);
        } else {
            trustedServerCertificateCheckRequired = false;
        }
        Log.d("Trusted server cert required " + trustedServerCertificateCheckRequired);

        // A profile using UI-less auth skips the trust check even when it is required and falls to
        // the UI-less branch.
        if (trustedServerCertificateCheckRequired && !profile.isUILessVPNAuth()) {
            // perform certificat trust check
            mIsApplicationInTheBackground = NotificationUtil.isApplicationInTheBackground();

            // The listener keeps the profile id so a trusted result reopens sign-in for the same
            // profile.
            ServerCertTrustListener mServerCertTrustListener = new ServerCertTrustListener(
                    profile.getDatabaseId());
            // Handle Server Cert Trust in case of background connection for Android 10 and above

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mIsApplicationInTheBackground) {
                // In the background on Android 10 and later the check is executed from the current
                // thread instead of being posted, and the listener uses the saved background flag
                // to post a notification instead of starting an activity.
                new CheckServerCertTrust(mContext, profile, mIsApplicationInTheBackground,
                        mServerCertTrustListener).execute();
            } else {
                // Run the server certificate trust check on the main thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                // Posting to the main looper starts the check on the UI thread even when signIn
                // runs on another thread, because a result may start an activity or show a dialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new CheckServerCertTrust(mContext, profile,
                                mIsApplicationInTheBackground, mServerCertTrustListener)
                                .execute();
                    }
                });
            }
        } else if (profile != null && profile.isUILessVPNAuth()) {
            Log.d("startConnection: Starting UI-Less VPN Auth");
            UILessConnection ui = new UILessConnection(mContext, profile);
            ui.certificateLogin();
        } else {
            // Starting an activity from the background is restricted from Android 10, so the
            // sign-in screen is offered through a full-screen notification instead, with the
            // profile's always-on flag and id added to the bundle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (NotificationUtil.isApplicationInTheBackground()) {
                    Log.d("startSignInActivityFromNotification VpnProfileManager");
                    bundle.putBoolean(IS_ALWAYS_ON, profile.isAlwaysOnProfile());
                    bundle.putLong("profileId", profile.getDatabaseId());
                    startSignInActivityFromNotification(bundle);
                    return;
                }
            }
            Intent intent;

            // With the react UI preference off, the root activity opens and IS_ALWAYS_ON is forced
            // to true; with it on, SignInActivity opens. FLAG_ACTIVITY_NEW_TASK is needed because
            // mContext need not be an Activity.
            if (!PrefUtils.getBooleanPrefs(mContext, "key_enable_react_ui")) {
                intent = new Intent(mContext, PulseReactRootActivity.class);
                bundle.putBoolean(IS_ALWAYS_ON, true);
            } else {
                intent = new Intent(mContext, SignInActivity.class);
            }
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d(TAG, "startActivity VpnProfileManager");
            mContext.startActivity(intent);
        }
    }

    /**
     * Restarts the VPN service first when the stored setting is the exact string "true"; any other
     * value, or none, goes straight to signIn.
     */
    private void startLoginActivity(Bundle bundle) {

        String restartVpnService = SettingsUtil.getStringValueForKey("needToRestartVpnService");
        if (!TextUtils.isEmpty(restartVpnService) && restartVpnService.equals("true")) {
            JunosApplication.getApplication().getVpnConn().restartVpnService();
        }
        signIn(bundle);
    }

    /**
     * Builds an ongoing alarm-category notification whose full-screen intent and single action
     * both open the sign-in screen, the root activity when the react UI is enabled. A null bundle
     * opens it without extras.
     */
    private void startSignInActivityFromNotification(Bundle bundle) {
        Context AppContext = JunosApplication.getContext();
        Intent intent;
        if (PrefUtils.isReactUiEnabled(AppContext)) {
            intent = new Intent(AppContext, PulseReactRootActivity.class);
        } else {
            intent = new Intent(AppContext, SignInActivity.class);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras on each call; FLAG_IMMUTABLE supplies the mutability flag Android 12 and later
        // require.
        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) AppContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later the notification is posted only if a channel with this id exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContext,
                "vpn_notification_channels");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        bigTextStyle.bigText(AppContext.getResources().getString(R.string.lockscreen_notification));
        builder.setStyle(bigTextStyle);
        builder.setContentTitle(AppContext.getResources().getString(R.string.app_name));
        builder.setContentText(AppContext.getResources().getString((R.string.lockscreen_notification)));
        // The small icon is chosen by the device brand reported in Build.BRAND.
        if (Build.BRAND.equals("google")) {
            builder.setSmallIcon(R.drawable.pulse_logo);
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_juniper_pulse);
        }
        // With the high-priority argument true the system may launch the screen directly when
        // allowed and otherwise shows a heads-up notification.
        builder.setFullScreenIntent(pendingIntent, true);
        // Not auto-cancelled and ongoing, so tapping does not remove it and it stays until
        // cancelled by its id.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setCategory(Notification.CATEGORY_ALARM);
        builder.addAction(0, AppContext.getResources().getString(R.string.lockscreen_notification_button),
                pendingIntent);

        // Add the notification.
        notificationManager.notify(2278, builder.build());
    }

    /**
     * A non-compliant device only gets the warning dialog. Otherwise analytics are recorded; with
     * no network and no always-on VPN, the helper's dialog is shown only when mContext is an
     * Activity and no dialog is already up, so a non-Activity context does nothing. Every other
     * case logs the event and goes to startLoginActivity.
     */
    public void connect(VpnProfile profile, Bundle bundle) {
        Log.d("connect " + profile.getName());
        if (canConnectToVpn()) {
            updateAnalytics(profile);

            if (!SMUtility.isConnectionAvailable() && !AlwaysOnVpnUtil.getInstance().isAlwaysOnVpn()) {

                if (mContext instanceof Activity) {
                    // Do not show the dialog if there is already one
                    if (!AlertDialogHelper.isDialogShowing())
                        AlertDialogHelper.showDialog(mContext);
                }
            } else {
                ExceptionUtil.logEvent("User opened Connect.", 0, mContext, JunosApplication.getApplication());
                startLoginActivity(bundle);
            }
        } else {
            showVpnCanNotConnectMessage();
        }
    }

    /**
     * Deletes the certificate and key file of each profile with a certificate path; delete results
     * are ignored and the stored rows keep their paths.
     */
    @Override
    public void deleteCertificateFiles() {
        List<VpnProfile> profiles = getProfiles();
        for (Profile profile : profiles) {
            if (!TextUtils.isEmpty(profile.getCertPath())) {
                File cert = new File(profile.getCertPath());
                File key = new File(profile.getKeyPath());
                cert.delete();
                key.delete();
            }
        }
    }

    /**
     * Reads the on-demand flag before deleting the row, then tells the presenter, fetched if not
     * cached. It clears the trust-cert setting, session, cookies (except for the dummy ZTA URL),
     * stored params and the cached thumbprint entry for non-SDP profiles, and deletes the dummy
     * ZTA profile when the URL is that one.
     */
    @Override
    public void deleteConnection(VpnProfile profile) {
        boolean removedOnDemandProfile = profile.isOnDemandProfile();
        mProfileUtility.deleteProfile(profile.getDatabaseId());
        if (removedOnDemandProfile) {
            if (mOnDemandPresenter == null) {
                mOnDemandPresenter = OnDemandPresenter.getInstance(mContext);
            }
            mOnDemandPresenter.onOnDemandProfileRemoved();
        }
        SettingsUtil.removeTrustedServerCertRequired(profile);
        JunosApplication.getApplication().clearSession(profile);
        if (!JunosApplication.getApplication().isDummyZTAProfile(profile.getUrl())) {
            JunosApplication.getApplication().clearCookies(JunosApplication.getApplication().getCookiePrefs(profile), !profile.isSDPProfile());
        }
        SettingsUtil.clearParams(profile.getUrl());
        if (profile != null && !profile.isSDPProfile() && !JunosApplication.getApplication().isDummyZTAProfile(profile.getUrl()))
            SSLUtilities.storethumbClassicPrint.remove(profile.getUrl());
        if (JunosApplication.getApplication().isDummyZTAProfile(profile.getUrl()))
            JunosApplication.getApplication().deleteDummyZTAProfile();
    }

    /**
     * Before stopping the VPN it picks the next default: the first SDP profile when the active one
     * is not SDP; otherwise it marks SDP inactive, makes the first MDM profile default and
     * registers a one-shot receiver so on-demand VPN resumes after logout. Then it removes the
     * login notification and stops the VPN.
     */
    @Override
    public void disconnectActiveSession() {

        ExceptionUtil.logEvent("User opened Disconnect.", 0, mContext, JunosApplication.getApplication());

        Session activeSession = JunosApplication.getApplication().getSession();
        VpnProfile activeProfile = JunosApplication.getApplication().getActiveProfile();

        // False when there is no active profile.
        boolean activeSDPProfile = (activeProfile != null && activeProfile.isSDPProfile()) ? true : false;

        if (!activeSDPProfile) {
            // If no SDP profile exists, the default is left as it was.
            for (VpnProfile profile: getProfiles()) {
                if (profile.isSDPProfile()) {
                    makeDefaultConnection(profile);
                    break;
                }
            }
        } else {
            mAndroidWrapper.setSdpActive(false);
            VpnProfile mdmProfile = getMdmProfile();
            if(mdmProfile!=null) {
                makeDefaultConnection(mdmProfile);
                registerSessionStateChangeReceiver();
            }
        }

        JunosApplication.getApplication().removeLoginNotification();
        JunosApplication.getApplication().stopVpn();

        // if session hasn't started/signed-in yet, don't try to logout
        if (activeSession != null) {
            // PZT monitoring is re-enabled only when the stopped profile was SDP and the wrapper
            // reports monitoring enabled; otherwise it is turned off.
            IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
            // if the profile is a pzt profile and monitoring was enabled then enable the monitoring.
            if (activeSDPProfile && mAndroidWrapper.isPztMonitoringEnabled()) {
                JunosApplication.getApplication().enablePZTMonitoring(true);
            } else {
                JunosApplication.getApplication().enablePZTMonitoring(false);
            }

            // The active profile is read again here, after stopVpn, instead of using the value
            // captured above. A non-SDP active profile logs out; otherwise the wrapper decides
            // from the profile name, or an empty name when none is active.
            if(JunosApplication.getApplication().getActiveProfile() != null && !JunosApplication.getApplication().getActiveProfile().isSDPProfile()) {
                activeSession.startLogout();
            } else if (androidWrapper != null && androidWrapper.isLogoutRequired(JunosApplication.getApplication().getActiveProfile() != null ? JunosApplication.getApplication().getActiveProfile().getName() : "")) {
                activeSession.startLogout();
            } else {
                // When no logout is required, a non-SDP captured profile still logs out if the
                // react UI preference is off; then every listener and the broadcast get
                // logout-completed directly with code -1, so waiting callers finish without a
                // server logout.
                if (!PrefUtils.getBooleanPrefs(mContext, "key_enable_react_ui")) {
                    if ((activeProfile != null && !activeProfile.isSDPProfile())) {
                        activeSession.startLogout();
                    }
                }

                // Callbacks are copied to an array first so a listener can remove itself while
                // being notified without disturbing the loop.
                Session.Listener[] listeners = activeSession.getCallbacks().toArray(new Session.Listener[0]);
                for (Session.Listener listener : listeners) {
                    listener.sessionLogoutCompleted(activeSession, -1);
                }
                activeSession.broadcastLogoutCompleted(JunosApplication.getApplication());
            }
        } else {
            // Without a session there is nothing to log out, but receivers waiting on the
            // broadcast still get logout-complete.
            broadcastLogoutCompleted(JunosApplication.getApplication());
        }
    }

    /**
     * Returns an empty string when no session exists.
     */
    @Override
    public String getActiveConnectionUsername() {
        Session session = JunosApplication.getApplication().getSession();
        return session == null ? "" : session.params().getUserName();
    }

    @Override
    public VpnProfile getActiveSession() {
        return JunosApplication.getApplication().getActiveProfile();
    }

    /**
     * Returns the session's home URL, or null without a session; the log records only whether a
     * URL came back, not the URL itself.
     */
    public String getActiveSessionHomeUrl() {
        ExceptionUtil.logEvent("User clicked home button.", 0, mContext, JunosApplication.getApplication());

        String sdpUrl = null;
        Session session = JunosApplication.getApplication().getSession();
        if (session != null) {
            Log.d("getting SDP OTP");
            sdpUrl = session.getHomeUrl();
            Log.d("getting SDP OTP, url = " + (sdpUrl != null ? "y" : "n"));
        }
        return sdpUrl;
    }

    /**
     * Returns the first profile in list order with the AlwaysOn trigger, or null; getMdmProfile,
     * getOnDemandProfile and getSDPProfile use the same first-match rule.
     */
    @Override
    public VpnProfile getAlwaysOnProfile() {
        final List<VpnProfile> profiles = getProfiles();

        if (!profiles.isEmpty()) {
            for (final VpnProfile profile : profiles) {
                // return the first always on profile
                if (profile.getTrigger() == VpnProfile.Trigger.AlwaysOn) {
                    return profile;
                }
            }
        }

        return null;
    }

    @Override
    public VpnProfile getDefaultProfile() {
        return getProfile(getDefaultProfileId());
    }

    @Override
    public long getDefaultProfileId() {
        return JunosApplication.getApplication().getDefaultProfileID();
    }

    /**
     * Treats an OnDemand or AlwaysOn trigger as an MDM profile, so the first of either in list
     * order wins.
     */
    public VpnProfile getMdmProfile() {
        final List<VpnProfile> profiles = getProfiles();

        if (!profiles.isEmpty()) {
            for (final VpnProfile profile : profiles) {
                // return the first mdm presetted profile
                if (profile.getTrigger() == VpnProfile.Trigger.OnDemand ||
                        profile.getTrigger() == VpnProfile.Trigger.AlwaysOn) {
                    return profile;
                }
            }
        }

        return null;
    }

    @Override
    public VpnProfile getOnDemandProfile() {
        final List<VpnProfile> profiles = getProfiles();

        if (!profiles.isEmpty()) {
            for (final VpnProfile profile : profiles) {
                // return the first on demand profile
                if (profile.getTrigger() == VpnProfile.Trigger.OnDemand) {
                    return profile;
                }
            }
        }

        return null;
    }

    @Override
    public String getPrimaryUrl(String smartConnectionSetUrl) {
        return JunosApplication.getApplication().getPrimaryUrl(smartConnectionSetUrl);
    }

    @Override
    public VpnProfile getProfile(long id) {
        return JunosApplication.getApplication().getProfile(id);
    }

    @Override
    public List<VpnProfile> getProfiles() {
        return JunosApplication.getApplication().getProfiles();
    }

    /**
     * Returns null instead of throwing when the helper cannot be created, and does not cache it.
     */
    public RSASecurIDLibHelper getRSASecureIdLibraryHelper() {
        RSASecurIDLibHelper helper = null;
        try {
            helper = RSASecurIDLibHelper.getInstance(mContext);
        } catch (Exception e) {
            logger.error("failed to get RSASecurIDLibHelper instance ", e);
        }
        return helper;
    }

    @Override
    public VpnProfile getSDPProfile() {
        final List<VpnProfile> profiles = getProfiles();

        if (!profiles.isEmpty()) {
            for (final VpnProfile profile : profiles) {
                // return the first SDP profile
                if (profile.isSDPProfile()) {
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * Lazily fetches and caches the token library helper, wrapping a creation failure in a
     * RuntimeException. Returns the token's serial number, or the alias itself when no metadata
     * exists for it.
     */
    @Override
    public String getTokenSerialNumber(String alias) {
        if (m_libHelper == null) {
            try {
                this.m_libHelper = RSASecurIDLibHelper.getInstance(mContext);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        TokenMetadata tokenMetadata;
        tokenMetadata = m_libHelper.getTokenMetadata(alias);
        if (tokenMetadata != null) {
            return tokenMetadata.getSerialNumber();
        }
        return alias;
    }

    /**
     * Maps the VPN stats state text to an enum by comparing with localized string resources.
     * Reconnecting, initializing and disconnected need an exact match, connected only needs to
     * appear inside the text, and reconnecting is tested first. Any unmatched text counts as
     * Disconnected.
     */
    public VpnState getVpnState() {
        String state = JunosApplication.getApplication().getVpnStats().State;
        if (mContext.getString(R.string.vpn_reconn).equals(state)) {
            return VpnState.Reconnecting;
        } else if (state.contains(mContext.getString(R.string.vpn_connected))) {
            return VpnState.Connected;
        } else if (mContext.getString(R.string.vpn_initializing).equals(state)) {
            return VpnState.Initializing;
        } else if (mContext.getString(R.string.vpn_disconnected).equals(state)) {
            return VpnState.Disconnected;
        } else {
            return VpnState.Disconnected;
        }
    }

    @Override
    public boolean isConnected() {
        return getVpnState().isConnected();
    }

    /**
     * Casts the application context, so mContext must belong to this app's application class.
     */
    public boolean isConnectionLimited() {
        // Return true if Connection is Limited.
        JunosApplication app = (JunosApplication) mContext.getApplicationContext();
        return app.getConnectionStatusManager().isLimitedConnectivity();
    }

    /**
     * True only for a third-party profile whose package name equals the fixed framework name
     * below; a null profile or package name gives false.
     */
    @Override
    public boolean isKNOXProfile(VpnProfile vpnProfile) {
        if (vpnProfile != null && vpnProfile.isThirdParty()) {
           String knoxPackageName = "KnoxFramework";
           String connectionPackageName = vpnProfile.getThirdPartyPkgName();
           if (connectionPackageName != null && connectionPackageName.equals(knoxPackageName)) {
               return true;
           }
        }
        return false;
    }

    @Override
    public boolean isReconnecting() {
        return getVpnState().isReconnecting();
    }

    public boolean isSDPProfileExist() {
        return getSDPProfile() != null;
    }

    @Override
    public boolean isSignedIn() {
        return JunosApplication.getApplication().getConnectionStatusManager().isSignedIn();
    }

    @Override
    public boolean isSmartConnectionSetUrl(String url) {
        return JunosApplication.getApplication().isSmartConnectionSetUrl(url);
    }

    /**
     * Logs the profile URL and stores its database id as the default; the current default is not
     * checked.
     */
    @Override
    public void makeDefaultConnection(VpnProfile profile) {
        ExceptionUtil.logEvent("Default connection selected: " + profile.getUrl(), 0, mContext, JunosApplication.getApplication());

        JunosApplication.getApplication().setDefaultProfileID(profile.getDatabaseId());
    }

    /**
     * Writes the profiles, minus those with a certificate alias, as JSON under VPN_DATABASE and
     * their certificate file contents under VPN_CERTS; restoreProfilesFromBundle reads both keys
     * back.
     */
    @Override
    public void persistProfilesToBundle(PersistableBundle bundle) {
        Gson gson = new Gson();
        List<VpnProfile> profiles = getVpnProfilesForAfwTransfer();
        bundle.putString(VPN_DATABASE, getJsonFromVpnProfiles(profiles));
        bundle.putString(VPN_CERTS, gson.toJson(getCertificateData(profiles)));
    }




    /**
     * Replaces any earlier receiver, then listens for session_state_change. The receiver is
     * one-shot and only logout-complete resumes on-demand VPN through the presenter. It is
     * registered as not exported, so broadcasts from other apps do not reach it.
     */
    protected void registerSessionStateChangeReceiver() {
        unregisterSessionStateChangeReceiver();

        mSessionStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context _context, Intent intent) {

                // Unregistering first means the receiver reacts to one broadcast of any state, so
                // a later logout does not resume on-demand VPN again.
                unregisterSessionStateChangeReceiver();

                String state = intent.getStringExtra("session_state");
                switch (state) {
                    case "session_sync_complete":
                        break;
                    case "session_logout_complete":
                        // If onDemandVpn was enabled, resume it.
                        OnDemandPresenter.getInstance(JunosApplication.getContext()).resumeOnDemandVPN();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter("session_state_change");
        ContextCompat.registerReceiver(mContext, mSessionStateChangeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Restores nothing when VPN_DATABASE is empty or missing. Profiles are saved before
     * certificates because restoreCertificateData finds each profile by name; both keys are
     * removed at the end so a repeated call does nothing.
     */
    @Override
    public void restoreProfilesFromBundle(PersistableBundle bundle) {
        if (TextUtils.isEmpty(bundle.getString(VPN_DATABASE))) return;

        for (VpnProfile profile : getVpnProfilesFromJson(bundle.getString(VPN_DATABASE))) {
            // saveProfile passes id -1 and persistent true, so when no stored profile has id -1
            // each one is created as a new row and made default, and the last one created ends up
            // default.
            saveProfile(profile);
        }
        restoreCertificateData(bundle.getString(VPN_CERTS));
        bundle.remove(VPN_DATABASE);
        bundle.remove(VPN_CERTS);
    }

    /**
     * Lowercases the hostname when it has an uppercase letter, keeping the rest of the URL, then
     * calls the full overload with a null certificate password so any stored password is kept. A
     * malformed URL is only logged and the server string is passed on unchanged.
     */
    @Override
    public long saveConnection(long connectionID, String connectionName, String server, String username,
                               int flags, String realm, String role, String certPath, String keyPath,
                               String certAlias, boolean persistent, ArrayList<String> allowedPackages, int trigger,
                               int idleTimeout, String connectionSet) {

        String finalUrl = server;
        URL lUrl = null;
        try {
            lUrl = new URL(server);
            if (PulseUtil.hostnameContainsUpperCase(lUrl)) {
                Log.d("Hostname contains uppercase :" + lUrl.getHost());
                lUrl = PulseUtil.toLowerCaseHostname(lUrl);
                finalUrl = lUrl.toString();
                Log.d("New url :" + finalUrl);
            }
        } catch (MalformedURLException e) {
            Log.d("Exception in creating new url :" + e.getMessage());
            e.printStackTrace();
        }
        return saveConnection(connectionID, connectionName, finalUrl, username, flags,
                realm, role, certPath, keyPath, certAlias, null, persistent, allowedPackages, trigger, idleTimeout, connectionSet);

    }

    /**
     * Saves a copy as a new connection: id -1, persistent true, no app list, the trigger as its
     * ordinal, and the connection set only for smart connection set profiles.
     */
    public void saveProfile(VpnProfile profile) {
        saveConnection(-1, profile.getName(), profile.getUrl(), profile.getUsername(), profile.getFlags(),
                profile.getRealm(), profile.getRole(), profile.getCertPath(), profile.getKeyPath(),
                profile.getCertAlias(), true, null, profile.getTrigger().ordinal(), profile.getIdleTimeout(), (profile instanceof SmartConnectionSetVpnProfile)?((SmartConnectionSetVpnProfile)profile).getConnectionSet():null);
    }

    /**
     * Can be called when nothing is registered; the field is cleared either way.
     */
    protected void unregisterSessionStateChangeReceiver() {
        if (mSessionStateChangeReceiver!=null) {
            mContext.unregisterReceiver(mSessionStateChangeReceiver);
        }
        mSessionStateChangeReceiver = null;
    }

    /**
     * Records the auth mode once per connect attempt: certificate wins over soft token, and
     * anything else counts as password. Skipped when the tracker has no instance.
     */
    public void updateAnalytics(VpnProfile profile) {
        if(AnalyticsTracker.getInstance()!=null) {
            if (profile.isCert()) {
                AnalyticsTracker.getInstance().logSelectContent("PCS Auth Mode", "Certificate", "Settings", 1L);
            } else if (profile.isSoftToken()) {
                AnalyticsTracker.getInstance().logSelectContent("PCS Auth Mode", "Softtoken", "Settings", 1L);
            } else {
                AnalyticsTracker.getInstance().logSelectContent("PCS Auth Mode", "Password", "Settings", 1L);
            }
        }
    }

    /**
     * Saves under the profile's own database id so the existing row is updated; the null app list
     * and password leave the stored app list and password as they are.
     */
    @Override
    public void updateProfile(VpnProfile profile) {
        saveConnection(profile.getDatabaseId(), profile.getName(), profile.getUrl(), profile.getUsername(), profile.getFlags(),
                profile.getRealm(), profile.getRole(), profile.getCertPath(), profile.getKeyPath(),
                profile.getCertAlias(), true, null, profile.getTrigger().ordinal(), profile.getIdleTimeout(), (profile instanceof SmartConnectionSetVpnProfile)?((SmartConnectionSetVpnProfile)profile).getConnectionSet():null);
    }

    @Override
    public boolean validateUrl(String smartConnectionSetUrl) {
        return JunosApplication.getApplication().validateUrl(smartConnectionSetUrl);
    }

    /**
     * Returns the first profile with exactly this name, or null; names are compared
     * case-sensitively.
     */
    @Override
    public VpnProfile getProfile(String name) {
        for (VpnProfile profile : getProfiles()) {
            if (profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Updates the row when connectionID matches a stored profile and creates one otherwise,
     * returning the resulting id. Along the way it resets mIsChangeInServerProperties, may
     * disconnect the active session, notifies the on-demand presenter and may move the default
     * profile; app lists and the certificate password are written afterward in both cases.
     */
    @Override
    public long saveConnection(long connectionID, String connectionName, String server, String username,
                               int flags, String realm, String role, String certPath, String keyPath,
                               String certAlias, String certPassword, boolean persistent,
                               ArrayList<String> allowedPackages, int trigger, int idleTimeout, String connectionSet) {
        mIsChangeInServerProperties = false;
        VpnProfile profile = getProfile(connectionID);
        VpnProfile activeSession = getActiveSession();
        if (profile != null) {
            // Switching an on-demand profile to another trigger notifies the cached presenter and
            // drops it; with no cached presenter no notice is sent.
            if (trigger != VpnProfile.Trigger.OnDemand.ordinal() && profile.isOnDemandProfile() && mOnDemandPresenter != null) {
                Log.d("Changing profile from onDemand to manual");
                mOnDemandPresenter.onSwitchToOtherTrigger();
                mOnDemandPresenter = null;
            }
            if (activeSession != null) {
                // Only the profile behind the live session is compared field by field; a null
                // realm, role, username, certAlias, certPassword or
                // allowedPackages means "unchanged", while server, name, trigger and idle timeout
                // are always compared.
                if (activeSession.getDatabaseId() == profile.getDatabaseId()) {
                    // disconnect the active session when one of its attributes changed
                    if (!server.equals(profile.getUrl())
                            || (realm != null && !realm.equals(profile.getRealm()))
                            || (role != null && !role.equals(profile.getRole()))
                            || !connectionName.equals(profile.getName())
                            || (username != null && !username.equals(profile.getUsername()))
                            || trigger != profile.getTrigger().ordinal()
                            || (certAlias != null && !certAlias.equals(profile.getCertAlias()))
                            || (certPassword != null && !certPassword.equals(profile.getCertPassword()))
                            || idleTimeout != profile.getIdleTimeout()
                            || (allowedPackages != null && !CompareWithExistingApplist(allowedPackages, profile))) {
                        Log.d(TAG, "Attribute changed - Disconnecting active profile :" + connectionName);
                        disconnectActiveSession();
                        mIsChangeInServerProperties = true;
                    }
                } else if (trigger == VpnProfile.Trigger.OnDemand.ordinal() && !activeSession.isSDPProfile()) {
                    // Saving a different profile as on-demand also drops a non-SDP active session;
                    // an SDP session is left running.
                    Log.d(TAG, "On Demand profile received. Disconnecting active profile :" + connectionName);
                    disconnectActiveSession();
                    mIsChangeInServerProperties = true;
                }
            }
            // The certificate password is not written to the row here; it is stored separately at
            // the end.
            mProfileUtility.updateProfile(connectionID, connectionName, server, username, realm,
                    role, certPath, keyPath, flags, null, certAlias, trigger, idleTimeout, connectionSet);
            // Profiles are refreshed before the SDP lookups below so they see the updated row.
            JunosApplication.getApplication().refreshProfiles();
            // For an on-demand save an existing SDP profile stays or becomes default; only without
            // one does this profile become default. Example: SDP id 3 not default, saving id 8 as
            // on-demand sets the default to 3.
            if (trigger == VpnProfile.Trigger.OnDemand.ordinal()) {
                if (isSDPProfileExist()) {
                    Log.d("On-Demand is not added as default as there is an SDP profile exist");
                    if (!getSDPProfile().isDefault()) {
                        JunosApplication.getApplication().setDefaultProfileID(getSDPProfile().getDatabaseId());
                    }
                } else {
                    Log.d("Setting OnDemand profile added as Default");
                    JunosApplication.getApplication().setDefaultProfileID(connectionID);
                }
                mOnDemandPresenter = OnDemandPresenter.getInstance(mContext);
                mOnDemandPresenter.onOnDemandProfileUpdated();
            }
        } else {
            // createConnection may already make the new row default when none is set or persistent
            // is true; the on-demand block below can then override that choice.
            connectionID = createConnection(connectionName, server, username, realm, role,
                    certPath, keyPath, flags, certAlias, persistent, trigger, idleTimeout, connectionSet);
            JunosApplication.getApplication().refreshProfiles();
            // A new on-demand profile disconnects any non-SDP session and follows the same
            // SDP-first default rule; the presenter is reused if cached.
            if (connectionID > -1 && trigger == VpnProfile.Trigger.OnDemand.ordinal()) {
                Log.d("OnDemand profile getting added");
                if (activeSession != null && !activeSession.isSDPProfile()) {
                    Log.d("Disconnecting active profile for OnDemand profile getting added");
                    disconnectActiveSession();
                }
                if (isSDPProfileExist()) {
                    Log.d("On-Demand is not added as default as there is an SDP profile exist");
                    if (!getSDPProfile().isDefault()) {
                        JunosApplication.getApplication().setDefaultProfileID(getSDPProfile().getDatabaseId());
                    }
                } else {
                    Log.d("Setting OnDemand profile added as Default");
                    JunosApplication.getApplication().setDefaultProfileID(connectionID);
                }
                if (mOnDemandPresenter == null) {
                    mOnDemandPresenter = OnDemandPresenter.getInstance(mContext);
                }
                mOnDemandPresenter.onOnDemandProfileAdded();
            }
        }
        // With an app list, every given package is stored as allowed under the connection name;
        // null leaves any stored list untouched.
        if (allowedPackages != null) {
            Log.d("profile name [" + connectionName + "]; allowing VPN access to the following packages: " + allowedPackages);
            AppVpn appVpn = new AppVpn(mContext, connectionName, AppVpn.Action.ALLOW);
            for (String packageName : allowedPackages) {
                appVpn.addAppVpnPackage(packageName);
            }
            appVpn.storeAppVpnData();
        }
        // The certificate password is stored under a key derived from the connection name, and
        // only once a valid id exists; a null certPassword keeps a stored profile's password.
        if (connectionID > -1) {
            // The key comes from the new connection name, so a rename stores the password under
            // the new name's key; for a new profile a null password is stored as null.
            SettingsUtil.setStringValueForKey(new JunosDbAdapter(mContext).getCertPasswordKey(connectionName),
                    (certPassword == null && profile != null) ? profile.getCertPassword() : certPassword);
        }
        return connectionID;
    }

    /**
     * Prepares the start bundle and records the profile name as active. For SDP profiles it sets
     * the wrapper connection state, turns PZT monitoring off and moves the one-time
     * notification-shown flag into the bundle. A signed-in SDP or SAML profile without VPN resumes
     * its sign-in; every other case goes through connect(profile, bundle). A null profile does
     * nothing.
     */
    @Override
    public void connect(VpnProfile profile) {
        if (profile == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("pulse_start_vpn", true);
        bundle.putLong("profileId", profile.getDatabaseId());
        JunosApplication.getApplication().setActiveProfileName(profile.getName());
        if (profile != null && profile.isSDPProfile()) {
            mAndroidWrapper.setConnectionState(1);
            mAndroidWrapper.setPztMonitoringEnabled(false);
            JunosApplication.getApplication().enablePZTMonitoring(false);
            if (mAndroidWrapper.isVpnServiceNotificationShown()) {
                mAndroidWrapper.setVpnServiceNotificationShown(false);
                bundle.putBoolean("pzt_vpnservice_notification", true);
            }
        }
        // The SAML flag is read from the cookie preferences of the stored profile with the same
        // name, defaulting to false.
        boolean isSamlProfile = JunosApplication.getApplication()
                .getCookiePrefs(JunosApplication.getApplication().getProfile(profile.getName()))
                .getBoolean("isSamlProfile", false);
        // resume an existing sign-in for SDP or SAML profiles that are signed in without VPN
        if (JunosApplication.getApplication().getConnectionStatusManager().isSignedIn()
                && !JunosApplication.getApplication().isVpnConnected()
                && (profile.isSDPProfile() || isSamlProfile)) {
            new VPNManager(JunosApplication.getApplication(), mContext.getPackageName(), mContext)
                    .resumeSignIn((profileName, url, alwaysOn, profileId) -> {
                        if (!PrefUtils.getBooleanPrefs(mContext, "key_enable_react_ui")) {
                            PulseReactRootActivity.startPulseReactRootActivity(mContext);
                        } else {
                            SignInActivity.startActivity(mContext, profileName, url, alwaysOn, profileId);
                        }
                    });
        } else {
            connect(profile, bundle);
        }
    }

    /**
     * One certificate and key pair, held as file contents in strings, with their original paths
     * and the owning profile's name. Gson uses the field names as JSON keys, so renaming a field
     * stops bundles written with the old names from restoring.
     */
    public static class CertificateData {
        public String profileName;
        public String certBytes;
        public String certPath;
        public String keyPath;
        public String keyBytes;

        /**
         * Arguments come as path then contents for each file, which differs from the field order.
         */
        public CertificateData(String profileName, String certPath, String certBytes, String keyPath, String keyBytes) {
            this.profileName = profileName;
            this.certBytes = certBytes;
            this.certPath = certPath;
            this.keyPath = keyPath;
            this.keyBytes = keyBytes;
        }
    }

    /**
     * Receives the trust check result for one profile. Trusted opens SignInActivity with the start
     * flag and profile id, or posts the full-screen notification when the app was in the
     * background. Untrusted shows a non-cancelable dialog in the foreground whose refresh button
     * reopens SignInActivity with the Refresh flag; in the background nothing is shown.
     */
    class ServerCertTrustListener implements ICheckServerTrustResult {
        private final long profileId;

        public ServerCertTrustListener(long profileId) {
            this.profileId = profileId;
        }

        @Override
        public void onServerTrustResult(boolean trusted) {
            if (trusted) {
                Log.d(TAG, "server cert is trusted, signing in");
                Intent intent = new Intent(mContext, SignInActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("pulse_start_vpn", true);
                b.putLong("profileId", profileId);
                intent.putExtras(b);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!mIsApplicationInTheBackground) {
                    mContext.startActivity(intent);
                } else {
                    Log.d("startSignInActivityFromNotification CheckServerCertTrust");
                    startSignInActivityFromNotification(b);
                }

            } else {
                if (!mIsApplicationInTheBackground) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.server_trust_dialog_title);
                        builder.setMessage(R.string.server_trust_dialog_message);
                        builder.setPositiveButton(R.string.menu_refresh, (dialogInterface, i) -> {
                            Intent intent = new Intent(mContext, SignInActivity.class);

                            Bundle b = new Bundle();
                            b.putBoolean("Refresh", true);
                            intent.putExtras(b);
                            Log.d(TAG, "startActivity CheckServerCertTrust");
                            mContext.startActivity(intent);
                        });
                        AlertDialog dlg = builder.create();
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.setCancelable(false);
                        dlg.show();
                    } catch (WindowManager.BadTokenException badTokenException) {
                        // Thrown when mContext cannot host a dialog window; the error is printed
                        // and no dialog appears.
                        badTokenException.printStackTrace();
                    }
                }
            }
            // Reset after each result so the flag reflects only the check that signIn started.
            mIsApplicationInTheBackground = false;
        }
    }

}
