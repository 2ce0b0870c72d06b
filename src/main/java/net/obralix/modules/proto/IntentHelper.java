/*
 * Copies the stored HAWK id and secret between preferences and an intent's extras under the same
 * extra names, so one side can put them on an intent and the receiving side can store them.
 */
package net.obralix.modules.proto;

import android.content.Intent;

import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Preferences;

/**
 * Copies HAWK credentials between the stored preferences and intent extras.
 */
public class IntentHelper {
    private static org.slf4j.Logger log = CommonUtils.getCallerLogger();
    
    public static void putHawkCredentials(Intent intent) {
        // The preferences are looked up through the IAndroidWrapper proxy on every call; nothing
        // is cached in this class.
        Preferences p = ModuleRegistry.getProxy(IntentHelper.class, IAndroidWrapper.class, null).getPrefs();
        
        String hawkId = p.getString("proto.hawk.id", null);
        String hawkSecret = p.getString("proto.hawk.secret", null);
        
        // Values that are missing from preferences are still put, as null extras.
        intent.putExtra("HawkIDExtra", hawkId);
        intent.putExtra("HawkSecretExtra", hawkSecret);
    }
    
    public static void saveHawkCredentials(Intent intent) {
        Preferences p = ModuleRegistry.getProxy(IntentHelper.class, IAndroidWrapper.class, null).getPrefs();
        
        String hawkId = intent.getStringExtra("HawkIDExtra");
        String hawkSecret = intent.getStringExtra("HawkSecretExtra");
        
        // Both extras must be present. If either is null, neither is saved and the previously
        // stored pair stays in use.
        if (hawkId == null || hawkSecret == null) {
            log.error("HawkID/HawkSecret missing from CUSTOM_REMOVING_PROFILE_INTENT intent, will use stale HAWK creds to send wiped command");
        } else {
            p.putString("proto.hawk.id", hawkId);
            p.putString("proto.hawk.secret", hawkSecret);
        }
    }

}
