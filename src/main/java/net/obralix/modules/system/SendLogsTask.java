/*
 * Collects the app's logs and either hands them to email, or, in a managed profile or as device
 * owner, streams an archive of them over a one-shot loopback socket to whichever activity handles
 * the SEND_LOGS intent. It then uploads the same file URIs through the workspace protocol. The
 * socket transfer and upload run on a background "logsender" thread while a progress dialog stays
 * up. The receiver must write back the random token before any log bytes are sent.
 */
package net.obralix.modules.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

import net.jalnero.junos.pulse.android.util.SendLogs;
import net.obralix.analytics.AnalyticsManager;
import net.obralix.infra.LogSupport;
import net.obralix.infra.PSUtils;
import net.obralix.modules.policy.PolicyProvider;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.pws.R;
import net.obralix.pws.ui.PSDialogBuilder;
import net.obralix.pws.ui.PSSnackBar;

import org.slf4j.Logger;

/**
 * run() shows a ProgressDialog directly, so it is meant to be invoked on the activity's UI thread.
 */
public class SendLogsTask implements Runnable {
    /**
     * Shown only in the managed branch and dismissed by the worker thread, either at the end or
     * when no receiver activity exists.
     */
    Dialog mDialog;
    private static Logger logger = PSUtils.getClassLogger();
    /**
     * Held weakly so the task does not keep a closed activity alive; each use re-reads get().
     */
    private WeakReference<Activity> mActvityReference;
    private SendLogs mSendLogs;
    private PolicyProvider mPolicy;
    private IAndroidWrapper mAndroidWrapper;
    private IWorkspaceRestProtocol mProto;


    /**
     * The policy may be null, in which case the server name passed to SendLogs is the empty
     * string.
     */
    public SendLogsTask(Activity activity, IAndroidWrapper awrapper, @Nullable PolicyProvider currpolicy, IWorkspaceRestProtocol proto) {
        mActvityReference = new WeakReference<>(activity);
        mAndroidWrapper = awrapper;
        mPolicy = currpolicy;
        mProto = proto;
        mSendLogs = new SendLogs(mActvityReference.get());
    }

