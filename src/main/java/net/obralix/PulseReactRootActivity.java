/*
 * Hosts the app's React Native UI in one activity and turns launch intents into events for the
 * JavaScript side. onCreate builds a ReactInstanceManager from the autolinked packages plus two
 * app packages, then checks the launching intent for a resumed sign-in, an always-on start and a
 * browser start or stop request. Each of these paths sends its event or runs its action after a
 * five-second delay on a one-thread scheduler. The resumedIntent and alwaysOnIntent fields hold
 * the last intent object each path handled, so repeated calls from onCreate, onResume and
 * onNewIntent act once per intent. Activity lifecycle, back, key and result callbacks are
 * forwarded to the React manager, and a default-network callback reports connectivity loss while a
 * session is reconnecting.
 */
package net.obralix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.soloader.SoLoader;
import com.obralix.connectioneventemitter.ConnectionEventEmitter;
import com.obralix.enummanager.ApplicableActions;
import com.obralix.enummanager.Enums;
import com.obralix.logincontroleventemitter.LoginControlEventEmitter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PermissionUtils;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.react.NativeModulePackage;
import net.obralix.react.ReactInstanceHolder;
import net.obralix.react.bridge.keyevents.KeyEventModule;
import net.obralix.react.bridge.keyevents.KeyEventPackage;
import net.obralix.react.bridge.login.module.SignInController;

/**
 * @file PulseReactRootActivity.java
 *
 *
 * PulseReactRootActivity receives VPN resume request and forward it to React,
 * Also it is defines all methods, from lifecycle of activity class, as required.
 * It also has implementation for pressing physical back button.
 * Additionally, it invokes method to retrive VPN connection status and to perform
 * resume close connection.
 *
 * @see PulseReactBaseActivity
 *
 */
