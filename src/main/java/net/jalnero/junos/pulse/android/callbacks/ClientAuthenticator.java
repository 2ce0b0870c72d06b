package net.jalnero.junos.pulse.android.callbacks;

import android.content.Context;
import android.net.http.CustomHostnameVerifier;
import android.net.http.CustomX509TrustManager;
import android.net.http.SSLUtilities;
import android.security.KeyChainException;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.interceptor.DeviceHeaderInterceptor;
import net.jalnero.junos.pulse.android.network.NetworkService;
import net.jalnero.junos.pulse.android.network.RetryCallHelper;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Signs a profile in to its gateway without UI, with the profile's client certificate over TLS.
 * A DSID cookie in the answer is a sign-in; a host-check page hands the check to the
 * HostCheckerListener and resumes with the cookies it returns; a remediation page goes to the
 * listener as well; any other answer is a failure.
 */
public class ClientAuthenticator {
    private static final String TAG = "ClientAuthenticator";
    private static final String DSID = "DSID";
    private static final int CONNECT_TIMEOUT = 30;

    private final Context mContext;
    private final ClientAuthCallback mCallback;
    private final HostCheckerListener mHostCheckerListener;
    private boolean mTrustAllCerts = false;

    public ClientAuthenticator(Context context, ClientAuthCallback callback, HostCheckerListener hostCheckerListener) {
        mContext = context;
        mCallback = callback;
        mHostCheckerListener = hostCheckerListener;
    }

    /** The user accepted the gateway's certificate: it is trusted for this sign-in. */
    public void setTrustAllCerts(boolean trustAll) {
        mTrustAllCerts = trustAll;
    }

    /**
     * Starts from the profile's own URL with no cookies.
     */
    public void certAuthenticate(VpnProfile profile) {
        authenticateWithHostChecker(profile, profile.getUrl(), null);
    }

