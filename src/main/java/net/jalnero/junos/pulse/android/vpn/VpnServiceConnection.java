/*
 * Binds to the VPN service in a separate process and wraps its IVpnInterface binder; each accessor
 * returns a fixed fallback (null, 0, "", an empty array or the disconnected state) when unbound or
 * on RemoteException. startVpn saves the VpnParams and, if not yet bound, sets mStartVpnFlag and
 * starts and binds the service; onServiceConnected then replays startVpn if the user is signed in
 * and mKillProcessflag is clear. reportInIdleMode sets mKillProcessflag and kills the remote
 * process, and reportNotInIdleMode restarts with the saved params and clears the flag. An
 * unexpected disconnection restarts the service with mStartVpnFlag set. A callback stub registered
 * on connect receives session-ended and disabled events and clears the saved params or logs out.
 */
package net.jalnero.junos.pulse.android.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.List;

import net.jalnero.junos.pulse.android.AppVisibilityUtil;
import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpnservice.IVpnInterface;
import net.jalnero.junos.pulse.android.vpnservice.IVpnInterfaceCallback;
import net.jalnero.junos.pulse.android.vpnservice.VpnAdvanceGatewayStatus;
import net.jalnero.junos.pulse.android.vpnservice.VpnGatewayStatus;
import net.jalnero.junos.pulse.android.vpnservice.VpnParams;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.jalnero.junos.pulse.android.vpnservice.VpnService;

public class VpnServiceConnection implements ServiceConnection
{
	/*
	 * Variables holding vpn params
	 */
	private IVpnInterface mInterface;
	/**
	 * Also used as IJunosApplication by a direct cast, so it must be the application object or
	 * every call using getApplicationReference throws ClassCastException.
	 */
	private Context mContext;
	/**
	 * Last params given to startVpn, replayed after reconnect or idle exit; vpnSessionEnded clears
	 * them for codes other than the two cookie codes.
	 */
	private VpnParams mVpnParams;
	/**
	 * Set when a start is requested before binding or after a disconnect; consumed and cleared in
	 * onServiceConnected.
	 */
	private boolean mStartVpnFlag;
	/**
	 * Set by reportInIdleMode; while true, onServiceConnected skips the restart and leaves it to
	 * reportNotInIdleMode.
	 */
	private boolean mKillProcessflag;
	/**
	 * One-shot: cleared after onServiceConnected invokes it, and replaced on every startVpnService
	 * call.
	 */
	private ServiceConnectedCallback m_callback;
	/**
	 * startVpnService always binds to this class, whatever the SDK level.
	 */
	public static final String VPN_SERVICE_ICS =
		    "net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs";
	private static final String VPN_SERVICE_KNOX =
		    "net.jalnero.junos.pulse.android.vpnservice.VpnServiceKnox";
	
	/*
	 * Private instance of vpn iterface call backs from service
	 */
	private IVpnInterfaceCallback mCallback = new IVpnInterfaceCallback.Stub() {

		// Runs on a binder thread when the service reports the VPN disabled; with an SDP active
		// profile the user is logged out locally, otherwise a normal session logout is started.
		@Override
		public void vpnDisabled() throws RemoteException {
			Log.d("VPN disabled, called onRevoke");
			Session session = getApplicationReference().getSession();

			if (session == null) {
				Log.d("current session is null");
				return;
			}

			// if the configured profile is an SDP profile log the user out
			JunosApplication jApp = JunosApplication.getApplication();
			// getActiveProfile is called twice; if it can change between calls, the null check
			// covers only the first result.
			if (jApp.getActiveProfile() != null && jApp.getActiveProfile().isSDPProfile()) {
                for (Session.Listener callback : session.getCallbacks()) {
                    // Each listener is told logout completed with result -1 before the logout
                    // broadcast is sent.
                    callback.sessionLogoutCompleted(session, -1);
                }
                session.broadcastLogoutCompleted(jApp); 
				// UI will be reloaded on resume, so set the signout in preferences
                jApp.getConnectionStatusManager().setSignOut();
			} else {
				session.startLogout();
				Log.d("startLogout");
			}
		}

		/**
		 * @param value - error|reason
		 * @throws RemoteException
		 */
		@Override
                public void vpnSessionEnded(int value) throws RemoteException {

                    Log.d("vpnSessionEnded, value = " + value );

                    // For the two cookie-related codes the saved params are kept, and only the
                    // cookie refresh flag differs (true for invalid cookies, false for a control
                    // channel failure).
                    if( value == VpnService.NC_RET_INVALID_COOKIES) {
                        getApplicationReference().refreshPZTCookies(true);
                    } else if (value == VpnService.NC_RET_CONTROL_CHANNEL_FAILED) {
                        getApplicationReference().refreshPZTCookies(false);
                    } else {
                        // Same monitor as the synchronized startVpn, so clearing cannot interleave
                        // with a save or replay; with params cleared, a later reconnect or idle
                        // exit does not restart the VPN.
                        synchronized(VpnServiceConnection.this){
                            mVpnParams = null;
                        }
                    }

                }
	};

