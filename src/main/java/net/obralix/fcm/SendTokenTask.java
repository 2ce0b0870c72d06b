/*
 * Fetches an FCM token for a sender id with retries, then announces the result in a local
 * GCM_FINISHED_REGISTRATION broadcast carrying the token.
 */
package net.obralix.fcm;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.infra.PSUtils;

import org.slf4j.Logger;

public class SendTokenTask implements Runnable {

    private static final int RETRY_MAX = 5;
    private static final int RETRY_DELAY_IN_MILLI = 1000;
    private String senderId;

    private Logger logger = PSUtils.getClassLogger();

    SendTokenTask(String senderId) {
        this.senderId = senderId;
    }

    @Override
    public void run() {
        logger.debug("starting registration");
        int delay = 0;
        int tryCount = 0;
        String token = null;
        logger.debug("google_sender_id used - " + senderId);
        // The first attempt runs at once and later ones after 1000 ms. tryCount is 1 to 6 after
        // each attempt, so with RETRY_MAX 5 there are at most six attempts, and the loop stops
        // early once a non-empty token arrives.
        do {
            try {
                Thread.sleep(delay);
                String authorizedEntity = "FCM";

                token = FirebaseInstanceId.getInstance().getToken(senderId,authorizedEntity);

                logger.debug("GCM Registration Token received: " + !TextUtils.isEmpty(token));
            } catch (IOException | InterruptedException e) {
                logger.debug("Failed to complete token refresh : Retry " + tryCount, e);
            }
            delay = RETRY_DELAY_IN_MILLI;
            tryCount++;
        } while (tryCount <= RETRY_MAX && TextUtils.isEmpty(token));

        if (TextUtils.isEmpty(token)) {
            writeCurlCmd(token);
        }
        // The broadcast is sent even when every attempt failed, and then its token extra is null
        // or empty.
        Intent intent = new Intent("GCM_FINISHED_REGISTRATION");
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(JunosApplication.getApplication().getApplicationContext()).sendBroadcast(intent);
    }

    private void writeCurlCmd(String s) {
    }
}
