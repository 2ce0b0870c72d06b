/*
 * OkHttp interceptor that rebuilds each request with one header added, whose name is the
 * constructor string and whose value is the application's user agent, with a fallback value built
 * when that is empty.
 */
package net.jalnero.junos.pulse.android.network.interceptors;

import android.text.TextUtils;

import java.io.IOException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    private static final String TAG = "UserAgentInterceptor";

    /**
     * Header name, not value; the value comes from getUserAgent.
     */
    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        // Method and body are carried over unchanged, and header() replaces any value already set
        // under that name.
        final Request requestWithUserAgent = originalRequest.newBuilder()
                .method(originalRequest.method(), originalRequest.body())
                .header(userAgent, getUserAgent())
                .build();
        return chain.proceed(requestWithUserAgent);
    }

    private String getUserAgent() {
        JunosApplication application = JunosApplication.getApplication();
        String uaStr = application.getUserAgent();
        // The fallback is not stored, so it is rebuilt on every request: custom suffix, compat
        // string padded with spaces, the system http.agent property, then "first(Version-x)last ".
        if (TextUtils.isEmpty(uaStr)) {

            String versionStr = String.format("%s(Version-%s)%s ",
                    application.getString(R.string.user_agent_suffix_first),
                    application.getVersionName(),
                    application.getString(R.string.user_agent_suffix_last));

            String customUAStr = application.getString(R.string.user_agent_suffix);
            String compatibleUA = " " + application.getString(R.string.user_agent_jp_compat) + " ";
            String builtinUA = System.getProperty("http.agent");
            uaStr = customUAStr + compatibleUA + builtinUA + versionStr;

            Log.d(TAG, "UA=" + uaStr);
        }
        return uaStr;
    }
}
