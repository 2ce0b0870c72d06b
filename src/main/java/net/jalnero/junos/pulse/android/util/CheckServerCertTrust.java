/*
 * Checks in the background whether the HTTPS server of a VPN profile can be reached with a
 * certificate the system trusts, then either starts sign-in for that profile or reports failure.
 * The constructor holds the context weakly and, in foreground mode, builds a progress dialog that
 * onPreExecute shows and onPostExecute dismisses. doInBackground opens the connection and returns
 * false on a malformed URL or any I/O error. onPostExecute needs both that result and
 * SSLUtilities.isServerCertTrusted() to proceed. On success a foreground run opens SignInActivity
 * directly, while a background run posts a full-screen notification that opens it; on failure a
 * foreground run with an Activity context shows an alert.
 */
package net.jalnero.junos.pulse.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.CertHostnameVerifier;
import android.net.http.SSLUtilities;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

public class CheckServerCertTrust extends AsyncTask<Void, Void, Boolean> {
    /**
     * Connect timeout in milliseconds (30 seconds), applied only to establishing the connection.
     */
    private final static int SESSION_CONNECT_TIMEOUT = 30000;
    private static final String TAG = "CheckServerCertTrust";
    /**
     * Held weakly so a pending task does not keep a finished Activity alive; each use re-reads
     * get() and skips its work when the reference has been cleared.
     */
    private WeakReference<Context> mWeakReferenceContext;
    private VpnProfile mProfile;
    private ProgressDialog mProgressDialog;
    /**
     * Fixed at construction: true means no dialogs are shown, and success is reported through a
     * notification instead of by starting the activity directly.
     */
    private boolean mIsApplicationInTheBackground;