    @Override public void run() {
        // Only a device that is neither a managed profile nor device owner takes the plain email
        // path, with no socket or upload.
        if(!mAndroidWrapper.isManagedProfile() && !mAndroidWrapper.isDeviceOwner()) {
            logger.debug("emailing VPN logs");
            mSendLogs.emailLogs(null, null, false);
            if(AnalyticsManager.getInstance()!= null) {
                AnalyticsManager.getInstance().sendEvent("PCS", "Send Logs", "Email", 1L);
            }
        } else {
            logger.debug("sending workspace logs to server");
            String server_name = (mPolicy != null)?mPolicy.getSettings().server_name:"";
            String workspaceId = mAndroidWrapper.getPrefs().getString("workspaceId", null);
            // These URIs are used twice: archived into the socket stream and later passed to
            // sendFileUris.
            ArrayList<Uri> uris = mSendLogs.emailLogs(server_name, workspaceId, false);
            mDialog = ProgressDialog.show(mActvityReference.get(), mActvityReference.get().getString(R.string.sending_logs), "");

            // Blocking accept, read and archive work is kept off the caller's thread.
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    if(mActvityReference.get() == null) {
                        return;
                    }
                    OutputStream os = null;
                    ServerSocket socket = null;
                    Socket client = null;
                    try {
                        // Port 0 lets the system pick a free port, and binding to loopback limits
                        // connections to this device. The 2000 ms timeout makes accept throw
                        // SocketTimeoutException, an IOException, if nobody connects in time.
                        socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
                        socket.setSoTimeout(2000);
                        // The receiver proves with this token, sent first, that it got the intent.
                        String token = UUID.randomUUID().toString();

                        // The port and token travel in the intent, so the receiver knows where to
                        // connect and what to send first.
                        Intent intent = new Intent("net.obralix.pws.SEND_LOGS");
                        intent.putExtra("port", socket.getLocalPort());
                        intent.putExtra("token", token);

                        logger.debug("logserver started on " + socket.getLocalPort());
                        try {
                            mActvityReference.get().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            /**
                             * This will occur in case the User has deleted the PSWS app from the personal profile.
                             * Hence handling this error gracefully.
                             */
                            logger.error("Unable to find activity "+ "net.obralix.pws.SEND_LOGS" + " User must have removed the Pulse Secure App from " +
                                    " Personal Profile");
                            // Returning here skips the upload below, but the finally block still
                            // closes the server socket.
                            mDialog.dismiss();
                            displayMissingAppDialog();
                            return;
                        }

                        client = socket.accept();
                        logger.debug("logserver got a connection");
                        // Reads also time out after 2000 ms, so a receiver that connects but stays
                        // silent cannot block the thread.
                        client.setSoTimeout(2000);
                        byte[] expected = token.getBytes(StandardCharsets.UTF_8);
                        byte[] received = new byte[expected.length];
                        // readFully waits for exactly the token's length, 36 bytes for a UUID
                        // string, and throws EOFException if the stream ends sooner.
                        new DataInputStream(client.getInputStream()).readFully(received);
                        // MessageDigest.isEqual compares every byte without stopping at the first
                        // difference. A mismatch throws before any log data is written.
                        if (!MessageDigest.isEqual(expected, received)) {
                            throw new IOException("log receiver sent a wrong token");
                        }
                        os = client.getOutputStream();
                        // The archive is written straight into the socket. An absent workspace id
                        // becomes "" here, whereas emailLogs above received null.
                        LogSupport.archiveLogs(os, mAndroidWrapper.getPrefs().getString("workspaceId",""), uris, false);
                    } catch (IOException e) {
                        // A failed transfer only shows a snackbar; the upload below still runs.
                        PSSnackBar.show(mActvityReference.get(), mActvityReference.get().getString(R.string.failed_sending_logs), Toast.LENGTH_SHORT);
                        logger.error("Failed sending logs", e);
                    } finally {
                        try {
                            if(socket != null) {
                                socket.close();
                            }
                        } catch (IOException e) {
                            //ignored
                        } finally {
                            // The nested finally closes the output stream even if closing the
                            // server socket throws.
                            if(os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    //ignored
                                }
                            }
                        }
                        if(client != null) {
                            try {
                                client.close();
                            } catch (IOException e) {
                                //ignored
                            }
                        }
                    }
                    // Reached after both a successful and a failed socket transfer; any exception
                    // from the upload is only logged.
                    try {
                        mProto.sendFileUris(uris);
                        if(AnalyticsManager.getInstance()!= null) {
                            AnalyticsManager.getInstance().sendEvent("PWS", "Send Logs", "Upload To PWS Server", 1L);
                            AnalyticsManager.getInstance().sendEvent("PWS", "Send Logs", "Email", 1L);
                        }
                    } catch (Exception e) {
                        logger.error("failed send logs", e);
                    }
                    logger.debug("Sent logs");
                    // Dismissed here on every path except the missing-activity return, which
                    // already dismissed it.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }, "logsender");
            t.start();
        }
    }

    /**
     * Called from the worker thread, so the dialog is built here but shown through runOnUiThread.
     */
    private void displayMissingAppDialog() {
        if(mActvityReference.get() == null) {
            return;
        }
        final AlertDialog.Builder dialog = new PSDialogBuilder(mActvityReference.get());
        dialog.setTitle(mActvityReference.get().getString(R.string.app_not_installed_inpersonal_profile_title));
        dialog.setMessage(mActvityReference.get().getString(R.string.app_notinstalled_in_personal_profile_message));
        dialog.setPositiveButton(mActvityReference.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mActvityReference.get().runOnUiThread(new Runnable() {
            @Override public void run() {
                dialog.show();
            }
        });
    }
}
