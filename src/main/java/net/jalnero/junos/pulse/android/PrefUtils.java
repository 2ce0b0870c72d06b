package net.jalnero.junos.pulse.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Reads and writes single values in the app's default preferences. */
public class PrefUtils {
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPrefs(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void saveToBooleanPrefs(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringPrefs(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveToStringPrefs(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void deleteStringKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /**
     * The pref "key_enable_react_ui" set to true turns the React UI off (LaunchActivity reads it
     * the same way), so the React UI is on while it is unset or false.
     */
    public static boolean isReactUiEnabled(Context context) {
        return !getBooleanPrefs(context, "key_enable_react_ui");
    }
}
