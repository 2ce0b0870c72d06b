/*
 * Base activity for React-hosted screens that relays VPN connection-state broadcasts to React as
 * "connectionStatusEventUpdate" events and offers VPN and layout helpers. registerStateReceiver
 * listens for the in-app CONNECTION_STATE_CHANGE broadcast and turns its "STATE" extra into a
 * numeric code. sendStatusEvent passes that code through mapToStatusValue and emits it with the
 * active profile name. The helpers read the JunosApplication singleton for sign-in and connection
 * flags. The only state is connectionReceiver, and each registerStateReceiver call should be
 * balanced by unregisterStateReceiver.
 */
package net.obralix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.obralix.connectionstatuseventemitter.ConnectionStatusEvent
import com.obralix.enummanager.Enums
import net.jalnero.junos.pulse.android.IConnectionStatus
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.vpn.VPNManager
import net.obralix.infra.UiModeManager
import net.obralix.modules.vpn.IVpnProfileManager
import net.obralix.modules.vpn.VpnProfileManager
import net.obralix.react.ReactInstanceHolder
import net.obralix.components.ComponentRegistry

abstract class PulseReactBaseActivity : AppCompatActivity() {

    /**
     * Holds the one receiver this activity has registered; null whenever none is registered.
     */
    private var connectionReceiver: BroadcastReceiver? = null;

    private fun getConnectionStatus(): IConnectionStatus {
        return getJunosApplication().connectionStatusManager;
    }

    protected fun getJunosApplication(): JunosApplication {
        return JunosApplication.getApplication();
    }

    /**
     * Each call builds a new manager bound to this activity; no instance is cached.
     */
    protected fun createVpnProfileManager(): IVpnProfileManager {
        return VpnProfileManager(this);
    }

    /**
     * Each call builds a new VPNManager from the app singleton, the package name and this
     * activity.
     */
    protected fun getVpnManager(): VPNManager {
        return VPNManager(
            getJunosApplication(),
            packageName,
            this,
        );
    }

    /**
     * A screen counts as a phone when its size bucket is below LARGE. For example, NORMAL (2) is
     * less than LARGE (3), so this returns true, while LARGE and XLARGE return false.
     */
    protected fun isPhoneLayout(): Boolean {
        val xlarge =
            (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        val displayMetrics = DisplayMetrics();
        windowManager.defaultDisplay.getMetrics(displayMetrics);
        return !(xlarge);
    }

    /**
     * Returns true only when signed in and no VPN session is active, connecting or reconnecting.
     */
    protected fun isReadyToConnect(): Boolean {
        return getConnectionStatus().isSignedIn &&
            !getJunosApplication().isVpnConnected &&
            !getJunosApplication().isVpnReConnecting &&
            !getJunosApplication().isVpnConnecting;
    }

    // Maps a VPN state code to the status value sent to React; 0 means no event is sent
    protected fun mapToStatusValue(status: Int): Int {
        // Codes 1, 2 and 5 each get their own state. Code 4 and any unlisted code fall to
        // DISCONNECTED, so the receiver's 4 becomes DISCONNECTED while 3 yields 0.
        when (status) {
            1 -> return Enums.CONNECTION_STATUS_CONNECTING.value
            2 -> return Enums.CONNECTION_STATUS_CONNECTED.value
            3 -> return 0
            5 -> return Enums.CONNECTION_STATUS_REASSERTING.value

            else -> return Enums.CONNECTION_STATUS_DISCONNECTED.value
        }
    }

    protected fun sendStatusEvent(status: Int) {
        // Events are dropped, not queued, while React has no instance manager or current context.
        val reactInstanceManager = ReactInstanceHolder.getReactInstanceManager() ?: return;
        if (reactInstanceManager.currentReactContext == null) return;

        val connectionResolver = ComponentRegistry.getInstance().connectionResolver;
        val currentConnection = JunosApplication.getApplication().activeProfileName;
        // Without an active profile name there is nothing to label the event with, so nothing is
        // sent.
        if (currentConnection.isNullOrEmpty()) return;
        if (currentConnection.isBlank()) return;


        val connectionStatus = mapToStatusValue(status);
        if (connectionStatus == 0) return;

        val map: WritableMap = Arguments.createMap();
        map.putString("connectionName", currentConnection);
        map.putInt("status", connectionStatus);
        // If resolveConnection throws, the failure is only logged and the event still goes out
        // without the "applicableActions" key.
        try {
            val applicableActions = connectionResolver.resolveConnection(currentConnection);
            map.putString("applicableActions", applicableActions);
        } catch (e: Exception) {
            Log.e("TAG", "onReceive: " + e.localizedMessage);
        }

        ConnectionStatusEvent.getInstance().sendEvent("connectionStatusEventUpdate", map);
    }

    protected open fun registerStateReceiver() {
        // Unregistering first means repeated calls replace the receiver rather than stacking
        // duplicates.
        unregisterStateReceiver();

        connectionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The extra is compared against string resources, and any state other than
                // connected or disconnected is ignored.
                val connectionState = intent.getStringExtra("STATE");
                if (connectionState == getString(R.string.connection_state_connected)) {

                    sendStatusEvent(2);
                    // The UI mode check runs only on the connected state, after the event has been
                    // sent.
                    UiModeManager(this@PulseReactBaseActivity).checkUiModeChange();

                } else if (connectionState == getString(R.string.connection_state_disconnected)) {

                    sendStatusEvent(4);
                }
            }
        };

        val iFil = IntentFilter("net.obralix.obralix.CONNECTION_STATE_CHANGE");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from being delivered to this
        // receiver.
        ContextCompat.registerReceiver(this, connectionReceiver, iFil, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    protected open fun unregisterStateReceiver() {
        if (connectionReceiver != null) {
            // unregisterReceiver throws for a receiver that is not registered, so clearing the
            // field afterwards makes a second call a no-op.
            unregisterReceiver(connectionReceiver);
        }
        connectionReceiver = null;
    }

}
