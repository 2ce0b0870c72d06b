/*
 * Static helpers for retried HTTP calls: query parsing, URL normalizing, cookie origins and
 * network error checks. enqueueWithRetry wraps a caller's Callback in a RetryCallback and ties its
 * final outcome to the NetworkTaskScheduler background job. The job is cancelled on any final
 * response and, for some profiles, scheduled after a final network failure.
 */
package net.jalnero.junos.pulse.android.retry;

import android.text.TextUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.network.schedulers.NetworkTaskScheduler;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.AlwaysOnVpnUtil;

public class SessionHeaders {
  private static String logTag = "RetryCallHelper";

  /**
   * Returns null for an unparsable URL or an empty query. Splitting "a=1&flag&b=x=y" gives {a=1,
   * b=x}: "flag" has no value and is dropped, and only the text up to the second "=" is kept. A
   * duplicate key keeps its last value.
   */
  public static Map<String, String> parseQueryParameters(String url) {
    URI uri;

    try {
      uri = new URI(url);
    } catch(URISyntaxException ex) {
      Log.d(logTag, "getQueryParameterMap thrown exception: " + ex.getMessage());
      return null;
    }

    String query = uri.getQuery();
    if (TextUtils.isEmpty(query)) {
      return null;
    }

    Map<String, String> parameters = new HashMap<>();
    for (String param : query.split("&")) {
      String[] pair = param.split("=");
      if (pair.length > 1) {
        parameters.put(pair[0], pair[1]);
      }
    }

    return parameters;
  }

  public static <T> void enqueueWithRetry(Call<T> call, int retryCount,
      final VpnProfile profile, final Callback<T> callback) {
      call.enqueue(new RetryCallback<T>(call, retryCount, profile) {

      @Override
      public void onFinalResponse(Call<T> call,
          Response<T> response) {
        Log.d(logTag, "Stealth Mode Authentication: Final Response");
        // Any final response cancels a scheduled job, including an unsuccessful one whose retries
        // ran out.
        if (NetworkTaskScheduler.jobScheduled) {
          NetworkTaskScheduler.cancelJob();
        }
        callback.onResponse(call, response);
      }

      @Override
      public void onFinalFailure(Call<T> call, Throwable t) {
        Log.d(logTag, "Stealth Mode Authentication: Final Failure!");
        // A job is scheduled only for a final network error and only when none is already
        // scheduled; the caller's callback is notified either way.
        if (isNetworkError(t) && !NetworkTaskScheduler.jobScheduled) {
          Log.d(logTag, "Stealth Mode Authentication: Scheduling Job.");
          scheduleRetryJob(profile);
        }
        callback.onFailure(call, t);
      }
    });
  }

  /**
   * The origin of a URL ("https://host[:port]/"), under which the WebView keeps the gateway's
   * cookies. A URL that does not parse is returned as it is.
   */
  public static String getCookieDomain(String url) {
    try {
      URI uri = new URI(url);
      if (uri.getScheme() == null || uri.getHost() == null) {
        return url;
      }
      return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + "/";
    } catch (URISyntaxException ex) {
      return url;
    }
  }

  public static String normalizeUrl(String url) {
    Pattern p = Pattern.compile("([^\\?#]+).*");
    Matcher m = p.matcher(url);
    if (!m.find()) {
      return null;
    }
    String path = m.group(1);
    if (path.endsWith("/")) {
      return path;
    } else {
      return new StringBuffer(path).append("/").toString();
    }
  }

  /**
   * Only the throwable and its direct cause are checked, so a network exception wrapped two levels
   * deep is not recognised; a null throwable gives false.
   */
  public static boolean isNetworkError(Throwable t) {
    Log.d(logTag, "Stealth Mode Authentication: " + t);
    boolean isNetworkError = false;

    if (t != null) {
      isNetworkError = t instanceof UnknownHostException
        || t instanceof SocketTimeoutException
        || t instanceof ConnectException;

      if (!isNetworkError) {
        Throwable cause = t.getCause();
        if (cause != null) {
          isNetworkError = cause instanceof UnknownHostException
            || cause instanceof SocketTimeoutException
            || cause instanceof ConnectException;
        }
      }
    }
    return isNetworkError;
  }

  private static void scheduleRetryJob(VpnProfile profile) {
    if (profile == null) {
      return;
    }
    AlwaysOnVpnUtil alwaysOnVpnUtil = AlwaysOnVpnUtil.getInstance();
    // A job is started only for always-on VPN or when auto-reconnect is set for this profile's
    // name.
    if (alwaysOnVpnUtil.isAlwaysOnVpn() ||
            JunosApplication.getApplication().isAutoReconnect(profile.getName())) {
      Log.d(logTag, "Stealth Mode Authentication: Scheduling job!");
      NetworkTaskScheduler.startJob(profile.getName());
    }
  }
}
