/*
 * Starts the VPN on any broadcast it receives by calling startVpn on the application, without
 * checking the intent or its action.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.util.Log;

public class VpnSetupReceiver extends BroadcastReceiver {

	private IJunosApplication getJunosApplication(Context context) {
		// The cast requires the Application object to implement IJunosApplication, or it throws.
		return (IJunosApplication)context.getApplicationContext();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("VpnSetupReceiver", "onReceive, startVpn");
		getJunosApplication(context).startVpn();
	}

}
