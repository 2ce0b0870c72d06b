/*
 * Binds to the virtual VPN service by class name and bridges it to a Listener. Once the binder
 * arrives, a callback object is registered with the service, and each service event is forwarded
 * to the matching Listener method. The expected order is construction, startBinding, then
 * onConnected. After that, prepareToConfigureVpnInterface, startReadingFromInterface and
 * stopMonitoringAsReconnectInProgress act on mInterface, and unbindVirtualService stops monitoring
 * and releases the binding. The public calls into the service check mInterface for null and log
 * RemoteException instead of throwing.
 */
package net.jalnero.junos.pulse.android.vpn;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpnservice.IVirtualVpnInterface;
import net.jalnero.junos.pulse.android.vpnservice.IVirtualVpnServiceCallback;

public class VirtualVpnServiceConn implements ServiceConnection{
    private String TAG = "VpnServiceVirtualConn";
    private Context mContext;
    public IVirtualVpnInterface mInterface;
    private Listener mCallback;
    private static final String VPN_SERVICE_VIRTUAL =
    		"net.jalnero.junos.pulse.android.vpnservice.VpnServiceVirtual";
    
    /**
     * Forwards service events to mCallback; a completed read is reported as
     * onDataAvailableInInterface, and a disconnect as onConnectionClosedByUser.
     */
    private final IVirtualVpnServiceCallback mServiceCallback = new IVirtualVpnServiceCallback() {
		@Override
		public void onInterfaceEstablishFailed() throws RemoteException {
			mCallback.onInterfaceEstablishFailed();
		}

		@Override
		public void onInterfaceEstablishSuccess() throws RemoteException {
			mCallback.onInterfaceEstablishSuccess();
		}

		@Override
		public void onReadSuccessful() throws RemoteException {
			mCallback.onDataAvailableInInterface();
		}

		@Override
		public void onVpnDisconnected() throws RemoteException {
			Log.d(TAG, "Connection Closed by user");
			mCallback.onConnectionClosedByUser();
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

    public VirtualVpnServiceConn(Listener mCallback, Context context) {
		Log.d(TAG, "VirtualServiceConn");
		this.mCallback = mCallback;
		this.mContext = context;
        
        // On Android 12 and later, exact alarms need the user's permission; if it is missing, the
        // settings screen for it is opened in a new task because the context may not be an
        // activity.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Log.d("VirtualVpnServiceConn", "Can Schedule Alarms value: "+alarmManager.canScheduleExactAlarms());
            if(!alarmManager.canScheduleExactAlarms()){
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
	}

    public interface Listener {
        void onConnected();
        void onInterfaceEstablishFailed();
        void onInterfaceEstablishSuccess();
        void onDataAvailableInInterface();
        void onConnectionClosedByUser();
        void onBindFailed();
    }
    
    /*
	 * Binds to the virtual VPN service.
	 */
    private void bindVirtualService() throws RemoteException {
    	Log.d(TAG, "bindVirtualService method called");
    	Intent virtualVpnServiceIntent = new Intent();
    	virtualVpnServiceIntent.setClassName(mContext, VPN_SERVICE_VIRTUAL);
		// BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
		// onServiceConnected.
		mContext.bindService(virtualVpnServiceIntent, this,
				Context.BIND_AUTO_CREATE);
    }

    public void startBinding() {
    	Log.d(TAG, "VirtualServiceConn startBinding");
		try {
			bindVirtualService();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
			mCallback.onBindFailed();
		}
	}

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
    	Log.d(TAG, "on Virtual Vpn Service Connected");
    	// mInterface is set here, and onConnected fires only when it is non-null.
    	mInterface = IVirtualVpnInterface.Stub.asInterface(service);
    	try {
			mInterface.registerCallback(mServiceCallback);
		} catch (RemoteException e1) {
			Log.e(TAG, e1.getMessage());
		}
        if(mInterface!= null){
            mCallback.onConnected();
        }
    }

    public void prepareToConfigureVpnInterface(List<String> address, AppVpn.Action action) {
    	if (mInterface != null) {
    		try {
    			Log.d(TAG, "Interface is going to be Established");
				// The action is sent as its enum ordinal, so the order of the AppVpn.Action
				// constants defines the integer the service receives.
				mInterface.startToConfigureVpnInMonitoringMode (address, action.ordinal());
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
    	}
    }
    
    public void stopMonitoringAsReconnectInProgress() {
    	if (mInterface != null) {
    		try {
    			mInterface.stopMonitoring();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
    	}
    }

    public void startReadingFromInterface() {
    	try {
    		if(mInterface != null){
    			mInterface.readFromVirtualInterface();
    		}else{
    			Log.e("Virtual interface not available");
    		}
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mInterface = null;
        Log.d(TAG, "Service is disconnected");
    	unbindVirtualService();
    }
    
    public void unbindVirtualService() {
    	if (mInterface != null) {
    		// Stop monitoring before unbinding
    		try {
				// Monitoring is stopped before unbinding, and unbindService throws
				// IllegalArgumentException when the connection is not bound, which is caught here.
				mInterface.stopMonitoring();
    		} catch (android.os.RemoteException e) {
    			Log.e(TAG, e.getMessage());
    		}
    		
			try {
                mContext.unbindService(this);
                Log.d(TAG, "Unbinding Service");
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		}
            // Clearing mInterface makes the later calls into the service skip their work until a
            // new connection arrives.
            mInterface = null;
    	}	
    }
}
