package com.obralix.ztaeventemitter;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import net.obralix.react.ReactInstanceHolder;

/**
 * Sends native events to JS through the device event emitter of the live React context (same shape as
 * LoginControlEventEmitter).
 */
public class ZTAEventEmitter extends ReactContextBaseJavaModule {
    private static ZTAEventEmitter zTAEventEmitter;

    /**
     * Created lazily on first use, without a React context, so events go through the instance
     * holder.
     */
    public static ZTAEventEmitter getInstance() {
        if (null == zTAEventEmitter) {
            zTAEventEmitter = new ZTAEventEmitter();
        }
        return zTAEventEmitter;
    }

    public void sendEvent(String eventName, WritableMap params) {
        // sent only while a React context is live (none before a React screen has started)
        ReactInstanceManager manager = ReactInstanceHolder.INSTANCE.getReactInstanceManager();
        ReactContext context = manager == null ? null : manager.getCurrentReactContext();
        // With no live context the event is dropped, not queued.
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        }
    }

    @Override
    public String getName() {
        return "ZTAEventEmitter";
    }
}
