/*
 * Wraps another Prefs and writes a debug log line for each typed read and write, masking values
 * whose keys look sensitive. Getters log after delegating and puts log before delegating, while
 * getAll and clear pass straight through without logging.
 */
package net.obralix.modules.system;

import java.util.ArrayList;
import java.util.Map;

import net.jalnero.junos.pulse.android.util.Log;

public class LogPrefs implements Prefs {

    Prefs realprefs;

    public LogPrefs(Prefs realprefs) {
        this.realprefs = realprefs;
    }

    @Override
    public String getString(String key, String defValue) {
        return retlog(key, realprefs.getString(key, defValue));
    }

    @Override
    public int getInt(String key, int defValue) {
        return retlog(key, realprefs.getInt(key, defValue));
    }

    /**
     * Returns the value unchanged, so each getter can wrap the delegate call in a single
     * expression.
     */
    private <T> T retlog(String key,  T ret) {
        Log.d("pref: get(" + key + "):" + hideSecret(key, ret));
        return ret;
    }

    @Override
    public boolean getBool(String key, boolean defValue) {
        return retlog(key, realprefs.getBool(key, defValue));
    }

    @Override
    public long getLong(String key, long defValue){
        return retlog(key, realprefs.getLong(key, defValue));
    }

    @Override
    public void putString(String key, String value) {
        Log.d("pref: put(" + key + ") = " + hideSecret(key, value));
        realprefs.putString(key, value);
    }

    private<T> String hideSecret(String key, T value) {
        key = key.toLowerCase();
        // Keys are lowercased first, so "PrefDSID" matches "pref_dsid". "pass" masks only String
        // values, so getBool("passEnabled") logs true, while the other markers mask any type:
        // getInt("certCount") logs "xxx".
        if((value instanceof String && key.contains("pass")) ||
                key.contains("secret") || key.contains("workspacekey") ||
                key.contains("cert") || key.contains("pref_dsid")) {
            return "xxx";
        }
        return String.valueOf(value);
    }

    @Override
    public void putInt(String key, int value) {
        Log.d("pref: put(" + key + ") = " + value);
        realprefs.putInt(key, value);
    }

    @Override
    public void putBool(String key, boolean value) {
        Log.d("pref: put(" + key + ") = " + value);
        realprefs.putBool(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        Log.d("pref: put(" + key + ") = " + value);
        realprefs.putLong(key, value);

    }

    @Override
    public String[] getKeys() {
        ArrayList<String> keys = new ArrayList<>();
        // A null delegate gives an empty array. Otherwise each key is logged under the name
        // "getall", which matches no marker, so key names are logged unmasked.
        if(realprefs != null) {
            String[] realkeys = realprefs.getKeys();
            for(String key : realkeys) {
                keys.add(retlog("getall", key));
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    @Override
    public Map<String, ?> getAll() {
        return realprefs.getAll();
    }

    @Override
    public void clear() {
        realprefs.clear();
    }
}
