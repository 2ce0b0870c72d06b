/*
 * IOException that records a status code and a display message chosen from the response body. The
 * constructor writes the shortened URL, code, reason and body into the exception text. It then
 * tries to read the body as a GeneralErrorMsg to find a more specific message.
 */
package net.obralix.callbacks;

import java.io.IOException;
import java.net.URL;

import com.dorbeno.api.JsonWrapper;

import net.obralix.modules.proto.GeneralErrorMsg;

public class HttpStatusException extends IOException {
    private String errorMessage;
    private final int statusCode;

    public HttpStatusException(URL url, int code, String reason, String body) {
        super(simplifyUrl(url.toString()) + " " + code + " " + reason + ": " + body);
        statusCode = code;
        try {
            //try to parse error message scheme
            GeneralErrorMsg error = JsonWrapper.fromJson(body, GeneralErrorMsg.class);
            // Parsed body with a message: that message; parsed but missing error or message: the
            // full exception text.
            errorMessage = (error == null || error.error == null || error.error.message == null) ? super.getMessage() : error.error.message;
        } catch (Exception e) {
            // A body that cannot be parsed leaves getErrorMessage() returning null.
            errorMessage = null;
        }
    }

    /**
     * Collapses the part from the first slash through a hyphen-suffixed path segment down to the
     * captured word-and-slash run before the hyphen. A URL with no such segment passes through
     * unchanged.
     */
    private static String simplifyUrl(String url) {
        return url.replaceAll("/.*(\\w+/\\w+/\\w+)-(?:[-\\w]+)/", "$1/");
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
