/*
 * Holds the process-wide state of the VPN client: the current Session, the loaded VpnProfile list,
 * the default and active profile, browsing history, the SDP gateway lists and the server feature
 * flags kept in static fields. onCreate only sets up the shared HTTP client and the static
 * context; initVpn must run afterwards to build the profile list, the session table and the
 * VpnServiceConnection that most other methods use. Sign-in data moves from the cookie preferences
 * into a Session, from the Session into VpnParams in startVpn, and from there to the VPN service.
 * Teardown runs through setInSignOutState, which calls clearCookies and clearSession and then
 * either asks the registered IVpnProfileState to reconnect or stops the VPN service.
 */
package net.jalnero.junos.pulse.android;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.VpnService;
import android.net.http.SSLUtilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;

import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.jalnero.junos.pulse.android.dns.DnsClientFactory;
import net.jalnero.junos.pulse.android.network.schedulers.GatewayRecoveryScheduler;
import net.jalnero.junos.pulse.android.pztpolicy.PZTPolicyManager;
import net.jalnero.junos.pulse.android.receiver.IdleModeReceiver;
import net.jalnero.junos.pulse.android.receiver.VpnDisconnectReceiver;
import net.jalnero.junos.pulse.android.receiver.VpnRestrictionsReceiver;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionUtils;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.JunosLog;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.PRNGFixes;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.jalnero.junos.pulse.android.util.SystemUtils;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.jalnero.junos.pulse.android.vpn.Profile;
import net.jalnero.junos.pulse.android.vpn.SslVpnStats;
import net.jalnero.junos.pulse.android.vpn.VPNManager;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.jalnero.junos.pulse.android.vpnservice.ResumeListener;
import net.jalnero.junos.pulse.android.vpnservice.VpnParams;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.obralix.R;
import net.obralix.obralix.vpnprofile.IVpnProfileState;

import okhttp3.OkHttpClient;

