/*
 * Base fragment logic for screens that show and end a VPN session. Subclasses supply refreshState,
 * and this class calls it after disconnects, session broadcasts, resume and connection-state
 * broadcasts. A sign-out shows a blocking progress dialog and asks VpnManager to disconnect. The
 * dialog is held in progressDialog until the session receiver gets a logout-complete or
 * sync-complete broadcast, which dismisses it. Both receivers are registered on the host activity,
 * so registering and unregistering must happen while getActivity() is non-null. Timer ticks
 * arriving through UpdateTimeCallback and session-expiry calls update connectionView from
 * VpnManager's active session.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import org.slf4j.Logger;

import java.util.Iterator;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.UiModeManager;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.VpnManager;

/**
 * The disconnect and profile-lookup methods dereference vpnManager without a check, so a subclass
 * must set it before calling them; onUpdateTime is the one method here that tests it for null.
 */
abstract class ConnectionHandler extends PwsBaseFragment implements UpdateTimeCallback {
   protected ConnectionDialog connectionView;
   protected VpnManager vpnManager;
   Logger logger;
   /**
    * Holds the sign-out dialog from showDisconnectingDialog until a session broadcast removes it;
    * while it is non-null, onDestroy skips unregistering the receivers.
    */
   protected Dialog progressDialog;
   /**
    * This class only stops the timer that drives onUpdateTime; it does not assign it.
    */
   protected UpdateTimeTask updateTimeTask;
   /**
    * Each receiver is kept so the register methods can drop the old one first, leaving at most one
    * receiver of each kind on the activity.
    */
   private BroadcastReceiver sessionReceiver;
   private BroadcastReceiver disconnectReceiver;

   ConnectionHandler() {
      this.logger = CommonUtils.getCallerLogger();
   }

   protected abstract void refreshState();

   /**
    * Replaces any open dialog with a new indeterminate, non-cancelable one titled for sign-out,
    * then asks VpnManager to disconnect. The dialog stays up until handleSessionEnded or
    * handleSessionSyncCompleted removes it.
    */
   private void showDisconnectingDialog() {
      if(this.progressDialog != null) {
         this.progressDialog.cancel();
      }

      this.progressDialog = ProgressDialog.show(this.getActivity(), this.getString(R.string.sign_out), "", true, false);
      this.progressDialog.show();
      this.vpnManager.disconnectActiveSession();
   }

   /**
    * For an SDP version 3 active session the user must first confirm through showDisconnectAlert
    * with disconnectNow set, and the disconnect runs only if they press continue. Any other
    * session disconnects at once. In both cases refreshState runs right away, before any
    * disconnect has finished.
    */
   protected void disconnectSession() {
      this.logger.debug("disconnectActiveSession");
      Log.d("disconnectActiveSession");
      IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
      if(androidWrapper.getSdpVersion() == SDPEnrollmentController.SDPVersion.VERSION_3 && this.vpnManager.getActiveSession().isSDPProfile()) {
         this.showDisconnectAlert(this.getContext(), true);
      } else {
         this.showDisconnectingDialog();
      }

      this.refreshState();
   }

   /**
    * Goes straight to the disconnect, without the SDP confirmation that disconnectSession applies.
    */
   protected void requestDisconnect() {
      this.showDisconnectingDialog();
   }

   /**
    * Returns the first profile, in VpnManager's list order, whose always-on flag is set. The loop
    * returns null as soon as the iterator runs out, so an empty list yields null without ever
    * reaching the cast.
    */
   protected VpnProfile getAlwaysOnProfile() {
      Iterator iterator = this.vpnManager.getProfiles().iterator();

      VpnProfile profile;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         profile = (VpnProfile)iterator.next();
      } while(!profile.isAlwaysOnProfile());

