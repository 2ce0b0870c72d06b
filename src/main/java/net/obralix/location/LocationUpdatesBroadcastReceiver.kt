/*
 * Relays location results that reach this receiver as a second broadcast limited to the app's own
 * package.
 */
package net.obralix.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.LocationResult

/**
 * Receiver for handling location updates.
 */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(LocationService.TAG, "LocationUpdatesBroadcastReceiver:onReceive")
        intent?.let {
            // Intents with any other action are ignored.
            if ("net.obralix.location.LocationUpdatesBroadcastReceiver.ACTION_LOCATION_UPDATE" == it.action) {

                val  newLocation = LocationResult.extractResult(it)

                val newLocationIntent = Intent("ACTION_LOCAL_LOCATION_UPDATE")
                // The result is re-sent under the standard Play services extra key, so listeners
                // can read it the usual way.
                newLocationIntent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", newLocation)
                // This limits delivery to the app's own package. A null context throws here.
                newLocationIntent.setPackage(context!!.packageName)
                context.sendBroadcast(newLocationIntent)
            }
        }
    }

}
