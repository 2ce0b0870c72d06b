/*
 * Keeps app-visibility collection state in the private SharedPreferences group
 * "pref_group_app_vis" and answers questions about an in-memory configuration entity.
 * markCollectionStart stores the collection start time once, and only while collection is enabled.
 * setCollectionStartTime can move that time only after it has been marked, and
 * getCollectionEndTime adds the configured aggregate window to it. reset clears the whole group
 * and drops the config, after which the config queries fall back to an empty set, false or null.
 */
package net.obralix.appvisibility.state;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.appvisiblity.config.model.AppConfiguration;
import net.obralix.appvisiblity.config.model.AppConfigurationEntity;
import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;
import net.obralix.appvisiblity.reporting.BaseJobScheduler;

public class AppVisibilityPreferences {
    /**
     * reset sets this to null. getAppPackageNames, isEnabled and getAppConfig then return an empty
     * set, false and null.
     */
    private AppVisibilityConfigurationEntity config;
    /**
     * When null, the start-time methods write nothing and return -1 or 0. The row-count methods do
     * not use this field.
     */
    private Context context;

    public AppVisibilityPreferences(Context context, AppVisibilityConfigurationEntity config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Goes through the application-wide context rather than the field, so it works even when this
     * instance has a null context. commit writes synchronously, unlike the apply calls elsewhere
     * in this class.
     */
    public void setUpdatedRowCount(int count) {
        SharedPreferences preferences = JunosApplication.getApplication().getSharedPreferences
                ("pref_group_app_vis", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pref_no_updated_rows_to_server", count);
        editor.commit();
    }

    public AppVisibilityConfigurationEntity getConfig() {
        return config;
    }

    /**
     * End time is the stored start plus aggregate_duration_hours times
     * BaseJobScheduler.hourMillis. For example, an unmarked start (0) with a 24-hour window gives
     * 24 * hourMillis. Returns -1 without a context.
     */
    public long getCollectionEndTime() {
        if (context != null) {

            SharedPreferences preferences = context.getSharedPreferences("pref_group_app_vis", Context.MODE_PRIVATE);
            long collection_start_time = preferences.getLong("pref_app_visibility_collection_start_time",
                    0L);
            return collection_start_time + (config.aggregate_duration_hours * BaseJobScheduler.hourMillis);
        } else {
            return -1;
        }
    }

    /**
     * Returns 0 both when there is no context and when collection was never marked, so callers
     * cannot tell these two cases apart.
     */
    public long getCollectionStartTime() {
        return context != null ? context.getSharedPreferences("pref_group_app_vis", Context.MODE_PRIVATE).getLong("pref_app_visibility_collection_start_time",
                0L) : 0;
    }

    /**
     * -1 means the count was never written. reset also removes it, because it lives in the same
     * preferences group name.
     */
    public int getUpdatedRowCount() {
        SharedPreferences preferences = JunosApplication.getApplication().getSharedPreferences
                ("pref_group_app_vis", Context.MODE_PRIVATE);
        return preferences.getInt("pref_no_updated_rows_to_server", -1);
    }

    /**
     * The number of reports in the last batch sent to the server; the server's acknowledgement
     * removes that many from the store.
     */
    public int getLastReportId() {
        // Returns the same stored updated-row count, including -1 when it is unset.
        return getUpdatedRowCount();
    }

    /**
     * Duplicate package names collapse into one entry in the set.
     */
    public Set<String> getAppPackageNames() {
        Set<String> appPackageNames = new HashSet<>();
        if (config != null) {
            for (AppConfigurationEntity appConfig : config.apps) {
                appPackageNames.add(appConfig.package_name);
            }
        }
        return appPackageNames;
    }

    public boolean isEnabled() {
        if (config != null) {
            return config.enabled;
        }
        return false;
    }

    /**
     * The zero check lets the first call win. Later calls keep the original start until reset
     * clears it, and nothing is written while collection is disabled.
     */
    public void markCollectionStart() {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("pref_group_app_vis", Context.MODE_PRIVATE);
            if (config != null && config.enabled && preferences.getLong("pref_app_visibility_collection_start_time", 0L) == 0) {
                preferences.edit().putLong("pref_app_visibility_collection_start_time", System
                        .currentTimeMillis()).apply();
            }
        }
    }

    /**
     * Only moves a start that is already marked. While the stored value is 0 the call is ignored,
     * so markCollectionStart must run first.
     */
    public void setCollectionStartTime(long time) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("pref_group_app_vis", Context.MODE_PRIVATE);
            long collectionStatus = preferences.getLong("pref_app_visibility_collection_start_time",
                    0L);
            if (collectionStatus != 0 && config.enabled) {
                preferences.edit().putLong("pref_app_visibility_collection_start_time", time)
                        .apply();
            }
        }

    }

    /**
     * Clearing the group also removes the updated-row count. config is set to null even when there
     * is no context.
     */
    public void reset() {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("pref_group_app_vis", Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
        }
        config = null;
    }

    /**
     * Returns the config of the first entry whose package_name matches. equals is called on the
     * stored name, so a null packageName simply matches nothing.
     */
    public AppConfiguration getAppConfig(String packageName) {
        if (config != null) {
            for (AppConfigurationEntity appConfig : config.apps) {
                if (appConfig.package_name.equals(packageName)) {
                    return appConfig.config;
                }
            }
        }
        return null;
    }
}
