/*
 * Works out which provisioning mode a server or email address points to and reports the answer to
 * the registered client as a ProvisioningModeResponseMsg. checkMode first resolves a starting URL,
 * either given directly or looked up from the email's domain through a discovery service. It then
 * probes that URL without following redirects. A redirect to a PCS sign-in page with the right
 * cookie means VPN mode. Otherwise it asks the server's api/meta endpoint for an API URL, and
 * success there means PWS mode. Each branch ends with a single onModeResponse call, and failures
 * go through sendErrorResponse with UNKNOWN mode and an error code.
 */
package net.obralix.modules.proto;

import android.net.Uri;

import android.text.TextUtils;

import com.dorbeno.api.JsonWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.obralix.infra.BaseModule;
import net.obralix.modules.network.SendHttpException;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Prefs;
import net.obralix.pws.ui.DpcApplication;

public class CheckProvisioningMode extends BaseModule<ICheckProvisioningMode.ProvisioningModeListener>
        implements ICheckProvisioningMode {

    /**
     * Obtained from the module registry in the constructor; here it is used only to reach prefs,
     * where the XSRF token from the first probe is stored.
     */
    private IAndroidWrapper mAndroidWrapper;

    private static final String DOMAIN_DISCOVERY_HOSTNAME = "https://lookup.service.example";

    private static final String DOMAIN_DISCOVERY_ENDPOINT = "/domains/search";

    private static final String DOMAIN_DISCOVERY_PARAMETER = "domain";

    /**
     * Milliseconds, so 30 seconds; the first probe and the discovery request use it for both
     * connect and read, while the api/meta request sets only the read timeout.
     */
    private static final int SESSION_CONNECT_TIMEOUT = 30000;

    /**
     * When the discovery response's activeState equals this value, the first pcsServices entry
     * supplies the registration URL; any other value selects the first pwsServices entry.
     */
    static final int DISCOVERY_ACTIVE_STATE_PCS = 2;

    // GET /api/meta - response contains json message which gives API info for Workspace
    private static final String META_ENDPOINT = "api/meta";

    public CheckProvisioningMode() {
        mAndroidWrapper = net.obralix.infra.ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
    }

    /**
     * Reads the stored mode name and falls back to UNKNOWN when the key is absent; Enum.valueOf
     * throws IllegalArgumentException if the stored text is not an exact constant name.
     */
    public static ApplicationMode getApplicationMode(Prefs prefs) {
        String mode = prefs.getString("applicationMode", ApplicationMode.UNKNOWN.toString());
        return ApplicationMode.valueOf(mode);
    }

    /**
     * Sequentially checks for endpoint-vpn existence (300 status) and PWS (/api/meta)
     */
    @Override
    public void checkMode(final CheckProvisioningModeMsg msg) {
        // At least one of URL or email must be set; when both are, a non-empty email wins and the
        // given URL is ignored.
        if (msg.getUrl() == null && msg.getEmail() == null) {
            Log.e("Message arrived empty");
            return;
        }

        HttpURLConnection urlConnection = null;

        URL url = null;
        // Email path: discovery returns the registration URL, and StringUtil.fixURL adjusts it
        // before it is parsed into a URL.
        if (!TextUtils.isEmpty(msg.getEmail())) {
            try {
                String discoverUrl = getRegistrationUrlFromEmail(msg.getEmail());
                Log.d("From the discovery service, retrieved: " + discoverUrl);
                url = new URL(StringUtil.fixURL(discoverUrl));
            } catch (SendHttpException e) {
                Log.e("SendHttpException obtaining URL from email " + PulseUtil.removeCRLF(msg.getEmail()) + " " + e.getMessage());
                // A 404 from discovery becomes NOT_FOUND_ERROR; every other SendHttpException
                // status, including a 2xx response whose body lacked a usable URL, becomes
                // SERVER_ERROR.
                if (e.getStatus() == 404) {
                    sendErrorResponse(null,ProvisioningError.NOT_FOUND_ERROR, msg.getRequestNumber());
                } else {
                    sendErrorResponse(null,ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
                }
                return;
            } catch (RuntimeException | IOException e) {
                Log.e("Exception obtaining URL from email " + PulseUtil.removeCRLF(msg.getEmail()) + " " + e.getMessage());
                sendErrorResponse(null,ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
                return;
            }
        } else {
            url = msg.getUrl();
        }

        // Reached as null only when the email is non-null but empty and the message URL is null,
        // since the email path either sets url or returns.
        if (url == null) {
            sendErrorResponse(null,ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
            return;
        }
        Log.d("Trying to connect to " + url);
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed so that the 30x status and its Location header stay
            // visible for the PCS check below.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(SESSION_CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(SESSION_CONNECT_TIMEOUT);

            int status = urlConnection.getResponseCode();
            String location = urlConnection.getHeaderField("Location");
            String cookies = urlConnection.getHeaderField("Set-Cookie");
            // Keeps the text after the first '=' up to the first ';', e.g. "XSRF-TOKEN=abc123;
            // Path=/" stores "abc123".
            if (cookies != null && cookies.contains("XSRF-TOKEN")) {
                String xsrfToken = cookies.substring(cookies.indexOf("=")+1).split(";")[0];
                mAndroidWrapper.getPrefs().putString("XSRF-TOKEN", xsrfToken);
            }
            // Status and headers have already been read, so this connection is closed before any
            // second request is made.
            urlConnection.disconnect();

            // Only these four statuses lead on to the VPN and PWS checks; any other status,
            // including 200, ends with SERVER_ERROR for this URL.
            if (status == 302 || status == 301 || status == 303 || status == 404) {
                if (location != null && cookies != null) {
                    Log.d ("Redirect URL : " + location);
                    // Cookie values carry session tokens, so only their presence is logged
                    Log.d ("Cookies received");
                    // A Location of the form ".../dana-na/auth/url_<x>/welcome.cgi" counts as a
                    // PCS sign-in page; the pattern also admits a relative path with no scheme and
                    // host.
                    boolean pcsLocation = location.matches("^(https?://(.*))*/dana-na/auth/url_(.*)/welcome.cgi*");

                    // A welcome.cgi redirect without the url_ segment is reported as URL_ERROR,
                    // carrying the redirect location rather than the probed URL.
                    if (!pcsLocation && location.matches("^https?://(.*)/dana-na/auth/*/welcome.cgi*")) {
                        sendErrorResponse(location, ProvisioningError.URL_ERROR, msg.getRequestNumber());
                        return;
                    }

                    // VPN mode also needs a DSSignInURL cookie; the response carries the probed
                    // URL and an empty API URL, and the global app mode is set first.
                    if (pcsLocation && cookies.contains("DSSignInURL")) {
                        Log.d("PCS provisioning url found " + url.toString());
                        DpcApplication.setAppMode(ApplicationMode.VPN);
                        ProvisioningModeResponseMsg response = new ProvisioningModeResponseMsg(ApplicationMode.VPN,
                                                url.toString(), "", null,
                                                msg.getRequestNumber(), null, null);
                        getClient().onModeResponse(response);
                        return;
                    }
                }

                // Reached when there is no Location or cookie header, or when a PCS location
                // arrived without DSSignInURL; the server is then tried as PWS.
                String apiUrl = null;
                Log.d("Checking URL for PWS provisioning mode");
                ApplicationMode  appMode = ApplicationMode.UNKNOWN;
                try {
                    URL pwsUrl = new URL(url, META_ENDPOINT);
                    Log.d("PWS URL: " + pwsUrl.toString());
                    urlConnection = (HttpURLConnection) pwsUrl.openConnection();
                    urlConnection.setReadTimeout(SESSION_CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    int responseCode = urlConnection.getResponseCode();
                    Log.d("checkMode: {} {} - {} {}", urlConnection.getRequestMethod() + urlConnection.getURL().toString() + responseCode +
                            urlConnection.getResponseMessage());

                    InputStream in = urlConnection.getInputStream();

                    // Only a 2xx response with a body switches the mode to PWS; api_url from the
                    // JSON becomes the API URL.
                    if (responseCode >= 200 && responseCode < 300 && in != null) {
                        String inputStr = ProtoImpl.readStream(in);
                        MetaRespMsg metaMsg = JsonWrapper.fromJson(inputStr, MetaRespMsg.class);
                        apiUrl = metaMsg.api_url;
                        Log.d("PWS provisioning url found: " + apiUrl);
                        appMode = ApplicationMode.PWS;
                        DpcApplication.setAppMode(appMode);
                        Log.d("PWS provisioning url found: " + metaMsg.api_url);
                    }
                } catch (IOException e) {
                    // An I/O failure on the meta request ends with SERVER_ERROR for the probed URL
                    // and no further response.
                    sendErrorResponse(url.toString(), ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
                    Log.e("IOException connection to URL " + url.toString() + " " + e);
                    return;
                } catch (RuntimeException e) {
                    // A runtime failure, e.g. unparsable JSON, is only logged; the code goes on
                    // and sends a response with whatever mode and apiUrl were set before it.
                    Log.e("RuntimeException connecting to URL " + url.toString() + " " + e);
                } finally {
                    // Closes the api/meta connection, which now occupies urlConnection.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

                if (!TextUtils.isEmpty(apiUrl) && apiUrl.endsWith("/")) {
                    apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
                }

                // Sent with no error code even when the meta check did not succeed, in which case
                // mode stays UNKNOWN and apiUrl is null.
                ProvisioningModeResponseMsg response = new ProvisioningModeResponseMsg(
                                                appMode,
                                                url.toString(), apiUrl, null,
                                                msg.getRequestNumber(), null, null);
                getClient().onModeResponse(response);
            }
            else {
                sendErrorResponse(url.toString(), ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
            }

        } catch (IOException e) {
            // url is non-null here because the null case returned before the try.
            Log.e("IOException connection to URL " + url.toString() + " " + e.getMessage());
            sendErrorResponse(url.toString(), ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
        } finally {
            // May close the api/meta connection a second time; calling disconnect on a closed
            // HttpURLConnection has no further effect.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Every failure path reports UNKNOWN mode, an empty API URL and the given error code, echoing
     * the request number so the client can match replies to requests.
     */
    private void sendErrorResponse(String urlString, ProvisioningError errorCode , int requestNumber) {
        ProvisioningModeResponseMsg response = new ProvisioningModeResponseMsg(
                ApplicationMode.UNKNOWN,
                urlString, "", errorCode,
                requestNumber, null, null);
        getClient().onModeResponse(response);
    }

    /**
     * Retrieves ip/domain url from Discovery service based on provided email
     * @param email user email
     * @return URL of the ip/domain
     * @throws IOException
     */
    private String getRegistrationUrlFromEmail(String email) throws IOException {
        // Thrown as a runtime exception, which checkMode maps to SERVER_ERROR.
        if (TextUtils.isEmpty(email)) {
            throw new IllegalArgumentException("email cannot be null or empty");
        }

        int index = email.indexOf('@');
        String domain = email.substring(index + 1);
        Uri uri = Uri.parse(DOMAIN_DISCOVERY_HOSTNAME + "/api/v1" +DOMAIN_DISCOVERY_ENDPOINT);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(DOMAIN_DISCOVERY_PARAMETER, domain);

        Log.d("url for domain discovery: " + PulseUtil.removeCRLF(builder.build().toString()));
        return makeHttpRequestToGetRegistrationUrl(builder.build().toString());
    }

    /**
     * Any SendHttpException raised here keeps the real HTTP status, which is what lets checkMode
     * tell 404 apart from other failures.
     */
    String makeHttpRequestToGetRegistrationUrl(String urlString) throws IOException {
        HttpURLConnection urlConnection = null;

        urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        urlConnection.setReadTimeout(SESSION_CONNECT_TIMEOUT);
        urlConnection.setConnectTimeout(SESSION_CONNECT_TIMEOUT);
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        String responseMessage = urlConnection.getResponseMessage();

        Log.d("discoverUrl: {} {} - {} {}", urlConnection.getRequestMethod() +
                            urlConnection.getURL().toString() + responseCode +
                            PulseUtil.removeCRLF(responseMessage));

        // The body is read only for 2xx statuses; a response missing androidConfiguration, the
        // selected service list or its registrationUrl is turned into a SendHttpException carrying
        // that 2xx status.
        if (responseCode >= 200 && responseCode < 300 && urlConnection.getInputStream() != null) {
            String inputStr = ProtoImpl.readStream(urlConnection.getInputStream());
            // A response without androidConfiguration is reported as SendHttpException
            try {
                DomainDiscoveryRespMsg
                        fetchUrlResponse = JsonWrapper.fromJson(inputStr, DomainDiscoveryRespMsg.class);
                if (fetchUrlResponse == null  ||
                    fetchUrlResponse.androidConfiguration == null) {
                    throw new SendHttpException(urlConnection.getURL(), responseCode,
                            responseMessage, ProtoImpl.readStream(urlConnection.getErrorStream()));
                } else {
                    String registrationUrl;
                    // Only the first entry of the selected list is used; an empty list makes
                    // get(0) throw IndexOutOfBoundsException, which is caught below.
                    if (fetchUrlResponse.androidConfiguration.activeState == DISCOVERY_ACTIVE_STATE_PCS) {
                        if (fetchUrlResponse.androidConfiguration.pcsServices != null) {
                            registrationUrl = fetchUrlResponse.androidConfiguration.
                                    pcsServices.get(0).registrationUrl;
                        } else {
                            throw new SendHttpException(urlConnection.getURL(), responseCode,
                                    responseMessage, ProtoImpl.readStream(urlConnection.getErrorStream()));
                        }
                    } else {
                        if (fetchUrlResponse.androidConfiguration.pwsServices != null) {
                            registrationUrl = fetchUrlResponse.androidConfiguration.
                                    pwsServices.get(0).registrationUrl;
                        } else {
                            throw new SendHttpException(urlConnection.getURL(), responseCode,
                                    responseMessage, ProtoImpl.readStream(urlConnection.getErrorStream()));
                        }
                    }
                    if (registrationUrl != null) {
                        return registrationUrl;
                    } else {
                        throw new SendHttpException(urlConnection.getURL(), responseCode,
                                responseMessage, ProtoImpl.readStream(urlConnection.getErrorStream()));
                    }
                }
            } catch (RuntimeException e) {
                // Runtime errors are logged and rethrown unchanged, so checkMode still answers
                // with SERVER_ERROR.
                Log.e("RuntimeException extracting URL from the discovery server " + e);
                throw e;
            }
        } else {
            // A non-2xx discovery status is passed on with the error stream body, so a 404 here
            // becomes NOT_FOUND_ERROR upstream.
            throw new SendHttpException(urlConnection.getURL(), responseCode, responseMessage,
                    ProtoImpl.readStream(urlConnection.getErrorStream()));
        }
    }
}
