/*
 * Broadcast receiver for airplane-mode changes. It stops early on a null intent, a null or
 * different action, or when SettingsUtil reports the application disabled; otherwise it logs the
 * call and reads the current airplane-mode setting. Exceptions are caught and logged rather than
 * thrown out of onReceive.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;

public class AirplaneModeChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "SecurityShield";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		try{
		
			if (intent == null) {
				Log.d(TAG, "AirplaneModeChangeReceiver- null intent received");
				return;
			}
			
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			
			if (!(action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))){
				return;
			}
			
			// Nothing past this point runs while the application is disabled, so the settings read
			// below only happens for enabled installs.
			if (SettingsUtil.isApplicationEnabled() == false) {
				return;
			}
			
			Log.d(TAG, "AirplaneModeChangeReceiver called");
			// AIRPLANE_MODE_ON is read from system settings with 0 as the fallback when it is
			// unset; a nonzero value means airplane mode is on.
			int airplaneMode = Settings.System.getInt(
	              ctx.getContentResolver(), 
	              Settings.System.AIRPLANE_MODE_ON, 0);
	
			if (airplaneMode != 0){
			}
		} catch (Exception ex) {
			Log.e(TAG, "error in AirplaneModeChangeReceiver", ex);
		}
	}
	
}
