/*
 * Retrofit interface in which every request is a GET to a full URL passed through @Url, overriding
 * any base URL. The @QueryMap variants append each map entry as a query parameter, and the Void
 * calls discard the response body.
 */
package net.jalnero.junos.pulse.android.retry;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import okhttp3.ResponseBody;

public interface HostCheckerApi {

  @GET
  Call<String> fetchValue(@Url String url);

  @GET
  Call<String> fetchValueWithParams(@Url String url,
                                 @QueryMap Map<String, String> options);

  @GET
  @Streaming
  Call<ResponseBody> downloadStream(@Url String url);


  @GET
  @Streaming
  Call<ResponseBody> downloadStreamWithParams(@Url String url,
                                                             @QueryMap Map<String, String> options);

  @GET
  Call<Void> removeValue(@Url String url);

  @GET
  Call<Void> submitValues(@Url String url, @QueryMap Map<String, String> fields);
}
