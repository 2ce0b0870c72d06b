/*
 * Forwards every non-null broadcast to the application's idleModeTriggered, whatever its action;
 * the action is only logged.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;

public class IdleModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("IdleModeReceiver, onReceive");
    	// A null intent is ignored, so it never triggers idle mode.
    	if( intent != null ) {
    		Log.d("Intent action = " + intent.getAction());
    		JunosApplication.getApplication().idleModeTriggered();
    	}
    }

}
