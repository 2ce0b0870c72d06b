package net.obralix.modules.system;

import java.util.Map;

/**
 * The workspace's key-value store (AndroidWrapper.SharedPrefsStore keeps it in SharedPreferences).
 * It is the {@link Prefs} of the older callers, whose boolean calls are named getBool/putBool.
 */
public interface Preferences extends Prefs {
    /**
     * getBool, putBool and putBoolean all end up in these two methods, so an implementation
     * supplies the boolean handling only once, here.
     */
    void setBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean def);

    void clear();

    Map<String, ?> getAll();

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    String[] getKeys();

    @Override
    default boolean getBool(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    @Override
    default void putBool(String key, boolean value) {
        setBoolean(key, value);
    }

    default void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }
}
