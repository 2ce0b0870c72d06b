/*
 * Android Service shell that hands its lifecycle to a VpnService object created in onCreate.
 * Low-memory, destroy and bind calls are forwarded to that object, and binding returns its binder.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.jalnero.junos.pulse.android.util.Log;

public class VpnServiceLegacy extends Service 
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d(TAG, "onStartCommand " + flags + startId + intent);
		// Start requests are only logged here; the real work goes through onCreate and binding.
		return 0;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// m_impl stays null until this runs, and onLowMemory, onDestroy and onBind dereference it,
		// so they depend on the system calling onCreate first.
		m_impl = new VpnService();
		m_impl.onCreate(getApplicationContext(), this);
	}
	
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		m_impl.onLowMemory();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		m_impl.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		Log.d(TAG, "client Bound");
		return m_impl.onBind(intent);
	}
	
	private VpnService m_impl = null;
	private String TAG = "vpnservicelegacy";
}
