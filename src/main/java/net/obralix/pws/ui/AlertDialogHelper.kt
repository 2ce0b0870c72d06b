package net.obralix.pws.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

object AlertDialogHelper {
    /**
     * Variable to track show alert.
     */
    private var dialog: AlertDialog? = null

    /**
     * Returns a boolean to indicate if alert is showing.
     */
    @JvmStatic
    fun isDialogShowing(): Boolean {
        val currDialog: AlertDialog? = dialog
        return if (currDialog != null) {
            // Returns false after a button dismissal, because the reference is cleared then.
            currDialog.isShowing()
        } else false
    }

    /**
     * The method creates the alert dialog using themedAlertBuilder.
     */
    private fun createDialog(context: Context) {
        val builder: AlertDialog.Builder = ThemedAlertBuilder(context)
        // Cancelable, so back or an outside tap closes it without clearing the reference, and
        // isDialogShowing then relies on isShowing().
        builder.setCancelable(true).setTitle(R.string.login_failure_title)
                .setMessage(R.string.login_failure_message)
                .setPositiveButton(R.string.login_failure_button_text) { dialogInterface, i -> dismissDialog(dialogInterface, i) }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * The method shows the login failure dialog to the user, when the login is failed.
     */
    @JvmStatic
    fun showDialog(context: Context) {
        // Throws ClassCastException unless the context is an Activity.
        val activity = context as Activity
        // Each call builds a new dialog and drops the reference to any earlier one.
        activity.runOnUiThread { createDialog(context) }
    }

    /**
     * The method dismisses the login failure dialog.
     */
    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
        dialog = null
    }
}
