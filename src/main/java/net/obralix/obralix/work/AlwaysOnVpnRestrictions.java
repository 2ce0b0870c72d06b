/*
 * Decides whether managed app restrictions configure an always-on VPN and, if so, which profile
 * name they give. applyAlwaysOnRestrictions gates on the Android version and a non-empty
 * restrictions bundle, then delegates to isAlwaysOnConfigured, and getProfileName reads the name
 * only after that check passes.
 */
package net.obralix.obralix.work;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.StringUtil;

public class AlwaysOnVpnRestrictions extends VpnRestrictions {

    public AlwaysOnVpnRestrictions(Context context) {
        super(context);
    }

    /**
     * Returns false below Android N and when the policy bundle is null or has no keys, so callers
     * never see an always-on profile on older platforms.
     */
    public boolean applyAlwaysOnRestrictions() {
        if (androidx.core.os.BuildCompat.isAtLeastN()) {
            Bundle restrictions = getVpnRestrictions();
            if (restrictions == null || restrictions.keySet() == null || restrictions.keySet().isEmpty()) {
                return false;
            } else {
                return isAlwaysOnConfigured(restrictions);
            }
        } else {
            return false;
        }
    }

    /**
     * Requires a URL that passes the smart connection set check, a non-empty profile name, and
     * either the always_on_vpn flag or a vpn_trigger_type equal to the AlwaysOn ordinal.
     */
    public boolean isAlwaysOnConfigured(Bundle restrictions) {
        String url = restrictions.getString("url");
        if (!StringUtil.isValidSmartConnectionSetUrl(url)) {
            if (isProfileNameSet(restrictions.getString("profile_name"))) {
                // Posts to the main looper so the toast runs on the main thread whatever thread
                // calls this; the toast appears only when a profile name is present.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SMUtility.showInvalidUrlToast();
                    }
                });
            }
            return false;
        }
        String type = restrictions.getString("vpn_trigger_type");
        int triggerType = 0;
        try {
            // A missing key makes parseInt receive null, which also throws NumberFormatException,
            // so triggerType stays 0 in that case too.
            triggerType = Integer.parseInt(type);
        } catch (NumberFormatException ne) {
            Log.d("Could not get triger type: " + ne.getMessage());
        }
        boolean isAlwaysOnConfigured = (restrictions.getBoolean("always_on_vpn") || (triggerType == VpnProfile.Trigger.AlwaysOn.ordinal()))
                && isProfileNameSet(restrictions.getString("profile_name"));
        return isAlwaysOnConfigured;
    }

    private boolean isProfileNameSet(String profileName) {
        return !TextUtils.isEmpty(profileName);
    }

    /**
     * Returns an empty string, not null, when always-on is not configured; otherwise the bundle is
     * fetched a second time to read the name.
     */
    public String getProfileName() {
        String profileName = "";
        if (applyAlwaysOnRestrictions()) {
            profileName = getVpnRestrictions().getString("profile_name");
        }
        return profileName;
    }
}
