package net.jalnero.junos.pulse.android.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.provisioning.CertEntry;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.vpn.Profile;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.obralix.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUtil {

    private static final String TAG = "SecurityShield";
    public static final String SETTINGS_HELPER = "installCheck";

    /**
     * the UI mode is full (i.e. all function visible)
     */
    public static final int UI_FULL = 0;

    /**
     * the Home UI mode is minimal (i.e. only browser launch)
     */
    public static final int UI_MINIMAL = 2;

    /**
     * key for the settings to check if this is the first time the user has
     * launched the app/service.
     */
     private static final String FIRST_USE = "firstUse";

     /**
      * key for the settings that stores the last update date.
      */
     private static final String LAST_UPDATE = "lastUpdateDate";

     /**
      * key for the settings to signify to the application UI
      * that the service is enabled.
      */
     private static final String APP_ENABLED = "applicationEnabled";

     /**
      * key for the settings to signify to the application UI
      * that activation just completed.
      */
     private static final String APP_JUST_ENABLED = "applicationJustEnabled";

     /**
      * key for the last app update check date value.
      */
     private static final String APP_UPDATE_DATE = "appUpdateDate";

     /**
      * key for the last app update download URL
      */
     private static final String APP_UPDATE_URL = "appUpdateURL";

     /**
      * key for the last app update version
      */
     private static final String APP_UPDATE_VERSION = "appUpdateVersion";

     /**
      * Records whether we're currently auto-updating the app.
      */
     private static final String IN_APP_UPDATING = "inAppUpdating";

     /**
      * key for the current value that's used to display how the launcher icon
      * should be shown in the app drawer/launcher
      */
     private static final String APP_ICON_SETTING = "appIconSetting";

     /**
      * key for the version of the application.
      */
     private static final String APP_VERSION = "applicationVersion";

     /**
      * Key for the persisted time value.
      */
     private static final String TIME = "time";

     /**
      * Key for the flag that records whether a device profile is present.
      */
     private static final String HAVE_DEVICE_PROFILE = "haveDeviceProfile";

     /**
      * Key for the setting/string to persist the device name.
      */
     private static final String DEVICE_NAME = "deviceName";

     /**
      * Key for the last known operating system version. It is checked
      * to determine if the device OS was updated.
      */
     private static final String OS_VERSION = "osVersion";

     /**
      * Key for the setting/string to persist the device UUID value.
      */
     private static final String DEVICE_UUID = "deviceUUID";

     /**
      * Key for the last known device identifier.
      */
     private static final String STORED_DID = "storedDID";

     /**
      * Key for the last known MSISD of the device.
      */
     private static final String STORED_MSISD = "storedMSISD";

     /**
      * Key for the last known IMSI of the device.
      */
     private static final String STORED_IMSI = "storedIMSI";

     /**
      * Key for the last stored HMAC Key. This is the base64 encoded secret key.
      */
     private static final String HMAC_KEY = "HMACKey";

     /**
      * flag that controls the visibility of the uninstall button.
      */
     private static boolean uninstallVisible = false;

     /**
      * flag that controls the visibility of the uninstall warning button.
      */
     private static boolean uninstallWarningVisible = false;

     /**
      * string that may be used in lieu of MSISD/IMSI values if the
      * device is not SIM-enabled for cellular communications. If the IMSI is
      * this value, it is considered to be NON-SIM.
      */
    public static final String DEFAULTOWNERIMSI = "000000000000000";

    private static final String STORED_USER = "storedUser";

     private static final String STORED_PASSWORD = "storedPassword";

     private static final String STORED_VERSION_CODE = "storedVersionCode";

     private static final String KEY = "key";

     /**
      * certificate store for locally installed certificates
      */
     public static final String LOCAL_CERTS = "localcerts";

     /**
      * key for the SDP gateway policy list
      */
     public static final String VPN_SDP_GATEWAY_POLICIES = "vpn_sdp_gateway_list";

     /**
      * Key for the UI type. This will be used to display the requested UI to
      * the user (i.e. minimal vs full).
      */
     private static final String UI_MODE = "uiMode";

     /**
      * Key for the endpoint address.
      */
     private static final String ENDPOINT_URL = "ipAddress";

     private static final String VPN_USERNAME = "vpn_userName";

     private static final String VPN_FULLNAME = "vpn_fullname";

     private static final String VPN_ESP_MODE = "vpn_esp_mode";

     public static final String ANALYTICS_ENABLED_STATE = "app_analytics_enabled_state";

     public static final String CRASH_ANALYTICS_ENABLED_STATE = "crash_analytics_enabled_state";

     private static final String VPN_URSINPROGRESS = "vpn_ursInProgress";

     private static final String VPN_MAXTIMEOUT = "vpn_maxTimeout";

     private static final String VPN_FIRSTACCESS = "vpn_firstirstAccess";

     private static final String VPN_TIMEDIFF = "vpn_timeDiff";

     private static final String VPN_STARTURL = "vpn_startURL";

     private static final String VPN_HASHSTR = "vpn_hashstr";

     private static final String VPN_SHA256HASHSTR = "vpn_sha256hashstr";

     private static final String VPN_WEBENABLED = "vpn_webEnabled";

     private static final String VPN_VPNENABLED = "vpn_vpnEnabled";

     private static final String VPN_MEETINGENABLED = "vpn_meetingEnabled";

     private static final String VPN_CANSCHEDULEMEETINGS = "vpn_canScheduleMeetings";

     private static final String VPN_FIPSENABLED = "vpn_FIPSEnabled";

     private static final String VPN_VPNFIPSENFORCE = "vpn_vpnFIPSEnforce";

     private static final String VPN_EMAILURL = "vpn_emailURL";

     /**
      * Custom bookmarks supplied by server
     */
     private static final String VPN_CUSTOMBOOKMARKS = "vpn_customBookmarks";

     /**
      * Role bookmarks supplied by server
     */
     private static final String VPN_ROLEBOOKMARKS = "vpn_roleBookmarks";

     private static final String VPN_SERVER_ID = "vpn_ServerId";


     /**
      * Session accelerator keys
     */
     private static final String VPN_SESSION_ACTIVE = "vpn_SessionActive";
     private static final String VPN_SESSION_ACCEL_SMC_URL = "vpn_SessionAccelSmcUrl";
     private static final String VPN_SESSION_ACCEL_ENABLED = "vpn_SessionAccelEnabled";
     private static final String VPN_SESSION_SSL_CERT = "vpn_SessionSSLCert";

     private static final String VPN_TRUSTED_SERVER_CERT_REQUIRED = "vpn_TrustedServerCertRequired";

     /**
      * string that represents if server mandated preffered ui
      */
     private static final String VPN_PREFFERED_UI_MODE = "vpn_preffered_ui_mode";

     /**
      * string that represents if server mandated preffered fqdn or IP
      */
     private static final String VPN_PREFFERED_IP_OR_FQDN = "vpn_preffered_ip_or_fqdn";

     /**
      * Message code sent to registered handlers when a setting was updated.
      */
     public static final int SETTINGS_UPDATED = 10;

     /**
      * default for in-app updating, read from the resources
      */
     private static boolean inAppUpdating = false;

     /**
      * Static hashmap holding any current Handlers that need to be notified when
      * registered settings change. This will be checked/maintained during any
      * updates (i.e. addCallback/removeCallback)
      */
     private static Hashtable<String, HashSet<Handler>> mCallbackMap =
             new Hashtable<String, HashSet<Handler>>();

     /**
      * the initialized value. This should only be used by the initialization routine.
      */
    private static boolean initialized = false;

    /**
     * default value for the sim status.
     */
    @SuppressWarnings("unused")
    private static int simStatus = TelephonyManager.SIM_STATE_UNKNOWN;

    /**
     * The settings from the XML settings file.
     */
    private static SharedPreferences settings = null;

    /**
     * The editor for the settings.
     */
    private static Editor editor = null;

    /**
     * The administrator for our application.
     */
    private static ComponentName appAdmin;

    // UI mode used while the application is not enabled
    private static int defaultUImode = UI_FULL;

    private static final Integer DEFAULTLOGMAXSIZE = 1024;

    private static final Integer DEFAULTLOGMAXPIECE = 1;

    private SettingsUtil() {}

    /**
     * add a Handler to be notified when a key changes in settings
     * @param key String that contains the key
     * @param handler Handler that containst the handler
     */
    public static void addCallback(String key, Handler handler){

        // Handlers are kept per key in a set, so adding the same handler twice for a key registers
        // it once.
        HashSet<Handler> handlers = mCallbackMap.get(key);

        Log.d(TAG, "adding callback:, key =+ " + key + ", callback = " + handler);

        // The first handler for a key creates that key's set. The set is kept even after its last
        // handler is removed.
        if(null == handlers) {
            handlers = new HashSet<Handler>();
            handlers.add(handler);
            mCallbackMap.put(key, handlers);
        } else {
            handlers.add(handler);
        }
    }

    /**
     * Determine if we're just completed activation.
     *
     * @return boolean that is true when we've just enabled the app
     */
    public static boolean applicationJustEnabled() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(APP_JUST_ENABLED, false);
    }

    /**
     * Removes the connection specific settings for the given connection id.
     */
    public static void clearParams(String connId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Connection-specific keys are the connection id followed by the key suffix. For example,
        // id "c1" gives "c1vpn_userName". Everything is removed in one commit.
        editor.remove(connId + VPN_URSINPROGRESS);
        editor.remove(connId + VPN_USERNAME);
        editor.remove(connId + VPN_FULLNAME);
        editor.remove(connId + VPN_MAXTIMEOUT);
        editor.remove(connId + VPN_FIRSTACCESS);
        editor.remove(connId + VPN_TIMEDIFF);
        editor.remove(connId + VPN_STARTURL);
        editor.remove(connId + VPN_HASHSTR);
        editor.remove(connId + VPN_SHA256HASHSTR);
        editor.remove(connId + VPN_WEBENABLED);
        editor.remove(connId + VPN_VPNENABLED);
        editor.remove(connId + VPN_MEETINGENABLED);
        editor.remove(connId + VPN_CANSCHEDULEMEETINGS);
        editor.remove(connId + VPN_FIPSENABLED);
        editor.remove(connId + VPN_VPNFIPSENFORCE);
        editor.remove(connId + VPN_EMAILURL);
        editor.remove(connId + VPN_CUSTOMBOOKMARKS);
        editor.remove(connId + VPN_ROLEBOOKMARKS);
        editor.remove(connId + VPN_SESSION_ACTIVE);
        editor.remove(connId + VPN_SESSION_ACCEL_SMC_URL);
        editor.remove(connId + VPN_SESSION_ACCEL_ENABLED);
        editor.remove(connId + VPN_SERVER_ID);
        editor.remove(connId + ANALYTICS_ENABLED_STATE);
        editor.remove(connId + CRASH_ANALYTICS_ENABLED_STATE);
        editor.remove(connId + VPN_SDP_GATEWAY_POLICIES);
        editor.commit();
    }

    /**
     * Copies the unprefixed settings of the previous version to the settings
     * of the given connection id.
     */
    public static void copySettingFromPrevVersion(String connId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        // Reads the unprefixed keys left by the single-connection layout and rewrites them under
        // the connection prefix. The old keys are left in place. Each setter commits on its own,
        // so a failure part-way leaves some values already copied.
        setVpnUrsInProgress(getVpnUrsInProgressOld(), connId);
        setVpnUserName(getVpnUserNameOld(), connId);
        setVpnFullName(getVpnFullNameOld(), connId);
        setVpnMaxTimeout(getVpnMaxTimeoutOld(), connId);
        setVpnFirstAccess(getVpnFirstAccessOld(), connId);
        setVpnTimeDiff(getVpnTimeDiffOld(), connId);
        setVpnStartURL(getVpnStartURLOld(), connId);
        setVpnHashStr(getVpnHashStrOld(),connId);
        setVpnSHA256hashStr(getVpnSHA256hashStrOld(),connId);
        setVpnWebEnabled(getVpnWebEnabledOld(), connId);
        setVpnVpnEnabled(getVpnVpnEnabledOld(), connId);
        setVpnMeetingEnabled(getVpnMeetingEnabledOld(), connId);
        setVpnCanScheduleMeetings(getVpnCanScheduleMeetingsOld(), connId);
        setVpnFIPSEnabled(getVpnFIPSEnabledOld(), connId);
        setVpnVpnFIPSEnforce(getVpnVpnFIPSEnforceOld(), connId);
        setVpnEmailURL(getVpnEmailURLOld(), connId);
        setVpnCustomBookmarks(getVpnCustomBookmarksOld(), connId);
        setVpnRoleBookmarks(getVpnRoleBookmarksOld(), connId);
        setVpnSessionActive(getVpnSessionActiveOld(), connId);
        setVpnAccelSmcUrl(getVpnAccelSmcUrlOld(), connId);
        // The accel value copies with a default of 0, and the string values copy with "". An
        // absent old key therefore becomes an explicit stored default.
        setVpnAccelValue(getVpnAccelValueOld(), connId);
        setSdpGatewayPolicies(getSdpGatewayPoliciesOld(), connId);
      }

    /**
     * Delete/remove an entry in the settings for the key value specified.
     * @param key String that contains the key to be removed/deleted.
     * @return true if successful, false otherwise
     */
    public static boolean deleteEntryForKey(String key) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        editor.remove(key);
        // Returns the commit result, which is true even when the key was absent.
        return editor.commit();
    }

    /**
     * Check to determine if the device OS was updated.
     * @return boolean that is true if the version was updated.
     */
    public static boolean deviceWasUpdated() {
        String storedVersion;
        String newVersion = Build.VERSION.RELEASE; // current
        boolean wasUpdated = false;

        // getOSVersion falls back to the current release when nothing is stored. A device with no
        // recorded version therefore never counts as updated.
        storedVersion = getOSVersion();
        if (storedVersion != null) {
            try {
                // A version string that VersionUtil cannot parse is logged and treated as not
                // updated.
                if (!VersionUtil.areEqual(newVersion, storedVersion)) {
                    wasUpdated = true;
                }
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "device OS update check resulted in NumberFormatException. " +
                        "storedVersion = " + storedVersion + ", " +
                        "currentVersion = " + newVersion);
            }
        }
        return wasUpdated;
    }

    /**
     * Returns the administrator component of the application.
     * @return the administrator component
     */
    public static ComponentName getAppAdmin() {
        return appAdmin;
    }

    /**
     * Determine if the application has enabled analytics.
     * @return boolean that is true if it was enabled
     */
    public static boolean getAppAnalyticsEnabledState() {
        if (!initialized) {
                initSettingsUtil(JunosApplication.getApplication());
        }

        // Analytics reads as enabled until a value is stored under the unprefixed key.
        return settings.getBoolean(ANALYTICS_ENABLED_STATE, true);
    }

    /**
     * Retrieves a string containing the current setting for how the launcher
     * icon should be displayed to the user (i.e. created or removed from the
     * launcher/app drawer).
     *
     * @return a string that describes the current state.
     */
    public static String getAppIconSetting() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(APP_ICON_SETTING, null);
    }

    /**
     * Retrieves a Calendar object for when the app was last checked for an
     * update.
     *
     * @return a Calendar object with the last update time, or null if unset.
     */
    public static Calendar getAppUpdateDate() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Zero, or any non-positive stored time, means the date was never set, and null is
        // returned.
        Long time = settings.getLong(APP_UPDATE_DATE, 0L);

        if (time > 0L) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            return cal;
        } else {
            return null;
        }
    }

    /**
     * Retrieves a string representing the date that the app was last checked
     * for an update, formatted with the given format.
     *
     * @return a string that contains the date, or null if unset.
     */
    public static String getAppUpdateDateAsString(DateFormat format) {
        Calendar lastCheckCal = null;
        String lastUpdateDate = null;

        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        Long time = settings.getLong(APP_UPDATE_DATE, 0L);
        // The date is formatted in the default time zone of the Calendar instance. format must not
        // be null when a time is stored.
        if (time > 0L) {
            lastCheckCal = Calendar.getInstance();
            lastCheckCal.setTimeInMillis(time);
            lastUpdateDate = format.format(lastCheckCal.getTime());
        }

        return lastUpdateDate;
    }

    /**
     * Get the App Update URL
     */
    public static String getAppUpdateURL() {
        if (!initialized) {
        	initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(APP_UPDATE_URL, null);
    }

    /**
     * Get the Application Update Version
     */
    public static String getAppUpdateVersion() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
		return settings.getString(APP_UPDATE_VERSION, null);
    }

    public static String getApplicationVersion() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(APP_VERSION, null);
    }

    /**
     * Uses the process default locale at call time, not a stored value.
     */
    public static String getCCCode() {
        // Language and country are joined with no separator, for example "en" and "US" give
        // "enUS". Either part may be empty.
        return Locale.getDefault().getLanguage()+ Locale.getDefault().getCountry();
    }

    public static boolean getCrashAnalyticsEnabledState() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(CRASH_ANALYTICS_ENABLED_STATE, true);
    }


    public static String getDeviceBuild() {
        // This is the kernel version property of the JVM, not the Android release.
        return System.getProperty("os.version");
    }

    /**
     * Retrieves the most recent device name in the app settings.
     *
     * @return a string that contains the device name
     */
    public static String getDeviceName() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(DEVICE_NAME, "");
    }

    /**
     * Retrieves the most recent device UUID value from the stored settings.
     *
     * @return string the stored device UUID
     */
    public static String getDeviceUUID() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(DEVICE_UUID, null);
    }

    /**
     * Fetch the HMAC Secret Key from SharedPreferences. A new key is generated
     * and stored if none is present.
     *
     * @return the HMAC secret key (base64 encoded)
     */
    public static String getHMACKey() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        // An empty stored key counts as missing, so a new key is generated and persisted before it
        // is returned. Later calls return the same key.
        String hmacKey = settings.getString(HMAC_KEY, null);

        if (TextUtils.isEmpty(hmacKey)) {
            // Generate a new hmac key if we have none...
            hmacKey = SMUtility.generateKey();
            // The commit result is not checked. If it fails, this call still returns the new key,
            // but the next call generates a different one.
            setHMACKey(hmacKey);
        }

        return hmacKey;
    }

    /**
     * Retrieve a CertEntry object for the certificate alias of the profile.
     *
     * @param profile the profile whose certificate alias is looked up
     * @return a CertEntry that contains the in-memory format of the cert and password,
     * or null if none is stored.
     */
    public static CertEntry getLocalCertWithAlias(Profile profile) {
        JSONObject certs;
        CertEntry certEntry = null;
        Log.e("getLocalCertWithAlias called");
        if (!initialized) {
            Log.e("getLocalCertWithAlias not initialized");
            initSettingsUtil(JunosApplication.getApplication());
        }
        try {
            // An empty store gives "", which JSONObject rejects. That JSONException is logged and
            // null is returned, the same as for an alias that is not present.
            certs = new JSONObject(getLocalCerts());
            // Entries are keyed by the profile's certificate alias. Each entry must hold both
            // "certString" and "password", otherwise getString throws and null is returned.
            JSONObject certificate = certs.optJSONObject(profile.getCertAlias());
            if (certificate != null) {
                certEntry = new CertEntry(certificate.getString("certString"),
                                          profile.getCertAlias(),
                                          certificate.getString("password"));
            }
        } catch (JSONException e) {
            Log.e("getLocalCertWithAlias" + e);
        }
        return certEntry;
    }


    /**
     * Get all the locally installed certificates
     * @return A JSON string that maps the certificate alias to a JSON object containing
     * the certificate value and the password used for it.
     */
    public static String getLocalCerts() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(LOCAL_CERTS, "");
    }

    /**
     * Retrieves the model identifier of the device.
     *
     * @return a string that contains the model id
     */
    public static String getModelId() {
        return  Build.MODEL;
    }

    /**
     * Retrieves the device name of the build.
     *
     * @return a string that contains the model name
     */
    public static String getModelName() {
        return  Build.DEVICE;
    }

    public static String getOEM() {
        return Build.BRAND;
    }

    /**
     * Retrieves the most recent OS version value from the app settings.
     *
     * @return a string that contains the phone's OS version
     */
    public static String getOSVersion() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Falls back to the running release, so the stored and current values compare equal when
        // nothing is stored.
        return settings.getString(OS_VERSION, Build.VERSION.RELEASE);
    }

    /**
     * Retrieves the OS Type/platform name.
     *
     * @return a string that contains the phone's OS platform
     */
    public static String getOSType() {
        return "Google Android";
    }

    public static String getSdpGatewayPolicies(String connId) {
        if(!initialized){
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Returns "" when no gateway policy list is stored for the connection.
        return settings.getString(connId + VPN_SDP_GATEWAY_POLICIES, "");
     }
    public static String getSdpGatewayPoliciesOld() {
        if(!initialized){
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Reads the unprefixed key from the single-connection layout. Used only for migration.
        return settings.getString(VPN_SDP_GATEWAY_POLICIES, "");
     }

    /**
     * Retrieves the most recent Server Id from the app settings.
     *
     * @return a string that represents the Server Id
     */
    public static String getServerId(String connId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_SERVER_ID, "");
    }

    /**
     * Retrieves the value of the stored device ID.
     *
     * @return the last device ID that was recorded, or null if unset.
     */
    public static String getStoredDeviceId() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(STORED_DID, null);
    }

    /**
     * Retrieves the stored device IMSI value.
     *
     * @return a string containing the IMSI of the phone
     */
    public static String getStoredIMSI() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // An unset IMSI reads as DEFAULTOWNERIMSI, which marks the device as non-SIM.
        return settings.getString(STORED_IMSI, SettingsUtil.DEFAULTOWNERIMSI);
    }

    /**
     * Retrieves the stored device MSISD value.
     *
     * @return a string containing the MSISD of the phone
     */
    public static String getStoredMSISD() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        String msisd = settings.getString(STORED_MSISD, "");

        // Spaces and hyphens are stripped on read, for example "555-12 34" becomes "5551234". The
        // cleaned value is written back so later reads are already clean.
        if (!TextUtils.isEmpty(msisd) && (msisd.contains(" ") || msisd.contains("-"))) {
            Log.d("Settings", "getStoredMSISD MSISD contains space or hifen: " + msisd);
            msisd = msisd.replace(" ", "");
            msisd = msisd.replace("-", "");

            setStoredMSISD(msisd);
        }

        return msisd;
    }

    /**
     * Retrieves the stored version code for the application.
     *
     * @return the version code. (0 for the case when the stored version code is never set)
     */
    public static int getStoredVersionCode() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        // Zero means no version code has been stored yet.
        return settings.getInt(STORED_VERSION_CODE, 0);
    }

    /**
     * Custom function that will retrieve the string setting/parameter for a
     * given key value. If that key does not exist, the value returned will be
     * null.
     *
     * @param key the string key for the setting value (i.e. name).
     * @return a string representing the value.
     */
    public static String getStringValueForKey(String key) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Returns null for an absent key, and there is no typed default.
        return settings.getString(key, null);
    }

    /**
     * Retrieve a long that represents the stored time, or zero if unset.
     *
     * @return a long that represents the time in milliseconds.
     */
    public static Long getTime() {

        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        // Zero means no time has been stored.
        return settings.getLong(TIME, 0L);
    }

    /**
     * Identifies if Trusted server cert is required
     * @return true if a trusted server cert is required for the profile
     */
    public static boolean getTrustedServerCertRequired(VpnProfile profile) {

        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        // The key is the profile URL plus the suffix. An unset flag reads as not required.
        return settings.getBoolean(profile.getUrl() + VPN_TRUSTED_SERVER_CERT_REQUIRED, false);
    }

    /**
     * Retrieve the current Time Zone offset from GMT (w/o daylight savings),
     * e.g. "-08:00".
     *
     * @return String containing the current time zone offset
     */
    public static String getTzone() {
        return getUTCTimeZone();
    }

    /**
     * Presumably get the UI mode (full or minimal) for the application (i.e.
     * based on server sending down proper flags).
     *
     * @return an integer value that represents the current UI mode.
     */
    public static int getUiMode() {
        // While the app is disabled, the stored UI mode is ignored and the resource-derived
        // default is returned instead.
        if (isApplicationEnabled() == false) {
            return defaultUImode;
        }

        // now get the UI mode based on internal state
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // The stored mode is expected to be UI_FULL or UI_MINIMAL. An unset mode reads as UI_FULL.
        return settings.getInt(UI_MODE, UI_FULL);
    }

    /**
     * gets if server mandated preffered ui mode
     */
    public static String getUiModeFromServer(String connId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Returns "" when the server has stated no preference for this connection.
        return settings.getString(connId + VPN_PREFFERED_UI_MODE, "");

    }

    /**
     * gets the session accelerator SMC URL for the connection
     */
    public static String getVpnAccelSmcUrl(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_SESSION_ACCEL_SMC_URL, "");
    }

    public static String getVpnAccelSmcUrlOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_SESSION_ACCEL_SMC_URL, "");
    }

    public static int getVpnAccelValue(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getInt(connId + VPN_SESSION_ACCEL_ENABLED, 0);
    }

    public static int getVpnAccelValueOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getInt(VPN_SESSION_ACCEL_ENABLED, 0);
    }

    public static boolean getVpnCanScheduleMeetings(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connId + VPN_CANSCHEDULEMEETINGS, false);
    }

    public static boolean getVpnCanScheduleMeetingsOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(VPN_CANSCHEDULEMEETINGS, false);
    }

    public static String getVpnCustomBookmarks(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_CUSTOMBOOKMARKS, "");
    }

    public static String getVpnCustomBookmarksOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_CUSTOMBOOKMARKS, "");
    }


    public static String getVpnEmailURL(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_EMAILURL, "");
    }

    public static String getVpnEmailURLOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_EMAILURL, "");
    }

    public static boolean getVpnEspMixMode(String connId){
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connId + VPN_ESP_MODE, false);
    }

    public static boolean getVpnFIPSEnabled(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connId + VPN_FIPSENABLED, false);
    }

    public static boolean getVpnFIPSEnabledOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(VPN_FIPSENABLED, false);
    }


    public static long getVpnFirstAccess(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getLong(connId + VPN_FIRSTACCESS, (long)0);
    }

    public static long getVpnFirstAccessOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getLong(VPN_FIRSTACCESS, (long)0);
    }

    public static String getVpnFullName(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_FULLNAME, "");
    }

    public static String getVpnFullNameOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_FULLNAME, "");
    }

    public static String getVpnHashStr(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_HASHSTR, "");
    }

    public static String getVpnHashStrOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_HASHSTR, "");
    }

    public static long getVpnMaxTimeout(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getLong(connId + VPN_MAXTIMEOUT, (long)0);
    }

    public static long getVpnMaxTimeoutOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getLong(VPN_MAXTIMEOUT, (long)0);
    }

    public static boolean getVpnMeetingEnabled(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connId + VPN_MEETINGENABLED, false);
    }

    public static boolean getVpnMeetingEnabledOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(VPN_MEETINGENABLED, false);
    }
    public static boolean getVpnPrefferedFqdnOrIP(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connId + VPN_PREFFERED_IP_OR_FQDN, false);
    }

    public static String getVpnRoleBookmarks(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_ROLEBOOKMARKS, "");
    }

    public static String getVpnRoleBookmarksOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_ROLEBOOKMARKS, "");
    }

    public static String getVpnSHA256hashStr(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_SHA256HASHSTR, "");
    }

    public static String getVpnSHA256hashStrOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_SHA256HASHSTR, "");
    }

    public static boolean getVpnSessionActive(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connId + VPN_SESSION_ACTIVE, false);
    }

    public static boolean getVpnSessionActiveOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(VPN_SESSION_ACTIVE, false);
    }

    /**
     * This key is global rather than per connection, and clearParams does not remove it.
     */
    public static String getVpnSessionSSLCert() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Returns "" when no certificate has been stored.
        return settings.getString(VPN_SESSION_SSL_CERT, "");
    }

    public static String getVpnStartURL(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_STARTURL, "");
    }

    public static String getVpnStartURLOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_STARTURL, "");
    }

    public static int getVpnTimeDiff(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getInt(connId + VPN_TIMEDIFF, 0);
    }

    public static int getVpnTimeDiffOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getInt(VPN_TIMEDIFF, 0);
    }

    public static boolean getVpnUrsInProgress(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connId + VPN_URSINPROGRESS, false);
    }

    public static boolean getVpnUrsInProgressOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(VPN_URSINPROGRESS, false);
    }

    public static String getVpnUserName(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(connId + VPN_USERNAME, "");
    }

    public static String getVpnUserNameOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getString(VPN_USERNAME, "");
    }

    public static boolean getVpnVpnEnabled(String connID) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connID + VPN_VPNENABLED , false);
    }

    public static boolean getVpnVpnEnabledOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(VPN_VPNENABLED , false);
    }

    public static boolean getVpnVpnFIPSEnforce(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        return settings.getBoolean(connId + VPN_VPNFIPSENFORCE, false);
    }

    public static boolean getVpnVpnFIPSEnforceOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        return settings.getBoolean(VPN_VPNFIPSENFORCE, false);
    }

    public static boolean getVpnWebEnabled(String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(connId +  VPN_WEBENABLED , false);
    }

    public static boolean getVpnWebEnabledOld() {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(VPN_WEBENABLED , false);
    }

    /**
     * Returns whether the flag for a present device profile has been set.
     *
     * @return boolean that is true if the flag was set
     */
    public static boolean haveDeviceProfile() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(HAVE_DEVICE_PROFILE, false);
    }

    /**
     * Initializes the settings for the app. Must be called once prior to
     * returning values from the static settings.
     */
    public static void initSettingsUtil( Context context) {
        // Runs at most once per process. Every accessor calls this lazily with the application
        // context, so the settings and editor fields are non-null after the first call returns.
        if (initialized) {
            return;
        }
        // All values live in the private "SM_Pref" file, wrapped by PulseSharedPreferences. Every
        // setter in this class goes through the single shared editor created here.
        settings = new PulseSharedPreferences(context,
                                          context.getSharedPreferences("SM_Pref",
                                                                       Context.MODE_PRIVATE));
        editor = settings.edit();

        // Note: there is one Samsung device that caches the data
        //       of the previous app using the same package name.
        //       As a result, the state of that previous app
        //       still remains. The following code is to make sure
        //       such state is gone after this cached app is installed.

        if (Build.MODEL.contains("I997") && Build.MODEL.contains("SAMSUNG")) {
            // The marker file records that the one-time wipe has already run. Once it exists, the
            // settings are never cleared again on later launches.
            File myFile = context.getFileStreamPath(SETTINGS_HELPER);
            if (!myFile.exists()) {
                // The wipe is committed before the marker is written. If writing the marker fails,
                // the wipe simply repeats on the next start.
                editor.clear();
                editor.commit();

                FileOutputStream fos = null;
                try {
                    fos = context.openFileOutput(SETTINGS_HELPER, Context.MODE_PRIVATE);
                    fos.write("installCheck".getBytes());
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Install Check exception:", e);
                } catch (IOException e) {
                    Log.e(TAG, "Install Check exception:", e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                }
            }
        }

        // Set before the reads below because isApplicationEnabled() calls back into this method.
        // Without it, that call would start a second initialization.
        initialized = true;

        // Force minimal home UI if present
        String zDefaultMode = context.getString(R.string.ui_mode);
        // The minimal default applies only while the app is not enabled and the resource string is
        // non-empty. Any value other than "minimal" keeps UI_FULL.
        if ((!isApplicationEnabled()) && (zDefaultMode.length() > 0)) {
            if (zDefaultMode.equalsIgnoreCase("minimal")) {
                defaultUImode = UI_MINIMAL;
            }
        }
        // Set Application background update switch
        inAppUpdating = context.getResources().getBoolean(net.obralix.obralix.R.bool.use_inapp_updating);

        // Set the visibility flags for uninstall and uninstall warning
        uninstallVisible = context.getResources().getBoolean(R.bool.uninstall);
        uninstallWarningVisible = context.getResources().getBoolean(R.bool.uninstall_warning);

    }

    /**
     * Gets the current state of the app settings for whether the app is enabled.
     *
     * @return the enabled state of the app.
     */
    public static boolean isApplicationEnabled() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        return settings.getBoolean(APP_ENABLED, false);
    }

    /**
     * Determine if this is the first use of the application.
     *
     * @return boolean that is true if the first use flag is set or unset.
     */
    public static boolean isFirstUse() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Reads as true until setFirstUse(false) is committed.
        return settings.getBoolean(FIRST_USE, true);
    }

    /**
     * Get the value that determines whether or not the uninstall button is
     * visible, as read from the resources.
     */
    public static boolean isUninstallButtonVisible() {
        // Returns the value read from resources during initialization, or false before that.
        return uninstallVisible;
    }

    /**
     * Get the value that determines whether or not the uninstall warning button
     * is visible, as read from the resources.
     */
    public static boolean isUninstallWarningButtonVisible() {
        return uninstallWarningVisible;
    }

    /**
     * notify callback when settings changed
     * @param key string changed key in setting
     */
    private static void notifyCallbacks(String key){
        // Only keys written through setStringValueForKey trigger these notifications. The typed
        // setters never call this method.
        HashSet<Handler> handlers = mCallbackMap.get(key);

        if(null == handlers)
            return;

        for ( Handler handler : handlers) {
            // Each handler gets its own Message because a Message cannot be queued twice. msg.obj
            // carries the changed key.
            Message msg = Message.obtain();
            msg.what = SETTINGS_UPDATED;
            msg.obj  = key;

            handler.sendMessage(msg);
        }
        return;
    }

    /**
     * remove Hanlder to be notified when a key changes in settings
     * @param key String that contains the key
     * @param handler Handler that containst the handler
     */
    public static void removeCallback(String key, Handler handler){

        // Removing a handler from an unknown key, or a handler that is not registered, does
        // nothing.
        HashSet<Handler> handlers = mCallbackMap.get(key);
        if(null != handlers) {
            handlers.remove(handler);
        }

    }

    /**
     * Removes a Trusted server cert requirement flag
     * @return boolean that is true if the values are committed.
     */
    public static boolean removeTrustedServerCertRequired(VpnProfile profile) {

        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Removing an absent key still commits and normally returns true.
        editor.remove(profile.getUrl() + VPN_TRUSTED_SERVER_CERT_REQUIRED);
        return editor.commit();
    }

    /**
     * Sets the state of the app analytics enabled flag.
     * @param enabledState boolean containing the new state
     * @return boolean that is true if the values are commited.
     */
    public static boolean setAppAnalyticsEnabledState(boolean enabledState, String connId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // The live tracker is updated before the preference is written, so it changes state even
        // if the commit fails.
        if (AnalyticsTracker.getInstance() != null) {
            AnalyticsTracker.getInstance().setEnabled(enabledState);
        }
        // Written under the connection prefix and under the unprefixed key that
        // getAppAnalyticsEnabledState reads.
        editor.putBoolean(connId + ANALYTICS_ENABLED_STATE, enabledState);
        editor.putBoolean(ANALYTICS_ENABLED_STATE, enabledState);
        return editor.commit();
    }


    /**
     * Sets the app's launcher icon setting (i.e. how the launcher icon should
     * be displayed to the user).
     *
     * @param iconSetting string for the icon setting (subject to change).
     * @return boolean that is true if the values are commited.
     */
    public static boolean setAppIconSetting(String iconSetting) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(APP_ICON_SETTING, iconSetting);
        return editor.commit();
    }

    /**
     * Sets the date that the app was last checked for an update.
     *
     * @param updateDate long that represents the time for the update.
     * @return boolean that is true if the values are committed
     */
    public static boolean setAppUpdateDate(long updateDate) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putLong(APP_UPDATE_DATE, updateDate);
        return editor.commit();
    }

    /**
     * Set the App Update URL
     */
    public static boolean setAppUpdateURL(String downloadURL) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(APP_UPDATE_URL, downloadURL);
        return editor.commit();
    }

    /**
     * Set the Application Update Version
     */
    public static boolean setAppUpdateVersion(String downloadVer) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(APP_UPDATE_VERSION, downloadVer);
        return editor.commit();
    }

    /**
     * Sets the enabled state of the app.
     *
     * @param isEnabled boolean that determines whether the app is enabled.
     * @return boolean that is true if the values are committed.
     */
    public static boolean setApplicationEnabled(boolean isEnabled) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(APP_ENABLED, isEnabled);
        return editor.commit();
    }

    /**
     * Sets the flag that allows for the receiver to see whether activation just completed.
     *
     * @param isEnabledFirstTime boolean that is set to true once just enabled.
     * @return boolean that is true if the values are committed.
     */
    public static boolean setApplicationJustEnabled(boolean isEnabledFirstTime) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(APP_JUST_ENABLED, isEnabledFirstTime);
        return editor.commit();
    }

    /**
     * Set the application's version.
     *
     * @param versionCode string that represents the current version of the app.
     * @return boolean that is true if the values are committed.
     */
    public static boolean setApplicationVersion(String versionCode) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(APP_VERSION, versionCode);
        return editor.commit();
    }

    /**
     * Sets the state of the crash analytics enabled flag.
     * @param enabledState boolean containing the new state
     * @return boolean that is true if the values are commited.
     */
    public static boolean setCrashAnalyticsEnabledState(boolean enabledState, String connId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Written under the connection prefix and under the unprefixed key that
        // getCrashAnalyticsEnabledState reads.
        editor.putBoolean(connId + CRASH_ANALYTICS_ENABLED_STATE, enabledState);
        editor.putBoolean(CRASH_ANALYTICS_ENABLED_STATE, enabledState);
        return editor.commit();

    }

    /**
     * Saves off the device info for the OS string (i.e. version) and the
     * Bluetooth device name.
     *
     * @return boolean to specify whether or not these commits were successful
     */
    public static boolean setDeviceInfo() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // The OS version is staged even if the Bluetooth lookup throws below. The commit at the
        // end still runs, so the OS version is saved either way.
        editor.putString(OS_VERSION, Build.VERSION.RELEASE);

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String devName = "";
            // With no Bluetooth adapter, or a null adapter name, the empty string is stored
            // instead of null.
            if (adapter != null) {
                devName = adapter.getName();
                if (null == devName) {
                    devName = "";
                }
            }
            editor.putString(DEVICE_NAME, devName);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return editor.commit();
    }

    /**
     * Update local device name (i.e. Bluetooth queried and stored value).
     *
     * @return boolean to specify whether or not these commits were successful
     */
    public static boolean setDeviceName() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        BluetoothAdapter adapter;

        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            String devName = "";
            if (adapter != null) {
                devName = adapter.getName();
                if (null == devName) {
                    devName = "";
                }
            }
            // Unlike setDeviceInfo, an exception here skips the commit and reports false.
            editor.putString(DEVICE_NAME, devName);
            return editor.commit();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return false;
        }
    }

    /**
     * Sets the device UUID value in the shared preferences.
     *
     * @param uuid string containing the device uuid.
     * @return boolean that is true if the values are committed.
     */
    public static boolean setDeviceUUID(String uuid) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(DEVICE_UUID, uuid);
        return editor.commit();
    }

    /**
     * Sets the flag that states the application has been freshly installed.
     * @param firstUse boolean value to save off the state setting.
     * @return boolean that is true if the values are commited.
     */
    public static boolean setFirstUse(boolean firstUse) {
        if (!initialized) {
             initSettingsUtil(JunosApplication.getApplication());
         }
        editor.putBoolean(FIRST_USE, firstUse);
        return editor.commit();
    }

    /**
     * Sets the HMAC Secret Key.
     *
     * @param key the HMAC Secret Key (base64 encoded)
     * @return boolean that is true if the values are committed.
     */
    public static boolean setHMACKey(String key) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        editor.putString(HMAC_KEY, key);
        return editor.commit();
    }

    /**
     * Sets the flag that states a device profile is present.
     *
     * @return boolean that is true if the values are committed.
     */
    public static boolean setHaveDeviceProfile() {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // This only ever sets the flag. Clearing it needs deleteEntryForKey or a full clear.
        editor.putBoolean(HAVE_DEVICE_PROFILE, true);
        return editor.commit();
    }

    /**
     * Set a flag indicating if we're updating the app in the background.
     *
     * @param state boolean that is true if we're updating the app in the
     * background.
     * @return boolean that is true if the values are committed.
     */
    public static boolean setInAppUpdating(boolean state) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(IN_APP_UPDATING, state);
        return editor.commit();
    }

    /**
     * Sets the last update date. Note that this calls commit() from the
     * shared preferences object, which can be expensive.
     *
     * @param updateDate long that represents the time in milliseconds.
     * @return boolean that is true if the update date was committed.
     */
    public static boolean setLastUpdateDate(long updateDate) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putLong(LAST_UPDATE, updateDate);
        // Stored under LAST_UPDATE, which is a separate key from APP_UPDATE_DATE.
        return editor.commit();
    }

    /**
     * Save the given certificates to the local store as JSON, keyed by their
     * alias, merging them with the certificates already stored.
     */
    public static boolean setLocalCerts(HashMap<String, CertEntry> CACerts) {
        JSONObject existedCerts;
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        try {
            String localCerts = getLocalCerts();
            // An empty or absent store starts a fresh JSON object. Otherwise new entries are
            // merged into the existing one.
            if (localCerts == null || localCerts.length()==0) {
                existedCerts = new JSONObject();
            } else {
                existedCerts = new JSONObject(getLocalCerts());
            }
            // The map key itself is unused. Entries are stored under certEntry.alias, so two map
            // entries with the same alias end with the later one winning. An existing alias has
            // its fields overwritten rather than being duplicated.
            for (String certRef : CACerts.keySet()) {
                CertEntry certEntry = CACerts.get(certRef);
                JSONObject item = existedCerts.optJSONObject(certEntry.alias);
                if (item == null) {
                    item = new JSONObject();
                }
                item.put("certString", certEntry.certData);
                item.put("password", certEntry.password);
                existedCerts.put(certEntry.alias, item);
            }
            editor.putString(LOCAL_CERTS, existedCerts.toString());
        } catch (JSONException e) {
            Log.e("setLocalCerts" + e);
            // Any JSON error abandons the whole batch before anything is staged, so no partial
            // merge is committed.
            return false;
        }
        return editor.commit();
    }

    public static boolean setSdpGatewayPolicies(String policies, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_SDP_GATEWAY_POLICIES, policies);
        return editor.commit();
    }

    public static boolean setServerId(String serverId, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_SERVER_ID, serverId);
        return editor.commit();
    }

    /**
     * Sets the stored device id value.
     *
     * @param deviceId string containing the stored device id
     * @return boolean that is true if the value was committed.
     */
    public static boolean setStoredDeviceId(String deviceId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(STORED_DID, deviceId);
        return editor.commit();
    }

    /**
     * Sets the stored IMSI value.
     *
     * @param imsi string containing the current IMSI of the phone
     * @return boolean that is true if the value was committed.
     */
    public static boolean setStoredIMSI(String imsi) {
        // Returns before initialization and before any write, so getStoredIMSI keeps returning the
        // last non-empty value or DEFAULTOWNERIMSI.
        if (TextUtils.isEmpty(imsi)) {
            // an empty IMSI is ignored so that the stored value is kept
            return false;
        }

        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(STORED_IMSI, imsi);
        return editor.commit();
    }

    /**
     * Sets the stored MSISD value.
     *
     * @param msisd string containing the current MSISD of the phone
     * @return boolean that is true if the value was committed.
     */
    public static boolean setStoredMSISD(String msisd) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // The same normalization as on read, so values stored through this setter never contain
        // spaces or hyphens. Null and empty values are stored as given.
        if (!TextUtils.isEmpty(msisd) && (msisd.contains(" ") || msisd.contains("-"))) {
            Log.d("Settings", "setStoredMSISD MSISD contains space or hifen: " + msisd);
            msisd = msisd.replace(" ", "");
            msisd = msisd.replace("-", "");
        }
        editor.putString(STORED_MSISD, msisd);
        return editor.commit();
    }

    /**
     * Sets the stored version code for the application.
     *
     * @return true if the commit was successful, false otherwise.
     */
    public static boolean setStoredVersionCode(int storedVersionCode) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        editor.putInt(STORED_VERSION_CODE, storedVersionCode);
        return editor.commit();
    }

    public static boolean setStringValueForKey(String key, String value) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }

        editor.putString(key, value);
        // Callbacks fire only after a successful commit, so handlers that read the key see the new
        // value.
        if (editor.commit()) {
            notifyCallbacks(key);
            return true;
        }

        return false;
    }

    /**
     * Save a long that represents the time.
     *
     * @param time Long that represents the time
     * @return boolean that is true if the time was committed.
     */
    public static boolean setTime(Long time) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putLong(TIME, time);
        return editor.commit();
    }


    /**
     * sets Trusted server cert requirement for the active profile
     * @return boolean that is true if the values are committed.
     */
    public static boolean setTrustedServerCertRequired(boolean required) {

        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // Keyed by the active profile's URL. It must match the URL or connection id passed to the
        // getters and to removeTrustedServerCertRequired.
        Profile p = JunosApplication.getApplication().getActiveProfile();

        editor.putBoolean(p.getUrl() + VPN_TRUSTED_SERVER_CERT_REQUIRED, required);
        return editor.commit();
    }


    /**
     * Save the new UI mode.
     *
     * @param newMode int that contains the new mode.
     * @return boolean that is true if the value was committed.
     */
    public static boolean setUiMode(int newMode) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        // No range check is done, so any int is stored as given.
        editor.putInt(UI_MODE, newMode);
        return editor.commit();
    }

    /**
     * sets if server mandated preffered ui mode
     */
    public static void setUiModeFromServer(String prefUI, String connId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_PREFFERED_UI_MODE , prefUI);
        // apply() writes asynchronously, so unlike the other setters, nothing is reported about
        // whether the write succeeded.
        editor.apply();
    }

    public static boolean setVpnAccelSmcUrl(String smcUrl, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_SESSION_ACCEL_SMC_URL, smcUrl);
        return editor.commit();
    }
    public static boolean setVpnAccelValue(int value, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putInt(connId + VPN_SESSION_ACCEL_ENABLED, value);
        return editor.commit();
    }

    public static boolean setVpnCanScheduleMeetings(boolean canScheduleMeeting, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_CANSCHEDULEMEETINGS, canScheduleMeeting);
        return editor.commit();
    }
    public static boolean setVpnCustomBookmarks(String customBmks, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_CUSTOMBOOKMARKS, customBmks);
        return editor.commit();
    }

    public static boolean setVpnEmailURL(String emailURL, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_EMAILURL, emailURL);
        return editor.commit();
    }

    public static boolean setVpnEspMixMode(boolean mixMode, String connId) {
        if (!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_ESP_MODE , mixMode);
        return editor.commit();
    }

    public static boolean setVpnFIPSEnabled(boolean fipsEnabled, String connId ) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_FIPSENABLED, fipsEnabled);
        return editor.commit();
    }

    public static boolean setVpnFirstAccess(long firstAccess, String connId ) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putLong(connId + VPN_FIRSTACCESS , firstAccess);
        return editor.commit();
    }
    public static boolean setVpnFullName(String fullName, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_FULLNAME , fullName);
        return editor.commit();
    }

    public static boolean setVpnHashStr(String hashStr, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_HASHSTR  , hashStr);
        return editor.commit();
    }

    public static boolean setVpnMaxTimeout(long maxTimeout, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putLong(connId + VPN_MAXTIMEOUT, maxTimeout);
        return editor.commit();
    }
    public static boolean setVpnMeetingEnabled(boolean meetingEnabled ,String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_MEETINGENABLED, meetingEnabled);
        return editor.commit();
    }

    public static boolean setVpnPrefferedFqdnOrIP(boolean fqdnorip, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_PREFFERED_IP_OR_FQDN, fqdnorip);
        return editor.commit();
    }

    public static boolean setVpnRoleBookmarks(String roleBmks, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_ROLEBOOKMARKS, roleBmks);
        return editor.commit();
    }

    public static boolean setVpnSHA256hashStr(String hashStr, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_SHA256HASHSTR  , hashStr);
        return editor.commit();
    }

    public static boolean setVpnSessionActive(boolean sessionActive,String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_SESSION_ACTIVE, sessionActive);
        return editor.commit();
    }
    public static boolean setVpnSessionSSLCert(String sslCert) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(VPN_SESSION_SSL_CERT, sslCert);
        return editor.commit();
    }

    public static boolean setVpnStartURL(String startURL, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_STARTURL  , startURL);
        return editor.commit();
    }
    public static boolean setVpnTimeDiff(int timeDiff, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putInt(connId + VPN_TIMEDIFF, timeDiff);
        return editor.commit();
    }

    public static boolean setVpnUrsInProgress(boolean ursInProgress,String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_URSINPROGRESS, ursInProgress);
        return editor.commit();
    }
    public static boolean setVpnUserName(String userName, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putString(connId + VPN_USERNAME, userName);
        return editor.commit();
    }

    public static boolean setVpnVpnEnabled(boolean vpnEnabled,String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_VPNENABLED, vpnEnabled);
        return editor.commit();
    }
    public static boolean setVpnVpnFIPSEnforce(boolean fipsEnforce, String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_VPNFIPSENFORCE, fipsEnforce);
        return editor.commit();
    }
    public static boolean setVpnWebEnabled(boolean webEnabled,String connId) {
        if(!initialized) {
            initSettingsUtil(JunosApplication.getApplication());
        }
        editor.putBoolean(connId + VPN_WEBENABLED, webEnabled);
        return editor.commit();
    }

    public static int getdefaultUImode() {
        return defaultUImode;
    }

    public static boolean useInAppUpdating() {
        if (!initialized) {
                initSettingsUtil(JunosApplication.getApplication());
        }
        // A stored value wins over the resource default read during initialization.
        return settings.getBoolean(IN_APP_UPDATING, SettingsUtil.inAppUpdating);
    }

    /**
     * Creates the string that contains the current time zone offset.
     *
     * @return String containing the time zone offset
     */
    private static String getUTCTimeZone() {
        // Builds the offset from the raw offset only, so daylight saving is ignored. For -28800000
        // ms the minutes are -480 % 60 = 0 and the hours are -8, which gives "-08:00". For
        // 19800000 ms the minutes are 330 % 60 = 30 and the hours are 5, which gives "+05:30".
        int minutes = (TimeZone.getDefault()).getRawOffset() / 60000 % 60;
        int ms = (TimeZone.getDefault()).getRawOffset();
        // Integer division truncates toward zero, so an offset of -5:30 gives hours -5 and minutes
        // -30. Both are made positive below, and the sign comes only from the hour prefix.
        int hours = ms / (1000 * 60 * 60);

        String hourPrefix = "+";
        // The prefix depends on the hours alone. A zero hour count takes the "-" branch.
        if (hours > 0) {
            hourPrefix = "+";
        } else {
            hourPrefix = "-";
        }

        // Negative parts are flipped so the zero padding below sees values from 0 to 14 for hours
        // and 0 to 59 for minutes.
        if (hours < 0) {
            hours = 0 - hours;
        }
        if (minutes < 0) {
            minutes = 0 - minutes;
        }
        String tzone = hourPrefix;
        // Pads to two digits, so 8 hours becomes "08" and 5 minutes becomes "05".
        if (hours < 10) {
            tzone = tzone + "0" + String.valueOf(hours) + ":";
        } else {
            tzone = tzone + String.valueOf(hours) + ":";
        }
        if (minutes < 10) {
            tzone = tzone + "0" + String.valueOf(minutes);
        } else {
            tzone = tzone + String.valueOf(minutes);
        }

        return tzone;
    }

    /**
     * get trusted server cert requirement for selected profile
     * @return true/false
     */
    public static boolean getTrustedServerCertRequired(String connId) {

        if (!initialized) {
             initSettingsUtil(JunosApplication.getApplication());
         }

        // The same key scheme as the VpnProfile overload, but keyed by the id the caller passes.
        return settings.getBoolean(connId + VPN_TRUSTED_SERVER_CERT_REQUIRED, false);
    }

}
