/*
 * Runs an upload of collected client logs. upload gathers the log files and asks a policy handler
 * for a signed URL. Server callbacks then move the state from Preparing through Uploading and
 * Finishing to Success. Progress messages reach the React UI as "logUploadZtaEvent" events, and
 * the final outcome goes to the Listener. The callbacks arrive through an SDPEnrollListener
 * registered in the constructor. reset clears the listener, callback and state when the flow ends
 * or after a cancel. An upload-progress flag in the profile's log upload prefs is set to true at
 * the start and to false at the end or on cancel.
 */
package net.obralix.logging;

import android.app.Activity;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.SendLogs;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.ManagedPolicyHandler;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.sdp.SDPEnrollmentController.SDPEnrollListener;
import net.obralix.modules.sdp.SDPEnrollmentController.SDPErrorCode;
import net.obralix.modules.sdp.SDPEnrollmentController.SDPUnEnrollType;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.obralix.R;
import net.obralix.pws.ui.SnackbarHelper;
import net.obralix.react.ReactInstanceHolder;

/**
 * Used for uploading SDP logs to ZTA 
 */
public class LogUploader {

    /**
     * Shared by all instances. upload sets it; reset and cancel clear it. Because the constructor
     * calls reset, creating a new uploader also clears a previous uploader's reference.
     */
    private static LogUploader current = null;
   
    /**
     * Set by cancel. Each server callback checks this flag first and resets instead of continuing.
     */
    private boolean cancelled=false;
    
    private ArrayList<Uri> logFiles;
    /**
     * Advances only in this order: Preparing to Uploading on a signed URL, Uploading to Finishing
     * on a 201 zip result, Finishing to Success on a 204 status. A callback that arrives in any
     * other state does not advance it.
     */
    enum UploadState{
    	Preparing,
    	Uploading,
    	Finishing,
    	Success
    }
    private UploadState state =UploadState.Preparing;
    /**
     * Null when there is no SDP profile. Every write is guarded, so the progress flag is simply
     * not stored in that case.
     */
    private Prefs prefs = null;
    private SendLogs sendLogs = null;
    private String signedUrl = null;
    
    private Activity activity = null;
    private IAndroidWrapper androidWrapper = null;
    
    public interface Listener {
    	void onSucess();
    	void onFailure(String reason);
    }
    
    private Listener listener = null;
    private SDPEnrollListener ztaCallback =null;

	Activity getActivity() {
		return activity;
	}

    /**
     * Unregisters the callback from the module registry and clears the listener. After this, late
     * server callbacks find the listener null, log a message and return.
     */
    private void reset()
	{
		this.cancelled=false;
		if(logFiles!=null&&logFiles.isEmpty())
		{
			logFiles.clear();
		}
		ModuleRegistry.unregisterClient(ztaCallback);
		this.state =UploadState.Preparing;
		current=null;
		this.prefs=null;
		listener=null;
		ztaCallback=null;
		androidWrapper=null;
	}
    
    /**
     * reset runs before any field is set, so construction starts from a cleared state.
     * registerCallback hooks up the server callbacks before any upload can request a URL.
     */
    public LogUploader(Activity activity) 
    {
        reset();
    	this.activity = activity;
    	if(this.prefs==null)
    	{
    	if (JunosApplication.getApplication().getSDPProfile() !=null){
    		prefs = JunosApplication.getApplication().getLogUploadPrefs(JunosApplication.getApplication().getSDPProfile());
    		}
    	}
        registerCallback();
        androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
    }
    
	public synchronized static LogUploader getCurrent() {
		if (current != null) {
			return current;
		}
		return null;
	}

    /**
     * Shows a short snackbar and returns false when there is no network connection.
     */
    private boolean checkReady() {
   		if (!androidWrapper.isNetworkConnected()) {
			SnackbarHelper.showSnackbar(getActivity(), activity.getResources().getString(R.string.e1003_no_network), Snackbar.LENGTH_SHORT);
            return false;
        }
        return true;
    }
    
