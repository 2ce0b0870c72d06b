/*
 * Registers the module with React Native. It supplies one native module, RNCConfigModule, built on
 * the given context, and no view managers.
 */
package com.elroza.RNCConfig;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNCConfigPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a new RNCConfigModule, so each React context gets its own instance.
    return Arrays.<NativeModule>asList(new RNCConfigModule(reactContext));
  }
}
