/*
 * Sets one configurable header, normally the user agent, on each OkHttp request. The value comes
 * from getChromeOsUserAgentHeader when PulseUtil.checkIfChromeOS() is true. Otherwise it is the
 * application's stored user agent, or, if that is empty, a string built from resource strings, the
 * http.agent property and the version name. Both built forms end with " HC_hmac_version=2".
 */
package net.jalnero.junos.pulse.android.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.obralix.R;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    /**
     * Name of the header to set; header() replaces any values already under that name.
     */
    private final String headerName;

    public UserAgentInterceptor(String headerName) {
        this.headerName = headerName;
    }

    private String getDefaultUserAgent() {
        String userAgent = JunosApplication.getApplication().getUserAgent();
        // Without a stored user agent, build one from the app's resource strings,
        // the system http agent and the version name.
        JunosApplication app = JunosApplication.getApplication();
        // The built value is never stored, so it is rebuilt on every request while the stored user
        // agent stays empty.
        if (TextUtils.isEmpty(userAgent)) {
            String sdt_suffix_first = app.getString(R.string.user_agent_suffix_first);
            String sdt_suffix_last = app.getString(R.string.user_agent_suffix_last);
            // With version name 1.2 this is first + "(Version-1.2)" + last, followed by a space.
            String pulseUA = String.format("%s(Version-%s)%s ",
                    sdt_suffix_first, app.getVersionName(), sdt_suffix_last);
            String user_agent_compat = " " + app.getString(R.string.user_agent_jp_compat) + " ";
            // Order: suffix, the space-padded compat string, http.agent, then the formatted part
            // and the HMAC marker; a null http.agent is joined as the text null.
            userAgent = app.getString(R.string.user_agent_suffix) + user_agent_compat +
                    System.getProperty("http.agent") + pulseUA + " HC_hmac_version=2";
            Log.d("UserAgentInterceptor", "UA=" + userAgent);
        }
        return userAgent;
    }

    private String getChromeOsUserAgentHeader() {
        JunosApplication app = JunosApplication.getApplication();
        String sdt_suffix_first = app.getString(R.string.user_agent_suffix_first_chromeOS);
        String sdt_suffix_last = app.getString(R.string.user_agent_suffix_last_chromeOS);
        String pulseUA = String.format("%s(Version-%s)%s ",
                sdt_suffix_first, app.getVersionName(), sdt_suffix_last);
        String userAgent = PulseUtil.getChromeOsUserAgent() + pulseUA + " HC_hmac_version=2";
        Log.d("UserAgentInterceptor", "UA=" + userAgent);
        return userAgent;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        // head() switches the rebuilt request to the HEAD method before the header is set.
        Request writerRequest = original.newBuilder().head()
                .header(headerName, PulseUtil.checkIfChromeOS() ? getChromeOsUserAgentHeader()
                        : getDefaultUserAgent()).build();
        return chain.proceed(writerRequest);
    }
}
