/*
 * Fetches an FCM registration token for the given sender id with scope FCM, retrying on failure.
 * Afterwards it always broadcasts GCM_FINISHED_REGISTRATION locally, with the token in the token
 * extra. That extra is null when every attempt failed, so listeners must check it.
 */
package net.obralix.fcm;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.slf4j.Logger;

import java.io.IOException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.infra.CommonUtils;

public class FcmTokenTask implements Runnable {
    private Logger logger = CommonUtils.getCallerLogger();
    private String senderId;

    FcmTokenTask(String senderId) {
        this.senderId = senderId;
    }

    @Override
    public void run() {
        logger.debug("starting registration");
        String registrationToken = null;
        String scope = "FCM";
        int retryCount = 0;
        logger.debug("google_sender_id used - " + senderId);
        // Makes up to six attempts. The first runs at once and each later one waits one second,
        // with retryCount going 0 to 5. The loop stops early once a non-empty token arrives. An
        // interrupted wait is logged like a failed fetch and the loop continues.
        do {
            try {
                Thread.sleep(retryCount == 0 ? 0 : 1000);
                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                registrationToken = instanceId.getToken(senderId, scope);
                logger.debug("GCM Registration Token: " + PulseUtil.opaquify(registrationToken));
            } catch (IOException | InterruptedException e) {
                logger.debug("Failed to complete token refresh : Retry " + retryCount, e);
            }
            retryCount++;
        } while ((retryCount <= 5) && TextUtils.isEmpty(registrationToken));
        if (TextUtils.isEmpty(registrationToken)) {
        }

        Intent intent = new Intent("GCM_FINISHED_REGISTRATION");
        intent.putExtra("token", registrationToken);
        LocalBroadcastManager.getInstance(JunosApplication.getApplication().getApplicationContext()).sendBroadcast(intent);
    }
}
