/*
 * Static, lazily initialised access to a private preferences file that holds an onboarding status
 * and a profile XML string, plus a clipboard helper. Each accessor calls init first, which builds
 * the preferences wrapper and one editor reused for all writes.
 */
package net.jalnero.junos.pulse.android.provisioning;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.PulseSharedPreferences;

public class SettingsStore {
    
    private static SharedPreferences prefs = null;
    
    private static SharedPreferences.Editor editor = null;

    private static boolean initialized = false;
    
    /**
     * Copy text to clipboard.
     * 
     * @param c Context
     * @param text String to be copied
     */
    public static void copyToClipboard(Context c, String text) {
        ClipboardManager clipboard  = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current primary clip, so an empty string leaves an empty clip.
        ClipData clip = ClipData.newPlainText("JunosPulseClip", text);
        clipboard.setPrimaryClip(clip);
    }
    
    public static int getOnBoardingStatus() {
        if (!initialized) {
            init();
        }
        // Returns -1 when no status has been stored.
        return prefs.getInt("onBoarding_Status", -1);
    }
    
    private static void init() {
        if (initialized) {
            return;
        }
        
        Context c = JunosApplication.getApplication();
        prefs = new PulseSharedPreferences(c, c.getSharedPreferences("ENT_Pref", Context.MODE_PRIVATE));
        editor = prefs.edit();
        initialized = true;
    }
    
    public static boolean setByodProfileXml(String xml) {
        if (!initialized) {
            init();
        }
        editor.putString("byod_profile_XML", xml);
        // commit writes synchronously and returns false if the write to storage failed.
        return editor.commit();
    }
    
    public static String getByodProfileXml() {
        if (!initialized) {
            init();
        }
        // Returns an empty string when nothing has been stored.
        return prefs.getString("byod_profile_XML", "");
    }
    
    public static boolean setOnBoardingStatus(int status) {
        if (!initialized) {
            init();
        }
        editor.putInt("onBoarding_Status", status);
        return editor.commit();
    }
}
