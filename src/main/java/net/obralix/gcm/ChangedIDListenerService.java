/*
 * When the instance ID token is refreshed, it starts GCMRegistrationIntentService so that
 * registration runs again and the new token is broadcast to in-process listeners.
 */
package net.obralix.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import net.obralix.infra.PSUtils;

import org.slf4j.Logger;

public class ChangedIDListenerService extends InstanceIDListenerService {
    private static Logger logger =  PSUtils.getClassLogger();

    @Override
    public void onTokenRefresh() {
        logger.debug("onTokenRefresh");
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);
    }
}