    public CheckServerCertTrust(Context context, VpnProfile profile,
                                boolean isApplicationInTheBackground) {
        super();
        // Ensures the calling thread has a Looper, which creating the dialog below relies on.
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }
        mWeakReferenceContext = new WeakReference(context);
        mProfile = profile;
        mIsApplicationInTheBackground = isApplicationInTheBackground;
        // The progress dialog exists only in foreground mode; in background mode mProgressDialog
        // stays null, which onPostExecute checks before dismissing.
        if (!mIsApplicationInTheBackground)
            mProgressDialog = new ProgressDialog(mWeakReferenceContext.get());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With the context already collected nothing is shown, but the check itself still runs.
        if(mWeakReferenceContext.get() == null)
            return;
        if (!mIsApplicationInTheBackground) {
            // BadTokenException means the dialog window could not be attached, for example while
            // the Activity is finishing; the check continues without a visible dialog.
            try {
                showProgressDialogWithCancel(mWeakReferenceContext.get().getString(R.string.validating_server_certificate));
            } catch(WindowManager.BadTokenException bte) {
                bte.printStackTrace();
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String urlStr = mProfile.getUrl();
        Log.d(TAG, "Trying to connect to " + urlStr);
        // Called before the connection is opened; onPostExecute later reads the outcome through
        // SSLUtilities.isServerCertTrusted().
        SSLUtilities.allowSystemTrustedServerCertificates();
        try {
            Log.d(TAG, "making network connection in background");
            URL serverUrl = new URL(urlStr);
            // The cast requires an https URL; openConnection itself does not contact the server
            // yet.
            HttpsURLConnection connection = (HttpsURLConnection) serverUrl.openConnection();
            connection.setHostnameVerifier(new CertHostnameVerifier());
            connection.setConnectTimeout(SESSION_CONNECT_TIMEOUT);
            // Requesting the input stream performs the connect and TLS handshake, so certificate
            // and hostname checks happen here; the response body is not read.
            connection.getInputStream();
        }  catch (MalformedURLException e) {
            Log.d(TAG, "MalformedURLException occured " + e.getMessage());
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException for URL Connection occured " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute (Boolean result){
        // Dismissed before the context check so the dialog does not stay up even when the context
        // is gone.
        if(mProgressDialog != null)
        {
            if(mProgressDialog.isShowing())
            {
                mProgressDialog.dismiss();
            }
        }
        if(mWeakReferenceContext.get() == null)
            return;
        // Both must hold: a failed connection counts as untrusted even when the trust flag is set.
        if (SSLUtilities.isServerCertTrusted() && result)
        {
            Log.d(TAG, "server cert is trusted, signing in");
            Intent signInIntent = new Intent(mWeakReferenceContext.get(), SignInActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("pulse_start_vpn", true);
            bundle.putLong("profileId", mProfile.getDatabaseId());
            signInIntent.putExtras(bundle);
            // NEW_TASK is required when starting an activity from a context that may not be an
            // Activity.
            signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (!mIsApplicationInTheBackground) {
                if(mWeakReferenceContext.get() != null)
                    mWeakReferenceContext.get().startActivity(signInIntent);
            } else {
                // In background mode the direct launch is replaced by a notification whose intent
                // carries the same extras.
                Log.d ("startSingInActivityFromNotification CheckServerCertTrust");
                startSingInActivityFromNotification();
            }

        }

        else
        {
            Log.e(TAG,"Server X509Certificate is not trusted. Disconnecting session");
            // The alert needs an Activity window; with any other context, or in background mode,
            // the failure is only logged.
            if(mWeakReferenceContext.get() == null || mWeakReferenceContext.get() instanceof Activity) {
                if (!mIsApplicationInTheBackground) {
                    try {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mWeakReferenceContext.get());
                        dialogBuilder.setTitle(R.string.connection_failed_title);
                        dialogBuilder.setMessage(R.string.connection_failed_message);
                        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent signInIntent = new Intent(mWeakReferenceContext.get(), SignInActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("Refresh", true);
                                signInIntent.putExtras(bundle);
                                if(mWeakReferenceContext.get() != null) {
                                    Log.d(TAG, "startActivity CheckServerCertTrust");
                                    mWeakReferenceContext.get().startActivity(signInIntent);
                                }
                            }

                        });

                        AlertDialog dialog = dialogBuilder.create();
                        // Not cancelable, so the user must press OK, which reopens SignInActivity
                        // with the Refresh extra.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    } catch(WindowManager.BadTokenException bte) {
                        bte.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Method used to show the Progress Dialog with a Cancel button.
     * @param message as displayed in the Progress dialog
     */
    private void showProgressDialogWithCancel(String message) {
        if(mWeakReferenceContext.get() == null)
            return;

        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mWeakReferenceContext.get().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling with interruption stops doInBackground, and AsyncTask then
                        // skips onPostExecute, so neither sign-in nor the failure alert follows;
                        // the dialog is dismissed here because onPostExecute won't do it.
                        CheckServerCertTrust.this.cancel(true);
                        mProgressDialog.dismiss();
                    }
                });

        mProgressDialog.show();
    }

    private void startSingInActivityFromNotification() {
        // Uses the application-wide context rather than the weak reference, so the notification
        // does not depend on an Activity still existing.
        Context context = JunosApplication.getContext();
        Intent signInIntent = new Intent(context, SignInActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("pulse_start_vpn", true);
        bundle.putLong("profileId", mProfile.getDatabaseId());
        signInIntent.putExtras(bundle);
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Set the pending intent 
        PendingIntent vpnIntent = PendingIntent.getActivity(context, 0, signInIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 8 and later a notification is posted to this channel id, and the channel must
        // already be registered for it to appear.
        String notifChannels = "vpn_notification_channels";
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notifChannels);
        String ticker = context.getResources().getString(R.string.pzt_connect_login_msg);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(ticker));
        String title = context.getResources().getString(R.string.pzt_connect_login_alert);
        builder.setContentTitle(title);
        String content = context.getResources().getString(R.string.pzt_connect_login_msg);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.status_icon);
        // With highPriority true the full-screen intent can open sign-in over the current screen;
        // the same PendingIntent also backs the action button.
        builder.setFullScreenIntent(vpnIntent, true);
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so it stays until it is removed by its id.
        builder.setOngoing(true);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        String actionName = context.getResources().getString(R.string.vpn_login_alert_action);
        builder.addAction(0, actionName, vpnIntent);
        Notification notification = builder.build();
        // A fixed id means a later run replaces this notification rather than adding another, and
        // FLAG_UPDATE_CURRENT likewise refreshes the profileId extra of the existing
        // request-code-0 PendingIntent.
        int VPN_LOGIN_ALERT_ID = 2278;
        notificationManager.notify(VPN_LOGIN_ALERT_ID, notification);
    }
}
