package net.jalnero.junos.pulse.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.http.SslCertificate;

import net.obralix.obralix.R;

/**
 * The dialogs about the gateway's server certificate: the warning that lets the user accept an
 * untrusted certificate (showing who it was issued to and by), and the notice that a certificate
 * was refused.
 */
public class AlertDialogUtil {
    /**
     * Holds at most one certificate warning; showing a new one dismisses the previous one first.
     */
    private static AlertDialog sslCertErrorDialog;

    public static class CertAlertDialog {
        public interface SslErrorHandlerListener {
            void onAccept();

            void onCancel();
        }
    }

    public static void showSSLCertErrorDialog(final CertAlertDialog.SslErrorHandlerListener listener,
                                              SslCertificate certificate, Activity activity) {
        // The earlier dialog goes first, so two warnings don't stack and an older listener can't
        // answer later.
        dismissSSLCertErrorDialog();
        // Not cancelable: back and outside taps don't close it; only the buttons or
        // dismissSSLCertErrorDialog do.
        sslCertErrorDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.security_warn)
                .setMessage(activity.getString(R.string.invalid_cert_warn) + describe(certificate))
                .setCancelable(false)
                .setPositiveButton(R.string.accept, (dialog, which) -> listener.onAccept())
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onCancel())
                .create();
        // A finishing activity can't show a window. The dialog is then built but not shown, and
        // stays held until dismissed.
        if (!activity.isFinishing()) {
            sslCertErrorDialog.show();
        }
    }

    /** The same warning, over the React Native screen that hosts the sign-in view. */
    public static void showSSLCertErrorDialogForRN(CertAlertDialog.SslErrorHandlerListener listener,
                                                   SslCertificate certificate, Activity activity) {
        showSSLCertErrorDialog(listener, certificate, activity);
    }

    public static void dismissSSLCertErrorDialog() {
        if (sslCertErrorDialog != null && sslCertErrorDialog.isShowing()) {
            sslCertErrorDialog.dismiss();
        }
        // Cleared even when it was not showing.
        sslCertErrorDialog = null;
    }

    /**
     * Has no listener and is not kept in sslCertErrorDialog; OK only closes it.
     */
    public static void viewInvalidCertAlertDialogWithURLConn(SslCertificate certificate, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.security_warn)
                .setMessage(context.getString(R.string.invalid_cert_warn) + describe(certificate))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private static String describe(SslCertificate certificate) {
        // A null certificate gives the bare warning. Otherwise the subject DN and then the issuer
        // DN follow a blank line.
        if (certificate == null) {
            return "";
        }
        return "\n\n" + certificate.getIssuedTo().getDName() + "\n" + certificate.getIssuedBy().getDName();
    }
}
