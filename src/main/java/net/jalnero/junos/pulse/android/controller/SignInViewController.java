/*
 * Drives one VPN sign-in attempt: a hidden WebView loads the gateway, injected JavaScript fills
 * and submits its forms, and the page, SSL and client-certificate callbacks steer the flow until a
 * DSID cookie appears on the connected host. That cookie and the connection flags are saved to
 * per-profile preferences and turned into a Session, whose sync result decides whether the Android
 * VPN is prepared and started. Certificate profiles may log in UI-less through
 * ClientAuthenticator, and host checks run in a bound HCService that answers by Messenger. The
 * ending helpers report through the static SignInCallback and then reset state in onDestroy; init
 * must run first.
 */
package net.jalnero.junos.pulse.android.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.VpnService;
import android.net.http.SSLUtilities;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.HashSet;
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
import net.jalnero.junos.pulse.android.ui.KeyStorePopupActivity;
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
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
import net.jalnero.junos.pulse.android.util.servertrust.ICheckServerTrustResult;
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.obralix.obralix.R;
import net.obralix.obralix.work.VpnRestrictions;

import org.htmlcleaner.TagNode;

/**
 * One object plays four listener roles: Session callbacks report sync and logout, the smart
 * connection set reports failover URL outcomes, ClientAuthenticator reports UI-less certificate
 * login results, and the host-checker interface hands over a host-check URL from the UI-less path.
 * Each of these feeds back into the same WebView-driven flow and the shared fields below.
 */
