/*
 * Lazily creates one shared emitter and forwards named events with a map payload to JavaScript
 * through the device event emitter of the current React context kept by ReactInstanceHolder;
 * getName gives the registered module name.
 */
package com.obralix.logincontroleventemitter;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import net.obralix.react.ReactInstanceHolder;

public class LoginControlEventEmitter extends ReactContextBaseJavaModule{
    private static LoginControlEventEmitter loginControlEventEmitter;

    public static LoginControlEventEmitter getInstance() {
        if (null == loginControlEventEmitter) {
            loginControlEventEmitter = new LoginControlEventEmitter();
        }
        return loginControlEventEmitter;
    }
    /**
     * Needs a current React context at call time; the payload reaches every JavaScript listener
     * subscribed to eventName.
     */
    public void sendEvent(String eventName, WritableMap params) {
        ReactInstanceHolder.INSTANCE.getReactInstanceManager().getCurrentReactContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    @Override
    public String getName() {
        return "LoginControlEventEmitter";
    }
}