      return profile;
   }

   /**
    * Same first-match scan as getAlwaysOnProfile, keyed on the on-demand flag.
    */
   protected VpnProfile getOnDemandProfile2() {
      Iterator iterator = this.vpnManager.getProfiles().iterator();

      VpnProfile profile;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         profile = (VpnProfile)iterator.next();
      } while(!profile.isOnDemandProfile());

      return profile;
   }

   /**
    * Same first-match scan, keyed on the SDP flag.
    */
   protected VpnProfile getSdpProfile() {
      Iterator iterator = this.vpnManager.getProfiles().iterator();

      VpnProfile profile;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         profile = (VpnProfile)iterator.next();
      } while(!profile.isSDPProfile());

      return profile;
   }

   protected void handleHomeAction2() {
      this.logger.debug("handleHomeAction()");
   }

   /**
    * Runs on a logout-complete broadcast. The dialog is dismissed only if its activity is neither
    * finishing nor destroyed. It is cleared either way, then the timer stops and the screen is
    * redrawn.
    */
   protected void handleSessionEnded() {
      this.logger.debug("onSessionEnded");
      if(this.progressDialog != null) {
         if(this.progressDialog.isShowing()) {
            Context activityContext = this.progressDialog.getContext();
            // Only one level of wrapping is removed: a base context that is itself a wrapper
            // around an activity is not an Activity and goes to the dismiss-anyway branch.
            activityContext = ((ContextWrapper)activityContext).getBaseContext();
            if(activityContext instanceof Activity) {
               Activity activityImpl = (Activity)activityContext;
               if(!activityImpl.isFinishing() && !activityImpl.isDestroyed()) {
                  this.dismissDialog(this.progressDialog);
               }
            } else {
               this.dismissDialog(this.progressDialog);
            }
         }

         this.progressDialog = null;
      }

      if(this.updateTimeTask != null) {
         this.updateTimeTask.stopTimerTask();
      }

      this.refreshState();
   }

   /**
    * Unlike handleSessionEnded, this keeps the dialog reference and does not call refreshState.
    */
   protected void handleSessionSyncCompleted() {
      this.logger.debug("onSessionSyncCompleted");
      if(this.progressDialog != null) {
         this.progressDialog.dismiss();
      }

   }

   /**
    * Each register method unregisters its previous receiver first, so calling this again still
    * leaves one receiver of each kind.
    */
   protected void registerReceivers() {
      this.registerConnectionReceiver();
      this.registerSessionReceiver();
   }

   protected void registerSessionReceiver() {
      this.unregisterSessionReceiver();
      this.sessionReceiver = new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
            // Only two values of the extra are acted on. Each hash case is confirmed by an equals
            // check, so any other string leaves stateIndex at -1 and the second switch does
            // nothing.
            String state = intent.getStringExtra("session_state");
            byte stateIndex = -1;
            switch(state.hashCode()) {
            case -710486875:
               if(state.equals("session_logout_complete")) {
                  stateIndex = 1;
               }
               break;
            case 709631092:
               if(state.equals("session_sync_complete")) {
                  stateIndex = 0;
               }
            }

            switch(stateIndex) {
            case 0:
               ConnectionHandler.this.handleSessionSyncCompleted();
               break;
            case 1:
               ConnectionHandler.this.handleSessionEnded();
            }

         }
      };
      IntentFilter filter = new IntentFilter("session_state_change");
      this.getActivity().registerReceiver(this.sessionReceiver, filter);
   }

   protected void registerConnectionReceiver() {
      this.unregisterConnectionReceiver();
      this.disconnectReceiver = new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
            // Every connection-state broadcast refreshes the screen. Only a state equal to the
            // vpn_action_connected string resource also triggers a UI mode check.
            ConnectionHandler.this.refreshState();
            if(intent.getStringExtra("STATE").equals(context.getString(R.string.vpn_action_connected))) {
               UiModeManager uiManager = new UiModeManager(ConnectionHandler.this.getActivity());
               uiManager.checkUiModeChange();
            }

         }
      };
      IntentFilter filter = new IntentFilter("net.obralix.obralix.CONNECTION_STATE_CHANGE");
      this.getActivity().registerReceiver(this.disconnectReceiver, filter);
   }

   protected void unregisterReceivers() {
      this.unregisterConnectionReceiver();
      this.unregisterSessionReceiver();
   }

   /**
    * The field is cleared even when nothing was registered, so a second call does nothing and a
    * later register starts fresh; the same holds for unregisterConnectionReceiver.
    */
   protected void unregisterSessionReceiver() {
      if(this.sessionReceiver != null) {
         this.getActivity().unregisterReceiver(this.sessionReceiver);
      }

      this.sessionReceiver = null;
   }

   protected void unregisterConnectionReceiver() {
      if(this.disconnectReceiver != null) {
         this.getActivity().unregisterReceiver(this.disconnectReceiver);
      }

      this.disconnectReceiver = null;
   }

   /**
    * Receivers are unregistered here only when no sign-out dialog is held. handleSessionEnded
    * clears that field, so this branch runs after a completed sign-out.
    */
   public void onDestroy() {
      this.logger.debug("onDestroy");
      if(this.progressDialog == null) {
         this.unregisterReceivers();
      }

      super.onDestroy();
   }

   /**
    * Stops the timer so no ticks reach the view while paused; onResume only redraws and does not
    * restart it here.
    */
   public void onPause() {
      this.logger.debug("onPause");
      super.onPause();
      if(this.updateTimeTask != null) {
         this.updateTimeTask.stopTimerTask();
      }

   }

   public void onResume() {
      this.logger.debug("onResume");
      super.onResume();
      this.refreshState();
   }

   public void onSessionExpired(long profileId) {
      boolean isVodPzt = this.isPztVodEnabled(this.vpnProfile);
      if(this.connectionView != null) {
         // getString and getActivity need an attached fragment. When detached, or when the profile
         // is not PZT VOD, the message is simply cleared.
         if(isVodPzt && this.isAdded()) {
            this.connectionView.showStatusLabel(this.getString(R.string.message_session_expired), ContextCompat.getColor(this.getActivity(), R.color.ruby_status_green_dark));
         } else {
            this.connectionView.updateMessage(null);
         }
      }

      // A disconnect follows only when the fragment is attached, no network is available,
      // VpnManager is reconnecting and the profile is not PZT VOD. For an SDP version 3 session it
      // goes through the confirmation dialog.
      if(this.isAdded() && !SMUtility.isConnectionAvailable() && this.vpnManager.isReconnecting() && !isVodPzt) {
         this.disconnectSession();
      }

   }

   /**
    * Each tick re-reads the active session into vpnProfile. While signed in with a profile, the
    * view shows the user name and elapsed time, with an extra message while reconnecting. Signed
    * out with a leftover profile, the message is cleared. An IllegalStateException is logged and
    * that tick is skipped.
    */
   public void onUpdateTime(String timeText) {
      if(this.vpnManager != null && this.connectionView != null) {
         try {
            this.vpnProfile = this.vpnManager.getActiveSession();
            if(this.vpnManager.isSignedIn()) {
               if(this.vpnProfile != null) {
                  this.connectionView.beginConnecting(this.vpnManager.getActiveConnectionUsername(), timeText);
                  if(this.vpnManager.isReconnecting()) {
                     this.connectionView.showMessage(this.vpnManager.getActiveConnectionUsername(), timeText);
                  }
               }
            } else if(this.vpnProfile != null) {
               this.connectionView.updateMessage(null);
            }
         } catch (IllegalStateException e) {
            this.logger.debug("Failed to update UI: {}", e);
         }
      }

   }

   /**
    * Dialog.cancel also fires any cancel listener before dismissing; any exception it throws is
    * logged and swallowed.
    */
   protected void dismissDialog(Dialog dialog) {
      try {
         dialog.cancel();
      } catch (Exception ex) {
         Log.d("ConnectionHandlerFragment", "Exception: " + ex);
      }
   }

   /**
    * Shows a cancelable confirmation before leaving SDP. Continue turns SDP off and stops PZT
    * monitoring. With disconnectNow it then signs out and re-enables classic on-demand if an
    * on-demand profile exists; otherwise it only posts refreshState to the UI thread. Cancel just
    * closes the dialog.
    */
   protected void showDisconnectAlert(Context parentContext, final boolean disconnectNow) {
      Log.d("showZTADisconnectAlert");
      new ThemedAlertBuilder(parentContext).setMessage(R.string.pzt_disconnect_alert_msg).setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Log.d("User selected to disconnect the ZTA");
            IAndroidWrapper iAndroid = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
            iAndroid.setSdpActive(false);
            JunosApplication.getApplication().enablePZTMonitoring(false);
            if(disconnectNow) {
               ConnectionHandler.this.showDisconnectingDialog();
               VpnProfile od = JunosApplication.getApplication().getOnDemandProfile();
               if(od != null) {
                  iAndroid.setClassicOnDemandEnabled(true);
               }
            } else {
               ConnectionHandler.this.getActivity().runOnUiThread(new Runnable() {
                  public void run() {
                     ConnectionHandler.this.refreshState();
                  }
               });
            }

         }
      }).setNegativeButton(parentContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Log.d("User selected to continue with ZTA");
         }
      }).setCancelable(true).create().show();
   }
}
