package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.util.Log;

/**
 * Broadcast receiver whose only job is to hand the event to native code through clearswitchtovod.
 */
public class DismissSwitchToSdpVodReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("DismissSwitchToSdpVodReceiver::onReceive");
    	clearswitchtovod();
    }

    /**
     * Implemented in native code, which can't be had here: the stand-in engine keeps no
     * switch-to-VOD prompt, so there is nothing to clear.
     */
    public void clearswitchtovod() { }
    
}
