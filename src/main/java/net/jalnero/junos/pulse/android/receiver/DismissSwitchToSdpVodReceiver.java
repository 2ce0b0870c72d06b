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
     * Implemented in native code, so the library that provides it has to be loaded before a
     * broadcast arrives.
     */
    public native void clearswitchtovod();
    
}
