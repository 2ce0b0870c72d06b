/*
 * Runs on its own thread and starts token fetching only when IAndroidWrapper reports classic
 * on-demand, profile owner or MC enrolment in progress. It reads the sender id from preferences
 * and runs an FcmTokenTask on a further thread. It then registers a local receiver for
 * device_info_sent that removes itself on first delivery. The context is held through a
 * WeakReference; if it has already been collected, the task logs and stops.
 */
package net.obralix.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.slf4j.Logger;

import java.lang.ref.WeakReference;

import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;

public class FcmRegistrationTask implements Runnable {

    private static Logger logger = CommonUtils.getCallerLogger();

    private WeakReference<Context> contextRef;

    public FcmRegistrationTask(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void run() {
        IAndroidWrapper aw = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

        // Register only when one of these modes is active.
        if (!aw.isClassicOnDemandEnabled() && !aw.isProfileOwner() && !aw.isMcEnrolmentProgress()) {
            return;
        }
        Context context = contextRef.get();

        if (context == null) {
            logger.error("Passed Context is null, Can't proceed with FCM registration");
            return;
        }
        // Falls back to a fixed default string when the googleSenderId preference is absent.
        String senderId = aw.getPrefs().getString("googleSenderId", "YOUR_SENDER_ID");
        Thread tokenTaskThread = new Thread(new FcmTokenTask(senderId));
        tokenTaskThread.start();

        // The receiver is registered after the token thread starts and unregisters itself on the
        // first matching broadcast, so it handles at most one per run.
        LocalBroadcastManager.getInstance(contextRef.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(contextRef.get()).unregisterReceiver(this);
            }
        }, new IntentFilter("device_info_sent"));
    }
}
