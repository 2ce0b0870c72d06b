/*
 * Runs VPN sign-in in an embedded WebView. It loads the chosen profile's URL and watches every
 * page through StopWebViewClient. It fills and submits login forms with injected JavaScript, and
 * handles client-certificate, soft-token, SSL-trust and host-checker steps. When a page on the
 * profile's host carries the session cookie, the cookies are saved to per-profile preferences and
 * startSession creates or resumes a Session; its sessionSyncCompleted callback then prepares and
 * starts the VPN. Launches that already carry a session cookie skip the browser: parseIntentExtras
 * stores the cookie and startSession resumes directly. Mutable fields pass state between WebView
 * callbacks, worker threads and the host-checker service handler, so UI work is posted back to the
 * main thread.
 */
package net.jalnero.junos.pulse.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.VpnService;
import android.net.http.SSLUtilities;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.callbacks.ClientAuthCallback;
import net.jalnero.junos.pulse.android.callbacks.ClientAuthenticator;
import net.jalnero.junos.pulse.android.callbacks.HostCheckerCallback;
import net.jalnero.junos.pulse.android.callbacks.HostCheckerListener;
import net.jalnero.junos.pulse.android.controller.SessionUtil;
import net.jalnero.junos.pulse.android.hc.HCService;
import net.jalnero.junos.pulse.android.htmlparser.XmlHtmlParser;
import net.jalnero.junos.pulse.android.http.CertificateHttpClient;
import net.jalnero.junos.pulse.android.http.ReachabilityChecker;
import net.jalnero.junos.pulse.android.ift.CorrelateLogger;
import net.jalnero.junos.pulse.android.retry.SessionHeaders;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionConnectCallback;
import net.jalnero.junos.pulse.android.smartconnectionset.ISmartConnectionSet;
import net.jalnero.junos.pulse.android.smartconnectionset.ISmartConnectionSetListener;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetManager;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.AlertDialogUtil;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.ClientCertificate;
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.jalnero.junos.pulse.android.util.servertrust.CheckServerCertTrust;
import net.jalnero.junos.pulse.android.vpn.Profile;
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.obralix.obralix.R;
import net.obralix.obralix.work.VpnRestrictions;

import org.htmlcleaner.TagNode;

/**
 * Implements the Session, smart-connection-set, client-auth and host-checker listener interfaces
 * so that each of those collaborators reports its result back into this activity, which then
 * advances or ends the sign-in.
 */
