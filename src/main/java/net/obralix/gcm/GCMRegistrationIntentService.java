/*
 * Obtains a GCM registration token and announces it inside the process. Each handled intent starts
 * an AsyncTask that calls register(). register() reads the sender ID from prefs, tries
 * GoogleCloudMessaging.register first, and falls back to InstanceID.getToken when that yields no
 * token. Both outcomes end with a local "GCM_FINISHED_REGISTRATION" broadcast whose "token" extra
 * is null if both attempts failed.
 */
package net.obralix.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.system.IAndroidWrapper;

import org.slf4j.Logger;

public class GCMRegistrationIntentService extends IntentService {
  private static Logger logger =  PSUtils.getClassLogger();

  /**
   * Sender ID used when prefs hold no googleSenderId entry.
   */
  private final String gcm_defaultSenderId = "YOUR_GCM_SENDER_ID"; 
  private IAndroidWrapper mAndroidWrapper;

      /** creates service */
  public GCMRegistrationIntentService() {
      super("GCMRegistrationIntentService");
      mAndroidWrapper = ModuleRegistry.getProxy(this,
              IAndroidWrapper.class, null);
  }



    /** receives next request from queue */
  @Override
  protected void onHandleIntent(Intent intent) { 
      // register() runs on an AsyncTask worker thread, so onHandleIntent returns as soon as the
      // task is queued and does not wait for the network calls.
      new AsyncTask<Void,Void,Void>(){
          @Override
          protected Void doInBackground(Void... params) {
              register();
              return null;
          }
      }.execute(null, null, null);
  }

  // should never be called on main thread
  void register() {

        logger.debug("starting registration");
        String token = null;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        // A googleSenderId value stored in prefs takes precedence over the built-in default.
        String senderId = mAndroidWrapper.getPrefs().getString("googleSenderId", gcm_defaultSenderId);
        logger.debug("google_sender_id used - " + senderId);
        //first try to get the registration id without using the instanceid service.
        try {
          // An IOException here leaves token null, which sends control to the InstanceID attempt
          // below.
          token = gcm.register(senderId);
        } catch (IOException e1) {
          logger.debug("Failed to complete token refresh", e1);
        } 
       
        if (token == null) {
          try {
            // The null extras argument passes no additional options. Any exception is logged and
            // leaves token null, so the broadcast still goes out.
            token = InstanceID.getInstance(getApplicationContext()).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            logger.debug("GCM Registration Token: " + token );
          } catch (Exception e) {
              logger.debug("Failed to complete token refresh", e);
          }
        }
          
      
      // Notify listeners that registration has completed.
      Intent registrationComplete = new Intent("GCM_FINISHED_REGISTRATION");
      // The extra is put even when token is null, so receivers must handle a missing token rather
      // than assume success.
      registrationComplete.putExtra("token", token);
      LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
      
  }
  
  private void writeCurlCmd(String token) {
  }
}
