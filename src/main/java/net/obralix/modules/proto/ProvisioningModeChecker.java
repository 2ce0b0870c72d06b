/*
 * Decides how a provisioning address is handled and reports each outcome to the listener through
 * onModeResponse. checkMode either turns an email into a URL through a domain-discovery service
 * (lookupUrlForEmail, then fetchRegistrationUrl) or takes the URL from the message. It then
 * requests that URL without following redirects. A url_ welcome.cgi redirect together with a
 * DSSignInURL cookie selects VPN mode; otherwise the host's /api/meta endpoint is queried, and a
 * 2xx answer selects PWS mode. Most failures go out as UNKNOWN-mode replies carrying a
 * ProvisioningError. Along the way, an XSRF-TOKEN cookie and the enroll/login headers are saved to
 * preferences.
 */
package net.obralix.modules.proto;

import android.net.Uri;
import android.net.http.SSLUtilities;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import com.dorbeno.api.JsonWrapper;
import net.jalnero.junos.pulse.android.controller.SessionUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.obralix.infra.BaseModule;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Preferences;
import net.obralix.callbacks.HttpStatusException;
import net.obralix.pws.ui.DpcApplication;

public class ProvisioningModeChecker extends BaseModule<ICheckProvisioningMode.ProvisioningModeListener> implements ICheckProvisioningMode {
    /**
     * Resolved when the instance is created; it supplies the preferences that are read and written
     * below.
     */
    private IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
    
    public static ApplicationMode readProvisioningMode(Preferences p) {
        // An unset key yields UNKNOWN; a stored string that names no ApplicationMode constant
        // makes valueOf throw IllegalArgumentException.
        return ApplicationMode.valueOf(p.getString("applicationMode", ApplicationMode.UNKNOWN.toString()));
    }
    
    private String lookupUrlForEmail(String emailid) throws IOException {

        if(TextUtils.isEmpty(emailid)) throw new IllegalArgumentException("email cannot be null or empty");

        // Email domain part
        String domain = emailid.substring(emailid.indexOf('@') + 1);
        // The "discoveryUrl" preference, when set, names another discovery service (a local one in tests).
        String discovery = wrapper.getPrefs().getString("discoveryUrl", "https://discovery.pulseone.net");
        // appendQueryParameter encodes the domain, giving a request such as
        // <discovery>/api/v1/domains/search?domain=b.com.
        Uri dd_uri =Uri.parse(discovery + "/api/v1/domains/search").buildUpon()
                .appendQueryParameter("domain", domain)
                .build();

        Log.d("url for domain discovery: " + PulseUtil.removeCRLF(dd_uri.toString()));
        return fetchRegistrationUrl(dd_uri.toString());
    }

