/*
 * Checks, as a background task, whether the server in a VPN profile can be reached over HTTPS with
 * a certificate the system trusts. onPreExecute shows a cancelable progress dialog, but only when
 * the application is in the foreground. doInBackground sets the static SSLUtilities state and then
 * opens a connection with a 30 second connect timeout. onPostExecute closes the dialog and reports
 * true only if the connection succeeded and SSLUtilities reports the certificate as trusted. The
 * result goes to a weakly held callback.
 */
package net.jalnero.junos.pulse.android.util.servertrust;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.CustomHostnameVerifier;
import android.net.http.SSLUtilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

public class CheckServerCertTrust extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "CheckServerCertTrust";
    /**
     * Connect timeout in milliseconds; it limits connection setup only, not reading.
     */
    private static final int SESSION_CONNECT_TIMEOUT = 30000;
    private ProgressDialog mProgressDialog;
    /**
     * Held weakly so a pending task does not keep the receiver alive; if the receiver has been
     * collected, the result is logged and dropped.
     */
    private final WeakReference<ICheckServerTrustResult> mResultCallback;
    private final VpnProfile mProfile;
    private final boolean mIsApplicationInTheBackground;

    public CheckServerCertTrust(Context context, VpnProfile profile,
            boolean isApplicationInTheBackground,
            ICheckServerTrustResult result)
    {
        // A calling thread that has no Looper gets one before the dialog is built.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        mResultCallback = new WeakReference<ICheckServerTrustResult>(result);
        mProfile = profile;
        mIsApplicationInTheBackground = isApplicationInTheBackground;
        // The dialog exists only in the foreground; onPreExecute checks the same flag and
        // onPostExecute null-checks it.
        if (!mIsApplicationInTheBackground) {
            mProgressDialog = new ProgressDialog(context);
        }
    }

    private void showProgressDialogWithCancel(String message) {
        if (mProgressDialog == null) {
           Log.e("progressdialog is null, mIsApplicationInTheBackground is - " +
                   mIsApplicationInTheBackground);
           }
       mProgressDialog.setCancelable(true);
       mProgressDialog.setMessage(message);
       mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
               JunosApplication.getContext().getString(R.string.cancel),
               new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // cancel(true) may interrupt the background connect; a cancelled AsyncTask
                       // calls onCancelled instead of onPostExecute, so the callback receives no
                       // result.
                       cancel(true);
                       mProgressDialog.dismiss();
                   }
               });
       mProgressDialog.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!mIsApplicationInTheBackground) {
            try {
                showProgressDialogWithCancel(JunosApplication.getContext()
                        .getString(R.string.validating_server_certificate));
            } catch (WindowManager.BadTokenException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... nothing){
        String address = mProfile.getUrl();

        Log.d(TAG, "Trying to connect to " + address);

        // SSLUtilities holds static state, so it must be set before connecting for the handshake
        // to use it; onPostExecute later reads the trust verdict from that same state.
        SSLUtilities.allowSystemTrustedServerCertificates();
        SSLUtilities.setHNUrl(address);
        SSLUtilities.setPerformSessionOperation(false);

        try {
            Log.d(TAG, "making network connection in background");
            URL url = new URL(address);
            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            conn.setHostnameVerifier(CustomHostnameVerifier.Companion.getCustomHostnameVerifier());
            conn.setConnectTimeout(SESSION_CONNECT_TIMEOUT);
            // Only the connection is made, including the TLS handshake and the custom hostname
            // check; no response is read.
            conn.connect();
        }
        catch (MalformedURLException ex) {
            Log.e(TAG, "MalformedURLException occured " + ex.getMessage());
            return false;
        }
        catch (IOException ex) {
            Log.e(TAG, "IOException for URL Connection occured " + ex.getMessage());
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean connStatus) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        Boolean result = false;
        // Both must hold; for example, a successful connection with isServerCertTrusted false
        // still reports false.
        if (SSLUtilities.isServerCertTrusted() && connStatus) {
            result = true;
        }

        Log.d(TAG, "Server X509Certificate trust result = " + result);

        ICheckServerTrustResult callback = mResultCallback.get();
        if (callback == null) {
            Log.e("Result callback is null");
            return;
        }
        callback.onServerTrustResult(result);
    }
}
