/*
 * Receives push registration results and push messages, and turns both into callbacks on the
 * module's client listener. init starts a background FCM registration task only when no token has
 * been marked as sent or an SDK upgrade is in progress. A local broadcast receiver picks up the
 * resulting token, reports each new value once and saves it in preferences. dispatchMessage is
 * static: it reads the JSON action field and routes it through the first constructed instance, so
 * a GcmImpl must exist before messages arrive.
 */
package net.obralix.modules.proto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorbeno.api.JsonWrapper;

import org.slf4j.Logger;

import net.obralix.fcm.FcmRegistrationTask;
import net.obralix.infra.BaseModule;
import net.obralix.infra.CommonUtils;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Preferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class GcmImpl extends BaseModule<IGcmNotifications.GcmListener> implements IGcmNotifications {
  private static Logger log = CommonUtils.getCallerLogger();
  private static GcmImpl instance;
  private Preferences prefs;
  private IAndroidWrapper wrapper;
  private BroadcastReceiver registrationReceiver;
  private Context context;

  public GcmImpl(Context context) {
    log.debug("GcmImpl::GcmImpl()");
    // Only the first instance is kept for the static dispatchMessage; later constructions don't
    // replace it.
    if (instance == null)
      instance = this;
    wrapper = getProxy(IAndroidWrapper.class, null);
    prefs = wrapper.getPrefs();
    this.context = context;
  }

  private void startFcmService() {
    new Thread(new FcmRegistrationTask(context.getApplicationContext())).start();
  }

    public static void dispatchMessage(String message) {
      if (message != null) {
        // A message whose JSON has no action key keeps the empty string and falls to the default
        // branch, which only logs.
        String action = "";
        if (JsonWrapper.toMap(message).containsKey("action"))
          action = (String) JsonWrapper.toMap(message).get("action");
        log.error("dispatching message: {} action: {}", message, action);
        switch (action) {
          case "check_in":
            instance.getClient().onPolicyChanged();
            break;
          case "wipe_space":
            instance.getClient().onProfileWipe();
            break;
          case "update_location":
            instance.getClient().onGPSLocationUpdate();
            break;
          case "erase_device":
            instance.getClient().onDeviceWipe();
            break;
          case "lock_space":
            instance.getClient().onLock();
            break;
          case "send_logs":
            instance.getClient().onSendLogs();
            break;
          default:
            log.error("action: {} from message {} not supported", action, message);
        }
      }else {
        log.error("got null GCM msg");
      }
    }

  /**
   * Initializes GCM by:
   * 1) registering a local receiver for the GCM_FINISHED_REGISTRATION intent, which carries the token
   * 2) starting a registration task
   */
  @Override
  public void init() {
    // Skipped once a token has been sent, unless an SDK upgrade forces re-registration.
    if (!prefs.getBoolean("gcm.tokensent", false) || wrapper.isUpgradingFromPreviousSdk()) {
      registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String token = intent.getStringExtra("token");
          if (token == null) {
            log.error("GCM registration failed");
            getClient().onRegistrationFailed();
          } else {
            // Reports only a token that differs from the stored FCM_TOKEN, so a repeated token is
            // ignored unless upgrading; both prefs are written after the client call.
            if (!token.equals(prefs.getString("FCM_TOKEN", "")) ||
                wrapper.isUpgradingFromPreviousSdk()) {
              log.debug("token sent to server {}", token);
              getClient().onRegistered(new GcmRegisteredMsg(token));
              prefs.putBoolean("gcm.tokensent", true);
              prefs.putString("FCM_TOKEN", token);
            }
          }
        }
      };

      // The receiver is registered before startFcmService, so it is already listening when the
      // registration thread starts.
      LocalBroadcastManager.getInstance(context).registerReceiver(registrationReceiver,
                                                                     new IntentFilter("GCM_FINISHED_REGISTRATION"));
      startFcmService();
      log.debug("GcmImpl: send gcm registration event");
    }
  }

}
