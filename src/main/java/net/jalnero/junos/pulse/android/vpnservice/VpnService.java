/*
 * Connects an Android VPN service object (m_svc) to a tunnel engine (m_engine). Start requests
 * arrive through the binder mBinder, which stores the connection parameters, saves them to shared
 * preferences and submits a task that blocks in startNcsvc on a single-thread executor. While the
 * tunnel is up, engine callbacks such as establishVpn, setVpnIp and addVpnRoute are forwarded to
 * VpnServiceIcs, and a one-second poll copies counters and tunnel state into fields. When
 * startNcsvc returns, its code selects one of three outcomes: full cleanup, a delayed reconnect
 * with exponential backoff, or VPN-disabled handling. The static m_threadRunning flag keeps tunnel
 * runs from overlapping, and onCreate must run first because it sets m_ctx and m_svc, which nearly
 * every method uses.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.http.SSLUtilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.security.KeyChainException;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.jalnero.junos.pulse.android.AppVisibilityUtil;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.fqdn.LocalTcpServer;
import net.jalnero.junos.pulse.android.ift.CorrelateLogger;
import net.jalnero.junos.pulse.android.pztpolicy.PZTPolicyManager;
import net.jalnero.junos.pulse.android.receiver.DismissSwitchToSdpVodReceiver;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;
import net.jalnero.junos.pulse.android.session.SessionUtils;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.ClientCertificate;
import net.jalnero.junos.pulse.android.util.ClientCertificateBuffer;
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpn.AppVpn;
import net.obralix.obralix.R;

/**
 * Receives tunnel callbacks from m_engine through the engine's Tunnel interface and drives the
 * engine on behalf of the hosting service; it is not itself an Android Service, so lifecycle calls
 * such as onCreate, onBind and onDestroy must be forwarded to it.
 */
public class VpnService implements standin.VpnEngine.Tunnel
{

	/**
	 * Vendor API codes for m_VendorId; the code only ever compares m_VendorId with ICS_API, and
	 * many engine callbacks return early when it is below ICS_API.
	 */
	public final int JUNOS_PLUGIN_API = 1;
	public final int SAMSUNG_API = 2;
	public final int LENOVO_API = 3;
	public final int ICS_API = 4;
	/**
	 * Stays 0 until checkSetVpnCapable sets it; a value of 0 or less is treated as "not VPN
	 * capable" by startVpnImpl.
	 */
	int m_VendorId;
	/**
	 * Set in startVpnImpl when the host contains DUMMY_HOST; it lets connect run without sign-in
	 * and gives startReconnect its own fixed short delays.
	 */
	private boolean mIsMonitoringModeOn;
	/**
	 * Written by enablePZTMonitoring and read by isClassicSwitchAllowed when the next tunnel
	 * starts.
	 */
	private boolean mIsPZTMonitorEnabled;
	private boolean m_espMixMode;
	/**
	 * This and the following flags are copied from the start request and passed to startNcsvc as
	 * 0/1 ints or as a string.
	 */
	private boolean m_tunnelingPreffered = false;
	private boolean m_iftTlsEnableZta;
	private boolean m_iftTlsEnableClassic;
	private String  m_userAgent;

	private static final String PREFS_NAME_LOG = "prefs_log";
	private static final String KEY_LOG_LEVEL = "key_log_level";
	public static final String INTENT_FLAG_LOG_LEVEL = "flag_log_level";
	/**
	 * Log level taken from the start request, persisted by saveConnectionParams and pushed to the
	 * engine just before startNcsvc.
	 */
	private int m_loglevelVal;

	/**
	 * A non-null, non-empty list means SDP mode (see isSDPMode); it is persisted as JSON under
	 * GATEWAYDATA.
	 */
	private List<SDPGatewayProfile> m_sdpGatewayPolicies;
	private boolean m_FipsEnabled;
	/**
	 * Filled by getAppVpnProfiles; establishVpn uses the plain establish path while mAction is
	 * NONE and the per-app path otherwise.
	 */
	private List<String> mApplicationPackages;
	private AppVpn.Action mAction = AppVpn.Action.NONE;
	private boolean mAlwaysOnVpn;
	private byte[][] arrayCertificate;

	/**
	 * Only one callback is kept; unregisterCallback clears it whatever argument is passed, and
	 * every use checks it for null first.
	 */
	IVpnInterfaceCallback m_callback = null;
    /**
     * Static and volatile so the executor thread, handler callbacks and binder calls all see the
     * same value; a non-null name marks an active session for cleanUpConn, and isPztVodEnabled
     * depends on it.
     */
    private static volatile String sProfileName = null;
    private static volatile boolean sIsPerAppVpn = false;

	private BroadcastReceiver mCrashReceiver = null;
	private NetworkStateReceiver mNetworkStateReceiver = null;
	private PowerSaveModeReceiver mPowerSaveReceiver;

	/**
	 * Static addresses handed to LocalTcpServer by startLocalTcpServer; stopVpn resets both to
	 * empty strings.
	 */
	public static String mSAAssignedIp;
	public static String mSAAssignedIpv6;

	// retry attempts
	protected int m_RetryNumber = 0;
	/**
	 * Current backoff delay in ms, doubled by incrementRetryTimeout up to 60000 and reset to 2000
	 * by resetRetryCountAndTime.
	 */
	private int m_RetryTimeout = VPN_RECONNECT_DELAY_DEFAULT;
	/**
	 * new Handler() binds to the looper of the thread that constructs this object, so DNS retries
	 * are posted back to that thread.
	 */
	private Handler mDnsRetryHandler = new Handler();
	private Runnable mDnsRetryThread;
	/**
	 * Timer for the 15-second establish timeout; replaced each time an ESTABLISHING status is
	 * broadcast.
	 */
	private Timer mTimer;

	/**
	 * Static single-thread executor: the tunnel task and the DNS refresh tasks run one at a time,
	 * in submission order, across all instances.
	 */
	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
	/**
	 * Handle to the last submitted tunnel task; connect uses it to cancel a task that has not
	 * finished before submitting a new one.
	 */
	private Future<?> mStartVpnRunnableFuture;

	/**
	 * Set to 1 by connect before it submits the tunnel task and set back to 0 in the task's
	 * finally block; connect refuses to start while it is 1, and stopVpn and delayedDisconnect
	 * wait on it.
	 */
	private static volatile int m_threadRunning = 0;

	private final String TAG =
			VpnService.class.getName();
	/**
	 * Static map from URL to certificate hash, filled by setHash and putGatewayHash and read by
	 * getHash; a later put for the same URL replaces the earlier hash.
	 */
	private static HashMap<String,String> scertHash = new HashMap<String,String>();

	// The native engine (ccmcrypto, ccmssl, SslVpnEngine) can't be had: standin.VpnEngine answers
	// for the native methods below.
	private final standin.VpnEngine m_engine = new standin.VpnEngine();

	/**
	 * Action of the broadcast sent by sendStateChangeEVent, with HOST and STATE extras.
	 */
	static public final String CONNECTION_STATE_CHANGE =
			"net.obralix.obralix.CONNECTION_STATE_CHANGE";
	static public final String GATEWAY_RESUME_NAME =
			"net.obralix.obralix.SDP_GATEWAY_RESUME_NAME";

	/**
	 * Class name and action used together by sendVpnEstablishedBroadcast, which makes that
	 * broadcast explicit to this single receiver.
	 */
	static public final String SDP_VPN_ESTABLISH_RECEIVER =
			"net.obralix.modules.receiver.SdpVpnEstablishReceiver";
	static public final String SDP_VPN_ESTABLISH_RECEIVER_ACTION =
			"net.obralix.modules.receiver.SDP_VPN_ESTABLISH";

	static public final String SDP_GATEWAY_RESUME_SESSION_RETRY   =
			"net.obralix.modules.receiver.GATEWAY_SESSION_RETRY";

	/**
	 * Target of the content intent in the notification built by sendSwitchToVODBroadcast.
	 */
	static public final String SWITCH_TO_PZT_VOD_RECEIVER =
			"net.obralix.modules.receiver.SwitchToSdpVodReceiver";
	static public final String SWITCH_TO_PZT_VOD_RECEIVER_ACTION =
			"net.obralix.modules.pzt.SWITCH_TO_VOD";

	/**
	 * In debug builds, onCreate registers a receiver for this action that throws a
	 * RuntimeException.
	 */
	public static final String CRASH = "net.obralix.CRASH";
	public static final String MULTICAST_BASE_ADDRESS = "224.0.0.0";

	/**
	 * Keys below are stored in the VpnServicePrefs file by saveConnectionParams.
	 */
	private static final String PREFS_NAME = "VpnServicePrefs";
	private static final String CERT = "CERT";
	private static final String HOST = "HOST";
	private static final String DSID = "DSID";
	private static final String PROFILE_NAME = "PROFILE_NAME";
	/**
	 * startVpnImpl turns on monitoring mode when the host string contains this text.
	 */
	private static final String DUMMY_HOST = "DUMMY";
	private static final String ESPMIXMODE = "ESPMIXMODE";
	/**
	 * Starting backoff delay in ms; also the delay NetworkStateReceiver passes to startReconnect.
	 */
	private static final int VPN_RECONNECT_DELAY_DEFAULT = 2000;
	/**
	 * Attempt limits chosen by resetRetryCountAndTime: 8 for a classic profile, 5 for a smart
	 * connection set profile in either mode, and 500000 for a PZT VOD profile that is not a smart
	 * connection set.
	 */
	private static final int MAX_RETRY_NUMBER = 8;
	private static final int MAX_RETRY_NUMBER_FOR_SMART_CONNECTION_VPN = 5;
	private static final int MAX_RETRY_PZT_NUMBER = 500000;
	private static final String FIPS_ENABLED = "FIPS_ENABLED";
	private static final String FQDN_PREFFRED_OVER_IP = "FQDN_PREFFRED_OVER_IP";
	private static final String ISPERAPPVPN = "ISPERAPPVPN";

	private static final String GATEWAYDATA = "GATEWAYDATA";
	private static final String LOGLEVEL = "LOGLEVEL";
	private static final String VPN_TRANSPORT_MODE_ESP = "ESP";

	public static final String VPN_PROFILE_NAME = "vpn_profile_name";

    public static final String VPN_SESSION_DISCONNECTED =
            "net.jalnero.junos.pulse.android.vpn.SESSION_DISCONNECTED";
    public static final String VPN_SESSION_RETRY_FAILED =
            "net.obralix.modules.receiver.SESSION_RETRY_FAILED";

	/**
	 * Class name of the explicit receiver for the retry-exhausted broadcast sent by
	 * sendSessionRetryAttemptsFailedBroadcast.
	 */
	private static final String VPN_RETRY_ATTEMPTS_FAILED_RECEIVER =
			"net.obralix.modules.receiver.VpnRetryAttemptsFailedReceiver";

	/**
	 * These reason names are compared against entries of R.array.vpn_disconnect_reasons, which the
	 * engine's disconnect reason id indexes.
	 */
	public static final String VPN_DISCONNECT_RISK_SCORE_VIOLATED  =
			"NC_RISK_SCORE_VIOLATED";
	public static final String VPN_DISCONNECT_SESSION_TERMINATED   =
			"NC_SESSION_TERMINATED";
	public static final String VPN_DISCONNECT_REASON_ID = "vpn_disconnect_reason_id";
	public static final String VPN_DISCONNECT_REASON_TEXT = "vpn_disconnect_reason_text";
	public static final String VPN_RISK_VIOLATION_HTML_CONTENT = "vpn_risk_violation_html_content";

	// User action notification related constants
	public static final int VOD_SESSION_TIMEOUT_REAUTH_NOTIFICATION_ID = 2278;

	public static final String IS_FROM_SIGN_IN_ACTIVITY = "is_from_signin_activity";

	//Enable per Application Vpn
	public static final int APPVPN_ACTION_NONE = -1;
	public static final int APPVPN_ACTION_ALLOW = 0;
	public static final int APPVPN_ACTION_DISALLOW = 1;
	public static final int APPVPN_ACTION_ALLOW_BYPASS = 2;

