/*
 * Switches the app's UI between classic and neux modes when the server supplies a mode and the
 * user has no stored choice. checkUiModeChange compares the server's mode with the mode implied by
 * the key_enable_react_ui boolean preference. On a mismatch it calls switchUiMode, which either
 * asks for a restart or notifies the switch to classic. The user's own choice is kept separately
 * in the prefs_ui_mode store, which the companion reads and writes.
 */
package net.obralix.infra

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.PrefUtils
import net.jalnero.junos.pulse.android.R
import net.obralix.connection.UiPreferenceNotifier

class UiModeManager(private val activity: Activity) {

    fun checkUiModeChange() {
        val uiModeFromServer = JunosApplication.getApplication().getUiModeFromServer()

        // Both conditions must hold: a saved choice always takes priority over the server, and a
        // null, empty or blank server value leaves the UI unchanged.
        if (getUiMode() == UI_MODE_UNDEFINED && !uiModeFromServer.isNullOrBlank()) {
            // when user has not explicitly changed the value, the mode sent by the server is treated as the selected one

            val isNeuxMode =
                uiModeFromServer.equals("neux", true)
            // Matching ignores case, so "NEUX" also selects neux, while "classic" or "abc" both
            // map to UI_MODE_CLASSIC.
            val selectedModeFromServer: Int
            if (isNeuxMode) {
                selectedModeFromServer = UI_MODE_NEUX
            } else {
                // any other value falls back to the classic ui
                selectedModeFromServer = UI_MODE_CLASSIC
            }

            // the react ui flag being set means the classic ui is in use
            val currentUiMode = if (PrefUtils.getBooleanPrefs(JunosApplication.getApplication(), "key_enable_react_ui")) {
                UI_MODE_CLASSIC
            } else {
                UI_MODE_NEUX
            }

            // When the two modes are equal nothing happens, so repeated checks show no dialog and
            // send no notification.
            if (currentUiMode != selectedModeFromServer) {
                //need to switch the ui mode
                switchUiMode(currentUiMode, selectedModeFromServer)
            }
        }
    }

    private fun switchUiMode(currentUiMode: Int, selectedModeFromServer: Int) {
        // Only the two cross combinations act; any other pair of codes is ignored.
        if (currentUiMode == UI_MODE_CLASSIC && selectedModeFromServer == UI_MODE_NEUX) {
            showRestartDialog(true)
        } else if (currentUiMode == UI_MODE_NEUX && selectedModeFromServer == UI_MODE_CLASSIC) {
            UiPreferenceNotifier(JunosApplication.getReactNativeApplicationContext()).switchToClassicUi(selectedModeFromServer)
        }
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so the restart button is the
     * only way out.
     */
    private fun showRestartDialog(isEnableNetUi: Boolean) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.restart_port_desc)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.restart) { dialog, _ ->
            onRestartConfirmed(isEnableNetUi, dialog)
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun onRestartConfirmed(isEnableNetUi: Boolean, dialog: DialogInterface) {
        // Stores the inverse of the flag: passing true writes false, which checkUiModeChange then
        // reads as neux.
        PrefUtils.saveToBooleanPrefs(activity, "key_enable_react_ui", isEnableNetUi.not())
        // Closes every activity in this task's affinity, so the new preference applies when the
        // app is reopened.
        activity.finishAffinity()
        dialog.cancel()
    }

    companion object {
        /**
         * These are distinct codes, and UI_MODE_UNDEFINED is also the default when no selection
         * has been saved.
         */
        const val UI_MODE_UNDEFINED = 70
        const val UI_MODE_CLASSIC = 71
        const val UI_MODE_NEUX = 72

        @JvmStatic
        fun getUiMode(): Int {
            val preferences = JunosApplication.getApplication().getSharedPreferences("prefs_ui_mode", Context.MODE_PRIVATE)

            return preferences.getInt("key_selected_ui_mode", UI_MODE_UNDEFINED)
        }

        @JvmStatic
        fun setUiMode(mode: Int) {
            // Skips the write when the stored value already matches. apply() updates the in-memory
            // preferences at once, so getUiMode sees the new value immediately.
            if (getUiMode() == mode) return
            val pref = JunosApplication.getApplication().getSharedPreferences("prefs_ui_mode", Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putInt("key_selected_ui_mode", mode).apply()
        }
    }
}
