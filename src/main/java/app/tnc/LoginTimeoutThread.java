package app.tnc;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import static app.tnc.TncUtilsKt.logException;
import static app.tnc.TncUtilsKt.logInfo;

/**
 * Waits for the login timeout and then, unless the session was already
 * reported OK, asks the IVE whether the user has logged in. If not,
 * the Host Checker is stopped.
 */
public class LoginTimeoutThread extends Thread {
    // Reference to the server-side session
    private TncHandshake state = null;

    // Login timeout interval
    private long timeoutMinutes = 0;

    // Current status of the thread
    public boolean running = false;

    LoginTimeoutThread(TncHandshake state, long timeoutMinutes) {
        this.state = state;
        this.timeoutMinutes = timeoutMinutes;
    }

    public long getTimeoutMinutes() {
        return timeoutMinutes;
    }

    public boolean isRunning() {
        return running;
    }

    public void run() {
        // Sleep for the configured timeout interval
        logInfo("LoginTimeoutThread: sleeping for " + timeoutMinutes + " minute(s)");
        running = true;

        try {
            // Converts minutes to milliseconds, e.g. 10 minutes sleeps 600000 ms.
            Thread.sleep(timeoutMinutes * 60 * 1000);

            // Remediation already set means SESSION:OK was reported, so no check is needed.
            if (!state.isRemediationRequired()) {
                logInfo("LoginTimeoutThread: login timeout expired; check IVE for a user session");
                String hcUpdateUrl = "https://" + state.getHost() + "/dana-na/hc/hcupdate.cgi?query=checkusersession";

                // Check hcupdate.cgi
                logInfo("LoginTimeoutThread: opening connection to " + hcUpdateUrl);
                URL url = new URL(hcUpdateUrl);
                HttpsURLConnection hc = (HttpsURLConnection)url.openConnection();
                String cookieStr = "DSPREAUTH=" + state.getCookie();
                hc.setRequestProperty("Cookie", cookieStr);
                hc.connect();
                int respCode = hc.getResponseCode();

                // A 200 means a user session exists; remediation is marked required so the check
                // is not repeated.
                if (respCode == HttpURLConnection.HTTP_OK) {
                    logInfo("LoginTimeoutThread: response from IVE = 200: user has logged in");
                    state.setRemediationRequired(true);
                } else {
                    logInfo("LoginTimeoutThread: response from IVE = " + respCode + "; user has not logged in; stopping Host Checker");
                    // Any other code stops the Host Checker.
                    state.notifyFailed();
                }
            } else {
                logInfo("LoginTimeoutThread: login timeout expired; SESSION:OK previously returned by hcupdate.cgi");
            }
        } catch (InterruptedException ex) {
            logInfo("LoginTimeoutThread: interrupted");
        } catch (Exception ex) {
            logException(ex);
        }

        // Reset on every exit path, since both catches fall through here.
        running = false;
    }
}