	/**
	 * Holds JunosApplication.SDP_VPN_STATE_* values; the establish timeout task reads it to decide
	 * whether to report a timeout.
	 */
	private int	mVpnStatus;
	/**
	 * Updated through setTunnelState by the stats poll and by the connect, reconnect and stop
	 * paths, and returned by getState.
	 */
	private int mTunnelState = NCUI_STATUS_DISCONNECTED;
	private long m_tx = 0;
	private long m_rx = 0;
	private int m_ipAddr = 0;
	private String m_ipAddr6;
	private InetAddress m_iveIpAddr;
	private String m_transport_mode = null;
	private volatile String m_host = null;
	private volatile String m_cookies = null;
	private volatile String m_cert_hash = null;
	/**
	 * Set to the wall-clock time when setTunnelState sees CONNECTED without update_session, and
	 * zeroed when the tunnel task starts and after startNcsvc returns.
	 */
	private long m_StartTime = 0;

    /**
     * Source-only IntDef, so it exists only for lint checks on setTunnelState arguments.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NCUI_STATUS_CONNECTING_NCSVC, NCUI_STATUS_CONNECTED_NCSVC, NCUI_STATUS_CONNECTING_IVE,
            NCUI_STATUS_CONNECTED, NCUI_STATUS_RECONNECTING, NCUI_STATUS_DISCONNECTING_IVE,
            NCUI_STATUS_DISCONNECTING_NVSVC, NCUI_STATUS_DISCONNECTED, NCUI_STATUS_ERROR,
            NCUI_STATUS_EXIT})
    public @interface TunnelState {}
	public static final int NCUI_STATUS_CONNECTING_NCSVC = 0;
	public static final int NCUI_STATUS_CONNECTED_NCSVC = 1;
	public static final int NCUI_STATUS_CONNECTING_IVE = 2;
	public static final int NCUI_STATUS_CONNECTED = 3; // Tunnel established.
	public static final int NCUI_STATUS_RECONNECTING = 4;
	public static final int NCUI_STATUS_DISCONNECTING_IVE = 5;
	public static final int NCUI_STATUS_DISCONNECTING_NVSVC = 6;
	public static final int NCUI_STATUS_DISCONNECTED = 7;
	public static final int NCUI_STATUS_ERROR = 8; // Error state.
	public static final int NCUI_STATUS_EXIT = 9; // Exit state.

	// Return codes of startNcsvc()
	private static final int NC_RET_DISCONNECT = 0;
	
	private static final int NC_RET_RECONNECT = 1;
	
	private static final int NC_RET_VPNDISABLED = 2;
	
	private static final int NC_RET_VPNSWITCHSDPVOD = 3;
	
	/**
	 * Return code for Invalid SSO Cookies
	 */
	public static final int NC_RET_INVALID_COOKIES = 4;
	
	/**
	 * Return code for control channel failure
	 */
	public static final int NC_RET_CONTROL_CHANNEL_FAILED = 5;

	/**
	 * In the shown code only LOW is used; its ordinal, 0, is what cleanUpConn persists.
	 */
	public enum LogLevel {
		LOW,
		MEDIUM,
		HIGH
	}

	/**
	 * Both are set by onCreate; m_svc is cast to VpnServiceIcs, or to VpnServiceKnox when
	 * PulseUtil.isKnoxVpnSupported() is true, wherever platform VPN work is needed.
	 */
	private Context m_ctx;
	private Service m_svc;
	 
	/**
	 * Must be called before any other method, because getApplicationContext returns m_ctx and the
	 * receivers register on m_svc.
	 */
	public void onCreate(Context ctx, Service svc)
	{
	    m_ctx = ctx;
	    m_svc = svc;
	    initVpnLog(m_ctx.getFilesDir().getAbsolutePath());
		// Called before the vendor check on the next line so that m_VendorId is already set; on
		// API 14 and later it becomes ICS_API and the notification removal is skipped.
		checkSetVpnCapable();
		if (m_VendorId != ICS_API)
			NotificationUtil.removePulseNotification(getApplicationContext(), 574136);

		// Registers the power-save receiver; onDestroy unregisters it through stopReceiver.
		startReceiver();
		// init vars
		m_threadRunning = 0;
		if (Log.m_debug)
		{
			mCrashReceiver         = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					throw new RuntimeException();
				}
			};

