/*
 * Broadcast receiver that only logs the action of each intent it gets; a null intent or action
 * returns silently, and any exception is logged instead of escaping onReceive.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.util.Log;

public class PowerReceiver extends BroadcastReceiver {
    
	private static final String TAG = "SecurityShield";
    
	@Override
 	public void onReceive(Context ctx, Intent intent) {
		try {
			if (intent == null) {
				return;
			}
			
			String action = intent.getAction();
		    if (action == null) {
		        return;
		    }
		    
			Log.d(TAG, "Power Receiver called. " + action);
			
		} catch (Exception ex) {
			Log.e(TAG, "error in Power Receiver", ex);
		    return;
		}

	}
}
