package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named SharedPreferences file with an editor kept open: put* calls are gathered and written by
 * {@link #commit()}.
 */
public class Prefs {
    private final SharedPreferences mPrefs;
    /**
     * Open from the first put until the next commit or apply; null means nothing is pending.
     * Guarded by this object's lock.
     */
    private SharedPreferences.Editor mEditor;

    protected Prefs(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static Prefs create(Context context, String name) {
        return new Prefs(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    private synchronized SharedPreferences.Editor editor() {
        if (mEditor == null) mEditor = mPrefs.edit();
        return mEditor;
    }

    public String getString(String key, String def) { return mPrefs.getString(key, def); }
    public int getInt(String key, int def) { return mPrefs.getInt(key, def); }
    public long getLong(String key, long def) { return mPrefs.getLong(key, def); }
    public boolean getBoolean(String key, boolean def) { return mPrefs.getBoolean(key, def); }
    public boolean contains(String key) { return mPrefs.contains(key); }
    public Map<String, ?> getAll() { return mPrefs.getAll(); }

    public Prefs putString(String key, String value) { editor().putString(key, value); return this; }
    public Prefs putInt(String key, int value) { editor().putInt(key, value); return this; }
    public Prefs putLong(String key, long value) { editor().putLong(key, value); return this; }
    public Prefs putBoolean(String key, boolean value) { editor().putBoolean(key, value); return this; }
    public void remove(String key) { editor().remove(key); }
    public void clear() { editor().clear(); }

    public synchronized boolean commit() {
        // Nothing pending counts as a successful write.
        if (mEditor == null) return true;
        boolean ok = mEditor.commit();
        // Dropped even when the write failed, so the next put starts a new batch and the failed
        // changes are not written again.
        mEditor = null;
        return ok;
    }

    /** As {@link #commit()}, written in the background. */
    public synchronized void apply() {
        if (mEditor == null) return;
        mEditor.apply();
        mEditor = null;
    }

    public SharedPreferences getSharedPreferences() { return mPrefs; }
}
