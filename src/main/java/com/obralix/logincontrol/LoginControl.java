/*
 * Exposes VPN sign-in operations to React Native JavaScript as the module named LoginControl. Each
 * @ReactMethod works through the application object, the session manager or the credential wrapper
 * and settles its Promise with an error enum value, and failure codes are turned into strings for
 * reject. connect, disconnect and cancel store the profile they look up in a shared field, which
 * checkRootCAInstalled later reads through getProfile, so the certificate check applies to
 * whichever profile was looked up last. A single instance is created lazily and reused.
 */
package com.obralix.logincontrol;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obralix.enummanager.Enums;
import com.obralix.errormanager.Errors;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpn.Profile;
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnAuthUserChoice;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.react.bridge.login.module.CertTrustTask;
import net.obralix.react.bridge.login.module.SignInController;

public class LoginControl extends ReactContextBaseJavaModule{
            
        /**
         * Created on the first getInstance call and returned on every later call.
         */
        private static LoginControl loginControl;  
       
        /**
         * Overwritten with each lookup result by connect, disconnect and cancel, null included
         * when the name is unknown.
         */
        private VpnProfile profile = null;

        public static LoginControl getInstance() 
        {
            if (loginControl == null) {
                loginControl = new LoginControl();
            }
            return loginControl;
        }
            
        @Override
            public String getName() {
                return "LoginControl";
            }
       
