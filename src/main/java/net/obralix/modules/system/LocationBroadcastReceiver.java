package net.obralix.modules.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * Registered by DpcApplication for {@link LocationManager#PROVIDERS_CHANGED_ACTION}: when the user
 * turns location on or off it tells a running LocationService, through the app-local
 * "locationStatusChangeIntent" broadcast, so the service clears or shows its prompt to enable GPS.
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        // This carries only the flag that the status changed. The receiving service reads the new
        // location state itself.
        Intent statusIntent = new Intent("locationStatusChangeIntent");
        statusIntent.putExtra("locationStatusChanged", true);
        // Limiting delivery to this package keeps the broadcast from reaching other apps'
        // receivers.
        statusIntent.setPackage(context.getPackageName());
        context.sendBroadcast(statusIntent);
    }
}
