/*
 * Adds device identity headers to each OkHttp request passing through the chain: the Android
 * device ID always, and the UDID from VpnRestrictions only when it is non-empty.
 */
package net.jalnero.junos.pulse.android.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.obralix.work.VpnRestrictions;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();
        // addHeader appends, so a request that already has this header ends up carrying both
        // values.
        builder.addHeader("X-Pulse-Client-Device-ID", PulseUtil.getAndroidDeviceId());
        String udid = VpnRestrictions.getDeviceUdid();
        if (!TextUtils.isEmpty(udid)) {
            builder.addHeader("X-client-udid", udid);
        }
        Request writerRequest = builder.build();
        return chain.proceed(writerRequest);
    }
}
