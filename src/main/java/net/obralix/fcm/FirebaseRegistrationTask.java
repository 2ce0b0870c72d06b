/*
 * Starts FCM token registration on a separate thread for managed devices and listens once for a
 * local device-info broadcast. run first checks the device state, then the held context. It reads
 * the sender id from preferences and hands it to SendTokenTask.
 */
package net.obralix.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Preferences;

import org.slf4j.Logger;

public class FirebaseRegistrationTask implements Runnable {
    private static Logger logger = PSUtils.getClassLogger();

    /**
     * Held weakly so a queued task does not keep the context alive; run stops if it has already
     * been cleared.
     */
    private WeakReference<Context> mContextWeakReference;

    public FirebaseRegistrationTask(Context context) {
        mContextWeakReference = new WeakReference<>(context);
    }

    @Override
    public void run() {

        IAndroidWrapper pls_android_module = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

        // Registration goes ahead only when at least one holds: device owner, managed profile, or
        // enrolment in progress.
        if(pls_android_module.isDeviceOwner() == false &&
                pls_android_module.isManagedProfile() == false &&
                pls_android_module.isMcEnrolmentProgress() == false) {
            return;
        }

        if (mContextWeakReference.get() == null) {
            logger.error("Passed Context is null, Can't proceed with FCM registration");
            return;
        }

        Preferences sharedPreferences = pls_android_module.getPrefs();
        String googleSenderId = sharedPreferences.getString("googleSenderId", "GOOGLE_SENDER_ID_PLACEHOLDER");
        Thread firabse_registationTask = new Thread(new SendTokenTask(googleSenderId));
        firabse_registationTask.start();
        // The receiver unregisters itself on its first "device_info_sent" broadcast, so it handles
        // at most one.
        BroadcastReceiver mediaReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                LocalBroadcastManager.getInstance(mContextWeakReference.get()).unregisterReceiver(this);
            }
        };
        LocalBroadcastManager.getInstance(mContextWeakReference.get()).registerReceiver( mediaReceiver, new IntentFilter("device_info_sent"));
    }
}
