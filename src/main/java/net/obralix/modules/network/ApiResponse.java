/*
 * Holds an HTTP call's response body text and numeric status code.
 */
package net.obralix.modules.network;

public class ApiResponse {
    public String result;
    public int responseCode;

    public ApiResponse(String result, int responseCode) {
        this.result = result;
        this.responseCode = responseCode;
    }
}
