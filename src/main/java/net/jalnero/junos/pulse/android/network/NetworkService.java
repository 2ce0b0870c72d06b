/*
 * Retrofit GET calls to an absolute URL given per call, optionally with query parameters; the
 * download calls stream the body rather than buffer it, and getURLConnection discards the body,
 * leaving only status and headers.
 */
package net.jalnero.junos.pulse.android.network;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface NetworkService {

    @GET
    @Streaming
    Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);

    @GET
    @Streaming
    Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl, @QueryMap Map<String, String> params);

    @GET
    Call<Void> getURLConnection(@Url String fileUrl, @QueryMap Map<String, String> params);

    @GET
    Call<Void> getURLConnection(@Url String fileUrl);
}
