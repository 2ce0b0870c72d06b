/*
 * Wraps FirebaseAnalytics in one shared instance that createAnalyticsManager builds once and
 * getInstance returns, null before creation. Screen and event calls go straight to Firebase but
 * return silently while analytics is not allowed; that flag is set at creation and can be changed
 * later.
 */
package net.obralix.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {

    private static AnalyticsManager mAnalyticsManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    public static final boolean FEATURE_FLAG_ANALYTICS = true;

    private boolean isAnalyticsAllowed = true;

    /**
     * Private, so instances come only from createAnalyticsManager.
     */
    private AnalyticsManager(Application application){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application) ;
    }

    public void setAnalyticsAllowed(boolean analyticsAllowed) {
        this.isAnalyticsAllowed = analyticsAllowed;
    }

    public void setScreenName(Activity activity, String screenName, String screenClass) {
        if(!isAnalyticsAllowed) {
            return;
        }
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, screenClass);
    }


    /**
     * Uses the activity's simple class name as the screen class.
     */
    public void setScreenName(Activity activity, String screenName) {
        setScreenName(activity, screenName,activity.getClass().getSimpleName());
    }

    public void setScreenName(Fragment fragment, String screenName) {
        setScreenName(fragment.getActivity(), screenName, fragment.getClass().getSimpleName());
    }

    /**
     * Sends one SELECT_CONTENT event whose Bundle carries the category, action, label and numeric
     * value.
     */
    public void sendEvent(String category,String action,String label,long value) {

        if(!isAnalyticsAllowed) {
            return;
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        params.putString(AnalyticConstants.param_action, action);
        params.putString(AnalyticConstants.param_label, label);
        params.putLong(FirebaseAnalytics.Param.VALUE, value);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }


    /**
     * Double-checked locking builds the instance once; later calls change nothing, including the
     * flag, which afterwards only setAnalyticsAllowed changes.
     */
    public static void createAnalyticsManager(Application application, boolean isAnalyticsAllowed) {

        if(mAnalyticsManager == null) {
            synchronized (AnalyticsManager.class) {
                if(mAnalyticsManager == null) {
                    mAnalyticsManager = new AnalyticsManager(application);
                    mAnalyticsManager.setAnalyticsAllowed(isAnalyticsAllowed);
                }
            }
        }
    }


    public static AnalyticsManager getInstance() {
        return mAnalyticsManager;
    }

}
