/*
 * Contract for the module that sends HTTP and HTTPS requests and returns each response as an
 * ApiResponse. Calls differ by how they authenticate: an AuthMode plus auth id, a cookie or token,
 * a ready Authorization header value, none at all, or HTTPS with an option to store the
 * certificate. The persistentSend overloads return nothing and take a RetryComplete callback. One
 * of them runs caller-supplied Callable work. The other two send a named message body, the last
 * one under a given RetryEntry.RetryPolicy.
 */
package net.obralix.modules.network;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.obralix.modules.proto.impl.RetryComplete;
import net.obralix.modules.proto.impl.RetryEntry;

public interface INetworkManager {
    /**
     * Standard HTTP method names as plain strings.
     */
    public static final String METHOD_GET  = "GET";
    public static final String METHOD_POST = "POST";
public static final String METHOD_PUT = "PUT";

    /**
     * Ends in a space so a token can be appended directly, e.g. "Bearer " + token.
     */
    String BEARER_AUTHORIZATION = "Bearer ";

    /**
     * Standard HTTP status codes, named for comparison with integer response codes such as
     * ApiResponse.responseCode.
     */
    int HTTP_STATUS_CODE_OK = 200;
    int HTTP_STATUS_CODE_ACCEPTED = 202;
    int HTTP_STATUS_CODE_BAD_REQUEST = 400;
    int HTTP_STATUS_CODE_FORBIDDEN = 403;
    int HTTP_STATUS_CODE_CONFLICT = 409;
    int HTTP_STATUS_CODE_UNAUTHORIZED = 401;

    /**
     * Log upload variant: the AuthMode parameters plus a renew flag, attachment URIs and a base
     * API URL.
     */
    ApiResponse sendHttpsLogUploadUrlRequest(String operation, AuthMode authType, String url,
                                        String authId, String body, boolean renew, List<Uri> attachments,String baseApiURL) throws IOException;

    /*send log upload status http request*/
    ApiResponse sendHttpsLogUploadStatus(String uri, AuthMode authType, String authId, boolean status, boolean artifactListEmpty) throws IOException;

    /**
     * Cookie-based overloads; the second also takes a token string.
     */
    ApiResponse sendCookieHttpRequest(String operation, String url, String body) throws IOException;

    ApiResponse sendCookieHttpRequest(String operation, String url, String token, String body) throws IOException;

    /**
     * The authorization argument is a complete header value, for example one built from
     * BEARER_AUTHORIZATION.
     */
    ApiResponse sendHttpRequestWithAuthHeader(String operation, String url, String authorization, String body) throws IOException;

    /**
     * Send HTTP request using the given auth mode.
     */
    ApiResponse sendHttpRequest(String operation, AuthMode authType, String url, String authId, String body) throws IOException;

    /**
     * Full form of sendHttpRequest with renew, attachment and base URL arguments; the shorter
     * AuthMode overload above omits them.
     */
    ApiResponse sendHttpRequest(String operation, AuthMode authType, String url, String authId, String body,
                                boolean renew, List<Uri> attachments, String baseApiURL) throws IOException;

    ApiResponse sendNoAuthHttpRequest(String operation, String url, String body)
            throws IOException;

    /**
     * The storeCertificate flag selects whether the server certificate is kept.
     */
    ApiResponse sendHttpsRequest(String operation, String url, String body, boolean storeCertificate)
            throws IOException;

    ApiResponse sendHttpRequest(String operation, String url, String body) throws IOException;

    /**
     * Retried send whose work is the supplied Callable; completion is reported through
     * retryComplete, not a return value.
     */
    void persistentSend(final String requestName, final Callable<Void> sendProcessor,
                        final RetryComplete retryComplete);

    void persistentSend(String entryId, final String messageName,
                        final String body, final RetryComplete retryComplete);

    /**
     * Same as the overload above but with an explicit RetryEntry.RetryPolicy.
     */
    void persistentSend(String entryId, final String messageName,
                        final String body, final RetryComplete retryComplete,
                        final RetryEntry.RetryPolicy retryPolicy);

    /*send https file upload request*/
    ApiResponse sendHttpsFileUpLoadRequest(String url, AuthMode authType, String authId, ArrayList<Uri> attachments, String logTrigger, boolean deleteSentFiles) throws IOException;
}
