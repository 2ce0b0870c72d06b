/*
 * Registers the device with the server by POSTing a form over HTTPS with the register-device
 * action, base64 enterprise device info and the onboarding user name. doDownload opens the
 * connection and sets a user agent. It writes the form only if the server certificate is trusted.
 * It then reads the body or the error stream and stores the response cookies on the session.
 * Finally it hands a 302 to handleRedirect and anything else to handleDownloadResults, before
 * removing itself from the session. Failures are reported through m_session.connectionFailed with
 * an error code chosen by the stage that failed.
 */
package net.jalnero.junos.pulse.android.session;

import android.content.res.Resources;
import android.net.http.SSLUtilities;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.DeviceInfo;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.obralix.R;

public class SessionSendDeviceDetails extends SessionConnection
{
    private static final String TAG                   = "SessionSendDeviceDetails";
    private static final int kReadBufferSize          = 4096;

    public SessionSendDeviceDetails(Session session, String path)
    {
        super(session, path);
    }

    /**
     * Joins the name=value part of each Set-Cookie header with semicolons, dropping everything
     * from each header's first semicolon. For "a=1; Path=/" and "b=2; Secure" it returns
     * "a=1;b=2"; with no Set-Cookie header it returns an empty string.
     */
    private String getCookieString(URLConnection conn)
    {
        StringBuffer cookieValue = new StringBuffer();
        Map<String, List<String>> headers = conn.getHeaderFields();
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies != null)
        {
            for (Iterator<String> i = cookies.iterator(); i.hasNext();)
            {
                String cookie = i.next();
                int end = cookie.indexOf(";");
                cookieValue.append(end >= 0 ? cookie.substring(0, end) : cookie);
                cookieValue.append(";");
            }
        }
        // Removes the separator appended after the last cookie.
        int last = cookieValue.lastIndexOf(";");
        if (last >= 0)
            cookieValue.deleteCharAt(last);
        return cookieValue.toString();
    }

    /**
     * Builds the User-Agent from string resources and the app version, with one layout when
     * PulseUtil.checkIfChromeOS() is true and another otherwise.
     */
    private void setUserAgent(URLConnection conn)
    {
        Resources res = JunosApplication.getApplication().getResources();

        /* If Compatibility mode string already present, Don't insert it again*/
        {
            String currentUserAgent = conn.getRequestProperty("User-Agent");

            if(currentUserAgent!=null){
                // The check is a substring match against the same compatibility resource string
                // that the default branch inserts.
                String jpCompatString = res.getString(R.string.user_agent_jp_compat);
                if(currentUserAgent.contains(jpCompatString))
                 return;
               }
        }
        String ua;

        if (!PulseUtil.checkIfChromeOS()) {
            // Format the version string.
           String versionSuffix = String.format("%s(Version-%s)%s ",
                   res.getString(R.string.user_agent_suffix_first),
                   JunosApplication.getApplication().getVersionName(),
                   res.getString(R.string.user_agent_suffix_last));

           String jp  = " " + res.getString(R.string.user_agent_jp_compat) + " ";
           // The compatibility string, padded with spaces, sits between the user agent suffix and
           // the system http.agent property, followed by the version suffix.
           ua = res.getString(R.string.user_agent_suffix) + jp +
                            System.getProperty("http.agent") + versionSuffix;
        } else {
            // Format the version string.
            String versionSuffix = String.format("%s(Version-%s)%s ",
                    res.getString(R.string.user_agent_suffix_first_chromeOS),
                    JunosApplication.getApplication().getVersionName(),
                    res.getString(R.string.user_agent_suffix_last_chromeOS));

            ua = PulseUtil.getChromeOsUserAgent() + versionSuffix;
        }

        conn.setRequestProperty("User-Agent", ua);
        Log.d(TAG, "onboarding " + ua);
  }

    @Override
    void doDownload()
    {
        // The connection type is passed to SSLUtilities before the connection opens and again when
        // trusting certificates. For an untrusted server, type 1 clears the session certificate
        // and type 2 the onboarding one.
        byte connectionType = m_session.getConnectionType();
        SSLUtilities.setConnectionType(connectionType);
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        HttpsURLConnection conn;
        int responseCode;

        try
        {
            conn = (HttpsURLConnection) m_session.openConnectionForPath(m_downloadPath);
            SSLUtilities.trustUserAllowedHttpsCertificates(null, connectionType, conn, false);
        }
        catch (MalformedURLException e)
        {
            Log.d(TAG, e.getMessage(), e);
            m_session.connectionFailed(Session.kErrorDownload);
            return;
        }
        catch (IOException e)
        {
            Log.d(TAG, e.getMessage(), e);
            m_session.connectionFailed(Session.kErrorDownload);
            return;
        }

        try
        {
            DeviceInfo deviceInfo = new DeviceInfo();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            String username = null;
            username = m_session.getonboardusernname();

            // A missing onboarding user name is sent as an empty value rather than omitted.
            if(username == null)
               username = "";
            // Each value is URL-encoded as UTF-8 to match the form content type set below.
            String data = "byod_device_action=" + URLEncoder.encode("register-device", "UTF-8")
                  + "&byod_device_attrs=" + URLEncoder.encode(deviceInfo.getBase64EnterpriseDeviceInfo(), "UTF-8")
                  + "&username=" + URLEncoder.encode(username, "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            setUserAgent(conn);

            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                // Trust is checked after getOutputStream has connected, and the form is written
                // only when the certificate was accepted. Otherwise the stored certificate for
                // this type is cleared, the session fails with kErrorInvalidCert, all cookies are
                // removed, and the method returns at once.
                if(SSLUtilities.isCertTrusted()){
                   wr.writeBytes(data);
                   wr.flush();
                }
                else{
                     Log.e(TAG, "Server X509Certificate is not trusted. Disconnecting session");

                     if(connectionType == 1)
                         SSLUtilities.clearSessionCert();
                     else if (connectionType == 2)
                         SSLUtilities.clearOnboardingSessionCert();
                     m_session.connectionFailed(Session.kErrorInvalidCert);
                     CookieManager.getInstance().removeAllCookie();
                     return;
                }
            }
            // On a 404, getInputStream throws FileNotFoundException, and the handler below reads
            // the error stream instead.
            responseCode = conn.getResponseCode();

            try (InputStream inputstream = conn.getInputStream()) {
               // read data from the input stream
               byte[] bytes = new byte[kReadBufferSize];
               // Reads in 4096-byte chunks until end of stream returns -1; a zero-length read just
               // loops again.
               while (true) {
                  int nbrBytesRead = inputstream.read(bytes);
                  if (nbrBytesRead > 0)
                     outBuf.write(bytes, 0, nbrBytesRead);
                  if (nbrBytesRead < 0)
                     break;
               }
            }

            // Cookies are stored only after a normal read; the 404 path skips this.
            String cookieValue = getCookieString(conn);
            m_session.setCookies(cookieValue);

        }
        catch (FileNotFoundException e)
        {
            // the server returns 404 error for missing pages. Receive the
            // response from the error stream.
            responseCode = HttpURLConnection.HTTP_NOT_FOUND;
            try (InputStream inputstream = conn.getErrorStream()) {
               // read data from the input stream
               byte[] bytes = new byte[kReadBufferSize];
               // getErrorStream can return null, in which case the body stays empty and 404 is
               // still passed on.
               while (inputstream != null) {
                  int nbrBytesRead = inputstream.read(bytes);
                  if (nbrBytesRead > 0)
                     outBuf.write(bytes, 0, nbrBytesRead);
                  if (nbrBytesRead < 0)
                     break;
               }
            }
            catch (IOException ie)
            {
               Log.d(TAG, ie.getMessage(), ie);
               m_session.connectionFailed(Session.kErrorDownload);
               return;
            }
        }
        catch (IOException e)
        {
            Log.d(TAG, e.getMessage(), e);
            m_session.connectionFailed(Session.kErrorDownload);
            return;
        }
        // A 302 goes to handleRedirect unless the download path is "/"; every other code,
        // including 404, goes to handleDownloadResults.
        if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) && (m_downloadPath != "/"))
        {
            // try again
            handleRedirect(conn);
        }
        else
        {
            handleDownloadResults(responseCode, outBuf.toByteArray());
        }

        // Reached after either handler runs, so the connection is removed even when they report a
        // failure.
        m_session.removeConnection(this);
        return;
    }

    @Override
    protected void handleDownloadResults(int responseCode, byte[] result) {
        if ((responseCode == HttpURLConnection.HTTP_OK) && (result.length != 0)) {
            return; // Do Nothing
        } else {
            m_session.setErrorString(new String(result));
            m_session.connectionFailed(Session.kErrorOnboardingFailed);
        }
    }

    @Override
    protected void handleRedirect(HttpURLConnection connection)
    {
        String location = connection.getHeaderField("Location");
        if (location == null)
        {
            m_session.connectionFailed(Session.kErrorNeedsLogin);
        }
        else if (location.contains("welcome.cgi"))
        {
            if ((m_session.getConnectionType() == 2) &&
                (location.contains("welcome.cgi?p=timed-out")))
            {
                // For Onboarding connection, we get a timed-out page instead of error.
                m_session.connectionFailed(Session.kErrorSessionTimedOut);
            }
            else if((m_session.getConnectionType() == 1) &&
                     location.contains("welcome.cgi?p=forced-off"))
            {
                Log.d(TAG, "redirect url contains p-forced-off, multi-cluster case, re-authenticate");
                m_session.connectionFailed(Session.kErrorNeedsReauth);
            }
            else {
               // likely login failed or session terminated
               m_session.connectionFailed(Session.kErrorNeedsLogin);
           }
        }
        else
        {
            // handle per redirect page.
            String dest = getDownloadPath(location);
            m_session.addConnection(new SessionDeviceRegistration(m_session, dest));
        }
    }
}
