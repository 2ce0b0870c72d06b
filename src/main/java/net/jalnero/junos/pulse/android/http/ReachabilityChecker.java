/*
 * Checks whether each URL in a list answers over the network and reports the result to a listener.
 * The constructor builds one shared OkHttpClient with a cookie jar that accepts all cookies, an
 * SSL context using the system trust manager, and a 30-second connect timeout. checkReachability
 * sends one asynchronous Retrofit call per valid URL and sorts the outcome into reachable, not
 * reachable or an error code. cancel stops every call pending on that client.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.network.NetworkService;
import net.jalnero.junos.pulse.android.network.RetryCallHelper;
import net.jalnero.junos.pulse.android.interceptor.UserAgentInterceptor;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.StringUtil;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class ReachabilityChecker {
	/**
	 * Passed to onError when a call fails and the device reports no connection.
	 */
	public static int errorNoNetwork = -1;
	/**
	 * Passed to onError when the constructor could not build the client.
	 */
	public static int errorClientInit = -2;
	private final String logTag = ReachabilityChecker.class.getName();
	private OkHttpClient client;
	private ReachabilityListener listener;

	public interface ReachabilityListener{
		void onUrlConnectionReachable(String url);
		void onUrlConnectionNotReachable(String url);
		void onError(int errorCode,String url);
	}
	public ReachabilityChecker(ReachabilityListener listener){
		this.listener = listener;
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		// The same system trust manager is installed in the SSL context and handed to OkHttp,
		// which is given it cast to X509TrustManager.
		TrustManager trustManagers[] = new TrustManager[] { SSLUtilities.getSystemX509TrustManager() };
		try {
			SSLContext sc = SSLContext.getInstance(JunosApplication.getApplication().getProtocolForSslContext());
			sc.init(null, trustManagers, new SecureRandom());
			client = new OkHttpClient.Builder()
					.cookieJar(new JavaNetCookieJar(cookieManager))
					.sslSocketFactory(sc.getSocketFactory(), (X509TrustManager) trustManagers[0])
					.connectTimeout(30, TimeUnit.SECONDS)
					.addInterceptor(new UserAgentInterceptor("User-Agent"))
					.build();
		} catch (NoSuchAlgorithmException | KeyManagementException noSuchAlgorithm) {
			// A null client makes checkReachability report errorClientInit and makes cancel do
			// nothing.
			Log.d(logTag, "Not able to determine the reachability: " + noSuchAlgorithm);
			client = null;
		}
	}

	public void checkReachability(List<String> urls) {
		if (client != null) {
			// Iterates over a copy, so changes the caller makes to its list during the loop do not
			// affect it.
			List<String> urlsToCheck = new ArrayList<>(urls);
			for (String url : urlsToCheck) {
				// First check if it's a valid URL.
				if (!StringUtil.isValidUrl(url)) {
					// Invalid URLs are reported at once, before any enqueued result arrives, so
					// callbacks may not follow list order.
					listener.onUrlConnectionNotReachable(url);
				} else {
					String BASE_URL = StringUtil.fixURL(url.trim());
					Retrofit.Builder builder = new Retrofit.Builder();
					// The Retrofit base URL is derived from the trimmed, fixed URL, while the full
					// URL is still passed as the request target below.
					builder.baseUrl(RetryCallHelper.getBaseUrl(BASE_URL));
					builder.client(client);
					Retrofit retrofit = builder.build();
					NetworkService hostCheckerApi =
							retrofit.create(NetworkService.class);
					// A map built from the original URL; when it is non-null, the overload that
					// takes it is used.
					Map<String, String> cookies = RetryCallHelper.getQueryParameterMap(url);
					Call<Void> call;
					if(cookies != null){
						call = hostCheckerApi.getURLConnection(BASE_URL, cookies);
					}else{
						call = hostCheckerApi.getURLConnection(BASE_URL);
					}
					
					call.enqueue(new Callback<Void>() {

						@Override
						public void onResponse(Call<Void> call, Response<Void> response) {
							Log.d(logTag, "onResponse url obtained: " + url + "status code: " + response);
							if (isReachableResponse(response)) {
								listener.onUrlConnectionReachable(url);
							} else {
								listener.onUrlConnectionNotReachable(url);
							}
						}

						@Override
						public void onFailure(Call<Void> call, Throwable t) {
							Log.d(logTag, "onResponse url Throwable: " + url);
							// With no connection the failure is reported as errorNoNetwork instead
							// of as unreachable.
							if (SMUtility.isConnectionAvailable()) {
								// A failed TLS handshake still means a server answered at that
								// address, so it counts as reachable.
								if (isSslHandshakeFailure(t)) {
									listener.onUrlConnectionReachable(url);
								} else {
									listener.onUrlConnectionNotReachable(url);
								}
							}else{
								listener.onError(errorNoNetwork, url);
							}
						}
					});
				}
			}
		} else {
			// Only one error is reported, for the first URL; an empty list throws
			// IndexOutOfBoundsException here.
			listener.onError(errorClientInit, urls.get(0));
		}
	}

	public void cancel() {
		if (client != null) {
			// Cancels every queued and running call on this client, including calls from earlier
			// checkReachability calls.
			client.dispatcher().cancelAll();
		}
	}
	
	private boolean isReachableResponse(Response<?> response) {
		int statusCode = response.code();
		Log.d(logTag, "Connection status check Response code is: " + String.valueOf(statusCode));
		// Any answer from 200 to 499 counts as reachable, e.g. 302, 401 or 404; 503 does not.
		if (statusCode >= 200 && statusCode < 500) {
			return true;
		}
		return false;
	}

	private boolean isSslHandshakeFailure(Throwable throwable) {
		if (throwable != null) {
			// Matches SSLHandshakeException and its subclasses only; a handshake exception wrapped
			// in another exception is not matched.
			if (throwable instanceof SSLHandshakeException) {
				return true;
			}
		}
		return false;
	}
}
