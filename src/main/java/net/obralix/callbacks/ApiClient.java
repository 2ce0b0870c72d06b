/*
 * Declares the request calls the module makes, each returning a CodedValue and allowed to throw
 * IOException. Calls take a path or method path and an HTTP method, plus, depending on the
 * variant, a JSON body, cookie, bearer token, AuthType and retry or skip flags. The upload
 * variants also carry a list of Uri values. runAsync takes a named Callable and reports its
 * outcome through a ResultCallback.
 */
package net.obralix.callbacks;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.obralix.modules.proto.retry.ResultCallback;

public interface ApiClient {
    CodedValue get(String path, String method, String cookie) throws IOException;
    CodedValue post(String path, String method, String json) throws IOException;
    CodedValue request(String path, AuthType authType, String method, String json, String bearerToken) throws IOException;
    CodedValue getWithRetry(String path, String method, String json, boolean timeSkewRetried) throws IOException;
    CodedValue getWithToken(String path, String method, String json, String cookie) throws IOException;
    CodedValue requestWithOptions(String methodPath, AuthType authType, String httpMethod, boolean timeSkewRetried, boolean skipAuth) throws IOException;
    CodedValue uploadFiles(String methodPath, AuthType authType, String httpMethod, String json, String bearerToken, boolean timeSkewRetried, List<Uri> fileList, String cookie) throws IOException;
    CodedValue uploadFileList(String path, AuthType authType, String method, ArrayList<Uri> fileList, String cookie, boolean timeSkewRetried) throws IOException;
    void runAsync(String taskName, Callable<Void> action,  ResultCallback callback);
}