        @ReactMethod
            public void connect (String profileName,Promise promise) {
            
                try {
                    // Only looks the profile up and stores it; the promise resolves with the
                    // no-error code for a known name and rejects with the invalid-name code and an
                    // empty message for an unknown one.
                    profile = JunosApplication.getApplication().getProfile(profileName);
                    if (profile == null) {
                        promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()),"");
                        return;
                    }
                    promise.resolve(Errors.CONNECTION_ERROR_NOERROR.getValue());     
                } catch (Exception e) {
                    promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),e.getLocalizedMessage());
                }
            }        
	
        @ReactMethod
            public void disconnect(String profileName,Promise promise) {
                try {
                    // The active name is read before the lookup so the branches below can compare
                    // it with the requested name.
                    String currentActiveProfileName = JunosApplication.getApplication().getActiveProfileName();
                    profile = JunosApplication.getApplication().getProfile(profileName);
                    if(profile == null) {
                        Log.d("Profile is null");
                        promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()),"");
                    }
                    else if(currentActiveProfileName == null || currentActiveProfileName.equals(profileName)) {
                        // Reached when the application reports no active profile name or that name
                        // equals the requested one, and the active session is ended in both cases.
                        VpnProfileManager vm = new VpnProfileManager(JunosApplication.getContext());
                        vm.disconnectActiveSession();
                        promise.resolve(Errors.CONNECTION_ERROR_NOERROR.getValue());
                    } else {
                        // The named profile exists but is not the active one: with A active,
                        // disconnect("B") disconnects nothing and still resolves as success.
                        Log.d("LoginControl","Profile disconnected");
                        promise.resolve(Errors.CONNECTION_ERROR_NOERROR.getValue());
                    }
                } catch(Exception e) {
                    Log.e("disconnect fail from native"+e);
                    // Any failure rejects with the general error code and an empty message, and
                    // the exception goes only to the log.
                    promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),"");
                }   
            } 
        
        @ReactMethod
            public void cancel (String profileName,Promise promise) {
            
		    Arguments.createMap();
		    profile = JunosApplication.getApplication().getProfile(profileName);
	            if (profile == null) {
   	                // An unknown name rejects first and then still stops any sign-in in progress
   	                // through the controller instance, if one exists.
   	                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()),"");
                        if (SignInController.INSTANCE != null) {
                            SignInController.INSTANCE.stopSignIn();
                        }
                        return;
                    }
		    // The view is reset when a sign-in controller exists, and the promise is then resolved.
		    if (SignInController.INSTANCE != null) {
		        SignInController.INSTANCE.resetView();
		    }
		    promise.resolve(Errors.CONNECTION_ERROR_NOERROR.getValue());
         }
	 
      @ReactMethod
	      public void saveUserCredential(int selection, Promise promise) {
		                             
		      JunosApplication application = JunosApplication.getApplication();
		      // The wrapper proxy is looked up from the module registry and handles every
		      // credential change below.
		      IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(application, IAndroidWrapper.class, null);	   
                      Profile activeProfile = null;
                      try {
                              // The active session's profile supplies the URL whose stored
                              // credentials are removed in the two branches that do not save.
                              activeProfile = (new VpnProfileManager(application)).getActiveSession();
		              VpnAuthCredentials creds = application.getTransientVpnAuthCredential();  
		              // The promise is rejected, but execution goes on; the null creds are passed
		              // to setVpnAuthCredentials, and a later resolve call is ignored.
		              if(creds == null) {
		                  promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()),"");
                              }
		              // selection is matched against Enums values: YES saves, DONOTASKMEAGAIN
		              // records NEVER_SAVE, and any other number records CANCEL.
		              if (selection == Enums.CREDENTIAL_SAVE_OPTIONS_YES.getValue()) {
		                  // SAVE is recorded only when storing the credentials reports success;
		                  // the temporary credential preference is emptied and the promise
		                  // resolved either way.
		                  if (androidWrapper.setVpnAuthCredentials(creds)) {
			                  androidWrapper.setVpnAuthUserChoice(VpnAuthUserChoice.SAVE);
                          }
		                  androidWrapper.setPrefTempCredentials("");
	                      promise.resolve(Errors.CONNECTION_ERROR_NOERROR.getValue());
		              } else if (selection == Enums.CREDENTIAL_SAVE_OPTIONS_DONOTASKMEAGAIN.getValue()) {
		                  androidWrapper.setVpnAuthUserChoice(VpnAuthUserChoice.NEVER_SAVE);
			          // Removes credentials already stored under the active session's URL, as the
			          // CANCEL branch also does.
			          androidWrapper.removeVpnAuthCredentials(activeProfile.getUrl());
			          androidWrapper.setPrefTempCredentials("");
                                  promise.resolve(Errors.CONNECTION_ERROR_NOERROR.getValue());
		              } else {
		                  androidWrapper.setVpnAuthUserChoice(VpnAuthUserChoice.CANCEL);
			          androidWrapper.removeVpnAuthCredentials(activeProfile.getUrl());
			          androidWrapper.setPrefTempCredentials("");
                                  promise.resolve(Errors.CONNECTION_ERROR_NOERROR.getValue());
                              }
		              // Runs after any branch that completes normally; when an exception jumps to
		              // the catch, the transient credentials are left in place.
		              application.clearTransientVpnAuthCredential();
                      } catch(Exception e) {
                              // Every exception rejects with the invalid-name code and an empty
                              // message, the same code used for missing credentials.
                              promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()),"");
		              return;
		      } 
        }

        @ReactMethod 
        public void stopLoginDueToCertTrustFailed() {}

        @ReactMethod 
        public void userPermissionForUntrustedCert(long userChoice) {}

        @ReactMethod
        public void checkRootCAInstalled(final Promise promise) {   
            try {
                // Uses the profile stored by the last connect, disconnect or cancel; before any of
                // those, or after a lookup of an unknown name, it is null and the check rejects.
                profile = getProfile(); 
                if (profile == null) {
                    promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()), "");
                } else if (!SettingsUtil.getTrustedServerCertRequired(this.profile)) {
                    promise.resolve(true);
                } else {
                    // On Android Q and later with the app in the background, the trust task is
                    // created and executed on the calling thread; otherwise it is posted to the
                    // main looper and created and executed there.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)&&(NotificationUtil.isApplicationInTheBackground())) {  
                        new CertTrustTask(profile, new CertTrustTask.CertTrustListener() {
                            public void serverCertTrustStatus(Boolean trusted) {
                                // A trusted result resolves true; an untrusted one rejects with
                                // the general error code and the localized not-trusted message.
                                if (trusted) {
                                   promise.resolve(true);
                                } else {
                                   promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),JunosApplication.getApplication().getResources().getString(R.string.sessiondetails_activity_cert_not_trusted));
                                }
                            }
                        }).execute();
                    } else {
                        // The posted Runnable runs after this method returns, so the surrounding
                        // try covers only the posting and not the task or its callback.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new CertTrustTask(profile, new CertTrustTask.CertTrustListener() {
                                public void serverCertTrustStatus(Boolean trusted) {
                                    if (trusted) {
                                       promise.resolve(true);
                                    } else {
                                       promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),JunosApplication.getApplication().getResources().getString(R.string.sessiondetails_activity_cert_not_trusted));
                                    }
                                }
                            }).execute();
                        }
                        });
                    }
                } 
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),e.getLocalizedMessage());
            }
        }
     
        @ReactMethod
	public void postLoginComplete() {
        }

        public void extendSession(String sessionId) {
        }

        @ReactMethod
	public void resume(String profileName) {
        }

        @ReactMethod
	public void suspend(String profileName) {
        }

	public VpnProfile getProfile() {
               // Returns the profile from the latest lookup in connect, disconnect or cancel,
               // which may be null.
               return profile;
        }
	    
}
