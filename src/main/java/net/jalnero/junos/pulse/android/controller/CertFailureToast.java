/*
 * Posted by CertAuthTask when no certificate, chain or private key is available; it shows the
 * connection-error toast with the check-certificate hint, hides the loader and cancels the
 * sign-in, without consulting connectionErrorShown.
 */
package net.jalnero.junos.pulse.android.controller;

import android.widget.Toast;

import net.obralix.obralix.R;

/**
 * Present connection error toast for cert auth failure.
 */
class CertFailureToast implements Runnable {
    final CertAuthTask task;

    CertFailureToast(CertAuthTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.controller.activity, task.controller.activity.getString(R.string.junos_connection_exception_toast) + task.controller.activity
                        .getString(R.string.check_certificate),
                Toast.LENGTH_LONG).show();
        task.controller.hideLoader();
        task.controller.cancelSignIn();
    }
}
