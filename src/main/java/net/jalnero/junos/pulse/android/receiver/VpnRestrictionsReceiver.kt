/*
 * Handles the app-restrictions-changed broadcast by having the application re-apply its
 * configuration. A null intent is logged as an error, and any other action is ignored.
 */
package net.jalnero.junos.pulse.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.util.Log

class VpnRestrictionsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        if (intent == null) {
            Log.e("VpnRestrictionsReceiver, intent null")
            return
        }
        if (Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED == intent.action) {
            Log.d("Broadcast receiver action ACTION_APPLICATION_RESTRICTIONS_CHANGED")
            // Runs on every restrictions change, with no check of what changed.
            JunosApplication.getApplication().applyAppConfiguration()
        }
    }
}
