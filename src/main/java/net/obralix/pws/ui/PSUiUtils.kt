/*
 * Shows a cancelable no-network alert on the UI thread and stores it in alertDialog, which
 * isDialogShowing reads.
 */
package net.obralix.pws.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import kotlin.jvm.JvmStatic
import net.obralix.pws.R

object PSUiUtils {

    var alertDialog: AlertDialog? = null

    /**
     * The context must be an Activity, or the cast throws ClassCastException before anything is
     * shown.
     */
    @JvmStatic
    fun noNetworkDialog(context: Context) {
        (context as Activity).runOnUiThread {
            val builder = PSDialogBuilder(context)
                .setCancelable(true)
                .setTitle(R.string.no_network_connection_title)
                .setMessage(R.string.no_network_connection_message)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    alertDialog = null
                }
            // Each call replaces the stored reference, so only the latest dialog is tracked.
            alertDialog = builder.create()
            alertDialog?.show()
        }
    }

    @JvmStatic
    val isDialogShowing: Boolean
    get() {
        // A dialog cancelled without pressing OK stays referenced but reports not showing.
        alertDialog?.let {
            if (it.isShowing) {
                return true
            }
        }
        return false
    }

}
