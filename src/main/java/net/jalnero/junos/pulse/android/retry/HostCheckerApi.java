package net.jalnero.junos.pulse.android.retry;

import java.util.Map;

import k.a0.d_2;
import k.a0.q;
import k.a0.s;
import k.a0.t;

import okhttp3.ResponseBody;

/**
 * Retrofit-style HTTP endpoints whose full URL is given per call; the Map variants add entries as
 * query parameters.
 */
public interface HostCheckerApi {

  @d_2
  k.d_2<String> fetchValue(@t String url);

  @d_2
  k.d_2<String> fetchValueWithParams(@t String url,
                                 @q Map<String, String> options);

  /**
   * Streamed download, so large response bodies are read incrementally rather than buffered whole
   * in memory.
   */
  @d_2
  @s
  k.d_2<ResponseBody> downloadStream(@t String url);


  @d_2
  @s
  k.d_2<ResponseBody> downloadStreamWithParams(@t String url,
                                                             @q Map<String, String> options);

  @d_2
  k.d_2<Void> removeValue(@t String url);

  @d_2
  k.d_2<Void> submitValues(@t String url, @q Map<String, String> fields);
}
