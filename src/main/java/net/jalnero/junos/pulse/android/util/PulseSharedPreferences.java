package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * The settings files of the app (SettingsUtil's "SM_Pref", EnterpriseUtil's "ENT_Pref"): a
 * SharedPreferences over the given file whose editor commits at once, so that a value written is
 * on disk before the next process (VPN service, UI) reads it.
 */
public class PulseSharedPreferences implements SharedPreferences {
    private final SharedPreferences mPrefs;

    /**
     * The context is not kept; only the given preferences are read and written.
     */
    public PulseSharedPreferences(Context context, SharedPreferences prefs) {
        mPrefs = prefs;
    }

    @Override public Map<String, ?> getAll() { return mPrefs.getAll(); }
    @Override public String getString(String key, String defValue) { return mPrefs.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return mPrefs.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return mPrefs.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return mPrefs.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return mPrefs.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return mPrefs.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return mPrefs.contains(key); }

    @Override
    public Editor edit() {
        // A new underlying editor on each edit() call. The puts return the wrapper, so chained
        // calls keep its apply().
        final Editor editor = mPrefs.edit();
        return new Editor() {
            @Override public Editor putString(String key, String value) { editor.putString(key, value); return this; }
            @Override public Editor putStringSet(String key, Set<String> values) { editor.putStringSet(key, values); return this; }
            @Override public Editor putInt(String key, int value) { editor.putInt(key, value); return this; }
            @Override public Editor putLong(String key, long value) { editor.putLong(key, value); return this; }
            @Override public Editor putFloat(String key, float value) { editor.putFloat(key, value); return this; }
            @Override public Editor putBoolean(String key, boolean value) { editor.putBoolean(key, value); return this; }
            @Override public Editor remove(String key) { editor.remove(key); return this; }
            @Override public Editor clear() { editor.clear(); return this; }
            @Override public boolean commit() { return editor.commit(); }
            // Written synchronously through commit(), so apply() blocks until the values are on
            // disk; the result is dropped, as apply() returns nothing.
            @Override public void apply() { editor.commit(); }
        };
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Registered on the wrapped preferences, so listeners also see the changes made through
        // this wrapper's editors.
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
