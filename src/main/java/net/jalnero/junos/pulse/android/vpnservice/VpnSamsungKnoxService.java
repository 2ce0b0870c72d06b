/*
 * Runs a bound Android service that answers the Knox VPN provider binder interface held in
 * mBinder, so outside callers can create, list, query, start, stop and remove VPN profiles. Nearly
 * every binder entry point calls verifyCaller first. That call sets mCallerPkgName and
 * mErrorString, and the later steps key each profile's stored settings by the MD5 of
 * "<caller>:<profileName>", so no settings lookup is valid before it. createConnectionImpl
 * validates a JSON profile, inserts a DB row under the shared VpnProfileDbLock and saves the JSON
 * and credentials through SettingsUtil; startConnectionImpl reads them back and starts either
 * SignInActivity or a UI-less certificate login. Other components report authentication progress
 * into the static sVpnStatus and sAuthFailedString, and getStateImpl and getErrorStringImpl turn
 * those values, plus the stored ":cmd" value, into Knox state codes and error text. Reconnects
 * requested while the device is idle are deferred through a SharedPreferences flag.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.SQLException;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.security.KeyChain;
import android.text.TextUtils;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.jalnero.junos.pulse.android.vpn.AppVpn;
import net.jalnero.junos.pulse.android.vpn.UILessConnection;
import net.jalnero.junos.pulse.android.vpn.VPNManager;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.jalnero.junos.pulse.android.vpnprofile.VpnCommand;
import net.obralix.obralix.R;
import net.obralix.obralix.vpnprofile.IVpnProfileState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnSamsungKnoxService extends Service implements
        VpnServiceConnection.ServiceConnectedCallback, IVpnProfileState {

    /**
     * Whenever a uid 0 or 1000 caller passes verifyCaller, this key is set to true in the cookie
     * preferences of the application's active profile.
     */
    private static final String KEY_IS_KNOX = "key_isKnox";
    /**
     * Pseudo package name stored in mCallerPkgName for system and root callers. Besides prefixing
     * the settings hash, it makes vpn_route_type mandatory in createConnectionImpl and makes
     * getStateImpl report FAILED where other callers get PS_USER_SESSION_CREATED.
     */
    public static final String KNOX_FRAMEWORK = "KnoxFramework";
    private static final String TAG = "KNOX";

    /**
     * JSON keys read from the vendor object in createConnectionImpl, and only when vpn_route_type
     * is 1 on Lollipop or later. The action is sent as a string and parsed as an integer; an
     * appList entry without a non-empty appPkg fails the whole call.
     */
    public static final String APPVPN = "appVpn";
    public static final String APPVPN_ACTION = "action";

    public static final String APPVPN_APP_LIST = "appList";
    public static final String APPVPN_APP_PKG = "appPkg";

    /**
     * Keys in the "Profile Preferences" SharedPreferences. Together they remember that a reconnect
     * was put off while the device was idle, and for which profile.
     */
    private static final String RECONNECT_ON_DOZE_EXIT =
            "reconnect_on_doze_exit";
    private static final String RECONNECT_PROFILENAME_ON_DOZE_EXIT =
            "reconnect_profilename_on_doze_exit";

    /**
     * getErrorStringImpl hands these texts back unchanged through mErrorString, so their wording
     * is exactly what a binder caller receives.
     */
    public static final String ERR_ACTIVE_PROFILE_CANNOT_BE_REMOVED =
            "VPN profile is active; it cannot be removed";
    public static final String ERR_ADD_PROFILE_FAILED =
            "Failed to add the profile to DB";
    public static final String ERR_ALIAS_NAME_NOT_PROVIDED =
            "Alias name is expected when authentication_type=1";
    public static final String ERR_AUTHENTICATION_TYPE_NOT_SUPPORTED =
            "The specified authentication_type value is not supported";
    public static final String ERR_CERT_ALIAS_NOT_SUPPORTED =
            "Certificate alias not supported by the OS";
    public static final String ERR_CERT_AND_CERTALIAS_COEXIST =
            "Certificate and certificate alias cannot coexist";
    public static final String ERR_CERT_ALIAS_NOT_FOUND_IN_KEYSTORE =
            "Certificate alias not found in Android keystore";
    public static final String ERR_DATABASE_EXCEPTION =
            "Exception accessing profile DB";
    public static final String ERR_DELETE_PROFILE_FAILED =
            "Failed to delete the profile from DB";
    public static final String ERR_EULA_NOT_ACCEPTED =
            "The user has not yet accepted EULA";
    public static final String ERR_EXCEPTION_PARSING_JSON_STRING =
            "Exception parsing JSON profile";
    public static final String ERR_JSON_PROFILE_BAD_ROUTE_TYPE =
            "\"vpn_route_type\" value unexpected";
    public static final String ERR_JSON_PROFILE_EMPTY =
            "Empty JSON profile";
    public static final String ERR_JSON_PROFILE_HOST_BAD_URL =
            "Malformed URL in \"host\"";
    public static final String ERR_JSON_PROFILE_NO_APPVPN_LIST =
            "\"appList\" missing in JSON profile";
    public static final String ERR_JSON_PROFILE_NO_APPVPN_PKG =
            "\"appPkg\" missing in JSON profile";
    public static final String ERR_JSON_PROFILE_NO_HOST =
            "\"host\" missing in JSON profile";
    public static final String ERR_JSON_PROFILE_NO_NAME =
            "\"profileName\" missing in JSON profile";
    public static final String ERR_JSON_PROFILE_NO_ROUTE_TYPE =
            "\"vpn_route_type\" missing in JSON profile";
    public static final String ERR_JSON_PROFILE_UNEXPECTED_VPN_TYPE =
            "\"vpn_type\" unexpected (expecting \"ssl\") in JSON profile";
    public static final String ERR_NO_ACTIVE_VPN_SESSION =
            "An active VPN session with the profile name does not exist";
    public static final String ERR_NO_ERROR = "No Error";
    public static final String ERR_NO_NETWORK =
            "There is no network connectivity to perform the requested action";
    public static final String ERR_OPTION_NOT_SUPPORTED =
            "The requested action is not supported";
    public static final String ERR_OTHER_PROFILE_HAS_ACTIVE_VPN_SESSION =
            "An active VPN session already exists for another profile";
    public static final String ERR_PROFILE_ALREADY_EXISTS =
            "VPN profile already exists";
    public static final String ERR_PROFILE_NAME_EMPTY =
            "Profile name is empty";
    public static final String ERR_PROFILE_NOT_FOUND =
            "VPN profile not found";
    public static final String ERR_THIS_PROFILE_HAS_ACTIVE_VPN_SESSION =
            "An active VPN session already exists for this profile";
    public static final String ERR_TOKEN_NOT_PROVIDED =
            "SafeNetSoftToken or RSASoftToken is expected when authentication_type=6";
    public static final String ERR_VPN_SERVICE_NOT_STARTED =
            "Service is being started, please try again after a few seconds";
    public static final String ERR_USERNAME_PASSWORD_NOT_EXPECTED =
            "Username or password is not expected when isUserAuthEnabled is false";

    /**
     * verifyCaller sets this text at the start of every non-internal check and replaces it with
     * ERR_NO_ERROR only when a check passes, so a refused caller sees it from getErrorString.
     */
    public static final String CALLER_CANNOT_BE_VERIFIED =
            "Calling app access to the API cannot be verified";


    /**
     * Both sets are built lazily by initStaticVars from string-array resources and wrapped
     * unmodifiable; the first call to either getter fills both. sAllowedMD5 holds MD5 strings of
     * "package:signature" and sWhitelistedPkgs holds plain package names.
     */
    private static Set<String> sAllowedMD5;
    private static Set<String> sWhitelistedPkgs;

    /**
     * In this file only AUTH_FAIL_INTERNAL_ERROR is read, as the fallback text for AUTH_FAILED
     * when no failure text was recorded. The rest are public text values that can be passed to
     * setAuthFailedString.
     */
    public static final String AUTH_FAIL_ADDRESS_DENIED =
            "Address Denied";
    public static final String AUTH_FAIL_ADDRESS_BLOCKED =
            "Address Blocked";
    public static final String AUTH_FAIL_ADMIN_DISABLED =
            "Disabled by Admin";
    public static final String AUTH_FAIL_ACCOUNT_DISABLED =
            "Account Disabled";
    public static final String AUTH_FAIL_AUTH_REQUIRED =
            "Authentication Required";
    public static final String AUTH_FAIL_AUTH_DENIED =
            "Authentication Denied";
    public static final String AUTH_FAIL_AUTH_SERVER =
            "Not Authenticated";
    public static final String AUTH_FAIL_HOSTNAME =
            "Hostname Denied";
    public static final String AUTH_FAIL_SSL_V3_REQUIRED =
            "SSL v3 Required";
    public static final String AUTH_FAIL_PASSWORDEXPIRATION =
            "Password Expired";
    public static final String AUTH_FAIL_CHANGE_PASSWORD =
            "Password Change Required";
    public static final String AUTH_FAIL_MISSING_OR_INVALID_CERT =
            "Certificate Missing or Invalid";
    public static final String AUTH_FAIL_REVOKED_CERT =
            "Certificate Revoked";
    public static final String AUTH_FAIL_USER_DECLINED_CERT =
            "User Rejected Untrusted Server Certificate";
    public static final String AUTH_FAIL_INVALID_SERVER_CERT =
            "Server Certificate Not From A Trusted Authority";
    public static final String AUTH_FAIL_CCFAIL =
            "Install Failed";
    public static final String AUTH_FAIL_CERT_STORE =
            "Failure Accessing Android's Credential Storage";
    public static final String AUTH_FAIL_WRONG_CERT =
            "Wrong Certificate";
    public static final String AUTH_FAIL_BROWSER_DENIED =
            "Browser Denied";
    public static final String AUTH_FAIL_POST_AUTH =
            "Post Authentication Error";
    public static final String AUTH_FAIL_TOO_MANY =
            "Too Many Sessions";
    public static final String AUTH_FAIL_MAX_SESSIONS_EXCEEDED =
            "Too Many Sessions";
    public static final String AUTH_FAIL_INTERNAL_ERROR =
            "Internal Error";
    public static final String AUTH_FAIL_UNLICENSED =
            "Feature Not Licensed";
    public static final String AUTH_FAIL_ACCOUNT_EXPIRED =
            "Account Expired";
    public static final String AUTH_FAIL_ACCESS_DENIED =
            "Access Denied";
    public static final String AUTH_FAIL_CREDENTIALS =
            "Authentication Failed";
    public static final String AUTH_FAIL_INCORRECT_CONFIG =
            "Incorrect Profile Configuration";
    public static final String AUTH_FAIL_NO_ROLE =
            "No Role";
    public static final String AUTH_FAIL_NETWORK_ISSUE =
            "Network Error";
    public static final String AUTH_FAIL_SERVER_UNREACHABLE_ISSUE =
            "Server Unreachable";
    public static final String AUTH_FAIL_DEVICE_VALIDATION_FAILED =
            "Device ID Validation Failed";
    public static final String AUTH_FAIL_SHORT_PASSWORD =
            "Password Too Short";
    public static final String AUTH_FAIL_SSL_STRONG_REQUIRED =
            "SSL Stronger Ciphers Required";
    public static final String AUTH_NO_ERROR =
            "NO_ERROR";

    /**
     * getErrorStringImpl appends these to VPN_NOT_ESTABLISHED when sVpnStatus shows a failure and
     * no more specific failure text is stored.
     */
    public static final String VPN_FAIL_SIGNED_OUT =
            "User Signed Out";
    public static final String VPN_FAIL_NOT_VPN_CAPABLE =
            "Device Not VPN Capable";
    public static final String VPN_FAIL_VPN_NOT_ENABLED =
            "VPN Not Enabled";
    public static final String VPN_FAIL_USER_PERMISSION =
            "VPN Permission Not Granted By User";
    public static final String VPN_FAIL_START_NCSVC_FAILED =
            "Failed to Start VPN Tunnel";

    /**
     * The prefix for every status-derived error, for example "VPN Not Established: User Signed
     * Out" when the status is SIGNED_OUT and sAuthFailedString is empty.
     */
    private static final String VPN_NOT_ESTABLISHED =
            "VPN Not Established: ";


    /**
     * Process-wide authentication status shared by all instances and written through setVpnStatus.
     * It is volatile because binder threads read it while other components write it.
     */
    private static volatile PulseVpnStatus sVpnStatus =
            PulseVpnStatus.UNKNOWN;
    /**
     * Holds the first failure text of the current attempt: setAuthFailedString writes it only
     * while it is empty, and startConnectionImpl clears it before each accepted start.
     */
    private static volatile String sAuthFailedString = "";

    /**
     * Fixed notification id for the sign-in prompt, so a repeated prompt replaces the earlier one
     * rather than stacking.
     */
    private static final int SIGNIN_ACTIVITY_NOTIFICATION_ID = 8880;


    /**
     * A host field that contains this character is read as a connection set, and only the part
     * before it becomes the profile URL.
     */
    public static final String CONNECTION_SET_SEPARATOR = "|";

    /**
     * Wall-clock millis of the last accepted start. It drives both the 5-second repeat guard in
     * startConnectionImpl and the 5-second CONNECTING window in getStateImpl.
     */
    private static volatile long sStartConnectionCallTime = 0;

    /**
     * Created in onCreate while mCallerPkgName is still empty; verifyCaller then updates its
     * caller package through setThirdPartyPkg.
     */
    private VPNManager mVPNManager;
    /**
     * Set just before reconnect and reportNotInDozeMode call startConnectionImpl, so the next
     * verifyCaller accepts the call without checks. Outside a binder transaction
     * Binder.getCallingPid returns this process's own pid, which is the condition verifyCaller
     * tests.
     */
    private boolean isInternalCall;

    /*
     * Per-profile values are kept in SettingsUtil under keys starting with
     * MD5(<callerPackage>:<profileName>):
     * <hash>:prof  : the JSON profile as passed to createConnection
     * <hash>:pass, <hash>:user2, <hash>:pass2 : credentials
     * <hash>:cert, <hash>:key : certificate and key data
     * <hash>:cmd  : start, stop or empty
     */

    protected JunosDbAdapter mDbAdapter;

    /**
     * Application singleton that holds the in-memory profile map, the default and active profile,
     * and the sign-in and VPN connection state this service queries.
     */
    protected JunosApplication mApplication;

    /**
     * The application object itself; each resumeSignIn callback is forwarded to its
     * onResumeStarted.
     */
    private ResumeListener mResumeListener;

    /**
     * Result text of the last operation on this instance. Each entry point overwrites it, and
     * getErrorStringImpl returns it when no status-derived failure applies.
     */
    private String mErrorString = ERR_NO_ERROR;

    /**
     * Empty until verifyCaller identifies the caller. After that it is a package name or
     * KNOX_FRAMEWORK, and it is part of every settings hash.
     */
    protected String mCallerPkgName = "";

    @Override
    public void onCreate() {
        Log.d("VPNKnox", "onCreate");
        super.onCreate();
        mApplication = JunosApplication.getApplication();
        mDbAdapter = new JunosDbAdapter(mApplication);
        mResumeListener = mApplication;

        // The profile map is loaded from the DB at most once per application, under the shared DB
        // lock. markReadFromDB is called even when the refresh fails.
        synchronized(JunosDbAdapter.VpnProfileDbLock) {
            if (mApplication.shouldReadFromDB()) {
                // Refresh the map
                mDbAdapter.open();
                try {
                    mDbAdapter.refreshProfileContents();
                } catch(SQLException e) {
                    Log.d("VPNKnox", "onCreate: SQL exception: " + e);
                } finally {
                    mDbAdapter.close();
                }
            }
            mApplication.markReadFromDB();
        }

        // The manager is created only after the profile map has been loaded, and at this point the
        // caller package is still the empty string.
        mVPNManager = new VPNManager(mApplication, mCallerPkgName, this);
        // Registers this service with the application as its profile-state listener, which is how
        // the application's reconnect and doze reports reach the overrides further down.
        mApplication.registerVpnProfileState(this);

        if (mApplication.getConnectionStatusManager().isSignedIn() &&
            !mApplication.isVpnConnected()) {
            // Session exists but tunnel is not setup
            Log.d(TAG, "Session exists but VPN tunnel is not setup. Resume signin");
            // A user session that survived without a tunnel is resumed at once, and the resumed
            // cookies and connection go to the application's onResumeStarted.
            mVPNManager.resumeSignIn((cookies, connection, isKnoxProfile, profileId) ->
                    mResumeListener.onResumeStarted(cookies, connection, isKnoxProfile, profileId));
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "VpnSamsungKnoxService process killed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("VPNKnox", "onBind");
        return mBinder;
    }

    /**
     * Returns 0 when the profile was stored and 1 otherwise, with mErrorString naming the reason.
     * Parsing and validation all happen before any write to the DB or the profile settings; the
     * one earlier write is app-VPN data, which AppVpn stores during parsing. A refused caller also
     * gets 1, with the error text left by verifyCaller.
     */
    protected int createConnectionImpl(String json) {
        if (verifyCaller() == false) {
            return 1;
        }

        if (TextUtils.isEmpty(json)) {
            mErrorString = ERR_JSON_PROFILE_EMPTY;
            Log.d(TAG, "createConnection: " + mErrorString);
            return 1;
        }

        String vpnPassword = "";
        String vpnUser2 = "";
        String vpnPass2 = "";
        String profileName = null;
        VpnCommand vpnCommand = new VpnCommand();
        JSONObject obj = null;
        boolean isUILessVpnEnabled = false;
        int flags;

        int ret = 0;
        try {
            obj = new JSONObject(json);
            JSONObject vpnObj = null;
            boolean AppVpnDataParsed = false;

            // If both parameter blocks are present, KNOX_VPN_PARAMETERS is used and
            // MDM_VPN_PARAMETERS is ignored.
            if (obj.has("KNOX_VPN_PARAMETERS")) {
                vpnObj = obj.getJSONObject("KNOX_VPN_PARAMETERS");
            } else if (obj.has("MDM_VPN_PARAMETERS")) {
                vpnObj = obj.getJSONObject("MDM_VPN_PARAMETERS");
            } else {
                mErrorString = ERR_EXCEPTION_PARSING_JSON_STRING;
                Log.d(TAG, "Neither KNOX_VPN_PARAMETERS nor MDM_VPN_PARAMETERS present");
                return 1;
            }

            if (!vpnObj.has("profile_attribute")) {
                mErrorString = ERR_EXCEPTION_PARSING_JSON_STRING;
                Log.d(TAG, "profile_attribute not present");
                return 1;
            }
            JSONObject vpnAttrObj = vpnObj.getJSONObject("profile_attribute");
            AppVpn appVpn = null;

            if (vpnAttrObj.has("profileName")) {
                profileName = vpnAttrObj.getString("profileName");
            }
            // A name made only of spaces is rejected as well. A name with leading or trailing
            // spaces is stored untrimmed and forms part of the settings hash exactly as given.
            if (TextUtils.isEmpty(profileName) || TextUtils.isEmpty(profileName.trim())) {
                mErrorString = ERR_JSON_PROFILE_NO_NAME;
                Log.d(TAG, "createConnection: " + mErrorString);
                return 1;
            }

            int vpnRouteType = -1; // -1 when not specified
            if (vpnAttrObj.has("vpn_route_type")) {
                vpnRouteType = vpnAttrObj.getInt("vpn_route_type");
                Log.d("vpn_route_type from KNOX framework = " + vpnRouteType);
            }
            // Worked cases: the Knox framework with the key missing (-1) is rejected, and with 0
            // or 1 it is accepted. Another caller may leave the key out, which keeps -1, or give 0
            // or 1. A value of 2 is rejected for every caller.
            if (KNOX_FRAMEWORK.equals(mCallerPkgName)) {
                // vpn_route_type must be specified by the Knox framework
                if (vpnRouteType == -1) {
                    mErrorString = ERR_JSON_PROFILE_NO_ROUTE_TYPE;
                    Log.d(TAG, "createConnection: " + mErrorString);
                    return 1;
                } else if (vpnRouteType != 0 && vpnRouteType != 1) {
                    mErrorString = ERR_JSON_PROFILE_BAD_ROUTE_TYPE;
                    Log.d(TAG, "createConnection: " + mErrorString + " vpnRouteType=" + vpnRouteType);
                    return 1;
                }
            } else {
                // vpn_route_type is optional for other callers
                if (vpnRouteType < -1 || vpnRouteType > 1) {
                    mErrorString = ERR_JSON_PROFILE_BAD_ROUTE_TYPE;
                    Log.d(TAG, "createConnection: " + mErrorString + " vpnRouteType=" + vpnRouteType);
                    return 1;
                }
            }

            // vpn_type inside profile_attribute is an optional string that must equal "ssl" in any
            // case. It is a different key from the integer vpn_type in the vendor object, which
            // goes into vpnCommand.reserved.
            if (vpnAttrObj.has("vpn_type")) {
                String vpnType = vpnAttrObj.getString("vpn_type");
                if (!vpnType.equalsIgnoreCase("ssl")) {
                    mErrorString = ERR_JSON_PROFILE_UNEXPECTED_VPN_TYPE;
                    Log.d(TAG, "createConnection: " + mErrorString
                                                + " vpnType=" + vpnType);
                    return 1;
                }
            }

            // Defaults to false. With false, the later sanity check rejects any username or
            // password supplied in ssl.basic.
            boolean isUserAuthEnabled = false;
            if (vpnAttrObj.has("isUserAuthEnabled")) {
                isUserAuthEnabled = vpnAttrObj.getBoolean("isUserAuthEnabled");
            }

            // The host is trimmed before validation and lowercased afterwards, so "  VPN.Corp  "
            // is stored as "vpn.corp" with the https prefix resource added in front.
            String hostName = null;
            if (vpnAttrObj.has("host")) {
                hostName = vpnAttrObj.getString("host");
            }
            if (hostName != null) {
                hostName = hostName.trim();
            }
            if (TextUtils.isEmpty(hostName)) {
                mErrorString = ERR_JSON_PROFILE_NO_HOST;
                Log.d(TAG, "createConnection: " + mErrorString);
                return 1;
            } else if (StringUtil.isValidSmartConnectionSetUrl(hostName) == false) {
                mErrorString = ERR_JSON_PROFILE_HOST_BAD_URL;
                Log.d(TAG, "createConnection: " + mErrorString);
                return 1;
            }
            hostName = hostName.toLowerCase();

            // Check if it is a SmartConnectionSet
            if (hostName.contains(CONNECTION_SET_SEPARATOR)) {
                // Example: "vpn1.corp | vpn2.corp" keeps the whole lowercased string as the
                // connection set, while the URL becomes "vpn1.corp". A vendor "connectionSet" read
                // later replaces this value.
                vpnCommand.extra = hostName; // connectionSet
                hostName = hostName.substring(0, hostName.indexOf(CONNECTION_SET_SEPARATOR)).trim();
            }

            // The scheme prefixes come from string resources. A host that starts with neither the
            // https nor the http prefix gets the https prefix added.
            if (!(hostName.startsWith(getString(R.string.intranet_https)) ||
                  hostName.startsWith(getString(R.string.intranet_http)))) {
                hostName = getString(R.string.intranet_https) + hostName;
            }

            vpnCommand.connectionName = profileName;
            vpnCommand.url = hostName;

            int authType = -1;
            int fipsMode = -1;

            // The credentials in ssl.basic are kept in locals rather than in vpnCommand, so they
            // never reach createProfile; only SettingsUtil stores them after the insert succeeds.
            // authentication_type and fips_mode stay -1 when missing.
            if (vpnObj.has("ssl")) {
                JSONObject sslObj = vpnObj.getJSONObject("ssl");
                if (sslObj.has("basic")) {
                    JSONObject basicObj = sslObj.getJSONObject("basic");
                    if (basicObj.has("username")) {
                        vpnCommand.username = basicObj.getString("username");
                    }
                    if (basicObj.has("password")) {
                        vpnPassword = basicObj.getString("password");
                    }
                    if (basicObj.has("username2")) {
                        vpnUser2 = basicObj.getString("username2");
                    }
                    if (basicObj.has("password2")) {
                        vpnPass2 = basicObj.getString("password2");
                    }
                    if (basicObj.has("authentication_type")) {
                        authType = basicObj.getInt("authentication_type");
                    }
                    if (basicObj.has("fips_mode")) {
                        fipsMode = basicObj.getInt("fips_mode");
                    }
                }
            }
            // The vendor object is read after ssl, so its username2 and password2 replace any
            // values from ssl.basic.
            if (vpnObj.has("vendor")) {
                JSONObject vendorObj = vpnObj.getJSONObject("vendor");
                if (vendorObj.has("realm")) {
                    vpnCommand.realm = vendorObj.getString("realm");
                }
                if (vendorObj.has("role")) {
                    vpnCommand.role =vendorObj.getString("role");
                }
                if (vendorObj.has("username2")) {
                    vpnUser2 = vendorObj.getString("username2");
                }
                if (vendorObj.has("password2")) {
                    vpnPass2 = vendorObj.getString("password2");
                }
                if (vendorObj.has("certAlias")) {
                    vpnCommand.aliasName = vendorObj.getString("certAlias");
                }
                // Each token marks certData with a "Token_" value and puts the token into keyData.
                // When both token keys are present, the RSA token is read second and wins.
                if (vendorObj.has("SafeNetSoftToken")) {
                    String safeNetToken = vendorObj.getString("SafeNetSoftToken");
                    if (!TextUtils.isEmpty(safeNetToken)) {
                        vpnCommand.keyData = safeNetToken;
                        vpnCommand.certData = "Token_SafeNet";
                    }
                }
                if (vendorObj.has("RSASoftToken")) {
                    String rsaToken = vendorObj.getString("RSASoftToken");
                    if (!TextUtils.isEmpty(rsaToken)) {
                        vpnCommand.keyData = rsaToken;
                        vpnCommand.certData = "Token_RSA";
                    }
                }

                if (vendorObj.has("uiLess")) {
                    // uiLess needs authentication_type 1. The check works only because ssl.basic
                    // is parsed before the vendor object, so authType is already known here.
                    isUILessVpnEnabled = vendorObj.getBoolean("uiLess");
                    if (isUILessVpnEnabled && authType != 1) {
                        mErrorString = ERR_AUTHENTICATION_TYPE_NOT_SUPPORTED;
                        Log.d(TAG, "createConnection: " + mErrorString);
                        return 1;
                    }
                }

                if (vendorObj.has("vpn_type")) {
                    // The integer vendor vpn_type is stored in the profile's reserved column as it
                    // is.
                    vpnCommand.reserved = vendorObj.getInt("vpn_type");
                }
                if (vendorObj.has("connectionSet")) {
                    vpnCommand.extra = vendorObj.getString("connectionSet");
                }

                // process appvpn data
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // App-VPN data is handled only for per-app routing (route type 1) on Lollipop
                    // or later; in every other case an appVpn key is ignored.
                    if (vpnRouteType == 1 && vendorObj.has(APPVPN)) {
                        JSONObject mAppVpnObj = vendorObj.getJSONObject(APPVPN);
                        int mAction = -1;

                        if (mAppVpnObj.has(APPVPN_ACTION)) {
                            String actionStr = mAppVpnObj.getString(APPVPN_ACTION);
                            try {
                                // A non-numeric action string makes the call fail at once, before
                                // any AppVpn is created.
                                mAction = Integer.parseInt(actionStr);
                            } catch (NumberFormatException ex) {
                                Log.d("NumberFormatException for action "+ ex.getMessage());
                                return 1;
                            }
                            Log.d(TAG,"action = " + mAction);
                            appVpn = new AppVpn(this, profileName, mAction);

                            JSONArray jArray;
                            // Every entry with an object must carry a non-empty appPkg, or the
                            // call fails. An empty array passes the loop and still counts as
                            // parsed, so storeAppVpnData runs with no packages added.
                            if (mAppVpnObj.has(APPVPN_APP_LIST)) {
                                jArray = mAppVpnObj.getJSONArray(APPVPN_APP_LIST);
                                if (jArray != null) {
                                    JSONObject jObj = null;
                                    String mPkgName;
                                    for(int i=0; i < jArray.length(); i++) {
                                        jObj = jArray.getJSONObject(i);
                                        if(jObj != null) {
                                            if (jObj.has(APPVPN_APP_PKG)) {
                                                mPkgName = jObj.getString(APPVPN_APP_PKG);

                                                if (TextUtils.isEmpty(mPkgName)) {
                                                    Log.e("Required param appPkg missing from appVpn");
                                                    mErrorString = ERR_JSON_PROFILE_NO_APPVPN_PKG;
                                                    return 1;
                                                }
                                                appVpn.addAppVpnPackage(mPkgName);
                                            } else {
                                                Log.e("Required param appPkg missing from appVpn");
                                                mErrorString = ERR_JSON_PROFILE_NO_APPVPN_PKG;
                                                return 1;
                                            }
                                        }
                                    }
                                } else {
                                    Log.e("appList array is empty");
                                    mErrorString = ERR_JSON_PROFILE_NO_APPVPN_LIST;
                                    return 1;
                                }
                                AppVpnDataParsed = true;
                            } else {
                                Log.e("appList is missing in json profile");
                                mErrorString = ERR_JSON_PROFILE_NO_APPVPN_LIST;
                                return 1;
                            }
                        }

                        if(AppVpnDataParsed) {
                            // Runs during parsing, before the sanity checks and the DB insert
                            // below, and only when an appList was processed.
                            appVpn.storeAppVpnData();
                        }

                    }
                }
            }
            // *** parsing done

            // Sanity checks
            if (!isUserAuthEnabled &&
                !(TextUtils.isEmpty(vpnCommand.username) &&
                  TextUtils.isEmpty(vpnPassword))) {
                // Example: with isUserAuthEnabled false, a profile with username "u" and no
                // password fails here. Only an empty username together with an empty password
                // passes.
                mErrorString = ERR_USERNAME_PASSWORD_NOT_EXPECTED;
                Log.d(TAG, "createConnection: " + mErrorString);
                return 1;
            }
            // authentication_type 1 needs a certificate alias and 6 needs a token marker from the
            // vendor object. Any other positive value is rejected, while 0 and a missing value
            // (-1) pass with no further requirement.
            if (authType == 1) {
                if (TextUtils.isEmpty(vpnCommand.aliasName)) {
                    mErrorString = ERR_ALIAS_NAME_NOT_PROVIDED;
                    Log.d(TAG, "createConnection: " + mErrorString);
                    return 1;
                }
            } else if (authType == 6) {
                // SafeNetSoftToken or RSASoftToken
                if (TextUtils.isEmpty(vpnCommand.certData) ||
                    !vpnCommand.certData.startsWith("Token_")) {
                    mErrorString = ERR_TOKEN_NOT_PROVIDED;
                    Log.d(TAG, "createConnection: " + mErrorString);
                    return 1;
                }
            } else if (authType > 0) {
                mErrorString = ERR_AUTHENTICATION_TYPE_NOT_SUPPORTED;
                Log.d(TAG, "createConnection: " + mErrorString);
                return 1;
            }
            // *** sanity checks done

            flags = 18;

            // Per-app routing replaces the base flag set outright rather than adding to it. The
            // FIPS bit is ORed in afterwards, so it applies to both base values.
            if (vpnRouteType == 1) {
                // flags for tunnel per app
                flags = 50;
            }

            // Only a positive fips_mode sets FLAG_FORCE_FIPS; 0 or a missing value (-1) leaves the
            // bit clear.
            if (fipsMode > 0) {
                flags |= JunosDbAdapter.FLAG_FORCE_FIPS;
            }
        } catch (JSONException e) {
            mErrorString = ERR_EXCEPTION_PARSING_JSON_STRING;
            // The JSON may contain passwords, so it is logged only after sanitizeJSONProfile has
            // blanked the value of each password key.
            Log.d(TAG, "Error parsing JSON Profile\n" + sanitizeJSONProfile(json) + "\nException: " + e);
            return 1;
        } catch(Exception e) {
            mErrorString = ERR_EXCEPTION_PARSING_JSON_STRING;
            Log.d(TAG, "Error parsing JSON Profile\n" + sanitizeJSONProfile(json) + "\nException: " + e);
            return 1;
        }

        String cert = null;
        String keyStr = null;
        // Three cases: token markers go straight into the DB cert and key columns; inline
        // certificate and key data go into SettingsUtil, and the DB keeps only their key names
        // with FLAG_PATH_NOT_A_FILE; a certificate path on the command is stored as it is with
        // FLAG_PASSWORD_PROTECTED_CERT.
        if (!TextUtils.isEmpty(vpnCommand.certData) &&
            !TextUtils.isEmpty(vpnCommand.keyData)) {
            if (vpnCommand.certData.equals("Token_SafeNet") ||
                vpnCommand.certData.equals("Token_RSA")) {
                //This is token auth case.
                cert = vpnCommand.certData;
                keyStr = vpnCommand.keyData;
            } else {
                flags |= JunosDbAdapter.FLAG_PATH_NOT_A_FILE;
                // The hash covers the caller package, so two callers using the same profile name
                // store under different keys.
                String hash = SMUtility.md5(mCallerPkgName + ":" + vpnCommand.connectionName);
                cert = hash + ":cert";
                keyStr = hash + ":key";
                // Note we are not storing user/password in Pulse DB
                SettingsUtil.setStringValueForKey(cert, vpnCommand.certData);
                SettingsUtil.setStringValueForKey(keyStr, vpnCommand.keyData);
            }
        } else if (!TextUtils.isEmpty(vpnCommand.certPath)) {
            flags |= JunosDbAdapter.FLAG_PASSWORD_PROTECTED_CERT;
            cert = vpnCommand.certPath;
        }

        if (isUILessVpnEnabled) {
            Log.d(TAG, "UILess Auth is enabled for this VPN profile");
            // startConnectionImpl later reads this flag through profile.isUILessVPNAuth() to
            // choose certificateLogin over the sign-in activity.
            flags |= JunosDbAdapter.FLAG_UI_LESS_AUTH;
        }

        // The duplicate check, the checks against the alias and the insert all run under the
        // shared profile lock, so onCreate's refresh or updateProfile cannot interleave.
        // getProfileId is given null for the package here, whereas updateProfile and getFipsMode
        // pass mCallerPkgName.
        synchronized(JunosDbAdapter.VpnProfileDbLock) {
            mDbAdapter.open();
            try {
                if (mDbAdapter.getProfileId(vpnCommand.connectionName, null) >= 0) {
                    mErrorString = ERR_PROFILE_ALREADY_EXISTS;
                    ret = 1;
                } else if (!TextUtils.isEmpty(vpnCommand.aliasName) &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Certificate alias is supported by Android ICS and later only
                    mErrorString = ERR_CERT_ALIAS_NOT_SUPPORTED;
                    ret = 1;
                } else if (!TextUtils.isEmpty(vpnCommand.aliasName) &&
                    (!TextUtils.isEmpty(vpnCommand.keyData) ||
                    !TextUtils.isEmpty(vpnCommand.certData))) {
                    // alias name and certificate/key support co-exist
                    mErrorString = ERR_CERT_AND_CERTALIAS_COEXIST;
                    ret = 1;
                } else {
                    // The username is stored in the DB, but the passwords and the second username
                    // are not. The argument order must match createProfile's signature:
                    // connectionSet or host-derived set goes last and the vendor vpn_type goes
                    // into the reserved slot.
                    long profileId = mDbAdapter.createProfile(vpnCommand.connectionName,
                    vpnCommand.url, vpnCommand.username,
                    vpnCommand.realm, vpnCommand.role, cert, keyStr,
                    flags, null, null, mCallerPkgName, vpnCommand.aliasName,
                    vpnCommand.reserved, 0, vpnCommand.extra);
                    if (profileId >= 0) {
                        // The in-memory map is refreshed straight after the insert so the
                        // application's getProfile lookups see the new id. A new profile becomes
                        // the default only when no default is set (-1).
                        mDbAdapter.refreshProfileContents();
                        if (mApplication.getDefaultProfileID() == -1) {
                            mApplication.setDefaultProfileID(profileId);
                        }
                        String hash = SMUtility.md5(mCallerPkgName + ":" + vpnCommand.connectionName);
                        // The JSON is kept exactly as received, passwords included; getConnection
                        // and getAllConnections return this text.
                        SettingsUtil.setStringValueForKey(hash + ":prof", json);
                        SettingsUtil.setStringValueForKey(hash + ":pass", vpnPassword);
                        SettingsUtil.setStringValueForKey(hash + ":user2", vpnUser2);
                        SettingsUtil.setStringValueForKey(hash + ":pass2", vpnPass2);
                        // Clearing ":cmd" means getStateImpl treats the new profile as having no
                        // pending start or stop.
                        SettingsUtil.setStringValueForKey(hash + ":cmd", "");
                        mErrorString = ERR_NO_ERROR;
                        ret = 0;
                    } else {
                        mErrorString = ERR_ADD_PROFILE_FAILED;
                        ret = 1;
                    }
                }
            } catch(SQLException e) {
                Log.d(TAG, "createConnection: SQL exception: " + e);
                mErrorString = ERR_DATABASE_EXCEPTION;
                ret = 1;
            } finally {
                mDbAdapter.close();
            }
        }

        Log.d(TAG, "createConnection: retval=" + ret + " Error=" + mErrorString);
        return ret;
    }

    /**
     * Returns -1 for a refused caller; every other result and error text comes from
     * VPNManager.removeConnection.
     */
    protected int removeConnectionImpl(String profileName) {
        Log.d(TAG, "removeConnectionImpl");
        if (verifyCaller() == false) {
            return -1;
        }
        return mVPNManager.removeConnection(profileName);
    }

    /**
     * Return values: -1 for a refused caller, no network, a blank name, or an existing session
     * that blocks the start; 1 when the profile cannot be found; 0 when a start, a resume or an
     * ignored repeat was accepted. It also runs outside binder calls, via reconnect and
     * reportNotInDozeMode with isInternalCall set.
     */
    protected int startConnectionImpl(String profileName) {
        Log.d("startConnectionImpl");
        if (verifyCaller() == false) {
            return -1;
        }
        if (SMUtility.isConnectionAvailable() == false) {
            // Return error
            mErrorString = ERR_NO_NETWORK;
            Log.d(TAG, "startConnection: profileName=" + profileName + " Error=" + mErrorString
                                                        + " return value=" + (-1));
            return -1;
        }
        int retval = -1;
        // A null result from the manager's name check ends the call with -1.
        profileName = mVPNManager.checkProfileName(profileName);
        if (null == profileName) {
            Log.d(TAG, "removeConnection: " + mErrorString);
            return -1;
        }

        // The id comes from VPNManager and the profile object from the application's in-memory
        // map; either one missing gives 1.
        long profileId = mVPNManager.getProfileId(profileName);
        VpnProfile profile = null;
        if (profileId >= 0) {
            profile = mApplication.getProfile(profileId);
            if (profile == null) {
                mErrorString = ERR_PROFILE_NOT_FOUND;
                retval = 1;
            }
        }
        if (profileId < 0 || profile == null) {
            Log.d(TAG, "startConnection: profileName=" + profileName + " Error=" + mErrorString
                                                        + " return value=" + 1);
            return 1;
        }

        final String hash = SMUtility.md5(mCallerPkgName +
            ":" + profileName);

        String password2 = null;
        String userName2 = null;
        String password = null;

        // Credentials are loaded only for profiles that have stored JSON, that is, ones created
        // through createConnection. Empty stored values become null, so the sign-in activity
        // receives null rather than "".
        String profStr = SettingsUtil.getStringValueForKey(hash + ":prof");
        if (!TextUtils.isEmpty(profStr)) {
            password = SettingsUtil.getStringValueForKey(hash + ":pass");
            if (TextUtils.isEmpty(password)) {
                password = null;
            }
            userName2 = SettingsUtil.getStringValueForKey(hash + ":user2");
            if (TextUtils.isEmpty(userName2)) {
                userName2 = null;
            }
            password2 = SettingsUtil.getStringValueForKey(hash + ":pass2");
            if (TextUtils.isEmpty(password2)) {
                password2 = null;
            }
            String url = profile.getUrl();
            if (url.startsWith(getString(R.string.intranet_https))) {
                 url = url.replaceFirst(getString(R.string.intranet_https), "");
            }
            if (url.startsWith(getString(R.string.intranet_http))) {
                url.replaceFirst(getString(R.string.intranet_http), "");
            }
        }

        if (!mApplication.getConnectionStatusManager().isSignedIn()) {

            // Check if service is to be restarted
            String restartService = SettingsUtil.getStringValueForKey
                ("needToRestartVpnService");
            // When the "needToRestartVpnService" setting is exactly "true", the restart runs on
            // its own thread and this binder thread polls up to 20 times at 100 ms, about 2 s in
            // total. An interrupt is only logged, and the start continues whether or not the
            // service reconnected.
            if (!TextUtils.isEmpty(restartService) &&
                restartService.equals("true")) {
                // Restart the VPN service
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mApplication.getVpnConn().restartVpnService();
                    }
                }).start();
                // Wait and check if Service is connected
                if (!mApplication.getVpnConn().isVpnServiceConnected()) {
                    for (int i = 0; i < 20; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "sleep InterruptedException: " + e);
                        }
                        if (mApplication.getVpnConn().isVpnServiceConnected()) {
                            Log.d(TAG, "startConnection: Vpn service connected i=" + i);
                            break;
                        }
                    }
                }
            }

            // Check if we can restore session
            if (restoreExistingVpnSession(profileName)) {
                Log.d(TAG, "startConnection: VPN session restored");
                mErrorString = ERR_NO_ERROR;
                retval = 0;
                setVpnStatus(PulseVpnStatus.START_RESTORE);
            } else {
                // Ignore a start connection while authentication started less than 5 seconds ago
                long currTime = System.currentTimeMillis();
                // Example: an accepted start at t=10000 ms sets START_AUTH. A repeat at 13000 is
                // ignored (13000 <= 15000) but still returns 0, while one at 15001 starts again.
                boolean ignore = (sVpnStatus == PulseVpnStatus.START_AUTH &&
                                  currTime <= sStartConnectionCallTime + 5000);
                if (ignore) {
                    Log.d(TAG, "startConnection: ignored as it was just called");
                } else {
                    // The failure text is cleared so setAuthFailedString can record this attempt's
                    // first error. The start time feeds both 5-second windows, and ":cmd"="start"
                    // is what getStateImpl later reads.
                    sAuthFailedString = "";
                    sStartConnectionCallTime = currTime;
                    mApplication.setDefaultProfileID(profileId);
                    setVpnStatus(PulseVpnStatus.START_AUTH);
                    SettingsUtil.setStringValueForKey(hash + ":cmd", "start");
                    if (profile.isUILessVPNAuth()) {
                        Log.d(TAG, "startConnection: Starting UI-Less VPN Auth");
                        // UI-less profiles sign in with certificateLogin on the application
                        // context and show no activity.
                        UILessConnection connection = new UILessConnection(
                                getApplicationContext(),
                                profile);
                        connection.certificateLogin();
                    } else {
                        Intent mintent = new Intent(this, SignInActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a non-activity context. The extras carry the settings hash and the
                        // stored credentials, which the sign-in screen needs for this profile.
                        mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mintent.putExtra("KNOX", true);
                        mintent.putExtra("callerProfileMD5", hash);
                        mintent.putExtra("profileName", profileName);
                        mintent.putExtra("Password", password);
                        mintent.putExtra("Username2", userName2);
                        mintent.putExtra("Password2", password2);
                        Log.d(TAG, "startActivity VpnSamsungKnoxService");
                        // Android 10 and later restrict activity starts from the background, so in
                        // that case the sign-in activity is offered through a notification
                        // instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && NotificationUtil.isApplicationInTheBackground()){
                            NotificationUtil.setNotificationForQ(this,mintent,SIGNIN_ACTIVITY_NOTIFICATION_ID,R.drawable.alert_small, R.string.SignIn, R.string.notification_start_Signin_activity);
                        }else{
                            mApplication.startActivity(mintent);
                        }
                    }
                }
                mErrorString = ERR_NO_ERROR;
                retval = 0;
            }
        } else {
            Log.d(TAG, "Session exists");
            // With a session already open, only the same profile name can go on. If its tunnel is
            // up, the call fails with -1; otherwise sign-in is resumed and 0 is returned. A
            // different active profile also gives -1.
            String currentProfileName = mApplication.getActiveProfileName();
            if (!TextUtils.isEmpty(currentProfileName) &&
                currentProfileName.equals(profileName) == true) {
                // Check if VPN is already established
                if (mApplication.isVpnConnected()) {
                    mErrorString = ERR_THIS_PROFILE_HAS_ACTIVE_VPN_SESSION;
                } else {
                    Log.d("User Session exists but VPN tunnel is not setup");
                    mVPNManager.resumeSignIn((cookies, connection, isKnoxProfile, activeProfileId) ->
                            mResumeListener.onResumeStarted(cookies, connection, isKnoxProfile, activeProfileId));
                    mErrorString = ERR_NO_ERROR;
                    retval = 0;
                }
            } else {
                mErrorString = ERR_OTHER_PROFILE_HAS_ACTIVE_VPN_SESSION;
            }
        }
        Log.d(TAG, "startConnection: profileName=" + profileName + " Error=" + mErrorString
                                                    + " return value=" + retval);
        return retval;
    }

    /**
     * Returns -1 for a refused caller; every other result and error text comes from
     * VPNManager.stopConnection.
     */
    protected int stopConnectionImpl(String profileName) {
        Log.d(TAG, "stopConnectionImpl");
        if (verifyCaller() == false) {
            return -1;
        }
        return mVPNManager.stopConnection(profileName);
    }

    /**
     * Returns the JSON stored for this caller and name, or null. A profile that exists but was not
     * stored under this caller's hash also gives null, because the ":prof" lookup finds nothing.
     */
    protected String getConnectionImpl(String profileName) {
        if (verifyCaller() == false) {
            return null;
        }

        profileName = mVPNManager.checkProfileName(profileName);
        if (null == profileName) {
            Log.d(TAG, "getConnection: " + mErrorString);
            return null;
        }

        String profStr = null;
        long profileId = mVPNManager.getProfileId(profileName);
        if (profileId >= 0) {
            final String hash = SMUtility.md5(mCallerPkgName +
                ":" + profileName);
            profStr = SettingsUtil.getStringValueForKey(hash + ":prof");
            mErrorString = ERR_NO_ERROR;
        }
        Log.d(TAG, "getConnection: profileName=" + profileName + " Error=" + mErrorString);

        return profStr;
    }

    /**
     * Runs without verifyCaller. Apart from the blank-name check, profileName does not affect the
     * result, since the status fields are process-wide and mErrorString belongs to the instance. A
     * status failure is reported only while mErrorString is ERR_NO_ERROR; any other error text is
     * returned as it is.
     */
    protected String getErrorStringImpl(String profileName) {
        String retstr;

        // Check for missing or empty profile name
        if (profileName == null || TextUtils.isEmpty(profileName.trim())) {
            Log.d(TAG, "getErrorString: " + ERR_PROFILE_NAME_EMPTY);
            return ERR_PROFILE_NAME_EMPTY;
        }

        if (mErrorString.equals(ERR_NO_ERROR)) {

            // Example: VPN_NOT_AVAILABLE with sAuthFailedString "Access Denied" gives "VPN Not
            // Established: Access Denied", and with an empty string it gives "VPN Not Established:
            // Device Not VPN Capable".
            if (sVpnStatus == PulseVpnStatus.VPN_NOT_AVAILABLE) {
                if (TextUtils.isEmpty(sAuthFailedString)) {
                    return VPN_NOT_ESTABLISHED + VPN_FAIL_NOT_VPN_CAPABLE;
                } else {
                    return VPN_NOT_ESTABLISHED + sAuthFailedString;
                }
            }

            // START_NCSVC_RETURNED reports the tunnel-start text whatever failure text is stored.
            if (sVpnStatus == PulseVpnStatus.START_NCSVC_RETURNED) {
                return VPN_NOT_ESTABLISHED + VPN_FAIL_START_NCSVC_FAILED;
            }

            if (sVpnStatus == PulseVpnStatus.SIGNED_OUT) {
                if (TextUtils.isEmpty(sAuthFailedString)) {
                    return VPN_NOT_ESTABLISHED + VPN_FAIL_SIGNED_OUT;
                } else {
                    return VPN_NOT_ESTABLISHED + sAuthFailedString;
                }
            }

            // AUTH_FAILED with no recorded text falls back to "VPN Not Established: Internal
            // Error".
            if (sVpnStatus == PulseVpnStatus.AUTH_FAILED) {
                if (!TextUtils.isEmpty(sAuthFailedString)) {
                    return VPN_NOT_ESTABLISHED + sAuthFailedString;
                } else {
                    return VPN_NOT_ESTABLISHED + AUTH_FAIL_INTERNAL_ERROR;
                }
            }
        }
        retstr = mErrorString;
        Log.d(TAG, "getErrorString: " + retstr);
        return retstr;
    }

    /**
     * Returns a KnoxVpnState code. A refused caller or blank name gives IDLE (1), and a profile
     * with no id gives DELETED (6). Otherwise the result depends on whether this profile is the
     * active one, whether a user session exists, the stored ":cmd" value and the global
     * sVpnStatus.
     */
    protected int getStateImpl(String profileName) {

        KnoxVpnState retstate;
        if (verifyCaller() == false) {
            return KnoxVpnState.IDLE.toInt();
        }
        profileName = mVPNManager.checkProfileName(profileName);
        if (null == profileName) {
            Log.d(TAG, "getUserCertificate: " + mErrorString);
            return KnoxVpnState.IDLE.toInt();
        }

        String profileHash = SMUtility.md5(mCallerPkgName +
                    ":" + profileName);
        String cmd = SettingsUtil.getStringValueForKey(profileHash + ":cmd");
        // The stored command maps to 1 for "start" and 2 for "stop"; an empty or unknown value
        // gives 0.
        int cmdId = 0;
        if (!TextUtils.isEmpty(cmd)) {
            if (cmd.equals("start")) {
                cmdId = 1;
            } else if (cmd.equals("stop")) {
                cmdId = 2;
            }
        }

        long profileId = mVPNManager.getProfileId(profileName);
        if (profileId >= 0) {
            String currentActiveProfile = mApplication.getActiveProfileName();
            // For a profile that is not the active one, CONNECTING is reported only within 5 s of
            // the last accepted start. Example: a start at 10000 gives CONNECTING when polled at
            // 14999 and IDLE at 15000, because this test is strict while the repeat guard uses <=.
            if (TextUtils.isEmpty(currentActiveProfile) ||
                !currentActiveProfile.equals(profileName) == true) {
                if (cmdId == 1 &&
                    System.currentTimeMillis() < sStartConnectionCallTime + 5000) {
                    retstate = KnoxVpnState.CONNECTING;
                } else {
                    retstate = KnoxVpnState.IDLE;
                }
            } else if (mApplication.getConnectionStatusManager().isSignedIn()) {
                // Signed in with a pending start: CONNECTING unless the VPN service is connected
                // and reports state 1 or 3 (CONNECTED), or the status is a tunnel failure
                // (FAILED). USER_SESSION_CREATED gives FAILED for the Knox framework and
                // PS_USER_SESSION_CREATED (101) for any other caller; all other statuses stay
                // CONNECTING.
                if (cmdId == 1 /* StartConnection */) {
                    retstate = KnoxVpnState.CONNECTING;
                    if (mApplication.getVpnConn().isVpnServiceConnected()) {
                        int vpnConnState = mApplication.getVpnConn().getStateInt();
                        if (vpnConnState == 1 ||
                            vpnConnState == 3) {
                            retstate = KnoxVpnState.CONNECTED;
                        } else if (sVpnStatus == PulseVpnStatus.VPN_NOT_AVAILABLE ||
                            sVpnStatus == PulseVpnStatus.START_NCSVC_RETURNED) {
                            retstate = KnoxVpnState.FAILED;
                        } else if (sVpnStatus == PulseVpnStatus.USER_SESSION_CREATED) {
                            if (KNOX_FRAMEWORK.equals(mCallerPkgName)) {
                                retstate = KnoxVpnState.FAILED;
                            } else {
                                retstate = KnoxVpnState.PS_USER_SESSION_CREATED;
                            }
                        }
                    }
                } else if (cmdId == 2 /* StopConnection */) {
                    retstate = KnoxVpnState.DISCONNECTING;
                } else {
                    retstate = KnoxVpnState.IDLE;
                }
            } else {
                // Not signed in: AUTH_FAILED, VPN_NOT_AVAILABLE, START_NCSVC_RETURNED, SIGNED_OUT
                // and NOT_IN_AUTH give FAILED; START_AUTH and UNKNOWN stay IDLE; START_RESTORE,
                // START_NCSVC_CALLED and USER_SESSION_CREATED give CONNECTING. Without a pending
                // start the result is IDLE.
                retstate = KnoxVpnState.IDLE;
                if (cmdId == 1 /* StartConnection */) {
                    if (sVpnStatus == PulseVpnStatus.AUTH_FAILED ||
                        sVpnStatus == PulseVpnStatus.VPN_NOT_AVAILABLE ||
                        sVpnStatus == PulseVpnStatus.START_NCSVC_RETURNED ||
                        sVpnStatus == PulseVpnStatus.SIGNED_OUT ||
                        sVpnStatus == PulseVpnStatus.NOT_IN_AUTH) {
                        retstate = KnoxVpnState.FAILED;
                    } else if (sVpnStatus == PulseVpnStatus.START_AUTH) {
                        retstate = KnoxVpnState.IDLE;
                    } else if (sVpnStatus != PulseVpnStatus.UNKNOWN) {
                        retstate = KnoxVpnState.CONNECTING;
                    }
                }
            }
        } else {
            retstate = KnoxVpnState.DELETED;
        }
        Log.d(TAG, "getState: profileName=" + profileName + " cmdId=" + cmdId
                + " vpnStatus=" + sVpnStatus + " state=" + retstate);
        return retstate.toInt();
    }

    /**
     * Reads the two string-array resources into new sets and publishes each one as an unmodifiable
     * view. Duplicate entries collapse, and an empty resource array gives an empty set, which
     * rejects every package.
     */
    private void initStaticVars() {
        Set<String> temp = new HashSet<String>();
        // MD5 hashes are of the strings: packagename:signature
        String[] md5strs = JunosApplication.getApplication().getResources()
                .getStringArray(R.array.vpn_profile_allowed_package_md5);
        for (int i = 0; i < md5strs.length; i++) {
            temp.add(md5strs[i]);
        }
        sAllowedMD5 = Collections.unmodifiableSet(temp);

        String[] strs = JunosApplication.getApplication().getResources()
                .getStringArray(R.array.vpn_profile_allowed_packages);
        temp = new HashSet<String>();
        for (int i = 0; i < strs.length; i++) {
            temp.add(strs[i]);
        }
        sWhitelistedPkgs = Collections.unmodifiableSet(temp);
    }

    /**
     * Lazy accessor; a null set means initStaticVars has not run yet in this process.
     */
    private Set<String> getAllowedMD5() {
        if (sAllowedMD5 == null) {
            initStaticVars();
        }
        return sAllowedMD5;
    }

    /**
     * Lazy accessor used by verifyCaller after a caller has been identified by package name.
     */
    public Set<String> getWhitelistedPkgs() {
        if (sWhitelistedPkgs == null) {
            initStaticVars();
        }
        return sWhitelistedPkgs;
    }

    /**
     * Returns false for every profile name.
     */
    private boolean restoreExistingVpnSession(String profileName) {
        return false;
    }

    @Override
    public void onConnected() {
        // Check if user session exists
        Log.d(TAG, "onConnected");
        if (mApplication.getConnectionStatusManager().isSignedIn() &&
            !mApplication.isVpnConnected()) {
            Log.d(TAG, "Session exists but VPN tunnel is not setup. Resume signin");
            mVPNManager.resumeSignIn((cookies, connection, isKnoxProfile, profileId) ->
                    mResumeListener.onResumeStarted(cookies, connection, isKnoxProfile, profileId));
        }
    }

    @Override
    public void reconnect(String profileName) {
        Log.d(TAG, "reconnect");
        if (SMUtility.isIdle(this) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
            Log.d("In Doze mode. Wait for device to come out of Doze mode");
            setReconnectOnDozeExit(profileName);
        } else {
            Log.d("Not in Doze mode. Start connection");
            isInternalCall = true;
            startConnectionImpl(profileName);
        }
    }

    @Override
    public void reportNotInDozeMode() {
        Log.d("reportNotInDozeMode");
        if (shouldReconnectOnDozeExit()) {
            String profileName = getReconnectProfileName();
            if (!TextUtils.isEmpty(profileName)) {
                isInternalCall = true;
                startConnectionImpl(profileName);
            } else {
                Log.d("Profile name is empty. Cannot start connection");
            }
        }
    }

    @Override
    public void reportSessionConnected() {
        Log.d("reportSessionConnected");
        if (shouldReconnectOnDozeExit()) {
            clearReconnectOnDoze();
        }
    }

    /**
     * commit() writes synchronously, so the flag and the name are on disk before reconnect
     * returns.
     */
    private void setReconnectOnDozeExit(String profileName) {
        Log.d("setReconnectOnDozeExit");
        SharedPreferences sharedPref = getSharedPreferences(
            "Profile Preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(RECONNECT_ON_DOZE_EXIT, true);
        editor.putString(RECONNECT_PROFILENAME_ON_DOZE_EXIT, profileName);
        editor.commit();
    }

    /**
     * Defaults to false when the key has never been written.
     */
    private boolean shouldReconnectOnDozeExit() {
        Log.d("shouldReconnectOnDozeExit");
        SharedPreferences sharedPref = getSharedPreferences(
            "Profile Preferences", MODE_PRIVATE);
        boolean ret = sharedPref.getBoolean(RECONNECT_ON_DOZE_EXIT, false);
        Log.d("recon = " + ret);
        return ret;
    }

    /**
     * Resets both keys instead of removing them; an empty name makes reportNotInDozeMode skip the
     * start.
     */
    private void clearReconnectOnDoze() {
        Log.d("clearReconnectOnDoze");
        SharedPreferences sharedPref = getSharedPreferences(
            "Profile Preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(RECONNECT_ON_DOZE_EXIT, false);
        editor.putString(RECONNECT_PROFILENAME_ON_DOZE_EXIT, "");
        editor.commit();
    }

    /**
     * Returns "" when no name has been saved.
     */
    private String getReconnectProfileName() {
        SharedPreferences sharedPref = getSharedPreferences(
            "Profile Preferences", MODE_PRIVATE);
        String ret =
            sharedPref.getString(RECONNECT_PROFILENAME_ON_DOZE_EXIT, "");
        Log.d("getReconnectProfileName = " + ret);
        return ret;
    }

    private IJunosApplication getApplicationReference() {
        // Relies on the application context implementing IJunosApplication; if it did not, the
        // cast would throw ClassCastException.
        return (IJunosApplication)this.getApplicationContext();
    }

    /**
     * Decides whether the current binder call may use this service and records who is calling. As
     * a side effect it sets mCallerPkgName, which keys all per-profile settings, and it sets
     * mErrorString. A pending internal call made from this process is accepted without any checks
     * and the flag is used up, so the next call is checked normally.
     */
    protected boolean verifyCaller() {
        if (isInternalCall && Binder.getCallingPid() == android.os.Process.myPid()) {
            isInternalCall = false;
            Log.d("internal call");
            return true;
        }

        // These defaults are set before any check, so every refusal path ends with an empty
        // package name and CALLER_CANNOT_BE_VERIFIED.
        mCallerPkgName = "";
        mErrorString = CALLER_CANNOT_BE_VERIFIED;

        int callerUid = Binder.getCallingUid();
        Log.d(TAG, "verifyCaller callerUid=" + callerUid);

        boolean allowed = false;
        // System and root callers are the Knox framework
        if (callerUid == 1000 ||
            callerUid == 0) {
            allowed = true;
            mErrorString = ERR_NO_ERROR;
            mCallerPkgName = KNOX_FRAMEWORK;
            // Passing the system-caller check also marks the active profile's cookie preferences
            // as Knox-driven.
            JunosApplication.getApplication().getCookiePrefs(
                JunosApplication.getApplication().getActiveProfile()).putBoolean(KEY_IS_KNOX, true).apply();
        } else if (callerUid < 0) {
            // A negative uid is only logged and the call is refused.
            Log.d(TAG, "verifyCaller callerUid = " + callerUid);
        } else {
            PackageManager pm = getPackageManager();
            String[] pkgList = pm.getPackagesForUid(callerUid);
            if (pkgList != null) {
                // A UID shared by several packages gives no single package name
                if (pkgList.length == 1) {
                    mCallerPkgName = pkgList[0];
                }

                boolean lookupAborted = false;
                if (TextUtils.isEmpty(mCallerPkgName)) {
                    // Fall back to finding the calling process by its pid
                    int callerPid = Binder.getCallingPid();
                    if (callerPid <= 0) {
                        Log.d(TAG, "verifyCaller callerPid = " + callerPid);
                        lookupAborted = true;
                    } else {
                        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                        if (procList == null) {
                            Log.d(TAG, "verifyCaller processList is null");
                            lookupAborted = true;
                        } else {
                            for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
                                if (procInfo.pid == callerPid) {
                                    // The process name only counts if it names a package of the calling UID
                                    for (String pkg : pkgList) {
                                        if (pkg != null && pkg.equals(procInfo.processName)) {
                                            mCallerPkgName = pkg;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Four outcomes: no package name means refusal; this app's own package is accepted
                // at once; a package not in the resource list is refused at once; a listed package
                // must also pass the signature check below. The early returns skip the
                // setThirdPartyPkg update at the end.
                if (TextUtils.isEmpty(mCallerPkgName)) {
                    if (!lookupAborted) {
                        Log.d(TAG, "verifyCaller failed to get caller's package name");
                    }
                } else if (mCallerPkgName.equals(getApplicationContext().getPackageName())) {
                    Log.d("Internal call");
                    return true;
                } else if (getWhitelistedPkgs().contains(mCallerPkgName) == false) {
                    Log.d("verifyCaller failed, caller package name is not whitelisted : " + mCallerPkgName);
                    return false;
                } else {
                    try {
                        PackageInfo pkgInfo = pm.getPackageInfo(mCallerPkgName,
                                (PackageManager.GET_SIGNATURES));
                        if (pkgInfo == null) {
                            Log.d(TAG, "verifyCaller pkgInfo is null");
                        } else {
                            Signature[] sigs = pkgInfo.signatures;
                            if (sigs == null || sigs.length <= 0) {
                                Log.d(TAG, "verifyCaller sigs is null or length <= 0");
                            } else {
                                // Any single signature is enough. Each is tested as the MD5 of
                                // "<package>:<signature chars>" against the resource list, and a
                                // failed hash is logged before the next signature is tried.
                                for (Signature sig : sigs) {
                                    String checkStr = mCallerPkgName
                                            + ":" + sig.toCharsString();
                                    String md5 = SMUtility.md5(checkStr);
                                    if (getAllowedMD5().contains(md5)) {
                                        allowed = true;
                                        Log.d("verifyCaller verified");
                                        mErrorString = ERR_NO_ERROR;
                                        break;
                                    }
                                    Log.d(TAG, "verifyCaller failed for " + checkStr + " md5=" + md5);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failed package lookup, such as a package that is no longer installed,
                        // ends here with the caller still refused.
                        Log.d(TAG, "verifyCaller exception: " + e);
                    }
                }
            } else {
                Log.d(TAG, "verifyCaller pkgList is null");
            }
        }

        // Tell the VPN manager which caller is requesting the VPN session
        if (mVPNManager != null) {
            // Reached by system callers, by refusals that have no package name, and by the
            // signature check whatever its result, so the manager always holds the package that
            // was last resolved along these paths.
            mVPNManager.setThirdPartyPkg(mCallerPkgName);
        }

        return allowed;
    }

    /**
     * Toggles only FLAG_FORCE_FIPS and rewrites the profile's other fields with their current
     * values, first in the DB and, only if that succeeds, in the application's map. Example: flags
     * with the FIPS bit set and useFipsMode false keep every other bit and clear that one. Returns
     * true only when both updates ran.
     */
    private boolean updateProfile(String originalProfName, boolean useFipsMode) {
        boolean ret = false;
        synchronized(JunosDbAdapter.VpnProfileDbLock) {
            mDbAdapter.open();
            try {
                long profileId = mDbAdapter.getProfileId(originalProfName, mCallerPkgName);
                if (profileId < 0) {
                    mErrorString = ERR_PROFILE_NOT_FOUND;
                    Log.d(TAG, "updateProfile: " + mErrorString);
                } else {
                    VpnProfile prof = mApplication.getProfile(profileId);
                    if (prof == null) {
                        mErrorString = ERR_PROFILE_NOT_FOUND;
                        Log.d(TAG, "updateProfile: " + mErrorString);
                    } else {
                        int flags = prof.getFlags();
                        if (useFipsMode) {
                            flags |= JunosDbAdapter.FLAG_FORCE_FIPS;
                        } else {
                            flags &= ~JunosDbAdapter.FLAG_FORCE_FIPS;
                        }
                        String connectionSet = null;
                        // The connection set exists only on the SmartConnectionSetVpnProfile
                        // subtype; other profiles pass null.
                        if (prof instanceof SmartConnectionSetVpnProfile) {
                            connectionSet = ((SmartConnectionSetVpnProfile)prof).getConnectionSet();
                        }
                        // The two zero arguments and the null are written as constants, so this
                        // update resets those columns instead of carrying the profile's own values
                        // over.
                        boolean dbRet = mDbAdapter.updateProfileEx
                            (profileId, prof.getName(),
                            prof.getUrl(), prof.getUsername(),
                            prof.getRealm(), prof.getRole(),
                            prof.getCertPath(), prof.getKeyPath(),
                            flags,
                            null,
                            prof.getThirdPartyPkgName(),
                            prof.getCertAlias(),
                            0,0, connectionSet);
                        if (dbRet == true) {
                            mApplication.updateProfileEx
                                (profileId, prof.getName(),
                                prof.getUrl(), prof.getUsername(),
                                prof.getRealm(), prof.getRole(),
                                prof.getCertPath(), prof.getKeyPath(),
                                flags,
                                null,
                                prof.getThirdPartyPkgName(),
                                prof.getCertAlias(),
                                0,0,connectionSet);
                            ret = true;
                        } else {
                            mErrorString = ERR_DATABASE_EXCEPTION;
                            Log.d(TAG, "updateProfile: " + mErrorString);
                        }
                    }
                }
            } catch(SQLException e) {
                mErrorString = ERR_DATABASE_EXCEPTION;
                Log.d(TAG, "updateProfile SQL exception: " + e);
            } finally {
                mDbAdapter.close();
            }
        }
        return ret;
    }

    /**
     * A null or all-space name gives null and sets ERR_PROFILE_NAME_EMPTY; any other name is
     * returned untrimmed.
     */
    private String checkProfileName(String profileName) {
        if (profileName == null ||
            TextUtils.isEmpty(profileName.trim())) {
            mErrorString = ERR_PROFILE_NAME_EMPTY;
            profileName = null;
        }
        return profileName;
    }

    /**
     * Returns 1 when FLAG_FORCE_FIPS is set and 0 when it is clear. It returns -1, with
     * mErrorString set, when the profile is not found for this caller or the DB throws.
     */
    private int getFipsMode(String profileName) {
        int mode = -1;
        synchronized(JunosDbAdapter.VpnProfileDbLock) {
            mDbAdapter.open();
            try {
                long profileId = mDbAdapter.getProfileId(profileName, mCallerPkgName);
                if (profileId < 0) {
                    mErrorString = ERR_PROFILE_NOT_FOUND;
                    Log.d(TAG, "getFipsMode: " + mErrorString);
                } else {
                    VpnProfile prof = mApplication.getProfile(profileId);
                    if (prof == null) {
                        mErrorString = ERR_PROFILE_NOT_FOUND;
                        Log.d(TAG, "getFipsMode: " + mErrorString);
                    } else {
                        int flags = prof.getFlags();
                        Log.d(TAG, "getFipsMode: flags=" + flags);
                        mode = ((flags & JunosDbAdapter.FLAG_FORCE_FIPS) != 0) ? 1 : 0;
                    }
                }
            } catch(SQLException e) {
                mErrorString = ERR_DATABASE_EXCEPTION;
                Log.d(TAG, "getFipsMode SQL Exception: " + e);
            } finally {
                mDbAdapter.close();
            }
        }
        return mode;
    }

    /**
     * Blanks the string value of every key containing "password". From each match it skips to the
     * next ':' and then to the next '"', and deletes the characters up to the following '"'.
     * Example: {"password":"abc","password2":"x"} becomes {"password":"","password2":""}. curIndex
     * restarts at the deletion point, so the search goes on past the blanked value.
     */
    private String sanitizeJSONProfile(String json) {
        StringBuffer strBuffer = new StringBuffer(json);

        int curIndex = 0;
        int indexStart, indexEnd;
        while (curIndex < strBuffer.length()) {
            indexStart = strBuffer.indexOf("password", curIndex);
            if (indexStart >= 0) {
                // Look for the : sign
                indexStart += 8;
                while(indexStart < strBuffer.length() &&
                      strBuffer.charAt(indexStart) != ':') {
                    indexStart++;
                }
                while(indexStart < strBuffer.length() &&
                      strBuffer.charAt(indexStart) != '"') {
                    indexStart++;
                }
                indexStart++;
                indexEnd = indexStart;
                while(indexEnd < strBuffer.length() &&
                      strBuffer.charAt(indexEnd) != '"') {
                    indexEnd++;
                }
                if (indexEnd > indexStart) {
                    strBuffer.delete(indexStart, indexEnd);
                }
                curIndex = indexStart;
            } else {
                curIndex = strBuffer.length();
            }
        }
        return strBuffer.toString();
    }

    /**
     * NOT_IN_AUTH replaces only START_AUTH, and every other status overwrites unconditionally.
     * Example: from AUTH_FAILED, NOT_IN_AUTH keeps AUTH_FAILED, so the failure is still reported
     * to getState and getErrorString.
     */
    public static void setVpnStatus(PulseVpnStatus statusParam) {
        Log.d(TAG, "setVpnStatus status=" + statusParam + " curr status=" + sVpnStatus);
        if (statusParam == PulseVpnStatus.NOT_IN_AUTH) {
            if (sVpnStatus == PulseVpnStatus.START_AUTH) {
                sVpnStatus = statusParam;
            }
        } else {
            sVpnStatus = statusParam;
        }
    }

    /**
     * The first failure text of an attempt wins; later texts are logged and dropped until
     * startConnectionImpl resets the field to "".
     */
    public static void setAuthFailedString(String statusParam) {
        if (TextUtils.isEmpty(sAuthFailedString)) {
            sAuthFailedString = statusParam;
        } else {
            Log.d(TAG, "Not replacing " + sAuthFailedString + " by " + statusParam);
        }
    }

    /**
     * Process-wide authentication progress. This file compares the constants directly; toInt
     * exposes their numeric codes to other code.
     */
    public enum PulseVpnStatus {
        UNKNOWN(0),
        START_AUTH(1),
        START_RESTORE(2),
        AUTH_FAILED(3),
        VPN_NOT_AVAILABLE(4),
        START_NCSVC_CALLED(5),
        START_NCSVC_RETURNED(6),
        SIGNED_OUT(7),
        NOT_IN_AUTH(8),
        USER_SESSION_CREATED(9);

        private int status;

        PulseVpnStatus(int i) {
            this.status = i;
        }

        public int toInt() {
            return status;
        }
    }

    /**
     * State codes returned by getState. PS_USER_SESSION_CREATED (101) is given only to callers
     * other than the Knox framework.
     */
    public enum KnoxVpnState {
        IDLE(1),
        CONNECTING(2),
        DISCONNECTING(3),
        CONNECTED(4),
        FAILED(5),
        DELETED(6),
        PS_USER_SESSION_CREATED(101);

        private int state;

        KnoxVpnState(int i) {
            this.state = i;
        }

        public int toInt() {
            return state;
        }
    }

    /* The Knox VPN Framework interface */
    private final IBinder mBinder = new IKnoxVpnService.Stub() {
        // The synchronized methods lock the stub instance, so their verifyCaller, mCallerPkgName
        // and mErrorString sequences do not interleave with one another. The FIPS, certificate and
        // auto-retry methods further down are declared without synchronized.
        @Override
        public synchronized int createConnection(String json) {
            return createConnectionImpl(json);
        }

        @Override
        public synchronized List<String> getAllConnections() {
            if (verifyCaller() == false) {
                return null;
            }
            List<String> profiles = new Vector<String>();
            List<VpnProfile> myList = mApplication.getProfiles();
            if (myList != null) {
                for (int i = 0; i < myList.size(); i++) {
                     VpnProfile vp = myList.get(i);
                     if (vp.isProfileCreatedFromAIDLInterface()) {
                         final String hash = SMUtility.md5(mCallerPkgName + ":" + vp.getName());
                         String result = SettingsUtil.getStringValueForKey(hash + ":prof");
                         if (!TextUtils.isEmpty(result)) {
                             profiles.add(result);
                         }
                     }
                }
            }
            Log.d(TAG, "getAllConnections: size=" + profiles.size());
            return profiles;
        }

        @Override
        public synchronized String getConnection(String profileName) {
            return getConnectionImpl(profileName);
        }

        @Override
        public synchronized String getErrorString(String profileName) {
            return getErrorStringImpl(profileName);
        }

        @Override
        public synchronized int getState(String profileName) {
            return getStateImpl(profileName);
        }

        @Override
        public synchronized int removeConnection(String profileName) {
            return removeConnectionImpl(profileName);
        }

        @Override
        public synchronized int startConnection(String profileName) {
            return startConnectionImpl(profileName);
        }

        @Override
        public synchronized int stopConnection(String profileName) {
            return stopConnectionImpl(profileName);
        }

        @Override
        public int setVpnModeOfOperation(String profileName, int fipsMode) {
            if (verifyCaller() == false) {
                return -1;
            }

            profileName = mVPNManager.checkProfileName(profileName);
            if (null == profileName) {
                Log.d(TAG, "setVpnModeOfOperation: " + mErrorString);
                return -1;
            }

            long profileId = mVPNManager.getProfileId(profileName);
            if (profileId < 0) {
                mErrorString = ERR_PROFILE_NOT_FOUND;
                Log.d(TAG, "setVpnModeOfOperation: " + mErrorString);
                return -1;
            }

            boolean result = updateProfile(profileName, fipsMode > 0);
            if (result) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getVpnModeOfOperation(String profileName) {
            if (verifyCaller() == false) {
                return -1;
            }

            profileName = mVPNManager.checkProfileName(profileName);
            if (null == profileName) {
                Log.d(TAG, "getVpnModeOfOperation: " + mErrorString);
                return -1;
            }

            int mode = getFipsMode(profileName);
            return mode;
        }

        @Override
        public boolean setUserCertificate(String profileName, byte[] p12Bytes, String password) {
            if (verifyCaller() == false) {
                return false;
            }

            profileName = mVPNManager.checkProfileName(profileName);
            if (null == profileName) {
                Log.d(TAG, "setUserCertificate: " + mErrorString);
                return false;
            }

            long profileId = mVPNManager.getProfileId(profileName);
            if (profileId >= 0) {
                mErrorString = ERR_OPTION_NOT_SUPPORTED;
            }
            Log.d(TAG, "setUserCertificate: " + mErrorString);
            return false;
        }

        @Override
        public boolean setServerCertValidationUserAcceptanceCriteria(String profileName,
                boolean prompt, List conditions, int mode) {
            if (verifyCaller() == false) {
                return false;
            }

            profileName = mVPNManager.checkProfileName(profileName);
            if (null == profileName) {
                Log.d(TAG, "setServerCertValidationUserAcceptanceCriteria: " + mErrorString);
                return false;
            }

            long profileId = mVPNManager.getProfileId(profileName);
            if (profileId >= 0) {
                mErrorString = ERR_OPTION_NOT_SUPPORTED;
            }
            Log.d(TAG, "setServerCertValidationUserAcceptanceCriteria: " + mErrorString);
            return false;
        }

        @Override
        public boolean setCACertificate(String profileName, byte[] cert) {
            if (verifyCaller() == false) {
                return false;
            }

            profileName = mVPNManager.checkProfileName(profileName);
            if (null == profileName) {
                Log.d(TAG, "setCACertificate: " + mErrorString);
                return false;
            }

            long profileId = mVPNManager.getProfileId(profileName);
            if (profileId >= 0) {
                mErrorString = ERR_OPTION_NOT_SUPPORTED;
            }
            Log.d(TAG, "setCACertificate: " + mErrorString);
            return false;
        }

        @Override
        public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) {
            if (verifyCaller() == false) {
                return false;
            }

            if (TextUtils.isEmpty(profileName)) {
                Log.e("Profile name is empty. Returning false.");
                return false;
            }

            Log.d(TAG, "setAutoRetryOnConnectionError: profileName = " + profileName + ", enable = " + enable);

            profileName = mVPNManager.checkProfileName(profileName);
            if (null == profileName) {
                Log.d(TAG, "setAutoRetryOnConnectionError: " + mErrorString);
                return false;
            }

            long profileId = mVPNManager.getProfileId(profileName);
            if (profileId >= 0) {
                IJunosApplication app = getApplicationReference();
                app.setAutoReconnect(profileName, enable);
                return true;
            }
            Log.d(TAG, "setAutoRetryOnConnectionError: " + mErrorString);

            return false;
        }

        @Override
        public CertificateInfo getUserCertificate(String profileName) {
            if (verifyCaller() == false) {
                return null;
            }

            profileName = mVPNManager.checkProfileName(profileName);
            if (null == profileName) {
                Log.d(TAG, "getUserCertificate: " + mErrorString);
                return null;
            }

            long profileId = mVPNManager.getProfileId(profileName);
            if (profileId >= 0) {
                mErrorString = ERR_OPTION_NOT_SUPPORTED;
            }
            Log.d(TAG, "getUserCertificate: " + mErrorString);
            return null;
        }

        @Override
        public CertificateInfo getCACertificate(String profileName) {
            if (verifyCaller() == false) {
                return null;
            }

            profileName = mVPNManager.checkProfileName(profileName);
            if (null == profileName) {
                Log.d(TAG, "getCACertificate: " + mErrorString);
                return null;
            }

            long profileId = mVPNManager.getProfileId(profileName);
            if (profileId >= 0) {
                mErrorString = ERR_OPTION_NOT_SUPPORTED;
            }
            Log.d(TAG, "getCACertificate: " + mErrorString);
            return null;
        }
    };

    /**
     * Tests a certificate alias against the Android KeyChain: true when the alias has a non-empty
     * certificate chain and a private key. The KeyChain lookups can block, so this must not run on
     * the main thread.
     */
    private boolean aliasExists(String profileName, String alias) {
        boolean ret = false;
        try {
            X509Certificate[] x509CertArray = KeyChain.getCertificateChain(mApplication, alias);
            PrivateKey privKey = KeyChain.getPrivateKey(mApplication, alias);
            if (x509CertArray != null && x509CertArray.length > 0 && privKey != null) {
                ret = true;
            } else {
                Log.d(TAG, "Alias does not exist: " + alias);
            }
        } catch(Exception e) {
            Log.d(TAG, "aliasExists Exception: " + e);
            ret = true;
        }
        return ret;
    }
}