    /**
     * Returns the first registrationUrl of the pcsServices list when activeState is 2, and of
     * pwsServices otherwise. It throws HttpStatusException for a non-2xx status, a body with no
     * androidConfiguration, a missing list or a null URL.
     */
    String fetchRegistrationUrl(String domainDiscoveryUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(domainDiscoveryUrl).openConnection();
        String rmsg;
        String retval;
        int response;

        // Both the connect and the read are bounded at 30 seconds.
        conn.setReadTimeout(30 * 1000);
        conn.setConnectTimeout(30 * 1000);
        conn.setRequestMethod("GET");
        conn.connect();
        response = conn.getResponseCode();
        rmsg = conn.getResponseMessage();
        Log.d("discoverUrl: {} {} - {} {}",
                conn.getRequestMethod() + conn.getURL().toString() + response + PulseUtil.removeCRLF(rmsg));

        // try-with-resources closes the body stream on every path, including the throws inside.
        // a non-2xx answer has no input stream (getInputStream would throw): its status is reported instead
        try(InputStream is = response >= 200 && response < 300 ? conn.getInputStream() : null) {
            if (response >= 200 && response < 300 && is != null) {
                String resp_string = ProtoImpl.readStream(is);
                try {
                    DomainDiscoveryRespMsg response_body = JsonWrapper.fromJson(resp_string, DomainDiscoveryRespMsg.class);

                    // Each HttpStatusException thrown after a 2xx answer carries that 2xx code, so
                    // checkMode reports it as SERVER_ERROR, never as NOT_FOUND_ERROR.
                    if(response_body==null || response_body.androidConfiguration == null)
                        throw new HttpStatusException(conn.getURL(), response, rmsg, ProtoImpl.readStream(conn.getErrorStream()));
                    if(response_body.androidConfiguration.activeState == 2) {
                        if(response_body.androidConfiguration.pcsServices != null){
                            // On an empty list, get(0) throws IndexOutOfBoundsException; the
                            // handler below logs that RuntimeException and rethrows it.
                            retval = response_body.androidConfiguration.pcsServices.get(0).registrationUrl;
                        }
                        else
                            throw new HttpStatusException(conn.getURL(), response, rmsg, ProtoImpl.readStream(conn.getErrorStream()));
                    }
                    else {
                        if(response_body.androidConfiguration.pwsServices != null) {
                            retval = response_body.androidConfiguration.pwsServices.get(0).registrationUrl;
                        } else
                            throw new HttpStatusException(conn.getURL(), response, rmsg, ProtoImpl.readStream(conn.getErrorStream()));
                    }
                    if (retval == null) {
                        throw new HttpStatusException(conn.getURL(), response, rmsg, ProtoImpl.readStream(conn.getErrorStream()));
                    }
                } catch (RuntimeException e) {
                    Log.e("RuntimeException extracting URL from the discovery server " + e);
                    throw e;
                }
            } else {
                // Only this branch carries the real error status, so a 404 from discovery becomes
                // NOT_FOUND_ERROR in checkMode.
                throw new HttpStatusException(conn.getURL(), response, rmsg, ProtoImpl.readStream(conn.getErrorStream()));
            }
        }

        return retval;

    }
    