@SuppressLint("NewApi")
public class SignInViewController
        implements Session.Listener,
                   ISmartConnectionSetListener,
                   ClientAuthCallback,
                   HostCheckerListener {
    /**
     * Hosting activity, set by init. Dialogs, toasts, service binding and startActivityForResult
     * all go through it, so init must run before the WebView or any session callback can fire.
     */
    Activity activity;

    /**
     * Sign-in browser, prepared by setupWebView. It stays hidden (GONE) until revealWebView or
     * proceedLogin shows it, and it is stopped and destroyed once a DSID cookie for the gateway
     * host is found.
     */
    WebView webView;

    /**
     * Profile of this attempt as chosen by the start bundle in parseStartBundle. The certificate,
     * cert-login and onPageStarted paths dereference it directly, while most WebView callbacks
     * look the profile up through profileIndex instead.
     */
    VpnProfile profile;

    /**
     * One-shot credential overrides, filled from the start bundle or, for third-party launches,
     * from SettingsUtil. fillLoginForm prefers them over the profile's stored values and then
     * blanks them, so a second form fill in the same attempt falls back to the profile values and
     * an empty password.
     */
    private String userName;
    private String password;
    private String username2;
    private String password2;
    private String pin;
    /**
     * PIN to auto-submit in the soft-token form. For third-party soft-token launches fillLoginForm
     * defaults it to the password, and it is set to null once used.
     */
    private String softTokenPin;
    /**
     * Key path of the soft token, taken from the profile in shouldOverrideUrlLoading and reused by
     * sendNextToken.
     */
    private String tokenKeyPath;
    private RSASecurIDLibHelper securIdHelper;
    /**
     * One-shot realm override that fillLoginForm clears. profileRealm instead keeps the bundle's
     * realm for the whole attempt and, when set, replaces the role that selectRole looks for.
     */
    private String realm;
    private String profileRealm;

    /**
     * Set once a DSSignInURL cookie is seen, in checkPcsUrl or onReceiveRemediationMessage.
     * onPageFinished then keeps the WebView visible on a page without DSID, instead of treating it
     * as wrong cookies and failing over.
     */
    private boolean hasSignInUrl;
    /**
     * Makes handleLoginCgi run secureCertLogin only for the first login.cgi of an attempt;
     * onDestroy resets it.
     */
    private boolean loginCgiLoaded = false;
    /**
     * Host-check page text captured by HtmlBridge.showHTML. HostCheckConnection.onServiceConnected
     * reads the value attribute of its last input element as the service parameters and then
     * empties it.
     */
    public StringBuffer hcPageContent = null;
    private StopWebViewClient webViewClient;
    private Properties hcMessages;
    /**
     * Gate for HtmlBridge.showHTML. It is set when a welcome.cgi load begins or startHostCheck
     * injects its script, and it is cleared by showHTML itself or when a page finishes. Calls made
     * while it is false are only logged.
     */
    private boolean hostCheckPending = false;
    /**
     * Set by showHTML when the captured page is exactly my APP, ignoring case and surrounding
     * whitespace. revealWebView and proceedLogin then start the host check instead of showing the
     * page; startHostCheck and HostCheckHandler clear it.
     */
    private boolean hostCheckRequested = false;
    /**
     * One-shot gate for parseHtmlPage, set by extractPageContent, so only the page dump that this
     * controller asked for is parsed.
     */
    private boolean awaitingHtmlParse = false;
    /**
     * True for Knox launches from parseStartBundle. It keeps the revealed WebView from taking
     * focus, and it makes connectProfile skip reading third-party credentials from settings
     * because the bundle already supplied them.
     */
    private boolean thirdPartyVpn = false;
    /**
     * Set by fillLoginForm for soft-token profiles; parseForms fills the frmNextToken form only
     * while it is true.
     */
    private boolean softTokenFlow = false;
    /**
     * Per-app VPN mode from the profile or the saved preferences. It changes the loader text, adds
     * the AppConnect block to the User-Agent, and makes a permission denial log the session out.
     */
    private boolean perAppVpn = false;
    /**
     * Whether VPN credentials may be captured and reused for SDP version 3 profiles. It is read
     * from the app in parseStartBundle and turned off after parseSignInCredentials stores one set.
     */
    private boolean saveVpnAuth;


    /**
     * getInstance creates the shared instance through this constructor. The body builds a
     * server-trust result handler: a trusted result starts certificate authentication without
     * trusting all certificates, while an untrusted one asks the user in a dialog that cannot be
     * dismissed by touching outside it or pressing back.
     */
    public SignInViewController() {
        new ICheckServerTrustResult() {

            @Override
            public void onServerTrustResult(boolean result) {
                if (result) {
                    // Server certificate is trusted, go ahead with certificate based authentication
                    startCertAuthentication(false);
                } else {

                    try {
                        // The dialog needs a live window. A BadTokenException from a finished
                        // activity is caught and only printed, which leaves the sign-in as it is.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.security_warn);
                        builder.setMessage(R.string.invalid_cert_warn);
                        builder.setNegativeButton(R.string.no, (di, which) -> cancelSignIn());
                        // Accepting records the SSL trust for the attempt and restarts certificate
                        // authentication with all server certificates trusted; declining cancels
                        // the sign-in.
                        builder.setPositiveButton(R.string.accept, (di, which) -> {
                            sslTrustAccepted = true;
                            startCertAuthentication(true);
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    } catch (WindowManager.BadTokenException bte) {
                        bte.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Request codes handed to startActivityForResult and matched in onActivityResult. They cover
     * VPN permission from startVpnFromSignIn, a certificate alias choice, and the certificate
     * access prompt opened from onReceivedClientCertRequest.
     */
    static final int RESULT_OPEN_VPN = 47802;
    static final int RESULT_GET_CLIENT_CERT = 47803;
    static final int RESULT_PKCS_CERTIFICATE = 47804;

    /**
     * SharedPreferences file read by isAutoReconnectEnable.
     */
    final static String PROFILE_PREFERENCES = "Profile Preferences";
    /**
     * Dialog id passed to activity.showDialog when a secondary authentication fails.
     */
    final static int BAD_PASSWORD = 1;


    private Context context;

    private boolean initialized = false;

    private String activeProfileName;

    private ISmartConnectionSet smartConnectionSet;


    /**
     * Set from the start bundle. When it is true, loadConnectionUrl skips the normal load, reports
     * the reconnect failure and moves to the next failover URL, then clears the flag.
     */
    private boolean connectFailOverUrl;

    /**
     * URL being connected: the profile URL, the smart connection set's primary URL, a resolved
     * failover URL, or a failing URL being retried.
     */
    private String currentUrl;

    /**
     * Static and replaced on every getInstance call, so loader, result, cancel and error
     * notifications always go to the most recent caller.
     */
    private static SignInCallback signInCallback;


    /**
     * Shared instance created lazily by getInstance. Its fields carry over between attempts, and
     * onDestroy resets the per-attempt ones.
     */
    private static SignInViewController instance;

    /**
     * True while the failover notification is up; tryNextFailOverUrl uses it to avoid posting the
     * primary-failed message again.
     */
    private boolean notificationShown;

    /**
     * When set, onDestroy leaves the failover notification in place so the user still sees that no
     * URL was reachable.
     */
    private boolean failOverUnreachable;

    /**
     * Counts how often shouldOverrideUrlLoading saw the same login.cgi URL as the previous one.
     * fallInLoginInfiniteLoop stops the attempt once the count exceeds four, and only onDestroy
     * resets it.
     */
    private int loginLoopCount = 0;

    private String lastLoginUrl;

    /**
     * Maximum number of connecting attempts.
     */
    private static final int MAX_RETRY = 10;

    /**
     * Number of connecting attempts made so far.
     */
    private int retryCount = 0;
    /**
     * Starts at 1, so with createSyncCallback a first failure makes it 2 and retries with the
     * callback. A second failure makes it 3, falls back to a plain startSyncWithServer, and resets
     * the count to 0.
     */
    private int syncRetryCount = 1;
    /**
     * Callback built by createSyncCallback; on a retry it passes itself to
     * startSyncWithServerCallback again.
     */
    private SessionConnectCallback syncCallback;

    /**
     * Set when a URL containing saml2?SAMLRequest= is seen, unless the profile is SDP and the app
     * runs SDP version 3. It is stored as isSamlProfile in the cookie preferences.
     */
    private boolean samlProfile = false;
    /**
     * Page state for onPageFinished. proceedLogin and onPageFinished set it to 0, and
     * onPageFinished stops early when it is 2.
     */
    private int pageState;
    /**
     * Index into getApp().getProfiles() of the profile in use, chosen by selectProfileFromBundle.
     * WebView callbacks check it against the list size before reading.
     */
    private int profileIndex = 0;

    private boolean resumeSession = false; // from startVpn Intent indicating session params already saved
    private Session session = null;
    /**
     * Session this controller registered with addCallback in startSession. onDestroy removes the
     * callback through it, even after session has been cleared.
     */
    private Session listenedSession;
    /**
     * Whether the user accepted an untrusted server certificate, and for which host;
     * onReceivedSslError proceeds silently only for that host. loadConnectionUrl and onDestroy
     * reset the flag for each attempt.
     */
    private boolean sslTrustAccepted = false;
    private String sslAcceptedHost = null;

    /**
     * Stock WebView User-Agent, captured once with a space on each side and reused, so repeated
     * setUserAgent calls never stack the suffixes onto an already changed string.
     */
    private static String cachedUserAgent;


    /**
     * Sets the size of the executor pool used for UI-less authentication tasks.
     */
    public static final int processorCount = Runtime.getRuntime().availableProcessors();

    /**
     * Set by HostCheckHandler when the host-check result asks for session deletion.
     * checkHostCheckerState consumes it and marks the server as having a host checker.
     */
    private boolean deleteSessionRequested = false;

    /**
     * Headers sent with most WebView loads, notably the X-Log-ID correlation value added in init.
     */
    final Map<String, String> extraHeaders = new HashMap<String, String>();

    /**
     * UI-less authenticator created in onCertAliasSelected; onDestroy drops the reference.
     */
    private ClientAuthenticator uiLessClient = null;

    /**
     * True once the host check has succeeded in this attempt. onReceiveHoscheckerUrl then replays
     * the saved result, and proceedLogin adds path and Secure attributes to the login cookies.
     * loadConnectionUrl resets it.
     */
    private boolean hostCheckCompleted = false;

    /**
     * Cookies captured by proceedLogin before a UI-less login. onClientAuthenticationSuccess
     * appends them to the returned cookies and then clears this field.
     */
    private String cookieString = "";

    /**
     * Runs UI-less authenticateWithHostChecker calls off the UI thread.
     */
    final ExecutorService executor = Executors.newFixedThreadPool(processorCount);
    /**
     * True while a UI-less authentication runs in the background. onPageFinished then leaves the
     * loader up and ignores login.cgi?realm= pages.
     */
    boolean authInProgress = false;
    /**
     * URLs whose load onPageStarted intercepts. The resulting onReceivedError is swallowed once
     * and the entry removed.
     */
    private final Set<String> ignoredErrorUrls = new HashSet<String>();

    /**
     * Handler bound to the Looper of the thread that constructs the controller; it moves toasts
     * and loader changes off worker threads.
     */
    final Handler mainHandler = new Handler();

    /* Stays false unless a connection error toast has already been shown. */
    boolean connectionErrorShown = false;

    /**
     * Certificate URL and alias for a pending alias request. They are written on worker threads
     * and read in onCertAliasSelected on another thread, hence volatile.
     */
    static volatile String pendingCertUrl;
    static volatile String pendingCertAlias;

    /**
     * Callback from the UI-less host-checker path. When it is set, host-check results go to it
     * instead of the WebView, and it is cleared after one result.
     */
    private HostCheckerCallback mHostCheckerResultCallback;

    /**
     * Preferences holding the last successful host-check URL and cookie, so a later UI-less
     * request can reuse them.
     */
    private Prefs hostCheckerPrefs;

    /**
     * Receives message 1 from the session-restore thread in startSession. It finishes the restore
     * by calling sessionSyncCompleted with a null session and error code 0 on this handler's
     * thread.
     */
    private final Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                sessionSyncCompleted(null, 0);
            }
        }
    };

    /**
     * Stores the certificate alias expected for the pending
     * certificate request.
     */
    static String storeCertAlias(final String alias){
        // Returns the alias so callers can use the call inline.
        pendingCertAlias = alias;
        return alias;
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        // A null value comes back as null, which string concatenation in the script builders turns
        // into the text null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added afterwards are not escaped again. For
        // example, O'Neil becomes O\'Neil, and a line break becomes the two characters \n.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    //Added for UI less client Authentication
    @Override
    public void onClientAuthenticationFailed(String errorMsg, String redirectUrl) {
        Log.d("onClientAuthenticationFailed, url = " + redirectUrl + ", error message = " + errorMsg);
        // Clearing the flag lets onPageFinished hide the loader again for later pages.
        authInProgress = false;
        // A redirect URL means the browser should continue. The cookies gathered by the UI-less
        // host check are copied into the WebView cookie jar for the redirect's cookie domain and
        // flushed before the redirect loads. Without a URL, the attempt ends through
        // onHostCheckError.
        if (!TextUtils.isEmpty(redirectUrl)) {
            StringBuilder cookieStr = new StringBuilder();
            Set<String> cookies = JunosApplication.getApplication().getCookiesUiLessHc();
            if (cookies != null) {
                String domain = SessionHeaders.getCookieDomain(redirectUrl);
                for (String cookie : cookies) {
                    // The caret-joined string only feeds the y/n log line below.
                    cookieStr.append(cookie.trim()).append("^");
                    CookieManager.getInstance().setCookie(domain, cookie.trim());
                }
                CookieManager.getInstance().flush();
            }
            Log.d("onClientAuthenticationFailed, cookieStr = " + (cookieStr.length() > 0 ? "y" : "n"));
            // This callback can arrive on a worker thread, so the load is posted to the WebView's
            // own thread.
            webView.post(() -> webView.loadUrl(redirectUrl));
        } else {
            onHostCheckError();
        }
    }

    @Override
    public void onClientAuthenticationSuccess(List<HttpCookie> dsidCookies) {
        // Each returned cookie is appended with a trailing semicolon, followed by the cookies
        // stored by proceedLogin. For cookies that print as DSID=a and x=1 and a stored
        // lastRealm=R, the result is DSID=a;x=1;lastRealm=R; with a final semicolon.
        authInProgress = false;
        StringBuilder cookieStr = new StringBuilder();
        for (HttpCookie cook : dsidCookies) {
            if (cook.getName().equals("DSID")) {
                Log.d(SignInViewController.class.getSimpleName(), "Adding cookie DSID");
            } else {
                Log.d(SignInViewController.class.getSimpleName(), "Adding cookie " + cook);
            }
            cookieStr.append(cook).append(";");
        }

        cookieStr.append(getCookieString()).append(";");
        // Clearing the stored cookies keeps them from being appended again on a later success.
        setCookieString("");
        String cookieString = cookieStr.toString();
        // The browser is no longer needed once the session cookies are in hand, and the host-check
        // service is told to stop before the session starts.
        webView.setVisibility(View.GONE);
        SessionUtil.stopAndDestroyWebView(webView);
        stopHCService();
        URL aURL;
        try {
            aURL = new URL(profile.getCurrentActiveURL());
            // Saves the host authority, cookies and profile name under the keys that
            // resumeSavedSession reads, then starts the session with them. A malformed profile URL
            // skips both steps and is only logged.
            Prefs prefs = JunosApplication.getApplication().getCookiePrefs(profile);
            prefs.putString("connection", aURL.getAuthority());
            prefs.putString("cookies", cookieString);
            prefs.putString("name", profile.getName());
            prefs.apply();
            startSession(false, aURL.getAuthority(), cookieString);
        } catch (MalformedURLException e) {
            Log.d(SignInViewController.class.getSimpleName(), "Invalid URL");
        }
        // Reports the URL that succeeded to the smart connection set.
        if (hasSmartConnectionSet() && smartConnectionSet != null) {
            Log.d("updateSmartConnectionActiveUrl : "+ currentUrl);
            smartConnectionSet.onFailOverUrlConnectionSuccess(currentUrl);
        }
    }

    @Override
    public void onFailOverUrlResolveError(int errorCode) {
        Log.d(SignInViewController.class.getSimpleName(), "Failed to resolve fail over URL reachability, error code: " + errorCode);
        // With no network at all, failOverUnreachable takes the result of the availability check,
        // which can alert the user. Any other error marks failover as unreachable and posts a
        // notification that onDestroy then leaves showing. Either way, the loader is hidden and
        // the sign-in cancelled.
        if(errorCode == ReachabilityChecker.errorNoNetwork){
            failOverUnreachable = SMUtility.isConnectionAvailableWithAlert(activity);
        }else{
            failOverUnreachable = true;
            showVpnNotification(activity.getString(R.string.vpn_fail_over_urls_unreachable));
        }
        hideLoader();
        cancelSignIn();
    }

    @Override
    public void onFailOverUrlResolved(String url) {
        Log.d(SignInViewController.class.getSimpleName(), "Reachable fail over URL is: " + url);
        // The reachable failover URL becomes the current URL and is loaded like a normal
        // connection.
        currentUrl = url;
        loadConnectionUrl();
    }

    @Override
    public void onFailOverUrlsNotReachable() {
        Log.d(SignInViewController.class.getSimpleName(), "Fail over URLs are not reachable");
        // The notification stays after onDestroy because failOverUnreachable is set; this path
        // does not cancel the sign-in itself.
        failOverUnreachable = true;
        showVpnNotification(activity.getString(R.string.vpn_fail_over_urls_unreachable));
        Toast.makeText(activity, activity.getResources().getString(R.string.junos_connection_exception_toast), Toast.LENGTH_LONG).show();
    }

    //Added for Host Checker started from UI-less client
    @Override
    public void onReceiveHoscheckerUrl(Context context, String hcUrl,
                                       String htmlContent, HostCheckerCallback hostCheckerListener) {
        // The callback is kept until a host-check result arrives. If this attempt already passed
        // the host check, the two entries saved by onHostCheckSuccess are handed straight back and
        // the preferences cleared, so the check does not run twice. Otherwise the check starts
        // from the WebView.
        mHostCheckerResultCallback = hostCheckerListener;
        Log.d("onReceiveHoscheckerUrl, mHostCheckCompleted = " + hostCheckCompleted);
        if (hostCheckCompleted) {
            List<String> prefs = SessionUtil.getHostCheckerPrefs(hostCheckerPrefs);
            mHostCheckerResultCallback.onMessageWithDetail(prefs.get(0), prefs.get(1));
            SessionUtil.clearPrefs(hostCheckerPrefs);
            mHostCheckerResultCallback = null;
        } else {
            startHostCheck(webView, hcUrl);
        }
    }

    //Added for UIless client for remediation
    @Override
    public void onReceiveRemediationMessage(Context context, URL redirectUrl, String message) {
        // With a redirect, the UI-less cookies are stored for the redirect URL, and a DSSignInURL
        // cookie among them sets hasSignInUrl so onPageFinished keeps the resulting page visible.
        // The load waits three seconds. Without a redirect, the remediation screen opens and the
        // sign-in finishes.
        Log.d("onReceiveRemediationMessage, url = " + redirectUrl + ", profileUrl" + currentUrl);
        authInProgress = false;
        if (!TextUtils.isEmpty(redirectUrl.toString())) {
            Set<String> cookies = JunosApplication.getApplication().getCookiesUiLessHc();
            if (cookies != null && !cookies.isEmpty()) {
                for (String cookie : cookies) {
                    cookie = cookie.trim();
                    if (cookie.contains("DSSignInURL")) {
                        hasSignInUrl = true;
                    }
                    CookieManager.getInstance().setCookie(redirectUrl.toString(), cookie);
                }
                CookieManager.getInstance().flush();
            }
            webView.postDelayed(() -> webView.loadUrl(redirectUrl.toString()), 3000);
        } else {
            SessionUtil.startRemediationActivity(context, message);
            finishSignIn();
        }
    }

    //Added for UIless client for monitoring stage
    @Override
    public void onRemediationgotoMonitoring() {
        Log.d("onRemediationgotoMonitoring");
        // Only clears the background-auth flag; the monitoring stage needs nothing else here.
        authInProgress = false;
    }

    @Override
    public void sessionLogoutCompleted(Session session, int errorCode) {
        Log.d(SignInViewController.class.getSimpleName(), "sessionLogoutCompleted called with error: " + errorCode);
        // Unregisters this listener from the session that has finished logging out.
        session.removeCallback(this);
    }

    @Override
    public void sessionSyncCompleted(Session session, int errorCode) {
        Log.d(SignInViewController.class.getSimpleName(), "sessionSyncCompleted: errorCode=" + errorCode);

        // On success, the Knox status becomes session created, and the VPN start then depends on
        // the VPN service: not yet bound, not VPN capable, VPN not enabled, or ready. Every other
        // error code reports the session's error string and hides the loader.
        if (errorCode == Session.kErrorSuccess) {
            VpnSamsungKnoxService.setVpnStatus(
                    VpnSamsungKnoxService.PulseVpnStatus.USER_SESSION_CREATED);

            // If the VPN service is not yet connected, the VPN start is deferred until it binds.
            // The VPN-enabled check then runs before sign-in is finished.
            if (!getApp().getVpnConn().isVpnServiceConnected()) {
                Log.d(SignInViewController.class.getSimpleName(),
                        "sessionSyncCompleted: isVpnServiceConnected false");
                Log.d(SignInViewController.class.getSimpleName(),
                        "sessionSyncCompleted: Starting Vpn service");

                // When the VPN service is not bound yet, the VPN start moves into onConnected.
                // There the enabled check runs first, and a disabled VPN ends with an error and
                // the logout state instead of a VPN start.
                getApp().getVpnConn().startVpnService(new VpnServiceConnection.ServiceConnectedCallback() {
                    @Override
                    public void onConnected() {
                        if (!getApp().isVpnEnabled()) {
                            Log.d("VPN not enable, return");
                            reportError(errorCode, "VPN Not Enabled");
                            hideLoader();
                            JunosApplication.getApplication().
                                    setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
                            return;
                        }

                        // startVpnFromSignIn returns 1 when the VPN was started and 2 when the
                        // permission activity was launched, in which case onActivityResult
                        // continues. It returns 3 when preparation failed or no SDP gateway is
                        // available, which takes the permission-denied path.
                        int vpnPrepareresult = startVpnFromSignIn();
                        hideLoader();
                        if (vpnPrepareresult == 2) {
                            return;
                        }
                        if (vpnPrepareresult == 3) {
                            onVpnPermissionDenied();
                        }
                    }
                });
            } else if (!getApp().getVpnConn().isVpnCapable()) {
                // A device that cannot run the VPN records the reason for Knox and ends the
                // attempt in the logout state.
                Log.d(SignInViewController.class.getSimpleName(), "sessionSyncCompleted: isVpnCapable false");
                VpnSamsungKnoxService.setAuthFailedString("Device Not VPN Capable");
                reportError(errorCode, "VPN Not Enabled");
                JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
                hideLoader();
            } else if (!getApp().isVpnEnabled()) {
                Log.d(SignInViewController.class.getSimpleName(), "sessionSyncCompleted: isVpnEnabled false");
                VpnSamsungKnoxService.setAuthFailedString("VPN Not Enabled");
                reportError(errorCode,"VPN Not Enabled");
                hideLoader();
                JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
            } else {
                // The service is bound, capable and enabled, so the VPN is prepared right away;
                // the result codes mean the same as in the deferred case.
                int vpnPrepareresult = startVpnFromSignIn();
                if (vpnPrepareresult == 2) {
                    return;
                }
                if (vpnPrepareresult == 3) {
                    onVpnPermissionDenied();
                }
            }
        } else if (errorCode == Session.kErrorInvalidCert) {
            // An invalid certificate, a resume that needs a fresh login, and any other error are
            // all reported the same way. The session's error string goes through the callback,
            // which also runs onDestroy, and the loader is hidden.
            reportError(errorCode, session.getErrorString());
            hideLoader();

        } else if(errorCode == Session.kErrorNeedsLogin && resumeSession){
            reportError(errorCode, session.getErrorString());
            hideLoader();
        }
        else {
            reportError(errorCode, session.getErrorString());
            hideLoader();

        }
    }

    /**
     * Both loader helpers go through SignInCallback.onResult: true with a message shows the
     * loader, and false hides it.
     */
    final void hideLoader(){
        signInCallback.onResult(false, "");
    }

    /**
     * Posted to the main handler because the UI-less callbacks that lead here can run on worker
     * threads. It drops the resume flag, tells the user the host check failed, and cancels the
     * attempt.
     */
    private void onHostCheckError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                resumeSession = false;
                Toast.makeText(activity, activity.getString(R.string.HC_Error), Toast.LENGTH_LONG).show();
                Log.d(SignInViewController.class.getSimpleName(), "HC Coudn't completed, Please try after some time");
                hideLoader();
                cancelSignIn();
            }
        });
    }

    private boolean hasSmartConnectionSet() {
        return smartConnectionSet != null;
    }

    /**
     * There are two cases: a failover reconnect, or a plain load of currentUrl. The failover case
     * restarts from the set's active URL, or its primary URL, tells the user whether the primary
     * or the secondary URL failed, and advances to the next failover URL.
     */
    private void loadConnectionUrl() {
        if (connectFailOverUrl) {
            showLoader(getStringRes(R.string.loading));
            connectFailOverUrl = false;
            currentUrl = smartConnectionSet.getCurrentActiveURL() != null ?
                smartConnectionSet.getCurrentActiveURL() :
                smartConnectionSet.getPrimaryURL();
            showVpnNotification(activity.getString(R.string.vpn_connection_reconnect_failed,
                    currentUrl.equals(smartConnectionSet.getPrimaryURL()) ?
                            activity.getString(R.string.primaryURL) :
                            activity.getString(R.string.secondaryURL)));
            if (!tryNextFailOverUrl()) {
                Log.d(SignInViewController.class.getSimpleName(), "Fail over urls not found to connect");
            }
        } else {
            if (!TextUtils.isEmpty(currentUrl) &&
                    URLUtil.isValidUrl(currentUrl)) {
                // A new load resets per-attempt state, so nothing from an earlier attempt is
                // reused. This covers accepted SSL trust, host-check completion, the cached SSL
                // session certificate and, for non-SDP profiles, session cookies.
                sslTrustAccepted = false;
                hostCheckCompleted = false;
                SSLUtilities.clearSessionCert();
                if (!profile.isSDPProfile()) SessionUtil.clearSessionCookies();
                try {
                    // The authority, host plus any port such as h:8443, is what onPageFinished
                    // compares against to recognise the page where the DSID cookie arrives.
                    hostName = new URL(currentUrl).getAuthority();
                    Log.d("Auth via internal webview browser");
                    webView.loadUrl(currentUrl, extraHeaders);
                } catch (MalformedURLException e) {
                    Log.e("MalformedURLException, url = " + currentUrl + "exception = " + e.getMessage());
                }
            } else {
                // An empty or invalid URL only shows a validation toast; the loader stays as the
                // caller left it.
                Toast.makeText(activity, activity.getString(R.string.profile_create_validation_failed), Toast.LENGTH_SHORT).show();
                Log.d("Url is invalid");
            }
        }
    }

    /**
     * A waiting UI-less caller receives the error text and the callback is dropped. Without one,
     * the WebView attempt ends through onHostCheckError.
     */
    private void onHostCheckerFailed() {
        Log.d("onHostCheckerFailed");
        if (mHostCheckerResultCallback != null) {
            mHostCheckerResultCallback.onMessage(getStringRes(R.string.HC_Error));
            mHostCheckerResultCallback = null;
        } else {
            Log.d("mHostCheckerResultCallback null, continue in webview");
            onHostCheckError();
        }
    }



    /**
     * Runs when VPN permission is denied or preparation fails. The VPN is marked not allowed, and
     * an existing session is logged out unless email or intranet access is still allowed; per-app
     * VPN always logs out. A missing SDP gateway also forces a logout, after resetting the gateway
     * flag to available.
     */
    private void onVpnPermissionDenied() {
        VpnSamsungKnoxService.setAuthFailedString("VPN Permission Not Granted By User");
        if(perAppVpn){
            hideLoader();
        }
        getApp().setVpnAllowed(false);
        Session s = getApp().getSession();
        if (s != null) {
            boolean allowed = false;
            String emailURL = s.params().getEmailURL();

            if (JunosApplication.USE_EMAIL &&
                    (emailURL.length() > 0)
                    && (getApp().EmailAllowed())) {
                allowed = true;
            }

            if (JunosApplication.USE_INTRANET && getApp().intranetAllowed()) {
                allowed = true;
            }
            if (!allowed || perAppVpn) {
                Log.d("SignInViewController", "onActivityResult: neither Email nor Intranet is allowed, startLogout.");
                s.startLogout();
            }

            // If VPN permission has been denied and gateway does not support SDP
            if(!JunosApplication.isGatewayAvailableForSdp() && s != null)
            {
                JunosApplication.setGatewayAvailableForSdp(true);
                s.startLogout();
            }
        }
    }

    /**
     * The service gets a message before unbinding, and unbindService is only called while the
     * bound flag is set. A second call finds hcConnection null and only logs. Both Messenger
     * references are dropped, so a later bindHCService starts fresh.
     */
    private void releaseHCService() {
        Log.d(SignInViewController.class.getSimpleName(), "releaseHCService");
        if (hcConnection != null) {
            Message msg = Message.obtain(null, 2);
            try {
                if (hcSendMessenger != null) {
                    hcSendMessenger.send(msg);
                    Log.d("SigninActivity", "sent MSG_UNREGISTER_CLIENT");
                }
            } catch (RemoteException e) {
                Log.d(SignInViewController.class.getSimpleName(), "Exception in sending MSG_UNREGISTER_CLIENT to HCService");
            }
            if (hcConnection.isBound()) {
                Log.d(SignInViewController.class.getSimpleName(), "calling unbindService");
                activity.unbindService(hcConnection);
                hcConnection.bound = false;
            }else{
                Log.d(SignInViewController.class.getSimpleName(), "service is not bound");
            }
            hcConnection = null;
            hcSendMessenger = null;
        } else {
            Log.d(SignInViewController.class.getSimpleName(), "Cannot unbind - HC service not bound");
        }
    }

    /**
     * Opens the link of the configured role on the role selection page.
     */
    private void selectRole() {
        // Takes the role from the selected profile, overridden by profileRealm. With neither set,
        // the role page is left for the user.
        VpnProfile selected = getApp().getProfiles().get(profileIndex);
        String role;
        if (selected != null) {
            role = selected.getRole();
        } else {
            role = "";
        }
        if (!TextUtils.isEmpty(profileRealm)) {
            role = profileRealm;
        }
        if (TextUtils.isEmpty(role)) {
            return;
        }
        // The injected script follows the first link whose inner HTML equals the role exactly. For
        // example, role Staff matches a link reading Staff but not one reading Staff Users.
        webView.loadUrl("javascript:" +
                "{var script=document.createElement('script');" +
                "script.type='text/javascript';" +
                "var role = '" + escapeJs(role) + "';" +
                "var aElems = document.getElementsByTagName('a');" +
                "var aElemsLength = aElems.length;" +
                "for (var i = 0; i < aElemsLength; i++) {" +
                "var aElemsRole = aElems[i].innerHTML;" +
                "var aElemsHref = aElems[i].href;" +
                "if (aElemsRole == role) {" +
                "document.location.href =  aElemsHref;" +
                "break;" +
                "}" +
                "}" +
                "document.getElementsByTagName('head').item(0).appendChild(script); };", extraHeaders);
    }

    /**
     * The three endings differ only in which callback runs first: onCancel here, onStart in
     * finishSignIn, and onError in reportError. Each one then resets the attempt with onDestroy.
     */
    final void cancelSignIn(){
        signInCallback.onCancel();
        onDestroy();
    }

    private void finishSignIn(){
        signInCallback.onStart();
        onDestroy();
    }


    /**
     * Asks Android for VPN consent. A non-null prepare intent means consent is missing, so the
     * consent activity starts and 2 is returned. A null intent means consent already exists, and
     * the VPN starts at once.
     */
    private int startVpnFromSignIn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent intent = null;
            if (PulseUtil.isKnoxVpnSupported()) {
                Log.d("startVpnFromSignInActivity, KNOX is supported on device, m_isPerAppVpn = " + perAppVpn);
                String callerPkgName = getApp().getCallerPkgName();
                // A Knox-managed launch, with caller KnoxFramework, prepares through a
                // GenericVpnContext bound to the active profile name. Below Lollipop no prepare
                // call is made, so the intent stays null and the VPN starts directly.
                if (!TextUtils.isEmpty(callerPkgName) && callerPkgName.equals("KnoxFramework")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d("managed KNOX VPN case on a Android 5.0+ device, calling prepare on Android VPN service with GenericVpnContext");
                        com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext ctx = new com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext(context);
                        Log.d("Active profile name = " + activeProfileName);
                        ctx.setProfile(activeProfileName, true);

                        intent = VpnService.prepare(ctx);
                    }
                    Log.d(SignInViewController.class.getSimpleName(), "KNOX prepare intent=" + (intent == null ? "null" : "not null"));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d("non-managed KNOX VPN case on a Android 5.0+ device, calling prepare on Android VPN service");
                        intent = VpnService.prepare(activity);
                    }
                }
            } else {
                Log.d("KNOX is not supported on this device. Calling prepare on Android VPN service");
                // Only this branch guards prepare with a catch, which turns any failure into
                // result 3.
                try {
                    intent = VpnService.prepare(activity);
                } catch (Throwable t) {
                    Log.e(SignInViewController.class.getSimpleName(), "Error while preparing vpn", t);
                    return 3;
                }
            }


            if (intent != null) {
                activity.startActivityForResult(intent, RESULT_OPEN_VPN);
                return 2;
            }

            // With consent already given, the VPN starts and sign-in finishes before the SDP check
            // below, so a result of 3 from that check comes after a started VPN.
            getApp().setVpnAllowed(true);
            getApp().startVpn();
            finishSignIn();
            if (!(JunosApplication.getApplication().isSDPVersion3()) && (!JunosApplication
                    .isGatewayAvailableForSdp())) {
                Log.e(SignInViewController.class.getSimpleName(),
                        "Error while preparing vpn " + (JunosApplication
                                .isGatewayAvailableForSdp()));
                return 3;
            }
        } else {
            // Before Ice Cream Sandwich there is no consent step.
            getApp().startVpn();
            finishSignIn();
        }

        // Reached only when the VPN has been started; the session analytics are logged and 1 is
        // returned.
        SessionUtil.logSessionAnalytics(getApp().getSession());
        return 1;
    }

    /**
     * Sends a stop message and then drops the messenger; with no messenger, nothing is sent.
     * Unlike releaseHCService, this leaves the binding in place.
     */
    private void stopHCService() {
        if (hcSendMessenger != null) {
            try {
                Message msg = Message.obtain(null, 4);
                hcSendMessenger.send(msg);
                hcSendMessenger = null;
                Log.d("SigninActivity", "onServiceConnected sent MSG_STOP_SERVICE");
            } catch (RemoteException e) {
                Log.d(SignInViewController.class.getSimpleName(), "Exception in sending MSG_STOP_SERVICE to HCService");
            }
        }
    }

    /**
     * Shows the loader with the given message through the callback.
     */
    final void showLoader(String message){
        signInCallback.onResult(true, message);
    }

    /**
     * Returns true only when the smart connection set has another URL. The current URL is then
     * reported as failed, the set advances, the primary-failed notification is posted once, and
     * the loader is shown. Callers stop their own error handling when it returns true.
     */
    private boolean tryNextFailOverUrl(){
        if(hasSmartConnectionSet() && smartConnectionSet.hasNextFailOverUrl()){
            smartConnectionSet.onFailOverUrlConnectionFailure(currentUrl);

            // Iterate to retrieve next fail over URL
            smartConnectionSet.getNextFailOverUrl();
            if(!notificationShown){
                showVpnNotification(activity.getString(R.string.vpn_primary_url_connection_failed));
            }
            showLoader(getStringRes(R.string.loading));
            return true;
        }
        return false;
    }

    /**
     * Cancels the failover notification; it does nothing before init has set the context.
     */
    private void cancelVpnNotification() {
        if (context != null) {
            NotificationUtil.cancelPulseNotification(context, NotificationUtil.FAILOVER_NOTIFICATION_ID);
            notificationShown = false;
        }
    }

    /**
     * The application object implements IJunosApplication, and every app call goes through this
     * cast.
     */
    final IJunosApplication getApp() {
        return (IJunosApplication) activity.getApplicationContext();
    }

    private String getCookieString() {
        return cookieString;
    }

    /**
     * List.get throws if profileIndex is past the end of the list, which is why the WebView client
     * checks the size first in several places.
     */
    private VpnProfile getSelectedProfile() {
        return getApp().getProfiles().get(profileIndex);
    }

    private boolean hasNextFailOverUrl(){
        return smartConnectionSet != null && smartConnectionSet.hasNextFailOverUrl();
    }


    /**
     * Rebuilds a session from the cookie preferences of the active profile, which parseStartBundle
     * or a successful sign-in wrote. canResumeSession recomputes the resume flag from those saved
     * values, replacing what parseStartBundle set, and only a resumable state restores the saved
     * flags into the app and starts the session.
     */
    private void resumeSavedSession(boolean clearCache) {

        final String _activeProfileName = Prefs.create(activity, "profile_pref_name")
                .getString("active_profile_name", null);
        Prefs prefs = JunosApplication.getApplication().getCookiePrefs(
                JunosApplication.getApplication().getProfile(_activeProfileName));

        String savedCookies = prefs.getString("cookies", "");
        String host = prefs.getString("connection", "");
        String name = prefs.getString("name", null);
        String real_url = prefs.getString("real_url", "");
        boolean hcReq = prefs.getBoolean("host_checker", false);
        boolean isLimitConn = prefs.getBoolean("HC_LIMITED_CONN", false);
        perAppVpn = prefs.getBoolean("per_app_vpn", false);
        // setUserAgent reads the WebView settings, so it must run after setupWebView; init keeps
        // that order.
        setUserAgent(perAppVpn);
        boolean forceFips = prefs.getBoolean("force_fips", false);

        boolean thirdPartyVpn = prefs.getBoolean("third_party_vpn", false);
        String callerApp = prefs.getString("caller_pkg_name", "");

        VpnProfile profile = JunosApplication.getApplication().getProfile(_activeProfileName);
        if (profile != null && !profile.isSDPProfile()) {
            prefs.putBoolean("isSamlProfile", samlProfile);
            prefs.commit();
        }


        if (real_url.length() > 0) {
            getApp().setRealSignInUrl(real_url);
        }
        resumeSession = canResumeSession(savedCookies, host, _activeProfileName);
        Log.d("mResumeSession = "+ resumeSession);
        if (resumeSession) {
            if (SessionUtil.containsDsidCookie(savedCookies)) {
                Log.d(SignInViewController.class.getSimpleName(), "DSID set, host = " + host);
                SessionUtil.setServerFlagsFromCookie(savedCookies);
            } else {
                Log.d(SignInViewController.class.getSimpleName(), "cookies: " + (savedCookies.length() > 0 ? "y" : "n") + ", host: " + host);
            }

            activeProfileName = name;
            getApp().setActiveProfileName(name);
            getApp().setPerAppVpn(perAppVpn);
            getApp().setForceFips(forceFips);
            getApp().setThirdPartyVpn(thirdPartyVpn);
            getApp().setCallerPkgName(callerApp);
            getApp().setServerHasHostChecker(hcReq);
            getApp().getConnectionStatusManager().setLimitedConnectivity(isLimitConn);
            startSession(clearCache, host, savedCookies);
            clearBrowserBasedLaunch(null);
        }
    }

    private void setCookieString(String cstr) {
        cookieString = cstr;
    }

    /**
     * Devices whose brand string is google get their own status icon. Setting notificationShown
     * lets tryNextFailOverUrl skip repeating the message.
     */
    private void showVpnNotification(String message) {
        notificationShown = true;
        int iconResId = R.drawable.status_icon;
        if (Build.BRAND.equals("google"))
            iconResId = R.drawable.pixel_status_icon;
        NotificationUtil.showVpnNotification(activity, NotificationUtil.FAILOVER_NOTIFICATION_ID, iconResId, activity.getString(R.string.app_name), message);
    }

    /**
     * Marks the connection bound as soon as bindService is called, before onServiceConnected; the
     * connection then sends the host-check request. A second call while a connection exists is
     * ignored.
     */
    private void bindHCService() {
        Log.d(SignInViewController.class.getSimpleName(), "bindHCService");
        if (hcConnection == null) {
            Log.d(SignInViewController.class.getSimpleName(), "creating hcconn");
            hcConnection = new HostCheckConnection();
            Intent i = new Intent();
            i.setClass(activity, HCService.class);
            activity.bindService(i, hcConnection, Context.BIND_AUTO_CREATE);
            hcConnection.bound = true;
        } else {
            Log.d(SignInViewController.class.getSimpleName(), "Cannot bind - HC service already bound");
        }
    }

    /**
     * The cookies are read and the host-check state checked first, since that call also consumes a
     * pending session-delete request, and only certificate profiles go on. State 0 proceeds to
     * proceedLogin, and state 4 hides the loader and stops the page.
     */
    private void secureCertLogin(String url) {
        String cookies;
        VpnProfile currentProfile = getSelectedProfile();
        cookies = getCookies(url);
        int securityStatus = checkHostCheckerState(url, cookies);
        Log.d("secureCertLogin(), securityStatus = " + securityStatus);
        if (currentProfile == null || !currentProfile.isCert()) {
            return;
        }

        switch (securityStatus) {
            case 0:
                proceedLogin(webView, url, cookies);
                break;
            case 4:
                hideLoader();
                webView.stopLoading();
                break;
            default:
                break;
        }
    }

    /**
     * The bridge name HTMLOUT must match the window.HTMLOUT calls in extractPageContent and
     * startHostCheck. The view starts hidden so the user only sees pages that need input.
     */
    private void setupWebViewClients(WebView browser) {
        CookieManager.getInstance().removeExpiredCookie();
        browser.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");
        browser.setVisibility(View.GONE);
        webViewClient = new StopWebViewClient();
        browser.setWebViewClient(webViewClient);
        browser.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Sends the error to the callback and then resets the attempt.
     */
    private void reportError(int errCode, String errMsg) {
        signInCallback.onError(errCode, errMsg);
        onDestroy();
    }

    /**
     * Matches the bundle's profileId against each profile's database id. With no match, or no
     * profileId (default -1), the previous index is kept.
     */
    private void selectProfileFromBundle(Bundle bundle) {
        List<VpnProfile> prolist = getApp().getProfiles();
        for (int i = 0; i < prolist.size(); i++) {
            if (bundle.getLong("profileId", -1) == prolist.get(i).getDatabaseId()) {
                profileIndex = i;
                break;
            }
        }

    }

    /**
     * Set the User-Agent String to be used by the internal web browser
     * view. For PulseAppConnect-enabled profiles, an additional block is
     * appended.
     */
    private void setUserAgent(boolean pulseAppConnect) {
         // Outside Chrome OS, the agent joins the suffix string, a compatibility block, the cached
         // stock agent, the version block with the optional AppConnect block, and fixed capability
         // flags. The result is also stored in the app. Chrome OS uses the platform desktop agent
         // with its own suffix.
         if (!PulseUtil.checkIfChromeOS()) {
                 if(TextUtils.isEmpty(cachedUserAgent)) {
                         cachedUserAgent = " " + webView.getSettings().getUserAgentString() + " ";
                 }
                 String versionUABlock = String.format("%s(Version-%s)%s ",
                     activity.getString(R.string.user_agent_suffix_first),
                     JunosApplication.version_name,
                     activity.getString(R.string.user_agent_suffix_last));

                 // if AppConnect is enabled, append its block after the version block
                 if (pulseAppConnect) {
                     versionUABlock += " " + activity.getString(R.string.pulseappconnect_useragent);
                 }

                 String addJpNcToUA = " "+ activity.getString(R.string.user_agent_jp_compat) +" ";
                 // The version block always contains the formatted version text, so this branch
                 // runs on every call outside Chrome OS.
                 if(versionUABlock.length() > 0) {
                         webView.getSettings().setUserAgentString(activity.getString(R.string.user_agent_suffix) +
                    addJpNcToUA +
                                 cachedUserAgent + versionUABlock + " Capabilities=SupportsMixedModeESP " +
                                 "HC_hmac_version=2");
                         getApp().setUserAgent(webView.getSettings().getUserAgentString());
                         Log.d(this.getClass().getSimpleName(), "UA="+webView.getSettings().getUserAgentString());
                 }
         } else {
                 // On Chrome OS set desktop user agent with user agent suffix
                 String uaSuffix = String.format("%s(Version-%s)%s ",
                                 activity.getString(R.string.user_agent_suffix_first_chromeOS),
                                 JunosApplication.getApplication().getVersionName(),
                                 activity.getString(R.string.user_agent_suffix_last_chromeOS));

                 webView.getSettings().setUserAgentString(PulseUtil.getChromeOsUserAgent() + " " +
                                 uaSuffix +" Capabilities=SupportsMixedModeESPHC_hmac_version=2");
                 getApp().setUserAgent(PulseUtil.getChromeOsUserAgent() + " " + uaSuffix +
                                  " Capabilities=SupportsMixedModeESPHC_hmac_version=2");

         }

    }


    /**
     * Accessor for method to receive SignInController Instance.
     *
     * @return SignInViewController Instance
     */
    public static SignInViewController getInstance(SignInCallback callBack) {

        // The callback is replaced on every call, even when the instance already exists.
        signInCallback = callBack;
        if(instance == null)
            instance = new SignInViewController();
        return instance;
    }

    /**
     * Method to initiate VPN Connection with the VPN Profile provided.
     *  @param selected nullable VpnProfile to use for signin
     */
    private void connectProfile(VpnProfile selected) {
        // A null profile does nothing. Otherwise the profile's name, per-app and FIPS settings go
        // to the app, and third-party credentials are loaded when needed. Without network the
        // attempt ends as authentication failed; with network the connection URL loads, using the
        // smart connection set's primary URL when the profile has one.
        if (selected != null) {
            activeProfileName = selected.getName();
            perAppVpn = selected.isPerAppVpn();
            setUserAgent(perAppVpn);
            getApp().setPerAppVpn(perAppVpn);
            getApp().setForceFips(selected.isForceFips());
            getApp().setThirdPartyVpn(thirdPartyVpn);

            if (!thirdPartyVpn && !TextUtils.isEmpty(selected.getThirdPartyPkgName())) {
                // Third-party credentials live under an MD5 key of package and profile name, such
                // as the hash of pkg:Work followed by :pass, :user2 or :pass2.
                String gen_key = SMUtility.md5(selected.getThirdPartyPkgName() + ":" + selected.getName());
                password = SettingsUtil.getStringValueForKey(gen_key + ":pass");
                username2 = SettingsUtil.getStringValueForKey(gen_key + ":user2");
                password2 = SettingsUtil.getStringValueForKey(gen_key + ":pass2");
            }

            getApp().setCallerPkgName(selected.getThirdPartyPkgName());
            clearSessionCookie(); // Clear browser session cookie if present
            // Limited connectivity is cleared only when no session is signed in, so an existing
            // session keeps its state.
            if (!getApp().getConnectionStatusManager().isSignedIn())
                getApp().getConnectionStatusManager().setLimitedConnectivity(false);
            if (!SMUtility.isConnectionAvailableWithAlert(activity)) {
                // Explicitly set the status to AUTH_FAILED when there is no network.
                VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                hideLoader();
                cancelSignIn();

            } else {
                currentUrl = selected.getUrl();
                if (selected instanceof SmartConnectionSetVpnProfile) {
                    SmartConnectionSetVpnProfile scs = (SmartConnectionSetVpnProfile) selected;

                    // Use the SmartConnectionSet only if one is set for the selected profile.
                    if (scs.getConnectionSet() != null) {
                        // This controller is passed as the set's listener, which is how the
                        // failover callbacks above reach it.
                        smartConnectionSet = new SmartConnectionSetManager(scs, this);
                        currentUrl = smartConnectionSet.getPrimaryURL();
                    }
                }

                showLoader(getStringRes(R.string.loading));
                loadConnectionUrl();

            }
        }
    }

    /**
     * Creates the sign in page and initiate Sign In process with the created Sign In page.
     *
     * @param context Activity instance.
     * @param loginWebView WebView
     * @param savedInstanceState Bundle instance
     */
    public void init(Activity context, WebView loginWebView, Bundle savedInstanceState) {
        // The context, host-checker prefs and correlation header are set on every call, and then
        // any UI mode other than 0 returns. A failing SecurID helper also stops here.
        // savedInstanceState must be non-null, because the bundle is read without checks.
        this.context = context;
        activity = context;
        hostCheckerPrefs = Prefs.create(this.context, "hostchecker_prefs");
        extraHeaders.put("X-Log-ID", CorrelateLogger.getCorrelateLog());

        if (SettingsUtil.getUiMode() != 0) {
            return;
        }

        // Don't reinitialize everything if we're resuming.
        if (initialized) {
            return;
        }

        try{
            securIdHelper = RSASecurIDLibHelper.getInstance(context);
        } catch(SecurIDLibException exception) {
            exception.printStackTrace();
            return;
        }
        // The order matters. The profile index comes from the bundle first, and the WebView is set
        // up before anything touches its settings. parseStartBundle writes the preferences that
        // resumeSavedSession then reads. A fresh sign-in starts only when no session can be
        // resumed.
        selectProfileFromBundle(savedInstanceState);
        SettingsUtil.setStringValueForKey("SignInStarted", "true");
        cancelVpnNotification();
        setupWebView(loginWebView);
        resumeSavedSession(parseStartBundle(savedInstanceState));
        if (!resumeSession) {
            connectProfile(getSelectedProfile());
        }
    }


    /* Removes only browser session cookie. Does not remove ID token */
    protected void clearSessionCookie() {
        // removeSessionCookies clears only cookies without an expiry and leaves persistent cookies
        // in place.
        Log.d("clearSessionCookie");
        CookieManager.getInstance().removeSessionCookies(null);
    }

    /**
     * Cookies and host must both be non-empty. Then a resume is allowed for a non-empty profile
     * name, for an empty name under SDP version 3, or for a null name outside SDP version 3. For
     * example, with cookies and host saved outside SDP version 3, the name "" gives false while a
     * null name gives true.
     */
    private boolean canResumeSession(final String cookies,final String host, String _activeProfileName) {
        Log.d("SignInViewController", "host:" + host + " : activeProfileName:" + _activeProfileName);
        final boolean valid = !(TextUtils.isEmpty(cookies)) && !(TextUtils.isEmpty(host));
        if((valid && !TextUtils.isEmpty(_activeProfileName)) || (valid && JunosApplication.getApplication().isSDPVersion3() && TextUtils.isEmpty(_activeProfileName))){
            return  true;
        }else if(valid && _activeProfileName == null && !JunosApplication.getApplication().isSDPVersion3()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Marks the host check as done and saves the URL and cookie so onReceiveHoscheckerUrl can
     * replay them. A waiting UI-less caller gets the result; otherwise the WebView continues at
     * the returned URL.
     */
    private void onHostCheckSuccess(String url, String hcCookie) {
        Log.d("onHostCheckSuccess: mWebView loadUrl" + url + ", sIsLoginCgiLoaded=" + loginCgiLoaded);
        Log.d("onHostCheckSuccess: mWebView cookie--" + (hcCookie != null ? "y" : "n"));
        hostCheckCompleted = true;
        SessionUtil.saveHostCheckerPrefs(hostCheckerPrefs, url, hcCookie);
        if (mHostCheckerResultCallback != null) {
            mHostCheckerResultCallback.onMessageWithDetail(url, hcCookie);
            mHostCheckerResultCallback = null;
        } else {
            Log.d("mHostCheckerResultCallback null, continue in webview");
            webView.loadUrl(url, extraHeaders);
        }
    }

    String getStringRes(int id) {
        return context.getString(id);
    }

    /**
     * Clears the browser-launch flag in the cookie preferences selected by the given profile.
     */
    private void clearBrowserBasedLaunch(VpnProfile p) {
        Prefs cookiePrefs = JunosApplication.getApplication().getCookiePrefs(p);
        cookiePrefs.putBoolean("isBrowserBasedLaunch", false);
        cookiePrefs.apply();
    }

    /**
     * This method authenticate using certificate
     */
    private void startCertAuthentication(final boolean acceptCert) {
        // KeyChain and network work run on a new thread. The authenticator reports back through
        // this controller's ClientAuthCallback and HostCheckerListener methods, and acceptCert
        // makes it trust all server certificates.
        new Thread(new Runnable() {
            public void run() {
                getApp().setActiveProfileName(profile.getName());
                final ClientAuthenticator certClient = new ClientAuthenticator(context, SignInViewController.this, SignInViewController.this);
                certClient.setTrustAllCerts(acceptCert);
                certClient.certAuthenticate(profile);
            }
        }).start();
    }


    /**
     * Resets per-attempt state and detaches listeners: Knox status, the SignInStarted flag, SSL
     * trust, the session callback, the loop counter, the WebView client, and the host-check
     * service. The WebView client is marked finished so its later callbacks stop. The failover
     * notification is kept when no failover URL was reachable.
     */
    public void onDestroy() {
        Log.d(SignInViewController.class.getSimpleName(), "onDestroy");
        VpnSamsungKnoxService
                .setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.NOT_IN_AUTH);
        SettingsUtil.setStringValueForKey("SignInStarted", "false");
        sslTrustAccepted = false;
        if (listenedSession != null) {
            listenedSession.removeCallback(this);
            listenedSession = null;
        }
        if (session != null) {
            session = null;
        }

        if (!failOverUnreachable) {
            cancelVpnNotification();
        }

        loginLoopCount = 0;
        if (webViewClient != null) {
            webViewClient.setFinished();
            webViewClient = null;
        }

        if (hasSmartConnectionSet()) {
            smartConnectionSet.getConnectionSetUrls();
        }
        //Release HC service (if registered)
        releaseHCService();
        hasSignInUrl = false;
        loginCgiLoaded = false;
        authInProgress = false;
        uiLessClient = null;
    }

    /* Call the JavaScript method to extract the content of all
     * HTML forms.
     */
    private void extractPageContent(final WebView view){
        // Sets the one-shot flag before injecting, since parseHtmlPage drops calls made while it
        // is clear. The inner HTML of the whole html element comes back wrapped in head tags.
        awaitingHtmlParse = true;

        view.loadUrl(
                "javascript:window.HTMLOUT.parseHtmlPage('<head>'+" +
                    "document.getElementsByTagName('html')[0].innerHTML+'</head>');"
                    , extraHeaders);

    }

    /* Invoked with the result of an activity started for the VPN
     * permission or for a client certificate selection.
     */
    public void onActivityResult(
            final int RequestID,
            final int resultCode,
            final Intent data) {
        // VPN consent either starts the VPN and finishes sign-in or takes the denied path. An
        // alias choice is handled on a new thread because KeyChain key access is not allowed on
        // the main thread. A cancelled chooser falls back to the alias stored for the pending
        // request.
        Log.d(SignInViewController.class.getSimpleName(), "onActivityResult and resultCode = " + resultCode);
        if (RequestID == RESULT_OPEN_VPN) {
            if (resultCode == Activity.RESULT_OK) {
                getApp().setVpnAllowed(true);
                getApp().startVpn();
                finishSignIn();
            }
            else {
                onVpnPermissionDenied();
            }
        } else if(RequestID == RESULT_GET_CLIENT_CERT) {
            // The User-Agent is read here on the UI thread, since the WebView settings belong to
            // it, and then passed to the worker.
            final String userAgent = webView.getSettings().getUserAgentString();
            new Thread (new Runnable(){
                @Override
                public void run() {
                    if (resultCode == Activity.RESULT_OK){
                        String _alias = data.getStringExtra("aliasSelected");
                        Log.d(SignInViewController.class.getSimpleName(), "onActivityResult alias=" + _alias);
                        onCertAliasSelected(_alias, userAgent);
                    } else {
                        Log.d(SignInViewController.class.getSimpleName(), "onActivityResult m_certAuthCertAlias=" + pendingCertAlias);
                        onCertAliasSelected(pendingCertAlias, userAgent);
                    }
                }
            }).start();
        }else if (RequestID == RESULT_PKCS_CERTIFICATE) {
            // After the certificate prompt, an alias that differs from the profile's only warns
            // and marks the Knox status failed; the profile is connected again either way. A
            // refusal ends the attempt.
            if (resultCode == Activity.RESULT_OK) {
                VpnProfile profile = getApp().getProfile(activeProfileName);
                if(profile != null) {
                    String alias = data.getStringExtra("aliasSelected");
                    if(!TextUtils.isEmpty(alias) && !alias.equals(profile.getCertAlias()))
                    {
                        Toast.makeText(activity, activity.getString(R.string.vpn_wrong_certificate_error_notification_text), Toast.LENGTH_SHORT).show();
                        Log.d("User selected wrong certificate");
                        VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                    }
                    connectProfile(profile);
                }
            } else {
                Log.d(SignInViewController.class.getSimpleName(), "User Denied Credential Storage Permission");
                VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                hideLoader();
                cancelSignIn();
            }
        }
    }

    /* Make the WebView visible, or start the HostChecker if it was requested.
    */
    private void revealWebView(WebView view, String cookies, String url){
        // A requested host check takes priority over revealing the page.
        if (hostCheckRequested) {
            startHostCheck(view, url);
            return;
        }
        if(webView.getVisibility()==View.GONE) {
            // Don't let the web view take focus from touch when a
            // third-party VPN client is in place.
            view.setVisibility(View.VISIBLE);

            // Third-party launches keep the revealed view from grabbing focus.
            if(!thirdPartyVpn){
              view.requestFocusFromTouch();
            }
        }
    }

    /**
     * Runs CertAuthTask on a new thread with the current cookies and User-Agent. If setting up
     * throws, a certificate error toast appears, unless a connection error was already shown, and
     * the loader is hidden.
     */
    private void startInternalBrowserLogin(String url, ClientAuthenticator authenticator, String alias) {
        VpnProfile selected = getSelectedProfile();
        try {
            String cookies = getCookies(url);
            String userAgent = webView.getSettings().getUserAgentString();
            new Thread(new CertAuthTask(this, selected, url, url, userAgent, cookies, alias,
                    authenticator)).start();
        } catch (Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!connectionErrorShown) {
                        Toast.makeText(activity, activity.getString(R.string.junos_connection_exception_toast)
                                + activity.getString(R.string.check_certificate), Toast.LENGTH_LONG).show();
                    }
                    Log.d(SignInViewController.class.getSimpleName(), activity.getString(R.string.sign_in_failed));
                    hideLoader();
                }
            });
        }
    }

    /**
     * Runs on a worker thread. A certificate URL must be pending and the alias must match the
     * pending one, ignoring case; otherwise only a toast appears. The key and chain come from
     * KeyChain, a certificate request is sent with them, and the UI thread then loads the returned
     * URL, starts UI-less authentication, or reports a failure.
     */
    private void onCertAliasSelected(
            final String  alias,
            final String userAgent) {
        Log.d(SignInViewController.class.getSimpleName(), "KeyChainAliasCallback aliasSelected = " +
                alias + " expecting " + pendingCertAlias);
        final String certUrl = pendingCertUrl;
        final String cookies = getCookies(certUrl);
        if (TextUtils.isEmpty(certUrl) ||
                TextUtils.isEmpty(alias) ||
                TextUtils.isEmpty(pendingCertAlias) ||
                !alias.equalsIgnoreCase(pendingCertAlias)) {
            Log.e(SignInViewController.class.getSimpleName(), "certUrl=" + certUrl + " certAlias=" + alias + " expecting " + pendingCertAlias);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, activity.getString(R.string.cert_not_found), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // A KeyChainException forces a certificate install and cancels the attempt; any other
        // KeyChain error continues with a null chain.
        PrivateKey mkey = null;
        X509Certificate[] mchain = null;

        try{
            mkey = KeyChain.getPrivateKey(JunosApplication.getApplication(), alias);
            mchain = KeyChain.getCertificateChain(JunosApplication.getApplication(), alias);
        }catch(KeyChainException e){
            Log.e(SignInViewController.class.getSimpleName(), "Access permission denied: " + e);
            getApp().forceVPNCertInstall();
            hideLoader();
            cancelSignIn();
            return;
        }catch (Exception e) {
            Log.e(SignInViewController.class.getSimpleName(), "KeyChain exception in alias: " + e);
            mchain = null;
        }
        boolean acceptedByUser = true;
        CertificateHttpClient certclient;
        String loadURL;
        try {
            certclient = new CertificateHttpClient(activity, certUrl, !TextUtils.isEmpty(alias), mkey,
                    mchain, getApp(), userAgent, cookies);

            String result = certclient.execute();
            acceptedByUser = false;
            // A null result from the certificate client means staying on the certificate URL; only
            // an exception marks the attempt as failed.
            loadURL = result == null ? certUrl : result;
            acceptedByUser = true;
        }
        catch (Exception e)
        {
            Log.e(SignInViewController.class.getSimpleName(), "CertificateHttpClient exception: " + e);
            acceptedByUser = false;
            loadURL = "";
        }
        final boolean bAcceptedByUser = acceptedByUser;
        final String mloadURL = loadURL;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A failure shows a single toast per attempt, guarded by connectionErrorShown, and
                // cancels the sign-in only on Android 10 and later.
                if (!bAcceptedByUser) {
                    if (!connectionErrorShown) {
                        Toast.makeText(activity, activity.getString(R.string.junos_connection_exception_toast)
                                + activity.getString(R.string.check_certificate), Toast.LENGTH_LONG)
                                .show();
                        VpnSamsungKnoxService.setAuthFailedString("Failure" +
                            " Accessing Android's Credential Storage");
                        VpnSamsungKnoxService.setVpnStatus(
                            VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                        hideLoader();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Log.e(SignInViewController.class.getSimpleName(), "Check your certificate for Q.");
                            cancelSignIn();
                        }
                    }
                } else if (profile.isCert() && JunosApplication.getApplication().getTls12ForCertAuth() &&
                        !profile.isSDPProfile()) {
                    // Certificate profiles using TLS 1.2 certificate auth on a non-SDP gateway log
                    // in UI-less on the executor. All certificates are trusted only if the user
                    // accepted one.
                    uiLessClient = new ClientAuthenticator(context, SignInViewController.this, SignInViewController.this);
                    uiLessClient.setTrustAllCerts(sslTrustAccepted);
                    final ClientAuthenticator authenticator = uiLessClient;
                    executor.submit(() -> {
                        Log.d("Proceed Login Via UI-less, cookies = " + (cookies != null ? "y" : "n"));
                        authenticator.authenticateWithHostChecker(profile, certUrl, cookies);
                    });
                } else {
                    Log.d("Load url in web view Browser : " + mloadURL);
                    webView.loadUrl(mloadURL, extraHeaders);
                }
            }
        });
    }



    /** Retrieve the URL's current cookie collection, or null if it can't be read.
     */
    private String getCookies(String certURL){
        // Returns null when CookieManager has no cookies for the URL or throws; callers treat null
        // as no session yet.
        String cookies =null;
        try {
            cookies = CookieManager.getInstance().getCookie(certURL);
        } catch (Exception e) {
            Log.d(SignInViewController.class.getSimpleName(), activity.getString(R.string.sign_in_failed));
            cookies = null;
        }

        return cookies;
    }



    /** Prepare the WebView control.
     *
     * <p>JavaScript is needed to read and fill the HTML forms.
     *
     * @see WebView#setWebViewClient(WebViewClient)
     */
    @SuppressLint("NewApi")
    private void setupWebView(WebView wView){
        // JavaScript and DOM storage are needed for the injected form scripts and the gateway
        // pages. The cache is cleared so no earlier attempt's pages are reused, and the debuggable
        // check only logs.
        webView=wView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearCache(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        try {
            boolean is_debuggable = (0 != (activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (is_debuggable)
                Log.d("Application is debuggable");
            else Log.d("Application is in release mode");
        } catch (PackageManager.NameNotFoundException e1) {
        }

        // Setting the User-Agent String
        setUserAgent(false);

        // Clears remembered client-certificate choices so onReceivedClientCertRequest is asked
        // again in this attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.clearClientCertPreferences(null);
        }
        setupWebViewClients(webView); //set the clients
    }
    /**
     * Acts only for always-on MDM profiles that do not use UI-less auth, and only while the
     * WebView shows the remediation pre-auth page. It then stops and destroys the WebView, stops
     * the server sync, and cancels the sign-in; otherwise the press is ignored.
     */
    public void onCancelPressed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Cancel button pressed");
                if(webView != null && getSelectedProfile() != null && getSelectedProfile().isAlwaysOnProfile() && getSelectedProfile().isMdmProfile() && !getSelectedProfile().isUILessVPNAuth()){

                    // only cancel while in remediation stage
                    if(webView.getUrl().contains("remediate.cgi?step=preauth&signinId=")){
                        Log.d("Destroy webview and return to pulseroot activity");
                        webView.stopLoading();
                        webView.destroy();
                        hideLoader();

                        if(session!=null)
                        {
                            session.cancelServerSync();
                        }
                        cancelSignIn();
                    }
                }
            }
        });
    }

    private String formatStringRes(int id, Object... a){
        return context.getString(id, a);
    }

    /**
     * Reports the error unless a smart connection set still has another URL to try.
     */
    private void reportErrorIfNoFailOver(int errCode, String errMsg){
        if (hasSmartConnectionSet() && !hasNextFailOverUrl()){
            reportError(errCode, errMsg);
        } else if (!hasSmartConnectionSet()){
            reportError(errCode, errMsg);
        }
    }

    /**
     * Reads the username and password fields from the page as a JSON object tagged with the
     * profile name. Only a complete set is stored as transient credentials, and saving is then
     * turned off so it happens once. Unparsable JSON is logged and ignored.
     */
    private void parseSignInCredentials(WebView view, VpnProfile selected) {
        view.evaluateJavascript("(function() { return { profileKey:'" + escapeJs(selected.getName())
                + "', username: document.getElementById('username').value, password: document.getElementById('password').value };})();",
                new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value != null) {
                    try {
                        Log.d("parseSignInCredentials {}", "Received sign-in credentials");
                        VpnAuthCredentials credentials = new Gson().fromJson(value, VpnAuthCredentials.class);
                        if (credentials != null && !TextUtils.isEmpty(credentials.getProfileKey())
                                && !TextUtils.isEmpty(credentials.getUsername())
                                && !TextUtils.isEmpty(credentials.getPassword())) {
                            getApp().setTransientVpnAuthCredential(credentials);
                            saveVpnAuth = false;
                        }
                    } catch (com.google.gson.JsonSyntaxException e) {
                        Log.d("parseSignInCredentials {}", "Failed to parse VPN credentials: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Always returns 0, which callers treat as proceed. Its one side effect turns a pending
     * session-delete request into a host-checker flag on the app.
     */
    private int checkHostCheckerState(String url, String cookies) {
        if (deleteSessionRequested) {
            getApp().setServerHasHostChecker(true);
            deleteSessionRequested = false;
        }
        return 0;
    }

    /**
     * Runs the host check first if one was requested. On a login.cgi page, TLS 1.2 certificate
     * profiles on non-SDP gateways log in UI-less, and other profiles log in through CertAuthTask;
     * any other page is simply revealed.
     */
    private void proceedLogin(WebView view, String url, String cookies) {
        pageState = 0;
        if (hostCheckRequested) {
            Log.d("Start HostChecker");
            startHostCheck(view, url);
            return;
        }
        if (url.contains("login.cgi")) {
            boolean sdpProfile = profile.isSDPProfile();
            Log.d("calling executeCertClient, isSdpProfile = " + sdpProfile);
            if (profile.isCert() && JunosApplication.getApplication().getTls12ForCertAuth() && !sdpProfile) {
                Log.d("Proceed Login Via UI-less, mHostCheckCompleted = " + hostCheckCompleted);
                final ClientAuthenticator authenticator = new ClientAuthenticator(context, this, this);
                authenticator.setTrustAllCerts(sslTrustAccepted);
                // Stores the page cookies so onClientAuthenticationSuccess can append them. After
                // a host check the cookies carry path and Secure attributes, so a=1 becomes a=1;
                // path=/dana-na/; Secure.
                setCookieString(cookies);
                final String loginCookies = hostCheckCompleted ? cookies + "; path=/dana-na/; Secure" : cookies;
                executor.submit(() -> {
                    authInProgress = true;
                    Log.d("Proceed Login Via UI-less, cookies = " + (loginCookies != null ? "y" : "n"));
                    authenticator.authenticateWithHostChecker(profile, url, loginCookies);
                });
            } else {
                Log.d("Proceed Login Via Internal Browser");
                startInternalBrowserLogin(url, null, null);
            }
        } else if (webView.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
            if (!thirdPartyVpn) {
                view.requestFocusFromTouch();
            }
        }
    }

    /**
     * Opens the key-store popup with the expected alias and URL; the chosen alias arrives in
     * onActivityResult under the given request code.
     */
    void requestCertificateAlias(String url, String certAlias, int requestCode) {
        showLoader(getStringRes(R.string.loading));
        Intent intent = new Intent(activity, KeyStorePopupActivity.class);
        intent.putExtra("profileCertificateAlias", certAlias);
        intent.putExtra("profileUrl", url);
        intent.putExtra("title", activity.getResources().getString(R.string.cert_alias_AIDL_title));
        intent.putExtra("message",
                activity.getResources()
                .getString(R.string.cert_alias_AIDL_message, activity.getResources().getString(R.string.app_name)));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * JavaScript bridge registered as HTMLOUT. Its methods run on a WebView background thread, so
     * UI work is posted to the WebView or the activity.
     */
    private final class HtmlBridge {
        @JavascriptInterface
        public void showHTML(String pageContent){
            // Honoured only while hostCheckPending is set, and the flag is cleared first so only
            // one call is processed. After trimming, content of 2000 characters or more is
            // ignored. my APP requests a host check, and anything else replaces the stored
            // host-check page.
            if(hostCheckPending)
            {
                hostCheckPending=false;
                pageContent = pageContent.trim(); //remove white spaces on web page
                if(pageContent.length() < 2000 )  //HC page is less than 2000 chars
                {
                    if(pageContent.compareToIgnoreCase("my APP") == 0)
                    {
                        hostCheckRequested= true;
                        Log.d(SignInViewController.class.getSimpleName(), "HostCheck Requested.");
                    }else{
                        if(hcPageContent==null || hcPageContent.length() <= 0){
                            hcPageContent = new StringBuffer(pageContent);
                        }else{
                            hcPageContent.delete(0, hcPageContent.length());
                            hcPageContent.append(pageContent);
                        }
                    }
                }
            }else{
                Log.d(SignInViewController.class.getSimpleName(), "Unauthorized access to HCJSInterface");
            }
        }



        /**
         * Handles the dump requested by extractPageContent, once. Empty content, or a permission
         * or certificate error message, reports a connection failure on the UI thread; otherwise
         * the forms are parsed.
         */
        @JavascriptInterface
        public void parseHtmlPage(final String pageContent){
            if (!awaitingHtmlParse) {
                return;
            }
            awaitingHtmlParse = false;

            if (!isHtmlInvalid(pageContent) && !checkPermissionDenied(pageContent)) {
                parseForms(pageContent.trim());
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getApp().onConnectionFailedWithError(profile, pageContent);
                    }
                });
            }
        }

        /**
         * Check whether the page content reports a denied login or an
         * invalid certificate.
         *
         * @see #parseHtmlPage(String)
         *
         * @param pageContent the HTML content to parse.
         * @return true if permission denied; false otherwise.
         */
        private boolean checkPermissionDenied(String pageContent) {

            // Matches two fixed server messages and records the Knox failure reason for each.
            if (pageContent.contains("You do not have permission to login.")) {
                Log.d(SignInViewController.class.getSimpleName(), "parseContent found [You do not have permission to login.]");
                VpnSamsungKnoxService.setAuthFailedString("Access Denied");
                VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                return true;
            } else if (pageContent.contains("Check that your certificate is valid and " +
                    "up-to-date, and try again.")) {
                Log.d(SignInViewController.class.getSimpleName(), "parseContent found [Check that your certificate is " +
                        "valid and up-to-date, and try again.]");
                VpnSamsungKnoxService.setAuthFailedString("Certificate Missing or Invalid");
                VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                return true;
            }
            return false;
        }

        /**
         * Empty content counts as invalid.
         */
        private boolean isHtmlInvalid(String htmlContent) {
            if (TextUtils.isEmpty(htmlContent) || htmlContent.length() >= Integer.MAX_VALUE) {
                Log.e("htmlContent is errorneous. It is either empty or greater than Integer Max value");
                return true;
            }
            return false;
        }

        /** Parse the forms of the page and fill the login or next token
         *  form when one posts to login.cgi.
         */
        private void parseForms (String source){
            // Scans the cleaned page's forms in order and stops at the first one that lacks a name
            // or an action. Forms posting to login.cgi get filled: frmLogin always, and
            // frmNextToken only during a soft-token flow. Parse errors are printed and ignored.
            XmlHtmlParser xmlParser = new XmlHtmlParser();
            final TagNode documentRoot;
            try {
                documentRoot = xmlParser.cleanHtml(source);

                final TagNode[] formNodes = documentRoot.getElementsByName("form", true);
                for(int i = 0; formNodes != null && i < formNodes.length; i++)
                {
                    final String formName = formNodes[i].getAttributeByName("name");
                    final String formAction = formNodes[i].getAttributeByName("action");

                    if (formName == null || formAction == null) {
                        return;
                    }

                    if (formAction.contains("login.cgi")) {
                        if (formName.equals("frmLogin")) {
                            final HtmlBridge bridge = this;
                            webView.post(()->bridge.fillLoginForm());
                        }

                        if (softTokenFlow && formName.equals("frmNextToken")) {
                            // Send next token i.e. new token code.
                            final HtmlBridge bridge = this;
                            webView.post(()->bridge.sendNextToken());
                        }
                    }
                }

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }


        /**
         * Computes the next code from the stored PIN and the token's serial number, using an empty
         * code when the token or code is unavailable. It puts the code in the password field and
         * submits frmNextToken.
         */
        private void sendNextToken() {
            TokenMetadata metadata = securIdHelper.getTokenMetadata(tokenKeyPath);
            Otp otp = null;
            if(metadata != null){
                otp = securIdHelper.getNextTokenCode(metadata.getSerialNumber(), pin);
            }
            String code = "";
            if (otp != null)
                code = otp.getOtp();

            webView.loadUrl("javascript:" +
                "{var script=document.createElement('script');" +
                "script.type='text/javascript';" +
                "var inputs = document.getElementsByTagName('input');" +
                "for (var idx = 0; idx < inputs.length; idx++) {" +
                "var input = inputs[idx];" +
                "if (input.type == 'password') { " +
                "if (input.name == 'password') {" +
                "input.value = '" + code + "';" +
                "}}}" +
                "var frms = document.getElementsByName('frmNextToken');" +
                "frms[0].submit();" +
                "document.getElementsByTagName('head').item(0).appendChild(script); };", extraHeaders);
        }



        /** Fill the login form with the stored values of the VPN profile.
         */
        private void fillLoginForm() {
            // Starts from the profile values, replaced by any non-empty one-shot overrides; the
            // secondary user and password default to the primary ones. Auto-submit needs both a
            // user and a password and is off in the SDP version 3 credential-saving case. That
            // case instead fills empty fields from the stored, then the transient, then the
            // temporary credentials.
            final VpnProfile selected = getSelectedProfile();
            String user = selected.getUsername();
            String realmName = selected.getRealm();

            if (!TextUtils.isEmpty(userName)) {
                user = userName;
            }
            String pwd = "";
            if (!TextUtils.isEmpty(password)) {
                pwd = password;
            }
            if (!TextUtils.isEmpty(realm)) {
                realmName = realm;
            }

            String user2 = user;
            if (!TextUtils.isEmpty(username2)) {
                user2 = username2;
            }
            String pwd2 = pwd;
            if (!TextUtils.isEmpty(password2)) {
                pwd2 = password2;
            }

            boolean submitLogin = false;

            if (saveVpnAuth && selected.isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
                final VpnAuthCredentials authCredentials = getApp().getSecuredVpnAuthCredential(selected.getUrl());
                if (authCredentials != null) {
                    if (TextUtils.isEmpty(user)) {
                        user = authCredentials.getUsername();
                    }
                    if (TextUtils.isEmpty(pwd)) {
                        pwd = authCredentials.getPassword();
                    }
                } else {
                    final VpnAuthCredentials cacheCredentials = getApp().getTransientVpnAuthCredential();
                    if (cacheCredentials != null) {
                        if (TextUtils.isEmpty(user)) {
                            user = cacheCredentials.getUsername();
                        }
                        if (TextUtils.isEmpty(pwd)) {
                            pwd = cacheCredentials.getPassword();
                        }
                    } else if (!getApp().getTempCredentials().isEmpty()) {
                        Gson gson = new Gson();
                        VpnAuthCredentials tempCredentials = gson.fromJson(
                                getApp().getTempCredentials(), VpnAuthCredentials.class);
                        if (tempCredentials != null) {
                            if (TextUtils.isEmpty(user)) {
                                user = tempCredentials.getUsername();
                            }
                            if (TextUtils.isEmpty(pwd)) {
                                pwd = tempCredentials.getPassword();
                            }
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
                submitLogin = true;
            }

            // Third-party soft-token launches use the password as the PIN when none was given. The
            // password must be read here, before the overrides are cleared below.
            if (thirdPartyVpn && selected.isSoftToken()) {
                if (TextUtils.isEmpty(softTokenPin)) {
                    softTokenPin = password;
                }
            }

            // Clearing the one-shot values means a reloaded login form gets only profile values
            // and an empty password, so it is not submitted again.
            userName = "";
            password = "";
            username2 = "";
            password2 = "";
            realm = "";

            String finalRealm = realmName;
            String finalUser = user == null ? "" : user;
            String finalPwd = pwd;


            // For a realm select, the script picks the matching option. With options A and B and
            // realm B, option A sets needsUserInteraction and B clears it, so the form submits;
            // realm C leaves it set and the user must choose. A select with more than one option
            // switches frmLogin to GET.
            webView.loadUrl("javascript:" +
                            "{var script=document.createElement('script');" +
                           "script.type='text/javascript';" +
                            "var inputs = document.getElementsByTagName('input');" +
                            "var needsUserInteraction = false;" +
                            "var realmparam = '" + escapeJs(finalRealm) + "';" +
                            "for (var idx = 0; idx < inputs.length; idx++) {" +
                            "var input = inputs[idx];" +
                            "if (input.type == 'text' || input.type == 'textarea') { " +
                            "if (input.name == 'username') {" +
                            "input.value = '"+ escapeJs(finalUser) + "';" +
                            "}" +
                            "else if (input.name == 'user#2' || input.name == 'userSecondary') {" +
                            "input.value = '"+ escapeJs(user2) + "';" +
                            "}" +
                            "if (input.name == 'realm') {" +
                            "input.value = realmparam" +
                            "}" +
                            "}" +
                            "if (input.type == 'password') { " +
                            "if (input.name == 'password') {" +
                            "input.value = '"+ escapeJs(finalPwd) + "';" +
                            "}" +
                            "else if (input.name == 'password#2' || input.name == 'passwordSecondary') {" +
                            "input.value = '"+ escapeJs(pwd2) + "';" +
                            "}" +
                            "}" +
                            "}" + SessionUtil.getDeviceUuidScript() +
                            "var selects = document.getElementsByTagName('select');" +
                            "for (var idx = 0; idx < selects.length; idx++) {" +
                            "var select = selects[idx];" +
                            "if (select.name == 'realm') {" +
                            "if (select.options.length > 1) {" +
                            "var form = document.getElementById(\'frmLogin\');" +
                            "if (form && form.method && form.method == 'POST') form.method = 'GET';" +
                            "}" +
                            "for (var j = 0; j < select.options.length; j++) {" +
                            "var option = select.options[j];" +
                            "if (option.value == realmparam) {" +
                            "needsUserInteraction = false;" +
                            "option.selected = true;" +
                            "break;" +
                            "} else {" +
                            "needsUserInteraction = true;" +
                            "}" +
                            "}" +
                            "}" +
                            "}" +
                            "if ((" + submitLogin + ") && !needsUserInteraction) {" +
                            "var frms = document.getElementsByName('frmLogin');" +
                            "frms[0].submit();" +
                            "}" +
                            "document.getElementsByTagName('head').item(0).appendChild(script); };", extraHeaders);

            if (selected.isSoftToken()) {
                softTokenFlow = true;

                String code = softTokenPin;
                softTokenPin = null;
                boolean submitToken = false;

                if (!TextUtils.isEmpty(code)) {
                    submitToken = true;
                }

                webView.loadUrl("javascript:" +
                        "{var script=document.createElement('script');" +
                        "script.type='text/javascript';" +
                        "if ((" + submitToken + ")) {" +
                        "var inputs = document.getElementsByTagName('input');" +
                        "for (var idx = 0; idx < inputs.length; idx++) {" +
                        "var input = inputs[idx];" +
                        "if (input.type == 'password') { " +
                        "if (input.name == 'password' || input.name == 'password#2' || input.name == 'passwordSecondary') {" +
                        "input.value = '"+ escapeJs(code) + "';" +
                        "}" +
                        "}" +
                        "}" +
                        "}" +
                        "function findLabel(name) {" +
                        "var label = document.getElementById('label_' + name);" +
                        "if (!label) {" +
                        "label = document.getElementById(name + 'Label');" +
                        "}" +
                        "if (label) return label;" +
                        "var labels = document.getElementsByTagName('label');" +
                        "for (var ii = 0; ii < labels.length; ii++) {" +
                        "if (labels[ii].htmlFor == name) {" +
                        "return labels[ii];" +
                        "}" +
                        "}" +
                        "return null;" +
                        "}" +
                        "var form = document.getElementById(\'frmLogin\');" +
                        "form.method = 'GET';" +
                        "form.action = 'junospulse://';" +
                        "var passwordLabel = findLabel('password');" +
                        "if (passwordLabel) {" +
                        "passwordLabel.innerHTML = 'PIN';" +
                        "}" +
                        "if ((" + submitToken + ")) {" +
                        "var frms = document.getElementsByName('frmLogin');" +
                        "frms[0].submit();" +
                        "}" +
                        "document.getElementsByTagName('head').item(0).appendChild(script);};", extraHeaders);
            }
        }
    }


    /** StopWebViewClient subclass of WebViewClient
     */
    private class StopWebViewClient extends WebViewClient {
        private static final String TAG = "StopWebViewClient";

        /**
         * Set by onDestroy through setFinished. Later callbacks then skip loaders, dialogs and the
         * sign-in steps of onPageFinished.
         */
        private boolean mIsFinished = false;
        /**
         * Set when the user rejects a server certificate; onPageFinished then ignores finished
         * pages.
         */
        private boolean mIsSSLCancelled;
        /**
         * Set when an SSL handshake failure starts the SDP enrollment check; onPageFinished then
         * ignores finished pages.
         */
        private boolean mIsSdpRevokeCheckInvoked;
        /**
         * Until a login.cgi page finishes, shouldWebpageBeLoaded keeps certificate profiles'
         * login.cgi pages out of onPageFinished processing.
         */
        private boolean mShouldLoadPrimaryUrl = true;


        public void setFinished(){
            mIsFinished = true;
        }

        /**
         * Runs after each page load. It filters pages, reads forms or selects a role, reveals
         * pages that need the user, and maps welcome.cgi failure codes to Knox reasons. When a
         * DSID cookie arrives for the connected host, it saves the connection and starts the
         * session.
         */
        @Override
        public void onPageFinished(final WebView view, String url){
            Log.d(TAG, "onPageFinished(), url = " + url);

            // While UI-less auth runs in the background, the loader stays up and realm login pages
            // are left to it.
            if (!authInProgress) {
                hideLoader();
            } else if (url.contains("login.cgi?realm=")) {
                Log.d("returning from onPageFinished() mIsAuthProcessInBackground :" + false);
                return;
            }

            signInCallback.onUrlLoaded(url);
            // Do nothing for pages that were not loaded, e.g. after an SSL error.
            if (mIsSSLCancelled || mIsSdpRevokeCheckInvoked)  {
                Log.d("User cancelled ssl certificate, Page is not loaded. Returning");
                return;
            }
            if (url.contains("login.cgi")) {
                mShouldLoadPrimaryUrl = false;
            }

            if (!StringUtil.isValidUrl(url) || !shouldWebpageBeLoaded(url)) {
                Log.d("Page should not be displayed. Returning");
                mShouldLoadPrimaryUrl = false;
                return;
            }

            // Reaching this point ends the window in which showHTML is honoured for this page.
            hostCheckPending = false;


            if (hostCheckRequested) {
                view.setVisibility(View.GONE);
            }


            // Check if the user is forced to provide authentication credentials for a second time.
            testSecondaryAuthFail(url);

            //handle remediation cases
            if(url.contains("remediate.cgi")){
                // On remediation pages the connection becomes limited. An install failure, or a
                // pre-auth page that is not the last remaining realm, clears the session cookie,
                // and the latter also hides the loader.
                if(url.contains("step=installfail")) {
                    Log.d(TAG, "Clear Session cookie");
                    clearSessionCookie();
                }else if(url.contains("step=preauth&signinId=") && (!url.contains("realmsremaining=1"))){
                    Log.d(TAG, "Clear Session cookie & hide loaderview");
                    clearSessionCookie();
                    hideLoader();
                }
                getApp().getConnectionStatusManager().setLimitedConnectivity(true);

                // Stored host-check messages are dropped once a remediation page shows, unless
                // MSGURL1 was none.
                if(hcMessages!=null && !hcMessages.getProperty("MSGURL1", "none").equalsIgnoreCase("none") ) {
                    hcMessages=null;
                }

            }


            // Read the page forms through JavaScript, or open the configured role
            // on the role selection page.
            if (!url.contains("p=select-role") && !url.contains("p=select%2Drole")) {
                // On a role selection page the configured role is clicked; every other page has
                // its forms read through the bridge.
                extractPageContent(view);
            } else {
                selectRole();
            }


            // After onDestroy, the remaining steps would act on a finished attempt, so they are
            // skipped.
            if (mIsFinished)
                return;

            final String strCookie = getCookies(url);

            int hcState = checkHostCheckerState(url, strCookie);

            if (pageState == 2) {
                return;
            }
            pageState = 0;

            // The first welcome.cgi seen before the real URL is processed is recorded as the real
            // sign-in URL.
            if (getApp().isRealUrlProcessed() != true
                    && url.contains("welcome.cgi")) {
                getApp().setRealSignInUrl(url);
            }

            // Any cookie for the page counts as server contact, so the host-lookup retry counter
            // starts over.
            if (strCookie != null) {
                retryCount = 0;
                Log.d(TAG, "Retry counter set back to 0");

                if (SessionUtil.containsDsidCookie(strCookie)) {
                    Log.d(TAG, "DSID set");
                }
            }



            // A hidden view is revealed only after the redirect stage, with the real URL processed
            // and no DSID yet, that is, when the page needs the user.
            if (view.getVisibility() == View.GONE && !getApp().isRedirectPageLoaded()
                    && getApp().isRealUrlProcessed()
                    && !SessionUtil.containsDsidCookie(strCookie)) {

                switch (hcState) {
                    case 0:
                        revealWebView(view, strCookie, url);
                        break;
                    case 4:
                        webView.stopLoading();
                        break;
                    default:
                        break;
                }

            }


            Log.d(TAG, "On page finished : " + url);
            // Each welcome.cgi?p= code sets a Knox failure reason; for example, p=ip-denied gives
            // Address Denied. The checks run in order, so p=failed&auth=2 also counts as
            // Authentication Failed. A failure moves to the next failover URL when there is one;
            // otherwise the Knox status becomes auth failed.
            if (url.contains("welcome.cgi?p=")) {
                boolean bVislabel = false;
                if (url.contains("welcome.cgi?p=failed")) {
                    VpnSamsungKnoxService.setAuthFailedString("Authentication Failed");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=not-allowed")) {
                    VpnSamsungKnoxService.setAuthFailedString("Access Denied");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=admins-only")) {
                    VpnSamsungKnoxService.setAuthFailedString("Access Denied");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=ip-denied")) {
                    VpnSamsungKnoxService.setAuthFailedString("Address Denied");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=ua-denied")) {
                    VpnSamsungKnoxService.setAuthFailedString("Browser Denied");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=no-auth")) {
                    VpnSamsungKnoxService.setAuthFailedString("Not Authenticated");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=ip-blocked")) {
                    VpnSamsungKnoxService.setAuthFailedString("Address Blocked");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=short-passwd")) {
                    VpnSamsungKnoxService.setAuthFailedString("Password Too Short");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=ssl-v3")) {
                    VpnSamsungKnoxService.setAuthFailedString("SSL v3 Required");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=ssl-weak")) {
                    VpnSamsungKnoxService.setAuthFailedString("SSL Stronger Ciphers Required");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=admin-recovery")) {
                    VpnSamsungKnoxService.setAuthFailedString("Disabled by Admin");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=changed-password")) {
                    VpnSamsungKnoxService.setAuthFailedString("Password Change Required");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=account-locked-out")) {
                    VpnSamsungKnoxService.setAuthFailedString("Account Disabled");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=account-expired")) {
                    VpnSamsungKnoxService.setAuthFailedString("Account Expired");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=no-access")) {
                    VpnSamsungKnoxService.setAuthFailedString("Authentication Denied");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=max-sessions")) {
                    VpnSamsungKnoxService.setAuthFailedString("Too Many Sessions");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=feature-unlicensed")) {
                    VpnSamsungKnoxService.setAuthFailedString("Feature Not Licensed");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=denied-checkhostname")) {
                    VpnSamsungKnoxService.setAuthFailedString("Hostname Denied");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=no-roles")) {
                    VpnSamsungKnoxService.setAuthFailedString("No Role");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=too-many")) {
                    VpnSamsungKnoxService.setAuthFailedString("Too Many Sessions");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=installfail")) {
                    VpnSamsungKnoxService.setAuthFailedString("Install Failed");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=revoked-cert")) {
                    VpnSamsungKnoxService.setAuthFailedString("Certificate Revoked");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=wrong-cert")) {
                    VpnSamsungKnoxService.setAuthFailedString("Wrong Certificate");
                    bVislabel = true;
                } else if (url.contains("welcome.cgi?p=passwordExpiration")) {
                    VpnSamsungKnoxService.setAuthFailedString("Password Expired");
                    bVislabel = true;
                }

                if(bVislabel && tryNextFailOverUrl()){
                    showLoader(getStringRes(R.string.loading));
                    return;
                }else if(bVislabel){
                    VpnSamsungKnoxService.setVpnStatus(
                        VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
                    if(perAppVpn){
                        hideLoader();
                    }
                }
            }

            URL aURL;
            try {

                // SAML detection applies unless the profile is SDP and the app runs SDP version 3.
                if((!getSelectedProfile().isSDPProfile() || !JunosApplication.getApplication().isSDPVersion3()) && url.contains("saml2?SAMLRequest=")){
                    Log.d("Got saml Request");
                    samlProfile = true;
                }

                // A DSID cookie on the same host as the loaded connection URL means login
                // succeeded. The WebView is destroyed, every flag that resumeSavedSession reads is
                // saved, the host-check service is stopped, and the session starts. Otherwise,
                // without a DSSignInURL, the view is hidden and failover or error -12 follows.
                aURL = new URL(url);
                if (aURL.getAuthority().equals(hostName) && SessionUtil.containsDsidCookie(strCookie)) {
                    webView.setVisibility(View.GONE);

                    SessionUtil.stopAndDestroyWebView(webView);

                    Prefs prefs = JunosApplication.getApplication().getCookiePrefs(getSelectedProfile());
                    prefs.putString("connection", aURL.getAuthority());
                    prefs.putString("cookies", strCookie);
                    prefs.putString("real_url", getApp().getRealSignInUrl());
                    prefs.putString("name", activeProfileName);
                    prefs.putBoolean("per_app_vpn", getApp().isPerAppVpn());
                    prefs.putBoolean("force_fips", getApp().isForceFips());
                    prefs.putBoolean("third_party_vpn", getApp().isThirdPartyVpn());
                    prefs.putString("caller_pkg_name", getApp().getCallerPkgName());
                    prefs.putBoolean("host_checker", getApp().isServerHasHostChecker());
                    prefs.putBoolean("HC_LIMITED_CONN",
                            getApp().getConnectionStatusManager().isLimitedConnectivity());
                    if((!getSelectedProfile().isSDPProfile()) || (!JunosApplication.getApplication().isSDPVersion3())) {
                        prefs.putBoolean("isSamlProfile", samlProfile);
                    }
                    prefs.commit();

                    stopHCService();

                    startSession(false, aURL.getAuthority(), strCookie);
                    if(hasSmartConnectionSet()){
                        smartConnectionSet.onFailOverUrlConnectionSuccess(currentUrl);
                    }
                }else if(hasSignInUrl){
                    if(webView.getVisibility() == View.GONE)
                        view.setVisibility(View.VISIBLE);
                } else {
                    if(webView.getVisibility() == View.VISIBLE)
                        view.setVisibility(View.GONE);


                    Log.e("got wrong cookies for url " + aURL + " " + (strCookie != null ? "y" : "n"));

                    if (!activity.isFinishing()) {
                        // Retry the next URL of the SmartConnectionSet when the current one fails
                        if(tryNextFailOverUrl()){
                          hideLoader();
                          return;
                        }
                        // Without auto reconnect the error is reported at once; with it, the error
                        // is reported only after MAX_RETRY host-lookup retries.
                        if(retryCount >= MAX_RETRY || !isAutoReconnectEnable())
                            reportError(-12, activity.getString(R.string.enter_valid_url_message));
                    }
                }
            } catch (MalformedURLException e) {
                Log.printStackTrace(e);
            }
        }

        /**
         * Filters login.cgi pages. An out-of-range index blocks them, and certificate profiles
         * block them until a login.cgi page has finished, since onPageStarted and handleLoginCgi
         * drive certificate login.
         */
        private boolean shouldWebpageBeLoaded(String url) {
            if (url.contains("login.cgi")) {
                final int position = profileIndex;
                if (position >= getApp().getProfiles().size()) {
                    Log.e("Selected spinner position is invalid.");
                    return false;
                }
                VpnProfile selectedProfile = getApp().getProfiles().get(position);
                Log.d("mShouldLoadPrimaryUrl: " + mShouldLoadPrimaryUrl);
                if (selectedProfile.isCert() && mShouldLoadPrimaryUrl) {
                    Log.d("login.cgi for cert auth is not handled in onPageFinished");
                    return false;
                }
            }
            return true;
        }

        /**
         * Detect a failed secondary authentication and show the bad
         * password dialog.
         *
         * @see #onPageFinished(WebView, String)
         *
         * @param posturl the URL of the authentication page.
         */
        private void testSecondaryAuthFail(String posturl) {

            // A failed second authentication factor shows up as this welcome.cgi code.
            if (posturl.contains("welcome.cgi?p=failed&auth=2")) {
                activity.showDialog(BAD_PASSWORD);
            }
        }

        /**
         * Counts only repeats of the previous URL. For example, loading the same login.cgi six
         * times in a row brings the count to 5 and returns true, while the first load only records
         * the URL.
         */
        private boolean fallInLoginInfiniteLoop(String url){

            if(url.equalsIgnoreCase(lastLoginUrl)){
                loginLoopCount++;
            }
            lastLoginUrl = url;
            return loginLoopCount > 4;
        }

        /** Tell the user about the redirect loop and cancel the sign in.
         */
        private void onFallLoginInfiniteLoop(){
            // Shows the redirect-loop message and ends the attempt.
            Toast.makeText(activity, activity.getString(R.string.message_redirects_loop), Toast.LENGTH_LONG).show();
            hideLoader();
            cancelSignIn();
        }

        /**
         * For TLS 1.2 certificate profiles on non-SDP gateways, login.cgi loads are stopped and
         * handed to handleLoginCgi. The last realm R from the cookies is appended as ?realm=R when
         * the URL names none. The stopped URL, and favicon.ico, go into ignoredErrorUrls so the
         * error from stopping is swallowed.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            Log.i(TAG, "onPageStarted(), url = " + url);

            if (profile.isCert() && JunosApplication.getApplication().getTls12ForCertAuth()
                    && !profile.isSDPProfile() && (url.contains("favicon.ico") || url.contains("login.cgi"))) {
                Log.d("intercept favicon.ico/login.cgi, return dummy webresponse");
                if (url.contains("login.cgi")) {
                    activity.runOnUiThread(() -> webView.stopLoading());
                    String lastRealm = SessionUtil.extractLastRealm(getCookies(url));
                    handleLoginCgi(!TextUtils.isEmpty(lastRealm) && !url.contains("realm=") ?
                            url + "?realm=" + lastRealm : url);
                }
                ignoredErrorUrls.add(url);
            }

            signInCallback.onUrlLoaded(url);
            // Without network the attempt ends here. Otherwise the loader is shown with per-app or
            // plain text and the error-toast guard is reset for the new page.
            if(!SMUtility.isConnectionAvailableWithAlert(activity)) {
                hideLoader();
                cancelSignIn();
                return;
            }
            if(!mIsFinished){
                if (perAppVpn) {
                    showLoader(formatStringRes(
                        R.string.starting_vpn,
                        getStringRes(R.string.app_name)
                    ));
                } else {
                    showLoader(getStringRes(R.string.loading));
                }
                connectionErrorShown = false;
            }
            checkPcsUrl(url);
        }

        /**
         * On welcome.cgi it opens the showHTML window. The first DSSignInURL cookie sets
         * hasSignInUrl, applies the server flags, and resets the User-Agent without the AppConnect
         * block.
         */
        private void checkPcsUrl(String url) {
            if (url.contains("welcome.cgi")) {

                hostCheckPending = true;
                final String strCookie = getCookies(url);

                // A DSSignInURL cookie on the welcome page carries the server flags.
                if (!hasSignInUrl &&
                        (strCookie != null) && strCookie.contains("DSSignInURL")) {

                    hasSignInUrl = true;
                    SessionUtil.setServerFlagsFromCookie(strCookie);

                    setUserAgent(false);
                }
            }
        }

        /**
         * Only the first login.cgi of a certificate profile is handled. Returning true makes
         * shouldOverrideUrlLoading cancel the WebView's own navigation.
         */
        private boolean handleLoginCgi(String url) {
            Log.d("handleLoginCgi(), url = " + url);
            boolean handled = true;
            if (profile.isCert() && !loginCgiLoaded) {
                secureCertLogin(url);
                loginCgiLoaded = true;
            } else {
                handled = false;
            }
            return handled;
        }

        /**
         * Reads the auto_reconnect setting, which defaults to false.
         */
        private boolean isAutoReconnectEnable() {
            return activity.getSharedPreferences(PROFILE_PREFERENCES, Activity.MODE_PRIVATE)
                    .getBoolean("auto_reconnect", false);
        }


        /**
         * A stale index cancels the request. The certificate lookup runs on a new thread since it
         * goes through KeyChain. A usable key and chain proceed, with SDP CA certificates added
         * for SDP version 3; anything else cancels with a toast. A KeyChainException asks the user
         * to pick the certificate instead.
         */
        @Override
        public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
            Log.d("client cert request received");
            final int position = profileIndex;
            if (position >= getApp().getProfiles().size()) {
                Log.e(TAG, "position out of bound in onReceivedClientCertRequest");
                request.cancel();
                return;
            }
            final VpnProfile selectProfile = getApp().getProfiles().get(position);
            new Thread(new Runnable() {
                @Override
                @SuppressLint("NewApi")
                public void run() {
                    try {
                        ClientCertificate certificate = CertUtil.getCertificate(selectProfile);
                        if (certificate != null && certificate.getCertArray() != null
                                && certificate.getPrivateKey() != null) {
                            if (selectProfile.isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
                                certificate.addCertArray(new KeystoreCertUtil()
                                        .getSDPClientCACertsFromKeystore(JunosApplication.getApplication()));
                                X509Certificate[] certArray = certificate.getCertArray();
                                for (X509Certificate cert : certArray) {
                                    Log.d("serialnumber:" + cert.getSerialNumber());
                                }
                            }
                            getApp().setActiveProfileName(selectProfile.getName());
                            request.proceed(certificate.getPrivateKey(), certificate.getCertArray());
                        } else {
                            request.cancel();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity,
                                            activity.getString(R.string.junos_connection_exception_toast)
                                            + activity.getString(R.string.check_certificate), Toast.LENGTH_LONG)
                                            .show();
                                    hideLoader();
                                }
                            });
                        }
                    } catch (KeyChainException e) {
                        Log.d(TAG, "Could not access client certificate, asking user to select it");
                        pendingCertUrl = selectProfile.getUrl();
                        storeCertAlias(selectProfile.getCertAlias());
                        requestCertificateAlias(pendingCertUrl, pendingCertAlias, RESULT_PKCS_CERTIFICATE);
                    }
                }
            }).start();
        }


        /**
         * For basic authentication, the dialog's submit button passes the entered name and
         * password to the handler, and cancelling the dialog cancels the request. Once the client
         * is finished, the dialog is not shown.
         */
        @Override
        public void onReceivedHttpAuthRequest(final WebView view,
                                              final HttpAuthHandler handler,
                                              final String host,
                                              final String realm) {
            final LayoutInflater inflater = LayoutInflater.from(activity);

           final AlertDialog dialog = new AlertDialog.Builder(activity).create();
           dialog.setTitle(R.string.app_name);

            final View authenticationDialog = inflater.inflate(R.layout.autentication_dialog,null);
            final EditText usernameField = (EditText)authenticationDialog.findViewById(R.id.username);
            final EditText passwordField = (EditText)authenticationDialog.findViewById(R.id.password);

            Button submitButton = (Button) authenticationDialog.findViewById(R.id.submit);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    handler.proceed(usernameField.getText().toString(), passwordField.getText().toString());
                    dialog.dismiss();
                }
            });

            dialog.setView(authenticationDialog);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    handler.cancel();
                    dialog.dismiss();
                }
            });
            if (mIsFinished) {
                return;
            }
            dialog.show();
        }


        /**
         * Proceeds silently for the host the user already accepted. Profiles that require a
         * trusted server certificate allow only a host-name mismatch whose certificate hash
         * matches the profile, and show a connection-failed dialog for anything else. Other
         * profiles let the user accept or cancel.
         */
        @SuppressLint("WebViewClientOnReceivedSslError")
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
            Log.d("onReceivedSslError, mIcsTrustAcceptedByUserAtLogin = " + sslTrustAccepted);
            Log.d("onReceivedSslError, error = " + error.toString());
            // Once the user has accepted, every later SSL error for the same host in this attempt
            // proceeds without a prompt.
            final String sslHost = Uri.parse(error.getUrl()).getHost();
            if(sslTrustAccepted && sslHost != null && sslHost.equals(sslAcceptedHost)) {
                Log.d("onReceivedSslError, invoking ::proceed()");
                handler.proceed();
            } else {
                boolean selectedProfileIsTrustedServerCert = false;
                String profileUrl = "";
                final int position = profileIndex;
                if (position < getApp().getProfiles().size()) {
                    final VpnProfile profile = getApp().getProfiles().get(position);

                    if (profile != null) {
                        if (!profile.isSDPProfile()) {
                            selectedProfileIsTrustedServerCert =
                                    SettingsUtil.getTrustedServerCertRequired(profile);
                            profileUrl = profile.getUrl();
                        }
                    }
                }

                hideLoader();

                if (selectedProfileIsTrustedServerCert) {
                    // User is not allowed to accept an untrusted server certificate for the
                    // selected profile.
                    int sslType = error.getPrimaryError();

                    // A host name mismatch is accepted if the certificate hash matches
                    if (sslType == SslError.SSL_IDMISMATCH
                            && SessionUtil.validateCertHash(profileUrl, error.getCertificate())) {
                        handler.proceed();
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.connection_failed_title);
                        builder.setMessage(R.string.connection_failed_message);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface di, final int which) {
                                        cancelSignIn();
                                    }
                                });
                        if (!activity.isFinishing()) {
                            builder.show();
                        }
                    }
                } else {
                    if (mIsFinished)
                        return;

                    AlertDialogUtil.showSSLCertErrorDialogForRN(
                        new AlertDialogUtil.CertAlertDialog.SslErrorHandlerListener() {
                            @SuppressLint("WebViewClientOnReceivedSslError")
                            @Override
                            public void onAccept() {
                                // Accepting remembers the host, so later errors for it in this
                                // attempt proceed without asking.
                                mIsSSLCancelled = false;
                                sslTrustAccepted = true;
                                sslAcceptedHost = sslHost;
                                handler.proceed();
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling makes onPageFinished ignore the unloaded page and
                                // ends the attempt.
                                mIsSSLCancelled = true;
                                handler.cancel();
                                cancelSignIn();
                            }
                        },
                        error.getCertificate(),
                        activity
                    );
                }
            }
        }

        /**
         * Only logs; returning null lets the WebView load the request normally.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Log.d("shouldInterceptRequest, url = " + request.getUrl().toString());
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            Log.d("shouldOverrideUrlLoading, url = " + url);
            boolean retValue = false;
            signInCallback.onUrlLoaded(url);
            showLoader(getStringRes(R.string.loading));

            // Only this scheme may be launched in another application
            if(isWhitelistedThirdpartyAppLaunch(url)){
                Log.d(TAG,"url is whitelisted to be launched by third party application" + url);
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            final int position = profileIndex;

            if (position >= getApp().getProfiles().size()) {
                Log.e(TAG, "position out of bound in shouldOverrideUrlLoading");
                return retValue;
            }
            final VpnProfile selectProfile = getApp().getProfiles().get(position);

            if ( url.contains("junospulse://") ) {

                // The soft token login form posts the PIN to this scheme.
                Log.d(TAG, "received junospulse:// URL");
                if (!selectProfile.isSoftToken()) {
                    Log.d(TAG, "Soft token not configured. Pass junospulse:// URL to system");
                    return false;
                }
                final Uri uri = Uri.parse(url);
                pin = uri.getQueryParameter("password");
                tokenKeyPath = selectProfile.getKeyPath();
                final TokenMetadata metadata = securIdHelper.getTokenMetadata(tokenKeyPath);
                Otp otp = null;
                if (metadata != null) {
                    otp = securIdHelper.getTokenCode(metadata.getSerialNumber(), pin);
                } else {
                    Log.d(TAG, "active token is null");
                }
                // Two token types use the code alone; any other type prefixes the PIN, so PIN 1234
                // and code 567890 give 1234567890. Without a code, the PIN alone is sent.
                String passcode = pin;
                if (otp == null) {
                    Log.d(TAG, "Not able to get OTP. Invalid PIN entered");
                } else {
                    int tokenType = metadata.getType();
                    if (tokenType == 31) {
                        passcode = otp.getOtp();
                    } else if (tokenType == 33) {
                        passcode = otp.getOtp();
                    } else {
                        passcode += otp.getOtp();
                    }
                }
                // Puts the passcode in the password field and posts frmLogin to login.cgi.
                webView.loadUrl("javascript:" +
                    "{var script=document.createElement('script');" +
                    "script.type='text/javascript';" +
                    "var passwordInput = document.getElementById('password');" +
                    "passwordInput.value = '" + escapeJs(passcode) + "';" +
                    SessionUtil.getDeviceUuidScript() +
                    "var form = document.getElementById('frmLogin');" +
                    "form.method = 'POST';form.action = 'login.cgi';form.submit();" +
                    "document.getElementsByTagName('head').item(0).appendChild(script); };", extraHeaders);
                retValue = true;

            } else {

                if (url.contains("welcome.cgi")) {
                    hostCheckPending = true;
                }


                if (url.contains("login.cgi")) {
                    if (fallInLoginInfiniteLoop(url)) {
                        Log.d(TAG, "fallInLoginInfiniteLoop : ERROR_LOGIN_REDIRECT_LOOP");
                        onFallLoginInfiniteLoop();
                        return true;
                    }

                    retValue = handleLoginCgi(url);
                }

                if(saveVpnAuth && selectProfile.isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
                    parseSignInCredentials(view, selectProfile);
                }
                if((!getSelectedProfile().isSDPProfile() || !JunosApplication.getApplication().isSDPVersion3()) && url.contains("saml2?SAMLRequest=")){
                    Log.d("Got saml Request");
                    samlProfile = true;
                }

                Log.d(TAG, "shouldOverrideUrlLoading :" + url + (retValue == true ? " Yes" : " No"));
                if (retValue != true) {
                    checkPcsUrl(url);
                }

                // Send the device UDID cookie when application control is enabled
                if(JunosApplication.getApplication().getUDIDStatus()){
                    // With UDID checks on, a non-empty device UDID is set as a cookie for the URL
                    // before the URL loads.
                    String udid = VpnRestrictions.getDeviceUdid();
                    String udidCookie = "HTTP_X_CLIENT_UDID=" + udid + "; path=/";
                    Log.d(TAG, "Sending UDID cookie for validation: " + PulseUtil.opaquify(udid));
                    if(!TextUtils.isEmpty(udid)){
                        CookieManager.getInstance().setCookie(url, udidCookie);
                        CookieManager.getInstance().flush();
                    }

                }


                // welcome.cgi is loaded with the device ID header for non-SDP profiles, in place
                // of the original load.
                if (getSelectedProfile() != null && !getSelectedProfile().isSDPProfile() && url.endsWith("welcome.cgi")) {
                    // Headers can only be added by loading the URL here and returning true.
                    final HashMap<String,String> headers = new HashMap<String, String>();
                    headers.put("X-Pulse-Client-Device-ID",
                        PulseUtil.getAndroidDeviceId());
                    webView.loadUrl(url, headers);
                    retValue = true;
                }

            }
            return retValue;
        }

        /**
         * Errors from loads intercepted in onPageStarted are ignored once. With auto reconnect on,
         * host-lookup failures reload the failing URL after 2 seconds until retryCount reaches
         * MAX_RETRY. Any other error is shown, hides the view, records the Knox failure, and is
         * reported unless a failover URL remains.
         */
        @Override
        public void onReceivedError(WebView view, final int errorCode, String description, final String failingUrl){
            Log.d(TAG, "onReceivedError errorCode="+errorCode+" description="+description+" failingUrl="+failingUrl);
           if(ignoredErrorUrls.contains(failingUrl)){
               Log.d("Ignore the error");
               ignoredErrorUrls.remove(failingUrl);
               return;
           }
            if(errorCode == WebViewClient.ERROR_HOST_LOOKUP && retryCount < MAX_RETRY && isAutoReconnectEnable()) {
                // Retry connecting to the failing URL after 2 seconds.
                webView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "Retry for errorCode=" + errorCode + "retry number :" + retryCount);
                        Log.d(TAG, "ConnectingURL=" + currentUrl);
                        Log.d(TAG, "failingUrl=" + failingUrl);
                        Log.d(TAG, "connectFailOverUrl=" + connectFailOverUrl);
                        Log.d(TAG, "getProfile().getUrl()=" + getSelectedProfile().getUrl());
                        currentUrl = failingUrl;
                        loadConnectionUrl();
                        retryCount++;
                    }
                }, 2000);
            }else{
                String errString = PulseUtil.getWebViewError(errorCode, activity);
                Toast.makeText(activity, errString, Toast.LENGTH_LONG).show();
                if(view!=null) {
                    view.setVisibility(View.GONE);
                }
                Log.d(TAG, "onReceivedError errorCode="+errorCode+" description="+errString+" failingUrl="+failingUrl);
                connectionErrorShown = true;
                VpnSamsungKnoxService.setAuthFailedString(errString);
                VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);

                hideLoader();
                reportErrorIfNoFailOver(errorCode, errString);
                // An SSL handshake failure on an SDP profile also starts the enrollment check and
                // cancels the attempt, and onPageFinished ignores later pages.
                if ((errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) &&
                        shouldCheckSdpEnrollmentStatus() &&
                        !activity.isFinishing()) {
                    mIsSdpRevokeCheckInvoked = true;
                    // Check whether the SDP enrollment has been revoked at the gateway.
                    getApp().checkSDPEnrollStatus();
                    cancelSignIn();
                }
            }
        }

        /**
         * Helper method to check the SDP enrollment status
         * for profiles.
         *
         * @return true if profile belongs to SDP, false otherwise
         */
        private boolean shouldCheckSdpEnrollmentStatus() {
            // An out-of-range index counts as not SDP.
            final int index = profileIndex;
            List<VpnProfile> profiles = getApp().getProfiles();
            if (index >= profiles.size()) {
                Log.e(TAG, "Check SDP enrollmentStatus. mVpnUrlSpinner out of bound");
                return false;
            } else {
                VpnProfile profile = profiles.get(index);
                return profile.isSDPProfile();
            }
        }

        private boolean isWhitelistedThirdpartyAppLaunch(String url) {
            return url != null && url.startsWith("uniusher://");
        }

    }

    /**
     * Cancel any outstanding actions on connect attempt.
     */
    public void cancel(){
        // Stopping the page has to happen on the UI thread. The server sync is stopped before the
        // attempt is cancelled.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.stopLoading();
            }
        });

        if (session != null) {
            session.cancelServerSync();
        }
        cancelSignIn();
    }

    /**
     * Finish the sign in once the VPN service is connected, if VPN is enabled.
     */
    public void onVpnServiceConnected(int errorCode) {
        // Finishes sign-in when the VPN is enabled; otherwise reports the error with the given
        // code.
        if(JunosApplication.getApplication().isVpnEnabled()) {
            finishSignIn();
        } else {
            Log.i(SignInViewController.class.getSimpleName(),
                    "sessionSyncCompleted: isVpnEnabled false");
            VpnSamsungKnoxService
                    .setAuthFailedString("VPN Not Enabled");
            reportError(errorCode,"VPN Not Enabled");
        }
    }

    /**
     * Reads the start bundle and returns the clear flag that resumeSavedSession passes to
     * startSession. Knox launches take the profile and credentials and return false. Start-VPN
     * launches write the profile's connection, real URL, name and assembled cookies to the
     * preferences and mark a resume. With the resume flag also set, true comes back only for
     * browser launches.
     */
    private boolean parseStartBundle(Bundle bundle) {
        saveVpnAuth = getApp().isSaveVpnAuthEnabled();
        if (bundle.getBoolean("KNOX")) {
            thirdPartyVpn = true;
            knoxProfileName = bundle.getString("profileName");
            Log.d("mProfileNameKnox = " + knoxProfileName);
            profile = getApp().getProfile(knoxProfileName);
            password = bundle.getString("Password");
            username2 = bundle.getString("Username2");
            password2 = bundle.getString("Password2");
            return false;
        }
        bundle.getInt("Junos Pulse Vpn Command");
        String cookies = bundle.getString("DSID");
        String dsdid = bundle.getString("DSDID");
        String signInPath = bundle.getString("PATH");
        String supportChromeOs = bundle.getString("SUPPORTCHROMEOS", "");
        String hcHmacVersion = bundle.getString("HC_HMAC_VERSION_COOKIE", "");
        String disablePhc = bundle.getString("DISABLE_PHC", "");
        if (bundle.getBoolean("pulse_start_vpn", false) && bundle.getBoolean("pulse_resume_vpn", false)) {
            long profileId = bundle.getLong("profileId");
            connectFailOverUrl = bundle.getBoolean("connect_fail_over_url");
            VpnProfile startProfile = getApp().getProfile(profileId);
            if (startProfile != null) {
                String host = startProfile.getUrl().replaceFirst("https://", "");
                try {
                    host = new URL(startProfile.getUrl()).getAuthority();
                } catch (MalformedURLException e) {
                    Log.e("error while getting host - " + e);
                }
                profile = startProfile;
                userName = startProfile.getUsername();
                realm = startProfile.getRealm();
                profileRealm = startProfile.getRealm();
                String realUrl = "https://" + host + "/dana/home/index.cgi";
                Prefs prefs = Prefs.create(activity, "profile_pref_name");
                Prefs cookiePrefs = JunosApplication.getApplication().getCookiePrefs(startProfile);
                cookiePrefs.putString("connection", host);
                cookiePrefs.putString("real_url", realUrl);
                cookiePrefs.putString("name", startProfile.getName());
                prefs.putString("active_profile_name", startProfile.getName());
                cookiePrefs.putInt("connection_type", 1);
                if (startProfile.isSDPProfile()) {
                    JunosApplication.getApplication().setDefaultProfileID(startProfile.getDatabaseId());
                }
                // Missing pieces are appended as extra pairs: DSID a, DSDID b and path /p give
                // a;b;DSSignInURL=/p, and with no DSID the string starts with a semicolon.
                if (TextUtils.isEmpty(cookies)) {
                    cookies = "";
                }
                if (!TextUtils.isEmpty(dsdid)) {
                    cookies = cookies + ";" + dsdid;
                }
                if (!TextUtils.isEmpty(signInPath) && !cookies.contains("DSSignInURL")) {
                    cookies = cookies + ";DSSignInURL=" + signInPath;
                }
                if (!cookies.contains("SUPPORTCHROMEOS") && !TextUtils.isEmpty(supportChromeOs)) {
                    cookies = cookies + ";" + supportChromeOs;
                }
                if (!cookies.contains("DISABLE_PHC") && !TextUtils.isEmpty(disablePhc)) {
                    cookies = cookies + ";" + disablePhc;
                }
                if (!cookies.contains("HC_HMAC_VERSION_COOKIE") && !TextUtils.isEmpty(hcHmacVersion)) {
                    cookies = cookies + ";" + hcHmacVersion;
                }
                SessionUtil.setServerFlagsFromCookie(cookies);
                cookiePrefs.putString("caller_pkg_name", bundle.getString("callerappid"));
                cookiePrefs.putString("cookies", cookies);
                cookiePrefs.commit();
                prefs.commit();
                resumeSession = true;
            }
            if (bundle.getBoolean("isBrowserBasedLaunch")) {
                JunosApplication.getApplication().getCookiePrefs(startProfile).putBoolean("isBrowserBasedLaunch", false);
                return true;
            }
            return false;
        }
        // Plain start-VPN launches repeat the same preference writes, without the SDP default
        // profile or the browser-launch handling, and return true.
        if (bundle.getBoolean("pulse_start_vpn", false)) {
            JunosApplication.getApplication().cancelVodLoginNotification();
            if (bundle.getBoolean("pzt_vpnservice_notification", false)) {
                JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
            }
            long profileId = bundle.getLong("profileId");
            connectFailOverUrl = bundle.getBoolean("connect_fail_over_url");
            VpnProfile startProfile = getApp().getProfile(profileId);
            if (startProfile != null) {
                String host = startProfile.getUrl().replaceFirst("https://", "");
                try {
                    host = new URL(startProfile.getUrl()).getAuthority();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                profile = startProfile;
                userName = startProfile.getUsername();
                realm = startProfile.getRealm();
                profileRealm = startProfile.getRealm();
                String realUrl = "https://" + host + "/dana/home/index.cgi";
                Prefs prefs = Prefs.create(activity, "profile_pref_name");
                Prefs cookiePrefs = JunosApplication.getApplication().getCookiePrefs(startProfile);
                cookiePrefs.putString("connection", host);
                cookiePrefs.putString("real_url", realUrl);
                cookiePrefs.putString("name", startProfile.getName());
                prefs.putString("active_profile_name", startProfile.getName());
                cookiePrefs.putInt("connection_type", 1);
                if (TextUtils.isEmpty(cookies)) {
                    cookies = "";
                }
                if (!TextUtils.isEmpty(dsdid)) {
                    cookies = cookies + ";" + dsdid;
                }
                if (!TextUtils.isEmpty(signInPath) && !cookies.contains("DSSignInURL")) {
                    cookies = cookies + ";DSSignInURL=" + signInPath;
                }
                if (!cookies.contains("SUPPORTCHROMEOS") && !TextUtils.isEmpty(supportChromeOs)) {
                    cookies = cookies + ";" + supportChromeOs;
                }
                if (!cookies.contains("DISABLE_PHC") && !TextUtils.isEmpty(disablePhc)) {
                    cookies = cookies + ";" + disablePhc;
                }
                if (!cookies.contains("HC_HMAC_VERSION_COOKIE") && !TextUtils.isEmpty(hcHmacVersion)) {
                    cookies = cookies + ";" + hcHmacVersion;
                }
                SessionUtil.setServerFlagsFromCookie(cookies);
                cookiePrefs.putString("caller_pkg_name", bundle.getString("callerappid", ""));
                cookiePrefs.putString("cookies", cookies);
                cookiePrefs.commit();
                prefs.commit();
                resumeSession = true;
            }
        } else {
            // Bundles without a start flag must carry DSID and HOST. The profile name is found by
            // host plus sign-in path, unless the path is /, and falls back to the host itself.
            String host = bundle.getString("HOST");
            if (cookies == null || host == null) {
                Log.e("DSID/Host is null");
                return false;
            }
            String realUrl = "https://" + host + "/dana/home/index.cgi";
            profile = null;
            Prefs cookiePrefs = JunosApplication.getApplication().getCookiePrefs(getSelectedProfile());
            Prefs prefs = Prefs.create(context, "profile_pref_name");
            if (TextUtils.isEmpty(cookies)) {
                cookies = "";
            }
            if (!TextUtils.isEmpty(dsdid)) {
                cookies = cookies + ";" + dsdid;
            }
            if (!TextUtils.isEmpty(signInPath) && !cookies.contains("DSSignInURL")) {
                cookies = cookies + ";DSSignInURL=" + signInPath;
            }
            if (!cookies.contains("SUPPORTCHROMEOS") && !TextUtils.isEmpty(supportChromeOs)) {
                cookies = cookies + ";" + supportChromeOs;
            }
            if (!cookies.contains("DISABLE_PHC") && !TextUtils.isEmpty(disablePhc)) {
                cookies = cookies + ";" + disablePhc;
            }
            if (!cookies.contains("HC_HMAC_VERSION_COOKIE") && !TextUtils.isEmpty(hcHmacVersion)) {
                cookies = cookies + ";" + hcHmacVersion;
            }
            SessionUtil.setServerFlagsFromCookie(cookies);
            cookiePrefs.putString("cookies", cookies);
            cookiePrefs.putString("connection", host);
            cookiePrefs.putString("real_url", realUrl);
            String profileName = SessionUtil.findProfileNameByHost(
                    !TextUtils.isEmpty(signInPath) && !signInPath.equals("/") ? host + signInPath : host);
            if (!TextUtils.isEmpty(profileName)) {
                cookiePrefs.putString("name", profileName);
                prefs.putString("active_profile_name", profileName);
            } else {
                cookiePrefs.putString("name", host);
                prefs.putString("active_profile_name", host);
            }
            cookiePrefs.putBoolean("HC_LIMITED_CONN", false);
            cookiePrefs.putInt("connection_type", 1);
            cookiePrefs.putString("caller_pkg_name", bundle.getString("callerappid"));
            cookiePrefs.commit();
            prefs.commit();
        }
        return true;
    }

    /**
     * Handles only message 3 from the host-check service. A URL with result 0 counts as success,
     * and a missing result counts as 3. On success the cookie is read, a DeleteSession flag and
     * the first message URL and code are kept, and onHostCheckSuccess runs. Anything else fails.
     * The service is released either way.
     */
    class HostCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 3) {
                super.handleMessage(msg);
                return;
            }
            hostCheckRequested = false;
            Intent intent = (Intent) msg.obj;
            String url = intent.getStringExtra("URL");
            int result = intent.getIntExtra("Result", 3);
            if(url != null && result == 0){
                String cookie = CookieManager.getInstance().getCookie(url);
                Log.d("Client Handler", "Recived Cookie: " + (cookie != null ? "y" : "n"));
                Bundle b = intent.getBundleExtra("HandshakeResult");
                if (b != null) {
                    String del_session = b.getString("DeleteSession");
                    if (del_session != null && del_session.compareToIgnoreCase("true") == 0) {
                        deleteSessionRequested = true;
                    }
                    if (b.getString("MSGURL1") != null && b.getString("ENTCode1") != null) {
                        hcMessages = null;
                        hcMessages = new Properties();
                        hcMessages.setProperty("MSGURL1", b.getString("MSGURL1"));
                        hcMessages.setProperty("ENTCODE1", b.getString("ENTCode1"));
                    }
                }
                onHostCheckSuccess(url, cookie);
                Log.d(SignInViewController.class.getSimpleName(), "HostCheck completed");
            }else {
                onHostCheckerFailed();
            }
            releaseHCService();
        }
    }

    /**
     * Connection to the HostChecker service.
     */
    private HostCheckConnection hcConnection = null;

    /**
     * Messengers for the host-check exchange: the service's binder for sending, and a
     * HostCheckHandler for replies.
     */
    private Messenger hcSendMessenger = null;
    private Messenger hcReplyMessenger = null;
    /**
     * URL sent with the host-check request; startHostCheck sets it and onServiceConnected clears
     * it after use.
     */
    private String hcUrl = null;
    /**
     * Authority of the loaded connection URL, set by loadConnectionUrl and compared in
     * onPageFinished.
     */
    private String hostName = "";
    /**
     * Profile name from a Knox start bundle.
     */
    private String knoxProfileName = "";

    /**
     * Sends the host-check request as soon as the service connects, with the reply messenger
     * attached; the bound flag is kept by bindHCService and releaseHCService.
     */
    class HostCheckConnection implements ServiceConnection {
        private boolean bound = false;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(SignInViewController.class.getSimpleName(), "HCServiceConnection onServiceConnected");
            hcReplyMessenger = new Messenger(new HostCheckHandler());
            hcSendMessenger = new Messenger(service);
            try {
                Intent intent = new Intent();
                try {
                    XmlHtmlParser xmlParser = new XmlHtmlParser();
                    // The value of the last input on the captured page becomes PARAMS, so inputs
                    // with values a and b send b. With no page captured yet, or on a parse error,
                    // the default interval and timeout string is sent.
                    if (hcPageContent != null && hcPageContent.length() > 0) {
                        final TagNode htmlCleaned = xmlParser.cleanHtml(hcPageContent.toString());
                        TagNode[] inputNodes = htmlCleaned.getElementsByName("input", true);
                        String paramString = "";
                        for (int i = 0; inputNodes != null && i < inputNodes.length; i++) {
                            paramString = inputNodes[i].getAttributeByName("value");
                        }
                        hcPageContent.delete(0, hcPageContent.length());
                        hcPageContent = null;
                        intent.putExtra("PARAMS", paramString);
                    } else {
                        intent.putExtra("PARAMS", "interval=10;process_timeout=20");
                    }
                } catch (RuntimeException e) {
                    intent.putExtra("PARAMS", "interval=10;process_timeout=20");
                }
                intent.putExtra("URL", hcUrl);
                intent.putExtra("User-Agent", getApp().getUserAgent());
                Message msg = Message.obtain(null, 1, intent);
                msg.replyTo = hcReplyMessenger;

                hcSendMessenger.send(msg);
                Log.d(SignInViewController.class.getSimpleName(), "HostCheck Started");
                Log.d(SignInViewController.class.getSimpleName(), "onServiceConnected sent MSG_REGISTER_CLIENT");

            } catch (RemoteException e) {
                Log.e(SignInViewController.class.getSimpleName(), "Exception in sending MSG_REGISTER_CLIENT to HCService");
                // If the HostCheck service fails, load the URL in the web view
                webView.loadUrl(hcUrl, extraHeaders);
            }
            hcUrl = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(SignInViewController.class.getSimpleName(), "onServiceDisconnected");
            hcSendMessenger = null;
            hcReplyMessenger = null;
        }

        public boolean isBound() {
            Log.d("isServiceBound = " + bound);
            return bound;
        }

    }

    /**
     * Clears old saved results, injects the showHTML script, binds the service with hcUrl set, and
     * shows the host-check loader. The requested flag is cleared, though showHTML can set it
     * again.
     */
    private void startHostCheck(WebView view, final String url){

        Log.d("startHC URL", url+" view url"+view.getUrl());
        SessionUtil.clearPrefs(hostCheckerPrefs);// clear old prefs
        hostCheckPending = true;

        // javascript bridge to read page content
        view.loadUrl("javascript:window.HTMLOUT.showHTML(" +
            "'<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

        hcUrl = url;
        bindHCService();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (perAppVpn) {
                    showLoader(formatStringRes(R.string.starting_vpn,
                            getStringRes(R.string.app_name)));
                } else {
                    showLoader(getStringRes(R.string.HC_loading));
                }
            }
        });
        hostCheckRequested = false;
    }




    /**
     * Marks the app signed in. When resuming, it reuses the app's session for the connection type
     * (3 for SDP profiles, otherwise 1); without a session it creates and saves a new one with the
     * cookies. A resume with no cached start URL or hashes disconnects once, then syncs like a new
     * sign-in.
     */
    private void startSession(boolean clear,String host, String cookie){

        Log.d(SignInViewController.class.getSimpleName(),"startSession: resumeSession="+resumeSession+" host="+
                (host != null ? "y" : "n")+" cookies="+(cookie == null ? "n" : "y"));

        getApp().getConnectionStatusManager().setSignIn();

        if (!TextUtils.isEmpty(activeProfileName)) {
            getApp().setActiveProfileName(activeProfileName);
            if (resumeSession) {
                session = getApp().
                        getSessionForConnectionType(
                                JunosApplication.getApplication().getActiveProfile().isSDPProfile() ?
                                        (byte) 3 :
                                        (byte) 1);
            } else {
                Log.d(SignInViewController.class.getSimpleName(), "Skipped getting currentSession since mResumeSession is false");
            }
        }
        Log.d(SignInViewController.class.getSimpleName(), "User signed in. ");

        if (session == null) {
            Log.d(SignInViewController.class.getSimpleName(), "creating session for connection type 1");
            session = getApp().createSession(host,
                    JunosApplication.getApplication().getActiveProfile().isSDPProfile() ? (byte) 3 :
                            (byte) 1);
            // keep the cookie for comparison with the session cookie of server responses
            session.setCookieString(cookie);
            JunosApplication.getApplication().saveSession(session,
                    !JunosApplication.getApplication().getActiveProfile().isSDPProfile() ?
                            (byte) 1 :
                            (byte) 3);
            CookieManager.getInstance().flush();
        }

        listenedSession = session;
        listenedSession.addCallback(this);
        NotificationUtil.updateNotification(activity);

        String profileUrl = JunosApplication.getApplication().getActiveProfile().getUrl();

        boolean upgradedStartSession = false;

        // Without any cached session parameters this is the first start after an upgrade
        // from a version that did not cache them, so reconnect once now.
        if (resumeSession &&
                TextUtils.isEmpty(SettingsUtil.getVpnStartURL(profileUrl)) &&
                TextUtils.isEmpty(SettingsUtil.getVpnHashStr(profileUrl)) &&
                TextUtils.isEmpty(SettingsUtil.getVpnSHA256hashStr(profileUrl))) {
            Log.d(SignInViewController.class.getSimpleName(), "startSession: upgraded from a previous version " +
                    "with no session parameters cached");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getApp().getVpnConn().delayedDisconnect(0);  // pass in 0 to skip the connection timeout
            }

            upgradedStartSession = true;
        }

        // A real resume restores the saved parameters; if they are gone and the profile is not
        // SDP, the session counts as expired. Otherwise hostIP runs on a new thread, and
        // syncHandler completes the sync on the handler's thread.
        if (resumeSession && !clear && !upgradedStartSession) {
            VpnProfile profile = getApp().getProfile(activeProfileName);

            if (!session.restoreSessionParameters() &&
                    (profile == null || !profile.isSDPProfile())) {//do not show "session expired" alert for SDP profiles
                Log.d(SignInViewController.class.getSimpleName(), "Session already expired!");
                getApp().setInSignOutState(JunosApplication.SessionEndReason.TIMER_EXPIRED);
                return;
            }
            Log.d(SignInViewController.class.getSimpleName(), "Restoring Session!");

            if (session.params().getVPNEnabled()) {
                showLoader(getStringRes(R.string.session_restore));
            }

            final Session restoredSession = session;
            JunosApplication.getApplication().setResumedSession(session);

            // Issue a restore HostIP call before completing the sync.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    restoredSession.hostIP();
                    syncHandler.sendEmptyMessage(1);
                }
            }).start();
        } else {
            // New sign-ins sync with the server through the retrying callback.
            Log.d(SignInViewController.class.getSimpleName(), "startSyncWithServer");
            if (perAppVpn) {
                showLoader(formatStringRes(R.string.starting_vpn, getStringRes(R.string.app_name)));
            } else {
                showLoader(getStringRes(R.string.data_process));
            }

            createSyncCallback(session);
            session.startSyncWithServerCallback(syncCallback);

        }
   }

    /**
     * The callback retries with itself until syncRetryCount reaches 3, then falls back to a sync
     * without a callback and resets the count to 0. A later round therefore starts from 0 and
     * retries twice more before the fallback.
     */
    private void createSyncCallback(final Session session) {
        syncCallback = new SessionConnectCallback() {

            @Override
            public void onSessionConnectionFailed() {
                syncRetryCount++;

                if (syncRetryCount < 3) {
                    Log.e("RETRYING","Retying "+syncRetryCount);
                    session.startSyncWithServerCallback(syncCallback);
                }else {
                    syncRetryCount = 0;
                    Log.e("RETRYING","Retying Stopped"+syncRetryCount);
                    session.startSyncWithServer();
                }
            }
        };
    }

}