	public interface ServiceConnectedCallback {

		void onConnected();

	}

	private IJunosApplication getApplicationReference() {
        // Unlike the resolver class, the context itself is cast, not its getApplicationContext().
        return (IJunosApplication) mContext;
    }

	public VpnServiceConnection(Context ctx)
	{
		mContext = ctx;
	}

	/**
	 * Explicit broadcast to a named receiver class, carrying the SDP VPN state in
	 * SDP_VPN_ESTABLISH_STATUS.
	 */
	private void sendVpnEstablishedBroadcast (int status) {
		Intent receiverIntent = new Intent();
		receiverIntent.setAction("net.obralix.modules.receiver.SDP_VPN_ESTABLISH");
		receiverIntent.setClassName(mContext, "net.obralix.modules.receiver.SdpVpnEstablishReceiver");
		receiverIntent.putExtra("SDP_VPN_ESTABLISH_STATUS", status);
		mContext.sendBroadcast(receiverIntent);
	}

	/**
	 * add the SDP accesible gateway in current session
	 * @param gateway {@link SDPGatewayProfile}
	 */
	public void addSDPGatewayInCurrSession(SDPGatewayProfile gateway) {
		// Silently does nothing until the service is bound; a RemoteException is logged only.
		if(mInterface ==null)
			return;
		try {
			mInterface.addSDPGatewayInCurrSession(gateway);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to add requested gateway in current session" + e.toString());
		}
	}
	
