/*
 * Posted by CertAuthTask to show the connection-error toast with the check-certificate hint and
 * hide the loader. Both happen only when the controller has not already shown a connection error,
 * and the sign-in is never cancelled here.
 */
package net.jalnero.junos.pulse.android.controller;

import android.widget.Toast;

import net.obralix.obralix.R;

/**
 * Present connection error toast for cert auth.
 */
class ConnectionErrorToast implements Runnable {
    final CertAuthTask task;

    ConnectionErrorToast(CertAuthTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.controller.connectionErrorShown) {
            Toast.makeText(task.controller.activity,
                    task.controller.activity.getString(R.string.junos_connection_exception_toast) + task.controller.activity.getString(R.string.check_certificate),
                    Toast.LENGTH_LONG)
                    .show();
            task.controller.hideLoader();
        }
    }
}
