/*
 * Wraps the parsed app visibility settings entity and keeps collection timing in one
 * SharedPreferences group. The entity answers whether the feature is on and which packages have
 * per-app configuration. The preferences hold the collection start time, which
 * storeCollectionStartTime sets once, updateStartTime advances and getCollectionEndTime turns into
 * a window end using the entity's aggregate hours. The count of rows sent to the server lives in
 * the same group, and clear wipes that group and drops the entity.
 */
package net.obralix.appvisiblity.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.appvisiblity.config.model.AppConfiguration;
import net.obralix.appvisiblity.config.model.AppConfigurationEntity;
import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;
import net.obralix.appvisiblity.reporting.BaseJobScheduler;

/****************************************************************************
 * This class represents a set of common app visibility configuration
 * information that is shared between other classes that need to use
 * app visibility config.
 ****************************************************************************/
public class AppVisibilityConfiguration {

    private static final String TAG = "AppVisibility";

    private AppVisibilityConfigurationEntity mAppVisibilityConfigurationEntity;

    private Context mContext;

    /**
     * Every key in this class is stored in this one group, so clear() removes them all together.
     */
    private static final String PREF_GROUP_APP_VISIBILITY = "pref_group_app_vis";

    private static final String PREF_KEY_APP_VISIBILITY_CONFIG = "pref_key_app_vis";

    private static final String PREF_APP_VISIBILITY_COLLECTION_START_TIME = "pref_app_visibility_collection_start_time";

    private static final String PREF_NO_OF_UPDATED_ROWS_TOSERVER = "pref_no_updated_rows_to_server";

    private static final String PREF_APP_VISIBiLITY_REPORT_INTERVAL = "pref_app_visibility_report_interval";

    private static final String PREF_APP_VISIBiLITY_REPORT_AGGREGATE_INTERVAL = "pref_app_visibility_report_aggregate_interval";

    public AppVisibilityConfiguration(Context context , AppVisibilityConfigurationEntity config) {
        mContext = context;
        mAppVisibilityConfigurationEntity = config;
    }

    /**
     * Returns -1 when no count was ever stored. Reads through the application object, so it works
     * even when mContext is null.
     */
    public int getNoOfUpdatedRowsToServer() {
        return JunosApplication.getApplication().
                getSharedPreferences(PREF_GROUP_APP_VISIBILITY, Context.MODE_PRIVATE)
                .getInt(PREF_NO_OF_UPDATED_ROWS_TOSERVER, -1);
    }
    public void setNoOfUpdatedRowsToServer(int value) {
        // commit writes synchronously, unlike the apply calls used for the start time.
        JunosApplication.getApplication().getSharedPreferences(PREF_GROUP_APP_VISIBILITY, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_NO_OF_UPDATED_ROWS_TOSERVER, value)
                .commit();

    }

    public AppVisibilityConfigurationEntity getAppVisibilityConfigurationEntity() {
        return mAppVisibilityConfigurationEntity;
    }

    public boolean isAppVisibilityEnabled() {
        // A null entity, such as after clear(), counts as disabled.
        return mAppVisibilityConfigurationEntity == null ?
                false : mAppVisibilityConfigurationEntity.enabled;
    }

    /**
     * Stores the current time only when collection is enabled and no start is recorded yet, since
     * 0 marks an unset start; later calls keep the first value. With mContext set, the entity must
     * be non-null.
     */
    public void storeCollectionStartTime(){
        if(mContext == null){
            return;
        }

        SharedPreferences pref = mContext.getSharedPreferences(PREF_GROUP_APP_VISIBILITY,
                Context.MODE_PRIVATE);
        if(mAppVisibilityConfigurationEntity.enabled &&
                pref.getLong(PREF_APP_VISIBILITY_COLLECTION_START_TIME,0) == 0){
            pref.edit().
                    putLong(PREF_APP_VISIBILITY_COLLECTION_START_TIME, System.currentTimeMillis()).
                    apply();
        }
    }

    /**
     * Moves the start to currentTimeStamp only when a start already exists and collection is
     * enabled; from an unset start of 0 nothing is written, so storeCollectionStartTime has to run
     * first.
     */
    public void updateStartTime(long currentTimeStamp){
        if(mContext == null){
            return;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_GROUP_APP_VISIBILITY,
                Context.MODE_PRIVATE);
        if (pref.getLong(PREF_APP_VISIBILITY_COLLECTION_START_TIME, 0) != 0) {
            if(mAppVisibilityConfigurationEntity.enabled){
                pref.edit().
                        putLong(PREF_APP_VISIBILITY_COLLECTION_START_TIME, currentTimeStamp).
                        apply();
            }
        }
    }

    /**
     * After this, isAppVisibilityEnabled returns false, getPackageNames is empty and
     * getCollectionStartTime returns 0.
     */
    public void clear(){
        if(mContext != null) {
            SharedPreferences pref = mContext.getSharedPreferences(PREF_GROUP_APP_VISIBILITY,
                    Context.MODE_PRIVATE);
            pref.edit().clear().apply();
        }
        mAppVisibilityConfigurationEntity = null;
    }

    public Set<String> getPackageNames() {
        // A set collapses duplicate package names from the app list; with no entity the set is
        // empty.
        Set<String> packageNames = new HashSet<>();
        if (mAppVisibilityConfigurationEntity != null) {
            for (AppConfigurationEntity entity : mAppVisibilityConfigurationEntity.apps) {
                packageNames.add(entity.package_name);
            }
        }

        return packageNames;
    }

    public AppConfiguration getConfigurationForPackageName(String packageName) {
        if (mAppVisibilityConfigurationEntity != null) {
            for (AppConfigurationEntity entity : mAppVisibilityConfigurationEntity.apps) {
                // Returns the first matching entry's config, or null when none matches or no
                // entity is held.
                if (entity.package_name.equals(packageName)) {
                    return entity.config;
                }
            }
        }

        return null;
    }

    public long getCollectionStartTime() {
        // 0 means no start has been stored, or there is no context.
        long value = 0;

        if(mContext != null) {
            SharedPreferences pref = mContext.getSharedPreferences(PREF_GROUP_APP_VISIBILITY,
                    Context.MODE_PRIVATE);
             value = pref.getLong(
                    PREF_APP_VISIBILITY_COLLECTION_START_TIME, 0);
        }

        return value;
    }

    /**
     * End time is start plus the aggregate window. For example, start 1,000,000 with 2 hours gives
     * 1,000,000 + 2 × 3,600,000 = 8,200,000, hourMillis being 3,600,000. With no
     * stored start, the result is just the window length counted from 0.
     */
    public long getCollectionEndTime() {
        // Stays -1 when there is no context to read preferences from.
        long endDate = -1;
        if(mContext != null) {
            SharedPreferences pref = mContext.getSharedPreferences(PREF_GROUP_APP_VISIBILITY,
                    Context.MODE_PRIVATE);
            long startTime = pref.getLong(
                    PREF_APP_VISIBILITY_COLLECTION_START_TIME, 0);
            endDate = startTime + mAppVisibilityConfigurationEntity.aggregate_duration_hours *
                    BaseJobScheduler.hourMillis;
        }
        return endDate;
    }
}
