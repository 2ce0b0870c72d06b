/*
 * Registers a React Native package that adds no view managers and exactly one native module, the
 * key event module.
 */
package net.obralix.react.bridge.keyevents;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KeyEventPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A module is built from the given context by initKeyEventModule each time React asks this
        // package for its modules.
        return Arrays.<NativeModule>asList(
                KeyEventModule.initKeyEventModule(reactContext));
    }
}
