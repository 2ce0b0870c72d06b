/*
 * Carries the stored Hawk ID and secret across a profile boundary in Intent extras:
 * exportProtoPrefs copies them from prefs into the intent, and importProtoPrefs writes them back
 * into the receiving side's prefs. Both sides must use the same extra names and pref keys.
 */
package net.obralix.modules.proto;

import android.content.Intent;

import net.obralix.infra.PSUtils;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Prefs;

import org.slf4j.Logger;

public class CrossProfileRelay {
    private static Logger logger = PSUtils.getClassLogger();

    private static final String Hawk_ID_Extra       = "HawkIDExtra";
    private static final String Hawk_Secret_Extra   = "HawkSecretExtra";

    public static void exportProtoPrefs(Intent intent){
        Prefs prefs = net.obralix.infra.ModuleRegistry.getProxy(CrossProfileRelay.class, IAndroidWrapper.class, null).getPrefs();
        String hawkId       = prefs.getString("proto.hawk.id",null);
        String hawkSecret   = prefs.getString("proto.hawk.secret",null);

        // When a pref is missing, the extra is set to null, and importProtoPrefs then treats the
        // pair as missing.
        intent.putExtra(Hawk_ID_Extra, hawkId);
        intent.putExtra(Hawk_Secret_Extra, hawkSecret);
    }

    public static void importProtoPrefs(Intent intent){
        Prefs prefs = net.obralix.infra.ModuleRegistry.getProxy(CrossProfileRelay.class, IAndroidWrapper.class, null).getPrefs();
        String hawkId       = intent.getStringExtra(Hawk_ID_Extra);
        String hawkSecret   = intent.getStringExtra(Hawk_Secret_Extra);
        // The pair is stored only when both values are present; otherwise the existing stored
        // credentials are left as they are.
        if (hawkId != null && hawkSecret != null) {
            prefs.putString("proto.hawk.id",hawkId);
            prefs.putString("proto.hawk.secret",hawkSecret);
        } else {
            logger.error("HawkID/HawkSecret missing from CUSTOM_REMOVING_PROFILE_INTENT intent, will use stale HAWK creds to send wiped command");
        }
    }
}