    /**
     * Hands the files and signed URL to the policy handler; the result comes back through
     * onReceivedIsZipUpload. With no files, or with an empty URL, it reports the create-URL error
     * instead. Any exception is logged and not rethrown.
     */
    private void uploadToSignedUrl() 
    {
       try 
       {
        if(logFiles!=null&&!logFiles.isEmpty()&&!signedUrl.isEmpty())
		{
		  ModuleRegistry.getProxy(this, ManagedPolicyHandler.class, null).uploadFiles(logFiles,signedUrl);
		}
		else
		{
			listener.onFailure(getActivity().getString(R.string.logs_upload_create_url_error));
		}  
       }catch (Exception e) 
       {
			Log.e("uploadLogtoSignedUrl: ","uploadLogtoSignedUrl upload log to signed url");
			e.printStackTrace();
       }
    }

    void registerCallback() {

        ztaCallback =  new SDPEnrollListener() 
        {@Override
		    public void onSDPNotAllowed(SDPErrorCode errorCode, String errorMessage) {}
		 
		 @Override
		    public void onSDPUnEnrolled(SDPUnEnrollType unEnrollType) {}
		 
		 @Override
		 public void onSDPEnrolled() {}

    		// (true, 201) while Uploading moves the state to Finishing, shows the finishing
    		// message and reports the result to the server. Any status other than 201 fails and
    		// resets. (true, 201) in another state, or (false, 201), does nothing.
    		@Override
    		public void onReceivedIsZipUpload(boolean isZipUploaded, int reqStatuscode) 
    		{
    		    Log.d("onReceivedIsZipUpload :"+isZipUploaded);
				if(cancelled)
				 {
				  Log.d("UploadLogsToZTAImpl", "onReceivedIsZipUpload :User Canceled operation");
	              reset();
	              return;
		          }
		
	              if(listener == null)
		       {
		       Log.d("logsUploadListener null, must have cancel ");
	      		return;
		       }
    			
    		if(isZipUploaded==true&&reqStatuscode==201)
    		{
    		  if(state.equals(UploadState.Uploading))
    		  {
    			  state = UploadState.Finishing;
			      WritableMap wPrepareStatusUpdated = Arguments.createMap();
		    	  wPrepareStatusUpdated.putString("logUploadZtaEventProgressStatus", getActivity().getString(R.string.logs_upload_dialog_message_finishing));
		    	  dispatchReactEvent("logUploadZtaEvent", wPrepareStatusUpdated);
    		      sendUploadStatus(isZipUploaded);
    		  }
    		}
    		else if(reqStatuscode!=201)
    		{
    				listener.onFailure(getActivity().getString(R.string.logs_upload_data_error));
    				reset();
    		}
    		}

    		// The prefs flag is cleared first. (true, 204) while Finishing reaches Success and
    		// calls onSucess. (true, 204) in any other state only logs. Any other result reports
    		// the commit error. In every case, reset ends the flow.
    		@Override
    		public void onReceivedUploadStatus(boolean isLogsUploaded, int reqStatusCode) 
    		{
    			Log.d("UploadLogsToZTAImpl","onReceivedUploadStatus :"+reqStatusCode);
    		if(cancelled)
    		{
    	      Log.d("UploadLogsToZTAImpl", "onReceivedUploadStatus :User Canceled operation but log upload already done , So continue and update UI");
          	  reset();
		      return;
    		}
    			
		if(listener == null)
		{
		Log.d("logsUploadListener null, must have cancel ");
		return;
		}
			
		Log.d("Got upload status" + isLogsUploaded);
		if(prefs!=null)
		{
		  prefs.putBoolean("SDP Client Log Upload progress", false);
		  prefs.commit();
		}
		  if (isLogsUploaded == true && reqStatusCode==204)
		  {
    	  	if(state.equals(UploadState.Finishing))
    	  	{
    	  		state = UploadState.Success;
    			listener.onSucess();
    	  	}
    	  	else
    	  	{
    	  		Log.d("LogUploadState Status is not expected");
    	  	}
		  } 
		  else {
			listener.onFailure(getActivity().getString(R.string.logs_upload_commit_error));
		      } 
		  reset();
		}
    		
    		// A non-200 status fails and resets. An empty URL with status 200 only logs, leaving
    		// the flow waiting. A valid URL while Preparing moves to Uploading, sends the progress
    		// event unless the activity is destroyed, and starts the upload.
    		@Override
    		public void onReceivedSignedUrl(String uploadUrl, int reqStatusCode) 
    		{
    		Log.d("onReceivedSignedUrl :"+reqStatusCode);
    		if(cancelled)
    		{
    	      Log.d("UploadLogsToZTAImpl", "onReceivedSignedUrl :User Canceled operation");
          	  reset();
		      return;
    		}		

		if(listener == null)
		{
		Log.d("logsUploadListener null, must have cancel ");
		return;
		}
			
		if(uploadUrl.isEmpty()||reqStatusCode!=200)
		{
			Log.e("Could not receive upload Url from server");
			if(reqStatusCode!=200)
			{
			listener.onFailure(getActivity().getString(R.string.logs_upload_create_url_error));
			reset();
			}
		}
		else
		{
			signedUrl = uploadUrl;
			if(state.equals(UploadState.Preparing))
    	  		{
			state=UploadState.Uploading;
			if(!getActivity().isDestroyed())
			{
		      WritableMap wPrepareStatusUpdated = Arguments.createMap();
		      wPrepareStatusUpdated.putString("logUploadZtaEventProgressStatus", getActivity().getString(R.string.logs_upload_dialog_message_uploading));
		      dispatchReactEvent("logUploadZtaEvent", wPrepareStatusUpdated);
			}
		      uploadToSignedUrl();
    	  		}
		  }
		}

        };

		SDPEnrollmentController sdpEnrollmentCtrl = ModuleRegistry.getProxy(this, SDPEnrollmentController.class, ztaCallback);
	}
    
