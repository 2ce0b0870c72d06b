package net.obralix.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * The app's analytics entry point for screens and events; it reports through the one
 * {@link AnalyticsManager} (Firebase Analytics), which {@link #init} creates.
 */
public class AnalyticsTracker {
    /**
     * volatile so getInstance, which is not synchronized, sees the tracker that init wrote under
     * the lock.
     */
    private static volatile AnalyticsTracker sInstance;
    private final AnalyticsManager mManager;

    private AnalyticsTracker(AnalyticsManager manager) {
        mManager = manager;
    }

    /** Creates the tracker once; enabled says whether the user allows analytics. */
    public static synchronized void init(Context context, boolean enabled) {
        // A second init is ignored, including its enabled value. Use setEnabled to change consent
        // later.
        if (sInstance != null) return;
        // Throws ClassCastException if the application context is not an Application.
        AnalyticsManager.createAnalyticsManager((Application) context.getApplicationContext(), enabled);
        sInstance = new AnalyticsTracker(AnalyticsManager.getInstance());
    }

    /** Null until {@link #init} has run. */
    public static AnalyticsTracker getInstance() {
        return sInstance;
    }

    public void setEnabled(boolean enabled) {
        mManager.setAnalyticsAllowed(enabled);
    }

    public void logSelectContent(String category, String action, String label, long value) {
        mManager.sendEvent(category, action, label, value);
    }

    public void logActivityScreen(Activity activity, String screenName) {
        mManager.setScreenName(activity, screenName);
    }

    public void logFragmentScreen(Fragment fragment, String screenName) {
        mManager.setScreenName(fragment, screenName);
    }

    public void logScreen(Activity activity, String screenName, String screenClass) {
        mManager.setScreenName(activity, screenName, screenClass);
    }
}
