/*
 * Locks an activity to portrait when the lock_rotation boolean resource is true. A null activity
 * is ignored, and an IllegalStateException from setRequestedOrientation is logged at debug level
 * instead of being thrown.
 */
package net.jalnero.junos.pulse.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

public class OrientationHelper {

    private static final String TAG = "OrientationHelper";

    /**
     * Checks to see if orientation should be restricted and sets it if needed
     */
    public static void applyRestriction(Activity activity) {
        if (activity == null)
            return;
        // Read from resources, so the value can differ by configuration qualifier, for example
        // screen size.
        final boolean lock = activity.getResources().getBoolean(R.bool.lock_rotation);
        if (lock) {
            try {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                Log.d(TAG, "IllegalStateException :" + e.getMessage());
            }
        }
    }
}
