/*
 * Holds one client session with a gateway host: the host's resolved address, the session cookies
 * and the parameters gathered from the server. It runs sync and logout operations on worker
 * threads. Starting an operation sets m_currentOp, queues a first SessionConnection and runs
 * downloadLoop, which keeps downloading the head of m_connections until the list is empty. Results
 * are posted to a main-looper Handler; handleMessage then returns to idle, may schedule a URS
 * retry, and notifies listeners and a broadcast. getHttpClient and openConnectionForPath build the
 * HTTP access connections use, addressing the host by IP while sending its name in the Host
 * header.
 */
package net.jalnero.junos.pulse.android.session;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.http.CustomHostnameVerifier;
import android.net.http.MySSLSocketFactory;
import android.net.http.SSLUtilities;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.CookieManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.interceptor.DeviceHeaderInterceptor;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.xplatform.SessionParameters;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Session implements Handler.Callback {
    /**
     * Result codes carried in a result message's arg1 and passed unchanged to Listener callbacks;
     * kErrorSuccess is what removeConnection posts when the last connection leaves the list.
     */
    public static final int kErrorSuccess             = 0;
    public static final int kErrorNeedsLogin          = 1;
    public static final int kErrorDownload            = 2;
    public static final int kErrorInvalidCert         = 3;
    public static final int kErrorOnboardingFailed    = 4;
    public static final int kErrorSessionTimedOut     = 5;
    public static final int kErrorServiceUnavailable  = 6;
    public static final int kErrorNeedsReauth         = 7;

    private static final String TAG = "Session";
    /**
     * Which operation is running; only one may run at a time, and the start methods refuse to
     * begin unless this is kIdleOperation.
     */
    private static final int kSyncOperation   = 1;
    private static final int kLogoutOperation = 2;
    private static final int kIdleOperation   = 0;

    /**
     * Handler message kinds: either a finished operation or the URS retry timer expiring.
     */
    private static final int kMessageTypeResult      = 1;
    private static final int kMessageTypeTimerFired  = 2;

    /**
     * URS retry limits: up to 6 retries spaced 10 seconds apart, since kURSRetryFrequency is in
     * seconds and is multiplied by 1000 when scheduling.
     */
    private static final int kURSMaxRetries      = 6;
    private static final int kURSRetryFrequency  = 10;

	/**
	 * Callbacks run on the main thread from handleMessage; the string constants are the action and
	 * extra of the broadcast sent alongside them.
	 */
	public interface Listener {
        public static final String SESSION_SYNC_COMPLETE = "session_sync_complete";
        public static final String SESSION_LOGOUT_COMPLETE = "session_logout_complete";

        public static final String SESSION_STATE = "session_state";
        public static final String HANDLE_SESSION_STATE_CHANGE = "session_state_change";

	    public void sessionSyncCompleted(Session session, int code);
        public void sessionLogoutCompleted(Session session, int code);
    }

	private String m_hostname;
	/**
	 * Starts equal to m_hostname, which hostIP() treats as "not yet resolved".
	 */
	private String m_hostIP;

	private ArrayList<SessionConnection> m_connections;
	private int m_currentOp;
	private SessionParameters m_params;
	private ArrayList<Listener> m_cbs;
	private Handler m_msgHandler = null;
	public String m_userAgent = null;
	/**
	 * Raw cookie header string such as "DSID=abc; lang=en"; cleared when a logout completes.
	 */
	private String m_cookies;
    private String m_onboarding_username = "";
    /**
     * Counts URS retries already scheduled; m_URSTimer fires the next one and is cancelled by
     * startLogout.
     */
    private int m_URSTries = 0;
    private Timer m_URSTimer = null;
    private byte m_connectionType = 0;

    private String errorString = null;
    private SessionConnectCallback sessionConnectCallback ;

    /**
     * Builds the URL from the host name as given, so no DNS lookup is triggered, unlike
     * createURLForPath.
     */
    public String createHostNameURLForPath(String path)
	{
		return "https://" + m_hostname + path;
	}

	public String createFQDNURLForPath(String path)
	{
		return "https://" + hostname() + path;
	}

	// Creates an url string which takes into account ipv6 enclosed in brackets
	public String createURLForPath(String path)
	{
        if (PulseUtil.isIPv6Address(hostIP()))
        {
            return "https://[" + hostIP() + "]" + path;
        }

	    return "https://" + hostIP() + path;
	}


	public Session(String hostname, String userAgent, byte conType) {
		m_hostname = hostname;
		m_hostIP = hostname;
		m_currentOp = kIdleOperation;
		m_connections = new ArrayList<SessionConnection>();
		m_params = new SessionParameters();
		m_userAgent = userAgent;

		m_cbs = new ArrayList<Listener>();

		try {
			// Binding to the main looper makes handleMessage and listener callbacks run on the UI
			// thread whichever thread posts; if construction fails the handler stays null and
			// results are dropped by removeConnection and connectionFailed.
			m_msgHandler = new Handler(Looper.getMainLooper(), this);
		} catch (Exception e) {
			m_msgHandler = null;
		}

        m_URSTries = 0;

        m_connectionType = conType;

        setTrustManager();
	}

    // Host names are checked where the gateway requires a trusted server certificate
    private void setTrustManager()
    {
        SSLUtilities.trustAllHostnames();
    }

	public boolean startSyncWithServer() {
		// Returns false without side effects if a sync or logout is already running.
		if (m_currentOp != kIdleOperation) return false;

        // Clearing the callback means retryConnection notifies nothing for syncs started this way.
        sessionConnectCallback = null;
		m_currentOp = kSyncOperation;
		final Session currSession = this;

		// Runs on a new thread because downloadLoop makes blocking network calls; setCookies runs
		// first so the WebView cookie store holds the current cookies before the first request.
		new Thread(new Runnable() {
			@Override
			public void run() {
				setCookies(m_cookies);
                addConnection(new SessionCertificateConnection(currSession));
				downloadLoop();
			}
		}).start();

		return true;
	}

    /**
     * Same as startSyncWithServer but remembers a callback for retryConnection and starts the
     * certificate connection with its second argument true; the callback is stored even when the
     * call returns false.
     */
    public boolean startSyncWithServerCallback(SessionConnectCallback sessionConnectCallback) {
        this.sessionConnectCallback = sessionConnectCallback;
        if (m_currentOp != kIdleOperation) return false;

        m_currentOp = kSyncOperation;
        final Session currSession = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                setCookies(m_cookies);
                addConnection(new SessionCertificateConnection(currSession,true));

                downloadLoop();
            }
        }).start();

        return true;
    }

	/**
	 * Key managers shared by all sessions, loaded once for an SDP profile and reused until a
	 * client for logout.cgi is built; sLock guards them.
	 */
	private static KeyManager[] sMgrs;
	private static final Object sLock = new Object();
    public OkHttpClient getHttpClient(String urlString, SSLContext sslContext) {
	    OkHttpClient result;
		boolean shouldBypassProxy;
	    // Bypass the proxy when no proxy is set for the host, or when the host has been resolved
	    // (m_hostIP differs) and is on the exclusion list; otherwise the base client's proxy
	    // setting is kept.
	    shouldBypassProxy = !(PulseUtil.getProxySetting(m_hostname) != null && (m_hostname.equals(m_hostIP)
	            || !PulseUtil.isHostInProxyExclList(JunosApplication.getApplication(), m_hostname)));
	    OkHttpClient.Builder newClientBuilder = JunosApplication.getsBaseOkHttpClient().newBuilder();
	    if (shouldBypassProxy)
	    {
	    	newClientBuilder.proxy(java.net.Proxy.NO_PROXY);
        }

	    // Enable SNI for the session host
		SSLUtilities.setSNIHost(m_hostname);

		try {
			VpnProfile profile = JunosApplication.getApplication().getActiveProfile();
			MySSLSocketFactory factorySSL;

			synchronized (sLock) {
				if ((profile != null) && (profile.isSDPProfile())) {
					if (sMgrs == null) {
					    sMgrs = SSLUtilities.getKeyManagers(JunosApplication.getApplication().getActiveProfile());
					}
                }
                factorySSL = SSLUtilities.trustUserAllowedHttpsCertificates(sMgrs, this.m_connectionType);

                // Dropping the cache on logout makes the next SDP client reload key managers from
                // whichever profile is then active.
                if (urlString.contains("logout.cgi")) {
                    sMgrs = null;
                }
            }
			newClientBuilder.sslSocketFactory(factorySSL, SSLUtilities.customX509TrustManager);
			// SDP version 3 uses 15-second connect and read timeouts; all others use 60 s to
			// connect and 125 s to read.
			if (JunosApplication.getApplication().isSDPVersion3()) {
				newClientBuilder.connectTimeout(SESSION_CONNECT_PZT_TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(SESSION_READ_PZT_TIMEOUT, TimeUnit.MILLISECONDS);
			} else {
				newClientBuilder.connectTimeout(SESSION_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(SESSION_READ_TIMEOUT, TimeUnit.MILLISECONDS);
			}
			// Redirects are not followed, so the 3xx response reaches the connection code, which
			// handles the Location itself.
			newClientBuilder
					.followRedirects(false)
					.hostnameVerifier(CustomHostnameVerifier.Companion.getCustomHostnameVerifier())
					.addInterceptor(chain -> {
						final Request.Builder builder = chain.request().newBuilder();

						// The interceptor captures urlString, so a client built for a login or OTP
						// URL treats every request it sends as a login request.
						boolean isLogin = urlString.contains("sdp_mobile_login.cgi") || urlString.contains("/api/v1/sdpotp");

						if (!isLogin) {
							if (Session.this.m_cookies != null) {
								// The characters \n, \b and \r are removed before the cookie
								// string is used as a header value.
								builder.header("Cookie", Session.this.m_cookies.replaceAll("[\n\b\r]", ""));
							}
							if (!TextUtils.isEmpty(m_hostname)) {
								// The request URL usually carries the resolved IP, so the Host
								// header restores the real name for the gateway.
								builder.header("Host", m_hostname);
							}
							if (m_connectionType == 1) {
								builder.header("Connection", "close");
							}
							builder.header("User-Agent", m_userAgent);
						} else {
						    // login and OTP requests send the DSID cookie value as authorization
                            if (Session.this.m_cookies != null) {
							    String authHeader = null;
							    // Example: "DSID=abc123; lang=en" splits into "DSID=abc123" and "
							    // lang=en"; the first piece containing DSID yields "abc123", sent
							    // as "Basic abc123" for login or bare for the OTP API.
							    String[] cookies = Session.this.m_cookies.replaceAll("[\n\b\r]", "").split("\\;");
							    for (String cookie : cookies) {
								    if (cookie.contains("DSID")) {
									    authHeader = cookie.split("=")[1];
									    break;
                                    }
                                }
                                if (authHeader != null) {
								    if (urlString.contains("/api/v1/sdpotp")) {
                                        builder.header("Authorization", authHeader);
                                    } else {
                                        builder.header("Authorization", "Basic " + authHeader);
                                    }
                                }
                            }
		                }
		                return chain.proceed(builder.build());
		            });

			// Device headers are added only for mobile_params.cgi on a known non-SDP profile.
			if (urlString.endsWith("mobile_params.cgi") && profile != null && !profile.isSDPProfile()) {
				newClientBuilder.addInterceptor(new DeviceHeaderInterceptor());
			}
		} catch (KeyChainException e) {
            Log.e("KeychainException, error = " + e.getMessage());
		}

		result = newClientBuilder.build();
		return result;
	}

    /**
     * URLConnection counterpart of getHttpClient with the same proxy rule: it addresses the
     * resolved IP, sends the host name as Host, and does not follow redirects.
     */
    public URLConnection openConnectionForPath(String path) throws IOException
	{
		URL url = new URL(createURLForPath(path));
	    URLConnection conn = null;

	    boolean shouldBypassProxy = !(PulseUtil.getProxySetting(m_hostname) != null && (m_hostname.equals(m_hostIP)
	            || !PulseUtil.isHostInProxyExclList(JunosApplication.getApplication(), m_hostname)));
	    if (shouldBypassProxy)
	    {
	        conn = url.openConnection(java.net.Proxy.NO_PROXY);
	    }
	    else
	    {
	        conn = url.openConnection();
	    }

        if (m_connectionType == 1)
            conn.setRequestProperty("Connection", "close");

        // Zero means no timeout was set, so the defaults are applied only then: 60 s to connect
        // and 125 s to read.
        if (conn.getConnectTimeout() == 0)
            conn.setConnectTimeout(SESSION_CONNECT_TIMEOUT);
        if (conn.getReadTimeout() == 0)
            conn.setReadTimeout(SESSION_READ_TIMEOUT);

		if (this.m_cookies != null) {
		    conn.setRequestProperty("Cookie", this.m_cookies);
		}

		if (this.m_userAgent != null) {
		    conn.setRequestProperty("User-Agent", this.m_userAgent);
		}

		if (!TextUtils.isEmpty(m_hostname)) {
			conn.setRequestProperty("Host", m_hostname);
		}

		((HttpURLConnection)conn).setInstanceFollowRedirects(false);

		return conn;
	}

	// Resolves the host name once and keeps the first non-empty address found.
    public String hostIP() {
		// A lookup happens only while m_hostIP still equals the name; after a success the cached
		// address is returned without another lookup, while a failure leaves it unchanged so the
		// next call tries again. The lookup blocks the calling thread.
		if (m_hostIP.equals(m_hostname)) {
            try {
                InetAddress[] inetAddresses = InetAddress.getAllByName(m_hostname);
                for (InetAddress inetAddress : inetAddresses) {
                    // Addresses are taken in resolver order, and the first with a non-empty text
                    // form wins, whether IPv4 or not.
                    m_hostIP = inetAddress.getHostAddress();
                    if (inetAddress instanceof Inet4Address) {
                        Log.d("VPN", "Host " + m_hostname + " resolved to " + m_hostIP);
                    } else {
                        Log.d("VPN", "Host " + m_hostname + " resolved to a non-IPv4 address " + m_hostIP);
                    }

                    if (!TextUtils.isEmpty(m_hostIP)) {
                        break;
                    }
                }
			}
            catch (UnknownHostException e) {
                Log.e("VPN", "getAllByName failed to resolve: " + m_hostname + " Exception: " + e.getMessage());
            }
        }
		return m_hostIP;
	}

    public String hostname() { return m_hostname; }

	public synchronized void addConnection(SessionConnection aConnection) {
		m_connections.add(aConnection);
	}

	public synchronized void removeConnection(SessionConnection aConnection) {
		m_connections.remove(aConnection);

		// The last connection leaving the list ends the operation, so a success result is posted
		// to the main thread.
		if (m_connections.size() == 0 && m_msgHandler != null) {
			m_msgHandler.obtainMessage(kMessageTypeResult, kErrorSuccess, 0, null).sendToTarget();
		}
	}

	public void cancelServerSync(){
		// Asks each queued connection to cancel its call; the list itself is left as it is, so
		// downloadLoop ends only once the connections leave it.
		if (m_connections != null && !m_connections.isEmpty()) {
		    for (SessionConnection conn : m_connections) {
		        conn.cancelNetworkCall();
		    }
		}


	}

	/**
	 * Dropping every queued connection ends downloadLoop, and code is reported as the operation's
	 * result.
	 */
	public synchronized void connectionFailed(int code) {
		m_connections.clear();

		if (m_msgHandler != null) {
			m_msgHandler.obtainMessage(kMessageTypeResult, code, 0, null).sendToTarget();
		}
	}

	public synchronized void download() {
		downloadLoop();
	}

	private void downloadLoop() {
		// Always downloads the head of the list, so a connection stays there until it removes
		// itself or fails, and connections added during a download run after it.
		while (m_connections.size() > 0)
		{
			SessionConnection c = m_connections.get(0);
			c.doDownload();
		}
	}

	/**
	 * Posts no result when the list empties, so emptying it this way ends downloadLoop without
	 * notifying listeners.
	 */
	public synchronized void remove(SessionConnection aConnection) {
		m_connections.remove(aConnection);
	}

	/**
	 * m_cookies is set before the WebView work, so a failure there still leaves the request
	 * headers current.
	 */
	public void setCookies(String cookies) {
	    m_cookies = cookies;
	    try {
	        CookieManager cookieManager = CookieManager.getInstance();

			// Setting the cookies for the WebView
	        String[] cookiesArray = getCookies();

	        String hostUrl;

	        if(PulseUtil.isIPv6Address(m_hostname))
	            hostUrl = "https://[" + m_hostname + "]/";
	        else
	            hostUrl = "https://" + m_hostname + "/";

	        // Each pair is stored twice, for the host-name URL and for the IP-based URL from
	        // createURLForPath (which may resolve the host), so pages loaded either way send them.
	        String fqdnUrl = createURLForPath("/");

	        if (cookiesArray != null) {
	            for (String cookieStr : cookiesArray) {
	                cookieManager.setCookie(hostUrl, cookieStr + "; path=/; secure");
	                cookieManager.setCookie(fqdnUrl, cookieStr + "; path=/; secure");
	            }
	        }
        } catch (AndroidRuntimeException e) {
            Log.e(TAG, e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
	}

	/**
	 * Only updates the header string; the WebView cookie store is left untouched.
	 */
	public void setCookieString(String cookies) {
		m_cookies = cookies;
    }

	/**
	 * Returns the live list, so changes made by the caller change who is notified.
	 */
	public ArrayList<Listener> getCallbacks() {
	    if (m_cbs == null)
	    	return new ArrayList<Listener>();

	    return m_cbs;
	}

	/**
	 * A listener that is already registered is not added a second time.
	 */
	public void addCallback(Listener aCallback) {
		if (!m_cbs.contains(aCallback))
			m_cbs.add(aCallback);
	}

	public void removeCallback(Listener aCallback) {
		m_cbs.remove(aCallback);
	}

	/**
	 * Like remove, this posts no result even when the list becomes empty.
	 */
	public synchronized void removeResumeConnection(SessionConnection aConnection) {
		m_connections.remove(aConnection);
        Log.d("Session","m_connections"+m_connections.size());
	}

	@Override
	public boolean handleMessage(Message aMsg) {
	    Log.d(TAG, "handleMessage");

        if (aMsg.what == kMessageTypeResult) {
			// Iterates over a copy so listeners may register or unregister while being notified.
			ArrayList<Listener> callbacks = new ArrayList<Session.Listener>(m_cbs);

			if (m_currentOp == kSyncOperation) {
				m_currentOp = kIdleOperation;
                boolean doSyncComplete = true;

                // While the server reports URS in progress after a successful sync, a timer reruns
                // startSyncWithServer every 10 s. Trace: the first result (tries 0) schedules and
                // still notifies; results at tries 1 to 5 schedule again but are suppressed; the
                // result at tries 6 ends URS, resets the counter and notifies.
                if ((aMsg.arg1 == kErrorSuccess) && m_params.getURSInProgress()) {
                    if (m_URSTries <= (kURSMaxRetries - 1)) {
                        m_URSTimer = new Timer();
                        m_URSTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                if (m_msgHandler != null)
                                    m_msgHandler.obtainMessage(
                                            kMessageTypeTimerFired, 0, 0, null)
                                            .sendToTarget();
                            }
                        }, kURSRetryFrequency * 1000);

                        if (m_URSTries > 0) {
                            doSyncComplete = false;
                        }

                        ++m_URSTries;
                    }
                    else {
                        m_params.setURSInProgress(false);
                        m_URSTries = 0;
                    }
                }
                else {
                    m_URSTries = 0;
                }

                if (doSyncComplete) {
                    for (Listener l : callbacks) {
                        Log.d(TAG,"handleMessage sessionSyncCompleted");
                        l.sessionSyncCompleted(this, aMsg.arg1);
                    }

                    Application application = JunosApplication.getApplication();
                    broadcastSyncCompleted(application);
                }
			}
			else if (m_currentOp == kLogoutOperation) {
				// Logout clears URS state, cookies and connection type so a following sync starts
				// fresh.
				m_currentOp = kIdleOperation;

                m_params.setURSInProgress(false);
                m_URSTries = 0;

                m_cookies = null;
                m_connectionType = (byte) 0;
				for (Listener l : callbacks) {
					l.sessionLogoutCompleted(this, aMsg.arg1);
                }

				Application application = JunosApplication.getApplication();
                broadcastLogoutCompleted(application);
            }
		}
        else if (aMsg.what == kMessageTypeTimerFired) {
            startSyncWithServer();
        }

		return true;
	}

	/**
	 * Receivers tell sync from logout by the SESSION_STATE extra under the shared
	 * HANDLE_SESSION_STATE_CHANGE action.
	 */
	private void broadcastSyncCompleted(Context context) {
		Intent syncIntent = new Intent(Session.Listener.HANDLE_SESSION_STATE_CHANGE);
		syncIntent.putExtra(Session.Listener.SESSION_STATE,
				Session.Listener.SESSION_SYNC_COMPLETE);
		context.sendBroadcast(syncIntent);
    }

    public void broadcastLogoutCompleted(Context context) {
		Intent syncIntent = new Intent(Session.Listener.HANDLE_SESSION_STATE_CHANGE);
		syncIntent.putExtra(Session.Listener.SESSION_STATE,
				Session.Listener.SESSION_LOGOUT_COMPLETE);
		context.sendBroadcast(syncIntent);
    }

	public boolean startLogout() {
        Log.d("Session","startLogout");
		if (m_currentOp != kIdleOperation) return false;

        // Cancelling the pending URS timer keeps a scheduled retry from starting a sync after
        // logout.
        if (m_URSTimer != null) m_URSTimer.cancel();

		m_currentOp = kLogoutOperation;

		 final Session currSession = this;

	     new Thread(new Runnable() {
	            @Override
	            public void run() {
	                addConnection(new SessionLogoutConnection(currSession));
					downloadLoop();
	            }
	     }).start();

		return true;
	}

	public SessionParameters params() {
		return m_params;
	}

	public byte getConnectionType()
    {
        return m_connectionType;
    }


	/**
	 * Example: "a=1; b=2" gives {"a=1", "b=2"}; returns null when no cookies are stored.
	 */
	public String[] getCookies() {
        if (m_cookies != null) {
		    String[] cookies = m_cookies.split(";");
		    for (int i = 0; i < cookies.length; i++) {
		    	cookies[i] = cookies[i].trim();
		    }

		    return cookies;
		}
		return null;
	}

	public String getSessionCookies() {
		return m_cookies;
	}

	public void setonboardusernname(String username)
	{
		m_onboarding_username=username;
	}

	public String getonboardusernname()
	{
		return m_onboarding_username;
	}

	/**
	 * Returns false when there are no parameters; otherwise whatever restoreParameters reports.
	 */
	public boolean restoreSessionParameters() {
		if (m_params != null) {
			return m_params.restoreParameters();
		}

		return false;
	}

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorStr) {
        errorString = errorStr;
    }

    /**
     * Lets a new sync start after a failed attempt and tells the callback passed to
     * startSyncWithServerCallback, if any.
     */
    public void retryConnection(){
        m_currentOp = kIdleOperation;
        if (sessionConnectCallback != null)
            sessionConnectCallback.onSessionConnectionFailed();
    }

	public String getHomeUrl() {
		String homeUrl;
		SessionGetSdpOtp sessionGetSdpOtp = new SessionGetSdpOtp(this);
		sessionGetSdpOtp.doDownload();
		String sdpOtp = sessionGetSdpOtp.getSdpOtp();
		if (sdpOtp != null && !sdpOtp.isEmpty()) {
			homeUrl = createHostNameURLForPath("?sdpOtp=" + sdpOtp);
		} else {
			homeUrl = null;
		}
		return homeUrl;
	}

	/**
	 * Timeouts in milliseconds; the PZT values apply only to SDP version 3 clients from
	 * getHttpClient, while openConnectionForPath always uses the other two.
	 */
	private static final int SESSION_CONNECT_TIMEOUT = 60 * 1000;
	private static final int SESSION_READ_TIMEOUT = 125 * 1000;
	private static final int SESSION_CONNECT_PZT_TIMEOUT = 15 * 1000;
	private static final int SESSION_READ_PZT_TIMEOUT = 15 * 1000;
}