@SuppressLint("NewApi")
public class SignInActivity extends BaseActivity implements Session.Listener,ISmartConnectionSetListener,
ClientAuthCallback,
HostCheckerListener {

	/**
	 * Intent extra flag; when true, both onCreate and onNewIntent finish the activity at once
	 * without starting any sign-in.
	 */
	public static final String REFRESH = "Refresh";

	public static final String NEXT_ACTIVITY = "next";
	private static final String TAG = "SignInActivity";

	/**
	 * Extra keys read by parseIntentExtras and written by the static startActivity helper; start
	 * plus resume together mean an existing session cookie is being handed over.
	 */
	public static final String PULSE_PROFILE_ID = "profileId";
    public static final String PULSE_START_VPN = "pulse_start_vpn";
    public static final String PULSE_RESUME_VPN = "pulse_resume_vpn";
    public static final String PZT_VPNSERVICE_NOTIFICATION = "pzt_vpnservice_notification";
    public static final String SWITCH_TO_PZT_VOD_RECEIVER_ACTION = "net.obralix.modules.pzt.PZT_SIGN_IN_STATUS";
    public static final String PZT_SIGN_IN_RECEIVER = "net.obralix.modules.receiver.PZTSignInReceiver";
    public static final String CONNECT_FAIL_OVER_URL = "connect_fail_over_url";
    /**
     * Sizes the fixed thread pool that runs UI-less certificate authentication off the main
     * thread.
     */
    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    /**
     * Request codes are told apart in onActivityResult: VPN permission, keystore access during
     * certificate login, and keystore access from a WebView client-certificate request.
     */
    static final int VPN_REQUEST_CODE = 47802;
    public static final int KEYSTORE_ACCESS_REQUEST_CODE = 47803;
    public static final int KEYSTORE_ACCESS_REQUEST_CODE_PREAUTH = 47804;
    /**
     * Upper bound for initFailureCallback. retryCount starts at 1, so the first sync failure makes
     * it 2 and retries with the callback. The second makes it 3, resets it to 0 and falls back to
     * a plain sync.
     */
    public static final int RETRY_COUNT = 3;
    /**
     * Message sent by the session-restore thread so that sessionSyncCompleted runs on the main
     * thread once the host lookup is done.
     */
    private static final int RESTORE_SESSION_MESSAGE = 1;
    private static final int VPN_PREPARE_FOR_ICS_CALLED = 2;
    private static final int VPN_PREPARE_FOR_ICS_FAILED = 3;

	public static final String INTENT_KEY_CALLERAPPID = "callerappid";
	public static final String SIGN_IN_ACTIVITY = "sign_in";
	public static final String PCS_COOKIE_NAME = "DSSignInURL";
	public static final String PCS_COOKIE_CHROMESUPPORTED = "SUPPORTCHROMEOS=1";
	public static final String PCS_COOKIE_CHROMESUPPORT_NAME = "SUPPORTCHROMEOS";
	public static final String ERROR_ACCESS_DENIED = "You do not have permission to login.";
	public static final String ERROR_INVALID_CERT = "Check that your certificate is valid and up-to-date, and try again.";
	public static final String HC_LIMITED_CONN = "HC_LIMITED_CONN";

	/**
	 * Connection types stored in the cookie preferences and passed to createSession and
	 * getSessionForConnectionType; SDP profiles use the PZT type, others the VPN type.
	 */
	public static final byte CONNECTION_TYPE_VPN = 1;
    public static final byte CONNECTION_TYPE_ONBOARD = 2;
    public static final byte CONNECTION_TYPE_PZT_VPN = 3;

    /**
     * Replaced by reInitializeProgressDialog whenever the dialog switches between cancellable and
     * non-cancellable, so other code must not keep a reference to an older instance.
     */
    private ProgressDialog mProgressDialog;// progress bar control
	/**
	 * Credentials handed in by the launcher or by third-party preferences;
	 * loginActionWithJavaScript reads them once and then clears them to empty strings.
	 */
	private String signinUsername;
	private String signinPassword;
	private String signinUsername2;
	private String signinPassword2;
	private String signinRealm;
	private String signinRole;
	/**
	 * Soft-token PIN; in the KNOX case it falls back to the password, and it is consumed and
	 * nulled by the soft-token form script.
	 */
	private String signinPIN;
	private boolean m_isSoftToken = false;
	private boolean m_tokenPinEntered = false;
	private boolean m_tokenRedirect = false;
	private int signinVpnCommand;
	private Session mCurrentSession;
	private boolean m_isPerAppVpn = false;

	/**
	 * Counts automatic retries after a host-lookup error in onReceivedError; reset to 0 whenever a
	 * page finishes with any cookies present.
	 */
	private int reconnectRetryCount = 0;
	private final int maxReconnectRetries = 10;
	/**
	 * Values compared with the result of checkSecurityStatus to decide whether login continues or
	 * is stopped.
	 */
	final int NO_HOST_CHECK_REQUIRED = 0;
	final int HOST_CHECK_FAILED = 4;

	private WebView mWebView;
	private final boolean m_useIntercept = true;

	/**
	 * Progress dialog states. DIALOG_IS_CANCELLED is set only by the Cancel button and makes
	 * onPageFinished stop early, and onPageFinished resets any other state to
	 * DIALOG_NOT_CANCELLABLE.
	 */
	private final static int DIALOG_NOT_CANCELLABLE = 0;
	private final static int DIALOG_IS_CANCELLABLE = 1;
	private final static int DIALOG_IS_CANCELLED = 2;
	private int dialogState;

	/**
	 * Makes handleLoginCgi run secureCertLogin only for the first login.cgi seen by this activity.
	 */
	private boolean mIsLoginCgiLoaded = false;

	/**
	 * Redirect-loop detection in fallInLoginInfiniteLoop: the count grows on each login.cgi URL
	 * equal to the previous one and is never reset, so the sixth identical consecutive load (count
	 * 5, above the limit 4) aborts.
	 */
	private String mPreviousLoginUrl;
	private int mInfiniteRedirectLoginLoopCount = 0;

	private static final int INFINITE_REDIRECT_LOGIN_MAX_LOOP_COUNT = 4;

	private final static int DIALOG_SECONDARY_AUTH_FAIL = 1;

	/**
	 * Substring that testSecondaryAuthFail looks for in a finished URL to show the
	 * secondary-credential failure dialog.
	 */
	private static final String URL_TEXT_SECONDARY_AUTH_FAIL = "welcome.cgi?p=failed&auth=2";

	/**
	 * URLs with this scheme are handed to the system as a VIEW intent rather than loaded in the
	 * WebView.
	 */
	private static final String WHITELISTED_THIRDPARTYAPP_URL_SCHEME = "uniusher";

	private StopWebViewClient client;

	/**
	 * Static, so the WebView's own user agent is captured once per process before setUserAgent
	 * replaces it; later calls reuse it instead of reading back the customised string.
	 */
	private static String sWebViewDefaultUserAgent = null;

	/**
	 * Page text captured by showHTML; when the host-checker service connects, the value attribute
	 * of its last input element becomes the service parameters, and the buffer is then cleared.
	 */
	public StringBuffer mPleasewait = null;

	private Context m_context;
	/**
	 * Token helper used to read token metadata and compute codes for soft-token sign-in.
	 */
	private RSASecurIDLibHelper m_libHelper;
	private boolean isKNOX = false;
	/**
	 * Profile being signed in to; set from the intent, a KNOX profile name or the spinner
	 * selection, and read by certificate and form-filling paths.
	 */
	private VpnProfile mProfile;  // current profile when user clicks on connect button
	/**
	 * Whether the last seen URL was a SAML request; the PZT flag is used for SDP version 3
	 * profiles and the other for the rest, and the value is saved as isSamlProfile.
	 */
	private boolean isSamlRequest = false;
	private boolean isPztSamlRequest = false;
	private int retryCount = 1;
	/**
	 * PIN and token serial number saved by shouldOverrideUrlLoading so later token-code steps can
	 * reuse them.
	 */
	private String m_pin;
	private String m_tokenSerialNumber;
	private SessionConnectCallback connectCallback;
	/**
	 * Set by the host-checker handler when the progress dialog should be hidden; the next
	 * onPageFinished hides it and flips the flag back to false.
	 */
	private boolean hideProgressonHCfail = false;
	private boolean m_isPreSignIn = false;
	/**
	 * Set once a welcome.cgi page's cookies contain DSSignInURL; onPageFinished then shows the
	 * WebView instead of the invalid-URL alert when no session cookie has arrived.
	 */
	private boolean m_isPcsUrl;
	private Spinner mVpnUrlSpinner;
	private ArrayAdapter<String> adapter;

	// Certificate variables
	private static volatile String m_certAuthUrl;
	/**
	 * Static volatile because worker threads write them before starting the keystore chooser, and
	 * onAliasSelected reads them on another worker thread after the result comes back.
	 */
	private static volatile String m_certAuthCertAlias;
	/**
	 * Extra headers sent with most loadUrl calls; onCreate puts the X-Log-ID correlation value
	 * here.
	 */
	private final Map<String, String> correlateLogAttrMap = new HashMap<>();

	/**
	 * Set when the user accepts an untrusted server certificate; onReceivedSslError then proceeds
	 * silently for the accepted host, and the flag is passed to
	 * ClientAuthenticator.setTrustAllCerts.
	 */
	private boolean mIcsTrustAcceptedByUserAtLogin = false;

	// Host Checker
	private boolean mHostCheckCompleted = false;
	/**
	 * Holds the host-check result URL and cookie so a later onReceiveHoscheckerUrl can answer from
	 * it without running the check again.
	 */
	private Prefs mHostCheckerPrefs;
	/**
	 * MSGURL1 and ENTCODE1 from the host-check handshake; when present, a remediate.cgi page keeps
	 * the progress dialog instead of hiding it.
	 */
	private Properties mHandshakeProperties;
	/**
	 * Cookies present before UI-less certificate login; onClientAuthenticationSuccess appends them
	 * to the new session cookies and then clears this field.
	 */
	private String mCookiesBeforeLogin = "";
	/**
	 * Pending callback from ClientAuthenticator; cleared after one success or failure is
	 * delivered, so each request gets one answer.
	 */
	private HostCheckerCallback mHostCheckerResultCallback;
	private final ExecutorService mExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES);
	/**
	 * URLs whose loading was stopped on purpose in onPageStarted; onReceivedError ignores one
	 * error for each and removes the entry.
	 */
	private final Set<String> interceptIgnoredUrls = new HashSet<>();
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * URL currently being tried; starts as the profile URL or the smart set's primary URL and is
	 * replaced on retry or fail-over.
	 */
	private String connectingUrl;
	/**
	 * From the intent extra; when true, loadWebViewUrl goes straight to the next fail-over URL
	 * instead of loading connectingUrl.
	 */
	private boolean connectFailOverUrl;
	private boolean isShowingFailOverNotification;
	private ISmartConnectionSet smartConnectionSetManager;
	/**
	 * When true, onDestroy leaves the fail-over notification showing so the user still sees why
	 * the connection failed.
	 */
	private boolean failOverMechanismFailed;
	/**
	 * Set after a WebView load error so the later certificate failure toast is not shown on top of
	 * the error toast.
	 */
	private boolean isError = false;
	private String mActiveProfileName;
	private Bundle intentBundle;
	/**
	 * Lets onResume rebuild the spinner adapter only on the first resume.
	 */
	private boolean toResume = true;
	private boolean mSaveVpnAuthEnabled;
	/**
	 * Whether startSession is reusing saved cookies instead of a fresh browser login; while true,
	 * spinner selections are ignored.
	 */
	private boolean mResumeSession = false;
	/**
	 * Set by showHTML when the page asks for a host check; the next logIn or certificateLogIn
	 * calls startHC instead of continuing, and the service handler clears it.
	 */
	private boolean bGotHCParams = false;
	/**
	 * Set from the handshake's DeleteSession value; checkSecurityStatus consumes it to mark that
	 * the server has a host checker.
	 */
	private boolean bDeleteSession = false;
	private boolean mPostLoginSecuritycheck = false;
	/**
	 * State for the bound host-checker service: the connection, the service's messenger, the local
	 * reply messenger and the URL waiting to be sent on connect.
	 */
	private HcServiceConnection mHcconn = null;
	private Messenger mHcServiceMsgr = null;
	private Messenger mMessenger = null;
	private String hcURL = null;
	/**
	 * Authority of the URL being loaded; onPageFinished treats sign-in as done only when a page on
	 * this host carries the session cookie.
	 */
	private String mProfileHost = "";
	private String mProfileNameKnox = "";
	/**
	 * Main-thread handler for the restore thread's message; sessionSyncCompleted gets a null
	 * source with status 0, and that branch never reads the source.
	 */
	private final Handler mSessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESTORE_SESSION_MESSAGE:
                    sessionSyncCompleted(null, 0);
                    break;
            }
        }
    };

	// Handles the host checker result sent back by HCService
	class HcMessageHandler extends Handler {
		/**
		 * Receives the reply from HCService. Only message 3 is handled; it carries an Intent with
		 * the URL, an integer Result and an optional HandshakeResult bundle.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
					// Clears the host-check request so the next login step does not start another
					// check.
					bGotHCParams = false;
					Intent intent = (Intent) msg.obj;
					String cUrl = intent.getStringExtra("URL");
					// Result defaults to 3 when absent, so only an explicit 0 together with a
					// non-null URL counts as success.
					int res = intent.getIntExtra("Result", 3);
					if((cUrl != null) && (res == 0)) {
						String cookie = CookieManager.getInstance().getCookie(cUrl);
						Log.d("Client Handler", "Recived Cookie: " + cookie);
						Bundle b = intent.getBundleExtra("HandshakeResult");
						if(b != null) {
							String delSession = b.getString("DeleteSession");
							// compareToIgnoreCase returning 0 is a case-insensitive match, so
							// "TRUE" or "True" also mark the session for deletion.
							if( delSession != null && delSession.compareToIgnoreCase("true") == 0) {
								bDeleteSession = true;
							}
							// Both values must be present; the properties object is replaced, not
							// merged, so only the latest handshake message is kept.
							if (b.getString("MSGURL1") != null && b.getString("ENTCode1") != null) {
								mHandshakeProperties = null;
								mHandshakeProperties = new Properties();
								mHandshakeProperties.setProperty("MSGURL1", b.getString("MSGURL1"));
								mHandshakeProperties.setProperty("ENTCODE1", b.getString("ENTCode1"));
							}
							else if(!getApplicationReference().getProfile(mActiveProfileName).isSDPProfile()) {
								if((delSession != null) && (delSession.compareToIgnoreCase("false") == 0) &&
										(mProgressDialog != null) &&  mProgressDialog.isShowing()) {
									hideProgressonHCfail = true;
									Log.d("Client Handler", "set hideProgressonHCfail = true");
								}
							}
						} else {
							// Without a handshake bundle the dialog is also marked to hide, yet
							// success still continues below.
							onHostCheckResultEmpty();
						}
						// Success is reported with the cookie the WebView holds for the result
						// URL, so the login can continue on that page.
						onHostCheckSuccess(cUrl, cookie);
						Log.d(TAG, "HostCheck completed");
					}
					else {
						onHostCheckerFailed();
					}
					// Unbinds after either outcome, so a later startHC can bind a fresh
					// connection.
					releaseHCService();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Builds the callback passed to startSyncWithServerCallback. Each failure raises retryCount
	 * and retries with the same callback while it is below RETRY_COUNT. After that it resets the
	 * count to 0 and calls the plain sync once.
	 */
	private void initFailureCallback(final Session session)  {
        connectCallback = new SessionConnectCallback() {
            @Override
            public void onSessionConnectionFailed() {
                retryCount ++;
                if(retryCount < RETRY_COUNT) {
                    Log.e("RETRYING", "Retying " + retryCount);
                    session.startSyncWithServerCallback(connectCallback);
                }
                else {
                    retryCount = 0;
                    Log.e("RETRYING", "Retying Stopped" + retryCount);
                    session.startSyncWithServer();
                }
            }
        };
    }

	/**
	 * Binding state is kept by hand: bindHCService sets bound before the service has connected,
	 * and releaseHCService clears it after unbinding.
	 */
	class HcServiceConnection implements ServiceConnection {
		private boolean bound = false;
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "HCServiceConnection onServiceConnected");
			// The reply messenger is created here so HcMessageHandler receives the service's
			// answers through replyTo.
			mMessenger = new Messenger(new HcMessageHandler());
			mHcServiceMsgr = new Messenger(service);
			// Default service parameters used when no page text was captured or parsing it fails.
			String param = "interval=10;process_timeout=20";
			try  {
				Intent msg = new Intent();
				try {
					XmlHtmlParser cleaner = new XmlHtmlParser();
					// The loop keeps overwriting value, so the last input element's value wins;
					// with no inputs it stays an empty string.
					if((mPleasewait != null) && (mPleasewait.length() > 0)) {
						TagNode inputs[] = cleaner.cleanHtml(mPleasewait.toString()).getElementsByName("input", true);
						String value = "";
						for (int i=0; inputs != null && i < inputs.length; i++) {
							value = inputs[i].getAttributeByName("value");
						}
						// The captured text is used once and dropped, so a later connection falls
						// back to the defaults.
						mPleasewait.delete(0, mPleasewait.length());
						mPleasewait = null;
						msg.putExtra("PARAMS", value);
					} else {
						msg.putExtra("PARAMS", param);
					}
				} catch (RuntimeException e) {
					msg.putExtra("PARAMS", param);
				}
                msg.putExtra("URL", hcURL);
                msg.putExtra("User-Agent", getApplicationReference().getUserAgent());
                // Message 1 (logged as MSG_REGISTER_CLIENT) carries the URL, parameters and user
                // agent; replyTo routes the result to HcMessageHandler.
                Message m = Message.obtain(null, 1, msg);
                m.replyTo = mMessenger;
                mHcServiceMsgr.send(m);
                Log.d(TAG, "HostCheck Started");
                Log.d(TAG, "onServiceConnected sent MSG_REGISTER_CLIENT");
            } catch (RemoteException e) {
                Log.e(TAG, "Exception in sending MSG_REGISTER_CLIENT to HCService");
                // If the service cannot be reached, the host-checker URL is loaded straight into
                // the WebView instead.
                mWebView.loadUrl(hcURL, correlateLogAttrMap);
            }
            // The URL is consumed here, so each bind sends it once.
            hcURL = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            Log.d(TAG, "onServiceDisconnected");
            // Drops both messengers when the service goes away.
            mHcServiceMsgr = null;
            mMessenger = null;
        }

        public boolean isServiceBound() {
        	Log.d("isServiceBound = " + bound);
        	return bound;
        }
	}

	/**
	 * Decides whether saved cookies can be reused. Cookie and host must both be set; then it is
	 * true when the profile name is non-empty, or null, or empty under SDP version 3. So only an
	 * empty-string name without SDP version 3 returns false.
	 */
	private boolean isResumeSession(String cookie, String host, String activeProfileName){
		Log.d(TAG, "host:" + host + " : activeProfileName:" + activeProfileName);
		boolean check = !TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(host);
		if (( check && !TextUtils.isEmpty(activeProfileName)) ||
			(check && JunosApplication.getApplication().isSDPVersion3() && TextUtils.isEmpty(activeProfileName)) ||
				(check  && (activeProfileName == null) && !JunosApplication.getApplication().isSDPVersion3())) {
			return true;
		}
		return false;
	}


	/**
	 * Binds HCService with auto-create; HcServiceConnection.onServiceConnected then sends the
	 * pending hcURL. A second call while bound does nothing.
	 */
	private void bindHCService()  {
		Log.d(TAG, "bindHCService");
		if(mHcconn == null) {
			Log.d(TAG, "creating hcconn");
			mHcconn = new HcServiceConnection();
			Intent i = new Intent();
			i.setClass(this, HCService.class);
			bindService(i,mHcconn, Context.BIND_AUTO_CREATE);
			mHcconn.bound = true;
		} else {
			Log.d(TAG, "Cannot bind - HC service already bound");
		}
	}

	/**
	 * Sends message 2 (logged as MSG_UNREGISTER_CLIENT), unbinds if bound and clears the
	 * connection. With no connection it only logs, so calling it again, as onDestroy does, is
	 * harmless.
	 */
	private void releaseHCService() {
		Log.d(TAG, "releaseHCService");
		if(mHcconn != null) {
			Message m = Message.obtain(null, 2);
			try {
				mHcServiceMsgr.send(m);
				Log.d("SigninActivity", "sent MSG_UNREGISTER_CLIENT");
			} catch (RemoteException e) {
				Log.d(TAG,"Exception in sending MSG_UNREGISTER_CLIENT to HCService");
			}
			if (mHcconn.isServiceBound()) {
				Log.d(TAG,"calling unbindService");
				unbindService(mHcconn);
				mHcconn.bound = false;
			} else {
				Log.d(TAG,"service is not bound");
			}
			mHcconn = null;
			mHcServiceMsgr = null;
		} else {
			Log.d(TAG, "Cannot unbind - HC service not bound");
		}
	}

	/**
	 * True when the cookie string contains the name held in the dsid_cookie resource, which marks
	 * a signed-in session; null cookies give false.
	 */
	private boolean hasSessionCookie(String cookies) {
        if (cookies != null) {
            return cookies.contains(getString(R.string.dsid_cookie));
        }
        return false;
    }

    /**
     * Starts KeyStorePopupActivity to let the user choose or allow the certificate alias. The
     * request code chooses which onActivityResult branch resumes the login.
     */
    private void chooseCertFromKeystore(String url, String alias, int requestCode){
		Intent intent = new Intent(this, KeyStorePopupActivity.class);
		intent.putExtra("profileCertificateAlias", alias);
		intent.putExtra("profileUrl", url);
		intent.putExtra("title",
				getResources().getString(R.string.cert_alias_AIDL_title));
		intent.putExtra("message",
				getResources().getString(R.string.cert_alias_AIDL_message,
						getResources().getString(R.string.app_name)));
		startActivityForResult(intent, requestCode);
	}

    /**
     * Continues certificate sign-in from a finished page. A pending host check runs first. A
     * login.cgi page goes to the UI-less ClientAuthenticator or to executeCertClient. Any other
     * page just shows the WebView.
     */
    private void certificateLogIn(WebView view, String url, String cookies) {
        dialogState = DIALOG_NOT_CANCELLABLE;
        if (bGotHCParams) {
            Log.d("Start HostChecker");
            startHC(view, url);
            return;
        }
        if (url.contains("login.cgi")) {
            boolean isSdpProfile = mProfile.isSDPProfile();
            Log.d("calling executeCertClient, isSdpProfile = " + isSdpProfile);
            // UI-less login is used only for non-SDP certificate profiles when the application
            // allows TLS 1.2 for certificate auth; SDP profiles, including version 3, use
            // executeCertClient.
            if (mProfile.isCert() && JunosApplication.getApplication().getTls12ForCertAuth() && !isSdpProfile) {
                Log.d("Proceed Login Via UI-less, mHostCheckCompleted = " + mHostCheckCompleted);
                ClientAuthenticator ca = new ClientAuthenticator(m_context, this, this);
				ca.setTrustAllCerts(mIcsTrustAcceptedByUserAtLogin);
                setCookiesBeforeUiLess(cookies);
                // After a completed host check, the cookie string gets a path and Secure
                // attribute, e.g. "DSID=a" becomes "DSID=a; path=/dana-na/; Secure".
                String cookiesWithPath = mHostCheckCompleted ? cookies + "; path=/dana-na/; Secure" : cookies;
                // Authentication runs on the executor; the result comes back through
                // onClientAuthenticationSuccess or onClientAuthenticationFailed.
                mExecutorService.submit(() -> {
                    Log.d("Proceed Login Via UI-less, cookies = " + cookiesWithPath);
                    ca.authenticateWithHostChecker(mProfile, url, cookiesWithPath);
                });
            } else { // SDP V3 is handled in execute
                Log.d("Proceed Login Via Internal Browser");
                executeCertClient(url);
            }
        } else {
            if (mWebView.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
                if (!this.isKNOX) {
                    view.requestFocusFromTouch();
                }
            }
        }

    }

    /**
     * Certificate login through CertificateHttpClient. The progress dialog is posted to the UI
     * thread, and cookies and user agent are read first. A worker thread loads the certificate and
     * runs the request. The response URL is then loaded into the WebView on the UI thread.
     */
    private void executeCertClient(String url) {
        Profile profile = getProfile();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }
        });
        try {
            String cookies = getWebKitCookies(url);
            String userAgent = mWebView.getSettings().getUserAgentString();
            // Getting the private key and certificate may take some seconds and should not be run on UI thread.
            new Thread(new Runnable() {
                @Override
                @SuppressLint("NewApi")
                public void run() {
                    ClientCertificate clientCertificate;
                    try {
                        // A KeyChainException means the app cannot read the alias yet; the URL and
                        // alias are saved and the chooser is opened, and onAliasSelected resumes
                        // after onActivityResult.
                        clientCertificate = CertUtil.getCertificate(profile);
                    } catch (KeyChainException e) {
                        Log.d(TAG, "executeCertClient KeyChain exception: " + e);
                        m_certAuthUrl = url;
                        m_certAuthCertAlias = profile.getCertAlias();
                        chooseCertFromKeystore(m_certAuthUrl,
                                m_certAuthCertAlias, KEYSTORE_ACCESS_REQUEST_CODE);
                        return;
                    }
                    if (clientCertificate != null && clientCertificate.getCertArray() != null
                            && clientCertificate.getPrivateKey() != null) {
                        PrivateKey privateKey = clientCertificate.getPrivateKey();
                        // SDP version 3 profiles add CA certificates from the keystore to the
                        // chain sent to the server.
                        if (((VpnProfile) profile).isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
                            clientCertificate.addCertArray(new KeystoreCertUtil()
                                    .getSDPClientCACertsFromKeystore(JunosApplication.getApplication()));
                        }
                        X509Certificate[] certArray = clientCertificate.getCertArray();
                        if (privateKey == null || certArray == null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isError) {
                                        Toast.makeText(SignInActivity.this,
                                                getString(R.string.junos_connection_exception_toast)
                                                + getString(R.string.check_certificate), Toast.LENGTH_LONG).show();
                                    }
                                    hideProgressDialog();
                                    mVpnUrlSpinner.setClickable(true);
                                }
                            });
                        }
                        String response = "";
                        // Stays true unless execute returns normally, so any exception leads to
                        // the failure branch on the UI thread.
                        boolean exceptionInResponse = true;
                        try {
                            CertificateHttpClient requestor = new CertificateHttpClient(SignInActivity.this, url,
                                    !TextUtils.isEmpty(profile.getCertAlias()), privateKey, certArray,
                                    getApplicationReference(), userAgent, cookies);
                            response = requestor.execute();
                            Log.d("StopView executeCertClient", response);
                            // A null response reloads the original URL in the WebView.
                            if (response == null) {
                                response = url;
                            }
                            exceptionInResponse = false;
                        } catch (Exception e) {
                            Log.e(TAG, "CertificateHttpClient exception: " + e);
                            Log.d(TAG, getString(R.string.sign_in_failed));
                        }
                        final boolean exceptionFinal = exceptionInResponse;
                        final String certResponse = response;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failure marks the KNOX status as auth failed, hides the dialog,
                                // re-enables the spinner and closes the activity.
                                if (exceptionFinal) {
                                    if (!isError) {
                                        Toast.makeText(SignInActivity.this,
                                                getString(R.string.junos_connection_exception_toast)
                                                + getString(R.string.check_certificate), Toast.LENGTH_LONG).show();
                                    }
                                    VpnSamsungKnoxService.setAuthFailedString("Failure Accessing Android's Credential Storage");
                                    VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                                    hideProgressDialog();
                                    mVpnUrlSpinner.setClickable(true);
                                    finish();
                                } else {
                                    mWebView.loadUrl(certResponse, correlateLogAttrMap);
                                }
                            }
                        });
                    } else {
                        // No usable certificate or key: the user is told to check the certificate
                        // and the activity closes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SignInActivity.this,
                                        getString(R.string.junos_connection_exception_toast)
                                        + getString(R.string.check_certificate), Toast.LENGTH_LONG).show();
                                hideProgressDialog();
                                mVpnUrlSpinner.setClickable(true);
                                finish();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            // Catches failures while reading cookies or the user agent; the activity stays open so
            // the user can pick again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isError) {
                        Toast.makeText(SignInActivity.this,
                                getString(R.string.junos_connection_exception_toast)
                                + getString(R.string.check_certificate), Toast.LENGTH_LONG).show();
                    }
                    Log.d(TAG, getString(R.string.sign_in_failed));
                    hideProgressDialog();
                    mVpnUrlSpinner.setClickable(true);
                }
            });
        }
    }

	//for normal webview
	private void logIn(WebView view,String cookies, String url) {
		// A pending host check takes over the page; otherwise the hidden WebView is shown so the
		// user can complete the form, with focus skipped for KNOX launches.
		if (bGotHCParams) {
			startHC(view, url);
			return;
		}
		if (mWebView.getVisibility() == View.GONE) {
			view.setVisibility(View.VISIBLE);
			if(!this.isKNOX) {
				view.requestFocusFromTouch();
			}
		}
	}

	/**
	 * Reads the launch extras and saves session state to preferences. Returns false for no extras,
	 * KNOX and start-plus-resume launches. Start-only and HOST launches return true unless DSID or
	 * host is missing. onCreate passes the result to startSession as params_updated.
	 */
	private boolean parseIntentExtras(){
		String dsdid = null;
		String path = null;
		String chromeCookie = null;
		String phcCookie = null;
		String hash_ver = null;
        mSaveVpnAuthEnabled = getApplicationReference().isSaveVpnAuthEnabled();
        intentBundle = getIntent().getExtras();
        if (null == intentBundle)
            return false;
		// KNOX launches only set the profile and credentials; the spinner later picks mProfile and
		// the normal browser login runs.
		if (intentBundle.getBoolean("KNOX")) {
			isKNOX = true;
			mProfileNameKnox = intentBundle.getString("profileName");
			Log.d("mProfileNameKnox = " + mProfileNameKnox);
			//When signin is activated from KNOX, 'mVpnUrlSpinner' is not setup,
			//and 'mProfile' remains null. Hence, it is important to initialize  'mProfile'.
			VpnProfile knoxProfile = getApplicationReference().getProfile(mProfileNameKnox);
			mProfile = knoxProfile;
			signinPassword = intentBundle.getString("Password");
			// Only for KNOX container, need to set these Secondary credentials for KNOX VPN
			signinUsername2 = intentBundle.getString("Username2");
			signinPassword2 = intentBundle.getString("Password2");
			return false;
		}
		intentBundle.getInt("Junos Pulse Vpn Command");
		// Cookie parts sent by the caller; the three optional server flags default to empty
		// strings.
		String dsid = intentBundle.getString("DSID");
		dsdid = intentBundle.getString("DSDID");
		path = intentBundle.getString("PATH");
        chromeCookie = intentBundle.getString("SUPPORTCHROMEOS", "");
        phcCookie = intentBundle.getString("DISABLE_PHC", "");
        hash_ver = intentBundle.getString("HC_HMAC_VERSION_COOKIE", "");
		String hcHashCookie = hash_ver;
		// check to see if autostart is on
		if(intentBundle.getBoolean(PULSE_START_VPN,false) && intentBundle.getBoolean(PULSE_RESUME_VPN,false)){
			long profileID = intentBundle.getLong(PULSE_PROFILE_ID);
			connectFailOverUrl = intentBundle.getBoolean(CONNECT_FAIL_OVER_URL);
			VpnProfile profile = getApplicationReference().getProfile(profileID);
			if(profile != null) {
				String connection = profile.getUrl().replaceFirst("https://", "");
				try {
					connection = new URL(profile.getUrl()).getAuthority();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				String url;
				mProfile = profile;
				signinUsername = profile.getUsername();
				signinRealm = profile.getRealm();
				signinRole = profile.getRealm();

				// The saved real URL always points at the index page on that authority.
				url = "https://" + connection + "/dana/home/index.cgi";

				// save cookies, hostname, and current url to preferences
				// (using default profile)
				Prefs p = Prefs
						.create(this, "profile_pref_name");
				Prefs cfgCookies = JunosApplication.getApplication()
						.getCookiePrefs(profile);
				cfgCookies.putString("connection", connection);
				cfgCookies.putString("real_url", url);
				cfgCookies.putString("name",
						profile.getName());
				p.putString("active_profile_name",
						profile.getName());
				cfgCookies.putInt("connection_type",
						CONNECTION_TYPE_VPN);
				if(profile.isSDPProfile()) {
					// SDP profiles resumed this way become the default profile.
					JunosApplication.getApplication().setDefaultProfileID(profile.getDatabaseId());
				}
				Log.d("dsid-"+dsid+"dsdid-"+dsdid);
				// Assembles one cookie string. E.g. DSID "DSID=a", DSDID "DSDID=b", path "/p"
				// gives "DSID=a;DSDID=b;DSSignInURL=/p". The Chrome OS, DISABLE_PHC and HMAC
				// pieces follow only when their names are not already in the string.
				if(TextUtils.isEmpty(dsid)) {
					dsid = "";
				}
				if(!TextUtils.isEmpty(dsdid)) {
					dsid += ";"+dsdid;
				}
				if(!TextUtils.isEmpty(path)) {
					if(!dsid.contains(PCS_COOKIE_NAME)) {
						dsid += ";"+PCS_COOKIE_NAME+"="+path;
					}
				}
				if(!(dsid.contains(PCS_COOKIE_CHROMESUPPORT_NAME))){
					if((!TextUtils.isEmpty(chromeCookie))){
						dsid += ";"+chromeCookie;
					}
				}
				if(!(dsid.contains("DISABLE_PHC"))){
					if((!TextUtils.isEmpty(phcCookie))){
						dsid += ";"+phcCookie;
					}
				}
				if(!(dsid.contains("HC_HMAC_VERSION_COOKIE"))){
				   if((!TextUtils.isEmpty(hcHashCookie))){
						dsid += ";"+hcHashCookie;
					}
				}

				// Server feature flags are set from the assembled string so later requests match
				// what the caller's session negotiated.
				SessionUtil.setServerFlagsFromCookie(dsid);

				cfgCookies.putString("caller_pkg_name",
						intentBundle.getString(INTENT_KEY_CALLERAPPID));
				cfgCookies.putString("cookies", dsid);
				cfgCookies.commit();
				p.commit();
				mResumeSession = true;
            }
			// False here makes startSession treat the saved parameters as not updated, so it can
			// restore instead of re-sync.
			return false;
		}
		// check to see if autostart is on
		else if(intentBundle.getBoolean(PULSE_START_VPN,false)){
			// Any pending VOD login notification is cancelled because sign-in is now in progress.
			JunosApplication.getApplication().cancelVodLoginNotification();
			if(intentBundle.getBoolean(PZT_VPNSERVICE_NOTIFICATION,false)){
				Log.d("SignIn Notification post PZT Session expiry");
			}
			long profileID = intentBundle.getLong(PULSE_PROFILE_ID);
			connectFailOverUrl = intentBundle.getBoolean(CONNECT_FAIL_OVER_URL);
			VpnProfile profile = getApplicationReference().getProfile(profileID);
			if(profile != null) {
				String connection = profile.getUrl().replaceFirst("https://", "");
				try {
					connection = new URL(profile.getUrl()).getAuthority();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				String url;
				mProfile = profile;
				signinUsername = profile.getUsername();
				signinRealm = profile.getRealm();
				signinRole = profile.getRealm();

				url = "https://" + connection + "/dana/home/index.cgi";

				// save cookies, hostname, and current url to preferences
				// (using default profile)
				Prefs p = Prefs
						.create(this, "profile_pref_name");
				Prefs cfgCookies = JunosApplication.getApplication()
						.getCookiePrefs(profile);
				cfgCookies.putString("connection", connection);
				cfgCookies.putString("real_url", url);
				cfgCookies.putString("name",
						profile.getName());
				p.putString("active_profile_name",
						profile.getName());
				cfgCookies.putInt("connection_type",
						CONNECTION_TYPE_VPN);
				Log.d("cookiecheck1","dsid-"+dsid+"dsdid-"+dsdid);
				if(TextUtils.isEmpty(dsid)) {
					dsid = "";
				}
				if(!TextUtils.isEmpty(dsdid)) {
					dsid += ";"+dsdid;
				}
				if(!TextUtils.isEmpty(path)){
					if(!dsid.contains(PCS_COOKIE_NAME)) {
						dsid += ";"+ PCS_COOKIE_NAME +"="+path;
					}
				}
				if(!(dsid.contains(PCS_COOKIE_CHROMESUPPORT_NAME))){
					if((!TextUtils.isEmpty(chromeCookie))){
						dsid += ";"+chromeCookie;
					}
				}
				if(!(dsid.contains("DISABLE_PHC"))){
					if((!TextUtils.isEmpty(phcCookie))){
						dsid += ";"+phcCookie;
					}
				}
				if(!(dsid.contains("HC_HMAC_VERSION_COOKIE"))){
					if((!TextUtils.isEmpty(hcHashCookie))){
						dsid += ";"+hcHashCookie;
					}
				}

				SessionUtil.setServerFlagsFromCookie(dsid);

				cfgCookies.putString("caller_pkg_name",
						intentBundle.getString(INTENT_KEY_CALLERAPPID));
				cfgCookies.putString("cookies", dsid);
				cfgCookies.commit();
				p.commit();
				mResumeSession = true;
			}
		} else {

			/*
			 * Get the session cookie, host from the SignInActivity activity invocation
			 *  saving in preferences
			 */
			String host = intentBundle.getString("HOST");
			// The plain path needs both DSID and host; without them nothing is saved and the
			// normal spinner login runs.
			if(dsid == null || host == null) {
				Log.e("DSID/Host is null");
				return false;
			}
			String url = "https://"+host+"/dana/home/index.cgi";

			//setting default profile as the current profile
			mProfile = null;
			Prefs cfgCookies = JunosApplication.getApplication()
					.getCookiePrefs(getProfile());
			Prefs p = Prefs
					.create(m_context, "profile_pref_name");
			if(TextUtils.isEmpty(dsid)) {
				dsid = "";
			}
			if(!TextUtils.isEmpty(dsdid)) {
				dsid += ";"+dsdid;
			}
			if(!TextUtils.isEmpty(path)) {
				if(!dsid.contains(PCS_COOKIE_NAME)) {
					dsid += ";"+PCS_COOKIE_NAME+"="+path;
				}
			}
			if(!(dsid.contains(PCS_COOKIE_CHROMESUPPORT_NAME))){
			    if((!TextUtils.isEmpty(chromeCookie))){
					dsid += ";"+chromeCookie;
			    }
			}
			if(!(dsid.contains("DISABLE_PHC"))){
				if((!TextUtils.isEmpty(phcCookie))){
					dsid += ";"+phcCookie;
				}
			}
			if(!(dsid.contains("HC_HMAC_VERSION_COOKIE"))){
				if((!TextUtils.isEmpty(hcHashCookie))){
					dsid += ";"+hcHashCookie;
				}
			}
			SessionUtil.setServerFlagsFromCookie(dsid);
			cfgCookies.putString("cookies", dsid);
			cfgCookies.putString("connection", host);
			cfgCookies.putString("real_url", url);
			// Host plus a non-root path is tried first when finding the profile name; without a
			// match the host itself becomes the name.
			String hostWithPath = host;
			if (!TextUtils.isEmpty(path) && !path.equals("/")) {
				hostWithPath = host + path;
			}
			String profileName = SessionUtil.findProfileNameByHost(hostWithPath);
			if (profileName != null) {
				cfgCookies.putString("name", profileName);
				p.putString("active_profile_name", profileName);
			} else {
				cfgCookies.putString("name", host);
				p.putString("active_profile_name", host);
			}
			// A fresh handed-over session starts without limited connectivity.
			cfgCookies.putBoolean(HC_LIMITED_CONN, false);
			cfgCookies.putInt("connection_type",
					CONNECTION_TYPE_VPN);

			cfgCookies.putString("caller_pkg_name",
					intentBundle.getString(INTENT_KEY_CALLERAPPID));
			cfgCookies.commit();
			p.commit();
		}
		return true;
	}

    /**
     * Exposed to page scripts as "HTMLOUT". Its annotated methods are called from a WebView
     * background thread, so UI changes are posted back. Each entry point runs once per enabling
     * flag.
     */
    private class ParseHtmlPageJSInterface {
        /**
         * Pages shorter than this are treated as host-check pages by showHTML; longer text is
         * ignored.
         */
        private static final int EXPECTED_PAGE_LENGTH = 2000;

        /**
         * Cleans the page and checks its forms. A login.cgi form dismisses the dialog and queues
         * credential fill (frmLogin) or the next token code (frmNextToken). It also hides the
         * dialog for a pre-sign-in notice or a version error table.
         */
        private void parseContent(String htmlContent) {
            XmlHtmlParser cleaner = new XmlHtmlParser();
            try {
                TagNode htmlNode = cleaner.cleanHtml(htmlContent);

                TagNode formNodes[] = htmlNode.getElementsByName("form", true);
                for (int i = 0; formNodes != null && i < formNodes.length; i++) {
                    String name = formNodes[i].getAttributeByName("name");
                    String action = formNodes[i].getAttributeByName("action");
                    // A form without name or action ends the scan, skipping later forms and the
                    // div checks.
                    if ((name == null) || (action == null)) {
                        return;
                    }
                    if (action.contains("login.cgi")) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (name.equals("frmLogin")) {
                            // Posted to the WebView so loadUrl runs on the UI thread rather than
                            // the bridge thread.
                            mWebView.post(this::loginActionWithJavaScript);
                        }
                        if (m_isSoftToken && name.equals("frmNextToken")) {
                            mWebView.post(this::nextTokenActionWithJavaScript);
                        }
                    }
                    // For certificate profiles a pre-sign-in notice needs user action, so the flag
                    // is set and the dialog hidden.
                    if (action.contains("welcome.cgi") &&
                            (mProfile != null && mProfile.isCert()) &&
                            htmlContent.contains("Pre Sign-In Notification")) {
                        m_isPreSignIn = true;
                        hideProgressDialog();
                    }
                }
                // Looks for a div with id contentView_minVersionError containing an error login
                // div with a table_error table, and hides the dialog so the message is visible.
                TagNode nodes[] = htmlNode.getElementsByName("div", true);
                for (TagNode node : nodes) {
                    String name = node.getAttributeByName("id");
                    node.getAttributeByName("class");
                    if ("contentView_minVersionError".equals(name)) {
                        TagNode divNodes[] = node.getElementsByName("div", true);
                        for (TagNode divNode : divNodes) {
                            String divName = divNode.getAttributeByName("id");
                            String divCls = divNode.getAttributeByName("class");
                            if ("contentView_LoginPage".equals(divName) && "error".equals(divCls)) {
                                TagNode tableNodes[] = divNode.getElementsByName("table", false);
                                for (TagNode tableNode : tableNodes) {
                                    if ("table_error".equals(tableNode.getAttributeByName("id"))) {
                                        hideProgressDialog();
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * Fills and maybe submits the login form. Values come from the profile and are replaced by
         * non-empty sign-in fields. Secondary credentials default to the primary ones. The
         * one-shot sign-in fields are then cleared.
         */
        private void loginActionWithJavaScript() {
            VpnProfile profile = getProfile();

            String username = profile.getUsername();
            String realm = profile.getRealm();
            if (!TextUtils.isEmpty(signinUsername)) {
                username = signinUsername;
            }
            String password = "";
            if (!TextUtils.isEmpty(signinPassword)) {
                password = signinPassword;
            }
            if (!TextUtils.isEmpty(signinRealm)) {
                realm = signinRealm;
            }
            String username2 = TextUtils.isEmpty(signinUsername2) ? username : signinUsername2;
            String password2 = TextUtils.isEmpty(signinPassword2) ? password : signinPassword2;
            /* Saving VPN authentication credentials enable and Sdp profile enable use saved
             *  credential to fill login form */
            boolean credentialAvailable = false;
            // For saved-credential SDP version 3 profiles, blanks are filled from stored
            // credentials, then transient ones, then the temporary JSON. credentialAvailable stays
            // false, so the form is filled but not submitted.
            if(mSaveVpnAuthEnabled && profile.isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
                VpnAuthCredentials credentials = getApplicationReference().getSecuredVpnAuthCredential(profile.getUrl());
                if(credentials != null){
                    if (TextUtils.isEmpty(username)) {
                        username = credentials.getUsername();
                    }
                    if (TextUtils.isEmpty(password)) {
                        password = credentials.getPassword();
                    }
                }else {
                    VpnAuthCredentials vpnAuthCredentials = getApplicationReference().getTransientVpnAuthCredential();
                    if(vpnAuthCredentials != null){
                        if(TextUtils.isEmpty(username)){
                            username = vpnAuthCredentials.getUsername();
                        }
                        if(TextUtils.isEmpty(password)){
                            password = vpnAuthCredentials.getPassword();
                        }
                    } else if (!getApplicationReference().getTempCredentials().isEmpty()) {
                        Gson gson = new Gson();
                        VpnAuthCredentials authCredentials = gson.fromJson(getApplicationReference().getTempCredentials(), VpnAuthCredentials.class);
                        if(authCredentials != null){
                            if (TextUtils.isEmpty(username)) {
                                username = authCredentials.getUsername();
                            }
                            if (TextUtils.isEmpty(password)) {
                                password = authCredentials.getPassword();
                            }
                        }
                    }
                }
            }else {
                /* Only auto submit the form when both username and password are known */
                if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    credentialAvailable = true;
                }
            }
            if (isKNOX) {
                if (profile.isSoftToken() && TextUtils.isEmpty(signinPIN)) {
                    // Without a PIN sent from the KnoxVPN client, the password
                    //  that was sent is used as the PIN.
                    signinPIN = signinPassword;
                }
            }

            // Reset saved info
            signinUsername = "";
            signinPassword = "";
            signinUsername2 = "";
            signinPassword2 = "";
            signinRealm = "";
            if (username == null) {
                username = "";
            }

            // The script fills inputs by name and selects a realm option matching realmparam.
            // needsUserInteraction ends true if a realm select has no matching option. With
            // several realm options the form is switched to GET. It submits only when credentials
            // are known and no choice is needed.
            String js = "javascript:{"
                + "var script=document.createElement('script');"
                + "script.type='text/javascript';"

                + "var inputs = document.getElementsByTagName('input');"
                + "var needsUserInteraction = false;"
                + "var realmparam = '"+escapeJsString(realm)+"';"
                + "for (var idx = 0; idx < inputs.length; idx++) {"
                + "    var input = inputs[idx];"
                + "    if (input.type == 'text' || input.type == 'textarea') {"
                + "        if (input.name == 'username') {"
                + "            input.value = '"+escapeJsString(username)+"';"
                + "        }"
                + "        else if (input.name == 'user#2' || input.name == 'userSecondary') {"
                + "            input.value = '"+escapeJsString(username2)+"';"
                + "        }"
                + "        if (input.name == 'realm') { "
                + "            input.value = realmparam"
                + "        }"
                + "    }"
                + "    if (input.type == 'password') {"
                + "        if (input.name == 'password') {"
                + "            input.value = '"+escapeJsString(password)+"';"
                + "        }"
                + "        else if (input.name == 'password#2' || input.name == 'passwordSecondary') {"
                + "            input.value = '"+escapeJsString(password2)+"';"
                + "        }"
                + "    }"
                + "}"

                + SessionUtil.getDeviceUuidScript()

                + "var selects = document.getElementsByTagName('select');"
                + "for (var idx = 0; idx < selects.length; idx++) {"
                + "    var select = selects[idx];"
                + "    if (select.name == 'realm') { "
                + "        if (select.options.length > 1) {"
                + "            var form = document.getElementById('frmLogin');"
                + "            if (form && form.method && (form.method == 'POST')) form.method = 'GET';"
                + "        }"
                + "        for (var j = 0; j < select.options.length; j++) {"
                + "            var option = select.options[j];"
                + "            if (option.value == realmparam) {"
                + "                needsUserInteraction = false;"
                + "                option.selected = true;"
                + "                break;"
                + "            }"
                + "            else {"
                + "                needsUserInteraction = true;"
                + "            }"
                + "        }"
                + "    }"
                + "}"
                + "if (("+credentialAvailable+") && !needsUserInteraction) {"
                + "	 var frms = document.getElementsByName('frmLogin');"
                + "    frms[0].submit();"
                + "}"
                + "document.getElementsByTagName('head').item(0).appendChild(script);"
            + "};";
            mWebView.loadUrl(js, correlateLogAttrMap);

            // setup form for soft token mode
            if (profile.isSoftToken()) {
                m_isSoftToken = true;
                String signinPasscode = signinPIN;
                // The PIN is consumed here so the next page does not submit it again.
                signinPIN = null;
                boolean credentialsAvailable =
                        (signinPasscode != null && signinPasscode.length() > 0);

                js = "javascript:{"
                    + "var script=document.createElement('script');"
                    + "script.type='text/javascript';"

                    + "if (("+credentialsAvailable+")) {"
                    + "    var inputs = document.getElementsByTagName('input');"
                    + "    for (var idx = 0; idx < inputs.length; idx++) {"
                    + "        var input = inputs[idx];"
                    + "        if (input.type == 'password') {"
                    + "            if (input.name == 'password' ||"
                    + "                input.name == 'password#2' ||"
                    + "                input.name == 'passwordSecondary') {"
                    + "                input.value = '"+escapeJsString(signinPasscode)+"';"
                    + "            }"
                    + "        }"
                    + "    }"
                    + "}"

                    + "function findLabel(name) {"
                    + "    var label = document.getElementById('label_' + name);"
                    + "    if (!label) {"
                    + "        label = document.getElementById(name + 'Label');"
                    + "    }"
                    + "    if (label) return label;"
                    + "    var labels = document.getElementsByTagName('label');"
                    + "    for (var ii = 0; ii < labels.length; ii++) {"
                    + "        if (labels[ii].htmlFor == name) {"
                    + "            return labels[ii];"
                    + "        }"
                    + "    }"
                    + "    return null;"
                    + "}"

                    + "var form = document.getElementById('frmLogin');"
                    + "form.method = 'GET';"
                    + "form.action = 'junospulse://';"
                    + "var passwordLabel = findLabel('password');"
                    + "if (passwordLabel) {"
                    + "    passwordLabel.innerHTML = 'PIN';"
                    + "}"

                    + "if (("+credentialsAvailable+")) {"
                    + "	 var frms = document.getElementsByName('frmLogin');"
                    + "    frms[0].submit();"
                    + "}"
                    + "document.getElementsByTagName('head').item(0).appendChild(script);"
                + "};";
                mWebView.loadUrl(js, correlateLogAttrMap);
            }
        }

        /**
         * Shows a two-field new-PIN dialog; when both entries match it fills the password fields
         * and submits frmNewPin with the save-PIN action, otherwise it only shows a mismatch
         * toast.
         */
        private void newPinActionWithJavaScript() {
            AlertDialog.Builder builder =
                new AlertDialog.Builder(m_context);
            View newPinView =
                LayoutInflater.from(m_context).inflate(R.layout.pin_dialog, null);
            AlertDialog alertDialog = builder.create();
            EditText pinEditText = (EditText) newPinView.findViewById(R.id.pinText);
            TextView pinEditText2Title = (TextView) newPinView.findViewById(R.id.pin2Title);
            EditText pinEditText2 = (EditText) newPinView.findViewById(R.id.pinText2);
            pinEditText2Title.setVisibility(View.VISIBLE);
            pinEditText2.setVisibility(View.VISIBLE);
            // OK is enabled for an empty field or 4 to 8 characters; e.g. 3 characters disables it
            // and 4 enables it.
            pinEditText.setOnKeyListener((v, keyCode, event) -> {
                // Simple 4-8 digit validation
                boolean enablePositiveButton = false;
                int length = pinEditText.getText().toString().length();
                if ((length == 0) ||
                        ((length >= 4) && (length <= 8))) {
                    enablePositiveButton = true;
                }
                alertDialog.getButton(
                        AlertDialog.BUTTON_POSITIVE).setEnabled(
                                enablePositiveButton);
                return false;
            });
            pinEditText2.setOnKeyListener((v, keyCode, event) -> {
                // Simple 4-8 digit validation
                boolean enablePositiveButton = false;
                int length = pinEditText.getText().toString().length();
                if ((length == 0) ||
                        ((length >= 4) && (length <= 8))) {
                    enablePositiveButton = true;
                }
                alertDialog.getButton(
                        AlertDialog.BUTTON_POSITIVE).setEnabled(
                                enablePositiveButton);
                return false;
            });
            alertDialog.setTitle(R.string.createNewPinDialogTitle);
            alertDialog.setView(newPinView);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    (di, whichButton) -> {
                        String pinEntered =
                            pinEditText.getText().toString().trim();
                        String pinEntered2 =
                            pinEditText2.getText().toString().trim();
                        if (!pinEntered.equals(pinEntered2)) {
                            Toast.makeText(m_context,
                                    getString(R.string.pinmismatch),
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            String newPinJs = "javascript:{" +
                                    "var script=document.createElement('script');" +
                                    "script.type='text/javascript';" +

                                    "var inputs = document.getElementsByTagName('input');" +
                                    "for (var idx = 0; idx < inputs.length; idx++) {" +
                                    "    var input = inputs[idx];" +
                                    "    if (input.type == 'password') {" +
                                    "        if (input.name == 'password' ||" +
                                    "            input.name == 'password2') {" +
                                    "            input.value = "+pinEntered+";" +
                                    "        }" +
                                    "    }" +
                                    "}" +

                                    "var submitField = document.getElementsByName('submitInput');" +
                                    "var frms = document.getElementsByName('frmNewPin');" +
                                    "gCancelNewPinMode = false;" +
                                    "submitField.name = 'secidactionSavePin';" +
                                    "submitField.value = 'Save PIN';" +
                                    "frms[0].submit();" +
                                    "document.getElementsByTagName('head').item(0).appendChild(script);" +
                                 "};";
                            mWebView.loadUrl(newPinJs, correlateLogAttrMap);
                        }
                    });
            alertDialog.show();
        }

        /**
         * Gets the next code for the token saved in m_tokenSerialNumber with the stored PIN and
         * submits frmNextToken. Without metadata or a code, an empty value is submitted.
         */
        private void nextTokenActionWithJavaScript() {
            TokenMetadata tokenMetadata =
                m_libHelper.getTokenMetadata(m_tokenSerialNumber);
            Otp otp = null;
            if (tokenMetadata != null) {
                otp = m_libHelper.getNextTokenCode(
                        tokenMetadata.getSerialNumber(), m_pin);
            }
            String otpString = "";
            if (otp != null) {
                otpString = otp.getOtp();
            }

            String js = "javascript:{" +
                    "var script=document.createElement('script');" +
                    "script.type='text/javascript';" +

                    "var inputs = document.getElementsByTagName('input');" +
                    "for (var idx = 0; idx < inputs.length; idx++) {" +
                    "    var input = inputs[idx];" +
                    "    if (input.type == 'password') {" +
                    "        if (input.name == 'password') {" +
                    "            input.value = '"+otpString+"';" +
                    "        }" +
                    "    }" +
                    "}" +

                    "var frms = document.getElementsByName('frmNextToken');" +
                    "frms[0].submit();" +
                    "document.getElementsByTagName('head').item(0).appendChild(script);" +
                    "};";
            mWebView.loadUrl(js, correlateLogAttrMap);
        }

        /**
         * Runs only once per parseAuthPages call. Empty text or an access-denied or
         * invalid-certificate page is reported as a connection failure on the UI thread; anything
         * else goes to parseContent.
         */
        @JavascriptInterface
        public void parseHtmlPage(String content) {
            if (mEnableJS_parsePage) {
                mEnableJS_parsePage = false;
                if (!isHtmlContentError(content) && !isErrorPage(content)) {
                    parseContent(content.trim());
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getApplicationReference().onConnectionFailedWithError(mProfile, content);
                        }
                    });
                }
            }
        }


		/**
		 * Runs only once per enabling of mEnableJS. Text under 2000 characters equal to "my APP",
		 * ignoring case, requests a host check. Other short text is kept in mPleasewait as
		 * host-checker parameters.
		 */
		@JavascriptInterface
        public void showHTML(String content) {
			if(mEnableJS) {
				mEnableJS = false;
                content = content.trim();
				if(content.length() < EXPECTED_PAGE_LENGTH) {

					if(content.compareToIgnoreCase("my APP") == 0) {
						bGotHCParams = true;
						Log.d(TAG, "HostCheck Requested.");
					} else {
						if((mPleasewait != null) && (mPleasewait.length() > 0)) {
							mPleasewait.delete(0, mPleasewait.length());
							mPleasewait.append(content);
						} else {
							mPleasewait = new StringBuffer(content);
						}
					}
				}
			} else {
				Log.d(TAG, "Unauthorized access to HCJSInterface");
			}
		}

        /**
         * Matches the two known error sentences and records the reason and auth-failed status on
         * VpnSamsungKnoxService before returning true.
         */
        private boolean isErrorPage(String content) {
            if (content.contains(ERROR_ACCESS_DENIED)) {
                Log.d(TAG, "parseContent found [" + ERROR_ACCESS_DENIED + "]");
                VpnSamsungKnoxService.setAuthFailedString("Access Denied");
                VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                return true;
            } else if (content.contains(ERROR_INVALID_CERT)) {
                Log.d(TAG, "parseContent found [" + ERROR_INVALID_CERT + "]");
                VpnSamsungKnoxService.setAuthFailedString("Certificate Missing or Invalid");
                VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                return true;
            }
            return false;
        }

        private boolean isHtmlContentError(String htmlContent) {
            if (TextUtils.isEmpty(htmlContent)
                    || htmlContent.length() >= Integer.MAX_VALUE) {
                Log.e("htmlContent is errorneous. It is either empty or greater than Integer Max value");
                return true;
            }
            return false;
        }
    }

	private boolean mEnableJS = false;
	private boolean mEnableJS_parsePage = false;

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJsString(String value) {
		// Null passes through. Backslashes are doubled first so the escapes added next are not
		// escaped again; e.g. O'Brien becomes O\'Brien.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Checks the UI mode and the REFRESH flag, then sets up the window, progress dialog and
	 * WebView. parseIntentExtras must run before createSpinnerURL and startSession, since both
	 * read the profile and preferences it writes.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		correlateLogAttrMap.put("X-Log-ID", CorrelateLogger.getCorrelateLog());

		// Any defined UI mode type ends the activity before setup; onResume repeats this check.
		if(SettingsUtil.getUiMode() != Configuration.UI_MODE_TYPE_UNDEFINED){
			finish();
			return;
		}

		Intent tvIntent = getIntent();
		Bundle bundle = tvIntent.getExtras();
		if(bundle != null){
			if(bundle.getBoolean(SignInActivity.REFRESH)){
				finish();
				return;
			}
		}

		mHostCheckerPrefs = Prefs.create(this, "hostchecker_prefs");
		// Server capability flags are reset so values from an earlier session do not leak into
		// this sign-in.
		JunosApplication.setServerSupportForChromeOs(false);
		JunosApplication.setServerSupportDisablePHC(false);
		JunosApplication.setServerSupportForHmacVersion(false, "");
		try {
			// The token helper is needed for soft-token sign-in; if it cannot be created, the
			// activity closes.
			m_libHelper = RSASecurIDLibHelper.getInstance(this);
		} catch (SecurIDLibException e) {
			e.printStackTrace();
			finish();
			return;
		}

        Log.d("SignInActivity","isReactUI :"+ false);
		SettingsUtil.setStringValueForKey("SignInStarted", "true");
		cancelFailOverNotification();
		// The window feature must be requested before setContentView.
		boolean isTitleNeeded = requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mProgressDialog = new ProgressDialog(this);
		setTitle(isTitleNeeded);
		createWebView();
		boolean profileUpdated = parseIntentExtras();
		createSpinnerURL();
		startSession(profileUpdated);

	}

	/**
	 * Launches sign-in from outside an activity. PULSE_START_VPN is always set, and
	 * PULSE_RESUME_VPN only for a non-empty DSID, so parseIntentExtras resumes the session or only
	 * prepares preferences for the profile.
	 */
	public static void startActivity(Context context, String dsid, String host, boolean isKnox, long profileId) {
		Intent intent = new Intent(context, SignInActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("KNOX", isKnox);
		intent.putExtra("DSID", dsid);
		intent.putExtra(PULSE_START_VPN, true);
		if (!dsid.isEmpty()) {
			intent.putExtra(PULSE_RESUME_VPN, true);
		}
		intent.putExtra("HOST", host);
		intent.putExtra(PULSE_PROFILE_ID, profileId);
		context.startActivity(intent);
	}

	/**
	 * A manager exists only when loadUrl saw a smart connection set profile with a connection set.
	 */
	private boolean isSmartConnectionVpnProfile() {
		return (smartConnectionSetManager != null);
	}

	/**
	 * Marks connectingUrl failed and asks the manager for the next URL, whose reachable address
	 * arrives in onFailOverUrlResolved. Returns true when that hand-off happened, so the caller
	 * stops its own failure handling.
	 */
	private boolean callNextSmartConnectionSetFailOverUrl() {
		if (isSmartConnectionVpnProfile()  &&
				smartConnectionSetManager.hasNextFailOverUrl()) {
			smartConnectionSetManager.onFailOverUrlConnectionFailure(connectingUrl);
			smartConnectionSetManager.getNextFailOverUrl();
			if(!isShowingFailOverNotification) {
				showFailOverNotification(getString(R.string.vpn_primary_url_connection_failed));
			}
			showProgressDialogWithCancel(getString(R.string.loading));
			return true;
		}
		return false;
	}

	/**
	 * Uses the Pixel-style icon on devices whose brand is "google" and the normal status icon
	 * elsewhere.
	 */
	private void showFailOverNotification(String message) {
		isShowingFailOverNotification = true;
        int resId = R.drawable.status_icon;
        if (Build.BRAND.equals("google")){
            resId = R.drawable.pixel_status_icon;
        }
        NotificationUtil.showVpnNotification(getApplicationContext(), NotificationUtil.FAILOVER_NOTIFICATION_ID,
        resId, getString(R.string.app_name), message);
	}

	private void cancelFailOverNotification() {
		NotificationUtil.cancelPulseNotification(m_context, NotificationUtil.FAILOVER_NOTIFICATION_ID);
		isShowingFailOverNotification = false;
	}

	private void setTitle(boolean isTitleNeeded) {
		TextView title = (TextView) findViewById(R.id.header_title);
		if (isTitleNeeded && title != null) {
			title.setText(R.string.sign_in);
		}
	}

	// Removes the webview's session cookies
	protected void clearSessionCookie() {
		CookieManager.getInstance().removeSessionCookies(null);
	}


	/**
	 * Selecting a profile hides the WebView, clears the real URL and managers, and calls loadUrl.
	 * Selections are ignored while a session is being resumed.
	 */
	private void createSpinnerURL() {
		mVpnUrlSpinner = (Spinner) findViewById(R.id.profile);
		mVpnUrlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int position, long id) {
				if(!mResumeSession) {
					// The list holds the profiles plus one extra item, so this only ends the
					// activity when there are no profiles and that item is chosen.
					if (position == getApplicationReference()
							.getProfiles().size() && position == 0) {
						finish();
					} else {
						mWebView.setVisibility(View.GONE);
						getApplicationReference().setRealSignInUrl(null);
						getApplicationReference()
								.setManagers(null);
						// Keeps the existing mProfile object when its name is at the selected
						// position, so a KNOX or intent profile is not swapped for the list copy.
						VpnProfile selected = mProfile != null && position == adapter.getPosition(mProfile.getName()) ? mProfile : getApplicationReference().getProfiles().get(position);
						mProfile = selected;
						// A URL not valid for smart connection sets shows a toast and closes the
						// activity.
						if (!StringUtil.isValidSmartConnectionSetUrl(selected.getUrl())) {
							SMUtility.showInvalidUrlToast();
							finish();
						} else {
							loadUrl(selected);
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {}
		});
		// With the profile spinner disabled, the selection is fixed by updateSpinnerAdapter.
		if(!JunosApplication.USE_PROFILES_SPINNER){
			mVpnUrlSpinner.setEnabled(false);
		}
	}

	/**
	 * JavaScript and DOM storage are enabled because sign-in relies on injected scripts. The cache
	 * is cleared, and stored client-certificate choices are cleared from Lollipop on so each login
	 * reaches onReceivedClientCertRequest again.
	 */
	@SuppressLint("NewApi")
	private void createWebView() {
		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.clearCache(true);
		int flags = android.view.View.SCROLLBARS_OUTSIDE_OVERLAY;
		mWebView.setScrollBarStyle(flags);

		PackageManager manager = getPackageManager();
		try {
		    ApplicationInfo info = manager.getApplicationInfo(this.getPackageName(), 0);
		    if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		        Log.d("Application is debuggable");
		    } else {
		        Log.d("Application is in release mode");
		    }
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Could not find the package name " + this.getPackageName());
		}

		// Called before any page loads so the captured default user agent is the WebView's own.
		setUserAgent(false);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebView.clearClientCertPreferences(null);
		}
		setWebViewClient(mWebView);
	}

	private void parseAuthPages(WebView viewbrowser) {
		// Arms parseHtmlPage for one call, then has the page send its html markup back through the
		// bridge.
		mEnableJS_parsePage = true;
		viewbrowser.loadUrl("javascript:window.HTMLOUT.parseHtmlPage('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');", correlateLogAttrMap);
	}

	/**
	 * On a role-selection page, follows the link whose text equals the role. The role comes from
	 * the selected profile, replaced by signinRole when set; nothing happens if both are empty.
	 */
	private void selectRoleWithJavaScript(){
		String role="";
		int position=mVpnUrlSpinner.getSelectedItemPosition();
		List<VpnProfile> profiles = getApplicationReference().getProfiles();
		VpnProfile profile = profiles.get(position);
		if(profile != null) {
			role = profile.getRole();
		}
		if (!TextUtils.isEmpty(signinRole)) {
			role = signinRole;
		}

		if (TextUtils.isEmpty(role))
			return;

		String js="javascript:{"
			+ "var script=document.createElement('script');"
			+ "script.type='text/javascript';"

			+ "var role = '" + escapeJsString(role) + "';"

			+ "var aElems = document.getElementsByTagName('a');"
			+ "var aElemsLength = aElems.length;"
			+ "for (var i = 0; i < aElemsLength; i++) {"
			+ "    var aElemsRole = aElems[i].innerHTML;"
			+ "    var aElemsHref = aElems[i].href;"
			+ "    if (aElemsRole == role) {"
			+ "        document.location.href =  aElemsHref;"
			+ "        break;"
			+ "    }"
			+ "}"
			+ "document.getElementsByTagName('head').item(0).appendChild(script); };";
		mWebView.loadUrl(js, correlateLogAttrMap);
	}

	/**
	 * Drives sign-in from page events: it tracks SSL acceptance per host, redirect loops and
	 * fail-over. Once setFinished is called, later callbacks stop early.
	 */
	private class StopWebViewClient extends WebViewClient {
		private static final String TAG = "StopWebViewClient";
		/**
		 * mIsSSLCancelled and mIsSdpRevokeCheckInvoked make onPageFinished return early; the two
		 * host fields remember which host the user accepted a certificate for.
		 */
		private boolean mIsSSLCancelled;
        private boolean mIsSdpRevokeCheckInvoked;
		private String mSslPendingHost;
		private String mSslAcceptedHost;

		private boolean mIsFinished = false;
		public void setFinished() {
			mIsFinished = true;
		}

        /**
         * True until the first login.cgi finishes; while true, a certificate profile's login.cgi
         * page is not handled in onPageFinished.
         */
        private boolean mShouldLoadPrimaryUrl = true;

		/**
		 * Counts consecutive identical login URLs; returns true once more than four repeats have
		 * been seen.
		 */
		private boolean fallInLoginInfiniteLoop(String url) {
			if (url.equalsIgnoreCase(mPreviousLoginUrl))
				mInfiniteRedirectLoginLoopCount++;
			mPreviousLoginUrl = url;
			if (mInfiniteRedirectLoginLoopCount > INFINITE_REDIRECT_LOGIN_MAX_LOOP_COUNT) {
				return true;
			}
			return false;
		}

		private boolean isWhitelistedThirdpartyAppLaunch(String url){
			if(url != null && url.startsWith(WHITELISTED_THIRDPARTYAPP_URL_SCHEME
					+ "://")){
				return true;
			}else{
				return false;
			}
		}

		/**
		 * Auto-reconnect is a stored preference, read fresh each time it is needed.
		 */
		private boolean isAutoReconnectEnable(){
			SharedPreferences prefs = getSharedPreferences(
				    "Profile Preferences", MODE_PRIVATE);
			return prefs.getBoolean("auto_reconnect", false);
		}

		private void testSecondaryAuthFail(String url){
			if(url.contains(URL_TEXT_SECONDARY_AUTH_FAIL)){
				// Secondary auth failed, dialog will ask user to quit or continue
				showDialog(DIALOG_SECONDARY_AUTH_FAIL);
			}
		}

		/**
		 * Returns false for a certificate profile's first login.cgi, which onPageStarted or
		 * handleLoginCgi handle, and for a spinner position outside the profile list.
		 */
		private boolean shouldWebpageBeLoaded(String url) {
			if (url.contains("login.cgi")) {
				final int position = mVpnUrlSpinner.getSelectedItemPosition();
				if (position >= getApplicationReference().getProfiles().size()) {
					Log.e("Selected spinner position is invalid.");
					return false;
				}
				VpnProfile profile = getApplicationReference().getProfiles().get(position);
				Log.d("mShouldLoadPrimaryUrl: " + mShouldLoadPrimaryUrl);
				if (profile.isCert() && mShouldLoadPrimaryUrl) {
					Log.d("login.cgi for cert auth is not handled in onPageFinished");
					return false;
				}
			}
			return true;
		}

		/**
		 * True when the selected profile is SDP; used after an SSL handshake error to check
		 * enrollment.
		 */
		private boolean shouldCheckSdpEnrollmentStatus() {
			final int position = mVpnUrlSpinner.getSelectedItemPosition();
			final List<VpnProfile> profiles = getApplicationReference().getProfiles();
			if (position >= profiles.size()) {
				Log.e(TAG, "Check SDP enrollmentStatus. mVpnUrlSpinner out of bound");
				return false;
			}
			VpnProfile profile = profiles.get(position);
			return profile.isSDPProfile();
		}

		/**
		 * Accepting remembers the pending host so later SSL errors from it proceed without asking,
		 * and sets the trust flag used by UI-less certificate login; cancelling stops the load.
		 */
		private void showSSLErrorDialog(SslErrorHandler sslErrorHandler, SslCertificate certificate) {
			AlertDialogUtil.showSSLCertErrorDialog(new AlertDialogUtil.CertAlertDialog.SslErrorHandlerListener() {
				@Override
				public void onAccept() {
					showProgressDialogWithCancel(getString(R.string.loading));
					mIsSSLCancelled = false;
					mIcsTrustAcceptedByUserAtLogin = true;
					mSslAcceptedHost = mSslPendingHost;
					sslErrorHandler.proceed();
				}

				@Override
				public void onCancel() {
					mIsSSLCancelled = true;
					sslErrorHandler.cancel();
				}
			}, certificate, SignInActivity.this);
		}

        /**
         * Handles each finished page. It injects role or page-parsing scripts and starts
         * host-check or login steps. It records auth-failure reasons and runs fail-over. When the
         * profile host returns the session cookie, it saves the cookies and starts the session.
         */
        @Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished(), url = " + url);

			// After a cancelled SSL prompt or an SDP revocation check, only the dialog is hidden.
			if(mIsSSLCancelled || mIsSdpRevokeCheckInvoked) {
				hideProgressDialog();
				Log.d("User cancelled ssl certificate, Page is not loaded. Returning");
				return;
			}
			if(hideProgressonHCfail) {
				hideProgressDialog();
				hideProgressonHCfail = !hideProgressonHCfail;
			}


            if (url.contains("play.google.com")) {
                hideProgressDialog();
                return;
            }

            if (url.contains("login.cgi"))
                mShouldLoadPrimaryUrl = false;
            // Invalid URLs and certificate login pages handled elsewhere stop here before any
            // script injection.
            if (!StringUtil.isValidUrl(url) || !shouldWebpageBeLoaded(url)) {
				Log.d("Page should not be displayed. Returning");
				mShouldLoadPrimaryUrl = false;
				return;
			}
            // Disables the HTML bridge; welcome.cgi URLs re-enable it in onPageStarted or
            // shouldOverrideUrlLoading.
            mEnableJS = false;
			if (bGotHCParams) {
				view.setVisibility(View.GONE);
			}

			testSecondaryAuthFail(url);

			// A remediation page puts the connection into limited connectivity; install failures
			// also clear session cookies.
			if (url.contains("remediate.cgi")) {
				if(url.contains("step=installfail")){
					Log.d(TAG, "Clear Session cookie");
					clearSessionCookie();
				}
				getApplicationReference().getConnectionStatusManager().setLimitedConnectivity(true);
				if(mHandshakeProperties != null) {
					String msgURL = mHandshakeProperties.getProperty("MSGURL1", "none");
					// A handshake message URL keeps the progress dialog for this page and is
					// dropped so the next remediation page hides it.
					if(!msgURL.equalsIgnoreCase("none")) {
						mHandshakeProperties = null;
					}
				} else {
					hideProgressDialog();
				}
			}

			if (url.contains("p=select-role") || url.contains("p=select%2Drole")) {
				selectRoleWithJavaScript();
			} else {
				parseAuthPages(view);
			}

			if(mIsFinished){
				return;
			}

			String cookies;
			cookies = getWebKitCookies(url);
			// Also consumes a pending DeleteSession flag from the host check.
			int hostcheckerStatus = checkSecurityStatus(url, cookies);
			mVpnUrlSpinner.setClickable(true);

			// After the user cancels, the page is not processed further.
			if (dialogState == DIALOG_IS_CANCELLED)
				return;
			dialogState = DIALOG_NOT_CANCELLABLE;

			// The first welcome.cgi URL seen becomes the real sign-in URL saved with the session.
			if (!getApplicationReference().isRealUrlProcessed()) {
				if (url.contains("welcome.cgi")) {
					getApplicationReference().setRealSignInUrl(url);
				}
			}

			if (cookies != null) {
				reconnectRetryCount = 0; // Reset counter
				Log.d("StopWebViewClient", "Retry counter set back to 0");
				if (hasSessionCookie(cookies)) {
					Log.d(TAG, "DSID set");
				}
			}
			// A hidden WebView on the sign-in page without a session cookie continues through
			// logIn, or stops when the host check failed.
			if ((view.getVisibility() == View.GONE) &&
					(getApplicationReference().isRedirectPageLoaded() == false) &&
					(getApplicationReference().isRealUrlProcessed() == true) &&
					(hasSessionCookie(cookies) == false)) {
				// login form page, hostchecker verification
				if (hostcheckerStatus == NO_HOST_CHECK_REQUIRED) {
					logIn(view, cookies,url);
				} else if (hostcheckerStatus == HOST_CHECK_FAILED) {
					// Cancel the current dialog
					hideProgressDialog();
					mWebView.stopLoading();
				}
			}

			Log.d(TAG, "On page finished : " + url);


			// Maps each welcome.cgi failure code to a reason for VpnSamsungKnoxService. Order
			// matters because these are substring tests; e.g. "p=failed&auth=2" takes the first
			// branch.
			if(url!=null && url.contains("welcome.cgi?p=")){
				boolean authResult = true;
				if(url.contains("welcome.cgi?p=failed")){
					VpnSamsungKnoxService.setAuthFailedString("Authentication Failed");}
				else if(url!=null && url.contains("welcome.cgi?p=not-allowed")){
					VpnSamsungKnoxService.setAuthFailedString("Access Denied");}
				else if(url!=null && url.contains("welcome.cgi?p=admins-only")){
					VpnSamsungKnoxService.setAuthFailedString("Access Denied");}
				else if(url!=null && url.contains("welcome.cgi?p=ip-denied")){
					VpnSamsungKnoxService.setAuthFailedString("Address Denied");}
				else if(url!=null && url.contains("welcome.cgi?p=ua-denied")){
					VpnSamsungKnoxService.setAuthFailedString("Browser Denied");}
				else if(url!=null && url.contains("welcome.cgi?p=no-auth")){
					VpnSamsungKnoxService.setAuthFailedString("Not Authenticated");}
				else if(url!=null && url.contains("welcome.cgi?p=ip-blocked")){
					VpnSamsungKnoxService.setAuthFailedString("Address Blocked");}
				else if(url!=null && url.contains("welcome.cgi?p=short-passwd")){
					VpnSamsungKnoxService.setAuthFailedString("Password Too Short");}
				else if(url!=null && url.contains("welcome.cgi?p=ssl-v3")){
					VpnSamsungKnoxService.setAuthFailedString("SSL v3 Required");}
				else if(url!=null &&url.contains("welcome.cgi?p=ssl-weak")){
					VpnSamsungKnoxService.setAuthFailedString("SSL Stronger Ciphers Required");}
				else if(url!=null && url.contains("welcome.cgi?p=admin-recovery")){
					VpnSamsungKnoxService.setAuthFailedString("Disabled by Admin");}
				else if(url!=null && url.contains("welcome.cgi?p=changed-password")){
					VpnSamsungKnoxService.setAuthFailedString("Password Change Required");}
				else if(url!=null && url.contains("welcome.cgi?p=account-locked-out")){
					VpnSamsungKnoxService.setAuthFailedString("Account Disabled");}
				else if(url!=null && url.contains("welcome.cgi?p=account-expired")){
					VpnSamsungKnoxService.setAuthFailedString("Account Expired");}
				else if(url!=null && url.contains("welcome.cgi?p=no-access")){
					VpnSamsungKnoxService.setAuthFailedString("Authentication Denied");}
				else if(url!=null && url.contains("welcome.cgi?p=max-sessions")){
					VpnSamsungKnoxService.setAuthFailedString("Too Many Sessions");}
				else if(url!=null && url.contains("welcome.cgi?p=feature-unlicensed")){
					VpnSamsungKnoxService.setAuthFailedString("Feature Not Licensed");}

				else if(url!=null && url.contains("welcome.cgi?p=denied-checkhostname")){
					VpnSamsungKnoxService.setAuthFailedString("Hostname Denied");}
				else if(url!=null && url.contains("welcome.cgi?p=no-roles")){
					VpnSamsungKnoxService.setAuthFailedString("No Role");}
				else if(url!=null && url.contains("welcome.cgi?p=too-many")){
					VpnSamsungKnoxService.setAuthFailedString("Too Many Sessions");}
				else if(url!=null && url.contains("welcome.cgi?p=installfail")){
					VpnSamsungKnoxService.setAuthFailedString("Install Failed");}
				else if(url!=null && url.contains("welcome.cgi?p=revoked-cert")){
					VpnSamsungKnoxService.setAuthFailedString("Certificate Revoked");}
				else if(url!=null &&  url.contains("welcome.cgi?p=wrong-cert")){
					VpnSamsungKnoxService.setAuthFailedString("Wrong Certificate");}
				else if(url!=null && url.contains("welcome.cgi?p=passwordExpiration")){
					VpnSamsungKnoxService.setAuthFailedString("Password Expired");}
				else if(url!=null && url.contains("welcome.cgi?p=device%2Ddenied")){
					VpnSamsungKnoxService.setAuthFailedString("Device ID Validation Failed");
				}else{
					authResult = false;
				}
				// A known failure first tries the next fail-over URL; only without one is the
				// auth-failed status set.
				if(authResult){
					if(callNextSmartConnectionSetFailOverUrl()){
						showProgressDialogWithCancel(getString(R.string.loading));
						return;
					}
					else {
						VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
						if(m_isPerAppVpn) {
							hideProgressDialog();
						}
					}

				}

			}

			try {
				boolean samlRequest = url.contains("saml2?SAMLRequest=");
				if(samlRequest){
					Log.d("Got saml Request");
				}

				if((getProfile().isSDPProfile())&&(JunosApplication.getApplication().isSDPVersion3())) {
					isPztSamlRequest = samlRequest;
				} else {
					isSamlRequest = samlRequest;
				}

				// Success means a page on the profile's host with the session cookie. All
				// connection settings are then saved to the profile's cookie preferences before
				// the WebView is destroyed and the session starts.
				URL baseUrl = new URL(url);
				if (baseUrl.getAuthority().equals(mProfileHost) && hasSessionCookie(cookies)) {
					String connection = baseUrl.getAuthority();

					// if this is a successful connection, then save all prefs
					// (connection, cookies etc), default profile: profileName
					// in profile_pref_name
					Prefs cfgCookies = JunosApplication.getApplication()
							.getCookiePrefs(getProfile());
					cfgCookies.putString("connection", connection);
					cfgCookies.putString("cookies", cookies);
					cfgCookies.putString("real_url", getApplicationReference()
							.getRealSignInUrl());
					cfgCookies.putString("name",mActiveProfileName);
					cfgCookies.putBoolean("per_app_vpn", getApplicationReference().isPerAppVpn());
					cfgCookies.putBoolean("force_fips", getApplicationReference().isForceFips());
					cfgCookies.putBoolean("third_party_vpn", getApplicationReference().isThirdPartyVpn());
					cfgCookies.putString("caller_pkg_name",
							 getApplicationReference().getCallerPkgName());
                    cfgCookies.putBoolean("host_checker",
                             getApplicationReference().isServerHasHostChecker());
                    cfgCookies.putBoolean(HC_LIMITED_CONN,
						 getApplicationReference().getConnectionStatusManager().isLimitedConnectivity());
					if((getProfile().isSDPProfile() && (JunosApplication.getApplication().isSDPVersion3()))) {
						Log.d(getProfile().getName() + " is " + (isPztSamlRequest ? "PZT SAML Profile" : "PZT non SAML Profile"));
						cfgCookies.putBoolean("isSamlProfile", isPztSamlRequest);
					}else {
						Log.d(getProfile().getName() + " is " + (isSamlRequest ? "classic SAML Profile" : "classic non SAML Profile"));
						cfgCookies.putBoolean("isSamlProfile", isSamlRequest);
					}
					cfgCookies.commit();

					mWebView.setVisibility(View.GONE);
					SessionUtil.stopAndDestroyWebView(mWebView);
					stopHcService();
					startSession(false, baseUrl.getAuthority(), cookies);
					if (isSmartConnectionVpnProfile()) {
						smartConnectionSetManager.onFailOverUrlConnectionSuccess(connectingUrl);
					}

				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()
							&& mProfile != null && !mProfile.isCert()) {
						mProgressDialog.dismiss();
					}
					if (mProfile != null && mProfile.isCert() && (url.contains("p=select-role")
							|| url.contains("p=select%2Drole") || url.contains("p=wrong%2Dcert"))) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
					if(url.contains("welcome.cgi")){
						if(m_isPreSignIn && mProfile != null && mProfile.isCert()){
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							m_isPreSignIn = false;
						}
					}
					if (((isSamlRequest||isPztSamlRequest)
							|| (url.contains("/login") && !TextUtils.isEmpty(cookies))) &&
							(mProfile != null && mProfile.isCert()) &&
							(mProgressDialog != null && mProgressDialog.isShowing())) {
						mProgressDialog.dismiss();
					}
					// Servers marked by the DSSignInURL cookie keep the login in the WebView;
					// without it, cookies for the wrong host try fail-over before the invalid-URL
					// alert.
					if (m_isPcsUrl) {
						if (mWebView.getVisibility() == View.GONE) {
							view.setVisibility(View.VISIBLE);
						}
					} else {
						Log.e("got wrong cookies for url " + baseUrl + " " + cookies);
						if (!isFinishing()) {
							if(callNextSmartConnectionSetFailOverUrl()){
								showProgressDialogWithCancel(getString(R.string.loading));
								return;
							}
							AlertDialog.Builder alert = new AlertDialog.Builder(SignInActivity.this);
							alert.setTitle(R.string.enter_valid_server_url)
									.setMessage(R.string.enter_valid_url_message)
									.setCancelable(false)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									});
							AlertDialog dialog = alert.create();
							// The alert is created but shown only when auto-reconnect is off or
							// its retries are used up.
							if(reconnectRetryCount >= maxReconnectRetries || !isAutoReconnectEnable()){
								dialog.show();
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				Log.printStackTrace(e);
			}

	}

		/**
		 * Re-enables the HTML bridge for welcome.cgi pages. The first time their cookies contain
		 * DSSignInURL, it sets the server flags and refreshes the user agent.
		 */
		private void checkPcsUrl(String url) {
			if (url.contains("welcome.cgi")) {
				mEnableJS = true;
				String cookies;
				cookies = getWebKitCookies(url);
				if ((m_isPcsUrl == false) && (cookies != null) && cookies.contains(PCS_COOKIE_NAME)) {
					m_isPcsUrl = true;
					SessionUtil.setServerFlagsFromCookie(cookies);
					setUserAgent(false);
				}
			}
		}

		/**
		 * Marks each load as busy. For UI-less certificate profiles, login.cgi is stopped and
		 * handed to handleLoginCgi with the last realm added. Such URLs and favicon.ico are
		 * recorded so the stop error is ignored. No network closes the activity.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("StopWebViewClient", "onPageStarted(), url = " + url);

			// We use tls 1.2 for ui-less hc in classic cert auth profile if server supports to it
			if (mProfile.isCert() && JunosApplication.getApplication().getTls12ForCertAuth() && !mProfile.isSDPProfile() &&
					(url.contains("favicon.ico") || url.contains("login.cgi"))) {
				if (url.contains("login.cgi")) {
					runOnUiThread(() -> mWebView.stopLoading());
                    String realm = SessionUtil.extractLastRealm(getWebKitCookies(url));
                    // E.g. ".../login.cgi" with a saved last realm R becomes
                    // ".../login.cgi?realm=R"; a URL already naming a realm is passed unchanged.
                    handleLoginCgi(!TextUtils.isEmpty(realm) && !url.contains("realm=") ? url + "?realm=" + realm : url);
				}
				interceptIgnoredUrls.add(url);
			}

			if(!SMUtility.isConnectionAvailableWithAlert(SignInActivity.this)){
				finish();
				return;
			}

			if(!mIsFinished) {
				mVpnUrlSpinner.setClickable(false);
				if(m_isPerAppVpn) {
					showProgressDialogWithoutCancel(getString(R.string.starting_vpn, getString(R.string.app_name)));
				} else {
					showProgressDialogWithCancel(getString(R.string.loading));
				}
				isError = false;
			}
			checkPcsUrl(url);
		}

		/**
		 * For certificate profiles the first login.cgi starts secureCertLogin; returns whether
		 * that happened.
		 */
		private boolean handleLoginCgi(String url) {
			boolean loginCgiCertAuth = false;
			Log.d("handleLoginCgi(), contains login.cgi, url = " + url + ", cookies = " + getWebKitCookies(url));
			if(mProfile.isCert()) {
				if (!mIsLoginCgiLoaded) {
					secureCertLogin(url);
					mIsLoginCgiLoaded = true;
					loginCgiCertAuth = true;
				}
			}
			return loginCgiCertAuth;
		}

		/**
		 * Answers a server's client-certificate request. The selected profile's certificate is
		 * loaded on a worker thread; SDP version 3 adds keystore CA certificates. If the key
		 * cannot be read, the keystore chooser resumes later via loadUrl.
		 */
		@Override
		public void onReceivedClientCertRequest(WebView view,
				ClientCertRequest request) {
			Log.d("client cert request received");
			final ClientCertRequest req = request;
			final int position = mVpnUrlSpinner.getSelectedItemPosition();
			List<VpnProfile> profiles = getApplicationReference().getProfiles();
			if (position >= profiles.size()) {
				Log.e(TAG, "position out of bound in onReceivedClientCertRequest");
				req.cancel();
				return;
			}
			final VpnProfile profile = profiles.get(position);
			if(mProgressDialog != null) {
				mProgressDialog.show();
			}
			// Getting the private key and certificate may take some seconds
			// and should not be run on UI thread.
			new Thread(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					try {
						ClientCertificate clientCertificate = CertUtil.getCertificate(profile);
						if (clientCertificate == null
								|| clientCertificate.getCertArray() == null
								|| clientCertificate.getPrivateKey() == null) {
							// No key or chain: the request is cancelled so the server continues
							// without a certificate, and the user is told to check it.
							req.cancel();
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(SignInActivity.this, getString(R.string.junos_connection_exception_toast)
											+ getString(R.string.check_certificate), Toast.LENGTH_LONG).show();
										hideProgressDialog();
									mVpnUrlSpinner.setClickable(true);
								}});
						} else {
                            if (profile.isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
                                KeystoreCertUtil keystoreCertUtil = new KeystoreCertUtil();
                                clientCertificate.addCertArray(keystoreCertUtil.getSDPClientCACertsFromKeystore(JunosApplication.getApplication()));
                                X509Certificate[] certs =  clientCertificate.getCertArray();
                                for(X509Certificate cc :certs){
                                    Log.d("serialnumber:"+cc.getSerialNumber());
                                }
                            }
							// Recorded before proceeding so later steps use the profile whose
							// certificate was sent.
							getApplicationReference().setActiveProfileName(profile.getName());
							req.proceed(clientCertificate.getPrivateKey(),
									clientCertificate.getCertArray());
						}
					} catch (KeyChainException e) {
						Log.d("StopWebViewClient", "Could not access client certificate, asking user to select it");
						m_certAuthUrl = profile.getUrl();
						m_certAuthCertAlias = profile.getCertAlias();
						chooseCertFromKeystore(m_certAuthUrl,
								m_certAuthCertAlias, KEYSTORE_ACCESS_REQUEST_CODE_PREAUTH);
					}
				}
			}).start();
		}

		/**
		 * SSL errors from a host the user already accepted proceed. Profiles that require a
		 * trusted server certificate accept only a host-name mismatch whose hash matches the
		 * stored one; other errors show an alert that closes. Otherwise the user is asked.
		 */
		@SuppressLint("WebViewClientOnReceivedSslError")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {

			String sslHost = Uri.parse(error.getUrl()).getHost();
			if(mIcsTrustAcceptedByUserAtLogin && sslHost != null && sslHost.equals(mSslAcceptedHost)){
				Log.d("onReceivedSslError, invoking ::proceed()");
				handler.proceed();
				return;
			}
			boolean trustRequired = false;
			int position = mVpnUrlSpinner.getSelectedItemPosition();
			VpnProfile profile;
			String profileUrl = "";
			if (position >= getApplicationReference().getProfiles().size()) {
				profile = null;
			} else {
				profile = getApplicationReference().getProfiles().get(position);
			}
            if(profile != null && !profile.isSDPProfile()) {
                trustRequired = SettingsUtil.getTrustedServerCertRequired(profile);
            	profileUrl = profile.getUrl();
            }

			hideProgressDialog();
			if(trustRequired) {
				if (SslError.SSL_IDMISMATCH == error.getPrimaryError() && SessionUtil.validateCertHash(profileUrl, error.getCertificate())) {
					handler.proceed();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(SignInActivity.this);
					alert.setTitle(R.string.connection_failed_title);
					alert.setMessage(R.string.connection_failed_message);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					if (!isFinishing()) {
						alert.show();
					}
				}
			} else {
				if (!mIsFinished) {
					mSslPendingHost = sslHost;
					showSSLErrorDialog(handler, error.getCertificate());
				}
			}
		}

		/**
		 * Ignores errors from loads stopped on purpose. Host-lookup errors (-2, ERROR_HOST_LOOKUP)
		 * retry after 2000 ms, up to 10 times, when auto-reconnect is on. Other errors show a
		 * toast and record auth failure; an SSL handshake error on an SDP profile also checks
		 * enrollment and closes.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, final String failingUrl) {

			Log.d("StopWebViewClient", "onReceivedError errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl);
			if (interceptIgnoredUrls.contains(failingUrl)) {
				Log.d("Ignore the error");
				interceptIgnoredUrls.remove(failingUrl);
				return;
			}
			if (errorCode == -2 && reconnectRetryCount < maxReconnectRetries  && isAutoReconnectEnable()) {

				mWebView.postDelayed(new Runnable() {

					@Override
					public void run() {
						Log.d("StopWebViewClient", "Retry for errorCode=" + errorCode + "retry number :" + reconnectRetryCount);
						Log.d("StopWebViewClient", "ConnectingURL=" + connectingUrl);
						Log.d("StopWebViewClient", "failingUrl=" + failingUrl);

						Log.d("StopWebViewClient", "connectFailOverUrl=" + connectFailOverUrl);
						Log.d("StopWebViewClient", "getProfile().getUrl()="+ getProfile().getUrl());
						// The retry loads the failing URL, not the profile URL, so a redirect
						// target is retried where it failed.
						connectingUrl = failingUrl;
						loadWebViewUrl();
						reconnectRetryCount++;
					}

				}, 2000);

			} else {
				final String error = PulseUtil.getWebViewError(errorCode, SignInActivity.this);
				Toast.makeText(SignInActivity.this, error, Toast.LENGTH_LONG).show();
				if (view != null){
					view.setVisibility(View.GONE);
				}
				if (mVpnUrlSpinner != null) {
					mVpnUrlSpinner.setClickable(true);
				}
				Log.d("StopWebViewClient", "onReceivedError errorCode=" + errorCode + " description=" + error + " failingUrl=" + failingUrl);
				isError = true;
				VpnSamsungKnoxService.setAuthFailedString(error);
				VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
				hideProgressDialog();

				if (errorCode == ERROR_FAILED_SSL_HANDSHAKE &&
						shouldCheckSdpEnrollmentStatus() && !isFinishing()) {
					mIsSdpRevokeCheckInvoked = true;
					getApplicationReference().checkSDPEnrollStatus();
					finish();
				}
			}
		}

		/**
		 * Shows a username and password dialog for HTTP authentication; submitting passes the
		 * values to the handler and cancelling cancels it. After setFinished the dialog is not
		 * shown.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler authHandler, String host, String realm) {
			LayoutInflater factory = LayoutInflater.from(SignInActivity.this);
			AlertDialog dialog = new AlertDialog.Builder(SignInActivity.this).create();
			dialog.setTitle(R.string.app_name);
			View authenticationView = factory.inflate(R.layout.autentication_dialog, null);
			final EditText usernameView = (EditText) authenticationView.findViewById(R.id.username);
			final EditText passwordView = (EditText) authenticationView.findViewById(R.id.password);
			final Button loginButton = (Button) authenticationView.findViewById(R.id.submit);

			final AlertDialog loginDialog = dialog;
			loginButton.setOnClickListener(v -> {
				authHandler.proceed(usernameView.getText().toString(), passwordView.getText().toString());
				loginDialog.dismiss();
			});

			dialog.setView(authenticationView);
			dialog.setOnCancelListener(d -> {
				authHandler.cancel();
				loginDialog.dismiss();
			});
			if (mIsFinished) {
				return;
			}
			dialog.show();

		}

		/**
		 * Only logs; returning null lets the WebView load every request itself.
		 */
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			Log.d("shouldInterceptRequest, url = " + request.getUrl().toString());
            return null;
		}

		/**
		 * Routes navigation. Whitelisted schemes go to the system and the soft-token scheme is
		 * turned into a code and submitted. It also handles login loops, login.cgi and credential
		 * capture, and adds the UDID cookie. Non-SDP welcome.cgi is reloaded with the device ID
		 * header.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("shouldOverrideUrlLoading(), url = " + url);
			if (isWhitelistedThirdpartyAppLaunch(url)) {
				Log.d(TAG, "url is whitelisted to be launched by third party application" + url);
				view.getContext().startActivity(
						new Intent("android.intent.action.VIEW",
						Uri.parse(url)));
				return true;
			}
			final int position = mVpnUrlSpinner.getSelectedItemPosition();
			if (position >= getApplicationReference().getProfiles().size()) {
				Log.e(TAG, "position out of bound in shouldOverrideUrlLoading");
				return false;
			}
			final VpnProfile profile = getApplicationReference().getProfiles().get(position);

			// Check to see whether we have received a junospulse:// URL.  If
			//  soft token is not configured, we want the system to do
			//  whatever it was going to do (doing nothing most likely)
			//  instead of asking us to perform soft token authentication.
			if (url.contains("junospulse://")) {
				Log.d(TAG, "received junospulse:// URL");
				if (!profile.isSoftToken()) {
					Log.d(TAG, "Soft token not configured. Pass junospulse:// URL to system");
					return false;
				} else {
					// The PIN is passed in the "password" query parameter
					Uri uri = Uri.parse(url);
					m_pin = uri.getQueryParameter("password");
					m_tokenSerialNumber = profile.getKeyPath();
					TokenMetadata tokenMetadata =
							m_libHelper.getTokenMetadata(m_tokenSerialNumber);
					Otp tokenCode = null;
					if (tokenMetadata != null) {
						tokenCode =
							m_libHelper.getTokenCode(
								tokenMetadata.getSerialNumber(), m_pin);
					}
					else {
						Log.d(TAG, "active token is null");
					}

					String passwordString = m_pin;
					if (tokenCode == null) {
						// Without an OTP the entered PIN is passed on as is,
						//  there is no user notification here.
						Log.d(TAG, "Not able to get OTP. Invalid PIN entered");
						passwordString = m_pin;
					}
					else {
						int type = tokenMetadata.getType();
						if (type == 31) {
							passwordString = tokenCode.getOtp();
						}
						else if (type == 33) {
							passwordString = tokenCode.getOtp();
						}
						else {
							passwordString = m_pin + tokenCode.getOtp();
						}
					}

					// Submits the computed value by POST to login.cgi, undoing the GET and custom
					// action the soft-token setup script put on the form.
					String js = "javascript:{"
						+ "var script=document.createElement('script');"
						+ "script.type='text/javascript';"

						+ "var passwordInput = document.getElementById('password');"
						+ "passwordInput.value = '"+escapeJsString(passwordString)+"';"

						+ SessionUtil.getDeviceUuidScript()

						+ "var form = document.getElementById('frmLogin');"
						+ "form.method = 'POST';"
						+ "form.action = 'login.cgi';"
						+ "form.submit();"
						+ "document.getElementsByTagName('head').item(0).appendChild(script);"
					+ "};";
					mWebView.loadUrl(js, correlateLogAttrMap);
					return true;
				}
			}
			if (url.contains("welcome.cgi")) {
				mEnableJS = true;
			}
			if(url.contains("login.cgi")) {
				Log.d("contains login.cgi");
				// A redirect loop ends sign-in; returning true stops this navigation.
				if (fallInLoginInfiniteLoop(url)) {
					Log.d(TAG, "fallInLoginInfiniteLoop : ERROR_LOGIN_REDIRECT_LOOP");
					onFallLoginInfiniteLoop();
					return true;
				}
				handleLoginCgi(url);
			}
			if(mSaveVpnAuthEnabled && profile.isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
				parseSignInCredentials(view, profile);
			}
			boolean samlRequest = url.contains("saml2?SAMLRequest=");
			if(samlRequest){
                Log.d("Got saml Request");
            }

			if((getProfile().isSDPProfile())&&(JunosApplication.getApplication().isSDPVersion3())) {
				isPztSamlRequest = samlRequest;
			} else {
				isSamlRequest = samlRequest;
			}
            Log.d(TAG, "shouldOverrideUrlLoading :" +url +" No");
            checkPcsUrl(url);
			// When UDID checking is on, a cookie with the device UDID is set for the URL before it
			// loads; an empty UDID sets nothing.
			if(JunosApplication.getApplication().getUDIDStatus()) {
				String udid = VpnRestrictions.getDeviceUdid();
				String cookie = "HTTP_X_CLIENT_UDID=" + udid + "; path=/";
				Log.d(TAG, "Sending UDID cookie for validation: " + PulseUtil.opaquify(udid));
				if (!TextUtils.isEmpty(udid)) {
					CookieManager.getInstance().setCookie(url, cookie);
					CookieManager.getInstance().flush();
				}
			}
			// Send the device ID header on the login page of a non SDP profile
			if(getProfile() != null && !getProfile().isSDPProfile() && url.endsWith("welcome.cgi")) {
				Map<String, String> customHeaders = new HashMap<String, String>();
				String deviceId = PulseUtil.getAndroidDeviceId();
				customHeaders.put("X-Pulse-Client-Device-ID", deviceId);
				mWebView.loadUrl(url, customHeaders);
				return true;
			}
			return false;
		}

        // save VPN auth credentials if enabled
		private void parseSignInCredentials(WebView view, VpnProfile profile) {
			// Reads the username and password fields as a JSON object with the profile name. Full
			// credentials are kept as transient credentials for loginActionWithJavaScript and
			// capturing is turned off, so it happens once.
			String js = "(function() { return { profileKey:'" + escapeJsString(profile.getName()) + "', " +
					"username: document.getElementById('username').value, password: document.getElementById('password').value };})();";
			view.evaluateJavascript(js, value -> {
				// converting JSON format string to credentials
				if(value != null) {
					VpnAuthCredentials credentials = null;
					try {
						Gson gson = new Gson();
						Log.d("parseSignInCredentials {}", "parsing VPN credentials");
						credentials = gson.fromJson(value, VpnAuthCredentials.class);
					} catch (com.google.gson.JsonSyntaxException e) {
						Log.d("parseSignInCredentials {}", "Failed to parse VPN credentials: " + e.getMessage());
					}
					if(credentials != null && !TextUtils.isEmpty(credentials.getProfileKey())
							&& !TextUtils.isEmpty(credentials.getUsername())
							&& !TextUtils.isEmpty(credentials.getPassword())) {
						getApplicationReference().setTransientVpnAuthCredential(credentials);
						mSaveVpnAuthEnabled = false;
					}
				}
			});
		}
    }

	/**
	 * ClientAuthenticator asks for a host check. Before one completes this activity runs it; after
	 * that, the saved result is returned at once and the saved preferences cleared.
	 */
	@Override
	public void onReceiveHoscheckerUrl(Context context, String hosCheckerURL, String page, HostCheckerCallback callback) {
		mHostCheckerResultCallback = callback;
		Log.d("onReceiveHoscheckerUrl, mHostCheckCompleted = " + mHostCheckCompleted);
		if (!mHostCheckCompleted) {
			startHC(mWebView, hosCheckerURL);
		} else {
			List<String> prefs = SessionUtil.getHostCheckerPrefs(mHostCheckerPrefs);
			mHostCheckerResultCallback.onMessageWithDetail(prefs.get(0), prefs.get(1));
			SessionUtil.clearPrefs(mHostCheckerPrefs);
			mHostCheckerResultCallback = null;
		}
	}

	/**
	 * An empty URL opens the remediation activity and closes this one. Otherwise the UI-less
	 * cookies are copied into the WebView store, DSSignInURL marks the server, and the URL loads
	 * after 3000 ms.
	 */
	@Override
	public void onReceiveRemediationMessage(Context context, URL url, String message) {
		Log.d("onReceiveRemediationMessage, url = " + url + ", profileUrl" + connectingUrl);
		if (!TextUtils.isEmpty(url.toString())) {
            Set<String> cookies =
                JunosApplication.getApplication().
                getCookiesUiLessHc();
            if ((cookies != null) && !cookies.isEmpty()) {
                SessionHeaders.getCookieDomain(url.toString());
                Iterator<String> iterator = cookies.iterator();
                while(iterator.hasNext()) {
                    String eachCookie = iterator.next().trim();
                    if(eachCookie.contains(PCS_COOKIE_NAME)) {
                        m_isPcsUrl = true;
                    }
                    CookieManager.getInstance().setCookie(url.toString(), eachCookie);
                }
                CookieManager.getInstance().flush();
            }
			mWebView.postDelayed(() -> mWebView.loadUrl(url.toString()), 3000);
		} else {
			SessionUtil.startRemediationActivity(context, message);
			finish();
		}
	}

	/**
	 * Checks server certificate trust in the background: trusted servers go straight to client
	 * auth; otherwise a non-cancellable warning lets the user refuse, which closes the activity,
	 * or accept, which trusts all certificates for this login.
	 */
	private void performCertAuth() {
		boolean isProfileConfiguredValidCert = false;
		new CheckServerCertTrust(m_context, mProfile, isProfileConfiguredValidCert, trusted -> {
			if (trusted) {
				launchClientAuth(false);
			} else {
				try {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_context);
					dialogBuilder.setTitle(R.string.security_warn);
					dialogBuilder.setMessage(R.string.invalid_cert_warn);

					dialogBuilder.setNegativeButton(R.string.no, (d, which) -> finish());

					dialogBuilder.setPositiveButton(R.string.accept, (d, which) -> {
						mIcsTrustAcceptedByUserAtLogin = true;
						launchClientAuth(true);
					});
					AlertDialog dlg = dialogBuilder.create();
					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(false);
					dlg.show();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
			}
		}).execute();
	}

	/**
	 * Runs certificate authentication on a new thread with the active profile recorded first;
	 * results come back through the client-auth callbacks.
	 */
	private void launchClientAuth(boolean trustAll) {
		new Thread(() -> {
				getApplicationReference().setActiveProfileName(mProfile.getName());
				ClientAuthenticator ca = new ClientAuthenticator(m_context, this, this);
				ca.setTrustAllCerts(trustAll);
				ca.certAuthenticate(mProfile);}).start();
	}

	/**
	 * Prepares a profile for browser sign-in. It applies its per-app, FIPS and third-party
	 * settings, loads stored third-party credentials and clears old cookies. If a network is
	 * available it picks the primary or smart-set URL and loads it.
	 */
	private void loadUrl(VpnProfile profile) {
		if (profile != null) {
			mActiveProfileName = profile.getName();
			m_isPerAppVpn = profile.isPerAppVpn();
			setUserAgent(m_isPerAppVpn);
			getApplicationReference().setPerAppVpn(m_isPerAppVpn);
			getApplicationReference().setForceFips(profile.isForceFips());
			getApplicationReference().setThirdPartyVpn(isKNOX);
			if(!isKNOX) {
				if (!TextUtils.isEmpty(profile.getThirdPartyPkgName())) {
					// Stored third-party credentials are keyed by the md5 of "package:profile
					// name", with suffixes for password and secondary user and password.
					String key = SMUtility.md5(profile.getThirdPartyPkgName() + ":" + profile.getName());
					signinPassword = SettingsUtil.getStringValueForKey(key + ":pass");
					signinUsername2 = SettingsUtil.getStringValueForKey(key + ":user2");
					signinPassword2 = SettingsUtil.getStringValueForKey(key + ":pass2");
				}
			}
			getApplicationReference().setCallerPkgName(profile.getThirdPartyPkgName());
			mPostLoginSecuritycheck = false;
			clearSessionCookie();

			// Limited connectivity from an earlier attempt is cleared unless a session is already
			// signed in.
			if (!getApplicationReference().getConnectionStatusManager().isSignedIn()) {
				getApplicationReference().getConnectionStatusManager().setLimitedConnectivity(false);
			}

			if(!SMUtility.isConnectionAvailableWithAlert(SignInActivity.this)){
				VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
				finish();
			} else {
				connectingUrl = profile.getUrl();
				if (profile instanceof SmartConnectionSetVpnProfile) {
					SmartConnectionSetVpnProfile smartConnectionVpnSettingsProfile = (SmartConnectionSetVpnProfile) profile;
					if (smartConnectionVpnSettingsProfile.getConnectionSet() != null) {
						smartConnectionSetManager = new SmartConnectionSetManager(smartConnectionVpnSettingsProfile, this);
						connectingUrl = smartConnectionSetManager.getPrimaryURL();
					}
				}

				showProgressDialogWithCancel(getString(R.string.loading));

				loadWebViewUrl();
			}
		}

	}


	/**
	 * Loads connectingUrl after clearing SSL trust, host-check state and, for non-SDP profiles,
	 * session cookies. In fail-over mode it instead notifies about the current URL and asks for
	 * the next, closing if none remains.
	 */
	private void loadWebViewUrl() {
		if(connectFailOverUrl) {
			showProgressDialogWithoutCancel(getString(R.string.loading));
			connectFailOverUrl = false;
			connectingUrl = smartConnectionSetManager.getCurrentActiveURL() != null ?
					smartConnectionSetManager.getCurrentActiveURL() :
					smartConnectionSetManager.getPrimaryURL();
			showFailOverNotification(getString(R.string.vpn_connection_reconnect_failed,
					connectingUrl.equals(smartConnectionSetManager.getPrimaryURL()) ?
							getString(R.string.primaryURL) : getString(R.string.secondaryURL)));
			if(!callNextSmartConnectionSetFailOverUrl()) {
				Log.d(TAG, "Fail over urls not found to connect");
				finish();
			}
			return;
		}

		// An empty or invalid URL only shows a toast; the activity stays open so another profile
		// can be chosen.
		if(TextUtils.isEmpty(connectingUrl) || !URLUtil.isValidUrl(connectingUrl)) {
			Toast.makeText(this, getString(R.string.profile_create_validation_failed), Toast.LENGTH_SHORT).show();
			Log.d("Url is invalid");
			return;
		}
		mIcsTrustAcceptedByUserAtLogin = false;
		mHostCheckCompleted = false;
		SSLUtilities.clearSessionCert();
		if(!mProfile.isSDPProfile()) {
			SessionUtil.clearSessionCookies();
		}
		try {
			// The authority saved here is what onPageFinished compares with to detect a successful
			// login.
			mProfileHost = new URL(connectingUrl).getAuthority();
            Log.d("Auth via internal webview browser");
            mWebView.loadUrl(connectingUrl, correlateLogAttrMap);
		} catch (MalformedURLException e) {
			Log.e("MalformedURLException, url = " + connectingUrl + "exception = " + e.getMessage());
		}
	}

	/**
	 * Tells the PZT sign-in receiver that sign-in was cancelled (status 2), only when an on-demand
	 * profile exists.
	 */
	private void sendPztSignInCancelBroadcast() {
		//send signin cancel broadcast if on demand profile is present
		VpnProfile onDemandProfile = JunosApplication.getApplication().getOnDemandProfile();
		if(onDemandProfile == null) {
			return;
		}

		final Intent pztSigninStatusIntent = new Intent();
		pztSigninStatusIntent.setAction(SWITCH_TO_PZT_VOD_RECEIVER_ACTION);
		pztSigninStatusIntent.setClassName(getApplicationContext(), PZT_SIGN_IN_RECEIVER);
		pztSigninStatusIntent.putExtra("PztSignInStatus", 2);
		sendBroadcast(pztSigninStatusIntent);
	}

	/**
	 * Leaving by back restarts monitoring mode if the launch came from the PZT notification, and
	 * reports the cancellation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(intentBundle != null && intentBundle.getBoolean(PZT_VPNSERVICE_NOTIFICATION,false)){
			startVpnInMonitoringMode();
		}
		sendPztSignInCancelBroadcast();
	}

	/**
	 * Starts monitoring mode only when no profile is marked on-demand.
	 */
	private void startVpnInMonitoringMode() {
		VpnProfile onDemandProfile = null;
		for (VpnProfile profile : getApplicationReference().getProfiles()) {
			if (profile.isOnDemandProfile()) {
				onDemandProfile = profile;
			}
		}
		if (onDemandProfile == null) {
			JunosApplication.getApplication().startVpnInMonitoringMode();
		}
	}


	/**
	 * The adapter is built on the first resume only; its selection starts loading the chosen
	 * profile. Another UI mode type closes the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (toResume) {
			updateSpinnerAdapter();
			toResume = false;
		}
		if (SettingsUtil.getUiMode() != Configuration.UI_MODE_TYPE_UNDEFINED) {
			finish();
		}
	}

	/**
	 * Per-app VPN profiles always get the non-cancellable dialog. Changing dialog kind creates a
	 * new dialog, and Cancel works only while the state is still cancellable; it then stops
	 * loading, restarts monitoring if needed, reports cancellation and closes.
	 */
	private void showProgressDialogWithCancel(String message) {
		if(isFinishing()) {
			return;
		}
		if(m_isPerAppVpn) {
			showProgressDialogWithoutCancel(message);
		} else {
			if (dialogState != DIALOG_IS_CANCELLABLE) {
				dialogState = DIALOG_IS_CANCELLABLE;
				reInitializeProgressDialog();
			}
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(message);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				(di, which) -> {
					if (dialogState == DIALOG_IS_CANCELLABLE) {
						dialogState = DIALOG_IS_CANCELLED;
						mProgressDialog.dismiss();
						mWebView.stopLoading();
						if (intentBundle != null && intentBundle.getBoolean(PZT_VPNSERVICE_NOTIFICATION, false)) {
							startVpnInMonitoringMode();
						}
						sendPztSignInCancelBroadcast();
						finish();
					} else {
						Log.d(TAG, "Not cancallable as dialogState=" + dialogState);
					}
				});
			mProgressDialog.show();
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled
	 */
	private void showProgressDialogWithoutCancel(String message){
		// Does nothing once finishing, since showing a dialog on a finishing activity can fail.
		if(isFinishing()) {
			return;
		}
		if (dialogState != DIALOG_NOT_CANCELLABLE) {
			dialogState = DIALOG_NOT_CANCELLABLE;
			reInitializeProgressDialog();
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/**
	 * Replaces the dialog entirely, so buttons set on the old one do not carry over.
	 */
	private void reInitializeProgressDialog(){
		mProgressDialog.dismiss();
		mProgressDialog = null;
		mProgressDialog = new ProgressDialog(this);
	}

	/**
	 * hides the progress dialog on the UI thread
	 */
	private void hideProgressDialog() {
		// Uses hide rather than dismiss, so the same dialog can be shown again by later steps.
		runOnUiThread(() -> {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.hide();
			}
		});
	}

	/**
	 * Prepares and starts the VPN. Returns 1 when started, 2 when waiting for
	 * the user's VPN permission and 3 on failure.
	 */
	private int startVpnFromSignInActivity() {
		// KnoxFramework callers prepare against a GenericVpnContext for the active profile on
		// Lollipop and later. Other cases prepare against the application context. A non-null
		// intent means permission is still needed and is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Intent intent = null;
			if (PulseUtil.isKnoxVpnSupported()) {
				Log.d("startVpnFromSignInActivity, KNOX is supported on device, m_isPerAppVpn = "
					+ m_isPerAppVpn);
				//For GenericVpnContext
				String pkgName = getApplicationReference()
					.getCallerPkgName();
				if (!TextUtils.isEmpty(pkgName) && pkgName
					.equals("KnoxFramework")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Log.d("managed KNOX VPN case on a Android 5.0+ device, calling prepare on Android VPN service with GenericVpnContext");
						com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext ctx = new com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext(m_context);
						Log.d("Active profile name = " + mActiveProfileName);
						ctx.setProfile(mActiveProfileName, true);
						intent = VpnService.prepare(ctx);
					}

					Log.d("SignInActivity",
						"KNOX prepare intent=" + (intent == null ?
							"null" :
							"not null"));
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Log.d("non-managed KNOX VPN case on a Android 5.0+ device, calling prepare on Android VPN service");
					intent = VpnService.prepare(getApplicationContext());
				}
			} else {
				Log.d("KNOX is not supported on this device. Calling prepare on Android VPN service");
				try {
					intent = VpnService.prepare(getApplicationContext());
				}catch (Throwable t) {
					Log.e("SignInActivity", "Error while preparing vpn", t);
					return 3;
				}
			}
			if (intent != null) {
				startActivityForResult(intent, VPN_REQUEST_CODE);
				return 2;
			}
			// Permission is already held, so the VPN starts at once.
			getApplicationReference().setVpnAllowed(true);
			getApplicationReference().startVpn();

			// Outside SDP version 3, a missing SDP gateway is reported as failure even though
			// startVpn ran.
			if(!JunosApplication.getApplication().isSDPVersion3() && !JunosApplication.isGatewayAvailableForSdp()){
				Log.e("SignInActivity", "Error while preparing vpn "+ JunosApplication.isGatewayAvailableForSdp());
				return 3;
			}
		} else {
			getApplicationReference().startVpn();
		}
		SessionUtil.logSessionAnalytics(getApplicationReference().getSession());

		return 1;
	}

	/**
	 * Records that VPN permission was refused. The session is logged out when no email or intranet
	 * server is in use, or for per-app VPN. A missing SDP gateway resets its flag and also logs
	 * out.
	 */
	private void onPrepareVpnFailed() {

		VpnSamsungKnoxService.setAuthFailedString("VPN Permission Not Granted By User");
		if(m_isPerAppVpn) {
			hideProgressDialog();
		}
		getApplicationReference().setVpnAllowed(false);

		Session session = getApplicationReference().getSession();
		if(session != null) {
			String emailServerURL = session.params().getEmailURL();
			boolean usingExternalServers = false;
			if ((JunosApplication.USE_EMAIL && emailServerURL.length() > 0 && getApplicationReference().EmailAllowed()) ||
					(JunosApplication.USE_INTRANET && getApplicationReference().intranetAllowed())) {
				usingExternalServers = true;
			}
			// logout
			if (usingExternalServers == false || m_isPerAppVpn ) {
				Log.d(TAG, "onActivityResult: neither Email nor Intranet is allowed, startLogout.");
				session.startLogout();
			}
			if(!JunosApplication.isGatewayAvailableForSdp() && session != null){
				//Start logout to clear the session.
				JunosApplication.setGatewayAvailableForSdp(true);
				session.startLogout();
			}
		}
	}

	/**
	 * VPN permission starts the VPN or records refusal, then closes. Keystore access during login
	 * resumes onAliasSelected on a worker thread. Pre-auth keystore access reloads the profile,
	 * warning on a different alias. Other results close the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == VPN_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK){
				// connection was accepted start vpn
				getApplicationReference().setVpnAllowed(true);
				getApplicationReference().startVpn();
			}
			else
			{
				onPrepareVpnFailed();
			}
			finish();
			return;
		} else if (requestCode == KEYSTORE_ACCESS_REQUEST_CODE) {
			final String userAgent = mWebView.getSettings().getUserAgentString();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String alias = null;
					if (resultCode == Activity.RESULT_OK){
						// On refusal or cancel the alias from the request is tried anyway, so
						// onAliasSelected decides whether access works.
						alias = data.getStringExtra("aliasSelected");
						Log.d(TAG, "onActivityResult alias="+alias);
					}else{
						Log.d(TAG, "onActivityResult m_certAuthCertAlias="+m_certAuthCertAlias);
						alias = m_certAuthCertAlias;
					}
					SignInActivity.this.onAliasSelected(alias, userAgent);
				}
			}).start();
			return;
		} else if (requestCode == KEYSTORE_ACCESS_REQUEST_CODE_PREAUTH) {
			if (resultCode == Activity.RESULT_OK){
				VpnProfile profile = getApplicationReference().getProfile(mActiveProfileName);
				if(profile != null) {
					String chosenAlias = data.getStringExtra("aliasSelected");
					if (!TextUtils.isEmpty(chosenAlias)
							&& !chosenAlias.equals(profile.getCertAlias())){
						Toast.makeText(this, getString(R.string.vpn_wrong_certificate_error_notification_text),
								Toast.LENGTH_SHORT).show();
						Log.d("User selected wrong certificate");
						VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
					}
					loadUrl(profile);
				}
				return;
			} else {
				Log.d(TAG, "User Denied Credential Storage Permission");
				VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
			}
		}
		finish();
	}

	/**
	 * Runs on a worker thread after the keystore chooser. The chosen alias must equal the
	 * requested one, ignoring case. The key and chain are read from KeyChain and the URL is
	 * requested with them; the response URL loads in the WebView.
	 */
	private void onAliasSelected(String alias, String userAgent) {
	    Log.d(TAG,"KeyChainAliasCallback aliasSelected = " + alias + " expecting " + m_certAuthCertAlias);

	    String certUrl = m_certAuthUrl;
	    String cookies = getWebKitCookies(certUrl);

	    // only expecting our desired alias
	    if (TextUtils.isEmpty(certUrl) == false &&
	        TextUtils.isEmpty(alias) == false &&
	        TextUtils.isEmpty(m_certAuthCertAlias) == false &&
	        alias.equalsIgnoreCase(m_certAuthCertAlias))
	    {
	        PrivateKey privateKey = null;
	        X509Certificate[] certChain;

	        try {
	            privateKey = KeyChain.getPrivateKey(JunosApplication.getApplication(), alias);
	            certChain = KeyChain.getCertificateChain(JunosApplication.getApplication(), alias);
	        }
	        catch (KeyChainException e) {
	            Log.e(TAG,"Access permission denied: " + e);
	            getApplicationReference().forceVPNCertInstall();
	            finish();
	            return;
	        } catch (Exception e) {
	            Log.e(TAG,"KeyChain exception in alias: " + e);
	            certChain = null;
	        }

	        String response = "";
	        boolean exceptionInResponse = true;
	        try {
	        	boolean pollForResponse = (TextUtils.isEmpty(alias) == false);
	        	CertificateHttpClient requestor = new CertificateHttpClient(this,
	        			certUrl, pollForResponse, privateKey, certChain,
	        			getApplicationReference(), userAgent, cookies);
	        	response = requestor.execute();
	        	if(response == null) {
	        		response = certUrl;
	        	}
	        	exceptionInResponse = false;
	        } catch (Exception e) {
	        	Log.e(TAG,"CertificateHttpClient exception: " + e);
	        }

	        final String certResponse = response;
	        final boolean exceptionFinal = exceptionInResponse;

	        runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(exceptionFinal){
                        if (!isError) {
                            Toast.makeText(SignInActivity.this,
                                    getString(R.string.junos_connection_exception_toast) + getString(R.string.check_certificate), Toast.LENGTH_LONG).show();
							VpnSamsungKnoxService.setAuthFailedString("Failure Accessing Android's Credential Storage");
							VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
							hideProgressDialog();
							mVpnUrlSpinner.setClickable(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Log.e(TAG, "Check your certificate for Q.");
                                finish();
                            }
                        }
					} else {
						mWebView.loadUrl(certResponse, correlateLogAttrMap);
					}
				}
			});
	    } else {
	        Log.e(TAG,"certUrl=" + certUrl + " certAlias=" + alias + " expecting " + m_certAuthCertAlias);
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(m_context, getString(R.string.cert_not_found), Toast.LENGTH_SHORT).show();
				}
			});
	        finish();
	    }
	}

	/**
	 * Returns current webview cookies
	 */
	private String getWebKitCookies(String url) {
		// Reads cookies for the URL; if the cookie manager fails, the activity closes and null is
		// returned.
		try {
			CookieManager cm = CookieManager.getInstance();
			String cookies = cm.getCookie(url);

			return cookies;

		} catch (Exception e) {
			Log.d(TAG, getString(R.string.sign_in_failed));
			finish();
		}

		return null;
	}

	/**
	 * Turns a token PIN into the sign-in password. Type 32 uses an empty PIN and needs no dialog
	 * (returns false). Others show a PIN dialog whose OK computes the password like the soft-token
	 * path and reloads the URL (returns true).
	 */
	private boolean promptForPIN(int titleId, String url) {
		TokenMetadata tokenMetadata = m_libHelper.getTokenMetadata(m_tokenSerialNumber);
		int type = tokenMetadata.getType();
		Log.d(TAG, "token type = " + type);
		if (type == 32) {
			m_pin = "";
			Otp otp = m_libHelper.getTokenCode(tokenMetadata.getSerialNumber(), m_pin);
			if (otp != null) {
				signinPassword = otp.getOtp();
			}
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View pinView = LayoutInflater.from(this).inflate(R.layout.pin_dialog, null);
		AlertDialog alertDialog = builder.create();
		EditText pinEditText = (EditText) pinView.findViewById(R.id.pinText);
		pinEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Simple 4-8 digit validation
				int length = pinEditText.getText().toString().length();
				// OK is enabled for an empty PIN or one of 4 to 8 characters.
				boolean enablePositiveButton = length == 0 || length >= 4 && length <= 8;
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enablePositiveButton);
				return false;
			}
		});
		alertDialog.setTitle(titleId);
		alertDialog.setView(pinView);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int whichButton) {
				m_pin = pinEditText.getText().toString();
				TokenMetadata metadata = m_libHelper.getTokenMetadata(m_tokenSerialNumber);
				Otp otp = m_libHelper.getTokenCode(metadata.getSerialNumber(), m_pin);
				if (otp != null) {
					int tokenType = metadata.getType();
					if (tokenType == 31) {
						signinPassword = otp.getOtp();
					} else if (tokenType == 33) {
						signinPassword = otp.getOtp();
					} else {
						signinPassword = m_pin + otp.getOtp();
					}
					Log.d(TAG, "type = " + tokenType);
				}
				m_tokenPinEntered = true;
				mWebView.loadUrl(url, correlateLogAttrMap);
				m_tokenRedirect = true;
			}
		});
		alertDialog.show();
		return true;
	}

	/**
	 * Builds the managed dialog for a secondary authentication failure; its only button closes the
	 * activity and it cannot be dismissed otherwise.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_SECONDARY_AUTH_FAIL:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String toDisplay = (getString(R.string.invalid_username_or_password_secondary)
					+ " " + getString(R.string.re_enter_user_information ));
	    	builder.setMessage(toDisplay);
	    	builder.setPositiveButton(R.string.cert_dialog_close, (di, which) -> finish());
	    	AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.setCancelable(false);
			return alert;
		default:
			break;
		}
	    return null;
	}
	/**
	 * The application object implements IJunosApplication, which is the shared store for profiles,
	 * sessions and VPN state.
	 */
	private IJunosApplication getApplicationReference() {
		return (IJunosApplication) this.getApplicationContext();
	}

	/**
	 * Releases everything the sign-in held: the session callback, SSL trust, KNOX status, dialogs,
	 * WebView loading, the client, the SSL dialog and the host-checker binding. The fail-over
	 * notification stays only if fail-over failed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"onDestroy");
        if(mCurrentSession != null) {
			mCurrentSession.removeCallback(this);
		}
		mIcsTrustAcceptedByUserAtLogin = false;
		VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.NOT_IN_AUTH);
		SettingsUtil.setStringValueForKey("SignInStarted", "false");
		if(!failOverMechanismFailed) {
			cancelFailOverNotification();
		}
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        if(client != null ) {
            // Marks the client finished so WebView callbacks that arrive after destruction stop
            // early.
            client.setFinished();
            client = null;
        }
		if(isSmartConnectionVpnProfile()) {
			smartConnectionSetManager.getConnectionSetUrls();
		}
		AlertDialogUtil.dismissSSLCertErrorDialog();
		releaseHCService();
		hideProgressonHCfail = false;
		m_isPreSignIn = false;
	}

	/* Called after the session logs out
	 * @see net.jalnero.junos.pulse.android.session.Session.Listener#sessionLogoutCompleted(net.jalnero.junos.pulse.android.session.Session, int)
	 */
	@Override
	public void sessionLogoutCompleted(Session source, int statusCode) {
		// Logout is the end of this activity's interest in the session, so the listener is
		// removed.
		Log.d(TAG, "sessionLogoutCompleted called with error: "
			+ statusCode);
		source.removeCallback(this);
	}

	/**
	 * Status 0 records the session and starts the VPN, connecting the VPN service first when
	 * needed. Status 3 shows the untrusted-certificate dialog. Status 1 during resume falls back
	 * to interactive sign-in. Other codes log out and close.
	 */
	@Override
	/* Called once the session sync with the server completed
	 * @see net.jalnero.junos.pulse.android.session.Session.Listener#sessionSyncCompleted(net.jalnero.junos.pulse.android.session.Session, int)
	 */
	public void sessionSyncCompleted(Session source, int statusCode) {
		hideProgressDialog();
		Log.d(TAG, "sessionSyncCompleted: errorCode=" +  statusCode);

		if (statusCode == 0) {
			VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.USER_SESSION_CREATED);
			if (!getApplicationReference().getVpnConn().isVpnServiceConnected()) {
				Log.d(TAG, "sessionSyncCompleted: isVpnServiceConnected false");
				Log.d(TAG, "sessionSyncCompleted: Starting Vpn service");
				getApplicationReference().getVpnConn().startVpnService(new VpnServiceConnection.ServiceConnectedCallback() {

					@Override
					public void onConnected() {
						if(!getApplicationReference().isVpnEnabled()){
							Log.d("VPN not enable..return");
							VpnSamsungKnoxService.setAuthFailedString("VPN Not Enabled");
							JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
							finish();
							return;
						}

						// 2 means the permission screen is open and onActivityResult will finish;
						// 3 is handled as a refused preparation.
						int res = startVpnFromSignInActivity();
						if(res == 2)
							return;
						if(res == 3)
							onPrepareVpnFailed();
						finish();

					}
				});
			} else if (!getApplicationReference().getVpnConn()
					.isVpnCapable()) {
				Log.d(TAG, "sessionSyncCompleted: isVpnCapable false");
				VpnSamsungKnoxService.setAuthFailedString("Device Not VPN Capable");
				JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
				finish();
			} else {
				if(!getApplicationReference().isVpnEnabled()){
					Log.d(TAG, "sessionSyncCompleted: isVpnEnabled false");
					VpnSamsungKnoxService.setAuthFailedString("VPN Not Enabled");
					JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
					finish();
				}else {
					int res = startVpnFromSignInActivity();
					if(res == 2)
						return;
					if(res == 3)
						onPrepareVpnFailed();
					finish();
				}
			}
		} else if (statusCode == 3) {
            VpnSamsungKnoxService.setAuthFailedString("Server Certificate Not From A Trusted Authority");
			VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
			X509Certificate clientCert = SSLUtilities.getUntrustedCert();
			SslCertificate cert = clientCert != null ? new SslCertificate(clientCert) : null;
			AlertDialogUtil.viewInvalidCertAlertDialogWithURLConn(cert, this);
		} else if (statusCode == 1 && mResumeSession) {
			mResumeSession = false;
			VpnSamsungKnoxService.setAuthFailedString("Authentication Required");
			VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
			updateSpinnerAdapter();
		} else {
			Log.d(TAG, "Failed to download session parameters");
			Toast.makeText(
					SignInActivity.this,
					getResources().getString(
						R.string.junos_connection_exception_toast),
					Toast.LENGTH_LONG).show();
			mResumeSession = false;
			source.startLogout();
			JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.RETRY_ATTEMPTS_FAILED);
			VpnSamsungKnoxService.setAuthFailedString("Post Authentication Error");
			VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
			finish();
		}
	}

    /* Called from onCreate to resume a saved session of the active profile.
     */
    private void startSession(boolean params_updated) {

		// Reads the active profile's saved cookies, host and settings, updates the saved SAML
		// flag, and resumes the session only when isResumeSession accepts them. The flags are
		// pushed to the application before startSession runs.
		Prefs pm = Prefs.create(
			SignInActivity.this, "profile_pref_name");
		String activeProfileName =
			pm.getString("active_profile_name", null);
		Prefs p = JunosApplication.getApplication()
			.getCookiePrefs(JunosApplication.getApplication().getProfile(activeProfileName));

		String cookies = p.getString("cookies",
			"");
		String host = p.getString(
			"connection", "");
		String profileName = p.getString(
			"name", null);
		String realurl = p.getString(
			"real_url", "");

        boolean hasHostChecker = p.getBoolean("host_checker", false);
        boolean limitedConn = p.getBoolean(HC_LIMITED_CONN, false);
        m_isPerAppVpn = p.getBoolean("per_app_vpn", false);
		setUserAgent(m_isPerAppVpn);
        boolean forceFips = p.getBoolean("force_fips", false);
        boolean thirdPartyVpn = p.getBoolean("third_party_vpn", false);
        String callerPkgName = p.getString(
                "caller_pkg_name", "");
        VpnProfile profile = JunosApplication.getApplication().getProfile(activeProfileName);
        if(profile != null) {
            if(profile.isSDPProfile()) {
                Log.d(profile.getName()+" is "+ (isPztSamlRequest? "PZT SAML Profile": "PZT non SAML Profile"));
                p.putBoolean("isSamlProfile", isPztSamlRequest);
            }else {
                Log.d(profile.getName()+" is "+ (isSamlRequest? "Classic SAML Profile": "Classic non SAML Profile"));
                p.putBoolean("isSamlProfile", isSamlRequest);
            }
            p.commit();
        }
		if(realurl.length() > 0) {
          getApplicationReference().setRealSignInUrl(realurl);
        }

        mResumeSession = isResumeSession(cookies, host, activeProfileName);
		Log.d("mResumeSession = " + mResumeSession);
        if(mResumeSession) {
			if (hasSessionCookie(cookies)) {
				Log.d(TAG,"DSID set, host = " + host);
				SessionUtil.setServerFlagsFromCookie(cookies);
			} else {
				Log.d(TAG,"cookies: " + cookies +
					", host: " + host);
			}
			mActiveProfileName = profileName;
			getApplicationReference().setActiveProfileName(profileName);
			getApplicationReference().setPerAppVpn(m_isPerAppVpn);
			getApplicationReference().setForceFips(forceFips);
            getApplicationReference().setThirdPartyVpn(thirdPartyVpn);
            getApplicationReference().setCallerPkgName(callerPkgName);
            getApplicationReference().setServerHasHostChecker(hasHostChecker);
            getApplicationReference().getConnectionStatusManager().
                setLimitedConnectivity(limitedConn);
			startSession(params_updated,host,cookies);
        }
    }

    /**
     * Gets the existing session for a resume, or creates, stores and registers a new one with the
     * given host and cookies. It then either re-syncs parameters with the retry callback or
     * restores cached ones and looks up the host on a worker thread.
     */
    private void startSession(final boolean params_updated, String host, String cookies) {
		Log.d(TAG, "startSession: resumeSession=" + mResumeSession +
				" host=" + (host != null ? "y" : "n") +
				" cookies=" + (cookies == null ? "n" : "y"));

		getApplicationReference().getConnectionStatusManager().setSignIn();

        Session currentSession = null;
        if (!TextUtils.isEmpty(mActiveProfileName)) {
             getApplicationReference().setActiveProfileName(mActiveProfileName);
			if(mResumeSession) {
				// The connection type follows the active profile: PZT for SDP profiles, VPN for
				// others.
				currentSession = getApplicationReference().getSessionForConnectionType(
						JunosApplication.getApplication().getActiveProfile().isSDPProfile() ? CONNECTION_TYPE_PZT_VPN:CONNECTION_TYPE_VPN);
			} else {
				Log.d(TAG, "Skipped getting currentSession since mResumeSession is false");
			}
        }

        Log.d(TAG, "User signed in.");
        if (currentSession == null) {
            Log.d(TAG, "creating session for connection type " + CONNECTION_TYPE_VPN);
            currentSession = getApplicationReference()
							 .createSession(host,(JunosApplication.getApplication().getActiveProfile().isSDPProfile() ?
									 						CONNECTION_TYPE_PZT_VPN:CONNECTION_TYPE_VPN));
            currentSession.setCookieString(cookies);
            JunosApplication.getApplication().saveSession(currentSession,
            	!JunosApplication.getApplication().getActiveProfile().isSDPProfile() ? CONNECTION_TYPE_VPN :CONNECTION_TYPE_PZT_VPN);
            CookieManager.getInstance().flush();
        }
		mCurrentSession = currentSession;

        currentSession.addCallback(this);
        NotificationUtil.updateNotification(this);

        String url = JunosApplication.getApplication().
            getActiveProfile().getUrl();
        // A resumed session with no cached start URL or hashes is treated like an upgrade, so any
        // VPN connection is dropped and parameters are fetched again.
        boolean noCachedParams =
            mResumeSession &&
            TextUtils.isEmpty(SettingsUtil.getVpnStartURL(url)) &&
            TextUtils.isEmpty(SettingsUtil.getVpnHashStr(url)) &&
						TextUtils.isEmpty(SettingsUtil.getVpnSHA256hashStr(url));
		boolean upgraded = noCachedParams;
        if (noCachedParams) {
            Log.d(TAG, "startSession: upgraded from a previous version with no session parameters cached");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getApplicationReference().getVpnConn()
					.delayedDisconnect(0);
			}
        }

        // Fresh logins, updated parameters and upgrades all re-sync with the server; only a plain
        // resume restores cached parameters.
        if (!mResumeSession || params_updated || upgraded) {
			if(m_isPerAppVpn) {
				showProgressDialogWithoutCancel(getString(R.string.starting_vpn,
					getString(R.string.app_name)));
			} else {
				showProgressDialogWithCancel(getString(R.string.data_process));
			}
		Log.d(TAG, "startSyncWithServer");
		// A resume with updated parameters and cookies was just connected, so the new-certificate
		// dialog is marked accepted.
		if (mResumeSession && params_updated && cookies != null) {
			//just connected earlier, do not show cert dialog
			JunosApplication.acceptedNewCertDialog = true;
		}
		initFailureCallback(currentSession);
		currentSession.startSyncWithServerCallback(connectCallback);
		} else {

			VpnProfile profile =
					getApplicationReference().getProfile(mActiveProfileName);
            // Restoring fails for an expired non-SDP session, which signs out and closes; SDP
            // profiles continue anyway.
            if (!currentSession.restoreSessionParameters() &&
                (profile == null || !profile.isSDPProfile())) {
                Log.d(TAG, "Session already expired!");
                getApplicationReference().setInSignOutState(JunosApplication.SessionEndReason.TIMER_EXPIRED);
                finish();
                return;
            } else {
                Log.d(TAG, "Restoring Session!");
				showProgressDialogWithoutCancel(getString(R.string.session_restore));
                JunosApplication.getApplication().setResumedSession(currentSession);
				final Session restoredSession = currentSession;
                new Thread(new Runnable() {
					@Override
					public void run() {
                         // The host lookup runs off the main thread; the handler message then
                         // calls sessionSyncCompleted with status 0.
                         restoredSession.hostIP();
                         mSessionHandler.sendEmptyMessage(RESTORE_SESSION_MESSAGE);
					}
				}).start();
            }
		}
    }

	/**
	 * A KNOX intent restarts this activity with the new profile; REFRESH closes it; anything else
	 * is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// activity called for knox container to update profile
    	Bundle bundle = intent.getExtras();
    	if(bundle!= null && bundle.getBoolean("KNOX")){
    		Log.d(TAG, "onNewIntent from KNOX");
			finish();
			startActivity(intent);
		}else if(bundle!= null && bundle.getBoolean(SignInActivity.REFRESH)){
			Log.d(TAG, "onNewIntent Refresh finish");
			finish();
		}else{
			Log.d(TAG, "onNewIntent not from KNOX");
		}

	}

	/**
	 * A URL means UI-less login failed over to the browser: the UI-less cookies are copied into
	 * the WebView store and the URL loaded. Without a URL the host-check failure path closes the
	 * activity.
	 */
	@Override
	public void onClientAuthenticationFailed(String error, String url) {
		Log.d("onClientAuthenticationFailed, url = " + url +
				", error message = " + error);
		if (!TextUtils.isEmpty(url)){
			StringBuilder cookieStr = new StringBuilder();
			Set<String> cookies = JunosApplication.getApplication().
					getCookiesUiLessHc();
			if(cookies != null) {
				String baseurl =SessionHeaders.getCookieDomain(url);
				Iterator<String> iterator = cookies.iterator();
				while(iterator.hasNext()) {
					String eachCookie = iterator.next().trim();
					cookieStr.append(eachCookie).append("^");
					CookieManager.getInstance().setCookie(baseurl, eachCookie);
				}
				CookieManager.getInstance().flush();
			}
			Log.d("onClientAuthenticationFailed, cookieStr = " + cookieStr);
			mWebView.post(() -> mWebView.loadUrl(url));
		} else {
			hostCheckerFailed();
		}
	}

	/**
	 * Joins the returned cookies with ";" and appends the cookies saved before login. E.g. DSID=x
	 * plus saved "a=1" gives "DSID=x;a=1;". The result is saved for the profile's active URL host
	 * and the session starts on the UI thread.
	 */
	@Override
	public void onClientAuthenticationSuccess(List<HttpCookie> cookies) {
        StringBuilder dsidCookie = new StringBuilder();
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals("DSID")) {
                Log.d(TAG, "Adding cookie DSID");
            } else {
                Log.d(TAG, "Adding cookie " + cookie);
            }
            dsidCookie.append(cookie).append(";");
        }
        dsidCookie.append(getCookiesBeforeUiLess()).append(";");
        setCookiesBeforeUiLess("");
		String cookies_str = dsidCookie.toString();

		mWebView.setVisibility(View.GONE);
		SessionUtil.stopAndDestroyWebView(mWebView);
		stopHcService();
		URL url;// Use the current active url for DSID cookies
		try {
			url = new URL(mProfile.getCurrentActiveURL());

			Prefs cfgCookies = JunosApplication.getApplication().getCookiePrefs(mProfile);
			cfgCookies.putString("connection", url.getAuthority());
			cfgCookies.putString("cookies", cookies_str);
			cfgCookies.putString("name", mProfile.getName());
            // apply writes in the background, so the session started next may not see the new
            // preferences through disk reads.
            cfgCookies.apply();

			// Make sure start session is always invoked from UI thread
			final URL activeUrl = url;
			runOnUiThread(() -> startSession(false, activeUrl.getAuthority(), cookies_str));
		} catch (MalformedURLException e) {
			Log.d(TAG, "Invalid URL");
		}
		if(smartConnectionSetManager != null) {
			Log.d("updateSmartConnectionActiveUrl : " + connectingUrl);
			smartConnectionSetManager.onFailOverUrlConnectionSuccess(connectingUrl);
		}
	}


	/**
	 * Sends the page markup to showHTML for parameters, then binds the service, which sends hcURL
	 * when connected. The non-cancellable host-check dialog is posted to the UI thread.
	 * bGotHCParams is cleared so the request runs once.
	 */
	private void startHC(WebView view, String HostCheckerURL) {
		Log.d("startHC URL", HostCheckerURL+" view url"+view.getUrl());
		SessionUtil.clearPrefs(mHostCheckerPrefs);
		mEnableJS = true;

		view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		hcURL = HostCheckerURL;
		bindHCService();
		handler.post(new Runnable() {
			@Override
			public void run() {
				mVpnUrlSpinner.setClickable(false);
				if(m_isPerAppVpn) {
					showProgressDialogWithoutCancel(getString(R.string.starting_vpn,
							getString(R.string.app_name)));
				} else {
					showProgressDialogWithoutCancel(getString(R.string.HC_loading));
				}
			}
		});
		bGotHCParams = false;

	}

    /**
     * An empty handshake result still lets the page load; the dialog is hidden on the next
     * finished page.
     */
    private void onHostCheckResultEmpty() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
           Log.d("Client Handler", "handshakeresult is null, set hideProgressonHCfail = true");
            hideProgressonHCfail = true;
        }
    }

    @Override
    public void onRemediationgotoMonitoring() {
        Log.d("onRemediationgotoMonitoring");
    }

    /**
     * Hides the dialog, ends resume mode, shows the host-check error and closes; posted so it can
     * be called from any thread.
     */
    private void hostCheckerFailed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				mResumeSession = false;
				Toast.makeText(SignInActivity.this , getString(R.string.HC_Error), Toast.LENGTH_LONG).show();
				Log.d(TAG, "HC Coudn't completed, Please try after some time");
				finish();
			}
		});
	}

	/**
	 * Saves the result so a later request can be answered without a new check, then gives it to
	 * the waiting callback or loads the URL in the WebView.
	 */
	private void onHostCheckSuccess(String url, String cookie) {
		Log.d("onHostCheckSuccess: mWebView loadUrl" + url + ", sIsLoginCgiLoaded=" + mIsLoginCgiLoaded);
		Log.d("onHostCheckSuccess: mWebView cookie--" + cookie);
		mHostCheckCompleted = true;
		SessionUtil.saveHostCheckerPrefs(mHostCheckerPrefs, url, cookie);
		if (mHostCheckerResultCallback != null) {
			mHostCheckerResultCallback.onMessageWithDetail(url, cookie);
			mHostCheckerResultCallback = null;
		} else {
			Log.d("mHostCheckerResultCallback null, continue in webview");
			mWebView.loadUrl(url, correlateLogAttrMap);
		}
	}

	/**
	 * A waiting callback receives the error message; without one the activity shows the error and
	 * closes.
	 */
	private void onHostCheckerFailed() {
		Log.d("onHostCheckerFailed");
		if (mHostCheckerResultCallback != null) {
			mHostCheckerResultCallback.onMessage(getString(R.string.HC_Error));
			mHostCheckerResultCallback = null;
		} else {
			Log.d("mHostCheckerResultCallback null, continue in webview");
			hostCheckerFailed();
		}
	}

	/**
	 * Ends sign-in after a login redirect loop with a toast, re-enabling the spinner before
	 * closing.
	 */
	private void onFallLoginInfiniteLoop() {
		Toast.makeText(
				SignInActivity.this,
				getString(R.string.message_redirects_loop),
				Toast.LENGTH_LONG).show();
		hideProgressDialog();
		mVpnUrlSpinner.setClickable(true);
		finish();
	}


	/**
	 * For certificate profiles, continues certificate login when no host check blocks it; a failed
	 * check stops loading instead.
	 */
	private void secureCertLogin(String url) {
		VpnProfile profile = getProfile();
		String cookies = getWebKitCookies(url);
		int hostcheckerStatus = checkSecurityStatus(url,cookies);
		Log.d("secureCertLogin(), securityStatus = " + hostcheckerStatus);
		if (profile == null || !profile.isCert()) {
			return;
		}

		if (hostcheckerStatus == NO_HOST_CHECK_REQUIRED) {
			certificateLogIn(mWebView, url, cookies);
		} else if (hostcheckerStatus == HOST_CHECK_FAILED) {
			// Cancel the current dialog
			hideProgressDialog();
			mWebView.stopLoading();
		}
	}

	private String getCookiesBeforeUiLess() {
		return mCookiesBeforeLogin;
	}

	private void setCookiesBeforeUiLess(String cookies) {
		mCookiesBeforeLogin = cookies;
	}

    /**
     * Returns NO_HOST_CHECK_REQUIRED in every path. A pending DeleteSession from the handshake is
     * consumed here and marks that the server has a host checker.
     */
    private int checkSecurityStatus(String url, String cookies) {
        getSharedPreferences(
                "SA Preferences", Context.MODE_PRIVATE);
        int status = NO_HOST_CHECK_REQUIRED;
        if(bDeleteSession) {
            mPostLoginSecuritycheck = true;
            getApplicationReference().setServerHasHostChecker(true);
            bDeleteSession = false;
        }
		return status;
	}

    /**
     * The selected spinner position indexes the profile list; before the spinner exists this
     * returns null.
     */
    private VpnProfile getProfile() {
        if (mVpnUrlSpinner != null) {
            return getApplicationReference().getProfiles().get(mVpnUrlSpinner.getSelectedItemPosition());
        }
        return null;
    }

	/**
	 * Builds and applies the user agent. It combines a prefix and compatibility tag with the
	 * captured default agent, a versioned suffix and an optional per-app tag. Chrome OS uses its
	 * own prefix instead. Both end with the capability marker, and the result is also given to the
	 * application.
	 */
	private void setUserAgent(boolean isPerAppVpn) {

		String userAgent = "";
		boolean isChromeOS = PulseUtil.checkIfChromeOS();

		if (TextUtils.isEmpty(sWebViewDefaultUserAgent)) {
			sWebViewDefaultUserAgent = " " +
					mWebView.getSettings().getUserAgentString() +
					" ";
		}

		if (isChromeOS)
			userAgent = String.format("%s(Version-%s)%s ", getString(R.string.user_agent_suffix_first_chromeOS),
					JunosApplication.version_name,
					getString(R.string.user_agent_suffix_last_chromeOS));
		else
			userAgent = String.format("%s(Version-%s)%s ", getString(R.string.user_agent_suffix_first),
				JunosApplication.version_name,
				getString(R.string.user_agent_suffix_last));

		if(isPerAppVpn) {
			if (isChromeOS)
				userAgent = userAgent + " " + getString(R.string.pulseappconnect_useragent_chromeOS);
			else
				userAgent = userAgent + " " + getString(R.string.pulseappconnect_useragent);
		}

		if (!TextUtils.isEmpty(userAgent)) {

			if (isChromeOS) {
				userAgent = PulseUtil.getChromeOsUserAgent() + userAgent;
				userAgent = userAgent + " Capabilities=SupportsMixedModeESP HC_hmac_version=2";
				mWebView.getSettings().setUserAgentString(userAgent);
			} else {
				String jpCompat = " " + getString(R.string.user_agent_jp_compat) + " ";
				userAgent = getString(R.string.user_agent_suffix)
						+ jpCompat + sWebViewDefaultUserAgent + userAgent
						+ " Capabilities=SupportsMixedModeESP HC_hmac_version=2";
				mWebView.getSettings().setUserAgentString(
						userAgent);
			}
			getApplicationReference().setUserAgent(userAgent);
			Log.d(TAG, "userAgent= " + userAgent);
			Log.d(TAG, "UA= " + mWebView.getSettings().getUserAgentString());
		}
	}

	private void setWebViewClient(WebView mWebView) {
		CookieManager.getInstance().removeExpiredCookie();
		// The bridge name must match the window.HTMLOUT calls in parseAuthPages and startHC.
		mWebView.addJavascriptInterface(new ParseHtmlPageJSInterface(), "HTMLOUT");
		client = new StopWebViewClient();
		mWebView.setWebViewClient(client);
		mWebView.setWebChromeClient(new WebChromeClient());
	}

	/**
	 * The manager found a reachable fail-over URL, which becomes connectingUrl and is loaded.
	 */
	@Override
	public void onFailOverUrlResolved(String reachableUrl) {
		Log.d(TAG, "Reachable fail over URL is: " + reachableUrl);
		connectingUrl = reachableUrl;
		loadWebViewUrl();
	}

	/**
	 * With no network, failure is remembered only if a network is now reported available; any
	 * other error keeps the fail-over notification. Either way the activity closes.
	 */
	@Override
	public void onFailOverUrlResolveError(int errorCode) {
		Log.d(TAG, "Failed to resolve fail over URL reachability, error code: " +errorCode);
		if(errorCode == ReachabilityChecker.errorNoNetwork) {
			failOverMechanismFailed = SMUtility.isConnectionAvailableWithAlert(SignInActivity.this);
		} else {
			failOverMechanismFailed = true;
			showFailOverNotification(getString(R.string.vpn_fail_over_urls_unreachable));
		}
		finish();
	}

	@Override
	public void onFailOverUrlsNotReachable() {
		Log.d(TAG, "Fail over URLs are not reachable");
		failOverMechanismFailed = true;
		showFailOverNotification(getString(R.string.vpn_fail_over_urls_unreachable));
		Toast.makeText(SignInActivity.this,
				getResources().getString(R.string.junos_connection_exception_toast), Toast.LENGTH_LONG).show();
		finish();
	}

    /**
     * Lists every profile name plus the manage-connections item, then selects mProfile, the
     * intent's profileName, or the default profile. With no profiles the activity closes. Setting
     * the selection starts loading through the spinner listener.
     */
    private void updateSpinnerAdapter() {
        List<VpnProfile> profiles = getApplicationReference().getProfiles();
        List<String> items = new ArrayList<String>();
        for (VpnProfile p : profiles) {
            items.add(p.getName());
        }
        items.add(getString(R.string.manage_conn));
        adapter = new ArrayAdapter<String>(
                this, R.layout.custom_dropdown_resource,  items);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mVpnUrlSpinner.setAdapter(adapter);
        int autoSelectProfilePosition = 0;
		mPostLoginSecuritycheck = false;
        if (mProfile != null) {
            String profileName = mProfile.getName();
            autoSelectProfilePosition = items.indexOf(profileName);
        } else if(intentBundle != null && intentBundle.containsKey("profileName")) {
        	String sso_profile = getIntent().getStringExtra("profileName");
        	autoSelectProfilePosition = items.indexOf(sso_profile);
        } else if (getApplicationReference().getDefaultProfileID() != -1 ) {
            autoSelectProfilePosition = getApplicationReference().getDefaultProfilePosition();
        } else if(getApplicationReference().getProfiles().size()<=0){
			finish();
		}

        mVpnUrlSpinner.setSelection(autoSelectProfilePosition);
     }

	/**
	 * Sends message 4 (logged as MSG_STOP_SERVICE) so the service stops once sign-in succeeds; the
	 * messenger is cleared only when sending works.
	 */
	private void stopHcService() {

		if (mHcServiceMsgr != null) {
			try {
				Message m = Message.obtain(null, 4);
				mHcServiceMsgr.send(m);
				mHcServiceMsgr = null;
				Log.d("SigninActivity", "onServiceConnected sent MSG_STOP_SERVICE");
			} catch (RemoteException e) {
				Log.d(TAG, "Exception in sending MSG_STOP_SERVICE to HCService");
			}
		}

	}
}
