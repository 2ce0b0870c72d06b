package net.obralix.modules.system;

import net.jalnero.junos.pulse.android.util.Log;

import java.util.Map;

/**
 * A logging decorator over the workspace preferences: every write and clear is logged (the key,
 * not the value, since values can be credentials) and then passed on; reads pass straight through.
 */
public class LoggingPreferences implements Preferences {
    private static final String TAG = "Prefs";
    private final Preferences prefs;

    public LoggingPreferences(Preferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void setBoolean(String key, boolean value) {
        // Only the key is logged. The log line is written before the delegate call, so it appears
        // even if the write then fails.
        Log.d(TAG, "set " + key);
        prefs.setBoolean(key, value);
    }

    /**
     * getBool, putBool and putBoolean in Preferences call setBoolean and getBoolean on this
     * object, so boolean writes made through them are logged too.
     */
    @Override
    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    @Override
    public void clear() {
        Log.d(TAG, "clear");
        prefs.clear();
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public void putInt(String key, int value) {
        Log.d(TAG, "set " + key);
        prefs.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        Log.d(TAG, "set " + key);
        prefs.putLong(key, value);
    }

    @Override
    public void putString(String key, String value) {
        Log.d(TAG, "set " + key);
        prefs.putString(key, value);
    }

    @Override
    public String[] getKeys() {
        return prefs.getKeys();
    }

    @Override
    public String toString() {
        // This delegates, so this wrapper prints the same as the store it wraps.
        return prefs.toString();
    }
}
