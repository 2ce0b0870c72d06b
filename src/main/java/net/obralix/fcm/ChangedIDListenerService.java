/*
 * Reacts to Firebase instance ID token refreshes by running FirebaseRegistrationTask, built with
 * the application context, on a newly started background thread.
 */
package net.obralix.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

import net.obralix.infra.PSUtils;

import org.slf4j.Logger;

public class ChangedIDListenerService extends FirebaseInstanceIdService
{
    private static Logger logger = PSUtils.getClassLogger();
    public static String SEND_LATEST_FCM_TOKEN = "send_latest_fcm_token";

    @Override
    public void onTokenRefresh()
    {
        logger.debug("onTokenRefresh");

        Thread refreshThread = new Thread(new FirebaseRegistrationTask(getApplicationContext()));
        refreshThread.start();
    }
}
