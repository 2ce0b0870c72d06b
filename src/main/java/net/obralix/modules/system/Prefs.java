/*
 * Declares a typed key-value store: getters that fall back to a default, setters for four value
 * types, key listing, a full map view, and clear.
 */
package net.obralix.modules.system;

import java.util.Map;

public interface Prefs {
    String getString(String key, String defValue);

    int getInt(String key, int defValue);

    boolean getBool(String key, boolean defValue);

    long getLong(String key, long defValue);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putBool(String key, boolean value);
    void putLong(String key, long value);

    String[] getKeys();

    Map<String, ?> getAll();

    void clear();

}
