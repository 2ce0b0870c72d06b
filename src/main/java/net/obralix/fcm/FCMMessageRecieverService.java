package net.obralix.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.GcmImpl;
import net.obralix.modules.system.IAndroidWrapper;

public class FCMMessageRecieverService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        // Only the "message" data entry is forwarded. It is null when absent and is dispatched
        // anyway.
        String message = remoteMessage.getData().get("message");
        Log.d("From: " + from + ", Message: " + message);
        GcmImpl.dispatchMessage(message);
    }

    /**
     * Called when a new FCM token is issued.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token passes through opaquify before it is logged.
        Log.d("New token received: " + PulseUtil.opaquify(token));
        IAndroidWrapper aw = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        // When this preference is true, a token refresh does not trigger re-registration.
        if (!aw.getBooleanPreference("isFcmRegistrationDisabled")) {
            // Register with FCM on a background thread.
            Thread fcmTokenTaskThread = new Thread(new FcmRegistrationTask(getApplicationContext()));
            fcmTokenTaskThread.start();
        }
    }
}
