/*
 * Opens an HTTPS connection to a VPN profile's URL on a background thread and tells a listener
 * whether the gateway's certificate is trusted. doInBackground first configures SSLUtilities
 * through static calls, then connects and returns whether connect() succeeded. onPostExecute runs
 * on the UI thread and reads the trust verdict back from SSLUtilities. It reports true only when
 * that verdict and the connection result both hold.
 */
package net.obralix.react.bridge.login.module;

import android.net.http.CustomHostnameVerifier;
import android.net.http.SSLUtilities;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;

/**
 * Connects to the gateway in an AsyncTask, using system trusted certificates,
 * and reports to the listener whether the server certificate is trusted.
 */

@SuppressWarnings("deprecation")
public class CertTrustTask extends AsyncTask<Void, Void, Boolean> {
    private final VpnProfile profile;
    private final CertTrustListener listener;

    public CertTrustTask(VpnProfile profile, CertTrustListener listener) {
        this.profile = profile;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean isConnected = false;
        String url = profile.getUrl();
        Log.d("RNCheckServerTrust", "Trying to connect to " + url);
        // These settings are applied before the connection opens, and onPostExecute reads the
        // verdict from the same class, so this class-level state ties the two methods together.
        SSLUtilities.allowSystemTrustedServerCertificates();
        SSLUtilities.setHNUrl(url);
        SSLUtilities.setPerformSessionOperation(false);
        try {
            Log.d("RNCheckServerTrust", "making network connection in background");
            HttpsURLConnection conn;
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setHostnameVerifier(CustomHostnameVerifier.Companion.getCustomHostnameVerifier());
            // 30000 ms is a 30-second connect timeout; no read timeout is set.
            conn.setConnectTimeout(30000);
            conn.connect();
            // Reached only when connect() returns normally; either caught exception leaves the
            // result false.
            isConnected = true;
        } catch (MalformedURLException mex) {
            Log.e("RNCheckServerTrust", "MalformedURLException occured " + mex.getMessage());
        } catch (IOException e) {
            Log.e("RNCheckServerTrust", "IOException for URL Connection occured " + e.getMessage());
            e.printStackTrace();
        }
        return isConnected;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean isConnected) {
        // A trusted flag without a connection reports false, and so does a connection whose
        // certificate is untrusted.
        if (SSLUtilities.isServerCertTrusted() && isConnected) {
            Log.d("SSLUtilities.isServerCertTrusted() is true");
            listener.serverCertTrustStatus(true);
        } else {
            Log.e("RNCheckServerTrust", "Server X509Certificate is not trusted. Disconnecting session");
            listener.serverCertTrustStatus(false);
        }
    }

    public interface CertTrustListener{
        /**
         * This task passes only true or false, never null.
         */
        void serverCertTrustStatus(Boolean status);
    }
}
