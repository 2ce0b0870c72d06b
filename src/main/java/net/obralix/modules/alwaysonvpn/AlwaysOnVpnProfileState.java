/*
 * Singleton that turns VPN profile state events into work for StartAppService. Each callback maps
 * to one action string and enqueues an Intent carrying it, using the application as context.
 * connect also registers this instance with the application as its VPN profile state handler
 * before sending the start-connection action. Apart from the single instance, no state is kept.
 */
package net.obralix.modules.alwaysonvpn;

import android.content.Intent;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.vpnprofile.IVpnProfileState;

public class AlwaysOnVpnProfileState implements IVpnProfileState {

	private static AlwaysOnVpnProfileState mInstance;
	private final String TAG = AlwaysOnVpnProfileState.class.getName();

	public static final String ACTION_START_CONNECTION = "startConnection";
	public static final String ACTION_DEVICE_IN_DOZE_MODE = "deviceInDozeMode";
	public static final String ACTION_REPORT_SESSION_CONNECTED = "reportSessionConnected";

	private static final String START_APP = "net.obralix.modules.always_on_vpn.START_APP";

	private AlwaysOnVpnProfileState() {

	}

	/**
	 * Lazily creates the one instance on the first call; later calls return the same object.
	 */
	public static AlwaysOnVpnProfileState getInstance() {

		if (mInstance == null) {
			mInstance = new AlwaysOnVpnProfileState();
		}

		return mInstance;
	}

	/**
	 * Only method that registers this instance with the application; reconnect and the report
	 * methods send their action without registering.
	 */
	public void connect() {
		JunosApplication.getApplication().registerVpnProfileState(this);
		sendBroadcastToAlwaysOnVpn(ACTION_START_CONNECTION);
	}

	@Override
	public void reconnect(String profileName) {
		sendBroadcastToAlwaysOnVpn(ACTION_START_CONNECTION);
	}

	@Override
	public void reportNotInDozeMode() {
		sendBroadcastToAlwaysOnVpn(ACTION_DEVICE_IN_DOZE_MODE);
	}

	@Override
	public void reportSessionConnected() {
		sendBroadcastToAlwaysOnVpn(ACTION_REPORT_SESSION_CONNECTED);
	}

	private void sendBroadcastToAlwaysOnVpn(String action) {
		Log.d(TAG, "enqueueing StartAppService with action:" + action);
		// The action set on the next line replaces START_APP as the Intent's action, so the
		// service receives only the action argument.
		Intent intent = new Intent(START_APP);
		intent.setAction(action);
		StartAppService.enqueueWork(JunosApplication.getApplication(), intent);
	}
}
