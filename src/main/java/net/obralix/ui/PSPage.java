package net.obralix.ui;

import android.app.Activity;
import android.content.Context;

import net.obralix.navigation.PageRouter;

/**
 * The page navigation as the pages call it; the routes are PageRouter's.
 */
public abstract class PSPage extends PageRouter {

    public static void switchTo(Context context, int pageId, String key, Object value) {
        navigateTo(context, pageId, key, value);
    }

    /** Opens the page for a result, with the given request code. */
    public static void switchTo(Context context, int pageId, int requestCode) {
        // The context must be an Activity; any other Context fails here with a ClassCastException.
        startActivityForResult((Activity) context, pageId, requestCode);
    }

    public static Runnable getSwitchToRunnable(Context context, int pageId) {
        return navigationTaskFor(context, pageId);
    }

    public static Runnable getSwitchToRunnable(Context context, int pageId, String key, Object value) {
        return navigationTask(context, pageId, key, value);
    }

    public static String getResName(Context context, int id) {
        return getResourceName(context, id);
    }
}