    /**
     * Marks this uploader as current, sets the progress flag, collects the files and requests the
     * URL; every later step is driven by the callbacks above.
     */
    public synchronized void upload(Listener listener) 
    {
        if (!checkReady() && listener!=null) 
        {
        	listener.onFailure("Cancel");
           return;
        }
        try {
		current = this;
        this.listener = listener;
        state=UploadState.Preparing;
		sendLogs = new SendLogs(getActivity());
		if(prefs!=null)
		{
		prefs.putBoolean("SDP Client Log Upload progress", true);
		prefs.commit();
		}
		VpnProfile vpnProf = JunosApplication.getApplication().getSDPProfile();
			
		// Files are collected only for an SDP profile. Otherwise logFiles keeps whatever it held
		// before.
		if(( vpnProf != null) && vpnProf.isSDPProfile()){
		logFiles = sendLogs.emailLogs(null, null, true);
		}

	      WritableMap wPrepareStatus = Arguments.createMap();
		  wPrepareStatus.putString("logUploadZtaEventProgressStatus", getActivity().getString(R.string.logs_upload_dialog_message_preparing));
		  dispatchReactEvent("logUploadZtaEvent", wPrepareStatus);
		// The answer arrives in onReceivedSignedUrl.
		ModuleRegistry.getProxy(this, ManagedPolicyHandler.class, null).requestLogUploadUrls();
        }catch (Exception e) {
		throw(e);
		}
    }

    
    /**
     * Reports "Cancel" to the listener at once and sets the flag. The rest of the flow is torn
     * down when the next server callback sees that flag.
     */
    public synchronized void cancel() 
    {
      try{
		if(listener!=null)
		{
			listener.onFailure("Cancel");
		}
		this.cancelled = true;
		if(prefs!=null)
		{
		prefs.putBoolean("SDP Client Log Upload progress", false);
		prefs.commit();
		}	
		if (current != null) {
			current = null;
		}
      }catch (Exception e) {
		throw(e);
		}
    }

     /**
      * The server's confirmation comes back through onReceivedUploadStatus.
      */
     private void sendUploadStatus(Boolean isZipUploaded) {
	    	ModuleRegistry.getProxy(this, ManagedPolicyHandler.class, null).reportLogUploadStatus(isZipUploaded);
	 }
    
    /**
     * Emits through the current React context's device event emitter. Any exception, such as when
     * there is no React context yet, is printed and ignored.
     */
    public void dispatchReactEvent(String eventName, WritableMap wEventData) {
        try {
			ReactInstanceHolder.INSTANCE.getReactInstanceManager().getCurrentReactContext()
					.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, wEventData);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