public class PulseReactRootActivity extends PulseReactBaseActivity implements
    DefaultHardwareBackBtnHandler, PermissionAwareActivity {
  /**
   * Assigned in onCreate to the newest instance, so getInstance gives static callers the last
   * created activity.
   */
  private static PulseReactRootActivity activeInstance;
  private ReactRootView reactRootView;
  private ReactInstanceManager reactInstanceManager;
  private BroadcastReceiver sessionStateReceiver;
  private ScheduledExecutorService scheduler;
  private ConnectivityManager connectivityManager;
  /**
   * Compared by reference with getIntent(), so the same Intent object is not handled twice when
   * both onCreate and onResume see it; a new intent set in onNewIntent is a different object and
   * passes.
   */
  private Intent resumedIntent;
  private Intent alwaysOnIntent;

    /**
     * Registers the state receiver from the base class and the session receiver; stopListening in
     * onDestroy undoes both.
     */
    protected void startListening() {
        registerStateReceiver();
        registerSessionReceiver();
    }

    protected void stopListening() {
        unregisterStateReceiver();
        unregisterSessionReceiver();
    }

    @Override
    public void invokeDefaultOnBackPressed() {
      super.onBackPressed();
    }

    public static PulseReactRootActivity getInstance() {
      return activeInstance;
    }

    /**
     * Builds a new VpnProfileManager on each call and asks it to end the active session.
     */
    private void disconnectVpnSession() {
        VpnProfileManager vpnProfileManager =  new VpnProfileManager(PulseReactRootActivity.this);
        vpnProfileManager.disconnectActiveSession();
    }

    private void resumeSignInSession() {
        // The guard is set before the callback runs, so a resume that later fails on the profile
        // check is not retried for the same intent.
        if (getIntent() == resumedIntent) return;
        resumedIntent = getIntent();
        getVpnManager().resumeSignIn(
                (String DSID, String HOST, boolean KNOX, long profileId) -> {
                  // Extras are written before the profile checks, so the intent gets them even
                  // when profileId is -1 or no profile is found.
                  storeIntentExtras(DSID,HOST, KNOX, profileId);
                  if (profileId == -1) {
                      Log.d("Profile ID is -1, return");
                      return;
                  }
                  VpnProfile profile = getJunosApplication().getProfile(profileId);
                  if (profile == null) {
                      Log.d("Profile is null, return");
                      return;
                  }
                  WritableMap eventParams = Arguments.createMap();
                  int connectionType = Enums.CONNECTION_TYPE_CLASSICVPN.getValue();
                  String connectionName = profile.getName();
                  String serverURL = profile.getUrl();

                  eventParams.putInt("connectionType", connectionType);
                  eventParams.putString("connectionName", connectionName);
                  eventParams.putString("serverURL", serverURL);

                  // The task runs on the scheduler thread five seconds later, not on the UI
                  // thread.
                  ResumeSessionEventTask task = new ResumeSessionEventTask(PulseReactRootActivity.this, eventParams);
                  scheduler.schedule(task, 5, TimeUnit.SECONDS);
                    }
                );
    }

    /**
     * Reads profileId from the intent extras with -1 as the default. A missing bundle, a missing
     * key or an unknown profile ends the call with no event. Otherwise it sends the classic-VPN
     * type, name and URL to LoginControlEventEmitter after five seconds.
     */
    private void startAlwaysOnSession(){
         Log.e("PulseReactRootActivity::", "onCreate: inside always on ");
        if (getIntent() == alwaysOnIntent) return;
        alwaysOnIntent = getIntent();

        Bundle bundle = getIntent().getExtras();
        long profileId = -1;
        if (bundle != null) {
            profileId = bundle.getLong("profileId", -1);
        }

        if (profileId == -1) {
             return;
        }
        VpnProfile profile =  getJunosApplication().getProfile(profileId);
        if (profile == null) {
            return;
        }
        final WritableMap eventParams = Arguments.createMap();
        int connectionType = Enums.CONNECTION_TYPE_CLASSICVPN.getValue();
        String connectionName = profile.getName();
        String serverURL = profile.getUrl();

        eventParams.putInt("connectionType", connectionType);
        eventParams.putString("connectionName", connectionName);
        eventParams.putString("serverURL", serverURL);
        Runnable task = new Runnable() {
              @Override
              public void run() {
                LoginControlEventEmitter.getInstance().sendEvent("connectionActionEventStartAlwaysOn", eventParams);
                }
        };
        scheduler.schedule(task, 5, TimeUnit.SECONDS);
    }

    /**
     * onAvailable adds nothing beyond super. onLost sends status 5 only when
     * hasReconnectableSession holds, and it posts that call to the UI thread because network
     * callbacks arrive on a ConnectivityManager thread.
     */
    private final ConnectivityManager.NetworkCallback networkCallback  = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Network is now available
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Network is lost
             if (hasReconnectableSession()) {
                runOnUiThread(() -> sendStatusEvent(5));
             }
        }
    };

    private void registerSessionReceiver() {
        // A new receiver object replaces the field on every call. On a "session_logout_complete"
        // state it unregisters itself.
        sessionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("session_state");
                switch (action) {
                    case "session_logout_complete":
                        unregisterSessionReceiver();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter("session_state_change");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, sessionStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterSessionReceiver() {
        if (sessionStateReceiver != null) {
            unregisterReceiver(sessionStateReceiver);
        }
        // The field is cleared so that later calls find null and skip unregisterReceiver.
        sessionStateReceiver = null;
    }
    /**
     * The reconnecting check comes first, so a session that is both reconnecting and connected
     * reports 1. When neither holds, no event is sent.
     */
    private void syncConnectionState(){
        if (getJunosApplication().isVpnReConnecting()) {
             sendStatusEvent(1);
        } else if (getJunosApplication().isVpnConnected()){
             sendStatusEvent(2);
        }
    }

    private boolean hasReconnectableSession() {
        // Each clause creates its own manager. All three conditions must hold, and && stops at the
        // first false one, so no later managers are created.
        return (this.createVpnProfileManager().getActiveSession() != null &&
                this.createVpnProfileManager().isSignedIn()) &&
                this.createVpnProfileManager().isReconnecting();
    }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    // React sees the result first, then super. SignInController receives every request code except
    // 41111.
    reactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != 41111) {
      SignInController.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    // React gets the press first. When the JS side does not consume it, React calls
    // invokeDefaultOnBackPressed, which reaches the platform default.
    if (reactInstanceManager != null) {
      reactInstanceManager.onBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activeInstance = this;
    // Phone layouts get resize-on-keyboard and a fixed portrait orientation. Other layouts keep
    // the system defaults.
    if(isPhoneLayout()){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Native libraries are loaded before any React view or instance is created.
    SoLoader.init(this, /* native exopackage */ false);
    scheduler = Executors.newScheduledThreadPool(1);
    reactRootView = new ReactRootView(this);
    final com.facebook.react.PackageList packageList = new com.facebook.react.PackageList(getApplication());
    List<ReactPackage> packages =  packageList.getPackages();
    // The two app packages are appended to the autolinked list before the builder copies it.
    packages.add(new NativeModulePackage());
    packages.add(new KeyEventPackage());
        final ReactInstanceManagerBuilder pulseReactNativeHostBuilder =
                ReactInstanceManager.builder();
        pulseReactNativeHostBuilder.setApplication(getApplication());
        pulseReactNativeHostBuilder.setCurrentActivity(this);
        pulseReactNativeHostBuilder.setBundleAssetName(/* assetsBundleFileName */ "index.android.bundle");
        pulseReactNativeHostBuilder.setJSMainModulePath(/* jsMainModulePath */ "index");
        pulseReactNativeHostBuilder.addPackages(packages);
        pulseReactNativeHostBuilder.setUseDeveloperSupport(false);
        // The instance starts in RESUMED because the activity is already in the foreground by the
        // time onResume forwards host events.
        pulseReactNativeHostBuilder.setInitialLifecycleState(LifecycleState.RESUMED);

        reactInstanceManager = pulseReactNativeHostBuilder.build();
        // Publishes the manager so code outside this activity can reach the same React instance.
        ReactInstanceHolder.INSTANCE.setReactInstanceManager(reactInstanceManager);
        // The module name must match the component name registered on the JavaScript side, or
        // nothing renders.
        reactRootView.startReactApplication(reactInstanceManager, "Pulse Secure", null);

       setContentView(reactRootView);

        // perform Resume connection request
        if (getIntent() != null) {
            // A resume runs only when the base class reports it is ready to connect. onResume
            // repeats this check, and the intent guard stops a double run.
            if (isReadyToConnect()) {
                resumeSignInSession();
            }
        }
        /* for Always On connection */
        Bundle extras = null ;
        if (getIntent() != null) {
           extras = getIntent().getExtras();
        }
        if ( extras != null) {
           if ( !extras.isEmpty() ) {
                   // getBoolean returns false when the key is absent, so only an explicit true
                   // starts the always-on path.
                   boolean isAlwaysOn = extras.getBoolean("IS_ALWAYS_ON");
                   if(isAlwaysOn){
                   startAlwaysOnSession();
                   }
           }
       }
        // perform Close connection request
        if (getIntent() != null) {
            // Retrive the status of Connection
            Runnable task =
                    new Runnable() {
                      @Override
                      public void run() {
                        // getIntent() is read when the task runs, so an intent set by onNewIntent
                        // within the five seconds is the one examined.
                        handleBrowserIntent();
                      }
                    };
            scheduler.schedule(task, 5, TimeUnit.SECONDS);
        }
        // NetworkState initialization
        startListening();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered here and unregistered in onDestroy, which keeps the callback tied to this
        // activity's lifetime.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        PermissionUtils.handleNotificationPermissionForSdk33(activeInstance);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    stopListening();
    if (reactInstanceManager != null) {
      // The React host is told of the destroy before the root view is unmounted.
      reactInstanceManager.onHostDestroy(this);
    }
    if (reactRootView != null) {
      reactRootView.unmountReactApplication();
    }
    connectivityManager.unregisterNetworkCallback(networkCallback);
  }

    @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    try {
      // Only key code 111 goes to KeyEventModule and is consumed. Every other key takes the
      // platform path, and any exception is logged and also reported as consumed.
      if (keyCode == 111) {
        KeyEventModule.getInstance().onKeyUpEvent(keyCode, event);
        return true;
      }
      return super.onKeyUp(keyCode, event);
    } catch (Exception e) {
      Log.e("PulseReactRootActivity::", e.toString());
      return true;
    }
  }
  @Override
  protected void onNewIntent(Intent intent) {
    Log.d("PulseReactRootActivity::", "onNewIntent");
    super.onNewIntent(intent);
    // Replacing the intent lets later getIntent() reads see the new extras, including those in
    // onResume and in a scheduled browser task. onResume follows onNewIntent, so its always-on
    // check finds the guard already set and does not repeat the event.
    setIntent(intent);
    if ((intent != null ) && (intent.getExtras() != null)){
        if ( !intent.getExtras().isEmpty() ) {
            if (intent.getExtras().getBoolean("IS_ALWAYS_ON")) {
                Log.d("PulseReactRootActivity::", "Initiate event Start AlwaysOn for UI based auth");
                startAlwaysOnSession();
            }
        }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (reactInstanceManager != null) {
      reactInstanceManager.onHostPause(this);
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
     // The listener is cleared only when it reports it handled the result. Otherwise it stays for
     // a later callback.
     if (this.permissionListener != null && this.permissionListener
        .onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      this.permissionListener =  null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (reactInstanceManager != null) {
      reactInstanceManager.onHostResume(this, this);
    }
    // A listener is added on every resume. Once the React context is initialized it pushes the
    // current VPN state through syncConnectionState.
    reactInstanceManager.addReactInstanceEventListener(
            new ReactInstanceManager.ReactInstanceEventListener() {
              @Override
              public void onReactContextInitialized(final ReactContext context) {
                    // Push the current VPN state once the React context is ready
                    syncConnectionState() ;
              }
            });
          // Running the intent checks again on each resume covers intents delivered through
          // onNewIntent. The reference guards make repeats for the same intent no-ops.
          if ((getIntent() != null) && (isReadyToConnect())) {
            resumeSignInSession();
          }

          if ((getIntent() != null) &&
	  (getIntent().getExtras() != null)) {
            if (! getIntent().getExtras().isEmpty() ) {
               boolean isAlwaysOn = getIntent().getExtras().getBoolean("IS_ALWAYS_ON") ;
            if(isAlwaysOn){
                 startAlwaysOnSession();
            }
        }
    }

  }

    protected void handleBrowserIntent() {

        // Only a non-empty "BrowserIntent" bundle is read. ACTION "start" begins browser sign-in,
        // "stop" ends the session, and any other value or null does nothing.
        Bundle intentBundle = getIntent().getBundleExtra("BrowserIntent") ;
        if ( (intentBundle != null) && (!intentBundle.isEmpty())) {
            String action = intentBundle.getString("ACTION");
            if ( action != null) {
                if (action.equals("start")) {
                    processBrowserBundle(intentBundle);
                } else if (action.equals("stop")) {
                    disconnectVpnSession();
                }
            }
        }
    }

  public static void startPulseReactRootActivity( Context context) {
    Log.d("PulseReactRootActivity::", "startPulseReactRootActivity: resume vpn is called");
    Intent i = new Intent(context, PulseReactRootActivity.class);
    // NEW_TASK lets callers that are not activities start this one. The intent has no extras, so
    // only the readiness-based resume path can act on it.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
  }

  /**
   * Fills the current intent with the resumed session's data. pulse_resume_vpn is added only when
   * DSID is non-empty, while pulse_start_vpn is always set to true.
   */
  private  void storeIntentExtras(String DSID,String HOST, boolean KNOX,long profileID){
     getIntent().putExtra( "KNOX", KNOX);
    getIntent().putExtra( "DSID",DSID);
    getIntent().putExtra( "pulse_start_vpn",true);
    if (!DSID.isEmpty()) {
      getIntent().putExtra( "pulse_resume_vpn",true);
    }
    getIntent().putExtra("HOST", HOST);
    getIntent().putExtra("profileId", profileID);
  }

  private WritableMap buildConnectionMap(String serverHostName, String connectionName,String userName, String password, Boolean isConnVisible, ApplicableActions action) {
      if ( ! TextUtils.isEmpty(serverHostName)){ // Check empty HostName
         if ((ApplicableActions.ADD == action) ||
             ( ApplicableActions.CONNECT== action ) ||
	     ( ApplicableActions.DISCONNECT== action ) || ( ApplicableActions.ADD_AND_CONNECT== action ) ||( ApplicableActions.ENABLE_AND_CONNECT== action)){ // Check allowed actions
                   final WritableMap profile = Arguments.createMap();
                   if (!TextUtils.isEmpty(userName)) {
                      profile.putString("userName", userName);
                   }
                   if (!TextUtils.isEmpty(connectionName)) {
                     profile.putString("connectionName", connectionName);
                   }
                   if (! TextUtils.isEmpty(password)) {
                       profile.putString("password", password);
                   }
                   profile.putString("serverURL", serverHostName);
                   profile.putInt("authMethod", Enums.AUTH_METHOD_TYPE_PASSWORD.getValue());
                   profile.putInt("connectionType", Enums.CONNECTION_TYPE_CLASSICVPN.getValue());
                   profile.putBoolean("connectionSessionValid", isConnVisible);
                   profile.putInt("applicableActions", action.getValue());
                   return profile;
          } // End of 'if' Check allowed actions
     }
     return null;
  }

  private void sendInitiateEvent( WritableMap profile){
      ConnectionEventEmitter.getInstance().sendEvent("connectionActionEventInitiate", profile);
  }

  private void processBrowserBundle(Bundle intentBundle) {

    if (intentBundle.getString("HOST") != null) {
       String username = intentBundle.getString("username");
       String password = intentBundle.getString("password");
       String serverHostname ;
       // Builds the key used for profile matching. HOST "h" with PATH "/p/" becomes "h/p/", then
       // "h/p" after one trailing slash is removed. A PATH that is empty or "/" leaves just "h".
       if (TextUtils.isEmpty(intentBundle.getString("PATH")) || intentBundle.getString("PATH").equals("/")) {
           serverHostname = intentBundle.getString("HOST");
        } else {
           serverHostname = intentBundle.getString("HOST") + intentBundle.getString("PATH");
        }

        if(serverHostname.endsWith("/"))
        {
            serverHostname = String.copyValueOf(serverHostname.toCharArray(), 0, serverHostname.length()-1);
        }

        String activeProfileName = JunosApplication.getApplication().getActiveProfileName();
        VpnProfile activeProfile = null;
        if (activeProfileName != null) {
            activeProfile = JunosApplication.getApplication().getProfile(activeProfileName);
        }

        VpnProfile profile = findProfileByUrl(null, serverHostname);
        // For a matching stored profile, that profile becomes the default and its cookies are
        // saved. A connect event is then sent only when the request carries a DSID and is not the
        // same connected session.
        if (profile != null) {
            JunosApplication.getApplication().setDefaultProfileID(profile.getDatabaseId());
            VpnProfile selectedProfile = ((IJunosApplication) getApplicationContext()).getProfile(profile.getName());
            saveCookies(selectedProfile, intentBundle);

            // If VpnSession is exists, perform profile check
            if (!isSameActiveSdpSession(activeProfileName, selectedProfile) && (intentBundle.getString("DSID") != null)) {
                if ((activeProfileName != null) && (activeProfile != null)) {
                    // When the active profile is SDP and the requested one is not, the active
                    // session is ended on a background thread. The session receiver is registered
                    // to hear the logout, and the method returns without sending a connect event.
                    if (activeProfile.isSDPProfile() && (!profile.isSDPProfile())) {
                        if (activeProfile.isSDPProfile()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        VpnProfileManager vpnProfileManager = new VpnProfileManager(getApplicationContext());
                                        vpnProfileManager.disconnectActiveSession();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                            registerSessionReceiver();
                        } // end of if(activeProfile.isSDPProfile())
                        return;
                    }
                }
                final WritableMap profileMap = buildConnectionMap("https://" + serverHostname, profile.getName(), username, password, false, ApplicableActions.CONNECT);
                sendInitiateEvent(profileMap);
            }// end of if(intentBundle.getString("DSID") != null)
        }// end of if(profile != null)
        else {
            // With no URL match, cookies are saved for the profile looked up by the host key. The
            // event asks to add and connect with no connection name, so the map omits
            // connectionName.
            VpnProfile newprofile = JunosApplication.getApplication().getProfile(serverHostname);
            saveCookies(newprofile, intentBundle);
            final WritableMap profileMap = buildConnectionMap("https://" + serverHostname, null, username, password, false, ApplicableActions.ADD_AND_CONNECT);
            sendInitiateEvent(profileMap);
        } // end of else
    } // end of  if(intentBundle.getString("HOST") != null)
 }

    // Method is used to find the profile from server url
    private VpnProfile findProfileByUrl(String profileName, String serverUrl) {
        VpnProfile profile = null;
        URL url;
        List<VpnProfile> allProfilesList = JunosApplication.getApplication().getProfiles();
        for (VpnProfile temp_profile : allProfilesList) {
            String profileUrl = temp_profile.getUrl();
            try {
                url = new URL(profileUrl);
            } catch (MalformedURLException mue) {
                continue;
            }

            String profileHost = url.getHost();
            if (!url.getPath().equals("/") && !TextUtils.isEmpty(url.getPath()))
                profileHost += url.getPath();
            if (profileHost.endsWith("/")) {
                profileHost = String.copyValueOf(profileHost.toCharArray(), 0, profileHost.length() - 1);
            }
            if (profileHost.toLowerCase().equals(serverUrl.toLowerCase())) {
                profile = temp_profile;
                break;
            }
        }
        return profile;
    }

    // Method is used for SDPProfile check
    private boolean isSameActiveSdpSession(String activeProfileName,VpnProfile profile){
        // True only when the names match ignoring case, the VPN is connected and the given profile
        // is not SDP. Any other case returns false.
        if((activeProfileName != null) && (activeProfileName.equalsIgnoreCase(profile.getName())) && (((IJunosApplication) getApplicationContext()).isVpnConnected()) && !profile.isSDPProfile())
            return true;
        return false;
    }

    // Method is used to save cookies and other prefs to perform browser based Authentication
    private void saveCookies(VpnProfile selectedProfile, Bundle intentBundle) {
        Prefs prefs = JunosApplication.getApplication().getCookiePrefs(selectedProfile);
        // The combined cookie is "DSID;DSDID". Optional keys default to empty strings, and commit
        // writes every value together.
        prefs.putString("cookies", intentBundle.getString("DSID") + ";" + intentBundle.getString("DSDID"));
        prefs.putString("cookies_dsid", intentBundle.getString("DSID"));
        prefs.putString("cookies_dsdid", intentBundle.getString("DSDID"));
        prefs.putString("connection", intentBundle.getString("HOST"));
        prefs.putString("cookies_path", intentBundle.getString("PATH"));
        prefs.putString("SUPPORTCHROMEOS", intentBundle.getString("SUPPORTCHROMEOS", ""));
        prefs.putString("DISABLE_PHC", intentBundle.getString("DISABLE_PHC", ""));
        prefs.putString("HC_HMAC_VERSION_COOKIE", intentBundle.getString("HC_HMAC_VERSION_COOKIE", ""));
        prefs.putBoolean("isBrowserBasedLaunch", true);
        prefs.putBoolean("isSamlProfile", true);
        prefs.commit();
    }

    private PermissionListener permissionListener;

    @Override
    public void requestPermissions(String[] permissions, int requestCode,
                                         PermissionListener listener) {
        // The listener is stored before the platform request so that onRequestPermissionsResult
        // can hand the result to it.
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }
}
