/*
 * Checks whether each URL in a list answers over HTTP and reports every result to a Listener. The
 * constructor builds one OkHttp client that all probes share: it keeps cookies, uses TLS with the
 * system trust manager, sets a 30-second connect timeout and adds a user-agent interceptor.
 * isUrlReachable builds a Retrofit service per URL, queues a request, and turns each response or
 * failure into a listener callback. cancelResolution stops all calls on the shared client, and if
 * the client could not be built, a probe reports GENERAL_EXCEPTION instead.
 */
package net.jalnero.junos.pulse.android.http;

import android.net.http.SSLUtilities;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.jalnero.junos.pulse.android.network.NetworkService;
import net.jalnero.junos.pulse.android.network.RetryCallHelper;
import net.jalnero.junos.pulse.android.network.interceptors.UserAgentInterceptor;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.StringUtil;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HttpConnectionStatusHelper {

    /**
     * Negative codes passed to Listener.onError: NETWORK_ERROR when a request fails with no
     * connection available, GENERAL_EXCEPTION when the HTTP client could not be built.
     */
    public static int NETWORK_ERROR = -1;
    public static int GENERAL_EXCEPTION = -2;

    private OkHttpClient mOkHttpClient;
    private Listener mListener;
    private final String TAG = HttpConnectionStatusHelper.class.getName();
    private final String USER_AGENT = "User-Agent";

    public interface Listener {
        void onUrlConnectionReachable(String url);

        void onUrlConnectionNotReachable(String url);

        void onError(int errorCode, String url);
    }

    public HttpConnectionStatusHelper(Listener listener) {
        this.mListener = listener;
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // The same X509TrustManager goes into the SSLContext and into sslSocketFactory, which
        // needs the manager that matches the socket factory.
        TrustManager[] trustManagers = {SSLUtilities.getSystemX509TrustManager()};
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            mOkHttpClient = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0])
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new UserAgentInterceptor(USER_AGENT))
                    .build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.d(TAG, "Not able to determine the reachability: " + e);
            // A null client makes isUrlReachable report GENERAL_EXCEPTION and makes
            // cancelResolution do nothing.
            mOkHttpClient = null;
        }
    }

    /**
     * Checks if each URL in the list is reachable and reports the result
     * to the listener asynchronously.
     *
     * @param urls
     */
    public void isUrlReachable(List<String> urls) {
        if (mOkHttpClient != null) {
            // Loops over a copy, so later changes to the caller's list do not affect this loop.
            List<String> hostlistDuplicate = new ArrayList<String>(urls);
            for (final String url : hostlistDuplicate) {
                // Invalid URLs are reported at once, on the calling thread, with no request sent.
                if (!StringUtil.isValidUrl(url)) {
                    // Raise the callback for invalid urls
                    mListener.onUrlConnectionNotReachable(url);
                    continue;
                }

                // The request uses the trimmed and fixed URL, but callbacks receive the original
                // string, so callers can match results against their own list entries.
                final String updatedUrl = StringUtil.fixURL(url.trim());
                // A new Retrofit is built per URL because the base URL comes from each URL. All of
                // them share mOkHttpClient, its cookies and its dispatcher.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(RetryCallHelper.getBaseUrl(updatedUrl))
                        .client(mOkHttpClient)
                        .build();
                final NetworkService service = retrofit.create(NetworkService.class);
                // Query parameters come from the original, untrimmed url. A null map selects the
                // overload without a query map.
                Map<String, String> queryMap = RetryCallHelper.getQueryParameterMap(url);
                Call<Void> call;
                if (queryMap != null) {
                    call = service.getURLConnection(updatedUrl, queryMap);
                } else {
                    call = service.getURLConnection(updatedUrl);
                }
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        Log.d(TAG, "onResponse url obtained: " + url + "status code: " + response);
                        if (isServerReachable(response)) {
                            mListener.onUrlConnectionReachable(url);
                        } else {
                            mListener.onUrlConnectionNotReachable(url);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.d(TAG, "onResponse url Throwable: " + url);
                        // With no connection available, the failure is reported as NETWORK_ERROR.
                        // Otherwise the exception type decides reachability.
                        if (!SMUtility.isConnectionAvailable()) {
                            mListener.onError(NETWORK_ERROR, url);
                        } else {
                            if (isServerReachable(t)) {
                                mListener.onUrlConnectionReachable(url);
                            } else {
                                mListener.onUrlConnectionNotReachable(url);
                            }
                        }
                    }
                });
            }
        } else {
            mListener.onError(GENERAL_EXCEPTION, urls.get(0));
        }
    }

    /**
     * Cancels every queued and running call on the shared dispatcher, including calls from earlier
     * isUrlReachable calls.
     */
    public void cancelResolution() {
        if (mOkHttpClient != null) {
            mOkHttpClient.dispatcher().cancelAll();
        }
    }

    private boolean isServerReachable(Response response) {
        int statusCode = response.code();
        Log.d(TAG, "Connection status check Response code is: " + String.valueOf(statusCode));
        // Any status from 200 to 499 means the server answered. For example, 404 or 401 counts as
        // reachable, while 503 does not.
        return statusCode >= 200 && statusCode < 500;
    }

    private boolean isServerReachable(Throwable throwable) {
        // A failed TLS handshake still means the host answered, so it counts as reachable. Other
        // failures, such as timeouts, count as not reachable.
        return (throwable != null && throwable instanceof SSLHandshakeException) ? true : false;
    }
}
