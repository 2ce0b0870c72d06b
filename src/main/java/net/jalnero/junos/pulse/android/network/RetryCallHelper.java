/*
 * Runs Retrofit calls through a RetryCallback and acts only on the final outcome. A final response
 * cancels any pending network job before it reaches the caller. A final failure caused by an
 * unknown host, a timeout or a connect failure schedules a job through NetworkTaskHelper when the
 * profile allows it. NetworkTaskHelper.isJobScheduled is the shared flag that keeps a job from
 * being scheduled twice. Two helpers split a URL into the part before its query and its query
 * parameters.
 */
package net.jalnero.junos.pulse.android.network;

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

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.retry.RetryCallback;
import net.jalnero.junos.pulse.android.network.schedulers.NetworkTaskHelper;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.AlwaysOnVpnUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetryCallHelper {

    private static String TAG = "RetryCallHelper";
    private static final String FORWARD_SLASH = "/";
    /**
     * The caller's callback is invoked only from the two final hooks below, so it sees just the
     * outcome RetryCallback reports as final.
     */
    public static <T> void enqueue(Call<T> call, int pollingTime, VpnProfile vpnProfile, Callback<T> callback) {
        call.enqueue(new RetryCallback<T>(call, pollingTime, vpnProfile) {
            @Override
            public void onFinalResponse(Call<T> call, Response<T> response) {
                Log.d(TAG,"Stealth Mode Authentication: Final Response");
                if(NetworkTaskHelper.isJobScheduled) {
                    NetworkTaskHelper.cancelJob();
                }
                callback.onResponse(call, response);
            }

            @Override
            public void onFinalFailure(Call<T> call, Throwable t) {
                Log.d(TAG,"Stealth Mode Authentication: Final Failure!");
                // Only network-type failures lead to a job; any other failure is simply passed on,
                // and the caller gets onFailure in both cases.
                if(isNetworkIssue(t)) {
                    if(!NetworkTaskHelper.isJobScheduled) {
                        Log.d(TAG,"Stealth Mode Authentication: Scheduling Job.");
                        scheduleAuthenticationJob(vpnProfile);
                    }
                }
                callback.onFailure(call, t);
            }
        });
    }

    public static String getBaseUrl(String url) {
        Pattern uriPattern = Pattern.compile("([^\\?#]+).*");
        Matcher m = uriPattern.matcher(url);
        if (!m.find()) {
            return null;
        }
        String baseUrl =  m.group(1);
        if (!baseUrl.endsWith(FORWARD_SLASH)) {
            baseUrl = new StringBuffer(baseUrl).append(FORWARD_SLASH).toString();
        }
        return baseUrl;
    }

    /**
     * Returns null when the URL does not parse or has no query. Pairs without a value are dropped,
     * anything after a second = is lost, and a repeated key keeps its last value:
     * "?a=1&b&c=&a=2&d=3=4" gives {a=2, d=3}.
     */
    public static Map<String, String> getQueryParameterMap(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Log.d(TAG, "getQueryParameterMap thrown exception: " + e.getMessage());
            return null;
        }
        String query = uri.getQuery();
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        Map<String, String> queryParamsMap = new HashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] keyValueArr = pair.split("=");
            if (keyValueArr.length > 1) {
                String key = keyValueArr[0];
                String value = keyValueArr[1];
                queryParamsMap.put(key, value);
            }
        }
        return queryParamsMap;
    }

    private static void scheduleAuthenticationJob(VpnProfile vpnProfile){
        if(vpnProfile != null){
            if(AlwaysOnVpnUtil.getInstance().isAlwaysOnVpn() ||
                    JunosApplication.getApplication().isAutoReconnect(vpnProfile.getName())) {
                Log.d(TAG, "Stealth Mode Authentication: Scheduling job!");
                NetworkTaskHelper.scheduleNetworkTaskService(vpnProfile.getName());
            }
        }
    }

    /**
     * Checks the throwable and its direct cause only: an IOException wrapping a ConnectException
     * counts, but one nested a level deeper does not. Null gives false.
     */
    public static boolean isNetworkIssue(Throwable t){
        Log.d(TAG, "Stealth Mode Authentication: " + t);
        boolean isNetworkIssue = false;
        if(t == null){
            return isNetworkIssue;
        }
        isNetworkIssue = (t instanceof UnknownHostException) ||
                (t instanceof SocketTimeoutException) ||
                (t instanceof ConnectException);
        if(!isNetworkIssue){
            Throwable cause = t.getCause();
            if(cause != null){
                isNetworkIssue = (cause instanceof UnknownHostException) ||
                        (cause instanceof SocketTimeoutException) ||
                        (cause instanceof ConnectException);
            }
        }
        return isNetworkIssue;
    }

}