    /** Blocking: call it off the main thread. */
    public void authenticateWithHostChecker(final VpnProfile profile, String url, String cookies) {
        // Logs only whether cookies were passed, never their values.
        Log.d(TAG, "authenticate, url = " + url + ", cookies = " + (cookies != null ? "y" : "n"));
        KeyManager[] keyManagers;
        try {
            keyManagers = SSLUtilities.getKeyManagers(profile);
        } catch (KeyChainException e) {
            Log.e(TAG, "KeyChainException : " + e.getMessage());
            mCallback.onClientAuthenticationFailed("Failure Accessing Android's Credential Storage", null);
            return;
        }
        // A null key manager array means the profile's client certificate could not be loaded, so
        // no request is made.
        if (keyManagers == null) {
            mCallback.onClientAuthenticationFailed("Certificate Missing or Invalid", null);
            return;
        }
        // Each call gets a fresh cookie store. Only the cookies passed in are sent, and what the
        // store holds after the request decides the outcome.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        try {
            URI uri = new URI(url);
            if (cookies != null) {
                // cookies is a "name=value; name=value" string. Pieces with no name (no '=' or a
                // leading '=') and the path and secure attributes are skipped, so "DSID=abc;
                // path=/" adds only DSID.
                for (String cookie : cookies.split(";")) {
                    int eq = cookie.indexOf('=');
                    String name = eq > 0 ? cookie.substring(0, eq).trim() : "";
                    if (name.isEmpty() || name.equalsIgnoreCase("path") || name.equalsIgnoreCase("secure")) {
                        continue;
                    }
                    HttpCookie httpCookie = new HttpCookie(name, cookie.substring(eq + 1).trim());
                    // Path "/" and version 0 make it a plain cookie sent with every request to
                    // that host.
                    httpCookie.setPath("/");
                    httpCookie.setVersion(0);
                    cookieManager.getCookieStore().add(uri, httpCookie);
                }
            }
            // Uses CustomX509TrustManager(true) once setTrustAllCerts(true) was called. Otherwise
            // it uses the shared SSLUtilities manager if one is set, else a new
            // CustomX509TrustManager(false).
            X509TrustManager trustManager = mTrustAllCerts ? new CustomX509TrustManager(true)
                    : SSLUtilities.customX509TrustManager != null ? SSLUtilities.customX509TrustManager
                    : new CustomX509TrustManager(false);
            SSLUtilities.setConnectionType((byte) 1);
            SSLContext context = SSLContext.getInstance("TLS");
            // The same trust manager also goes to sslSocketFactory below. OkHttp uses that
            // argument to build certificate chains, so it must match the one this context holds.
            context.init(keyManagers, new TrustManager[] {trustManager}, new SecureRandom());
            // Built from the shared base client so its other settings carry over. This call
            // changes only cookies, TLS, hostname check, the 30-second connect timeout and the
            // device-header interceptor.
            OkHttpClient client = JunosApplication.getsBaseOkHttpClient().newBuilder()
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .sslSocketFactory(context.getSocketFactory(), trustManager)
                    .hostnameVerifier(CustomHostnameVerifier.Companion.getCustomHostnameVerifier())
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(new DeviceHeaderInterceptor())
                    .build();
            NetworkService service = new Retrofit.Builder()
                    .baseUrl(RetryCallHelper.getBaseUrl(url))
                    .client(client)
                    .build()
                    .create(NetworkService.class);
            // A null map selects the overload without query parameters.
            Map<String, String> params = RetryCallHelper.getQueryParameterMap(url);
            Call<ResponseBody> call = params != null ? service.downloadFileWithDynamicUrlSync(url, params)
                    : service.downloadFileWithDynamicUrlSync(url);
            // Runs synchronously on the calling thread. Network and TLS errors go to the catch
            // below and are reported as failures.
            Response<ResponseBody> response = call.execute();
            String page = response.body() != null ? response.body().string() : "";
            // The URL after any redirects. It identifies the remediation pages and is passed along
            // with a plain failure.
            String finalUrl = response.raw().request().url().toString();
            List<HttpCookie> received = cookieManager.getCookieStore().getCookies();
            StringBuilder cookieString = new StringBuilder();
            boolean signedIn = false;
            // Covers every cookie in the store, including the ones sent in. Each one is pushed to
            // the application separately. A sign-in needs a DSID with a non-empty value.
            for (HttpCookie cookie : received) {
                if (cookie.getName().equals(DSID) && !cookie.getValue().isEmpty()) {
                    signedIn = true;
                }
                cookieString.append(cookie.getName()).append('=').append(cookie.getValue()).append(';');
                // kept for the host checker (HCService) and for the pages shown after a failure
                JunosApplication.getApplication().setUilessHCCookies(cookie.getName() + "=" + cookie.getValue()
                        + "; path=" + (cookie.getPath() != null ? cookie.getPath() : "/"));
            }
            // Order matters: a DSID counts as success even on a remediation URL, and the
            // remediation URL is checked before the page text.
            if (signedIn) {
                mCallback.onClientAuthenticationSuccess(received);
            } else if (finalUrl.contains("rdpreauth.cgi") || finalUrl.contains("remediate.cgi")) {
                mHostCheckerListener.onReceiveRemediationMessage(mContext, new URL(finalUrl), page);
            } else if (isHostCheckPage(page)) {
                mHostCheckerListener.onReceiveHoscheckerUrl(mContext, finalUrl, page, new HostCheckerCallback() {
                    @Override
                    public void onMessage(String msg) {
                        mCallback.onClientAuthenticationFailed(msg, null);
                    }

                    @Override
                    public void onMessageWithDetail(String hcUrl, String hcCookies) {
                        // The host checker's cookies restart the whole sign-in from the profile
                        // URL, not hcUrl. Each pass builds a new client and cookie store.
                        authenticateWithHostChecker(profile, profile.getUrl(), hcCookies);
                    }
                });
            } else {
                mCallback.onClientAuthenticationFailed("Authentication Failed", finalUrl);
            }
        } catch (Exception e) {
            // Any exception, including a bad URI, ends as a failure. A null message is reported as
            // the text "null" through String.valueOf.
            Log.e(TAG, "client certificate sign-in failed: " + e);
            mCallback.onClientAuthenticationFailed(String.valueOf(e.getMessage()), null);
        }
    }

    /** The gateway's host-check page names the mobile host checker ("my APP"). */
    private static boolean isHostCheckPage(String page) {
        // A case-sensitive substring match anywhere in the page.
        return page.contains("my APP");
    }
}
