package net.obralix.connection;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.obralix.connectioneventemitter.ConnectionEventEmitter;

import net.jalnero.junos.pulse.android.PrefUtils;

public class UiPreferenceNotifier {

    private Context context;

    public UiPreferenceNotifier(Context context) {
        this.context = context;
    }

    /**
     * The uiMode argument is ignored. The preference is always set to true, and the event is always
     * sent with an empty map.
     */
    public void switchToClassicUi(int uiMode) {
        PrefUtils.saveToBooleanPrefs(context, "key_enable_react_ui", true);

	    ConnectionEventEmitter.getInstance().sendEvent("eventUiPreferenceChanged", Arguments.createMap());
    }

}
