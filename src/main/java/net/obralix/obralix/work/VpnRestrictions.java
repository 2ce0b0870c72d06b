/*
 * Turns the managed app restrictions for this package into VPN profile changes.
 * applyVpnRestrictions reads the bundle from UserManager, getVpnAction picks create, update or
 * delete from vpn_action and whether the named profile already exists, and getVpnProfile builds a
 * VpnProfile from the bundle keys, which validateVpnProfileDetails checks before VPNManager stores
 * it. The bundle's string form is kept in the "app_config" preferences after a successful create
 * or update, so a later update only runs when the policy text has changed. Per-app VPN package
 * lists go through AppVpn, and the device UDID from the policy is saved in its own preferences
 * file.
 */
package net.obralix.obralix.work;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;

import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.StringUtil;
import net.jalnero.junos.pulse.android.vpn.AppVpn;
import net.jalnero.junos.pulse.android.vpn.VPNManager;

public class VpnRestrictions{

    private Context mContext;
    private JunosApplication mApplicationRef;
    /**
     * One VPNManager per instance, tagged "AndroidWorkFramework", used for every create, update
     * and remove call below.
     */
    private VPNManager mVpnManager;

    public VpnRestrictions(Context context) {
        mContext = context;
        mApplicationRef = JunosApplication.getApplication();
        mVpnManager = new VPNManager(mApplicationRef, "AndroidWorkFramework", mContext);
    }

    /**
     * Returns false when no policy is set (null or no keys); otherwise the result of the chosen
     * create, update or delete.
     */
    public boolean applyVpnRestrictions() {
        Log.d("Applying vpn restrictions");
        Bundle restrictions = getVpnRestrictions();
        if (restrictions == null || restrictions.keySet() == null || restrictions.keySet().isEmpty()) {
            Log.d("restrictions is null");
            return false;
        } else {
            Log.d("restrictions is not null");
            return parseVpnRestrictions(restrictions);
        }
    }

    /**
     * Asks UserManager for the restrictions set on this app's package name, which may be null or
     * an empty bundle.
     */
    public Bundle getVpnRestrictions(){
        Log.d("getApplicationRestrictions");
        UserManager manager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        return manager.getApplicationRestrictions(mContext.getPackageName());
    }

    private boolean parseVpnRestrictions(Bundle restrictions){
        String profileName = parseProfileName(restrictions);
        // 0 = create, 1 = delete, 2 = update
        switch(getVpnAction(profileName, restrictions)){
            case 0:
                return createProfile(restrictions, profileName);
            case 2:
                return updateProfile(restrictions, profileName);
            case 1:
                return deleteProfile(profileName);
            default:
                Log.e("Unsupported VPN action");
                return false;
        }

    }

    private String parseProfileName(Bundle restrictions){
        String profileName = restrictions.getString("profile_name");
        if(!TextUtils.isEmpty(profileName)){
            Log.d("profileName = "+profileName);
        }
        else{
            Log.d("profileName is empty");
        }
        return profileName;
    }

    /**
     * A vpn_action of exactly "1" means delete and wins even when the profile name is empty. Any
     * other vpn_action value is ignored: for name "Corp", an existing profile gives 2 (update) and
     * a missing one gives 0 (create).
     */
    private int getVpnAction(String profileName, Bundle restrictions) {
        String vpnAction = getStringBundleValue(restrictions,
                "vpn_action");
        if (!TextUtils.isEmpty(vpnAction) && vpnAction.equals(String.valueOf(1))) {
            return 1;
        } else if (TextUtils.isEmpty(profileName)) {
            return -1;
        } else if (mApplicationRef.isProfileAvailable(profileName)) {
                return 2;
            } else {
                return 0;
            }

    }

    /**
     * Logs each value read, except the "password" and "password2" keys, whose values are never
     * written to the log.
     */
    private String getStringBundleValue(Bundle restrictions, String key){
        String value = restrictions.getString(key);
        if(TextUtils.isEmpty(value)){
            Log.d(String.format("%1$s is empty", key));
        }
        else{
            if(!key.equals("password") && !key.equals("password2")){
                Log.d(String.format("%1$s = %2$s", key, value));
            }
        }
        return value;
    }

    /**
     * Bundle.getBoolean yields false when the key is absent, so a missing flag reads as false.
     */
    private boolean getBooleanBundleValue(Bundle restrictions, String key){
        boolean value = restrictions.getBoolean(key);
        Log.d(String.format("%1$s = %2$b", key, value));
        return value;
    }