	/**
	 * Returns null when unbound or on RemoteException; for per-app VPN the service is flagged
	 * before the prepare call so it sees the per-app mode.
	 */
	public Intent callKnoxPrepare(String name, boolean isPerAppVpn) {
		Intent intent = null;
		
		if(mInterface != null){
			try {
				if (isPerAppVpn) {
					mInterface.setHasPerAppVpn();
				}
				intent = mInterface.callKnoxPrepare(name, isPerAppVpn);
			} catch(RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return intent;
	}
	
	/** 
	 * delay disconnect the vpn tunnel
	 * @param delay in millisecond for disconnect VPN 
	 */
	public void delayedDisconnect(int delay){ 
		Log.d("delayedDisconnect " + mInterface);	
		// No-op when unbound, so the delay is lost if the service is not yet connected.
		if(mInterface == null)
			return;
		try {
			mInterface.delayedDisconnect(delay); 
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to disconnect vpn" + e.toString());
		}
	}

	/**
	 * Passes the application visibility flag to the service
	 */
	public void enableAppVisibility(boolean enable) {
		if(mInterface == null)
			return;
		try {
			mInterface.enableAppVisibility(enable);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to enable app vis" + e.toString());
		}
	}

        public void enablePZTMonitoring(boolean enable) {
                if(mInterface == null)
                    return;
                try {
                    Log.d("mInterface not null, Trying to enablePZTMonitoring");
                    mInterface.enablePZTMonitoring(enable);
                } catch (RemoteException e) {
                    Log.d(VpnServiceConnection.class.getName(), "unable to stop vpn" + e.toString());
                }
        }

	/**
	 * Get The advanced gateway status.
	 * @param gateway is the name of the gateway.
	 * @return VpnAdvanceGatewayStatus
	 */
	public VpnAdvanceGatewayStatus getAdvanceGatewayStatus(String gateway){
		// Null means either unbound or remote failure; callers cannot tell which.
		if(mInterface == null)
			return null;
		try {
			return mInterface.getAdvanceGatewayStatus(gateway);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get " + gateway + " Rx value" + e.toString());
		}
		return null;
	}
	
	public List<String> getFQDNStatistics(String session){
		if(mInterface == null)
			return null;
		try {
			return mInterface.getFQDNStatistics(session);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get " + session + " Rx value" + e.toString());
		}
		return null;
	}
	
	/**
	 * Get The detailed gateway status.
	 * @param gateway is the name of the gateway.
	 * @return VpnGatewayStatus
	 */
	public VpnGatewayStatus getGatewayStatus(String gateway){
		if(mInterface == null)
			return null;
		try {
			return mInterface.getGatewayStatus(gateway);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get " + gateway + " Rx value" + e.toString());
		}
		return null;
	}
	
	/**
	 * Gets the list of gateways from the vpn service
	 *
	 * @return The string array filled with all the gateways, else an empty array
     */
	public String[] getGateways(){
		// Returns an empty array rather than null in both failure cases, so callers can iterate
		// without a null check.
		if(mInterface == null)
			return new String[0];
		try {
			Log.d("mInterface not null, Trying to getGateways");
			return mInterface.getGateways();
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to getGateways" + e.toString());
		}
		return new String[0];
	}
	
	public List<String> getIPStatistics(String session){
		if(mInterface == null)
			return null;
		try {
			return mInterface.getIPStatistics(session);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get " + session + " Rx value" + e.toString());
		}
		return null;
	}
	
	public int getIp(){
		// 0 serves as the "unknown" address when unbound or on failure.
		if(mInterface == null)
			return 0;
		try {
			return mInterface.getIpAddr();
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get Tx value" + e.toString());
		}

		return 0;
	}
	
	public String getIpAddr6(){
		if(mInterface == null)
			return "";
		try {
			return mInterface.getIpAddr6();
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get Tx value" + e.toString());
		}

		return "";
	}
	
	public long getRx(){
		if(mInterface == null)
			return 0;
		try {
			return mInterface.getRx();
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get Rx value" + e.toString());
		}

		return 0;
	}
	
	public long getStartTime(){
		if(mInterface == null)
			return 0;
		try {
			return mInterface.getStartTime();
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get start time" + e.toString());
		}

		return 0;
	}

	/* Forward the VpnParams.state value from vpn service */
	public String getState()
	{
		// Unbound is reported as the disconnected state, mapped to a string by the application's
		// getVpnState.
		if(mInterface == null) {
			// we don't know the state, so just send disconnected
			return getApplicationReference().getVpnState(VpnService.NCUI_STATUS_DISCONNECTED);
		}
		
		try {
			int state = mInterface.getState();
			return getApplicationReference().getVpnState(state);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "getState: exception: " + e);
		}

		// we don't know the state, so just send disconnected
		return getApplicationReference().getVpnState(VpnService.NCUI_STATUS_DISCONNECTED);		
	}

	/**
	 * This API will return the state of the service, i.e the current state of
	 * the vpn
	 * 
	 * @return state/status of the current Vpn connection
	 */
	public int getStateInt() {
		// Same fallback as getState, but the raw status code is returned without string mapping.
		if(mInterface == null) {
			// we don't know the state, so just send disconnected
			return VpnService.NCUI_STATUS_DISCONNECTED;
		}
		
		try {
			int state = mInterface.getState();
			return state;
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "getState: exception: " + e);
		}

		// we don't know the state, so just send disconnected
		return VpnService.NCUI_STATUS_DISCONNECTED;
	}
	
	/**
	 * Gets the current transport mode
	 * 
	 * @return mode
	 */
	public String getTransportMode(){
		if(mInterface == null)
			return "";
		try {
			String mode = mInterface.getTransportMode();
			// A null or empty mode from the service becomes "ESP", so "" is returned only when
			// unbound or on RemoteException.
			if (TextUtils.isEmpty(mode)) //when it is null
				mode = "ESP"; // Default is ESP
			return mode;
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "Unable to get transport mode ESP or SSL " + e.toString());
		}