    @Override
    public void checkMode(CheckProvisioningModeMsg msg) {
        URL provisioningUrl = null;
        // Returns with no reply only when both are null. An empty email with a null URL passes
        // this check and later gets SERVER_ERROR.
        if (msg.getUrl() == null && msg.getEmail() == null ) {
            Log.e("Message arrived empty");
            return;
        }
        // A non-empty email takes precedence over any URL in the message.
        if(!TextUtils.isEmpty(msg.getEmail())) {
            try {
                String url_from_email = lookupUrlForEmail(msg.getEmail());
                Log.d("From the discovery service, retrieved: " + url_from_email);
                String sanitized_fixed_url = StringUtil.fixURL(url_from_email);
                // MalformedURLException is an IOException, so a bad discovered URL is reported as
                // SERVER_ERROR below.
                provisioningUrl = new URL(sanitized_fixed_url);
            }
            catch(HttpStatusException e) {
                Log.e("SendHttpException obtaining URL from email " + PulseUtil.removeCRLF(msg.getEmail()) + " " + e.getMessage());
                // Only a 404 maps to NOT_FOUND_ERROR; every other HTTP status maps to
                // SERVER_ERROR.
                if (e.getStatusCode() == 404) {
                    sendErrorResponse(null, ProvisioningError.NOT_FOUND_ERROR, msg.getRequestNumber());
                }
                else {
                    sendErrorResponse(null, ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
                }
                return;
            }
            catch(RuntimeException | IOException e) {
                Log.e("Exception obtaining URL from email " + PulseUtil.removeCRLF(msg.getEmail()) + " " + e.getMessage());
                sendErrorResponse(null, ProvisioningError.SERVER_ERROR,  msg.getRequestNumber());
                return;
            }
        }
        else
            provisioningUrl = msg.getUrl();

        // check if provisioningurl exists
        if (provisioningUrl == null) {
            sendErrorResponse(null, ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
            return;
        }

        // converting the hostname part to lowe case
        if(PulseUtil.hostnameContainsUpperCase(provisioningUrl)) {
            Log.d("Hostname contains uppercase :" +provisioningUrl.getHost());
            try {
                // If lowering fails, that is only logged and the original mixed-case URL is used.
                provisioningUrl = PulseUtil.toLowerCaseHostname(provisioningUrl);
                Log.d("New  provisioningUrl :" + provisioningUrl);
            } catch (MalformedURLException e) {
                Log.d("Exception in creating new provisioningUrl :" + e.getMessage());
                e.printStackTrace();
            }
        }

        Log.d("Trying to connect to " + provisioningUrl);

        // set up the SSL connection settings
        SSLUtilities.setConnectionType((byte) 1);
        SSLUtilities.setHNUrl(provisioningUrl.toString());
        SSLUtilities.setPerformSessionOperation(false);
        
        HttpURLConnection conn = null;
        int status = -1;
        String[] xsrfToken = new String[1];
        StringBuilder cookies = null;
        String location = null;
        String enrollUrl = null;
        String loginUrl = null;

        try {
            conn = (HttpURLConnection) provisioningUrl.openConnection();
            // Redirects are not followed, so the first response's 3xx status, Location header and
            // Set-Cookie headers can be read.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            status = conn.getResponseCode();
            location = conn.getHeaderField("Location");
            List<String> cookiesList = conn.getHeaderFields().get("Set-Cookie");
            if (cookiesList != null) {
                // Several Set-Cookie headers are joined with a space after each, so ["a=1;
                // path=/", "b=2"] becomes "a=1; path=/ b=2 ". A single header is used as it
                // stands.
                if (cookiesList.size() > 1) { // Formulate one string of all cookies
                    cookies = new StringBuilder();
                    for (String tmpStr : cookiesList) {
                        cookies.append(tmpStr).append(" ");
                    }
                } else {
                    cookies = new StringBuilder(cookiesList.get(0));
                }
            }
            enrollUrl = conn.getHeaderField("x-zta-enroll-url");         //get enroll, login url from header
            loginUrl = conn.getHeaderField("x-zta-login-url");
            if(enrollUrl!=null && loginUrl!= null) {
                Log.d("Got URLs from headers enroll :" + enrollUrl + "  login url:" + loginUrl);
            }
            if (cookies != null && cookies.toString().contains("XSRF-TOKEN")) {

                // Only the XSRF-TOKEN cookie's value, up to its ';' or the joining space, is stored, e.g.
                // "XSRF-TOKEN=abc; path=/" yields "abc".
                xsrfToken[0] = cookies.substring(cookies.indexOf("=", cookies.indexOf("XSRF-TOKEN")) + 1).split("[; ]")[0];
                // The token is stored whenever the cookie is present. The enroll and login URLs
                // are stored only along with it, and only when both headers came back.
                wrapper.getPrefs().putString("XSRF-TOKEN", xsrfToken[0]);
                if(enrollUrl!=null && loginUrl!=null) {
                    wrapper.getPrefs().putString("PZT_ENROLLMENT_URL", enrollUrl);
                    wrapper.getPrefs().putString("PZT_LOGIN_URL", loginUrl);
                }
            }
        } catch (IOException e) {
            Log.e("IOException connection to URL " + provisioningUrl.toString() + " " + e.getMessage() + "status :" + status);
            // The failure is reported with the URL and nothing more is tried; the finally block
            // still disconnects.
            sendErrorResponse(provisioningUrl.toString(), ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
            return;
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }

        // Only 301, 302, 303 and 404 go on; any other status, 200 included, ends with
        // SERVER_ERROR. A 404 reaches the VPN check only if Location and cookies are present;
        // otherwise it goes to /api/meta.
        if (status != 302 && status != 301 && status != 303 && status!=404) {
            // Server did not extend a redirect, not a PCS provisioning URL
            sendErrorResponse(provisioningUrl.toString(), ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
            return;
        }
        
        if (location != null && cookies != null) {

            Log.d("Redirect URL : " + location);
            Log.d("Cookies received");

            boolean isProvisionUrl = false;
            //  PCS provisioning redirects to /dana-na/auth/url_.../welcome.cgi
            isProvisionUrl = location.matches("^(https?://(.*))*/dana-na/auth/url_(.*)/welcome.cgi*");
            
            // Check if the URL is a non-provisioning VPN URL. Check if it contains /url_ string in the URI
            if ((isProvisionUrl == false) && location.matches("^https?://(.*)/dana-na/auth/*/welcome.cgi*")) {
                
                sendErrorResponse(location, ProvisioningError.URL_ERROR, msg.getRequestNumber());
                return;	
            }

            // VPN mode needs both the url_ redirect and a DSSignInURL cookie; without either,
            // control falls through to the /api/meta check. The mode and server flags are set
            // before the reply, which carries an empty returned URL.
            if (isProvisionUrl == true && cookies.toString().contains("DSSignInURL")) {
                Log.d("PCS provisioning url found " + provisioningUrl.toString());
                DpcApplication.setAppMode(ApplicationMode.VPN);
                ApplicationMode mode = ApplicationMode.VPN;
                SessionUtil.setServerFlagsFromCookie(cookies.toString());
                ProvisioningModeResponseMsg r = new ProvisioningModeResponseMsg(mode, provisioningUrl.toString(), "", null, msg.getRequestNumber(), null, null);
                getClient().onModeResponse(r);
                return;
            }
        }

        // Checking to see if the URL is a PWS provisioning URL.
        ApplicationMode mode = ApplicationMode.UNKNOWN;
        Log.d("Checking URL for PWS provisioning mode");
        HttpURLConnection connection = null;
        String resp_string;
        URL pwsurl;
        String returned_url = null;

        String constructed_url = "https://" + provisioningUrl.getAuthority() + "/api/meta";
        try {
            pwsurl = new URL(constructed_url);
            Log.d("PWS URL: " + pwsurl.toString());
            connection = (HttpURLConnection) pwsurl.openConnection();
            // Unlike the first request, only a read timeout is set here.
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("GET");
            connection.connect();
            status = connection.getResponseCode();
            Log.d("checkMode: {} {} - {} {}",
                    connection.getRequestMethod() + connection.getURL().toString() + status + connection.getResponseMessage());

            try(InputStream is = status >= 200 && status < 300 ? connection.getInputStream() : null) {
                if (status >= 200 && status < 300 && is != null) {

                    resp_string = ProtoImpl.readStream(is);
                    MetaRespMsg resp = JsonWrapper.fromJson(resp_string, MetaRespMsg.class);
                    returned_url = resp.api_url;
                    Log.d("PWS provisioning url found: " + resp.api_url);
                    mode = ApplicationMode.PWS;
                    DpcApplication.setAppMode(mode);
                    Log.d("PWS provisioning url found: " + resp.api_url);
                } else {
                    // A non-2xx answer leaves mode UNKNOWN and the URL null, and a reply is still
                    // sent with no error set.
                    returned_url=null;
                }
            }
        } catch (IOException e) {
            // Unlike other failures here, an IOException sends SERVER_ERROR and stops.
            sendErrorResponse(provisioningUrl.toString(), ProvisioningError.SERVER_ERROR, msg.getRequestNumber());
            Log.e("IOException connection to URL " + provisioningUrl.toString() +" "+e);
            return;
        } catch (RuntimeException e) {
            Log.e("RuntimeException connecting to URL " + provisioningUrl.toString() +" "+e);
        }finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        if(!TextUtils.isEmpty(returned_url) && returned_url.endsWith("/"))
            returned_url = returned_url.substring(0, returned_url.length() -1);
        ProvisioningModeResponseMsg r ;

        // The header URLs are passed only as a pair; if just one came back, both are sent as null.
        if(enrollUrl!=null && loginUrl!=null ) {
            r = new ProvisioningModeResponseMsg(mode, provisioningUrl.toString(), returned_url, null, msg.getRequestNumber(),enrollUrl,loginUrl);
        }
        else{
            r = new ProvisioningModeResponseMsg(mode, provisioningUrl.toString(), returned_url, null, msg.getRequestNumber(),null,null);
        }
        getClient().onModeResponse(r);

    }
    
    /**
     * Every error reply uses UNKNOWN mode, an empty returned URL and no enroll/login URLs. url is
     * null when the failure came before a provisioning URL was known.
     */
    private void sendErrorResponse(String url, ProvisioningError error, int req_num) {
        ApplicationMode mode = ApplicationMode.UNKNOWN;
        ProvisioningModeResponseMsg r = new ProvisioningModeResponseMsg(mode, url, "", error, req_num, null, null);
        getClient().onModeResponse(r);
    }
}
