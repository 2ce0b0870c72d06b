package net.obralix.appvisibility.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import net.jalnero.junos.pulse.android.AppVisibilityUtil;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.appvisibility.state.AppVisibilityPreferences;
import net.obralix.appvisibility.storage.HostConnectionRecorder;
import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;
import net.obralix.appvisiblity.reporting.JobScheduleManager;

/**
 * Holds the app-visibility configuration the policy gives and runs the collection it asks for.
 * While enabled, the tunnel's "connection_established" broadcasts (AppVisibilityUtil) for the
 * configured apps are stored as host connections, and the aggregator and reporting jobs are
 * scheduled. A null or disabled configuration stops collection, cancels the jobs and clears the
 * stored collection state.
 */
public class AppVisibilityManager {
    private static final String TAG = "AppVisibility";
    private static volatile AppVisibilityManager instance;

    private AppVisibilityPreferences configStore;
    private BroadcastReceiver connectionReceiver;

    public static AppVisibilityManager getInstance() {
        if (instance == null) {
            synchronized (AppVisibilityManager.class) {
                if (instance == null) {
                    instance = new AppVisibilityManager();
                }
            }
        }
        return instance;
    }

    /**
     * The store of the current configuration and collection state, or null while app visibility
     * is not configured.
     */
    public AppVisibilityPreferences getConfigStore() {
        return configStore;
    }

    public synchronized void setConfiguration(AppVisibilityConfigurationEntity config) {
        Context context = JunosApplication.getApplication();
        if (config != null && config.enabled) {
            Log.i(TAG, "setConfiguration: app visibility enabled for " + config.apps.size() + " apps");
            configStore = new AppVisibilityPreferences(context, config);
            configStore.markCollectionStart();
            AppVisibilityUtil.setAppVisilbityEnabled(true);
            registerConnectionReceiver(context);
            JobScheduleManager.getInstance().scheduleAllJobs();
        } else {
            Log.i(TAG, "setConfiguration: app visibility disabled");
            AppVisibilityUtil.setAppVisilbityEnabled(false);
            unregisterConnectionReceiver(context);
            if (configStore != null) {
                configStore.reset();
                JobScheduleManager.getInstance().cancelAll();
            }
            configStore = null;
        }
    }

    private void registerConnectionReceiver(Context context) {
        if (connectionReceiver != null) {
            return;
        }
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                AppVisibilityPreferences store = configStore;
                String packageName = intent.getStringExtra(AppVisibilityUtil.CONNECTION_OWNER_PACKAGE);
                String host = intent.getStringExtra(AppVisibilityUtil.CONNECTION_HOST);
                if (store == null || !store.isEnabled() || packageName == null || host == null
                        || store.getAppConfig(packageName) == null) {
                    return;
                }
                HostConnectionRecorder.record(ctx.getApplicationContext(), System.currentTimeMillis(), packageName, host);
            }
        };
        IntentFilter filter = new IntentFilter(AppVisibilityUtil.CONNECTION_ESTABLISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(connectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(connectionReceiver, filter);
        }
    }

    private void unregisterConnectionReceiver(Context context) {
        if (connectionReceiver != null) {
            context.unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }
}