public abstract class JunosApplication extends Application implements IJunosApplication,
		Session.Listener, UpdateTimeCallback, VPNManager.Listener,
		ResumeListener {

	private static final String TAG = "JunosApplication";

	/**
	 * Sessions keyed by connection type, with the byte widened to int. The table is created in
	 * initVpn, so saveSession and getSessionForConnectionType need initVpn to have run first.
	 */
	private Hashtable<Integer, Session> mSessionTable;
	/**
	 * Binder to the VPN service. Start, stop, statistics, gateway and idle-mode calls all go
	 * through it; it is created in initVpn.
	 */
	private VpnServiceConnection m_vpnConn;

	/**
	 * UI mode flags reported by the server.
	 */
	public static final String UI_SERVER_FLAG_CLASSIC = "classic";
	public static final String UI_SERVER_FLAG_NEUX = "neux";

	/* Feature flags exchanged with the server as cookies */
	public static final String PCS_COOKIE_HMACVERSION_NAME = "HC_HMAC_VERSION_COOKIE";
	/**
	 * Cookie in name=value form. setHmacVersionNumber reads the part after '=' from a value in
	 * this shape.
	 */
	public static final String PCS_COOKIE_HMACVERSION = PCS_COOKIE_HMACVERSION_NAME + "=2";
	public static final String COOKIE_PHC_DISABLED = "DISABLE_PHC";
	public static final String PCS_COOKIE_PHC_DISABLED = COOKIE_PHC_DISABLED + "=1";
	public static final String COOKIE_SUPPORT_CHROMEOS = "SUPPORTCHROMEOS";

	public static final String COOKIES_ENTRIE_KEY = "cookies";
	public static final String CONNECTION_ENTRIE_KEY = "connection";
	public static final String COOKIES_DSID_KEY = "cookies_dsid";
	public static final String COOKIES_DSDID_KEY = "cookies_dsdid";
	public static final String COOKIES_HOST_PATH = "cookies_path";
	public static final String REAL_URL_ENTRIE_KEY = "real_url";
	public static final String NAME_ENTRIE_KEY = "name";
	public static final String START_TIME_ENTRIE_KEY = "start_time";
	/**
	 * Not final: startVpn and startVpnInMonitoringMode overwrite it with "IF-T/TLS" or "NCP" each
	 * time they build VpnParams.
	 */
	public static String ACTIVE_CONNECTION_PROTOCOL = "IF-T/TLS";
	public static final String PER_APP_VPN_ENTRIE_KEY = "per_app_vpn";
	public static final String FORCE_FIPS_ENTRIE_KEY = "force_fips";
	public static final String THIRD_PARTY_VPN_ENTRIE_KEY = "third_party_vpn";
	public static final String CALLER_PKG_NAME_ENTRIE_KEY = "caller_pkg_name";
	public static final String HOST_CHECKER_ENTRIE_KEY = "host_checker";
	public static final String UILESS_ENTRY_KEY = "uiless_connection";

	public static final String PREFS_NAME = "Profile Preferences";
	public static final String COOKIE_PREFS_NAME = "Cookie Preferences";

	public static final String SA_PREFS_NAME = "SA Preferences";
	public static final String HOSTCHECKER_PREFS = "hostchecker_prefs";
	public static final String HOSTCHECKER_PREFS_URL = "hostchecker_prefs_url";
	public static final String HOSTCHECKER_PREFS_COOKIES = "hostchecker_prefs_cookies";
	public static final String GATEWAY_RESUME_FROM_XPLATFORM = "GATEWAY_RESUME_FROM_XPLATFORM";

	private static final String ACTIVE_PROFILE_ID_KEY = "active_profile";
	private static final String KEY_IFT_TLS_ENABLE_CLASSIC = "key_ift_tls_enable_classic";
	private static final String KEY_IS_KNOX = "key_isKnox";
	private static final String PREFS_IFT_TLS_STATUS = "prefs_ift_tls_status";
	private static final String PREFS_NAME_LOG = "prefs_log";
	private static final String KEY_LOG_LEVEL = "key_log_level";
	public static final String COOKIE_ENCRYPTION_SETTINGS = "dsid_encryption_settings";
    public static final String SDP_COOKIE_PREFS_NAME = "SDP Cookie Preferences";
    public static final String SDP_CLIENT_LOG_UPLOAD_PREFS_NAME = "SDP Client Log Upload Preferences";
    public static final String SDP_CLIENT_LOG_UPLOAD_IN_PROGRESS = "SDP Client Log Upload progress";
	public static final String ACTIVE_PROFILE_NAME = "active_profile_name";
	public static final String ACTIVE_VPN_URL = "active_vpn_url";
	public static final String IS_SAMLPROFILE = "isSamlProfile";
	public static final String AUTO_RECONNECT = "auto_reconnect";
	public static final String PZT_SIGN_IN_STATUS = "PztSignInStatus";
	public static final String SDP_VPN_ESTABLISH_STATUS = "SDP_VPN_ESTABLISH_STATUS";
	public static final String isBrowserBasedLaunch = "isBrowserBasedLaunch";
	public static final String PROFILE_PREF_NAME = "profile_pref_name";
	public static final int PAT_SIGN_IN_CANCELED = 2;
	public static final int NC_RET_INVALID_COOKIES = 4;
	public static final int NC_RET_CONTROL_CHANNEL_FAILED = 5;
	public static final int SDP_GATEWAY_RECOVERED = 10;
	public static final String ACTION_SWITCH_TO_SDP_VOD_PROFILE = "net.obralix.pzt.switchtosdpvod";

	/**
	 * The session most getters read from. createSession and setResumedSession replace it, and
	 * clearSession sets it to null; any getter that depends on it returns a neutral value (false,
	 * 0, "" or null) while it is null.
	 */
	private Session m_session = null;
	/**
	 * Database id of the default profile, where -1 means none. setDefaultProfileID persists it
	 * under ACTIVE_PROFILE_ID_KEY, and setProfiles reloads it.
	 */
	private long defaultProfileID = -1L;
	private List<VpnProfile> mProfiles;
	private Vector<ViewHolderInfo> history;
	private JunosLog junosLog;

	private ConnectionStatusManager connectionStatusManager;

	private static Context sContext = null;
	private boolean m_isVpnAllowed = true;
	protected static JunosApplication m_impl = null;
	/**
	 * Receives device idle (Doze) mode changes. Created when the receivers
	 * are registered.
	 */
	private IdleModeReceiver mIdleReceiver;
	VpnRestrictionsReceiver mRestrictionsReceiver;
	private VpnDisconnectReceiver mVpnDisconnectReceiver;

	/**
	 * Set by onInvalidCertificate and read in setInSignOutState, where it allows a reconnect even
	 * for a LOGOUT reason. It is cleared once that reconnect is requested.
	 */
	private boolean mTunnelDisconnectedInvalidCertificate;
	/**
	 * Starts true; initVpn reads the profiles from the database once and then calls markReadFromDB
	 * so that later calls skip the read.
	 */
	private boolean shouldReadFromDB = true;
	private String realSignInUrl = null;
	private KeyManager[] managers = null;
	private String mActiveProfileName = null;
	private String mActiveVpnUrl = null;
	/**
	 * The single listener told about connected sessions, leaving Doze and reconnect requests.
	 * registerVpnProfileState replaces it, and every use checks for null.
	 */
	private IVpnProfileState mProfileState;
	private boolean isPerAppVpn = false;
	private boolean isForceFips = false;
	private boolean isThirdPartyVpn = false;
	private String callerPkgName = "";
	private String userAgent = "";

	/**
	 * Status of the UI flags for Home and Connection fragment.
	 * 
	 * This will check whether the home or connection fragment is active or not.
	 */
	private boolean mHomeFragResumed;
	private boolean mConnectionFragResumed;
	String hostIP;
	private UpdateTimeTask mUpdateTime;
	private boolean mIsSessionRestored;
	/**
	 * Guarded by the class monitor through isGatewayAvailableForSdp and setGatewayAvailableForSdp.
	 * startVpn sets it to false when an SDP profile has no gateway list.
	 */
	private static boolean isGoAheadVpn = true;
	/**
	 * Gateways still marked unreachable after startVpn, keyed by gateway URI.
	 * addSDPGatewayInCurrentSession removes an entry when the recovery handler reports that
	 * gateway as recovered.
	 */
	private HashMap<String, SDPGatewayProfile> mUnreachableGatewayMap;
	/**
	 * Header cookies for the UI-less host checker. As a set, it keeps one copy of each duplicate
	 * cookie string.
	 */
	HashSet<String> mCookiesHeaders;
	private SslVpnStats vpnStats = null;
	private GatewayRecoveryScheduler mSDPRetryHelper;
	private static boolean sICSServerSupportDisablePHC = false;
	public static boolean sIsHCUilessEnable = true;
	private static boolean sIcsServerSupportChromeOs = false;
	private static boolean sIcsServerSupportHmacVersion = false;
	/**
	 * -1 means the server HMAC version is unknown or unsupported; setServerSupportForHmacVersion
	 * resets it to -1 on any failure.
	 */
	private static int sICSHmacVersion = -1;
	
	private static OkHttpClient sBaseOkHttpClient;
	
	private static ReactApplicationContext mReactApplicationContext = null;

	/**
	 * For tracking the Session Expired reason.
	 */
	public enum SessionEndReason {
		TIMER_EXPIRED,
		// Session logged out/deleted.
		LOGOUT,
		// Session time expired.
		TIMEOUT_MSG,
		RETRY_ATTEMPTS_FAILED,
		// This is for tracking logout without vpn tunnel disconnect.
		LOGOUT_KEEPVPN
	}

	public static enum LogLevel {
		LOW, MEDIUM, HIGH
	}
	
	@Retention(RetentionPolicy.SOURCE)
    public @interface SdpVpnState {}
	
	public static final int SDP_VPN_STATE_ESTABLISHING = 1;
	public static final int SDP_VPN_STATE_ESTABLISHED = 2;
    public static final int SDP_VPN_STATE_ESTABLISH_TIMEOUT = 3;
    public static final int SDP_VPN_STATE_DISCONNECTED = 4;
    public static final int SDP_VPN_STATE_REVOKED = 5;
	
	public static final int SDP_VPN_ESTABLISH_TIMEOUT = 15000;

	/**
	 * Map from a string key to a set of profile-state listeners. It is created in initVpn and only
	 * exposed through getSessionCbMap.
	 */
	private Map<String, Set<IVpnProfileState>> mSessionCbMap;

	public JunosApplication() {
		mUnreachableGatewayMap = new HashMap<String, SDPGatewayProfile>();
		mCookiesHeaders = new HashSet<String>();
	}

	private final String DEVICE_BOOTED = "deviceBooted";
	public static boolean USE_INTRANET = true;
	public static boolean USE_EMAIL = true;
	public static boolean USE_CONNECT = true;
	public static boolean USE_SECURITY = true;
	public static boolean USE_LOGS = true;
	public static boolean USE_EULA = false;
	public static boolean USE_PROFILES = true;
	public static boolean USE_SIGNIN = true;
	public static boolean USE_SIGNOUT = true;
	public static boolean USE_PROFILES_SPINNER = true;
	public static boolean SDP_GATEWAY_ACCESS_STATE = false;

	/**
	 * Updated only by getSdpGatewayData, with the size of the last non-empty gateway list it
	 * returned.
	 */
	public static int gatewayListCount = 0;

	public static String version_name;
	private boolean isRedirectPageLoaded = false;
	private boolean isRealUrlProcessed = false;

	public static boolean isServerSAMLSLOEnabled = false;
	public static boolean acceptedNewCertDialog = false;

	public static void setReactNativeApplicationContext(ReactApplicationContext reactApplicationContext) {
		mReactApplicationContext = reactApplicationContext;
	}

	public static ReactApplicationContext getReactNativeApplicationContext() {
		return mReactApplicationContext;
	}
	
	public static boolean isGatewayAvailableForSdp() {
		// Reading and writing under the class lock makes a change from one thread visible to
		// readers on other threads.
		synchronized (JunosApplication.class) {
			return isGoAheadVpn;
		}
	}

	public static void setGatewayAvailableForSdp(boolean check) {
		synchronized (JunosApplication.class) {
			isGoAheadVpn = check;
		}
	}

	private void createVPNNotificationChannelIfRequired() {
		// Notification channels exist only from API 26; on older devices nothing is created and
		// notifications need no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(this.getApplicationContext(), "vpn_notification_channels",
					NotificationManager.IMPORTANCE_DEFAULT,
					R.string.vpn_notification_channel_name,
					R.string.vpn_notification_channel_description);
		}
	}

	/**
	 * This method will be used to get instance of VP application.
	 * @return instance of junos application.
	 */
	public static JunosApplication getApplication() {
		return m_impl;
	}

	public static void createNotificationChannel(Context context, String channelId,
												 int channelImportance,
												 int channelNameId, int channelDescId) {
		// Create the NotificationChannel but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(channelNameId);
			String description = context.getString(channelDescId);
			// Once registered, the system keeps the channel's importance, so registering the same
			// id again does not change it.
			NotificationChannel channel = new NotificationChannel(channelId, name, channelImportance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager =
					context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static Context getContext() {
		return sContext;
	}

	public void setUilessHCCookies(String cookie) {
		if (!TextUtils.isEmpty(cookie)) {
			mCookiesHeaders.add(cookie);
		}
	}
	public HashSet<String> getCookiesUiLessHc() {
		// Returns the live set, not a copy, or null when it is empty, so callers must check for
		// null rather than for an empty set.
		if (!mCookiesHeaders.isEmpty())
			return mCookiesHeaders;
		return null;
	}
	public void clearCookies() {
		// clearCookies below takes arguments and works on preferences; this overload only empties
		// the UI-less host checker cookie set.
		if (!mCookiesHeaders.isEmpty())
			mCookiesHeaders.clear();
	}
	/**
	 * Override to do initialize things.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// sContext is set here before anything can call getContext, and from this point the React
		// Native networking layer builds its OkHttp clients through DnsClientFactory.
		sBaseOkHttpClient = new OkHttpClient();
		sContext = this;
		OkHttpClientProvider.setOkHttpClientFactory(new DnsClientFactory());
	}

	public boolean getFQDNPrefferedOverIP()
	{
		// Returns false when there is no session, so the IP-based default applies until a session
		// exists.
		if (m_session != null) {
			return m_session.params().getFQDNPrefferedOverIP();
		}
		return false;
	}

	public static boolean getIsServerSupportHmacVersion() {
		Log.d("Is serversupported HMAC : " + sIcsServerSupportHmacVersion);
		return sIcsServerSupportHmacVersion;
	}

	public static boolean getServerSupportDisablePHC() {
		return sICSServerSupportDisablePHC;
	}

	public static boolean getServerSupportForChromeOs() {
		return sIcsServerSupportChromeOs;
	}

	public static int getServerSupportHmacVersion() {
		return sICSHmacVersion;
	}

	public static void setServerSupportForHmacVersion(boolean isSupported, String hmacVersion) {
		// The support flag is stored even when parsing fails. The version is either parsed from
		// the cookie value or reset to -1.
		sIcsServerSupportHmacVersion = isSupported;
		try {
		    // An empty version string with support switched on still leaves the version at -1.
		    if (isSupported && !TextUtils.isEmpty(hmacVersion)) {
			    setHmacVersionNumber(hmacVersion);
		    } else {
		    	sICSHmacVersion = -1;
		    }
		} catch (Exception e) {
			// A value with no '=' makes tokens[1] throw, and a non-numeric value makes parseInt
			// throw; both land here and set -1.
			sICSHmacVersion = -1;
			Log.d(" setServerSupportForHmacVersion :"+e.getMessage());
		}
	}

	public static void setServerSupportDisablePHC(boolean isSuppored) {
		sICSServerSupportDisablePHC = isSuppored;
	}

	public static void setServerSupportForChromeOs(boolean isSuppored) {
		sIcsServerSupportChromeOs = isSuppored;
	}

	private static void setHmacVersionNumber(String hmacVersion) {
		// For "HC_HMAC_VERSION_COOKIE=2", split("=") gives ["HC_HMAC_VERSION_COOKIE", "2"], so the
		// stored version becomes 2.
		String[] tokens = hmacVersion.split("=");
		if (TextUtils.isEmpty(tokens[1])) {
			return;
		}
		sICSHmacVersion = Integer.parseInt(tokens[1]);
	}
	
	public static OkHttpClient getsBaseOkHttpClient() {
		return sBaseOkHttpClient;
	}

	private void intitServiceProviderConfiguration() {
		// Copies the build's boolean resources into the static USE_* feature switches. These are
		// process-wide and are read by other classes.
		final Resources resources = this.getResources();

		USE_CONNECT = resources.getBoolean(R.bool.use_server);
		USE_EMAIL = resources.getBoolean(R.bool.use_email);
		USE_INTRANET = resources.getBoolean(R.bool.use_intranet);
		// For SDP version 3 builds, the intranet switch is forced off whatever the resource says.
		if(isSDPVersion3()) {
			USE_INTRANET = false;
		}
		USE_LOGS = resources.getBoolean(R.bool.use_status);
		USE_EULA = resources.getBoolean(R.bool.use_eula);

		USE_PROFILES = resources.getBoolean(R.bool.use_profiles);
		USE_SIGNIN = resources.getBoolean(R.bool.use_signin);
		USE_SIGNOUT = resources.getBoolean(R.bool.use_signout);
		USE_PROFILES_SPINNER = resources.getBoolean(R.bool.use_profiles_spinner);
		SDP_GATEWAY_ACCESS_STATE = resources.getBoolean(R.bool.enable_access_sdp_gateways);
	}

	@Override
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Initializes the Intent Receivers, vpn etc. And will be called by Pulse
	 * Application class to initiate it.
	 */
	public void initVpn() {
		// initVpn can run in any process of the app; the process name decides below whether the
		// broadcast receivers are registered.
		String processName = getProcessName();
		Log.d("onCreate processName = " + processName);
		// The collections are created before initVpnConfig, so the getProfile call there iterates
		// an empty list rather than a null one.
		mProfiles = new ArrayList<VpnProfile>();
		history = new Vector<ViewHolderInfo>();
		junosLog = new JunosLog(this);
		connectionStatusManager = new ConnectionStatusManager(
				getApplicationContext());
		intitServiceProviderConfiguration();
		// At this point mProfiles is still the empty list created above, so initVpnConfig's
		// getProfile returns null and the non-SDP cookie preferences are used to read the active
		// VPN URL.
		initVpnConfig();
		m_vpnConn = new VpnServiceConnection(getApplicationContext());
		mSessionTable = new Hashtable<Integer, Session>();
		mSessionCbMap = new HashMap<String, Set<IVpnProfileState>>();
		createVPNNotificationChannelIfRequired();

		// Receivers are registered only in the main process, which keeps other processes of the
		// app from receiving the same restriction and Doze broadcasts.
		if (processName
				.equals(this.getApplicationInfo().processName)) {
			android.util.Log.d("Junos Application", "onCreate, processName is "
					+ this.getApplicationInfo().processName);

			mRestrictionsReceiver = new VpnRestrictionsReceiver();

			// register other receivers for handling doze mode and restrictions
			// changes.
			registerReceivers();
		}
		/*
		 * Workaround for SecureRandom weaknesses
		 */
		try {
			// PRNGFixes must run before any random numbers are used for TLS. A SecurityException
			// is logged and initialization continues.
			PRNGFixes.apply();
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage());
		}

		/* get profiles from DB in case Intent was not invoked */
		if (shouldReadFromDB()) {
			refreshProfiles();
			markReadFromDB();
		}
		mIsSessionRestored = false;
		// Moves the active profile name from the old cookie preferences into the profile
		// preferences before the session is restored below.
		final boolean setingsUpdateRequired = isSettingsUpgradeRequired();
		if (setingsUpdateRequired) {
			String profileName = getActiveVpnUrl();
			SettingsUtil.copySettingFromPrevVersion(profileName);
		}

		/* restore session params */
		if (getConnectionStatusManager().isSignedIn()
				&& !TextUtils.isEmpty(mActiveProfileName)) {
			// The session is restored only when the connection status says signed in and an active
			// profile name is known. A missing profile ends initVpn here, without a session.
			VpnProfile activeProfile = getProfile(getActiveProfileName());
			if (activeProfile == null) {
				Log.e("activeProfile is null, could not init vpn");
				return;
			}
			Prefs pref = getApplication().getCookiePrefs(activeProfile);
			String cookies = pref.getString(COOKIES_ENTRIE_KEY, "");
			String connection = pref.getString(CONNECTION_ENTRIE_KEY, "");

			// SDP profiles get the PZT connection type and all others the classic VPN type; this
			// also decides which slot of mSessionTable the restored session can occupy.
			byte connectionType = activeProfile.isSDPProfile() ? SignInActivity.CONNECTION_TYPE_PZT_VPN : SignInActivity.CONNECTION_TYPE_VPN;
			createSession(connection, connectionType);

			if (m_session != null) {
				m_session.setCookieString(cookies);
				// restoreSessionParameters returning false means the stored session can no longer
				// be used. The else branch then clears state as if the session timer had expired.
				if (m_session.restoreSessionParameters()) {
					Log.d(TAG, "Restoring Session!");
					mIsSessionRestored = true;
					/*
					 * Store the current active session in mSessionTable for
					 * only ZTA VPN
					 */
					if (activeProfile.isSDPProfile()
							&& getSessionForConnectionType(SignInActivity.CONNECTION_TYPE_PZT_VPN) == null) {
						saveSession(m_session, SignInActivity.CONNECTION_TYPE_PZT_VPN);
					}
				} else {
					Log.d(TAG, "Session already expired!");
					// force session cleanup so that the behavior is as if
					// the session expire.
					Thread signOutThread = new Thread(new Runnable() {

						@Override
						public void run() {
							setInSignOutState(SessionEndReason.TIMER_EXPIRED);
						}
					});
					// join makes initVpn wait until sign-out has finished, so the cleared state is
					// in place before initVpn returns.
					try {
						signOutThread.start();
						signOutThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/** This will get you the filetered gatewayList by value of "resume status." */
	public static List<SDPGatewayProfile> getFilteredGatewayListByValue(List<SDPGatewayProfile> gatewayList , String value) {

		// Works on the caller's list itself, and iterator.remove deletes from it. Callers that
		// still need the full list pass a new ArrayList copy, as startVpn does.
		List<SDPGatewayProfile> filteredGatewayList = gatewayList;
		if (filteredGatewayList == null || filteredGatewayList.isEmpty()) {
			Log.d(TAG, "No gateway available or Zero gateway count to VpnParams : ");
			return null;
		}
		final Iterator<SDPGatewayProfile> iterator = filteredGatewayList.iterator();
		while (iterator.hasNext()) {
			SDPGatewayProfile sdpGateway = iterator.next();
			Log.d(TAG, "Gateway url : " + "key : " + sdpGateway.getGatewayUri() + "value " + SettingsUtil.getStringValueForKey(sdpGateway.getGatewayUri()));
			// Removes each gateway whose stored resume value equals value. Gateways with no stored
			// value are always kept.
			if (SettingsUtil.getStringValueForKey(sdpGateway.getGatewayUri()) != null && SettingsUtil.getStringValueForKey(sdpGateway.getGatewayUri()).equals(value)) {
				Log.d(TAG, "Gateway removed from List : " + sdpGateway.getGatewayUri());
				iterator.remove();
			}
		}
		// An empty result is returned as null, the same as a null or empty input.
		if (filteredGatewayList.size() > 0) {
			Log.d(TAG, "Final gateway count to VpnParams : " + filteredGatewayList.size());
			return filteredGatewayList;
		} else {
			return null;
		}

	}

	/**
	 * This will be used to get the final gateway list to start first VPN
	 *
	 * @param gatewayList
	 * @return
	 */
	public static List<SDPGatewayProfile> getFinalGatewayListOnResumeResult(List<SDPGatewayProfile> gatewayList) {
		// Removes gateways stored as "false". For example, with A="true", B="false" and C not
		// stored, the result is [A, C].
		return getFilteredGatewayListByValue(gatewayList, "false");
	}

	/**
	 * This will be used to get the List of unreachable gateway.
	 *
	 * @param gatewayList
	 * @return
	 */
	public static List<SDPGatewayProfile> getUnreachableGatewayList(List<SDPGatewayProfile> gatewayList) {

		// Removes gateways stored as "true". With A="true", B="false" and C not stored, the result
		// is [B, C].
		return getFilteredGatewayListByValue(gatewayList, "true");
	}

	public static String getProcessName() {
		return SystemUtils.getProcName();
	}



	/**
	 * Loads the active profile name and the active VPN url from the
	 * preferences.
	 */
	public void initVpnConfig() {

		// The active profile name is persisted in PROFILE_PREF_NAME by setActiveProfileName; ""
		// means none.
		SharedPreferences profilePref = getSharedPreferences(PROFILE_PREF_NAME,
				MODE_PRIVATE);
		mActiveProfileName = profilePref.getString(ACTIVE_PROFILE_NAME, "");
		Log.d("initVpnConfig, mActiveProfileName = " + mActiveProfileName);

		// The active VPN URL sits in the cookie preferences of the active profile: the SDP
		// preferences for an SDP profile, otherwise the classic ones.
		final Prefs pref = getApplication().getCookiePrefs(getProfile(mActiveProfileName));
		mActiveVpnUrl = pref.getString(ACTIVE_VPN_URL, "");
		Log.d("initVpnConfig, mActiveVpnUrl = " + mActiveVpnUrl);

	}

	/*
	 * For upgrade devices, do not show sign in prompt again, so write
	 * details to the profile shared preference and sign-in
	 */
	boolean isSettingsUpgradeRequired() {
		// Returns true only when the profile preferences have no active name but the cookie
		// preferences still hold one. That name is then moved, and removed from the cookie
		// preferences, so the migration happens once.
		SharedPreferences p_pref = getSharedPreferences(
				JunosApplication.PROFILE_PREF_NAME, MODE_PRIVATE);
		if (TextUtils.isEmpty(p_pref.getString(
				JunosApplication.ACTIVE_PROFILE_NAME, ""))) {
			SharedPreferences pref = getSharedPreferences(JunosApplication.COOKIE_PREFS_NAME,
							Context.MODE_PRIVATE);
			String profileName = pref.getString(
					JunosApplication.ACTIVE_PROFILE_NAME, "");
			if (!TextUtils.isEmpty(profileName)) {
				getApplication().setActiveProfileName(profileName);
				SharedPreferences.Editor editor = pref.edit();
				editor.remove(JunosApplication.ACTIVE_PROFILE_NAME);
				editor.commit();
				return true;
			}
		}
		return false;
	}

	@Override
	public void updateProfile(long databaseId, String name, String url,
			String userName, String realm, String role, String certPath,
			String keyPath, boolean ondemand, String hash) {
		if (!TextUtils.isEmpty(userName) && userName.contains("\\")
				&& !userName.contains("\\\\")) {
			userName = userName.replace("\\", "\\\\");
		}
		// updateProfileEx runs the same backslash check, but the already doubled name now contains
		// "\\\\", so it is not doubled a second time.
		updateProfileEx(databaseId, name, url, userName, realm, role,
				certPath, keyPath, ondemand ? 1 : 0,
				hash, null, null,
				0, 0, null);
	}

	@Override
	public void updateProfileEx(long databaseId, String newName, String newUrl,
			String newUserName, String newRealm, String newRole,
			String newCertPath, String newKeyPath, int flags, String mdmProfileHash,
			String thirdPartyPkgName, String certAlias,
			int trigger, int idleTimeout, String connectionSet) {
		if (!TextUtils.isEmpty(newUserName) && newUserName.contains("\\")
				&& !newUserName.contains("\\\\")) {
			newUserName = newUserName.replace("\\", "\\\\");
		}

		// Unknown database ids are ignored without error.
		VpnProfile profile = getProfile(databaseId);
		if (profile != null) {
			// The connection set is replaced only when the smart profile already has one.
			if(profile instanceof SmartConnectionSetVpnProfile) {
				SmartConnectionSetVpnProfile smartProfile = (SmartConnectionSetVpnProfile) profile;
				if(smartProfile.getConnectionSet() != null) {
					smartProfile.setConnectionSet(connectionSet);
				}
			}
			profile.setName(newName);
			profile.setUrl(newUrl);
			profile.setUsername(newUserName);
			profile.setRealm(newRealm);
			profile.setRole(newRole);
			profile.setCertPath(newCertPath);

			profile.setKeyPath(newKeyPath);

			// Mark as certificate profile when both paths are 32 character ids
			if (((flags & JunosDbAdapter.FLAG_PATH_NOT_A_FILE) == 0)
					&& !TextUtils.isEmpty(newCertPath)
					&& !newCertPath.contains("/")
					&& newCertPath.length() == 32
					&& !TextUtils.isEmpty(newKeyPath) && !newKeyPath.contains("/") &&
					newKeyPath.length() == 32) {
				flags |= JunosDbAdapter.FLAG_PATH_NOT_A_FILE;
			}
			// Before this point, FLAG_PATH_NOT_A_FILE is added when the cert path and the key path
			// are both 32 characters long with no '/', so they are treated as ids rather than file
			// paths.
			profile.setFlags(flags);

			profile.setThirdPartyPkgName(thirdPartyPkgName);
			profile.setCertAlias(certAlias);

			// An empty hash keeps the stored MDM hash instead of erasing it.
			if(!TextUtils.isEmpty(mdmProfileHash)) {
				profile.setMdmProfileHash(mdmProfileHash);
			}

			profile.setTrigger(trigger);
			profile.setIdleTimeout(idleTimeout);
		}
	}

	/**
	 * Sets the current session to a resumed session.
	 * 
	 * @param session
	 *            the resumed session
	 */
	public void setResumedSession(Session session) {
		m_session = session;
	}

	@Override
	public boolean isRealUrlProcessed() {
		return isRealUrlProcessed;
	}

	@Override
	public boolean isRedirectPageLoaded() {
		return isRedirectPageLoaded;
	}

	@Override
	public boolean checkIsRedirectPageLoaded(String url) {
		// Matching is a substring test against the redirect_page string resource; once set, the
		// flag stays true until setInSignOutState clears it.
		if (url.contains(getString(R.string.redirect_page))) {
			/*
			 * Remember that the server's redirect page has been loaded.
			 */
			isRedirectPageLoaded = true;
			return true;
		}
		return false;
	}

	public boolean isRemediationNotiVisible() {
		return NotificationUtil.isRemediationMessageVisible(this.getApplicationContext());
	}

	public void removeRemediationHC() {
		NotificationUtil.cancelRemediationHCNotification(getApplicationContext());
	}

	@Override
	public void setRealSignInUrl(String realUrl) {
		this.realSignInUrl = realUrl;
		// isRealUrlProcessed simply tracks whether a real sign-in URL is currently stored.
		if (this.realSignInUrl != null) {
			isRealUrlProcessed = true;
		} else {
			isRealUrlProcessed = false;
		}
	}

	@Override
	public String getRealSignInUrl() {
		return realSignInUrl;
	}

	@Override
	public String getJunosLink(String linkURL) {
		// The target URL is appended without encoding. The session then turns the path into a full
		// URL, and "" is returned when there is no session.
		String linkText = "/dana/home/launch.cgi?url=" + linkURL;
		if (m_session != null)
			return m_session.createURLForPath(linkText);
		else
			return "";
	}

	@Override
	public String getFQDNJunosLink(String linkURL) {
		String linkText = "/dana/home/launch.cgi?url=" + linkURL;
		if (m_session != null)
			return m_session.createFQDNURLForPath(linkText);
		else
			return "";
	}

	/**
	 * Returns the server configured session timeout in milliseconds.
	 */
	@Override
	public long getDSmaxTimeout() {
		// Conversion from Second to Milli-seconds to display in UI
		return (m_session != null) ? m_session.params().getMaxTimeout() * 1000L : 0L;
	}

	@Override
	public boolean isServerHasHostChecker() {
		return serverHasHostChecker;
	}

	private boolean serverHasHostChecker;

	@Override
	public void setServerHasHostChecker(boolean enableHostChecker) {
		this.serverHasHostChecker = enableHostChecker;
	}

	@Override
	public long getStartTime() {
		// firstAccess is in server seconds, and timeDiff corrects for the clock offset. For
		// example, firstAccess 1000 and timeDiff 10 give (1000 - 10) * 1000 = 990000 ms; with no
		// session the result is 0.
		long epochTime = (m_session != null) ? m_session.params()
				.getFirstAccess() : 0;
		long timeDiff = (m_session != null) ? m_session.params().getTimeDiff()
				: 0;

		// seconds to milliseconds for UI
		long startTime = (epochTime - timeDiff) * 1000L;

		return startTime;
	}

	@Override
	public boolean intranetAllowed() {
		return (m_session != null) ? m_session.params().getWebEnabled() : false;
	}

	public boolean getEspMixMode()
	{
		if (m_session != null) {
			return m_session.params().getEspMixModeEnabled();
		}
		return false;
	}

	@Override
	public boolean isVpnEnabled() {
		return (m_session != null) ? m_session.params().getVPNEnabled() : false;
	}

	public void saveSession(Session currentSession, byte connectionType) {
		// Replaces any session already saved under the same connection type.
		mSessionTable.put((int) connectionType, currentSession);
	}

	@Override
	public Session getSessionForConnectionType(byte connectionType) {
		return mSessionTable.get((int) connectionType);
	}
	
	@Override
	public Session createSession(String connection, byte connectionType) {
		Log.d("createSession");

		// The old session stops calling back into this object and its table entry for this
		// connection type is dropped, so a stale session cannot trigger sign-out on the new one.
		if (m_session != null) {
			m_session.removeCallback(this);
			mSessionTable.remove((int) connectionType);
		}
		// The new session always becomes the current m_session, and this object is registered as
		// its listener for sync and logout results.
		m_session = new Session(connection, getUserAgent(), (byte) 1);
		m_session.addCallback(this);
		return m_session;
	}

	@Override
	public boolean EmailAllowed() {
		return true;
	}

	public String activeSessionUserName() {
		return (m_session != null) ? m_session.params().getUserName() : null;
	}

	@Override
	public String getDisplayName() {
		return (m_session != null) ? m_session.params().getUserName() : null;
	}

	public String getUiModeFromServer() {
		if (m_session != null) {
			Log.d("getUiModeFromServer : " + m_session.params().getUiModeFromServer());
			return m_session.params().getUiModeFromServer();
		}
		return "";
	}

	String[] getGateways() {
		return m_vpnConn.getGateways();
	}

	@Override
	public String getVpnState(int stateInt) {
		// stateInt indexes this ten-entry table, in which both connected states show the FIPS
		// wording when FIPS is on. For example, 4 gives the reconnecting string and 7 the
		// disconnected string.
		String[] vpnStateArr = { getResources().getString(R.string.vpnconnecting),
				getResources().getString(isFipsEnabled() ? R.string.vpnconnected_fips : R.string.vpnconnected),
				getResources().getString(R.string.vpnconnecting),
				getResources().getString(isFipsEnabled() ? R.string.vpnconnected_fips : R.string.vpnconnected),
				getResources().getString(R.string.vpnreconnecting),
				getResources().getString(R.string.vpndisconnecting),
				getResources().getString(R.string.vpndisconnecting),
				getResources().getString(R.string.vpndisconnected),
				"Error", "Exit" };
		// Any stateInt of 10 or more maps to "".
		if (stateInt < vpnStateArr.length) {
			return vpnStateArr[stateInt];
		} else {
			return "";
		}
	}

	@Override
	public boolean isVpnReConnecting() {

		// When the service is not bound, the result is false without asking for a state.
		if (this.getVpnConn().isVpnServiceConnected()) {
			final int vpnState = this.getVpnConn().getStateInt();
			Log.d(TAG, "service is connected. vpnState = " + vpnState);
			if (vpnState == net.jalnero.junos.pulse.android.vpnservice.VpnService.NCUI_STATUS_RECONNECTING) {
				return true;
			} else {
				return false;
			}

		}
		return false;
	}

	@Override
	public boolean isVpnConnected() {

		if (this.getVpnConn().isVpnServiceConnected()) {
			final int vpnState = this.getVpnConn().getStateInt();
			Log.d(TAG, "service is connected. vpnState = " + vpnState);
			// Both NCUI_STATUS_CONNECTED_NCSVC and NCUI_STATUS_CONNECTED count as connected.
			if (vpnState == net.jalnero.junos.pulse.android.vpnservice.VpnService.NCUI_STATUS_CONNECTED_NCSVC) {
				return true;
			} else if (vpnState == net.jalnero.junos.pulse.android.vpnservice.VpnService.NCUI_STATUS_CONNECTED) {
				return true;
			} else {
				return false;
			}

		}
		return false;
	}

	public boolean isVpnConnecting() {

		final int vpnState = this.getVpnConn().getStateInt();
		if (vpnState == net.jalnero.junos.pulse.android.vpnservice.VpnService.NCUI_STATUS_CONNECTING_IVE) {
			return true;
		} else {

			return false;
		}
	}

	private static String intToIp(int i) {

		return (i >> 24 & 0xFF) + "." + (i >> 16 & 0xFF) + "."
				+ (i >> 8 & 0xFF) + "." + (i & 0xFF);
	}

	@Override
	public SslVpnStats getVpnStats() {
		// One SslVpnStats object is reused and updated on each call, so callers get the same
		// instance each time.
		if (vpnStats == null) {
			vpnStats = new SslVpnStats();
		}
		if (m_session != null) {
			vpnStats.Host = new String(m_session.hostname());

			// The state text depends first on whether the service is bound and then on whether the
			// device can run the VPN; only a bound, capable service gives its own state string.
			if (!m_vpnConn.isVpnServiceConnected()) {
				vpnStats.State = getResources().getString(
						R.string.vpn_initializing);
			} else if (m_vpnConn.isVpnCapable()) {
				vpnStats.State = m_vpnConn.getState();
			} else {
				vpnStats.State = getResources().getString(
						R.string.vpnnotsupported);
			}
			vpnStats.Rx = m_vpnConn.getRx();
			vpnStats.Tx = m_vpnConn.getTx();
			vpnStats.startTime = SslVpnStats.getElapsedTime(m_vpnConn
					.getStartTime());
			vpnStats.Ipaddr = intToIp(m_vpnConn.getIp());
			vpnStats.Ipaddr6 = m_vpnConn.getIpAddr6();
			vpnStats.transportMode = m_vpnConn.getTransportMode();
		} else {
			if (!m_vpnConn.isVpnServiceConnected()) {
				vpnStats.State = getResources().getString(
						R.string.vpn_initializing);
			} else if (m_vpnConn.isVpnCapable()) {
				vpnStats.State = getResources().getString(
						R.string.vpndisconnected);
			} else {
				vpnStats.State = getResources().getString(
						R.string.vpnnotsupported);
			}
			// Without a session, the host shown comes from the default profile's URL. If the URL
			// cannot be parsed, the raw URL string is used instead.
			Profile profile = getProfile(getDefaultProfileID());
			if (profile != null) {
				try {
					URL url = new URL(profile.getUrl());
					vpnStats.Host = url.getHost();
				} catch (MalformedURLException e) {
					Log.printStackTrace(e);
					vpnStats.Host = profile.getUrl();
				}
			}
		}
		return vpnStats;
	}

	@Override
	public void startVpn() {
		Log.d(TAG, "startVpn called");
		// check if VPN is allowed
		if (!m_isVpnAllowed) {
			Log.d("VPN is not allowed on this system");
			VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.VPN_NOT_AVAILABLE);
			return;
		}

		// getConnectionHost returns "" rather than null when there is no session.
		String host = getConnectionHost();
		final Session currentSession = getSession();
		String[] cookies = currentSession != null ? currentSession
				.getCookies() : null;

		boolean isDSID = false;
		StringBuilder sb = new StringBuilder();
		// Only DSID and SMSESSION cookies are kept, each followed by "; ". For example, "DSID=a"
		// and "x=1" give "DSID=a; ", which trim turns into "DSID=a;".
		if (cookies != null) {
			for (String cookie : cookies) {
				if (cookie.trim().startsWith("DSID")) {
					sb.append(cookie);
					sb.append("; ");
					isDSID = true;
				} else if (cookie.trim().startsWith("SMSESSION")) {
					sb.append(cookie);
					sb.append("; ");
				}
			}
		}

		String DSID;
		// SMSESSION cookies are used only when a DSID cookie is present as well; otherwise the
		// whole cookie string stored for the active profile is used and pushed back into the
		// session.
		if (isDSID) {
			DSID = sb.toString().trim();
		} else {
			Prefs pref = Prefs.create(this, PROFILE_PREF_NAME);
			final String profileName = pref.getString(ACTIVE_PROFILE_NAME, "");
			final VpnProfile profile = getProfile(profileName);
			final Prefs prefs = getApplication().getCookiePrefs(profile);
			DSID = prefs.getString(COOKIES_ENTRIE_KEY, "");
			if (currentSession != null) {
				currentSession.setCookieString(DSID);
			}
			Log.d(TAG, "currentSession = " + currentSession);
		}
		// The server certificate hash comes from the session parameters first, then from the TLS
		// session by hostname, and then by resolved host IP.
		String cert_hash = getCertSHA256HashStr();
		if (TextUtils.isEmpty(cert_hash)) {
			Log.d("SHA256 hash in session params is empty");
			cert_hash = SSLUtilities.getSessionX509ThumbPrint_SHA256(host);
			if (TextUtils.isEmpty(cert_hash)) {
				cert_hash = SSLUtilities.getSessionX509ThumbPrint_SHA256(getConnectionHostIP());
			}
		}
		// A missing cookie string, a missing host or an empty certificate hash aborts the launch:
		// the session is logged out and the VPN status is set to VPN_NOT_AVAILABLE.
		if (DSID == null || host == null || TextUtils.isEmpty(cert_hash)) {
			if (currentSession != null) {
				currentSession.startLogout();
			}

			VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.VPN_NOT_AVAILABLE);

			Log.e(this.getPackageName(), "Unable to launch VPN");
			if (DSID == null) {
				Log.e(TAG, "DSID == null");
			}

			if (host == null) {
				Log.e(TAG, "host == null");
			}

			if (TextUtils.isEmpty(cert_hash)) {
				Log.e(TAG, "cert_hash is empty");
			}
		} else {
			if (mVpnDisconnectReceiver == null) {
				mVpnDisconnectReceiver = new VpnDisconnectReceiver();
			}

			// The disconnect receiver is registered on every successful launch path;
			// stopVpnDisconnectReceiver unregisters it in stopVpn and in setInSignOutState.
			registerReceiver(mVpnDisconnectReceiver, new IntentFilter(
					"net.jalnero.junos.pulse.android.vpn.SESSION_DISCONNECTED"));
			List<SDPGatewayProfile> gatewayList = null;
			List<SDPGatewayProfile> sdpKeptResumeGatewatlist = null;
			boolean isSdpProfile = false;
			boolean iftTlsClassicProfile = false;
			boolean iftTlsZTAProfile = false;

			// getActiveProfile() may return null, and then no gateway policy is read.
			final String sdpPolicyJson = getActiveProfile() != null
					? SettingsUtil.getSdpGatewayPolicies(getActiveProfile().getUrl()) : null;
			// A stored gateway policy for the active profile's URL marks this launch as SDP and
			// supplies the gateway list.
			if (!TextUtils.isEmpty(sdpPolicyJson)) {
				final SessionUtils sessionUtil = new SessionUtils();
				gatewayList = sessionUtil.generateGatewaylistDataFromXml(sdpPolicyJson);
				isSdpProfile = true;
			}

			// The classic profile uses IF-T/TLS only when both the local setting and the server's
			// DISABLE_PHC support are on.
			iftTlsZTAProfile = getIftTlsForZTAStatus();
			iftTlsClassicProfile = getIftTlsForClassic() && getServerSupportDisablePHC();

			// SDP version 3 profiles choose the protocol from the ZTA setting and all other
			// profiles from the classic setting; NCP is used whenever the chosen setting is off.
			final VpnProfile activeProfile = getActiveProfile();
			if (activeProfile != null
					&& activeProfile.isSDPProfile() && isSDPVersion3()) {
				if (iftTlsZTAProfile) {
					ACTIVE_CONNECTION_PROTOCOL = "IF-T/TLS";
				} else {
					ACTIVE_CONNECTION_PROTOCOL = "NCP";
				}
			} else {
				if (iftTlsClassicProfile) {
					ACTIVE_CONNECTION_PROTOCOL = "IF-T/TLS";
				} else {
					ACTIVE_CONNECTION_PROTOCOL = "NCP";
				}
			}

			if(isSdpProfile) {
				Log.d("SDP profile ON...get final GatewayList");
				if (gatewayList != null) {

					// Each gateway gets the SHA-256 thumbprint stored for its URI before the list
					// is filtered, so both filtered copies carry hashes.
					for(int i = 0; i < gatewayList.size(); i++) {

						SDPGatewayProfile sdpProfile = gatewayList.get(i);
						String cert_sha256_hash = SSLUtilities.getSessionX509ThumbFromPermanent_SHA256(sdpProfile.getGatewayUri());
						sdpProfile.setHash(cert_sha256_hash);
					}

					// A copy is filtered so that gatewayList stays whole for the
					// unreachable-gateway pass after the VPN starts.
					sdpKeptResumeGatewatlist = getFinalGatewayListOnResumeResult(new ArrayList<SDPGatewayProfile>(gatewayList));
					if (sdpKeptResumeGatewatlist == null) {
						// case when all resume returned true
						Log.d("No gateways Resume request was sucessfull...");
					}
				} else {
					// For SDP versions other than 3, no gateway list means the connection cannot
					// go on: SDP is marked unavailable, the session is logged out and the VPN is
					// not started.
					if (!isSDPVersion3()) {
						// case when we did not receive any gateway list and DB entry was null.
						Log.d("GatewayList is Empty...");
						Toast.makeText(getContext() , "Not able to proceed with ZTA connection, please contact the Administrator " , Toast.LENGTH_LONG).show();
						setGatewayAvailableForSdp(false);

						VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.VPN_NOT_AVAILABLE);
						// stop the current session
						if (currentSession != null) {
							Log.d("Logout...");
							currentSession.startLogout();
						}
						return;
					}
				}
			}
			Context ctx = getContext();
			final SharedPreferences preferences = ctx.getSharedPreferences(
					PREFS_NAME_LOG, Context.MODE_PRIVATE);
			final String logLevelName = preferences.getString(KEY_LOG_LEVEL,
					null);
			// Defaults to LOW. A stored name must be one of the LogLevel constants for valueOf to
			// accept it, and its ordinal is passed to the service.
			LogLevel logLevel = LogLevel.LOW;
			if (!TextUtils.isEmpty(logLevelName)) {
				logLevel = LogLevel.valueOf(logLevelName);
			}
			Log.d("Start Vpn called..."+mActiveProfileName);
			// VpnParams carries everything the VPN service needs; auto-reconnect is read from the
			// shared preference and the gateway list may be null.
			VpnParams params = new VpnParams(host, currentSession.getSessionCookies(), cert_hash,
						this.mActiveProfileName, this.isFipsEnabled(), this.isPerAppVpn(),
						isAutoReconnect(mActiveProfileName), sdpKeptResumeGatewatlist, logLevel.ordinal(),
						this.getEspMixMode(), getFQDNPrefferedOverIP(), iftTlsZTAProfile, iftTlsClassicProfile, getUserAgent());
			m_vpnConn.startVpn(params);
			
			// Runs only after startVpn has been handed to the service, so the session starts with
			// the kept gateways while the others are tracked for recovery.
			if (gatewayList != null && gatewayList.size() > 0 &&
					activeProfile != null && activeProfile.isSDPProfile()) {
				List<SDPGatewayProfile> unreachableGatewayList = getUnreachableGatewayList(new ArrayList<SDPGatewayProfile>(gatewayList));
				if(unreachableGatewayList != null && unreachableGatewayList.size() > 0){
					for(SDPGatewayProfile sdpProfile : unreachableGatewayList) {

						mUnreachableGatewayMap.put(sdpProfile.getGatewayUri(), sdpProfile);
					}
					// Recovery retries are scheduled only on API 22 and above and only for SDP
					// versions other than 3.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !isSDPVersion3()) {
						scheduleRetryGatewayTask(unreachableGatewayList);
					}
				}
			} else if (activeProfile == null) {
				Log.d("No active VPN profile found, Ignore SDP unreachable gateway collection");
				FirebaseCrashlytics.getInstance().recordException(new RuntimeException("No active VPN profile found, Ignore SDP unreachable gateway collection"));
			}

		}
	}

	public void startVpnInMonitoringMode() {
		// Needs a bound service. Otherwise the service is started first, and this method runs
		// again from the connect callback.
		if (m_vpnConn.isVpnServiceConnected()) {
			final List<SDPGatewayProfile> sdpKeptResumeGatewatlist = new ArrayList<>();
			final Context ctx = getContext();
			final SharedPreferences preferences = ctx.getSharedPreferences(
					PREFS_NAME_LOG, Context.MODE_PRIVATE);
			final String logLevelName = preferences.getString(KEY_LOG_LEVEL,
					null);
			LogLevel logLevel = LogLevel.LOW;
			if (!TextUtils.isEmpty(logLevelName)) {
				logLevel = LogLevel.valueOf(logLevelName);
			}
			boolean iftTlsZTAProfile = getIftTlsForZTAStatus();
			boolean iftTlsClassicProfile = getIftTlsForClassic() && getServerSupportDisablePHC();

			if ((getActiveProfile() != null)
					&& getActiveProfile().isSDPProfile()
					&& isSDPVersion3()) {
				if(iftTlsZTAProfile) {
					ACTIVE_CONNECTION_PROTOCOL = "IF-T/TLS";
				}
				else {
					ACTIVE_CONNECTION_PROTOCOL = "NCP";
				}
			}
			else{
				if(iftTlsClassicProfile) {
					ACTIVE_CONNECTION_PROTOCOL = "IF-T/TLS";
				}
				else {
					ACTIVE_CONNECTION_PROTOCOL = "NCP";
				}
			}
			// With no active profile name, the first SDP profile in the list supplies the name
			// passed to the service.
			if (TextUtils.isEmpty(mActiveProfileName)) {
				List<VpnProfile> profiles = getProfiles();
				for(VpnProfile profile : profiles) {
					if(profile.isSDPProfile()) {
						mActiveProfileName = profile.getName();
						break;
					}
				}
			}
			// No session is involved: the literal "DUMMY" is passed for host, cookies and hash,
			// together with an empty gateway list and FIPS, per-app, auto-reconnect, ESP and FQDN
			// all set to false.
			VpnParams params = new VpnParams("DUMMY", "DUMMY", "DUMMY",
					this.mActiveProfileName, false, false,
					false, sdpKeptResumeGatewatlist,
					logLevel.ordinal(), false, false, iftTlsZTAProfile, iftTlsClassicProfile, getUserAgent());
			Log.d("Start Vpn in monitoring mode called...");
			m_vpnConn.startVpn(params);
		}
		else {
			// Once the service connects, the method calls itself again, which takes the bound
			// branch above.
			m_vpnConn.startVpnService(new VpnServiceConnection.ServiceConnectedCallback()
			{
				@Override
				public void onConnected() {
					// VpnService.prepare returns null when the user has already granted VPN
					// permission. Monitoring starts only then, and only if a PZT policy is stored.
					Intent intent = VpnService.prepare(getApplicationContext());
					if (intent == null) {
						Log.d("Session failed to restore Starting vpn in monitoring mode.");
							String policy = PZTPolicyManager.getPolicy();
							if (!TextUtils.isEmpty(policy)) {
								startVpnInMonitoringMode();
							}
					}
				}
			});
		}
	}

	@Override
	public void stopVpn() {
		Log.d(TAG, "stopVpn called");
		// The tunnel is stopped before the service, and the gateway retry scheduler, the
		// disconnect receiver and the status notification are torn down next. The certificate
		// dialog acceptance is reset for the next connection.
		m_vpnConn.stopVpn();
		m_vpnConn.stopVpnService();

		stopRetryGatewayTask();
		stopVpnDisconnectReceiver();
		NotificationUtil.removePulseNotification(this.getApplicationContext(),
				NotificationUtil.VPN_STATUS_NOTIFICATION_ID);
		acceptedNewCertDialog = false;
	}

	@Override
	public void sessionSyncCompleted(Session session, int errorCode) {
		Log.d(TAG, "sessionSyncCompleted, errorCode = " + errorCode);

		// On success, an UpdateTimeTask is started for the active profile's database id; this
		// requires an active profile to exist.
		if (errorCode == Session.kErrorSuccess) {
			Log.d(TAG, "start updateTimeTask timer");
			mUpdateTime = new UpdateTimeTask(this, this, getApplication().getActiveProfile()
					.getDatabaseId());
			mUpdateTime.starTimerTask();
			if(mProfileState != null) {
				Log.d("mProfileState is not null : " + mProfileState);
				mProfileState.reportSessionConnected();
				Log.d("mProfileState reportSessionConnected : " + mProfileState);
			}
		} else {
			// Any sync error is handled the same way as a finished logout.
			sessionLogoutCompleted(session, errorCode);
		}
	}

	@Override
	public void sessionLogoutCompleted(Session session, int errorCode) {
		// kErrorNeedsReauth signs out with LOGOUT_KEEPVPN; every other code uses LOGOUT.
		if (errorCode == Session.kErrorNeedsReauth) {
			setInSignOutState(SessionEndReason.LOGOUT_KEEPVPN);
		} else {
			setInSignOutState(SessionEndReason.LOGOUT);
		}
	}

	@Override
	public void onInvalidCertificate() {
		Log.d(TAG, "onInvalidCertificate");
		// The flag is set before logout so that the sign-out caused by this logout may still
		// reconnect under auto-reconnect.
		mTunnelDisconnectedInvalidCertificate = true;
		if (m_session != null) {
			SSLUtilities.clearSessionCert();
			m_session.startLogout();
		}
	}

	@Override
	public boolean isFipsEnabled() {
		Session currentSession = getSession();
		boolean retVal = false;
		if (currentSession != null) {
			final boolean pcsFipsEnabled = currentSession.params()
					.getFipsEnabled();
			final boolean pcsFipsEnforce = currentSession.params()
					.getVpnFipsEnforce();
			// FIPS is on when it is forced locally, or when the server both enables and enforces
			// it; without a session it is off even if forced.
			if (isForceFips || (pcsFipsEnabled && pcsFipsEnforce)) {
				retVal = true;
			}
		}

		return retVal;
	}

	public boolean getHostCheckerVOD() {
		boolean status = getHostCheckerVODStatus();
		Log.d("Hostchecker feature flag : " + status);
		return status;
	}

	@Override
	public boolean isForceFips() {
		return isForceFips;
	}

	@Override
	public void setAutoReconnect(String profileName, boolean autoReconnect) {

		Log.d(TAG, "autoReconnect set for profileName = " + profileName
				+ ", reconnect = " + autoReconnect);

		final SharedPreferences pref = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();

		// One global key shared by all profiles; profileName is only used in the log.
		editor.putBoolean(AUTO_RECONNECT, autoReconnect);
		editor.commit();

        // Report analytics only when auto reconnect is being turned on.
		if(autoReconnect && !this.isAutoReconnect(profileName)) {
			AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
			if (analyticsTracker != null) {
				String category = "VPN";
				String category_ss = "AlwaysOn VPN";
				String label = "AlwaysOn VPN Connection";
				long value = 1;
				analyticsTracker.logSelectContent(category,category_ss, label, value);
			}
		}
	}

	@Override
	public boolean isAutoReconnect(String profileName) {
		// Reads the same global key as setAutoReconnect, so every profile name gives the same
		// answer.
		boolean autoReconnect = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE).getBoolean(AUTO_RECONNECT, false);
		Log.d(TAG, "isAutoReconnect for profileName " + profileName + " is "
				+ autoReconnect);
		return autoReconnect;
	}

	@Override
	public boolean isProfileAvailable(String profileName) {
		boolean isAvail = false;
		// Scans the whole list without stopping early; empty or null names never match.
		if (mProfiles != null && profileName != null) {
			for (VpnProfile profile : mProfiles) {
				if (profile != null) {
					final String name = profile.getName();

					if (!TextUtils.isEmpty(name) && name.equals(profileName)) {
						isAvail = true;
					}
				}
			}
		}
		return isAvail;
	}

	@Override
	public void onUpdateTime(String parsedTime) {
	}

	@Override
	public void onSessionTimedout() {
		Log.d(TAG, "onSessionTimedout");
		setInSignOutState(SessionEndReason.TIMEOUT_MSG);
	}

	@Override
	public void onSessionExpired(long profileId) {
		Log.d(TAG, "onSessionExpired");
		VpnProfile activeProfile = getActiveProfile();
		VpnProfile sessionProfile = getProfile(profileId);

		/* clearing session and cookies of an expired SDP profile */
		if(sessionProfile != null && sessionProfile.isSDPProfile()) {
			// An expired SDP profile has its session and its SDP cookie preferences cleared, with
			// isClassicProfile false so the preferences are always wiped.
			clearSession(sessionProfile);
			clearCookies(getCookiePrefs(sessionProfile) , false);
		}
		/*
		* Sign out when the expired profile is the active, non SDP profile.
		*/
		if (activeProfile != null && !activeProfile.isSDPProfile() && sessionProfile!= null &&
				activeProfile.getName().equals(sessionProfile.getName())) {
			setInSignOutState(SessionEndReason.TIMER_EXPIRED);
		}
	}

	@Override
	public void onSessionReconnectAttemptsFailed(String profileName) {
		// Acts only while signed in and when the name matches the active profile.
		if (isActiveProfileName(profileName, getActiveProfileName())) {
			// The session is captured before setInSignOutState can null m_session, so the logout
			// below still reaches it.
			final Session currentSession = getSession();
			if (currentSession != null) {
				Log.d(TAG, "Disconnecting from VPN profile: " + profileName);
				setInSignOutState(SessionEndReason.RETRY_ATTEMPTS_FAILED);
				Log.d(TAG, "stopVpn called");
				stopVpn();
				currentSession.startLogout();
			}
		}
	}

	private void syncCurrentActiveVpnUrl() {
		if (mProfiles == null) {
			return;
		}
		// Smart connection set profiles keep their current URL in memory, so after profiles are
		// reloaded the persisted active URL is copied back into the active profile.
		if (!TextUtils.isEmpty(mActiveProfileName)
				&& !TextUtils.isEmpty(mActiveVpnUrl)) {
			VpnProfile activeProfile = getProfile(mActiveProfileName);

			/* check if it is smart connection set */
			if (activeProfile != null
					&& activeProfile instanceof SmartConnectionSetVpnProfile) {
				SmartConnectionSetVpnProfile scs = (SmartConnectionSetVpnProfile) activeProfile;
				scs.setCurrentActiveUrl(mActiveVpnUrl);
			}
		}
	}


	private void updateDefaultFlagInProfiles() {
		if (mProfiles == null) {
			return;
		}
		for (VpnProfile currProfile : mProfiles) {
			// Exactly the profiles whose database id equals defaultProfileID are flagged as
			// default, and all others are unflagged.
			if (currProfile.getDatabaseId() == defaultProfileID) {
				currProfile.setDefault(true);
			} else {
				currProfile.setDefault(false);
			}
		}
	}


	@Override
	public void setVpnAllowed(boolean allowed) {
		this.m_isVpnAllowed = allowed;
	}

	@Override
	public void registerVpnProfileState(IVpnProfileState profileState) {
		mProfileState = profileState;
		Log.d("mProfileState registered to : " + mProfileState);

	}

	@Override
	public IConnectionStatus getConnectionStatusManager() {
		return this.connectionStatusManager;
	}

	@Override
	public JunosLog getJunosLog() {
		return junosLog;
	}

	@Override
	public VpnServiceConnection getVpnConn() {
		return m_vpnConn;
	}

	@Override
	public void setDozeMode(boolean enabled) {
		if (!enabled) {
			if(mProfileState != null) {
				Log.d("mProfileState is not null : " + mProfileState);
				mProfileState.reportNotInDozeMode();
				Log.d("mProfileState reportNotInDozeMode : " + mProfileState);
			}
		}

	}

	private void registerIdleModeReceiver() {

		// The Doze broadcast exists from API 23. A single receiver instance is reused when
		// registration is repeated.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			Log.d(TAG, "Registering idle mode broadcast receivers");
			final IntentFilter idleFilter = new IntentFilter(
					PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
			if (mIdleReceiver == null) {
				mIdleReceiver = new IdleModeReceiver();
			}
			this.registerReceiver(mIdleReceiver, idleFilter);
		}
	}

	private void registerReceivers() {
		registerRestrictionsReceiver();
		registerIdleModeReceiver();
	}

	private void registerRestrictionsReceiver() {
		android.util.Log
				.d("Junos Application", "registerRestrictionsReceiver");
		IntentFilter intentFilter = new IntentFilter();

		// Restriction changes are delivered to mRestrictionsReceiver, which initVpn creates just
		// before calling registerReceivers.
		intentFilter.addAction(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
		registerReceiver(mRestrictionsReceiver, intentFilter);
	}

	public void idleModeTriggered() {
		final Prefs pref = this.getCookiePrefs(this.getActiveProfile());
		final boolean isKnox = pref.getBoolean(KEY_IS_KNOX, false);
		final boolean isInIdleMode = SMUtility.isIdle(this);

		Log.d("Device idle = " + isInIdleMode);
		// On API 23 exactly, the idle state is forwarded to the service in both directions. On API
		// 24 to 26 nothing is done.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
			if (!isInIdleMode) {
				Log.d("Device came out of idle mode.");

				if (m_vpnConn != null) {
					try {
						m_vpnConn.reportNotInIdleMode();
					} catch (RemoteException e) {
						Log.e(TAG, e.getMessage());
					}
				} else {
					Log.d("m_vpnConn is null");
				}
			} else {

				if (m_vpnConn != null) {
					m_vpnConn.reportInIdleMode();
				} else {
					Log.d("m_vpnConn is null");
				}
			}
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
			// Above API 26, only the case of leaving idle with the KEY_IS_KNOX preference set is
			// handled, and only while the screen is interactive.
			if (isKnox && !isInIdleMode) {
				Log.d("Device came out of idle mode.");
				if (PulseUtil.isKnoxVpnSupported()) {
					final PowerManager powerMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
					if (powerMgr.isInteractive()) {
						Log.d("Device is in interactive mode.");
						try {
							// On this path the service is told in-idle and then not-idle back to
							// back.
							m_vpnConn.reportInIdleMode();
							m_vpnConn.reportNotInIdleMode();
						} catch (RemoteException e) {
							Log.e(TAG, e.getMessage());
						}
						return;
					}
				}
			}
		}
	}

	@Override
	public void setProfileAsNotDefault(long profileId) {
		/*
		 * check if the default profile is being deleted, if yes set the default
		 * profile
		 */
		if (mProfiles != null && mProfiles.size() > 1) {
			// With one profile or none, the default is left as it is.
			if (profileId == defaultProfileID) {
				long greatestProfileId = -1;
				for (VpnProfile currProfile : mProfiles) {
					final long currId = currProfile.getDatabaseId();
					// Picks the greatest id other than the one passed in. For example, with ids 3,
					// 7 and 9 and 9 being removed, the default becomes 7.
					if (currId > greatestProfileId && currId != profileId) {
						greatestProfileId = currId;
					}
				}
				/* set the profile with the greatest id as the default profile */
				setDefaultProfileID(greatestProfileId);
			}
		}
	}

	@Override
	public void removeProfile(long profileId) {
		VpnProfile profile = getProfile(profileId);
		if (profile != null) {
			mProfiles.remove(profile);
			if (profileId == defaultProfileID) {
				/* prefer the SDP profile, else the profile with the greatest id */
				long newDefaultId = -1;
				// The first SDP profile found wins outright; otherwise the greatest id is used.
				// For example, with [5 plain, 2 SDP] the default becomes 2, and an empty list
				// gives -1.
				for (VpnProfile currProfile : mProfiles) {
					final long currId = currProfile.getDatabaseId();
					if (currProfile.isSDPProfile()) {
						newDefaultId = currId;
						break;
					}
					if (currId > newDefaultId) {
						newDefaultId = currId;
					}
				}
				setDefaultProfileID(newDefaultId);
			}
			// Removing the active profile while a session exists also stops the VPN, logs out and
			// marks the status as signed out.
			if (profile.getName().equals(getActiveProfileName()) && getSession() != null) {
				Log.d("VPN signing out");
				Log.d(TAG, "stopVpn called");
				stopVpn();
				getSession().startLogout();
				getConnectionStatusManager().setSignOut();
			}
		}
		// Policies are refreshed even when the id was not found.
		m_vpnConn.refreshPolicies();
	}

	@Override
	public void setDeviceRebooted(boolean isDeviceRebooted) {
		// Stored in the same PREFS_NAME file as the default profile id and the auto-reconnect
		// flag.
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(DEVICE_BOOTED,
				isDeviceRebooted).commit();
	}

	@Override
	public boolean isDeviceRebooted() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(DEVICE_BOOTED, false);
	}

	public void handleDeviceRebooted(final boolean wasPztRunning) {

		// Runs on a worker thread and returns at once; the profile search and the service start
		// happen on that thread.
		Thread rebootThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("handleDeviceRebooted()");

				final long sdpProfileId = getDefaultProfileID();

				final List<VpnProfile> profiles = getProfiles();

				VpnProfile sdpProfile = null;
				for(VpnProfile profile : profiles) {

					// Only a profile that is both SDP and the current default counts.
					if(profile.isSDPProfile() && sdpProfileId == profile.getDatabaseId()) {

						sdpProfile = profile;
						break;
					}
				}
				Log.d("handleDeviceRebooted, VpnProfile Name = " + (sdpProfile != null ? sdpProfile.getName() : "No profile found"));

				/* If this is a SDP version-3, follow different handling. */
				if (sdpProfile != null && sdpProfile.isSDPProfile() && isSDPVersion3()){
					// After a reboot the VPN comes back only if PZT was running before; the status
					// is marked signed in before the service is started.
					if (wasPztRunning) {
						getConnectionStatusManager().setSignIn();
						m_vpnConn.startVpnService(new VpnServiceConnection.ServiceConnectedCallback() {
							@Override
							public void onConnected() {
								Intent vpnIntent = VpnService
										.prepare(getApplicationContext());
								if (vpnIntent == null) {
									// A session restored in initVpn gets a full startVpn, and the
									// flag is cleared so this happens once; otherwise monitoring
									// mode starts if a policy is stored.
									if (mIsSessionRestored) {
										Log.d("Session restored Starting vpn.");
										startVpn();
										mIsSessionRestored = false;
									} else {
										Log.d("Session failed to restore Starting vpn in monitoring mode.");
										String policy = PZTPolicyManager
												.getPolicy();
										if (!TextUtils.isEmpty(policy)) {
											startVpnInMonitoringMode();
										}
									}
								}
							}
						});
					} else {
						Log.d("handleDeviceRebooted, PZT was disconnected by user before reboot.");
					}
				}
			}
		});
		rebootThread.start();
	}

	@Override
	public boolean isPerAppVpn() {
		return isPerAppVpn;
	}

	@Override
	public void setPerAppVpn(boolean isPerAppVpn) {
		this.isPerAppVpn = isPerAppVpn;
	}

	@Override
	public void setForceFips(boolean isForceFips) {
		this.isForceFips = isForceFips;
	}

	@Override
	public void setThirdPartyVpn(boolean isThirdPartyVpn) {
		this.isThirdPartyVpn = isThirdPartyVpn;
	}

	@Override
	public boolean isThirdPartyVpn() {
		return isThirdPartyVpn;
	}

	@Override
	public void setCallerPkgName(String callerPkgName) {
		this.callerPkgName = callerPkgName;

	}

	@Override
	public String getCallerPkgName() {
		return callerPkgName;
	}

	@Override
	public void killRemoteProcess() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcessInfo : procInfos) {
			// Matches each process whose name contains the app's process name followed by
			// ":remote", and kills every match.
			if (appProcessInfo.processName.contains(getApplicationInfo().processName + ":remote")) {
				Log.d("Killing active process: " + getApplicationInfo().processName + ":remote");
				android.os.Process.killProcess(appProcessInfo.pid);
			}
		}
	}

	public VpnProfile getSDPProfile() {
		for (VpnProfile profile : getProfiles())
			if (profile.isSDPProfile())
				return profile;
		return null;
	}

	public VpnProfile getActiveProfile() {

		VpnProfile activeProfile = null;
		for (VpnProfile profile : getProfiles()) {
			// Names are compared exactly; a null active name matches no profile, so the result is
			// null.
			if (profile.getName().equals(mActiveProfileName)) {
				activeProfile = profile;
				return activeProfile;
			}
		}

		return null;
	}

	public VpnProfile getOnDemandProfile() {

		for (VpnProfile profile : getProfiles())
			if (profile.isOnDemandProfile())
				return profile;

		return null;
	}

	public Prefs getCookiePrefs(VpnProfile profile) {
		// SDP profiles keep cookies in SDP_COOKIE_PREFS_NAME. Any other profile, and null, use
		// COOKIE_PREFS_NAME.
		if (profile != null && profile.isSDPProfile()) {
			return Prefs.create(sContext, SDP_COOKIE_PREFS_NAME);
		}

		return Prefs.create(sContext, COOKIE_PREFS_NAME);
	}

	public Prefs getLogUploadPrefs(VpnProfile profile) {
		if (profile != null && profile.isSDPProfile()) {
			return Prefs.create(sContext, SDP_CLIENT_LOG_UPLOAD_PREFS_NAME);
		}
		return null;
	}

	public void clearSession(VpnProfile sessionProfile) {

		Log.d("clearSession");
		if (sessionProfile != null) {
			VpnProfile activeProfile = getApplication().getActiveProfile();

			// With no active profile, the current session is dropped whatever profile is passed;
			// the integer table keys 3 and 1 are removed according to whether the profile is SDP.
			if (m_session != null && activeProfile == null) {
				SettingsUtil.setVpnSessionActive(false, sessionProfile.getUrl());
				m_session.removeCallback(this);
				m_session = null;
				mSessionTable.remove(sessionProfile.isSDPProfile() ? 3 : 1);

			} else if (m_session != null
					&& sessionProfile.getDatabaseId() == activeProfile
							.getDatabaseId()) {
				// The current session is dropped only when the passed profile is the active one.
				SettingsUtil.setVpnSessionActive(false, sessionProfile.getUrl());
				m_session.removeCallback(this);
				m_session = null;
				mSessionTable.remove(sessionProfile.isSDPProfile() ? 3 : 1);
			} else if (m_session != null) {
				// For a profile other than the active one, only its session-active flag and table
				// slot are cleared, and the current session stays.
				SettingsUtil.setVpnSessionActive(false, sessionProfile.getUrl());
				mSessionTable.remove(sessionProfile.isSDPProfile() ? 3 : 1);

			}

			// The update timer follows the same rule: it stops when there is no active profile or
			// when the passed profile is the active one.
			if (mUpdateTime != null && activeProfile == null) {
				mUpdateTime.stopTimerTask();
				mUpdateTime = null;
			} else if (mUpdateTime != null
					&& sessionProfile.getDatabaseId() == activeProfile
							.getDatabaseId()) {
				mUpdateTime.stopTimerTask();
				mUpdateTime = null;
			}

			// The logout-complete broadcast is sent for every non-null profile, even when no
			// session was held.
			Intent sessionLogoutComplete = new Intent(
					"android.net.conn.SESSION_LOGOUT_COMPLETE");
			sendBroadcast(sessionLogoutComplete);
			// With the React UI, the stored active name is cleared for the active profile unless
			// auto-reconnect is on, so a later reconnect can still find it.
			if (PrefUtils.isReactUiEnabled(getApplication())) {
				if (isActiveProfileName(sessionProfile.getName(), getActiveProfileName())) {
					if (!isAutoReconnect(mActiveProfileName)) {
						final JunosApplication app = getApplication();
						app.setActiveProfileName(null);
					}
				}
			}
		}
	}

	@Override
	public boolean isActiveProfileName(String lastProfileName,
			String profileName) {
		// Always false while signed out, whatever the names.
		return getConnectionStatusManager().isSignedIn() && lastProfileName.equals(profileName);
	}

	public void enablePZTMonitoring(boolean enableMonitoring) {
		m_vpnConn.enablePZTMonitoring(enableMonitoring);
	}

	@Override
	public Session getSession() {
		return m_session;
	}

	@Override
	public String getConnectionHost() {

		if (m_session != null) {
			return m_session.hostname();
		}
		return "";
	}

	public synchronized String getConnectionHostIP()
	{
		// hostIP is a shared field, and the method is synchronized so concurrent calls do not
		// overwrite each other's result.
		hostIP = "";
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				if (m_session != null) {
					hostIP = m_session.hostIP();
				}
			}
		});
		// join blocks the caller until the worker has read hostIP(), so the method returns its
		// value synchronously; with no session it returns "".
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"hostIP is:"+hostIP);
		return (hostIP);
	}

	@Override
	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public URL getCustomConnection() {
		String startURL = "";
		if (m_session == null) {
			return null;
		}

		startURL = m_session.params().getStartURL();
		// An empty start URL gives null, and so does a URL that cannot be parsed.
		if (startURL.length() == 0) {
			return null;
		}

		URL url = null;
		try {
			url = new URL(m_session.createURLForPath(startURL));
		} catch (MalformedURLException e) {
			Log.e("MalformedURLException " + e.getMessage());
		}

		return url;
	}

	@Override
	public void setProfiles(List<VpnProfile> profiles) {
		mProfiles = profiles;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		defaultProfileID = preferences.getLong(ACTIVE_PROFILE_ID_KEY, -1);

		// A stored default id that no longer matches any profile is reset to -1 in memory.
		if (defaultProfileID != -1) {
			int pos = getDefaultProfilePosition();
			if (pos == -1) {
				defaultProfileID = -1;
			}
		}

		// Default flags and the smart-set active URL are applied to the new list right away.
		updateDefaultFlagInProfiles();
		syncCurrentActiveVpnUrl();
	}

	@Override
	public void addHistoryUrl(String linkName, String linkURL) {

		final ViewHolderInfo viewHolderInfo = new ViewHolderInfo(linkName,
				linkURL);

		/* Check if it already exists, if so remove it */
		for (ViewHolderInfo info : history) {
			// Removes an earlier entry with the same URL first, so that entry moves to the front
			// instead of appearing twice.
			if (info.getLinkURL().equals(linkURL)) {
				history.remove(info);
				break;
			}
		}

		// History is capped at 30 entries: when full, the oldest (last) entry is dropped before
		// the new one goes in at index 0.
		if (history.size() == 30) {
			history.remove(history.size() - 1);
		}

		history.add(0, viewHolderInfo);
	}

	@Override
	public void clearHistory() {
		history.removeAllElements();

	}

	@Override
	public void addHistoryUrl(ViewHolderInfo info) {
		/* Check if it already exists, if so remove it */
		for (ViewHolderInfo viewHolderInfo : history) {
			if (viewHolderInfo.getLinkURL().equals(info.getLinkURL())) {
				history.remove(viewHolderInfo);
				break;
			}
		}
		if (history.size() == 30) {
			history.remove(history.size() - 1);
		}

		history.add(0, info);
	}

	@Override
	public Vector<ViewHolderInfo> getHistory() {
		return history;
	}

	@Override
	public void setHistory(Vector<ViewHolderInfo> urls) {
		this.history = urls;
	}

	@Override
	public VpnProfile getProfile(String profileName) {

		VpnProfile profile = null;

		List<VpnProfile> pList = this.mProfiles;

		// Matches with TextUtils.equals, so a null name finds a profile whose name is null. This
		// needs mProfiles to be non-null.
		for (VpnProfile prof : pList) {
			if (TextUtils.equals(prof.getName(), profileName)) {

				profile = prof;
				break;
			}

		}

		return profile;
	}

	@Override
	public VpnProfile getProfile(long id) {
		List<VpnProfile> pList = this.mProfiles;
		// Returns the first profile with that database id, or null.
		for (VpnProfile prof : pList) {
			if (prof.getDatabaseId() == id) {

				return prof;
			}

		}
		return null;
	}

	@Override
	public String getVersionName()
	{
		String version = "";
		try
		{
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d("JunosApplication", e.getMessage());
		}

		return version;
	}

	public void deleteZTAConnName() {
		Log.d("Deleting ZTAConnName ");
		PrefUtils.deleteStringKey(getContext(), "zta_conn_name");

	}

	public void setZTAConnName(String ztaConnName) {
		Log.d("Setting ZTAConnName " + ztaConnName);
		PrefUtils.saveToStringPrefs(getContext(), "zta_conn_name", ztaConnName);
	}

	public String getZTAConnName() {
		return PrefUtils.getStringPrefs(getContext(), "zta_conn_name");
	}

	public void deleteDummyZTAProfile() {
		Log.d("Deleting ZTA DummyProfile ");
		PrefUtils.deleteStringKey(getContext(), "zta_dummy_profile_name");
	}

	public void setDummyZTAProfile(String dummyProfile) {
		Log.d("Setting ZTA DummyProfile " + dummyProfile);
		PrefUtils.saveToStringPrefs(getContext(), "zta_dummy_profile_name", dummyProfile);
	}

	public String getDummyZTAProfile() {
		return PrefUtils.getStringPrefs(getContext(), "zta_dummy_profile_name");
	}

	public boolean isDummyZTAProfile(String profileName) {
		String mDummyProfile = PrefUtils.getStringPrefs(getContext(), "zta_dummy_profile_name");
		if (mDummyProfile.equals(profileName)) {
			return true;
		} else
			return false;
	}

	@Override
	public boolean isConnectionFragmentResumed() {
		return mConnectionFragResumed;
	}

	@Override
	public void setConnectionFragmentResumed(boolean connectionFragResumed) {
		this.mConnectionFragResumed = connectionFragResumed;
	}

	@Override
	public boolean isHomeFragmentResumed() {
		return mHomeFragResumed;
	}

	@Override
	public void setHomeFragmentResumed(boolean homeFragResumed) {
		this.mHomeFragResumed = homeFragResumed;
	}

	@Override
	public void setManagers(KeyManager[] managers) {
		this.managers = managers;
	}

	@Override
	public KeyManager[] getManagers() {
		return managers;
	}

	@Override
	public void setDefaultProfileID(long profID) {
		defaultProfileID = profID;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		pref.edit().putLong(ACTIVE_PROFILE_ID_KEY, profID).commit();
		updateDefaultFlagInProfiles();
	}

	@Override
	public int getDefaultProfilePosition() {
		for (int i = 0; i < mProfiles.size(); i++) {
			VpnProfile vpnProfile = mProfiles.get(i);
			if (vpnProfile.getDatabaseId() == defaultProfileID) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public long getDefaultProfileID() {
		return defaultProfileID;
	}

	@Override
	public boolean validateUrl(String urlStr) {
		return StringUtil.isValidSmartConnectionSetUrl(urlStr);
	}

	@Override
	public boolean isSmartConnectionSetUrl(String panelUrl) {
		boolean flag = false;
		if (TextUtils.isEmpty(panelUrl) == false) {
			// Splits on a literal '|'. For example, "a|b" gives two parts and returns true, but
			// "a|" gives one part because split drops trailing empty strings, so it returns false.
			String[] panelUrlArray = panelUrl.split(Pattern.quote("|"));
			if (panelUrlArray.length > 1) {
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public String getPrimaryUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		// Returns the trimmed part before the first '|'. For example, " a.com | b.com" gives
		// "a.com"; null or empty input is returned unchanged.
		if (url.contains("|")) {

			return url.substring(0, url.indexOf("|")).trim();
		} else {
			return url.trim();
		}

	}

	@Override
	public void markReadFromDB() {
		shouldReadFromDB = false;

	}

	@Override
	public boolean shouldReadFromDB() {
		return shouldReadFromDB;
	}

	@Override
	public void refreshProfiles() {
		Log.d(String.format(Locale.ENGLISH, "pid = %d : Reading from db. Settings profiles in the application context", android.os.Process.myPid()));
		JunosDbAdapter db = new JunosDbAdapter(this);
		try {
			db.open();
			db.refreshProfileContents();

		} catch (android.database.SQLException e) {
			Log.d(getPackageName(),
					"SQL exception " + e.getMessage());

		} finally {
			db.close();
		}
	}

	@Override
	public void setActiveProfileName(String profileName) {
		Log.d("JunosApplication","Setting active profile name to " + profileName);
		mActiveProfileName = profileName;
		SharedPreferences pref = getSharedPreferences(
				PROFILE_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(ACTIVE_PROFILE_NAME, mActiveProfileName);
		editor.commit();
		setActiveVpnUrl();
	}

	@Override
	public String getActiveProfileName() {
		return mActiveProfileName;
	}

	public void setActiveVpnUrl() {
		String currentVpnUrl = null;
		final VpnProfile activeProfile = getProfile(mActiveProfileName);
		if (activeProfile != null) {
			if (activeProfile instanceof SmartConnectionSetVpnProfile) {
				SmartConnectionSetVpnProfile smartConnProfile = (SmartConnectionSetVpnProfile) activeProfile;
				currentVpnUrl = smartConnProfile.getCurrentActiveURL();
			} else {
				currentVpnUrl = activeProfile.getUrl();
			}
		}

		// Preferences are written only when the URL changed. A missing profile makes the URL null,
		// and a null URL is written when the old one was not null.
		if (TextUtils.equals(currentVpnUrl, mActiveVpnUrl)) {
			return;
		} else {
			mActiveVpnUrl = currentVpnUrl;
		}
		final Prefs prefs = getCookiePrefs(activeProfile);
		prefs.putString(ACTIVE_VPN_URL, mActiveVpnUrl);
		prefs.commit();
	}

	@Override
	public String getActiveVpnUrl() {
		return mActiveVpnUrl;
	}

	@Override
	public List<VpnProfile> getProfiles() {
		return mProfiles;
	}

	@Override
	public List<SDPGatewayProfile> getSdpGatewayData() {
		final String sdpPolicyJson = SettingsUtil.getSdpGatewayPolicies(getActiveProfile().getUrl());

		if (TextUtils.isEmpty(sdpPolicyJson) && sdpPolicyJson == "")
				return null;

		// The list comes from the session parameters; with no session, or an empty list, the
		// result is null.
		if (m_session != null) {
			List <SDPGatewayProfile> gateWayList = m_session.params().getSdpGatetwaylist();
			if (gateWayList != null && gateWayList.size() > 0) {
				gatewayListCount = gateWayList.size();
				return gateWayList;
			}
		}

		return null;
	}

	public List<String> getUnreachableSDPGatewayList() {

		// Returns a copy of the keys, so later changes to the map do not affect the returned list.
		return new ArrayList<String>(mUnreachableGatewayMap.keySet());
	}

	public synchronized void setResumeStatus(final String gatewayUri, boolean isSuccess) {

		// The stored "true" or "false" strings are the values that
		// getFinalGatewayListOnResumeResult and getUnreachableGatewayList filter on.
		if (gatewayUri != null) {
			/*  true marks a gateway whose resume succeeded; gateways with
			 *  false are used when initializing the SDP vpn session.
			 * */
			SettingsUtil.setStringValueForKey(gatewayUri, isSuccess ? "true" : "false");
			Log.d(TAG, "resumeGatwayStatus :" + "  URL ->" + gatewayUri + "  ResumeStatus ->" + isSuccess);
		}
	}

	private synchronized void addSDPGatewayInCurrentSession(String gatewayUrl)
	{
		// The entry is removed whether or not it was present; only a present gateway gets a fresh
		// hash and is added to the running session.
		SDPGatewayProfile sdpGatewayProfile = mUnreachableGatewayMap.get(gatewayUrl);
		mUnreachableGatewayMap.remove(gatewayUrl);
		if (sdpGatewayProfile != null) {
			String cert_sha256_hash = SSLUtilities
					.getSessionX509ThumbFromPermanent_SHA256(sdpGatewayProfile.getGatewayUri());
			sdpGatewayProfile.setHash(cert_sha256_hash);
			m_vpnConn.addSDPGatewayInCurrSession(sdpGatewayProfile);
		}
	}

	public void setHash(String hostName, String certSha256Hash) {
		m_vpnConn.setHash(hostName, certSha256Hash);
	}

	private void scheduleRetryGatewayTask(List<SDPGatewayProfile> unreachedGateways) {

		if(mSDPRetryHelper == null) {
			mSDPRetryHelper = new GatewayRecoveryScheduler();
		}

		// One scheduler is reused, and recovered gateways are reported through
		// mSDPRetryGatewayHandler.
		mSDPRetryHelper.startRecovery(unreachedGateways, mSDPRetryGatewayHandler);
	}

	private void stopRetryGatewayTask() {
		if(mSDPRetryHelper != null) {
			mSDPRetryHelper.cancelRecovery();
		}
	}

	private void stopVpnDisconnectReceiver() {
		try {
			// The reference is cleared after unregistering, so the next startVpn creates a new
			// receiver. An IllegalArgumentException from unregisterReceiver is logged and ignored.
			if (mVpnDisconnectReceiver != null) {
				Log.d(TAG, "unregister VPN disconnect receiver");
				unregisterReceiver(mVpnDisconnectReceiver);
				mVpnDisconnectReceiver = null;
			}
		} catch(IllegalArgumentException e) {
			Log.d(TAG, "IllegalArgumentException caught : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Created with the no-argument Handler constructor, so messages run on the Looper of the
	 * thread that constructs this object.
	 */
	private Handler mSDPRetryGatewayHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj must be the gateway URL string for SDP_GATEWAY_RECOVERED messages; any other
			// message is ignored.
			if (msg.what == SDP_GATEWAY_RECOVERED) {
				String gatewayUrl = (String) msg.obj;
				// add the recovered gateway back into the current session
				addSDPGatewayInCurrentSession(gatewayUrl);
			}
		}
	};

	public Map<String, Set<IVpnProfileState>> getSessionCbMap() {
		return mSessionCbMap;
	}

	public void removeLoginNotification() {
		NotificationUtil.cancelLoginNotification(getApplicationContext());
	}

	public void cancelVodLoginNotification() {
		NotificationManagerCompat.from(this).cancel(net.jalnero.junos.pulse.android.vpnservice.VpnService.VOD_SESSION_TIMEOUT_REAUTH_NOTIFICATION_ID);
	}

	public String getCertHashStr() {
		String certHash = null;
		if ( m_session != null) {
		    certHash =  m_session.params().getCertHashStr(); 
		}
		return certHash;
	}
	
	public String getCertSHA256HashStr() {
		String certHash = null;
		if ( m_session != null) {
		    certHash =  m_session.params().getCertSHA256HashStr(); 
		}
		return certHash;
	}

	@Override
	public synchronized void setInSignOutState(SessionEndReason reason) {
		Log.d(TAG, "setInSignOutState, reason = " + reason.ordinal() + ", name = " + reason.name());
		// Stays true unless the auto-reconnect branch below decides to reconnect, and decides at
		// the end whether the VPN service is stopped.
		boolean stopService = true;
		VpnProfile profile = getActiveProfile();
		// The profile and its SDP version 3 status are read before anything is cleared, because
		// clearSession and the active-name reset below change them.
		boolean isSdp3Active = profile != null && profile.isSDPProfile() && isSDPVersion3();
		//Extract profile url before setting it to null.
		List<String> url = new ArrayList<>();
		if (m_session != null) {
			url.add(m_session.hostname());
			url.add(getConnectionHostIP());
		}
		// The in-memory flags that describe one signed-in connection are reset for every reason.
		getConnectionStatusManager().setSignOut();
		stopVpnDisconnectReceiver();
		isRealUrlProcessed = false;
		isPerAppVpn = false;
		isForceFips = false;
		isThirdPartyVpn = false;
		isRedirectPageLoaded = false;
		this.managers = null;
		this.serverHasHostChecker = false;

		Prefs cookiePref = getCookiePrefs(profile);
		Prefs pref = Prefs.create(sContext, PROFILE_PREF_NAME);

		// For SDP version 3, only TIMER_EXPIRED, RETRY_ATTEMPTS_FAILED and TIMEOUT_MSG clear the
		// session, cookies, certificate and stored policy. LOGOUT and LOGOUT_KEEPVPN skip the
		// switch, and only the active name is blanked.
		if (isSdp3Active) {
			switch (reason) {
				case TIMER_EXPIRED:
					clearSession(profile);
					clearCookies(cookiePref, false);
					SSLUtilities.clearSessionCert();
					PZTPolicyManager.savePolicyAsJson("");
					break;
				case RETRY_ATTEMPTS_FAILED:
				case TIMEOUT_MSG:
					clearCookies(cookiePref, false);
					clearSession(profile);
					SSLUtilities.clearSessionCert();
					PZTPolicyManager.savePolicyAsJson("");
					break;
			}
			pref.putString(ACTIVE_PROFILE_NAME, "");
		} else {
			// Other profiles always clear cookies, as classic profiles, and then the session.
			clearCookies(cookiePref , true);
			clearSession(profile);
		}
		cookiePref.commit();
		pref.commit();

		realSignInUrl = null;

		// The tunnel is stopped whenever the device can run the VPN; whether the service itself
		// stops is decided later.
		if (m_vpnConn.isVpnCapable()) {
			Log.d(TAG, "stopVpn called");
			m_vpnConn.stopVpn();
		}

		VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.SIGNED_OUT);

		if (mProfileState != null) {

			Log.d("mProfileState is not null : " + mProfileState);

			if (!TextUtils.isEmpty(mActiveProfileName)) {

				Log.d("profileName name = " + mActiveProfileName);
				final VpnProfile profile1 = getProfile(mActiveProfileName);
				if (isAutoReconnect(mActiveProfileName)) {
					Log.d("autoReconnect configured for this profile");

					// With auto-reconnect on, any reason other than LOGOUT reconnects, and so does
					// a logout caused by an invalid certificate or an on-demand profile. For
					// example, TIMEOUT_MSG reconnects and keeps the service, while a user LOGOUT
					// on a plain profile stops it.
					if (reason != SessionEndReason.LOGOUT || mTunnelDisconnectedInvalidCertificate || (profile1 != null && profile1.isOnDemandProfile())) {
						stopService = false;
						// An on-demand profile that reconnects is made the default profile first.
						if (profile1 != null && profile1.isOnDemandProfile() && getDefaultProfileID() != profile1.getDatabaseId()) {
							setDefaultProfileID(profile1.getDatabaseId());
						}
						mTunnelDisconnectedInvalidCertificate = false;
						mProfileState.reconnect(mActiveProfileName);
						Log.d("setting reconnect for mProfileState : "
								+ mProfileState + "and mActiveProfileName : "
								+ mActiveProfileName);
					}
				}
			} else {
				Log.d(TAG, "profileName is empty");
			}

		}

		if (stopService && m_vpnConn.isVpnServiceConnected()) {
			m_vpnConn.stopVpnService();
			// keep the active profile name while a React Native context exists
			if (getReactNativeApplicationContext() == null) {
				// The active name is kept while a React Native context exists, while the active
				// URL is always cleared.
				mActiveProfileName = null;
			}
			mActiveVpnUrl = null;
		}

	}

    public void clearCookies(Prefs cookiePref,boolean isClassicProfile)
    {
	    // for uiless VOD session should preserved.
	    boolean isSAMLRequest = cookiePref.getBoolean(IS_SAMLPROFILE, false);
	    boolean isBrowserBasedLaunch = cookiePref.getBoolean(JunosApplication.isBrowserBasedLaunch, false);
	    boolean isReactNativeUiEnable = PrefUtils.isReactUiEnabled(getContext());
	    // The stored preferences are reset unless the launch was browser-based, the React UI is on
	    // and the profile is classic; in that case they are kept.
	    if (!isBrowserBasedLaunch || !isReactNativeUiEnable || !isClassicProfile ) {
		    cookiePref.clear();
		    cookiePref.putString(JunosApplication.COOKIES_ENTRIE_KEY, "");
		    cookiePref.putString(JunosApplication.CONNECTION_ENTRIE_KEY, "");
		    cookiePref.putString(JunosApplication.REAL_URL_ENTRIE_KEY, "");
		    cookiePref.putLong(JunosApplication.START_TIME_ENTRIE_KEY, -1);
		    cookiePref.putBoolean(JunosApplication.PER_APP_VPN_ENTRIE_KEY, false);
		    cookiePref.putBoolean(JunosApplication.FORCE_FIPS_ENTRIE_KEY, false);
		    cookiePref.putBoolean(JunosApplication.THIRD_PARTY_VPN_ENTRIE_KEY, false);
		    cookiePref.putString(JunosApplication.CALLER_PKG_NAME_ENTRIE_KEY, "");
		    cookiePref.putBoolean(JunosApplication.HOST_CHECKER_ENTRIE_KEY, false);
		    cookiePref.putBoolean(JunosApplication.UILESS_ENTRY_KEY, false);
		    cookiePref.apply();
	    }

        // For a classic SAML profile whose server has no single logout, only the SAML flag is
        // reset and the WebView cookies are kept.
        if (isClassicProfile && isSAMLRequest && !isServerSAMLSLOEnabled) {
	        //We won't clear cookie if SAML request, cookie will clear automatically while
	        //closing chrome custom tab
            Log.d(TAG, "SAML request && Serve  isServerSAMLSLOEnabled : "+isServerSAMLSLOEnabled+" isSAMLRequest: "+isSAMLRequest+"for classic profile :" + isClassicProfile);
            cookiePref.putBoolean(IS_SAMLPROFILE, false);

			Log.d(TAG, "Won't clear cookie as it's SAML request, SLO is disable @server end");
            return;
        } else {
            // do clear it as it's expired session
	        isServerSAMLSLOEnabled = false;
        }

	    // Every other case turns off the SLO flag and then removes all WebView cookies on a new
	    // thread.
	    new Thread(new Runnable() {
		    @Override
		    public void run() {
			    // The removeAllCookies callback is delivered through this thread's Looper, so the
			    // thread loops until the callback flushes the cookie store and quits the loop.
			    Looper.prepare();
			    final Looper looper = Looper.myLooper();
			    final CookieManager cm = CookieManager.getInstance();

			    cm.removeAllCookies(new android.webkit.ValueCallback<Boolean>() {
				    @Override
				    public void onReceiveValue(Boolean value) {
					    cm.flush();
					    looper.quit();
				    }
			    });
			    Looper.loop();
		    }
	    }).start();
    }

    /**
     * Expires the first SDP profile's session. When startSignIn is true and such a profile exists,
     * the sign-in screen is opened in a new task.
     */
    @Override
	public void refreshPZTCookies(boolean startSignIn) {

		Log.d(TAG, "refreshPZTCookies");
		long profileId = -1;
		List<VpnProfile> profileList = getProfiles();
		// Only the first SDP profile in the list is expired; other SDP profiles are left alone.
		for (VpnProfile profile : profileList) {
			if (profile.isSDPProfile()) {
				profileId = profile.getDatabaseId();
				onSessionExpired(profile.getDatabaseId());
				break;
			}
		}

		Log.d(TAG, "refreshPZTCookies, databaseId = " + profileId + ", startSignIn = " + startSignIn);
		// The sign-in screen opens only when an SDP profile was found. The extras carry that
		// profile's id, and the activity is started in a new task because the start comes from the
		// application context.
		if (startSignIn) {
			if (profileId != -1) {
				Context context = getApplicationContext();
				// Show sign-in UI again
				Intent intent = new Intent(context, SignInActivity.class);

				Bundle extras = new Bundle();
				extras.putBoolean("pulse_start_vpn", true);
				extras.putBoolean("pzt_vpnservice_notification", true);
				extras.putLong("profileId", profileId);
				intent.putExtras(extras);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intent);
			}
		}
	}
}
