package net.obralix.callbacks;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.obralix.modules.proto.retry.ResultCallback;

/**
 * Network calls used by the callbacks; each returns the response body together with its status
 * code as a CodedValue.
 */
public interface ApiClient {
    /**
     * Takes the token first and the URL second, the reverse of post.
     */
    CodedValue get(String token, String url, String path) throws IOException;
    CodedValue post(String url, String token, String body) throws IOException;
    CodedValue request(String url, AuthType authType, String httpMethod, String path, String body) throws IOException;
    CodedValue getWithRetry(String token, String url, String headers, boolean b) throws IOException;
    CodedValue getWithToken(String token, String url, String headers, String longPollInterval) throws IOException;
    CodedValue requestWithOptions(String url, AuthType authType, String method, boolean sendBody, boolean f) throws IOException;
    CodedValue uploadFiles(String url, AuthType authType, String method, String path, String path2, boolean f, List<Uri> uris, String uploadTarget) throws IOException;
    CodedValue uploadFileList(String endpoint, AuthType authType, String method, ArrayList<Uri> uris, String postBody, boolean compress) throws IOException;
    void runAsync(String url, Callable<Void> task,  ResultCallback cb);
}
