/*
 * Authenticates a VPN profile to its gateway with a client certificate, then reports either the
 * session cookies or a failure message to the AuthenticationCallback given at construction.
 * certAuthenticate loads the profile's certificate and private key and puts them in an in-memory
 * PKCS12 key store. It builds a TLS SSLContext from that store and, when a network is up and no
 * VPN is connected, hands off to startAuthentication. startAuthentication sends a request through
 * OkHttp and Retrofit with its own cookie jar and treats a DSID cookie as success. Otherwise
 * getErrorMessageFromUrl turns the final redirected URL into a message. certAuthenticate sets
 * mVpnProfile, which the retry and scheduling helpers read later, so it must run first.
 */
package net.jalnero.junos.pulse.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.http.SSLUtilities;
import android.os.Build;
import android.security.KeyChainException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.jalnero.junos.pulse.android.network.NetworkService;
import net.jalnero.junos.pulse.android.network.RetryCallHelper;
import net.jalnero.junos.pulse.android.interceptor.DeviceHeaderInterceptor;
import net.jalnero.junos.pulse.android.network.interceptors.UserAgentInterceptor;
import net.jalnero.junos.pulse.android.network.schedulers.NetworkTaskHelper;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.ClientCertificate;
import net.jalnero.junos.pulse.android.util.DeviceInfo;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.obralix.obralix.R;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ClientAuthentication {
    private static final String TAG = "ClientAuthentication";
    /**
     * Name of the session cookie whose presence in the cookie store marks a successful login.
     */
    private static final String DSID = "DSID";
    private static final String USERAGENT = "User-Agent";
    /**
     * Alias for the single key entry stored in the freshly built key store; it only needs to be
     * unique within that one-entry store.
     */
    private static final String CERT_ALIAS = "ObraLixCertAlias";
    /**
     * Connect timeout in seconds, applied to the OkHttp client built for the login request.
     */
    private static final int CONNECT_TIMEOUT = 30;
    private static final String KEY_IS_KNOX = "key_isKnox";
    /**
     * Retry budget passed to RetryCallHelper.enqueue together with the profile.
     */
    private static final int RETRY_COUNT = 5;
    private Context mContext;
    private VpnProfile mVpnProfile;

    /**
     * Keys for the intent extras that carry the profile's certificate alias, URL and name to the
     * permission activity.
     */
    public static final String PROFILE_CERTIFICATE_ALIAS = "profileCertificateAlias";
    public static final String PROFILE_URL = "profileUrl";
    public static final String PROFILE_NAME = "profileName";

    /**
     * Rebuilt on every certAuthenticate call. It holds only the current profile's key entry.
     */
    private KeyStore mKeyStore = null;

    /**
     * Receives the outcome of a login attempt. On success it gets the full cookie list from the
     * cookie store, not just the DSID cookie.
     */
    public interface AuthenticationCallback {
        void onClientAuthenticationSuccess(List<HttpCookie> cookies);

        void onClientAuthenticationFailed(String message);
    }

    private AuthenticationCallback mCallback;

    public ClientAuthentication(Context context, AuthenticationCallback authenticationCallback) {
        mContext = context;
        mCallback = authenticationCallback;
    }

    /**
     * Entry point for a login attempt. Each early return ends the attempt. The callback is invoked
     * only when the certificate is missing or a request completes; the permission,
     * already-connected, no-network and exception paths return without calling it.
     */
    public void certAuthenticate(final VpnProfile profile) {
        Log.d(TAG,"certAuthenticate called");
        // Stored before anything can fail so that the no-network branch and startAuthentication's
        // retry helper see this profile.
        mVpnProfile = profile;
        Log.d(TAG,"before deviceInfo");
        DeviceInfo deviceInfo = new DeviceInfo();
        Log.d(TAG,"after deviceInfo");
        ClientCertificate clientCert = null;
        try {
            Log.d(TAG,"calling CertUtil.getCertificate(profile)");
            clientCert = CertUtil.getCertificate(profile);
            Log.d(TAG,"CertUtil.getCertificate() success");
        } catch (KeyChainException e) {
            Log.e(TAG, "KeyChainException : " + e.getMessage());
            VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
            Log.e(TAG, "executeCertClient KeyChain exception: " + e);
            Log.d(TAG, "Credential storage permission needs to be asked to user");
            try {
                String mAlias = profile.getCertAlias();
                String mUrl = profile.getUrl();
                String mProfileName = profile.getName();
                // The permission screen needs all three profile values. If any is null or empty,
                // the gap is only logged and nothing is shown.
                if ((TextUtils.isEmpty(mAlias)) || (TextUtils.isEmpty(mUrl)) || (TextUtils.isEmpty(mProfileName))) {
                    Log.e(TAG, "Incomplete profile :");
                    Log.e(TAG, "Alias :" + mAlias);
                    Log.e(TAG, "Url :" + mUrl);
                    Log.e(TAG, "Profile name :" + mProfileName);
                } else {
                    // The activity class is looked up by name at run time, so a build without that
                    // class lands in the ClassNotFoundException handler below.
                    Intent permissionIntent = new Intent(mContext,
                            Class.forName("net.obralix.pws.ui.TransparentPermissionActivity"));
                    permissionIntent.putExtra("UiLessVpnIntentExtra",
                            "Failure Accessing Android's Credential Storage");
                    permissionIntent.putExtra(PROFILE_CERTIFICATE_ALIAS, mAlias);
                    permissionIntent.putExtra(PROFILE_URL, mUrl);
                    permissionIntent.putExtra(PROFILE_NAME, mProfileName);
                    // NEW_TASK is required because the activity may be started from a non-activity
                    // context. CLEAR_TASK makes it replace whatever task it lands in.
                    permissionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    // From Android Q on, an app in the background may not start activities. In
                    // that case the same intent is wrapped in a PendingIntent behind an ongoing
                    // notification that the user can tap.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && NotificationUtil.isApplicationInTheBackground()) {
                        String textContent = mContext.getResources().getString(R.string.cert_alias_AIDL_message, mContext.getResources().getString(R.string.app_name));
                        String title = mContext.getResources().getString(R.string.cert_alias_AIDL_title);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "vpn_notification_channels")
                                .setContentTitle(title)
                                .setSmallIcon(R.drawable.alert_small)
                                .setAutoCancel(true)
                                .setContentText(textContent);
                        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                        bigText.setBigContentTitle(title);
                        bigText.bigText(textContent);
                        builder.setStyle(bigText);
                        builder.setOngoing(true);
                        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
                        // PendingIntent, so a repeat failure carries the latest alias, URL and
                        // name.
                        PendingIntent intent = PendingIntent.getActivity(mContext, 0,
                                permissionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.setContentIntent(intent);
                        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(574135, builder.build());
                    } else {
                        mContext.startActivity(permissionIntent);
                    }
                }
            } catch (ClassNotFoundException e1) {
                Log.e("TransparentPermissionActivity not found");
            }
            return;
        }
        try {
            mKeyStore = KeyStore.getInstance("PKCS12");
            Log.d(TAG,"KeyStore.getInstance(PKCS12) success");
        } catch (KeyStoreException keyStoreErr) {
            Log.e(TAG, keyStoreErr.getMessage());
        }
        // All three checks are needed. A certificate without its chain or private key cannot form
        // a key entry, so it is reported as missing.
        if ((clientCert != null) && (clientCert.getCertArray() != null) && (clientCert.getPrivateKey() != null)) {
            Log.d(TAG,"cert found ");
            PrivateKey privateKey = clientCert.getPrivateKey();
            Log.d(TAG,"privateKey");
            X509Certificate[] certs = clientCert.getCertArray();
            Log.d(TAG,"certs");
            try {
                // The device UUID string serves as both the store password and the key password.
                // KeyManagerFactory.init below must receive the same value, or it cannot recover
                // the key.
                String passwd = deviceInfo.getDeviceUuidString();
                Log.d(TAG,"passwd");
                mKeyStore = KeyStore.getInstance("PKCS12");
                Log.d(TAG,"mKeyStore");
                // Loading with a null stream creates an empty key store in memory, ready for the
                // one entry below.
                mKeyStore.load(null, passwd.toCharArray());
                Log.d(TAG,"mKeyStore load");
                mKeyStore.setKeyEntry(CERT_ALIAS, privateKey, passwd.toCharArray(), certs);
                Log.d(TAG,"mKeyStore setKeyEntry");
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                Log.d(TAG,"keyManagerFactory");
                keyManagerFactory.init(mKeyStore, passwd.toCharArray());
                Log.d(TAG,"keyManagerFactory init");
                KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
                Log.d(TAG,"keyManagerFactory getKeyManagers");
                SSLContext context = SSLContext.getInstance("TLS");
                Log.d(TAG,"SSLContext.getInstance(TLS)");

                // The connection type is set before the system trust manager is fetched.
                SSLUtilities.setConnectionType((byte) 1);
                Log.d(TAG,"SSLUtilities.setConnectionType");
                // Only one trust manager is supplied. The cast to X509TrustManager at the
                // startAuthentication call relies on index 0 being that X509 manager.
                TrustManager[] trustManagers = new TrustManager[]{SSLUtilities.getSystemX509TrustManager()};
                Log.d(TAG,"trustManagers");
                context.init(keyManagers, trustManagers, new SecureRandom());
                Log.d(TAG,"context.init");
                // Connectivity check: with a network and no active VPN, the login proceeds. An
                // active VPN ends the attempt silently. No network shows an error and schedules a
                // network task keyed by the profile name, presumably so it can retry later.
                if (SMUtility.isConnectionAvailable() &&
                        !JunosApplication.getApplication().isVpnConnected()) {
                    // stealth call
                    Log.d(TAG, "Stealth Mode: start authentication!");
                    startAuthentication(profile.getUrl(), context, (X509TrustManager) trustManagers[0]);
                    return;
                } else if (JunosApplication.getApplication().isVpnConnected()) {
                    Log.d(TAG, "Stealth Mode: VPN already connected!");
                    return;
                } else {
                    Log.d(TAG, "Stealth Mode: No network!");
                    NotificationUtil.showVpnErrorNotification(JunosApplication.getApplication(), "Network Error");
                    if (mVpnProfile != null) {
                        NetworkTaskHelper.scheduleNetworkTaskService(mVpnProfile.getName());
                    }
                    return;
                }


            } catch (Exception ex) {
                Log.e(TAG, "uncaught generic exception " + ex.getMessage());
                return;
            }
        } else {
            Log.d(TAG,"error cert not found ");
            mCallback.onClientAuthenticationFailed("Certificate Missing or Invalid");
            return;
        }
    }

    /**
     * Builds a one-off HTTP client that presents the client certificate, sends the request with
     * retries, and classifies the response by cookies and final URL.
     */
    private void startAuthentication(String url, SSLContext context, X509TrustManager trustManager) {
        Log.d(TAG, "Stealth Mode Authentication: authenticating for VPN with url " + url);
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        // ACCEPT_ALL keeps cookies from every host along any redirect chain, so a DSID set after a
        // redirect is still found.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Derived from the shared base client, so its existing settings carry over. The cookie
        // jar, TLS factory, timeout and the two interceptors are added only to this copy.
        OkHttpClient.Builder okHttpClientBuilder = JunosApplication.getsBaseOkHttpClient().newBuilder();
        okHttpClientBuilder.cookieJar(new JavaNetCookieJar(cookieManager))
                .sslSocketFactory(context.getSocketFactory(), trustManager)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new UserAgentInterceptor(ClientAuthentication.USERAGENT))
                .addInterceptor(new DeviceHeaderInterceptor());
        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        // Retrofit needs a base URL, which is split off the full URL. The full URL is still passed
        // to the call itself.
        String baseUrl = RetryCallHelper.getBaseUrl(url);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .build();
        NetworkService service = retrofit.create(NetworkService.class);
        Map<String, String> paramsMap = RetryCallHelper.getQueryParameterMap(url);
        Call<Void> call;
        // When RetryCallHelper finds query parameters it returns a map, and the overload that
        // takes them is used; a null map selects the plain overload.
        if (paramsMap != null) {
            call = service.getURLConnection(url, paramsMap);
        } else {
            call = service.getURLConnection(url);
        }

        RetryCallHelper.enqueue(call, RETRY_COUNT, mVpnProfile, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Cookies are put into a map by name only to test for DSID. A duplicate name
                // simply overwrites the earlier value.
                List<HttpCookie> cookies = new ArrayList<HttpCookie>();
                Map<String, String> cookieMap = new HashMap<String, String>();
                cookies = cookieManager.getCookieStore().getCookies();
                for (HttpCookie cookie : cookies) {
                    cookieMap.put(cookie.getName(), cookie.getValue());
                }

                if (cookieMap.containsKey(DSID)) {
                    mCallback.onClientAuthenticationSuccess(cookies);
                } else {
                    // The URL of the last request after redirects tells which page the gateway
                    // ended on. That page carries the failure reason.
                    String finalUrl = response.raw().request().url().toString();
                    URL finalURL = null;
                    try {
                        finalURL = new URL(finalUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Stealth Mode Authentication: Final Url(redirected) - " + finalURL);
                    String error = getErrorMessageFromUrl(finalURL);
                    mCallback.onClientAuthenticationFailed(error);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Transport-level failures are turned into a message by NotificationUtil rather
                // than by URL inspection.
                String error = NotificationUtil.getMessage(t);
                mCallback.onClientAuthenticationFailed(error);
            }
        });
    }

    /**
     * Maps the gateway's welcome page code in the query string to a readable message. The message
     * defaults to "Authentication Failed" when the URL has no "welcome.cgi?p=" or no known code.
     */
    private String getErrorMessageFromUrl(URL url) {
        String errorMessage = "Authentication Failed";
        String urlString = url.toString();

        if (urlString.contains("welcome.cgi?p=")) {
            String params = url.getQuery();
            // Checks are plain substring tests in this fixed order, and the first match wins. For
            // example, a query "p=too-many&x=1" skips every earlier test and yields "Too Many
            // Sessions", which "p=max-sessions" also yields.
            if (params.contains("p=failed")) {
                errorMessage = "Authentication Failed";
            } else if (params.contains("p=not-allowed") || params.contains("p=admins-only")) {
                errorMessage = "Access Denied";
            } else if (params.contains("p=ip-denied")) {
                errorMessage = "Address Denied";
            } else if (params.contains("p=ua-denied")) {
                errorMessage = "Browser Denied";
            } else if (params.contains("p=no-auth")) {
                errorMessage = "Not Authenticated";
            } else if (params.contains("p=ip-blocked")) {
                errorMessage = "Address Blocked";
            } else if (params.contains("p=short-passwd")) {
                errorMessage = "Password Too Short";
            } else if (params.contains("p=ssl-v3")) {
                errorMessage = "SSL v3 Required";
            } else if (params.contains("p=ssl-weak")) {
                errorMessage = "SSL Stronger Ciphers Required";
            } else if (params.contains("p=admin-recovery")) {
                errorMessage = "Disabled by Admin";
            } else if (params.contains("p=changed-password")) {
                errorMessage = "Password Change Required";
            } else if (params.contains("p=account-locked-out")) {
                errorMessage = "Account Disabled";
            } else if (params.contains("p=account-expired")) {
                errorMessage = "Account Expired";
            } else if (params.contains("p=no-access")) {
                errorMessage = "Authentication Denied";
            } else if (params.contains("p=max-sessions")) {
                errorMessage = "Too Many Sessions";
            } else if (params.contains("p=feature-unlicensed")) {
                errorMessage = "Feature Not Licensed";
            } else if (params.contains("p=denied-checkhostname")) {
                errorMessage = "Hostname Denied";
            } else if (params.contains("p=no-roles")) {
                errorMessage = "No Role";
            } else if (params.contains("p=too-many")) {
                errorMessage = "Too Many Sessions";
            } else if (params.contains("p=installfail")) {
                errorMessage = "Install Failed";
            } else if (params.contains("p=revoked-cert")) {
                errorMessage = "Certificate Revoked";
            } else if (params.contains("p=wrong-cert")) {
                errorMessage = "Wrong Certificate";
            } else if (params.contains("p=passwordExpiration")) {
                errorMessage = "Password Expired";
            }
        }

        return errorMessage;
    }

    /**
     * Returns the application singleton through its interface type. Because the method is
     * protected, a subclass can supply a different instance.
     */
    protected IJunosApplication getApplicationReference() {
        return JunosApplication.getApplication();
    }
}
