package net.obralix.react.bridge.keyevents;

import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Forwards hardware key releases that the host activity hands over (the ESC key) to JS as
 * "onKeyUp" events carrying the key code and the character it types.
 */
public class KeyEventModule extends ReactContextBaseJavaModule {
    /**
     * Holds only the last module created by initKeyEventModule, and stays null until that runs.
     */
    private static KeyEventModule instance;

    public static KeyEventModule initKeyEventModule(ReactApplicationContext reactContext) {
        // Each call replaces the previous instance.
        instance = new KeyEventModule(reactContext);
        return instance;
    }

    public static KeyEventModule getInstance() {
        return instance;
    }

    private KeyEventModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public void onKeyUpEvent(int keyCode, KeyEvent keyEvent) {
        WritableMap params = Arguments.createMap();
        params.putInt("keyCode", keyCode);
        params.putInt("action", keyEvent.getAction());
        // getUnicodeChar returns 0 for keys that type no character, and the cast then yields the
        // NUL character.
        params.putString("pressedKey", String.valueOf((char) keyEvent.getUnicodeChar()));
        // JS receives this through RCTDeviceEventEmitter under the event name "onKeyUp".
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onKeyUp", params);
    }

    @Override
    public String getName() {
        // JS reaches the module by this name.
        return "KeyEventModule";
    }
}
