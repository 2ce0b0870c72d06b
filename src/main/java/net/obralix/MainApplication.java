/*
 * Application class that sends resume requests either to the React root activity or to the sign-in
 * activity, based on a boolean preference. It also reports profile creation, removal and updates
 * to the React side as one shared config-change event. Each profile callback logs, then calls
 * sendConfigChangeEvent. Profile creation first stores a PROFILE_CREATED flag.
 */
package net.obralix;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.obralix.connectionstatuseventemitter.ConnectionStatusEvent;

import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.react.ReactInstanceHolder;

public class MainApplication extends DpcApplication {
  static {
    // Stand-in: the native "const-lib" (the Constants RN module's native side) is not in the
    // tree, so a missing library is logged instead of stopping the start.
    try {
      System.loadLibrary("const-lib");
    } catch (UnsatisfiedLinkError e) {
      Log.w("MainApplication", "const-lib not loaded: " + e.getMessage());
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onResumeStarted(String callingActivityClass,
                              String callingPackage,
                              boolean isComplianceCheckNeeded,
                              long profileId) {
    // A false or unset key_enable_react_ui preference opens the React root activity. Only a true
    // value opens the sign-in activity, which gets the caller's class, package, compliance flag
    // and profile id.
    if (!PrefUtils.getBooleanPrefs(MainApplication.this, "key_enable_react_ui")) {
      PulseReactRootActivity.startPulseReactRootActivity(MainApplication.this);
    } else {
      SignInActivity.startActivity(MainApplication.this, callingActivityClass, callingPackage,
          isComplianceCheckNeeded, profileId);
    }
  }

  // Tells the React side about a configuration change once a React instance exists
  private void sendConfigChangeEvent() {
    // With no React instance manager yet, the event is neither sent nor queued, so profile changes
    // made before React starts are lost.
    if (ReactInstanceHolder.INSTANCE.getReactInstanceManager() != null) {
      ConnectionStatusEvent.getInstance().sendEvent("connectionStatusEventConfigChange",
          Arguments.createMap());
    }
  }

  @Override
  public void notifyProfileCreated() {
    Log.d("dpc.application", "notifyProfileCreated: ");
    // The flag is written through the module registry's preferences before the event goes out.
    ModuleRegistry.getProxy(this, IAndroidWrapper.class, null).getPrefs().setBoolean(
        "PROFILE_CREATED", true);
    sendConfigChangeEvent();
  }

  @Override
  public void notifyProfileRemoved() {
    Log.d("dpc.application", "notifyProfileRemoved: ");
    sendConfigChangeEvent();
  }

  @Override
  public void notifyProfileUpdated() {
    Log.d("dpc.application", "notifyProfileUpdated: ");
    sendConfigChangeEvent();
  }
}
