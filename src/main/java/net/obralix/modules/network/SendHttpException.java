/*
 * IOException for a failed HTTP response. It carries the URL, the status code, the reason text and
 * the raw body, and tries to parse the body as JSON to get a readable error message.
 */
package net.obralix.modules.network;

import com.dorbeno.api.JsonWrapper;

import java.io.IOException;
import java.net.URL;

import net.obralix.modules.proto.GeneralErrorMsg;

public class SendHttpException extends IOException {


  public SendHttpException(URL url, int responseCode, String msg, String body) {
    super(shorten(url.toString()) + " " +
        responseCode + " " + msg + ": " +body);
    this.url = url;
    status = responseCode;
    reason = msg;
    content = body;
    try {
      GeneralErrorMsg errorMsg = JsonWrapper.fromJson(body, GeneralErrorMsg.class);
      // Falls back to the full exception message when fromJson returns null or the parsed body has
      // no error.message.
      error = (errorMsg != null && errorMsg.error != null && errorMsg.error.message != null) ?
          errorMsg.error.message : super.getMessage();
    } catch (Exception e) {
      error = null;
    }
  }

  private static String shorten(String urlStr) {
    // noinspection RegExpRedundantEscape
    return urlStr.replaceAll("/.*(\\w+/\\w+/\\w+)-(?:[-\\w]+)/", "$1/");
  }

  private final int status;
  URL url;
  String reason;
  String content;
  private String error;

  public URL getUrl() {
    return url;
  }

  public int getStatus() {
    return status;
  }

  public String getReason() {
    return reason;
  }

  public String getContent() {
    return content;
  }

  /**
   * error message from the response's error.message field, the exception message if that is missing,
   * or null if the content could not be parsed
   */
  public String getErrorMessage() {
    return error;
  }
}