		return "";
	}
	
	public long getTx(){
		if(mInterface == null)
			return 0;
		try {
			return mInterface.getTx();
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to get Tx value" + e.toString());
		}

		return 0;
	}

	public boolean isVpnCapable()
	{
		if(mInterface == null) {
			Log.d(VpnServiceConnection.class.getName(), "isVpnCapable: interface is null");
			return false;
		}
		try {
			return mInterface.isVpnCapable();
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "isVpnCapable: exception " + e);
		}
		return false;		
	}

	public boolean isVpnServiceConnected()
	{
		// Bound means a non-null interface; onServiceDisconnected and stopVpnService reset it to
		// null.
		if(mInterface != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder)
	{
		// asInterface returns null for a null binder, which is the else branch below.
		mInterface = IVpnInterface.Stub.asInterface(binder);
		if(mInterface != null) {
			Log.d("vpn", "Service Connected");
			try{
				// If registration fails the connection continues, but disabled and session-ended
				// events are not received.
				mInterface.registerCallback(mCallback);		
			}catch (RemoteException e) {
				Log.d("sslvpn", "Unable to register vpnstatus callback");
			}
			
			// Cleared after use so a later reconnect does not fire the same callback again.
			if (m_callback != null) {
				m_callback.onConnected();
				m_callback = null;
			}
			
			// The pending start is replayed only for a signed-in user; otherwise mStartVpnFlag
			// stays set for a later connection.
			boolean isSignedIn = getApplicationReference().getConnectionStatusManager().isSignedIn();
			
			if (isSignedIn) {
				synchronized (this) {
					if (mStartVpnFlag && mVpnParams != null) {
						// After reportInIdleMode the kill flag is true, so the pending start is
						// skipped here and reportNotInIdleMode performs it instead.
						if (!mKillProcessflag) {
							startVpn(mVpnParams);
						}
						// Cleared even when the start was skipped, since reportNotInIdleMode
						// restarts independently of this flag.
						mStartVpnFlag = false;
					}
				}
			} else {
				Log.d("User needs to sign-in before setting up VPN");
			}

		}
		else {
			Log.d("vpn", "Service Connected with a null interface");
		}	
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		// Called when the remote process dies or crashes, not after unbindService; the interface
		// is nulled so accessors fall back and startVpnService will bind again.
		mInterface = null;
		Log.d("vpn", "Service DisConnected, restarting");
		// Marks a pending start so the saved params are replayed when the new binding connects.
		mStartVpnFlag = true;
		// if the vpn service get crashed, restart it.
		startVpnService(null);
	}

        public int refreshPolicies() {
                // Returns 1 when the refresh call reached the service, 0 when unbound or on
                // RemoteException.
                if(mInterface == null)
                    return 0;
                try {
                    Log.d("mInterface not null, Trying to refreshPolicies");
                    mInterface.refreshProfiles();
                    return 1;
                } catch (RemoteException e) {
                    Log.d(VpnServiceConnection.class.getName(), "unable to refreshPolicies" + e.toString());
                    return 0;
                }
        }
	
	/**
    * Enters doze mode and kills the remote vpn process; the vpn is restarted
    * in reportNotInIdleMode.
    */
   public void reportInIdleMode() {
       Log.d("reportInIdleMode" );
       getApplicationReference().setDozeMode(true);
       // Set before killing the process so the restart that follows the disconnect does not start
       // the VPN while in doze.
       mKillProcessflag = true;
       getApplicationReference().killRemoteProcess();
       
   }

   public void reportNotInIdleMode() throws RemoteException {
	   Log.d("reportNotInIdle");
       getApplicationReference().setDozeMode(false);
       // Same monitor as startVpn and onServiceConnected, so the flag check and replay cannot
       // interleave with them; startVpn re-enters it safely.
       synchronized (VpnServiceConnection.this) {
    	   boolean isSignedIn = getApplicationReference().getConnectionStatusManager().isSignedIn();
    	
    	   if (isSignedIn) {
			
    		   if (mVpnParams != null) {
    			   Log.d("check mKillProcessflag");
    		
    			   // Only a start suppressed by idle mode is replayed; if the process was not
    			   // killed, the running VPN is left alone.
    			   if (mKillProcessflag) {
    				   Log.d("startVpn");
    				   startVpn(mVpnParams);
    				   Log.d("reset mKillProcessflag");
    				   mKillProcessflag = false;
    			   }
    		   }
		
    	   } else {
    	    		Log.d("User needs to sign-in before setting up VPN");
    	   }
       }
   }

	/**
	* Restart the Vpn Service with Per-Application VPN enabled
	*/
	public void restartVpnService() {
	    // Order matters: the per-app setting is stored before stop and start, so the new service
	    // instance starts with per-app VPN enabled.
	    SettingsUtil.deleteEntryForKey("needToRestartVpnService");
	    if (mInterface != null) {
	    	try {
		    	mInterface.setHasPerAppVpn();	    		
	    	} catch (RemoteException ex) {
	    		Log.d("vpn", "setHasPerAppVpn exception " + ex);
	    	}
	    }
	    
	    SettingsUtil.setStringValueForKey("hasPerAppVpn", "true");
	    
	    Log.d("vpn", "restartVpnService: stopVpnService");
	    // stopVpnService nulls mInterface, which is what makes the following startVpnService start
	    // and bind a fresh service.
	    stopVpnService();
	    Log.d("vpn", "restartVpnService: startVpnService");
	    startVpnService(null);
	}

	public void setHash(String key, String value){
		// Ignored when unbound; the key and value are not kept for later delivery.
		if(mInterface == null)
			return;
		
		try {
			Log.d("mInterface not null, Trying to setHash");
			mInterface.setHash(key, value);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to setHash" + e.toString());
		}
	}
	
	public void setLoglevel(int level) {
		if(mInterface == null)
			return;
		try {
			// Failures are logged only; the level is not retried after reconnect.
			mInterface.setCurrentLogLevel(level);
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to enable app loglevel" + e.toString());
		}
	}

	public synchronized void startVpn(VpnParams params)
	{
		if (params == null) {
			Log.e("Incorrect params to start VPN");
			return;
		}
		
		// Saved before the binding check so onServiceConnected can replay it once the service
		// connects.
		mVpnParams = params; /* save the vpn params */
		
		if(mInterface == null) {
			/* start vpn service; asynchronous operation */
			mStartVpnFlag = true;
			startVpnService(null);
		}
		else {
			/* Make vpn connect call via vpnservice */
			try {
				mInterface.startVpnParcel(params);
			} catch (RemoteException e) {
				// A remote failure marks the VPN as not available instead of retrying.
				VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.VPN_NOT_AVAILABLE);
				Log.d(getClass().getName(), "startVpnParcel exception: " + e);
			}
		}
	}

	public void startVpnService(ServiceConnectedCallback callback)
	{
		Log.d("vpn", "startVpnService mInterface is " + (mInterface == null ? "null" : "not null") + " pid=" + android.os.Process.myPid());
		// Replaces any earlier pending callback, including with null.
		m_callback = callback;

		if(mInterface == null){
			Intent intent = new Intent();
			/* Pass the app visibility flag to the service */
			intent.putExtra("flag_app_visibility",AppVisibilityUtil.isAppVisibilityEnabled());

			int sdk = android.os.Build.VERSION.SDK_INT;
            String vpnServiceName;
            Log.d("vpn", "starting VpnServiceIcs");
            // The ICS service name is used on every SDK level.
            vpnServiceName = VPN_SERVICE_ICS;
			intent.setClassName(mContext, vpnServiceName);
			// Recorded so stopVpnService stops the same class it started.
			SettingsUtil.setStringValueForKey("activeVpnService", vpnServiceName);
			// From API 26, starting a service from the background requires startForegroundService,
			// and the service must then call startForeground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
			    mContext.startService(intent);
            }
			// Binding is asynchronous; onServiceConnected runs later on the main thread and
			// replays any pending start.
			mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		else if(m_callback != null) {
			// Already bound: the callback runs synchronously and m_callback keeps the reference.
			m_callback.onConnected();
		}
	}

	public int stopVpn()
	{
		if (mInterface == null)
		{
			return 0;
		}
		try {
			Log.d("mInterface not null, Trying to stopVpn");
			// The service's result is returned as is; 0 is also the unbound and failure value.
			return mInterface.stopVpn();
		} catch (RemoteException e) {
			Log.d(VpnServiceConnection.class.getName(), "unable to stop vpn" + e.toString());
			// Only when the react UI preference is off, the binder is dead and the active profile
			// is SDP is a disconnected state broadcast.
			if(!PrefUtils.getBooleanPrefs(mContext, "key_enable_react_ui") && (e instanceof DeadObjectException)) {
				if( JunosApplication.getApplication().getActiveProfile() != null && JunosApplication.getApplication().getActiveProfile().isSDPProfile()) {
					Log.d("vpn", "sendVpnEstablishedBroadcast-SDP_VPN_STATE_DISCONNECTED");
					sendVpnEstablishedBroadcast(JunosApplication.SDP_VPN_STATE_DISCONNECTED);
				}
			}
		}

		return 0;
	}

	public void stopVpnService()
	{
	    // The status notification is removed even when the service is not bound.
	    NotificationUtil.removePulseNotification(mContext, NotificationUtil.VPN_STATUS_NOTIFICATION_ID);
	    if (mInterface != null) {
		    
		    Intent intent = new Intent();
		    String vpnServiceName = SettingsUtil.getStringValueForKey("activeVpnService");
            Log.d("vpn", "stopping " + vpnServiceName);
            intent.setClassName(mContext, vpnServiceName);
   		    // Unbinding first means onServiceDisconnected is not called, so no automatic restart
   		    // follows this stop.
   		    mContext.unbindService(this);
   		    if (mContext.stopService(intent)) {
   		    	Log.d("vpn", "stopService returned true");
   		    } else {
   		    	Log.d("vpn", "stopService returned false");
   		    }
   		    // Nulled by hand because no disconnect callback follows unbindService.
   		    mInterface = null;
	    }
	}
	
}