    /**
     * Returns the AppVpn store result for per-app profiles, or the removal result otherwise, and
     * that becomes the result of create and update.
     */
    private boolean addAppVpnActions(Bundle restrictions, VpnProfile vpnProfile) {
        // route type 1 is per-app VPN
        if(vpnProfile.getRouteType() == 1){
            String packages[] = null;
            // Stays -1 when appvpn_action is missing or not a number, and AppVpn receives that
            // value as is.
            int action = -1;
            String vpnAction = getStringBundleValue(restrictions,
                    "appvpn_action");
            if (!TextUtils.isEmpty(vpnAction)) {
                try {
                    action = Integer.parseInt(vpnAction);
                } catch (NumberFormatException e) {
                    Log.d("NumberFormatException for action " + e.getMessage());
                }
            }

            String vpnPackagesString = restrictions.getString("appvpn_packages");
            if (!TextUtils.isEmpty(vpnPackagesString)) {
                // For "a,,b" this gives "a", "", "b"; only the logging skips empty entries, so all
                // three are passed to addAppVpnPackage.
                packages = vpnPackagesString.split(",");
                for (String vpnPackage : packages) {
                    if (!TextUtils.isEmpty(vpnPackage)) {
                        Log.d("Package : " + vpnPackage);
                    }
                }
            }
            AppVpn appVpn = new AppVpn(mContext, vpnProfile.getName(), action);
            if (packages != null) {
                for (String vpnPackage : packages) {
                    Log.d("Adding package to the list " + vpnPackage);
                    appVpn.addAppVpnPackage(vpnPackage);
                }
            }
            return appVpn.storeAppVpnData();
        }
        else{
            // A profile that is not per-app has any stored package list for its name removed, so
            // switching the route type away from 1 clears it.
            return AppVpn.Companion.removeProfileData(vpnProfile.getName(), mContext);
        }

    }

    /**
     * Returns false when the name is empty, the profile already exists, the built profile fails
     * validation or VPNManager rejects it.
     */
    private boolean createProfile(Bundle restrictions, String profileName) {
        // The UDID is stored before any checks, so it is saved even when creation fails.
        setDeviceUdid(restrictions);
        boolean response = false;
        if(profileName != null && !profileName.isEmpty()) {
            if (mApplicationRef.isProfileAvailable(profileName)) {
                Log.d("VPN profile is already present");
            } else {
                Log.d("Android work action create");
                VpnProfile vpnProfile = getVpnProfile(restrictions);
                if (validateVpnProfileDetails(vpnProfile)) {
                    VpnProfile activeProfile = JunosApplication.getApplication().getActiveProfile();
                    // Only an active on-demand profile is stopped before the new profile is added.
                    if(activeProfile != null && !TextUtils.isEmpty(activeProfile.getName()) && activeProfile.isOnDemandProfile()){
                            Log.d("Stopping existing connection for profile: " + activeProfile.getName());
                            JunosApplication.getApplication().stopConnection(activeProfile.getName());
                    }
                    // For a new on-demand or always-on profile, the first existing profile with
                    // each of those triggers is deleted first, including its per-app data and any
                    // active connection.
                    if(vpnProfile.getTrigger() == VpnProfile.Trigger.OnDemand ||
                            vpnProfile.getTrigger() == VpnProfile.Trigger.AlwaysOn){
                            VpnProfile onDemandProfile = getOnDemandProfile();
                            if(onDemandProfile != null) {
                                Log.d("On Demand Profile already exists. removing existing profile before creating.");
                                deleteProfile(onDemandProfile.getName());
                            }
                            VpnProfile alwaysOnProfile = getAlwaysOnProfile();
                            if(alwaysOnProfile != null) {
                                Log.d("Always On Profile already exists. removing existing profile before creating.");
                                deleteProfile(alwaysOnProfile.getName());
                            }
                    }

                    if(mVpnManager.createVpnProfile(vpnProfile)) {
                        // The policy text is saved only after VPNManager accepts the profile;
                        // updateProfile later compares against it.
                        mContext.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().
                                putString("key_app_config", restrictions.toString()).apply();
                        response = addAppVpnActions(restrictions, vpnProfile);
                    }

                }
            }
        }
        return response;
    }

