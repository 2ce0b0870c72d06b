/*
 * Carries the outcome of a certificate sign-in from CertAuthTask onto the UI thread. On failure it
 * shows a toast, records the auth failure on the Knox service and cancels the sign-in. On success
 * it either loads the returned url in the controller's web view, or, when authentication runs
 * without UI, hands the task's own url and cookies to the authenticator on the controller's
 * executor.
 */
package net.jalnero.junos.pulse.android.controller;

import android.widget.Toast;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.obralix.obralix.R;

/**
 * User certificate authentication done.
 */
class AuthResultTask implements Runnable {
    final CertAuthTask task;
    /**
     * True when the certificate client threw; result is then the empty string and is not read.
     */
    final boolean failed;
    /**
     * Url from the certificate HTTP client, or the fallback url when the client returned null.
     */
    final String result;

    AuthResultTask(CertAuthTask task, boolean failed, String result) {
        this.task = task;
        this.failed = failed;
        this.result = result;
    }

    @Override
    public void run() {
        if (failed) {
            // Only the toast depends on connectionErrorShown; the status updates and the
            // cancellation below run either way.
            if(!(task.controller.connectionErrorShown)) {
                Toast.makeText(task.controller.activity,
                        task.controller.activity.getString(R.string.junos_connection_exception_toast) + task.controller.activity.getString(R.string.check_certificate),
                        Toast.LENGTH_LONG)
                        .show();
            }
            VpnSamsungKnoxService.setAuthFailedString("Failure Accessing Android's Credential Storage");
            VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
            task.controller.hideLoader();
            task.controller.cancelSignIn();
        } else {
            Log.d(" mIsAuthProcessInBackground :" + task.controller.authInProgress);
            // This flag picks the path: false loads result in the web view, while true ignores
            // result and re-authenticates from the task's url and cookies.
            if (!task.controller.authInProgress) {
                // Load the result url in the web view.
                Log.d("Load url in web view Browser" + result);
                task.controller.webView.loadUrl(result, task.controller.extraHeaders);
            } else {
                // UI less authentication scenario
                task.controller.executor.submit(() -> {

                    // Runs on the executor, off the UI thread; any missing url, alias or
                    // authenticator silently skips authentication.
                    if (task.url != null && task.alias != null && task.authenticator != null) {
                        Log.d("Proceed Login Via UI-less, cookies = " + task.alias);
                        task.authenticator.authenticateWithHostChecker(task.controller.profile, task.url, task.cookies);
                    }
                });
            }
        }
    }
}