			IntentFilter iFilter = new IntentFilter(CRASH);
			ctx.registerReceiver(mCrashReceiver, iFilter);
		}
		// Start VPN process in Foreground to avoid going in AppStandby Mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23 and later the hosting service is moved to the foreground, and onDestroy
			// reverses this with stopForeground(true).
			Log.d("Start VPN process in foreground on Android M and later devices to avoid going in AppStandby Mode");
			((VpnServiceIcs) m_svc).startForeground();
		}
	}

	private void restoreConnectionParams() {
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		m_cookies = settings.getString(DSID, m_cookies);
		m_host = settings.getString(HOST, m_host);
		m_cert_hash = settings.getString(CERT, m_cert_hash);
		sProfileName = settings.getString(PROFILE_NAME, sProfileName);
		m_FipsEnabled = settings.getBoolean(FIPS_ENABLED, m_FipsEnabled);
		sIsPerAppVpn = settings.getBoolean(ISPERAPPVPN, sIsPerAppVpn);

		String sdpGatewayPoliciesJsonData = settings.getString(GATEWAYDATA, null);
		if (sdpGatewayPoliciesJsonData == null) {
			m_sdpGatewayPolicies = null;
		} else {
			Gson gson = new Gson();
			Type type = new TypeToken<List<SDPGatewayProfile>>(){}.getType();
			m_sdpGatewayPolicies = gson.fromJson(sdpGatewayPoliciesJsonData, type);
		}

		//check if values are proper and start reconnect
		if (m_cookies != null && m_host != null) {
			try {
				registerNetworkReceiver();
				mBinder.startReconnect(0, true);
			} catch (RemoteException e) {
				Log.printStackTrace(e);
			}
		}
	}
	/**
	 * Writes everything in one editor and uses the synchronous commit. A null gateway list is
	 * stored with putString(null), which SharedPreferences treats as removing the key; cleanUpConn
	 * calls this with nulls to erase the saved session.
	 */
	private void saveConnectionParams(String mHost, String mCookies, String mCertHash, String mProfileName,
									  boolean m_FipsEnabled, boolean mIsPerAppVpn,
									  List<SDPGatewayProfile> sdpGatewayProfileList,
									  int loglevel, boolean espMixMode) {
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor		= settings.edit();
		prefsEditor.putString(DSID, mCookies);
		prefsEditor.putString(HOST, mHost);
		prefsEditor.putString(CERT, mCertHash);
		prefsEditor.putString(PROFILE_NAME, mProfileName);
		prefsEditor.putBoolean(FIPS_ENABLED, m_FipsEnabled);
		prefsEditor.putBoolean(ISPERAPPVPN, mIsPerAppVpn);

		if (sdpGatewayProfileList == null) {
			prefsEditor.putString(GATEWAYDATA, null);
		} else {
			Gson gson = new Gson();
			String serializedGWData = gson.toJson(sdpGatewayProfileList);
			prefsEditor.putString(GATEWAYDATA, serializedGWData);
		}

		prefsEditor.putInt(LOGLEVEL, loglevel);
		prefsEditor.putBoolean(ESPMIXMODE, espMixMode);

		prefsEditor.commit();
	}

	/**
	 * The reason id is an index into R.array.vpn_disconnect_reasons; ids outside the array are
	 * only logged. The NC_RISK_SCORE_VIOLATED entry also attaches the engine's HTML explanation.
	 */
	private void sendDisconnectReason(int reasonId) {
		String[] reasonStrings = getApplicationContext().getResources().getStringArray(R.array.vpn_disconnect_reasons);
		if (reasonId >= 0 && reasonId < reasonStrings.length) {
			Intent intent = new Intent(VPN_SESSION_DISCONNECTED);
			intent.putExtra(VPN_DISCONNECT_REASON_ID, reasonId);
			intent.putExtra(VPN_DISCONNECT_REASON_TEXT, reasonStrings[reasonId]);
			if (reasonStrings[reasonId].equals("NC_RISK_SCORE_VIOLATED")){
				String htmlMsg = getRiskScoreViolateHTMLStr();
				intent.putExtra(VPN_RISK_VIOLATION_HTML_CONTENT, htmlMsg);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().sendBroadcast(intent);

			Log.d(TAG, "sendDisconnectReason id="+reasonId+" text="+reasonStrings[reasonId]);
		}
		else {
			Log.e(TAG, "sendDisconnectReason id out of range: "+reasonId );
		}
	}

	/**
	 * Status is compared with localized action strings; notifications are handled only when
	 * m_VendorId is not ICS_API, which checkSetVpnCapable rules out on API 14 and later, so on
	 * those devices only the broadcast is sent.
	 */
	private void sendStateChangeEVent(String status)
	{
		if (m_VendorId != ICS_API) {
			if(status.equals(getApplicationContext().getString(R.string.vpn_action_connected))) {
				NotificationUtil.addPulseNotification(getApplicationContext(), 574136, (m_FipsEnabled) ? 1 : 0);
			} else if (status.equals(getApplicationContext().getString(R.string.vpn_action_disconnected))) {
				NotificationUtil.removePulseNotification(getApplicationContext(), 574136);
			} else if (status.equals(getApplicationContext().getString(R.string.vpn_action_connecting))){
				//remove old connection status notification if any.
				NotificationUtil.removePulseNotification(getApplicationContext(), 574136);
			}
		}
		Intent intent = new Intent();
		intent.setAction(CONNECTION_STATE_CHANGE);
		intent.putExtra("HOST", m_host);
		intent.putExtra("STATE", status);
		getApplicationContext().sendBroadcast(intent);

	}

    /**
	 * Update current state and broadcast the change if required.
	 *
	 * @param state
	 *            Current State
	 * @param update_session
	 *            Does current call need to broadcast the reconnecting/disconnected state
	 */
	private void setTunnelState(@TunnelState int state, boolean update_session) {
        // Nothing happens when the state is unchanged, so repeated poll results cause no repeated
        // broadcasts.
        if (mTunnelState != state) {
            Log.d("Tunnel state update, old state = " + mTunnelState + ", updated state = " + state);
            mTunnelState = state;

			// With update_session, only RECONNECTING (sent as "connecting") and DISCONNECTED are
			// broadcast; without it, only a change to CONNECTED records the start time and
			// broadcasts "connected". For example, the first poll that reads state 3 with
			// update_session false broadcasts connected, and later polls that read 3 do nothing.
			if (update_session)
			{
			    switch(mTunnelState)
				{
			    case NCUI_STATUS_RECONNECTING:
			    	sendStateChangeEVent(getApplicationContext().getString(R.string.vpn_action_connecting));
					break;

				case NCUI_STATUS_DISCONNECTED:
			    	sendStateChangeEVent(getApplicationContext().getString(R.string.vpn_action_disconnected));
					break;

				case NCUI_STATUS_CONNECTING_NCSVC:
				case NCUI_STATUS_CONNECTED_NCSVC:
				case NCUI_STATUS_CONNECTING_IVE:
                case NCUI_STATUS_CONNECTED:
				case NCUI_STATUS_DISCONNECTING_IVE:
				case NCUI_STATUS_DISCONNECTING_NVSVC:
				case NCUI_STATUS_ERROR:
				case NCUI_STATUS_EXIT:
				default:
					Log.d("Not handled tunnel state = " + state);
					break;
				}
			} else {
				if (mTunnelState == NCUI_STATUS_CONNECTED) {
					Log.d("m_tstate is NCUI_STATUS_CONNECTED");
					m_StartTime = System.currentTimeMillis();
					sendStateChangeEVent(getApplicationContext().getString(R.string.vpn_action_connected));
				}
			}
		}
	}

	private void setVpnStatus(int status) {
		Log.d("Vpn Status changed, old state = " + mVpnStatus + ", updated State = " + status);
		mVpnStatus = status;
	}

	/**
	 * Callers that need listeners informed use this; establishVpn uses setVpnStatus alone and then
	 * broadcasts itself after the platform work is done.
	 */
	private void setVpnStatusAndBroadcast(int status) {
		setVpnStatus(status);
		sendVpnEstablishedBroadcast(mVpnStatus);
	}

    /**
     * daddr is a packed IPv4 int, converted to text with VpnServiceIcs.intToIp before it is passed
     * on.
     */
    public void notifyConnectionEstablished(int sport, String host, int port, int daddr)
    {
        android.util.Log.i(TAG, "notifyConnectionEstablished: connection from Source Port: " + sport + ", Host : " + host +  " Destination Port: " + port + ", Host: " + daddr);
        AppVisibilityUtil.notifyConnectionFromSourcePort(getApplicationContext(), host, sport, VpnServiceIcs.intToIp(daddr), port);
    }

    /**
     * Synchronized because both binder callers and the Timer thread call it. An ESTABLISHING
     * status cancels any earlier timer and arms a new 15000 ms one; when it fires it sends
     * ESTABLISH_TIMEOUT only if mVpnStatus is still ESTABLISHING. That timeout status does not arm
     * another timer, so the chain stops there.
     */
    public synchronized void sendVpnEstablishedBroadcast(int status) {
        Log.d(TAG, "sendVpnEstablishedBroadcast : sending broadcast, status = " + status);
        if (status == JunosApplication.SDP_VPN_STATE_ESTABLISHING) {
            Log.d(TAG, "sendVpnEstablishedBroadcast : clearing existing timer task.");
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }

            mTimer = new Timer();
            TimerTask timeOutTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "sendVpnEstablishedBroadcast : vpn establish timer task expired.");
                    if (mVpnStatus == JunosApplication.SDP_VPN_STATE_ESTABLISHING) {
                        Log.d(TAG, "sendVpnEstablishedBroadcast : sending broadcast to notify that vpn establish is timeout.");
                        sendVpnEstablishedBroadcast(JunosApplication.SDP_VPN_STATE_ESTABLISH_TIMEOUT);
                    }
                }
            };
            Log.d(TAG, "sendVpnEstablishedBroadcast : scheduling vpn timeout task for 15 sec.");
            mTimer.schedule(timeOutTask, 15000L);
        }

        Intent intent = new Intent();
        intent.setAction(SDP_VPN_ESTABLISH_RECEIVER_ACTION);
        // setClassName makes the broadcast explicit, delivered only to the receiver class named by
        // SDP_VPN_ESTABLISH_RECEIVER.
        intent.setClassName(getApplicationContext(), SDP_VPN_ESTABLISH_RECEIVER);
        intent.putExtra("SDP_VPN_ESTABLISH_STATUS", status);
        getApplicationContext().sendBroadcast(intent);
    }

	/**
	 * Binder interface given to clients through onBind; its fields hold the stats poller, the
	 * reconnect and disconnect handlers, and the last startNcsvc result.
	 */
	private final IVpnInterface.Stub mBinder = new IVpnInterface.Stub() {

				// Shared by every startVpn variant. It broadcasts ESTABLISHING first, which also
				// starts the 15 s timeout, then stores the request, persists it, registers the
				// network receiver and calls connect. It returns 0 without connecting when
				// checkSetVpnCapable reports 0 or less.
				private int startVpnImpl(String ive, String cookies, String certHash, String profileName, boolean fipsEnabled, boolean isPerAppVpn, boolean isAlwaysOnVpn, List<SDPGatewayProfile> sdpGatewayPolicies, int logLevelVal, boolean espMixMode, boolean tunnelingPreffered, boolean iftTlsEnableZta, boolean iftTlsEnableClassic, String userAgent) {
					if (sdpGatewayPolicies != null) {
						for(SDPGatewayProfile profile : sdpGatewayPolicies) {
							profile.setGatewayUri(profile.getGatewayUri());
						}
					}

					setVpnStatusAndBroadcast(JunosApplication.SDP_VPN_STATE_ESTABLISHING);

					Log.d(TAG, "startVpn called profileName = " + profileName + " perAppVpn = " + isPerAppVpn + ", alwaysOnVpn = " + isAlwaysOnVpn);
			        // sProfileName is set before resetRetryCountAndTime runs, because the retry
			        // limit depends on the profile found by that name.
			        sProfileName = profileName;
			        sIsPerAppVpn = isPerAppVpn;
			        mIsMonitoringModeOn = false;
					if (checkSetVpnCapable() <= 0) {
						Log.d(TAG, "vpn capability is off");
						return 0;
					}

					Log.d(TAG, "vpn capability is ON");
					m_host = ive;
					m_cookies = cookies;
					m_cert_hash = certHash;
					resetRetryCountAndTime();

					m_FipsEnabled = fipsEnabled;
					mAlwaysOnVpn = isAlwaysOnVpn;
					m_sdpGatewayPolicies = sdpGatewayPolicies;
					m_loglevelVal = logLevelVal;
					m_espMixMode = espMixMode;
					m_tunnelingPreffered = tunnelingPreffered;
					m_iftTlsEnableZta = iftTlsEnableZta;
					m_iftTlsEnableClassic = iftTlsEnableClassic;
					m_userAgent = userAgent;
					// Routes left over from an earlier session are cleared before the engine adds
					// new ones.
					clearRouteList();

					// Resolve and save host IP
					if (TextUtils.isEmpty(m_host)) {
						Log.d("VPN", "startVpnImpl IVE hostname is empty");
					} else {
						try {
							// Resolves the name on the calling thread and keeps the first address
							// for getIVEHostIP; on failure the previous m_iveIpAddr stays.
							InetAddress[] ipAddresses = InetAddress.getAllByName(m_host);
							m_iveIpAddr = ipAddresses[0];
						} catch (UnknownHostException e) {
							Log.d("VPN", "startVpnImpl failed to resolve host " + m_host);
						}

						if (m_host.equals(DUMMY_HOST) || m_host.contains(DUMMY_HOST)) {
							Log.d("VPN", "startVpnImpl vpn service is running in monitoring mode.");
							mIsMonitoringModeOn = true;
						}
					}

					VpnProfile profile = JunosApplication.getApplication().getProfile(sProfileName);
					Log.d("VpnServiceICs", "isSDPProfile : " + (profile != null?profile.isSDPProfile():"None"));
			        // SDP profiles switch the foreground notification to its SDP form.
			        if (profile != null && profile.isSDPProfile()) {
					    ((VpnServiceIcs)m_svc).updateForegroundServiceNotification(true);
			        }

					saveConnectionParams(m_host, m_cookies, certHash, profileName, fipsEnabled, isPerAppVpn, m_sdpGatewayPolicies, logLevelVal, m_espMixMode);
					registerNetworkReceiver();
					getAppVpnProfiles(profileName);
					// The startVpn wrappers ignore this return value; the tunnel's result arrives
					// later through the callback and broadcasts.
					return connect(sProfileName, isPerAppVpn);
				}

				// Created when the binder object is built, so the poller runs on that thread's
				// looper.
				private Handler mStatsHandler = new Handler();
				// Polls the engine every 1000 ms once started, with a first run 500 ms after
				// startStatsUpdate. Counters are read only while VpnServiceIcs reports a VPN fd
				// greater than 0; otherwise they read 0.
				private Runnable mStatsUpdateTimeTask = new Runnable() {

					public void run() {
						m_tx = ((VpnServiceIcs)m_svc).getVpnFd() > 0 ? getNcsvcTx() : 0;
						m_rx = ((VpnServiceIcs)m_svc).getVpnFd() > 0 ? getNcsvcRx() : 0;
						m_ipAddr = getNcsvcIp();
						m_ipAddr6 = getNcsvcIp6();
						int state = getNcsvcState();
						m_transport_mode = getNcsvcTransportMode();
						// An empty transport mode from the engine is shown as ESP.
						if(TextUtils.isEmpty(m_transport_mode)) {
							m_transport_mode = VPN_TRANSPORT_MODE_ESP;
						}
						Log.d("Received m_transport_mode :" + m_transport_mode);

						// State 0 (CONNECTING_NCSVC) is ignored so it does not overwrite
						// CONNECTING_IVE or RECONNECTING, which the tunnel task set.
						if (state != NCUI_STATUS_CONNECTING_NCSVC)
							setTunnelState(state, false);

						mStatsHandler.postDelayed(this, 1000);
					}
				};

				private void startStatsUpdate() {
					mStatsHandler.postDelayed(mStatsUpdateTimeTask, 500);
				}

				private void stopStatsUpdate() {
					mStatsHandler.removeCallbacks(mStatsUpdateTimeTask);
				}


				@Override
				public void registerCallback(IVpnInterfaceCallback callback) throws RemoteException {
					m_callback = callback;

				}


				@Override
				public void unregisterCallback(IVpnInterfaceCallback callback) throws RemoteException {
					m_callback = null;

				}

				@Override
				public void startVpn(String host, String cookies, String certHash)
						throws RemoteException {
					// The short start variants fill the missing options with defaults: no profile,
					// not per-app, not always-on, no gateways, log level -1, all flags false, and
					// the current m_userAgent.
					startVpnImpl(host, cookies, certHash, null, false, false, false, null, -1, false, false, false, false, m_userAgent);
				}

				@Override
				public void startVpnEx(String host, String cookies, String certHash, String profileName, boolean fipsEnabled, boolean isPerAppVpn) throws RemoteException
				{
					startVpnImpl(host, cookies, certHash, profileName, fipsEnabled, isPerAppVpn, false, null, -1, false, false, false, false, m_userAgent);
				}

				@Override
				public void startVpnFIPS(String host, String cookies, String certHash)
						throws RemoteException {
					startVpnImpl(host, cookies, certHash, null, true, false, false, null, -1, false, false, false, false, m_userAgent);
				}

				@Override
				public void startVpnParcel(VpnParams params) throws RemoteException {
					startVpnImpl(params.mhost, params.mcookies,
							params.mcertHash, params.mprofileName,
							params.mfipsEnabled, params.misPerAppVpn, params.misAlwaysOnVpn,
							params.msdpGatewayData, params.mloglevel, params.mEspMixMode,
							params.mTuunelPreffered, params.mIftTlsEnableZta, params.mIftTlsEnableClassic, params.mUserAgent);
				}

				// Marks the state as disconnecting, clears the session through cleanUpConn and
				// stops the engine. It then waits up to 2000 ms, in 10 ms steps (at most 200
				// sleeps), for the tunnel task to clear m_threadRunning, and finally broadcasts
				// DISCONNECTED. It returns the result of stopNcsvc(0).
				@Override
				public int stopVpn() throws RemoteException {
					setTunnelState(NCUI_STATUS_DISCONNECTING_NVSVC, false);

                    cleanUpConn();
                    
					int ret = stopNcsvc(0);
					mSAAssignedIp = "";
					mSAAssignedIpv6 = "";

					// wait max 2 secs for the thread to finish.
					int maxMilliSecs = 2000;

					while((maxMilliSecs > 0) && (m_threadRunning != 0)) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.d(TAG, "stopVpn InterruptedException" );
						} finally {
							// In a finally inside the loop, so the local TCP servers are stopped
							// on every wait step; when m_threadRunning is already 0 the loop body
							// does not run and this call is not made.
							LocalTcpServer.stopServers();
						}
						maxMilliSecs -= 10;
					}
					setVpnStatusAndBroadcast(JunosApplication.SDP_VPN_STATE_DISCONNECTED);
					Log.d(TAG, "vpnservice::stopVpn called maxMilliSecs=" + maxMilliSecs
							+ " m_threadRunning=" + m_threadRunning);

					return ret;
				}

				@Override
				public int tearDownTunnel() throws RemoteException
				{
					Log.d("tearDownTunnel called");
					int vpnRetVal = stopNcsvc(1);
					return vpnRetVal;
				}

				@Override
				/**
				 * Protect sockets used by VPN client from being routed by VPN
				 */
				public void protect(int socket) throws RemoteException
				{
					if (PulseUtil.isKnoxVpnSupported())
					{
						((VpnServiceKnox)m_svc).protectSocket(socket);
					}
					else
					{
						((VpnServiceIcs)m_svc).protectSocket(socket);
					}
				}

				@Override
				public void enableAppVisibility(boolean enable) throws RemoteException
				{
					VpnService.this.enableAppVisibility(enable);
				}

				// Last code returned by startNcsvc; cleanUpConn resets it to 0.
				private int m_vpn_ret_code = 0;

				// Looks up the reason name by id in R.array.vpn_disconnect_reasons; every name
				// except NC_RISK_SCORE_VIOLATED gives true.
				public boolean shouldNotifyDisconnectAction(int reasonId) {

					String[] reasonStrings = getApplicationContext().getResources().getStringArray(R.array.vpn_disconnect_reasons);

					switch (reasonStrings[reasonId]) {
						case VPN_DISCONNECT_RISK_SCORE_VIOLATED: {
							return false;
						}
						case VPN_DISCONNECT_SESSION_TERMINATED:
						default:
							return true;
					}
				}


				// Guarded by sProfileName, so a second call finds it null and does nothing. It
				// cancels a pending reconnect, resets retries, erases the saved session and
				// unregisters the network receiver. Because connect needs host, cookies and hash,
				// clearing them also blocks later reconnect triggers.
				private synchronized void cleanUpConn() {
					if (sProfileName != null) {
						Log.d(TAG, "cleanUpConn called");

						reconnectHandler.removeCallbacks(mReconnectTask);

						m_vpn_ret_code = 0;
						sProfileName = null;
                        sIsPerAppVpn  = false;
                        
						// Reset the cookies so that if the network state changes from now on while
						// VPN is down we do not attempt to simply reconnect
						m_host = m_cookies = m_cert_hash = null;
						resetRetryCountAndTime();
						saveConnectionParams(null, null, null, null, false, false, null,
								LogLevel.LOW.ordinal(), false);
						unregisterNetworkReceiver();
					}
				}

				// Returns 0 on every path; the tunnel outcome is handled inside the submitted
				// task. It does nothing unless no tunnel task holds m_threadRunning and the
				// cookies, host and certificate hash are all set.
				private synchronized int connect(final String profileName,
						final boolean isPerAppVpn)
				{
					// Idle mode on API 23 and later is only logged and does not stop the connect.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isIdle()) {
						Log.d("Device is in idle mode.");
					}

					int ret = 0;
					Log.d(TAG, "m_threadRunning " + m_threadRunning + " m_cookies="
							+ (m_cookies != null)
							+ " m_host=" + m_host + " m_cert_hash=" + (m_cert_hash != null)
							+ " m_FipsEnabled="+m_FipsEnabled
							+ " mIsMonitoringModeOn=" + mIsMonitoringModeOn
							+ " isPerAppVpn=" + isPerAppVpn
							+ " espMixMode ="+ m_espMixMode
							+ " tunnelingPreffered = " + m_tunnelingPreffered
							+ " ift/tls enable ZTA = " + m_iftTlsEnableZta
							+ " ift/tls enable classic = " + m_iftTlsEnableClassic
							+ " user agent = " + m_userAgent);

					if (m_threadRunning == 0 && m_cookies != null && m_host!= null   && m_cert_hash!= null)
					{
						// Claimed before the task is submitted, so a reconnect or start that
						// arrives meanwhile is rejected until the task's finally block clears the
						// flag.
						m_threadRunning = 1;
						Log.d(TAG, "Entering connect");
						// A connect goes ahead only if the user is signed in, or monitoring mode
						// is on, or the profile is a PZT VOD profile; otherwise the session is
						// cleaned up and the flag released.
						if(!isSignedIn() && !mIsMonitoringModeOn && !isPztVodEnabled()) {
                            cleanUpConn();
							Log.d(TAG, "Client not signed in, exiting");
							m_threadRunning = 0;
							return ret;
						}

						// Runs on executorService and blocks in startNcsvc for the whole life of
						// the tunnel; everything after that call is the handling of the tunnel's
						// end.
						Runnable startvpntask = new Runnable() {

							@Override
							public void run() {
								try {
									m_rx = m_tx = 0;
									m_StartTime = 0;
									m_ipAddr = 0;
									final String dns_cache_dir = getApplicationContext().getFilesDir().getAbsolutePath()+"/dnscache";
									// During a reconnect the RECONNECTING state is kept, so
									// getState keeps reporting a reconnect instead of a fresh
									// connect.
									if (mTunnelState != NCUI_STATUS_RECONNECTING) {
										setTunnelState(NCUI_STATUS_CONNECTING_IVE, false);
									}
									// The proxy URL becomes an empty string when the host is on
									// the proxy exclusion list or no proxy is set.
									String proxy_url_str = PulseUtil.getProxySetting(m_host);
									if (!TextUtils.isEmpty(proxy_url_str)) {
										if(PulseUtil.isHostInProxyExclList(m_ctx, m_host)) {
											proxy_url_str = "";
										}
									}

									if (proxy_url_str == null)
										proxy_url_str = "";

									// The poller starts before the blocking call so that state and
									// counters update while the tunnel is up; it is stopped once
									// startNcsvc returns or throws.
									startStatsUpdate();
									VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.START_NCSVC_CALLED);
									String host = m_host;
									// A bracketed IPv6 literal loses its first and last
									// characters, so "[...]" reaches the engine without the
									// brackets.
									if (m_host.startsWith("[") && m_host.endsWith("]")) { // a ipv6 address passed separately with []
										int ivehost_length = m_host.length();
										host = m_host.substring(1, ivehost_length - 1);
									    Log.d(TAG, "startNcsvc host "+m_host+" -> "+host);
									}
									// Fill DNS servers before calling startNcsvc.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										List<String> dnsServers = getDnsServers(null);
										int dnsSize = dnsServers.size();
										if(dnsSize == 1) {
											setDnsServers(dnsServers.get(0), "");
										}else if (dnsSize > 1) {
											setDnsServers(dnsServers.get(0), dnsServers.get(1));
										}
									} else {
										String[] dnsServerStrings = getServersMethodSystemProperties();
										if (dnsServerStrings != null)
										{
											if (dnsServerStrings.length == 1) {
												setDnsServers(dnsServerStrings[0], "");
											} else if (dnsServerStrings.length == 2) {
												setDnsServers(dnsServerStrings[0], dnsServerStrings[1]);
											}
										}
									}

									SessionUtils sessionUtils = new SessionUtils();
									SDPGatewayProfile[] gatewayList = sessionUtils.getGatewayList(m_sdpGatewayPolicies);

									// add certificate hash here for the gateway
									if(m_iftTlsEnableZta && (gatewayList != null)) {
										for(int index = 0; index < gatewayList.length; index++) {
											SDPGatewayProfile gwProfile = gatewayList[index];
											Log.d(TAG, "startNcsvc gwProfile: " + gwProfile.getGatewayUri());
											setHash(gwProfile.getGatewayUri(), gwProfile.getHash());
										}
									}

									setCurrentLogLevel(m_loglevelVal);
									Log.d(TAG, "Before startNcsvc m_threadRunning: "+m_threadRunning+" : "+sProfileName);
									VpnProfile vpnProfile = JunosApplication.getApplication().getProfile(sProfileName);
									ClientCertificate clientCert = null;
									ClientCertificateBuffer clientCertBuf = null;

									if(vpnProfile != null) {
										clientCert = CertUtil.getCertificate(vpnProfile);
									}

									// A client certificate is used only if the profile has one;
									// for PZT VOD the SDP client CA certificates from the keystore
									// are added before key and chain are packed into the buffer.
									if (clientCert != null) {
									    if(isPztVodEnabled()) {
							        	    // Enroll New KeyStore Client Cert/Keystore specific for PZT/SDP Mode of Operation if Certificate in Use
										    clientCert.addCertArray(new KeystoreCertUtil().getSDPClientCACertsFromKeystore(JunosApplication.getApplication()));
									    }

									    clientCertBuf = clientCert.getCertificateAndPrivateKeyBuff();
									}

									// Under SDP version 3, a non-empty PZT policy is pushed to the
									// engine before the tunnel starts.
									if(JunosApplication.getApplication().isSDPVersion3() &&  (!TextUtils.isEmpty(PZTPolicyManager.getPolicy()))){
										setPolicy(PZTPolicyManager.getPolicy());
									}

									// Only when the application enables this support: for a
									// non-SDP profile on a ChromeBook, the flag and the Wi-Fi MTU
									// are kept only when the MTU is positive; otherwise they fall
									// back to false and -1. SDP profiles keep the values as read.
									boolean isChromeBook = false;
									int wifiMTU = -1;
									if (JunosApplication.getApplication().getChromeBookMtuSupport()) {
										isChromeBook = PulseUtil.isOperatedOnChromeBook();
										ConnectivityManager mConnectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
										wifiMTU = PulseUtil.getNetworkWifiMTU(mConnectivityManager);
										Log.d("isChromeBook :" + isChromeBook + "wifiMtu :" + wifiMTU);
										if(!vpnProfile.isSDPProfile() && isChromeBook){
											if(wifiMTU > 0 && wifiMTU != -1){
												Log.d("getNetworkWifiMTU isChromeBook  trueWifi is connected and MTU is : :"+ wifiMTU);
												isChromeBook = true;
											}
											else{
												Log.d(" isChromeBook set to false and set  "+ false + "Wifi MTU to - :" + -1);
												isChromeBook = false;
												wifiMTU = -1;
											}
										}
									}

									// Blocks until the tunnel ends; boolean options become 0/1
									// ints, and the DSID is taken out of the cookie string.
									m_vpn_ret_code =  startNcsvc(host, gatewayList, m_cookies, dns_cache_dir, m_cert_hash, proxy_url_str,
										   m_FipsEnabled?1:0, clientCertBuf, isPztVodEnabled() ? 1 : 0, isClassicSwitchAllowed() ? 1 : 0,
										   m_espMixMode?1:0, m_tunnelingPreffered?1:0, PulseUtil.getDsidFromCookies(m_cookies),
                                           m_iftTlsEnableZta ? 1 : 0, m_iftTlsEnableClassic ? 1 : 0, m_userAgent, isChromeBook, wifiMTU);
									VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.START_NCSVC_RETURNED);
									Log.d(TAG, "After startNcsvc  return Code :" + m_vpn_ret_code);
									// DISCONNECTED is broadcast for every return code, including
									// RECONNECT, once startNcsvc has returned.
									setVpnStatusAndBroadcast(JunosApplication.SDP_VPN_STATE_DISCONNECTED);

									int disconnectReasonId = getDisconnectReason();
									// SDP profiles always report the disconnect reason; other
									// profiles skip it when a reconnect follows.
									if (vpnProfile != null && vpnProfile.isSDPProfile()) {
										sendDisconnectReason(disconnectReasonId);
									} else if(m_vpn_ret_code != NC_RET_RECONNECT) {
										sendDisconnectReason(disconnectReasonId);
									}

									if(m_VendorId != ICS_API)
										NotificationUtil.removePulseNotification(
											getApplicationContext(),
											574136);

									stopStatsUpdate();
									// Defaults to mobile when there is no active network; only
									// Wi-Fi passes its DHCP DNS values to setDns.
									int conn_type = ConnectivityManager.TYPE_MOBILE;
									ConnectivityManager connectivityManager = (ConnectivityManager)
											getApplicationContext().getSystemService(
													Context.CONNECTIVITY_SERVICE);
									NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
									if(activeNetworkInfo != null)
										conn_type = activeNetworkInfo.getType();

									if(conn_type == ConnectivityManager.TYPE_WIFI)  {
										WifiManager wifiMgr =
												(WifiManager) getApplicationContext().getSystemService(
														getApplicationContext().WIFI_SERVICE);
										if(wifiMgr != null) {
											DhcpInfo d = wifiMgr.getDhcpInfo();
											if (null != d) {
												Log.d(TAG, Integer.toString(d.dns1));
												setDns(1, d.dns1);
												Log.d(TAG, Integer.toString(d.dns2));
												setDns(2, d.dns2);
											}
										}

									}

									Log.d(TAG, "Network type " + Integer.toString(conn_type));
									m_StartTime = 0;
									Log.d(TAG, "ncsvc return code " + m_vpn_ret_code );

									boolean isDisconnected = false;
									switch (m_vpn_ret_code) {
										case NC_RET_DISCONNECT:
										case NC_RET_CONTROL_CHANNEL_FAILED:
										case NC_RET_INVALID_COOKIES:
											isDisconnected = true;
											break;
										case NC_RET_RECONNECT:
											Log.d(TAG, "startNcsvc: NC_RET_RECONNECT   " + m_threadRunning);
											// A reconnect requires that the user is still signed
											// in and, outside Knox, that VpnService.prepare
											// returns null, which means VPN consent is still held.
											// Otherwise it falls through to the disconnect path.
											if (isSignedIn()) {
												Intent intent = null;
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (!PulseUtil.isKnoxVpnSupported())) {
													intent = android.net.VpnService.prepare(getApplicationContext());
													Log.d(TAG, "startNcsvc: prepare says VPN disconnected by user: " + (intent != null));
												}
												if (intent == null) {
													setTunnelState(NCUI_STATUS_RECONNECTING, true);
													Log.d(TAG, "startNcsvc: Going for reconnect : startReconnect");
													// m_threadRunning is still 1 here, so for a classic,
													// non-SDP session without IFT/TLS classic,
													// startReconnect first calls tearDownTunnel and
													// sleeps 2 s on this executor thread before
													// scheduling.
													startReconnect(m_RetryTimeout, false);
													break;
												}
											}
											// not signed in or VPN permission revoked: treat as disconnect
											isDisconnected = true;
											break;
										case NC_RET_VPNDISABLED:
											Log.d(TAG, "startNcsvc: m_threadRunning NC_RET_VPNDISABLED :");
											// A disabled VPN does not call cleanUpConn, so the
											// stored host and cookies remain; for PZT VOD the user
											// gets a sign-in notification.
											setTunnelState(NCUI_STATUS_DISCONNECTED, true);
											if (isPztVodEnabled())
											{
												startSingInActivityFromNotification(vpnProfile);
											}
											break;
									}

									// setTunnelState with update_session false does not broadcast
									// DISCONNECTED, so the disconnected event is sent explicitly
									// first.
									if (isDisconnected) {
										Log.d(TAG, "NC_RET_DISCONNECT received");
										sendStateChangeEVent(getApplicationContext().getString(R.string.vpn_action_disconnected));

										// Read before cleanUpConn, because cleanUpConn nulls
										// sProfileName and isPztVodEnabled would then return
										// false.
										final boolean isPztVod = isPztVodEnabled();
										setTunnelState(NCUI_STATUS_DISCONNECTED, false);

										try {
											if(m_callback != null) {
												m_callback.vpnSessionEnded(m_vpn_ret_code);
											} else {
												Log.d(TAG, "m_callback is null");
											}
										} catch (RemoteException e) {
											Log.d(TAG, "VpnDisconnect: unable to notify UI");
										}

										cleanUpConn();
							
										Log.d(TAG, "startNcsvc: m_threadRunning " + m_threadRunning);
										// For PZT VOD, a control-channel failure or a plain
										// disconnect posts the sign-in notification, unless the
										// reason is a risk-score violation.
										if (isPztVod && (m_vpn_ret_code == NC_RET_CONTROL_CHANNEL_FAILED || m_vpn_ret_code == NC_RET_DISCONNECT)) {
											if(shouldNotifyDisconnectAction(disconnectReasonId))
												startSingInActivityFromNotification(vpnProfile);
										}

									}
								} catch (Exception e) {
									// Any exception in the task is treated as a disconnect:
									// polling stops, DISCONNECTED is broadcast, the callback gets
									// NC_RET_DISCONNECT and the session is cleaned up.
									Log.d(TAG, "startvpntask exception: " + e);
									stopStatsUpdate();
									setTunnelState(NCUI_STATUS_DISCONNECTED, true);
									try {
										if(m_callback != null) {
											m_callback.vpnSessionEnded(NC_RET_DISCONNECT);
										}
									} catch (RemoteException re) {
										Log.d(TAG, "VpnDisconnect: unable to notify UI");
									}
									cleanUpConn();
								} finally {
									Log.d(TAG, "m_threadRunning finally  " + m_threadRunning);
									// Always released here, so the next connect can claim the flag
									// whether the task returned or threw.
									m_threadRunning = 0;
								}
							}
						};

						// If an earlier tunnel task has not finished, it is cancelled with
						// interruption, and the new task is submitted only if the cancel succeeded
						// or the old task has finished. On the single-thread executor the new task
						// still waits until the old one actually exits.
						if(mStartVpnRunnableFuture != null && !mStartVpnRunnableFuture.isDone()) {
							Log.i("Existing future task is available");
							Log.i("startVpnTaskDone = " + mStartVpnRunnableFuture.isDone() + ",startVpnTaskCancelled = " + mStartVpnRunnableFuture.isCancelled());
							boolean isCancelled;
							if(mStartVpnRunnableFuture.isDone() && mStartVpnRunnableFuture.isCancelled()) {
								isCancelled = false;
							}
							else {
								Log.i("cancelling the existing future task");
								isCancelled = mStartVpnRunnableFuture.cancel(true);
							}

							if(mStartVpnRunnableFuture.isDone() || isCancelled) {
								mStartVpnRunnableFuture = executorService.submit(startvpntask);
							}
							return ret;
						}
						else {
							mStartVpnRunnableFuture = executorService.submit(startvpntask);
						}
					}

					return ret;
				}

				// Shared by the reconnect and disconnect tasks; every scheduling call in the
				// binder removes both first, so only the latest request stays pending.
				private Handler reconnectHandler = new Handler();
				// Reconnects only when the active network reports connected. With no network
				// information, a non-SDP active profile is only put back into ESTABLISHING, which
				// re-arms the 15 s timeout, and no connect is made.
				private Runnable mReconnectTask = new Runnable()
				{

					@Override
					public void run() {
						Log.d(TAG, "Received reconnect timer");

						ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

						NetworkInfo info = connectivityManager.getActiveNetworkInfo();

						if(info != null) {
							Log.d(TAG, "Network " + info.getTypeName() + " connected " + info.isConnected());

							if(info.isConnected()) {
								Log.d(TAG, " m_tstate val:" + mTunnelState);

								setVpnStatusAndBroadcast(JunosApplication.SDP_VPN_STATE_ESTABLISHING);

								connect(sProfileName, sIsPerAppVpn);
							}
						} else {
							Log.d(TAG, "No network info available");
							if (!JunosApplication.getApplication().getActiveProfile().isSDPProfile())
							{
								setVpnStatusAndBroadcast(JunosApplication.SDP_VPN_STATE_ESTABLISHING);
							}
						}

					}
				};


				// Always-on reconnects never check or decrement m_RetryNumber, so they never reach
				// the retries-exhausted branch; the backoff still grows, but the caller's delay is
				// what gets posted.
				public void startReconnectAlwaysOnVpn(int delay, boolean start_reset) {
					Log.d(TAG, "reconnect for Always ON VPN");
					incrementRetryTimeout();
					Log.d(TAG, "startReconnect w delay " + delay);
					reconnectHandler.removeCallbacks(mReconnectTask);
					reconnectHandler.removeCallbacks(mDisconnectTask);
					reconnectHandler.postDelayed(mReconnectTask, delay);
				}

				@Override
				public void startReconnect(int delay, boolean start_reset) {

					if (mIsMonitoringModeOn) {
						if (m_threadRunning == 1) {
							stopNcsvc(0);
							m_threadRunning = 0;
							delay = 3000;
						} else {
							delay = 100;
						}
						reconnectHandler.removeCallbacks(mReconnectTask);
						reconnectHandler.removeCallbacks(mDisconnectTask);
						reconnectHandler.postDelayed(mReconnectTask, delay);
						return;
					}

					if((m_threadRunning == 1) &&
							(!isSDPMode()) &&
							(m_iftTlsEnableClassic == false)) {
						try {
							tearDownTunnel();
							Thread.sleep(2000);
						} catch (RemoteException e) {
							Log.printStackTrace(e);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (mAlwaysOnVpn) {
						startReconnectAlwaysOnVpn(delay, start_reset);
						return;
					}

					Log.d(TAG, "delay = " + delay + ", resetCounter = " + start_reset);
					// The reset happens after the delay argument was evaluated, so a caller
					// passing m_RetryTimeout still gets the old value for this attempt.
					if(start_reset) resetRetryCountAndTime();
					if(m_RetryNumber > 0) {
						Log.d(TAG, "Retry attempts left " + m_RetryNumber);
						m_RetryNumber--;
						incrementRetryTimeout();
						Log.d(TAG, "startReconnect w delay " + delay);

						reconnectHandler.removeCallbacks(mReconnectTask);
						reconnectHandler.removeCallbacks(mDisconnectTask);
						reconnectHandler.postDelayed(mReconnectTask, delay);
					} else {
						setTunnelState(NCUI_STATUS_DISCONNECTED, true);
						sendSessionRetryAttemptsFailedBroadcast();
						Log.d(TAG, "Reached number of reconnect retries " + m_RetryNumber);
					}
				}

				private Runnable mDisconnectTask = new Runnable()
				{

					@Override
					public void run() {
						Log.d(TAG, "Received disconnect timer");

						try {
							tearDownTunnel();
						} catch (RemoteException e) {
							Log.printStackTrace(e);
						}
					}
				};

				// These getters return values copied by the stats poll or by setStats, not fresh
				// engine reads.
				@Override
				public int getState() throws RemoteException {
					return mTunnelState;
				}

				@Override
				public long getTx() throws RemoteException {
					return m_tx;
				}

				@Override
				public long getRx() throws RemoteException {
					return m_rx;
				}

				@Override
				public long getStartTime() throws RemoteException {
					return m_StartTime;
				}

				@Override
				public int getIpAddr() throws RemoteException {
					return m_ipAddr;
				}

				@Override
				public String getIpAddr6() throws RemoteException {
					return m_ipAddr6;
				}

				@Override
				public void setHash(String url, String hash) throws RemoteException {
					Log.d(TAG, "sethash:" + url + ":" + hash);
					scertHash.put(url,  hash);
				}

				@Override
			    public String[] getGateways() throws RemoteException {
					return getGatewayList();
				}

				@Override
				public VpnGatewayStatus getGatewayStatus(String gw_url) {

					return getNcsvcGatewayStatus(gw_url);
				}

				@Override
				public List<String> getFQDNStatistics(String hostName) {
					return PZTPolicyManager.getFQDNStatistics(hostName);
				}

				@Override
				public List<String> getIPStatistics(String ipaddress) {
					return PZTPolicyManager.getIPStatistics(ipaddress);
				}

				@Override
				public VpnAdvanceGatewayStatus getAdvanceGatewayStatus(String gw_url) {
					return getNcsvcAdvanceGatewayStatus(gw_url);
				}

				@Override
				public boolean isVpnCapable() {
					return checkSetVpnCapable() > 0;
				}

				@Override
				public Intent callKnoxPrepare(String name, boolean isPerAppVpn)
						throws RemoteException {
					if (PulseUtil.isKnoxVpnSupported()) {
						return ((VpnServiceKnox)VpnService.this.m_svc).prepareToStart(name, isPerAppVpn);
					} else
						return null;
				}

				@Override
				public void delayedDisconnect(int delay) {
					Log.d(TAG, "delayedDisconnect w delay " + delay);
					reconnectHandler.removeCallbacks(mReconnectTask);
					reconnectHandler.removeCallbacks(mDisconnectTask);
					reconnectHandler.postDelayed(mDisconnectTask, delay);

					if (delay == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// wait max 2 secs for the thread to finish in disconnect scenario
						int maxMilliSecs = 2000;

						while((maxMilliSecs > 0) && (m_threadRunning != 0)) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								Log.d(TAG, "delayedDisconnect InterruptedException" );
							}
							maxMilliSecs -= 10;
						}

						Log.d(TAG, "delayedDisconnect called delay=0 maxMilliSecs=" + maxMilliSecs
								+ " m_threadRunning=" + m_threadRunning);
					}

				}

				@Override
				public void setCurrentLogLevel(int logLevel) {
					VpnService.this.setCurrentLogLevel(logLevel);
				}

				@Override
				public void refreshProfiles()
				{
					JunosApplication.getApplication().refreshProfiles();
				}

				@Override
				public void setHasPerAppVpn() {
					// Stored as the string "true" through SettingsUtil.
					SettingsUtil.setStringValueForKey("hasPerAppVpn", true+"");
				}

                @Override
                public void enablePZTMonitoring(boolean isEnabled) {
                    mIsPZTMonitorEnabled = isEnabled;
                    Log.d("enablePZTMonitoring , m_threadRunning = " + m_threadRunning + ", mIsPZTMonitorEnabled = " + mIsPZTMonitorEnabled);

                    // handle if classic vpn is running and PZT is enabled dynamically
                    if(!isPztVodEnabled()) {
                        if(m_threadRunning == 1) {
                            updateClassicSwitch(isEnabled ? 1 : 0);
                        }
                    }
                }

                @Override
                public void addSDPGatewayInCurrSession(SDPGatewayProfile gateway) {
                    Log.d("addSDPGatewayInCurrSession, gateway = " + gateway);
                    VpnProfile profile = JunosApplication.getApplication().getProfile(sProfileName);
                    if (profile == null || !profile.isSDPProfile()){
                        return;
                    }
                    Message m = mAddSDPGatewayTask.obtainMessage();
                    m.obj = gateway;
                    mAddSDPGatewayTask.sendMessageDelayed(m, 3000);
                }

				// Builds the same host, proxy and certificate inputs as the tunnel task, then
				// calls addSDPGateway on a new thread so the handler's looper is not blocked.
				public Handler mAddSDPGatewayTask = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(mTunnelState != NCUI_STATUS_CONNECTED){
								Log.d(TAG, "Tunnel is not connected, can't add SDP Gateway");
								return;
							}
						SDPGatewayProfile gateway = (SDPGatewayProfile)msg.obj;
						Log.d(TAG, "mAddSDPGatewayTask::handleMessage, gateway = " + gateway.getGatewayUri());
						Runnable addSDPGatewayTask = new Runnable() {

							public void run() {
								Log.d(TAG, "Received Add SDP Gateway request");
								String host = m_host;

								if (m_host.startsWith("[") && m_host.endsWith("]")) {
									int ivehost_length = m_host.length();
									host = m_host.substring(1, ivehost_length - 1);
									Log.d(TAG, "startNcsvc host " + m_host + " -> " + host);
								}
								final String dns_cache_dir = getApplicationContext().getFilesDir().getAbsolutePath()
										+ "/dnscache";

								String proxy_url_str = PulseUtil.getProxySetting(m_host);
								if (!TextUtils.isEmpty(proxy_url_str)) {
									if (PulseUtil.isHostInProxyExclList(m_ctx, m_host)) {
										proxy_url_str = "";
									}
								}
								// A null proxy setting becomes an empty string before it is passed
								// to addSDPGateway.
								String proxy_url = "";
								if (proxy_url_str != null || proxy_url_str != null) {
									proxy_url = proxy_url_str;
								}

								VpnProfile vpnProfile = JunosApplication.getApplication().getProfile(sProfileName);
								ClientCertificate clientCert = null;
								ClientCertificateBuffer clientCertBuf = null;
								try {
									clientCert = CertUtil.getCertificate(vpnProfile);
									if (clientCert != null) {
										if (isPztVodEnabled()) {
											// Enroll New KeyStore Client Cert/Keystore specific for PZT/SDP Mode of Operation if Certificate in Use
											clientCert.addCertArray(new KeystoreCertUtil().getSDPClientCACertsFromKeystore(JunosApplication.getApplication()));
										}

										clientCertBuf = clientCert.getCertificateAndPrivateKeyBuff();
									}
								} catch (KeyChainException | CertificateEncodingException e) {
									e.printStackTrace();
								}

								addSDPGateway(host, gateway, m_cookies, dns_cache_dir, m_cert_hash, proxy_url,
										m_FipsEnabled ? 1 : 0, clientCertBuf, isPztVodEnabled() ? 1 : 0);
							}
						};
						new Thread(addSDPGatewayTask).start();
					}
				};

				@Override
				public String getTransportMode() {
					return m_transport_mode;
				}
			};

			public IBinder onBind(Intent intent)
			{
				Log.d(TAG, "client Bound");
				return mBinder;
			}

			/**
			 * Only the power-save receiver is unregistered here; the network receiver is removed
			 * by cleanUpConn.
			 */
			public void onDestroy()
			{
				Log.d(TAG, "onDestroy()");
				stopReceiver();
				m_threadRunning = 0;
				if(Log.m_debug) {
					if(mCrashReceiver != null)
						m_ctx.unregisterReceiver(mCrashReceiver);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					((VpnServiceIcs)m_svc).stopForeground(true);
				}
			}


			public void onLowMemory()
			{
				Log.d(TAG, "onLowMemory()");

			}

			public int onStartCommand(Intent intent, int flags, int startId)
			{
				Log.d(TAG, "onStartCommand " + flags + startId + intent);
				// 0 is the value of Service.START_STICKY_COMPATIBILITY.
				return 0;
			}

			/**
			 * On API 14 and later it always answers ICS_API (4). Earlier versions set the tunnel
			 * control socket name and ask checkVpnCapable; that probe repeats on each call while
			 * the result is 0 or less.
			 */
			private int checkSetVpnCapable()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					m_VendorId = ICS_API;
				}
				else if (m_VendorId <= 0)
				{
					setTunCtlName(getApplicationContext().getString(R.string.vpntools_socket_name));
					m_VendorId =  checkVpnCapable();
					Log.d(TAG, "VPN vendor ID " + m_VendorId);
				}
				return m_VendorId;
			}

			/**
			 * Handles CONNECTIVITY_ACTION, whose "networkInfo" extra describes the network that
			 * changed. Mobile or Wi-Fi coming up restarts reconnects with a fresh retry count; a
			 * VPN-type network going down while an on-demand profile is connected stops the
			 * engine.
			 */
			class NetworkStateReceiver extends BroadcastReceiver {

				@Override
				public void onReceive(Context context, Intent intent) {

					if(checkSetVpnCapable() < 0) {
						Log.d(TAG, "vpn capability is off");
						return;
					}
					Log.d(TAG, "action: " + intent.getAction());

					NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");

					if(info != null) {
						NetworkInfo.State state = info.getState();
						int type = info.getType();
						String typeName = info.getTypeName();
						Log.d("state: " + state + ", type: " + type + ", typeName : " + typeName);
						switch(type)
						{
							case ConnectivityManager.TYPE_MOBILE:
							case ConnectivityManager.TYPE_WIFI:
								if( state.equals(NetworkInfo.State.CONNECTED)) {

									// For PZT VOD, a task on executorService waits 3 s, then
									// pushes the new network's IPv4 DNS servers to the engine; if
									// there are none yet it rebuilds mDnsRetryThread and retries
									// every 2000 ms.
									if (isPztVodEnabled()) {
										Runnable dnsRetryThread = new Runnable() {
											
											@Override
											public void run() {
												try {
													Thread.sleep(3000); // sleep for 3 seconds
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												List<String> dnsServers = getDnsServers(info);
												if(!dnsServers.isEmpty()) {
													resetDNSServer(dnsServers);
												} else {
													try {
														if(mDnsRetryThread != null) {
															mDnsRetryHandler.removeCallbacks(mDnsRetryThread);
														}
													} catch(IllegalStateException e) {
														e.printStackTrace();
													}

													initDNSThread(info);
													Log.d("DNS servers are empty restarting to dns fetch");
													mDnsRetryHandler.postDelayed(mDnsRetryThread, 2000);
												}
											}
										};
										executorService.submit(dnsRetryThread);
									}
									try {
										Log.d(TAG, "start reconnect m_tstate = " + mTunnelState);
										// start_reset is true, so each reconnected network gets
										// the full retry count and the 2000 ms delay again.
										mBinder.startReconnect(VPN_RECONNECT_DELAY_DEFAULT, true);
									} catch (RemoteException e) {
										Log.d(TAG, "Unable to start reconnect");
									}

									Log.d(TAG, typeName + " interface connected.");
								}
								break;

							case ConnectivityManager.TYPE_VPN:
								Log.d(TAG,"network info type VPN, state = " + state + ", m_tstate = " + mTunnelState);
								if( state.equals(NetworkInfo.State.DISCONNECTED)) {
									//check if this is an on-demand profile and vpn is connected.
                                    VpnProfile vpnProfile = JunosApplication.getApplication().getProfile(sProfileName);
									if(vpnProfile != null
                                            && vpnProfile.isOnDemandProfile()
                                            && (mTunnelState == NCUI_STATUS_CONNECTED)) {
										stopNcsvc(1);
									}
								}
								break;
						}
					}
				}
			}

			/**
			 * Broadcasts REVOKED, then stopVpn broadcasts DISCONNECTED, so listeners see both in
			 * that order; the callback hears vpnDisabled last. It always returns 0.
			 */
			public int stopVpnImpl() {
				try {
					Log.d("onRevoke called stopVpnImpl");
					Log.d(TAG, "stopVpn called");

					setVpnStatusAndBroadcast(JunosApplication.SDP_VPN_STATE_REVOKED);

					mBinder.stopVpn();

					if(m_callback != null) {
					m_callback.vpnDisabled();
					} else {
						Log.d(TAG, "m_callback is null");
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return 0;
			}

			/**
			 * The receiver object is created once and kept until unregisterNetworkReceiver;
			 * startVpnImpl calls this on every start.
			 */
			private void registerNetworkReceiver() {
				Log.d(TAG, "Registering Network Receiver");
				IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

				if(mNetworkStateReceiver == null)
					mNetworkStateReceiver = new NetworkStateReceiver();

				m_svc.registerReceiver(mNetworkStateReceiver, filter);
			}

			/**
			 * unregisterReceiver throws IllegalArgumentException for a receiver that is not
			 * registered; that is caught. The field is nulled so the next register builds a new
			 * receiver.
			 */
			private void unregisterNetworkReceiver() {
				if(mNetworkStateReceiver != null) {
					Log.d(TAG, "Unregistering Network Receiver");
					try {
						m_svc.unregisterReceiver(mNetworkStateReceiver);
					} catch (IllegalArgumentException e) {
						Log.d(TAG, "IllegalArgumentException caught : " + e.getMessage());
						e.printStackTrace();
					}
					mNetworkStateReceiver = null;
				}
			}

			private void sendSessionRetryAttemptsFailedBroadcast() {
				Log.d(TAG, "Sending RetryAttemptsFailedBroadcast");
				Intent intent = new Intent();
				intent.setAction(VPN_SESSION_RETRY_FAILED);
				intent.setClassName(getApplicationContext(), VPN_RETRY_ATTEMPTS_FAILED_RECEIVER);
				intent.putExtra(VPN_PROFILE_NAME, sProfileName);
				getApplicationContext().sendBroadcast(intent);
			}

		public String getDeviceUUID()
		{
			return PulseUtil.getAndroidDeviceId();
		}

		public String getCorrelateLogString()
		{
			return CorrelateLogger.getCorrelateLog();
		}

		/**
		 * Records ESTABLISHED before anything else. The per-app path is taken when
		 * getAppVpnProfiles found an action. A result other than -1 resets retries, so a later
		 * drop starts again from 2000 ms with a full count. The 15 s timer, finding the status no
		 * longer ESTABLISHING, sends no timeout.
		 */
		public int establishVpn() {
			Log.d("invoke establishVpn()");
			setVpnStatus(JunosApplication.SDP_VPN_STATE_ESTABLISHED);
			// Below ICS_API it returns 0 with the status already set to ESTABLISHED, and nothing
			// is broadcast.
			if(m_VendorId < ICS_API)
				return 0;

			int ret = -1;
			if (mAction == AppVpn.Action.NONE) {
				ret = ((VpnServiceIcs) m_svc).establishVpn();
			} else {
				Log.d("calling establishVpnAPI21 with action = " + mAction);
				ret = ((VpnServiceIcs) m_svc).establishVpnAPI21(mAction, mApplicationPackages);
			}

			if(ret != -1) {
				resetRetryCountAndTime();
			}

			startLocalTcpServer();
			sendVpnEstablishedBroadcast(mVpnStatus);
			return ret;
		}

		public void startLocalTcpServer() {
			Log.d(TAG, "startLocalTcpServer vod:" + isPztVodEnabled());
			LocalTcpServer.setIpv4Address(mSAAssignedIp, (VpnServiceIcs) m_svc);
			LocalTcpServer.setIpv6Address(mSAAssignedIpv6, (VpnServiceIcs) m_svc);
		}

		/**
		 * Depends on sProfileName, so it returns false after cleanUpConn and before any start.
		 */
		protected boolean isPztVodEnabled() {
			VpnProfile vpnProfile = getVpnProfile();
			return ((vpnProfile != null) && (vpnProfile.isSDPProfile()) && JunosApplication.getApplication().isSDPVersion3());
		}

		/**
		 * Writes the same fields the stats poll overwrites each second.
		 */
		public void setStats(long tx, long rx) {
			m_rx = rx;
			m_tx = tx;
		}

		/**
		 * In SDP mode a positive IPv6 prefix is forced to 0 before it reaches VpnServiceIcs, so a
		 * prefix of 64 becomes 0.
		 */
		public synchronized int setVpnIp(int ipaddr, int netmask, byte[] ipaddr6, int prefixLength) {
		    
		        if (isSDPMode()) {
	                if (prefixLength > 0) {
	                    Log.d(TAG, "ipv6 is unsupported in sdp mode");
	                    prefixLength = 0;
	                }
	            }
		    
		           return ((VpnServiceIcs) m_svc).setVpnIp(ipaddr, netmask, ipaddr6, prefixLength);
		}

		/**
		 * Below ICS_API these route, DNS and MTU calls return 0 without touching the service;
		 * setSearchDomain returns -1.
		 */
		public int addVpnRoute(int ipaddr, int netmask)
		{
			if(m_VendorId < ICS_API)
				return 0;
			return ((VpnServiceIcs) m_svc).addVpnRoute(ipaddr, netmask);
		}

	   public int addVpnRoute(byte[] ipaddr6, int prefixLength)
	   {
		   return ((VpnServiceIcs) m_svc).addVpnRoute(ipaddr6, prefixLength);
	   }

		public int addVpnDns(int ipaddr)
		{
			if(m_VendorId < ICS_API)
				return 0;
			return ((VpnServiceIcs) m_svc).addVpnDns(ipaddr);
		}

		public int addVpnIveDns(int ipaddr)
		{
			if(m_VendorId < ICS_API)
				return 0;
			return ((VpnServiceIcs) m_svc).addVpnIveDns(ipaddr);
		}

		public int setVpnMtu(int mtu)
		{
			if(m_VendorId < ICS_API)
				return 0;
			return ((VpnServiceIcs) m_svc).setVpnMtu(mtu);
		}

		public int setSearchDomain(String domain)
		{
			if(m_VendorId < ICS_API)
				return -1;
			return ((VpnServiceIcs) m_svc).setSearchDomain(domain);
		}

		public boolean protectSocket(int socket) {
			boolean isProtected = ((VpnServiceIcs) m_svc).protectSocket(socket);
			Log.d("protectSocket returned " + isProtected);
			return isProtected;
		}

		public void clearRouteList()
		{
			if(m_VendorId < ICS_API)
				return;
			((VpnServiceIcs) m_svc).clearRouteList();
		}

		/**
		 * Returns 1 or 0 instead of a boolean; a missing active network counts as not connected.
		 */
		public int isNetworkConnected() {
			ConnectivityManager cm = (ConnectivityManager)
					JunosApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getActiveNetworkInfo();
			boolean isNetworkAvailable =
					ni != null && ni.isConnected();

			Log.d("isNetworkConnected :" + isNetworkAvailable);
			return isNetworkAvailable ? 1 : 0;
		}

		/**
		 * Get host IP from either IPv4 or IPv6
		 */
		public InetAddress getIVEHostIP() {
			// The first address found by the last successful lookup in startVpnImpl; null until
			// one succeeds.
			return m_iveIpAddr;
		}

	   /**
	    * Is actionable insights enabled or disabled. 1 - Enabled, 0 - Disabled.
	    */
	   public int isActionableInsightsEnable() {
			return (JunosApplication.getApplication().isActionableInsightsEnable() ? 1 : 0);
	   }

	/**
	 * The IPv4 address arrives as a packed int and the IPv6 one as raw bytes; both are passed
	 * unchanged to LocalTcpServer.
	 */
	public void isDestinationReachable(int socket, int ipaddr, int port) {
		android.util.Log.i(TAG, "isDestinationReachable is called from native: " + VpnServiceIcs.intToIp(ipaddr) + " , Port " + port);
		LocalTcpServer.checkDestinationReachable(socket, ipaddr, port);
	}

	public void isDestinationReachable(int socket, byte[] ipaddr_v6, int port) {
		android.util.Log.i(TAG, "isDestinationReachable is called from native: " + new String(ipaddr_v6) + " , Port " + port);
		LocalTcpServer.checkDestinationReachableIPv6(socket, ipaddr_v6, port);
	}

	/**
	 * Returns false and leaves the engine unchanged when the policy is null or empty.
	 */
	public boolean setPolicyinNative() {
		String policy = PZTPolicyManager.getPolicy();
		if(policy == null ||  policy.length() ==0) {
			return false;
		}

		setPolicy(PZTPolicyManager.getPolicy());


		return true;
	}

	/**
	 * Applies the manual proxy received from the native layer, or logs the PAC file contents.
	 * Only supported on Android 10 and above.
	 */
	public void setProxyPacConfig(String pac, int port, boolean isPacFileEnabled, String manualProxyUrl){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// When isPacFileEnabled is true, the manual URL is applied and the pac text is
			// ignored; when it is false, nothing is applied.
			if (isPacFileEnabled) {
				Log.d("Manual Proxy: internal proxy with no external proxy and split tunneling disabled.");
				if (!manualProxyUrl.isEmpty()) {
					Log.d("Manual Server Proxy Url: " + manualProxyUrl);
					((VpnServiceIcs)m_svc).applyManualProxy(manualProxyUrl);
				} else {
					Log.d("No manual server proxy Url received: " + manualProxyUrl);
				}
			} else {
				Log.d("Proxy PAC File with len: " + port + " , contents: " + pac);
			}
		} else {
			Log.d("Setting HTTP Proxy only available for Android 10 and above.");
		}
	}

	 /**
	  * Always reports ICS_API, so the pre-ICS probe in checkSetVpnCapable succeeds on its first
	  * call.
	  */
	 public int checkVpnCapable() { return ICS_API; }
	 /**
	  * Only the host, gateway list, cookies and DSID reach m_engine; the other arguments are
	  * accepted for the call signature.
	  */
	 public int startNcsvc(String umeshost, SDPGatewayProfile []resumeGWs, String cookies, String dnsServers, String certHash, String extraHeader, int fipsEnabled, ClientCertificateBuffer clientCert, int enableSdpVod, int enableUsbVod, int enableEspMixMode, int tunPref, String dsid, int iftTlsEnableZta, int iftTlsEnableClassic, String userAgent, boolean isChromeBook, int wifiMTU) { return m_engine.startNcsvc(this, umeshost, resumeGWs, cookies, dsid); }
	 public int addSDPGateway(String host, SDPGatewayProfile resumeGw, String cookies, String dnsCacheDir, String certHash, String extraHeader, int fipsEnabled, ClientCertificateBuffer clientCert, int enableSdpVod) { return m_engine.addSDPGateway(host); }
	 public int getNcsvcState() { return m_engine.getNcsvcState(); }
	 /**
	  * These return fixed values without m_engine: the transport mode is "SSL", so the poll's ESP
	  * default never applies, and tx, rx and the IPv6 address read as 0 or empty.
	  */
	 public int getNcsvcTransport() { return 0; }
	 public String getNcsvcTransportMode() { return "SSL"; }
	 public long getNcsvcTx() { return 0; }
	 public long getNcsvcRx() { return 0; }
	 public int getNcsvcIp() { return m_engine.getNcsvcIp(); }
	 public String getNcsvcIp6() { return ""; }
	 public VpnGatewayStatus getNcsvcGatewayStatus(String gw_url) { return null; }
	 public VpnAdvanceGatewayStatus getNcsvcAdvanceGatewayStatus(String gw_url) { return null; }
	 public int stopNcsvc(int upstate) { return m_engine.stopNcsvc(upstate); }
	 public int setDns(int index, int dnsAddr) { return 0; }
	 public int setDnsServers(String dns1, String dns2) { return m_engine.setDnsServers(dns1, dns2); }
	 public int setTunCtlName(String name) { return 0; }
	 public int getDisconnectReason() { return m_engine.getDisconnectReason(); }
	 public String getRiskScoreViolateHTMLStr() { return m_engine.getRiskScoreViolateHTMLStr(); }
	 public String[] getGatewayList() { return m_engine.getGatewayList(); }
	 public int initVpnLog(String path) { return 0; }
	 public void setCurrentLogLevel(int loglevel) { m_engine.setCurrentLogLevel(loglevel); }
	 public int setPolicy(String policy) { return m_engine.setPolicy(policy); }
	 public void updateClassicSwitch(int switchStatus) { }
	 public void enableAppVisibility(boolean isEnabled) { }

	 /**
	  * Shares scertHash with setHash, so either call replaces the hash stored for the same URL.
	  */
	 public void putGatewayHash(String gwUrl, String profile) {
		 Log.d("putGatewayHash for host = " + gwUrl);
		 scertHash.put(gwUrl, profile);
	 }

	 public String getHash(String url) {
		 return scertHash.get(url);
	 }

	 /**
	  * Parses the bytes with CertificateFactory "X.509", which accepts DER or PEM, and checks the
	  * one-element chain with SSLUtilities.isTrustedCert using the "GENERIC" auth type. It returns
	  * 1 if trusted and 0 otherwise, including when parsing fails.
	  */
	 public int isX509CertTrusted(byte[] cert) throws NoSuchAlgorithmException {
		 Log.d("isX509CertTrusted, cert==null" + (cert == null));
		 boolean isLocallyTrusted = false;
		 try(InputStream in = new ByteArrayInputStream(cert)) {
			 X509Certificate certificate = (X509Certificate) CertificateFactory
					 .getInstance("X.509")
					 .generateCertificate(in);
			 Log.d("subject = " + certificate.getSubjectDN() + ", issuer = " + certificate.getIssuerDN());
			 X509Certificate[] chain = {certificate};
			 isLocallyTrusted = SSLUtilities.isTrustedCert(chain, "GENERIC");
			 Log.d("isX509CertTrusted, trusted = " + isLocallyTrusted);
		 } catch (IOException e) {
			 e.printStackTrace();
		 } catch (CertificateException e) {
			 e.printStackTrace();
		 }
		 return isLocallyTrusted ? 1 : 0;
	 }

	/**
	 * When power saving ends, it calls startReconnect with start_reset true. For example, with
	 * m_RetryTimeout at 16000, the attempt is still posted after 16000 ms, because the reset
	 * inside startReconnect happens after the argument was read.
	 */
	class PowerSaveModeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("PowerSaveModeReceiver, onReceive");
			if(intent != null) {
				Log.d("Intent action = " + intent.getAction());
				Log.d("Power save mode = " + isPowerSaveMode());
				if(!isPowerSaveMode()) {
					Log.d("Device is out of power save mode now, start reconnect");
					try {
						mBinder.startReconnect(m_RetryTimeout, true);
					} catch (RemoteException e) {
						Log.d(TAG, "Unable to start reconnect");
					}
				}
			}
		}

	}

	/**
	 * Always false below API 23, where device idle mode does not exist.
	 */
	private boolean isIdle() {
		boolean isIdle = false;
		PowerManager powerManager = (PowerManager) m_ctx.getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isIdle = powerManager.isDeviceIdleMode();
		}
		return isIdle;
	}

	private boolean isPowerSaveMode() {
		PowerManager powerManager = (PowerManager) m_ctx.getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return powerManager.isPowerSaveMode();
		} else {
			return false;
		}
	}

	/**
	 * The power-save receiver is registered only on API 21 and later, matching isPowerSaveMode's
	 * version check.
	 */
	private void startReceiver() {
		Log.d(TAG, "Registering broadcast receivers");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			IntentFilter filter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
			if (mPowerSaveReceiver == null) {
				mPowerSaveReceiver = new PowerSaveModeReceiver();
			}
			m_svc.registerReceiver(mPowerSaveReceiver, filter);
		}
	}

	private void stopPowerSaveReceiver() {
		if (mPowerSaveReceiver != null) {
			Log.d(TAG, "unregister Power save receiver");
			try{
				m_svc.unregisterReceiver(mPowerSaveReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "IllegalArgumentException caught : " + e.getMessage());
				e.printStackTrace();
			}
		}
	}


	private void stopReceiver() {
		stopPowerSaveReceiver();
	}

	/**
	 * Used only below API 26. It reads net.dns1 to net.dns4 through reflection on
	 * android.os.SystemProperties, keeps values shaped like a dotted four-part number or a
	 * lowercase hex, colon-separated address, drops duplicates and keeps their order. It returns
	 * null when none match or reflection fails.
	 */
	private String[] getServersMethodSystemProperties() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			List<String> servers = new ArrayList<String>();
			try {
				Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
				Method method = systemPropertiesClass.getMethod("get", new Class[] { String.class });
				final String[] netdns = { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };
				for (int i = 0; i < netdns.length; i++) {
					Object[] args = new Object[1];
					args[0] = netdns[i];
					String dnsServer = (String) method.invoke(null, args);
					if (dnsServer != null && (dnsServer.matches("^\\d+(\\.\\d+){3}$") || dnsServer.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))) {
						if(servers.contains(dnsServer) == false) {
							servers.add(dnsServer);
						}
					}
				}
				if(servers.size() > 0) {
					return servers.toArray(new String[0]);
				}
			} catch (Exception e) {
				Log.d(TAG, "Exception detecting DNS servers using SystemProperties method", e);
			}
		}
		return null;
	}

	/**
	 * Never returns null and keeps only IPv4 servers. With info, it takes the DNS list of the
	 * first network whose type matches info's type and stops there even if that list is empty.
	 * Without info, it uses the active network, or returns an empty list when there is none.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public synchronized List<String> getDnsServers(NetworkInfo info) {

		Context context = m_ctx;
		List<InetAddress> mDnsServerAddrs = new ArrayList<InetAddress>();
		final List<String> dnsServerAddrs = new ArrayList<String>();
		ConnectivityManager mConnectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (info != null) {
			Network[] networks = mConnectivityManager.getAllNetworks();
			for (Network network : networks) {
				NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
				if (networkInfo == null) {
					continue;
				}
				if(networkInfo.getType() == info.getType()) {
					for(InetAddress dns : mConnectivityManager.getLinkProperties(network).getDnsServers()) {
						if(dns instanceof Inet4Address) {
							Log.d("dns", "DNS server: " + dns.getHostAddress());
							dnsServerAddrs.add(dns.getHostAddress());
						}
					}
					return dnsServerAddrs;
				}
			}
			return dnsServerAddrs;
		}
		Network activeNetwork = mConnectivityManager==null?null:mConnectivityManager.getActiveNetwork();

		if (activeNetwork == null) {
			return dnsServerAddrs;
		}

		LinkProperties linkProperties = mConnectivityManager.getLinkProperties(activeNetwork);
		if(linkProperties != null) {
			mDnsServerAddrs.addAll(linkProperties.getDnsServers());
		}
		dnsServerAddrs.clear();
		for (InetAddress dns : mDnsServerAddrs) {
			Log.d("dns", "DNS server: " + dns.getHostAddress());
			if(dns instanceof Inet4Address) {
				dnsServerAddrs.add(dns.getHostAddress());
			}
		}
		return dnsServerAddrs;
	}

	/**
	 * An empty list leaves the engine's DNS unchanged; more than two servers pass only the first
	 * two.
	 */
	private void resetDNSServer(List<String> dnsServers) {
		int dnsSize = dnsServers.size();
		if(dnsSize == 1) {
			setDnsServers(dnsServers.get(0),"");
		}else if (dnsSize > 1) {
			setDnsServers(dnsServers.get(0),dnsServers.get(1));
		}	
	}

	/**
	 * Replaces mDnsRetryThread with a task that reposts itself every 2000 ms on mDnsRetryHandler
	 * until the network reports DNS servers.
	 */
	private void initDNSThread(final NetworkInfo networkInfo) {
		mDnsRetryThread = new Runnable() {
			
			@Override
			public void run() {
				List<String> dnsServers = getDnsServers(networkInfo);
				if(dnsServers.isEmpty()) {
					Log.d("DNS servers are empty restarting to dns fetch");
					mDnsRetryHandler.postDelayed(mDnsRetryThread, 2000);
				}
				resetDNSServer(dnsServers);
			}
		};
	}

	/**
	 * Picks the attempt limit from the profile kind (5, 500000 or 8, as documented at
	 * MAX_RETRY_NUMBER) and restores the 2000 ms delay; with no current profile the classic limit
	 * of 8 applies.
	 */
	private void resetRetryCountAndTime()
	{
		if(isPztVodEnabled()) {
			m_RetryNumber = isSmartConnectionSetProfile() ? MAX_RETRY_NUMBER_FOR_SMART_CONNECTION_VPN : MAX_RETRY_PZT_NUMBER;
		}
		else
			m_RetryNumber = isSmartConnectionSetProfile() ?
					MAX_RETRY_NUMBER_FOR_SMART_CONNECTION_VPN : MAX_RETRY_NUMBER;

		m_RetryTimeout = VPN_RECONNECT_DELAY_DEFAULT;

		Log.d(TAG, "Reseted retry counter: " + m_RetryNumber);
	}

	/**
	 * Refreshes the profile list once when the name is not found, so a profile added after startup
	 * can still be matched.
	 */
	private boolean isSmartConnectionSetProfile() {
		if (!TextUtils.isEmpty(sProfileName) &&
				(JunosApplication.getApplication() != null)) {
			VpnProfile profile = JunosApplication.getApplication().getProfile(sProfileName);
			if (profile == null) {
				JunosApplication.getApplication().refreshProfiles();
				profile = JunosApplication.getApplication().getProfile(sProfileName);
			}
			if (profile instanceof SmartConnectionSetVpnProfile)
				return true;
		}
		return false;
	}

	/**
	 * Smart connection set profiles keep a fixed delay. Other profiles double it until it is
	 * capped, so 32000 becomes 64000, is clamped to 60000, and stays at 60000.
	 */
	private void incrementRetryTimeout()
	{
		if (isSmartConnectionSetProfile()) {
			return;
		}
		if(m_RetryTimeout < 60000) {
			m_RetryTimeout *= 2;
			if(m_RetryTimeout > 60000) {
				m_RetryTimeout = 60000;
			}
		}
	}

	public boolean isSDPMode()
	{
		return (m_sdpGatewayPolicies != null) && (m_sdpGatewayPolicies.size() > 0);
	}

	/**
	 * Reads the "ConnectionStatus" flag from the "Connection" preferences in multi-process mode,
	 * so a flag written by another process is seen; it is false when missing.
	 */
	private boolean isSignedIn() {
		SharedPreferences settings=getApplicationContext().getSharedPreferences("Connection",
				android.content.Context.MODE_MULTI_PROCESS);
		boolean isSigned=settings.getBoolean("ConnectionStatus", false);
		Log.d(TAG, "Signed " + isSigned);
		return isSigned;
	}

	/**
	 * Posts an ongoing, non-auto-cancelling alarm notification with a full-screen intent that
	 * opens SignInActivity for this profile with start-VPN flags. Request code 0 with
	 * FLAG_UPDATE_CURRENT replaces the extras of any existing pending intent for the same
	 * activity.
	 */
	private void startSingInActivityFromNotification(VpnProfile vpnProfile ){

		String title = "";
		String text = "";
		Context context = getApplicationContext();
		int notifyId = VOD_SESSION_TIMEOUT_REAUTH_NOTIFICATION_ID;

		Intent baseIntent = new Intent(context, SignInActivity.class);
		Bundle baseIntentExtras = new Bundle();
		baseIntentExtras.putBoolean("pulse_start_vpn", true);
		baseIntentExtras.putBoolean("pzt_vpnservice_notification", true);
		baseIntentExtras.putLong("profileId", vpnProfile.getDatabaseId());
		baseIntent.putExtras(baseIntentExtras);

		baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int baseIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, baseIntent, baseIntentFlags);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		title = context.getResources().getString(R.string.pzt_connect_login_alert);
		text = context.getResources().getString(R.string.pzt_connect_login_msg);

		NotificationCompat.Builder n = new NotificationCompat.Builder(context, "vpn_notification_channels");
		// Set big view style
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(text);
		n.setStyle(bigTextStyle);
		n.setContentTitle((CharSequence) title);
		n.setContentText((CharSequence) text);
		n.setSmallIcon(R.drawable.status_icon);
		n.setFullScreenIntent(pIntent,true);

		n.setAutoCancel(false);
		n.setOngoing(true);

		// Add the action buttons.
		n.setCategory("alarm");
		String txt = context.getResources().getString(R.string.vpn_login_alert_action);

		n.addAction(0, txt, pIntent);
		nm.notify(notifyId, n.build());
	}

	/**
	 * Despite the name, no broadcast is sent: it posts a notification whose tap broadcasts to the
	 * switch-to-VOD receiver and whose dismissal triggers DismissSwitchToSdpVodReceiver once.
	 * Nothing is posted unless at least one SDP profile exists.
	 */
	public void sendSwitchToVODBroadcast() {
		Context appContext = getApplicationContext();
		// Without an application context it only clears the switch-to-VOD state through the
		// dismiss receiver.
		if (appContext == null) {
			Log.d("appContext is null calling clearswitchtovod.");
			DismissSwitchToSdpVodReceiver dismissReceiver = new DismissSwitchToSdpVodReceiver();
			dismissReceiver.clearswitchtovod();
			return;
		}
		// check if pzt profile is available
		List<VpnProfile> vpnprofileList = JunosApplication.getApplication().getProfiles();
		boolean isPztProfilePresent = false;
		for (VpnProfile vpnprofile : vpnprofileList) {
			if (vpnprofile.isSDPProfile()) {
				isPztProfilePresent = true;
				break;
			}
		}

		if (!isPztProfilePresent) {
			Log.d("No PZT profile available.");
			return;
		}

		Context context = JunosApplication.getContext();

		Intent baseintent = new Intent();

		baseintent.setAction(SWITCH_TO_PZT_VOD_RECEIVER_ACTION);
		baseintent.setClassName(appContext, SWITCH_TO_PZT_VOD_RECEIVER);

		PendingIntent dismisspendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, DismissSwitchToSdpVodReceiver.class),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		int baseintentflag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, baseintent, baseintentflag);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String titleString = context.getResources().getString(R.string.pzt_connect_login_alert);
		String content = context.getResources().getString(R.string.pzt_resource_access_alert_msg);

		NotificationCompat.Builder n = new NotificationCompat.Builder(context, "vpn_notification_channels");
		// Set big view style
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(content);
		n.setStyle(bigTextStyle);
		n.setContentTitle((CharSequence) titleString);
		n.setContentText((CharSequence) content);

		// Build.BRAND selects which status icon is used.
		if (android.os.Build.BRAND.equals("google")) {
			n.setSmallIcon(R.drawable.pixel_status_icon);
		} else {
			n.setSmallIcon(R.drawable.status_icon);
		}
		n.setContentIntent(pendingIntent);
		n.setDeleteIntent(dismisspendingIntent);
		n.setAutoCancel(true);
		n.setCategory("alarm");

		n.addAction(0, context.getResources().getString(R.string.vpn_login_alert_action),
				pendingIntent);

		nm.notify(VOD_SESSION_TIMEOUT_REAUTH_NOTIFICATION_ID, n.build());
	}

	/**
	 * An empty profile name returns before the reset, so the previous package list and action stay
	 * in effect for establishVpn.
	 */
	private void getAppVpnProfiles(String profileName) {
		if(TextUtils.isEmpty(profileName)) {
			return;
		}

		//initialize it in any case
		mApplicationPackages = null;
		mAction = AppVpn.Action.NONE;

		AppVpn appVpnInfo = AppVpn.Companion.restore(profileName, getApplicationContext());
		if( appVpnInfo != null) {
			mApplicationPackages = appVpnInfo.getAppVpnPackages();
			mAction = appVpnInfo.getAction();
		} else {
			Log.e("Could not read app vpn info");
		}
	}

	/**
	 * Returns the context passed to onCreate, so it is null before onCreate runs.
	 */
	private Context getApplicationContext() {
		return m_ctx;
	}

	public String getHost() {
		return m_host;
	}

	public String getProfileName() {
		return sProfileName;
	}

	/**
	 * Returns null when no session name is set; otherwise it refreshes the profile list once if
	 * the name is not found.
	 */
	public VpnProfile getVpnProfile() {
		if (!TextUtils.isEmpty(sProfileName) &&
				(JunosApplication.getApplication() != null)) {
			VpnProfile profile = JunosApplication.getApplication().getProfile(sProfileName);
			if (profile == null) {
				JunosApplication.getApplication().refreshProfiles();
				profile = JunosApplication.getApplication().getProfile(sProfileName);
			}
			return profile;
		}

		return null;
	}

	/**
	 * Returns 1 if VpnServiceIcs accepted the resume request for this gateway name, else 0.
	 */
	public int resumeGateway(String gatewayUrl) {
		Log.d(TAG, "gatewayUrl: " + gatewayUrl);
		if (((VpnServiceIcs) m_svc).sendResumeGatewayStatusForName(gatewayUrl)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Switching to classic is allowed only with PZT monitoring on, an SDP profile installed, a
	 * current profile that is not SDP, and SDP version 3. Without a current profile it is not allowed.
	 */
	private boolean isClassicSwitchAllowed() {
		VpnProfile vpnProfile = getVpnProfile();
		Log.d("mIsPZTMonitorEnabled = " + mIsPZTMonitorEnabled + "vpnProfile.isOnDemandProfile() = "
				+ (vpnProfile != null && vpnProfile.isOnDemandProfile()));
		if (!mIsPZTMonitorEnabled) {
			return false;
		}
		boolean isPztProfilePresent = false;
		// Scans every profile without stopping early; any single SDP profile is enough to satisfy
		// the profile condition.
		for (VpnProfile profile : JunosApplication.getApplication().getProfiles()) {
			if (profile.isSDPProfile()) {
				isPztProfilePresent = true;
			}
		}
		return isPztProfilePresent && vpnProfile != null && !vpnProfile.isSDPProfile() && JunosApplication.getApplication().isSDPVersion3();
	}


}