    /**
     * Returns the first profile with the AlwaysOn trigger, or null when none matches.
     */
    private VpnProfile getAlwaysOnProfile() {
        List<VpnProfile> vpnProfileList = JunosApplication.getApplication().getProfiles();
        if(!vpnProfileList.isEmpty()){
            for(VpnProfile profile : vpnProfileList){
                if(profile.getTrigger() == VpnProfile.Trigger.AlwaysOn){
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first profile with the OnDemand trigger, or null when none matches.
     */
    private VpnProfile getOnDemandProfile(){
        List<VpnProfile> vpnProfileList = JunosApplication.getApplication().getProfiles();
        if(!vpnProfileList.isEmpty()){
            for(VpnProfile profile : vpnProfileList){
                if(profile.getTrigger() == VpnProfile.Trigger.OnDemand){
                    return profile;
                }
            }
        }
        return null;
    }

    private boolean updateProfile(Bundle restrictions, String profileName) {
        setDeviceUdid(restrictions);
        boolean response = false;
        if(profileName != null && !profileName.isEmpty()) {
            Log.d("Android work action update");
            if (!mApplicationRef.isProfileAvailable(profileName)) {
                Log.d("VPN profile doesn't exist to update");
            } else {
                VpnProfile vpnProfile = getVpnProfile(restrictions);
                if (validateVpnProfileDetails(vpnProfile)) {
                SharedPreferences prefs = mContext.getSharedPreferences("app_config", Context.MODE_PRIVATE);
                String existingAppConfig = prefs.getString("key_app_config", null);
                // Compares the string form of the bundle with the saved one; nothing saved yet
                // (null) always counts as changed.
                boolean appConfigChanged = !(restrictions.toString().equals(existingAppConfig));
                if (appConfigChanged) {
                    Log.d("App config changed. Attempting update");
                    // The profile's connection is stopped before VPNManager updates it.
                    JunosApplication.getApplication().stopConnection(vpnProfile.getName());
                    if(mVpnManager.updateVpnProfile(vpnProfile)) {
                        prefs.edit().putString("key_app_config", restrictions.toString()).apply();
                        response = addAppVpnActions(restrictions, vpnProfile);
                    }
                } else {
                    Log.d("Nothing to update. Returning");
                    // An unchanged policy counts as success without stopping the connection or
                    // touching per-app data.
                    response = true;
                }
            }
        }
        }
        return response;
    }

    /**
     * Succeeds only when removeConnection returns 0. Per-app data is removed before that call, so
     * it is gone even if removal fails.
     */
    private boolean deleteProfile(String profileName) {
        Log.d("Android work action delete");
        boolean response = false;
        if (profileName != null && !profileName.isEmpty()) {
                VpnProfile activeProfile = JunosApplication.getApplication().getActiveProfile();
                // Only a connection that is active for this same profile name is stopped.
                if (activeProfile != null && activeProfile.getName().equals(profileName)) {
                    Log.d("Stopping existing connection for profile: " + activeProfile.getName());
                    JunosApplication.getApplication().stopConnection(profileName);

                }
                AppVpn.Companion.removeProfileData(profileName, mContext);
                if (mVpnManager.removeConnection(profileName) == 0) {
                    response = true;
                }
        } else {
            Log.d("Profile delete action can't be performed as profile name is empty");
        }
        return response;
    }

    /**
     * Builds an unsaved VpnProfile from the bundle; defaults are set first and then overridden by
     * keys present in the bundle.
     */
    private VpnProfile getVpnProfile(Bundle restrictions){
        String urlString = null;
        VpnProfile vpnProfile = new VpnProfile();

        urlString = getStringBundleValue(restrictions, "url");

        // For a smart connection set URL, the profile URL becomes the fixed primary URL, while the
        // trimmed set string is kept as the connection set.
        if (mApplicationRef.isSmartConnectionSetUrl(urlString)) {
            vpnProfile = new SmartConnectionSetVpnProfile();
            vpnProfile.setUrl(StringUtil.fixURL(mApplicationRef.getPrimaryUrl(urlString)));
            ((SmartConnectionSetVpnProfile) vpnProfile).setConnectionSet(urlString.trim());
        } else {
            vpnProfile.setUrl(urlString);
            // A plain URL is trimmed and fixed only when it is non-empty, so a missing url stays
            // empty and fails validation later.
            if(!TextUtils.isEmpty(vpnProfile.getUrl())) {
                vpnProfile.setUrl(StringUtil.fixURL(vpnProfile.getUrl().trim()));
            }
        }

        // Defaults: auth type 2 (username and password) and route type 0, used when the keys are
        // missing or not numeric.
        vpnProfile.setFlags(258);
        vpnProfile.setAuthType(2);
        vpnProfile.setRouteType(0);

        String profileName = parseProfileName(restrictions);
        vpnProfile.setName(profileName);

        String authTypeString = getStringBundleValue(restrictions, "authentication_type");
        if (!TextUtils.isEmpty(authTypeString)) {
            try {
                vpnProfile.setAuthType(Integer.parseInt(authTypeString));
            } catch (NumberFormatException e) {
                Log.d("NumberFormatException for authType " + e.getMessage());
            }
        }


        // Auth type values other than 1, 2 or 3 set no credentials or certificate alias.
        switch(vpnProfile.getAuthType()) {
            // certificate only
            case 1:
                vpnProfile.setCertAlias(getStringBundleValue(restrictions, "cert_alias"));
                if(!TextUtils.isEmpty(vpnProfile.getCertAlias())
                        && getBooleanBundleValue(restrictions, "uiless_auth")){
                    vpnProfile.setFlags(vpnProfile.getFlags() | JunosDbAdapter.FLAG_UI_LESS_AUTH);
                }
                break;

            // username and password
            case 2:
                vpnProfile.setUsername(getStringBundleValue(restrictions, "username"));
                vpnProfile.setPassword(getStringBundleValue(restrictions, "password"));
                break;

            // certificate plus username and password
            case 3:
                vpnProfile.setUsername(getStringBundleValue(restrictions, "username"));
                vpnProfile.setPassword(getStringBundleValue(restrictions, "password"));
                vpnProfile.setUsername2(getStringBundleValue(restrictions, "username2"));
                vpnProfile.setPassword2(getStringBundleValue(restrictions, "password2"));
                vpnProfile.setCertAlias(getStringBundleValue(restrictions, "cert_alias"));
                break;
        }

        vpnProfile.setDefault(getBooleanBundleValue(restrictions, "default"));

        vpnProfile.setRealm(getStringBundleValue(restrictions, "realm"));
        vpnProfile.setRole(getStringBundleValue(restrictions, "role"));

        String routeTypeString = getStringBundleValue(restrictions, "route_type");
        if (!TextUtils.isEmpty(routeTypeString)) {
            try {
                vpnProfile.setRouteType(Integer.parseInt(routeTypeString));
            } catch (NumberFormatException e) {
                Log.d("NumberFormatException for routeType " + e.getMessage());
            }
        }

        // Route type 1 is per-app VPN, so it also gets FLAG_PER_APP_VPN; addAppVpnActions reads
        // the same route type later.
        if(vpnProfile.getRouteType() == 1){
            vpnProfile.setFlags(vpnProfile.getFlags() | JunosDbAdapter.FLAG_PER_APP_VPN);
        }

        String trigger = getStringBundleValue(restrictions, "vpn_trigger_type");
        // An empty or missing trigger leaves the profile's own default trigger in place.
        if (!TextUtils.isEmpty(trigger)) {
            vpnProfile.setTrigger(trigger);
        }
        return vpnProfile;
    }

    /**
     * Checks run in order: the URL, then the connection set of a smart connection set profile,
     * then the certificate alias for auth type 1. The first two show the invalid URL toast on
     * failure; a missing alias returns false without a toast.
     */
    private boolean validateVpnProfileDetails(VpnProfile vpnProfile) {
        if(!StringUtil.isValidUrl(vpnProfile.getUrl())){
            SMUtility.showInvalidUrlToast();
            return false;
        }

        if(vpnProfile instanceof SmartConnectionSetVpnProfile
                && !StringUtil.isValidSmartConnectionSetUrl(
                ((SmartConnectionSetVpnProfile) vpnProfile).getConnectionSet())){
            SMUtility.showInvalidUrlToast();
            return false;
        }

        // certificate authentication needs a certificate alias
        if(vpnProfile.getAuthType() == 1
                && TextUtils.isEmpty(vpnProfile.getCertAlias())){
            return false;
        }

        return true;
    }

    /**
     * Called on every create and update. SharedPreferences treats putString with null as a
     * removal, so a policy without device_udid clears the stored value.
     */
    public static void setDeviceUdid(Bundle restrictions){
        Log.d("Received Device UDID from the MDM: " + PulseUtil.opaquify(restrictions.getString("device_udid")));
        JunosApplication.getApplication().getSharedPreferences("device_udid", Context.MODE_PRIVATE).
                edit().putString("key_device_udid", restrictions.getString("device_udid")).apply();
    }

    /**
     * Returns null when no UDID has been stored; a null or empty value is logged but still
     * returned.
     */
    public static String getDeviceUdid(){
        String deviceUdid = JunosApplication.getApplication().getSharedPreferences("device_udid", Context.MODE_PRIVATE)
                .getString("key_device_udid", null);
        if(deviceUdid == null || deviceUdid.isEmpty()){
            Log.d("Device UDID is null or empty");
        }
        return deviceUdid;
    }
}
