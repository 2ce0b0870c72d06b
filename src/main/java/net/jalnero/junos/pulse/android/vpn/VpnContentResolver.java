/*
 * Imports VPN profiles once from another installed app's content provider into the local profile
 * database. resolveVpnProfiles reads a boolean in the "Profile Preferences" shared preferences. If
 * it is unset and either of two packages is installed, it starts GetVpnProfilesTask, which queries
 * the provider on a background thread and writes each row through JunosDbAdapter.createProfile.
 * The flag is written right after the task is started, whether or not a package was found, so the
 * check runs only once. getInstance stores the latest Context in a static field that the task and
 * the preference helpers all read.
 */
package net.jalnero.junos.pulse.android.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;

public class VpnContentResolver {
    /**
     * Static and overwritten by every getInstance call, so the background task and preference
     * helpers use whichever context was passed last.
     */
    private static Context mContext;
    private static VpnContentResolver sVpnContentResolver;
    /**
     * Key under "Profile Preferences" recording that the import has already been attempted.
     */
    private static final String VPN_PROFILE_FROM_JP_SETTING = "vpn_profile_from_jp";
    private static final String TAG = "VpnContentResolver";

    private IJunosApplication getApplicationReference() {
        return (IJunosApplication) mContext.getApplicationContext();
    }
    
    /**
     * Lazy singleton creation; the context is replaced on every call, even when the instance
     * already exists.
     */
    public static VpnContentResolver getInstance(Context context) {
        mContext = context;
        if(sVpnContentResolver == null) {
            sVpnContentResolver = new VpnContentResolver();
        }
        return sVpnContentResolver;
    }
    
    /*
     * This function is used to get the setting of whether JP profiles have been retrieved.
     * true        JP profiles have already been retrieved
     * false        JP profiles have NOT been retrieved
     */
    private boolean getSharedPrefVpnProfileFromJpSetting() {
        // A missing key reads as false, so on a fresh install the import runs.
        SharedPreferences preferences = mContext.getSharedPreferences("Profile Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean(VPN_PROFILE_FROM_JP_SETTING, false);
    }
    
    /**
     * This function is to set the setting of whether JP profiles have been retrieved
     */
    private void setSharedPrefVpnProfileFromJpSetting() {
        Log.d(TAG, "setSharedPrefVpnProfileFromJpSetting");
        SharedPreferences preferences = mContext.getSharedPreferences("Profile Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(VPN_PROFILE_FROM_JP_SETTING, true);
        // commit() writes synchronously, so the flag is persisted before resolveVpnProfiles
        // returns.
        edit.commit();        
    }
    
    /*
     * This function is to get the profile from the content provider of JP if the profile has not been added and JP is installed.
     * 
     */
    public synchronized void resolveVpnProfiles() {

        // With the method synchronized and the flag persisted before it returns, a second call
        // after the first sees true and does nothing.
        if (getSharedPrefVpnProfileFromJpSetting() == false) {
            if (SMUtility.isPackageInstalled(mContext, "net.jalnero.junos.pulse.android")
                    || SMUtility.isPackageInstalled(mContext, "net.jalnero.junos.pulse_samsung_newsig.android")) {
                // Junos Pulse is installed
                Log.d(TAG, "JP package installed");
                GetVpnProfilesTask getVpnProfilesTask = new GetVpnProfilesTask();
                // execute() returns at once; the query and inserts run on the AsyncTask background
                // thread after this method has returned.
                getVpnProfilesTask.execute();
            }
            // Set even when neither package is installed, so a package installed later is never
            // checked for.
            setSharedPrefVpnProfileFromJpSetting();
        }
    }
    
    
    /**
     * Inner class, so it reads the outer static mContext and calls getApplicationReference on the
     * enclosing instance.
     */
    private class GetVpnProfilesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("Executing GetVpnProfileTask in background");
            getVpnProfile();
            return null;
        }

        private void getVpnProfile() {
            Uri uri = Uri.parse("content://net.jalnero.junos.pulse.android.contentprovider/vpn");
            Cursor queryCursor = null; 
            
            if(mContext != null) {
                String[] projection = new String[] {"*"};
                // ContentResolver.query can return null, for example when no provider answers this
                // URI; that case is handled just below.
                queryCursor = mContext.getContentResolver().query(uri, projection, null,  null, null);
            } else {
                Log.e(TAG, "context passed to content resolver is null");
                return;
            }
            
            if (queryCursor == null) {  
                Log.d(TAG, "getVpnProfile, queryCursor is null");
                return;
            }
            
            int profileCount = queryCursor.getCount();
            Log.d(TAG, "getVpnProfile, number of VPN profiles = " + profileCount);
            
            // The cursor is closed here because this return comes before the try whose finally
            // closes it.
            if (profileCount == 0) {
                queryCursor.close();
                return;
            }

            // Defaults only; every kept row overwrites each field before createProfile is called.
            String profileName = "";
            String profileUrl = "";
            String profileUsername = "";
            String profileRealm = "";
            String profileRole = "";
            String profileCertpath = "";
            String profileKeypath = "";
            int profileMDM = 0; 
            String profileUUID = "";
            String profileHash = "";
            String thirdPartyPkgName = "";
            String certAlias = "";
            int checkFlag = 0;
            int ignoreChecked = 0;
            String connectionSet = "";
            
            // Adapter is opened inside the try so that a failing open still reaches the finally
            // that closes the cursor.
            JunosDbAdapter dbAdapter = new JunosDbAdapter(mContext);
            int Tokenprofiles = 0; 
            try {
                dbAdapter.open();
                while (queryCursor.moveToNext()) {
                    profileName = queryCursor.getString(queryCursor.getColumnIndex("profile_name"));
                    profileUrl = queryCursor.getString(queryCursor.getColumnIndex("profile_url"));
                    profileCertpath = queryCursor.getString(queryCursor.getColumnIndex("profile_cert_path"));
                    // Rows whose cert path is exactly "Token_RSA" or "Token_SafeNet" are skipped
                    // and counted; only name, URL and cert path are read for them.
                    if((!TextUtils.isEmpty(profileCertpath)) && ((profileCertpath.equals("Token_RSA")) || (profileCertpath.equals("Token_SafeNet")))){
                            // Hard token profiles are not imported
                            Tokenprofiles++;
                        continue;
                    }    
                    profileUsername = queryCursor.getString(queryCursor.getColumnIndex("profile_username"));
                    profileRealm = queryCursor.getString(queryCursor.getColumnIndex("profile_realm"));
                    profileRole = queryCursor.getString(queryCursor.getColumnIndex("profile_role"));
                    profileKeypath = queryCursor.getString(queryCursor.getColumnIndex("profile_key_path"));
                    profileUUID = queryCursor.getString(queryCursor.getColumnIndex("profile_uuid"));
                    profileMDM = queryCursor.getInt(queryCursor.getColumnIndex("profile_mdm"));
                    thirdPartyPkgName = queryCursor.getString(queryCursor.getColumnIndex("third_party_pkg_name"));
                    profileHash = queryCursor.getString(queryCursor.getColumnIndex("profile_hash"));
                    certAlias = queryCursor.getString(queryCursor.getColumnIndex("profile_cert_alias"));
                    // Both flags are always stored as 0 for imported profiles, whatever the
                    // provider holds.
                    checkFlag = 0;
                    ignoreChecked = 0;
                    connectionSet = queryCursor.getString(queryCursor.getColumnIndex("profile_connection_set"));
                    // One insert per kept row; no duplicate check is done here, so duplicate
                    // provider rows become duplicate profiles.
                    dbAdapter.createProfile(profileName, profileUrl, profileUsername, profileRealm, profileRole, profileCertpath, profileKeypath, profileMDM, profileUUID, profileHash, thirdPartyPkgName, certAlias, checkFlag, ignoreChecked, connectionSet);
                }
                // Example: 3 rows with 2 token rows gives 3 > 2, so the default profile ID is set
                // to 1; with 2 rows that are both token rows, 2 > 2 is false and nothing is set.
                if(profileCount > Tokenprofiles){ //At least one non-hard Token profile exists
                    getApplicationReference().setDefaultProfileID(1L);
                }
            } catch (Exception e) {
                // Any failure ends the loop; rows already inserted remain, and since the flag is
                // already set the import is not retried.
                Log.d(TAG, "Failed to sync VPN profile from Junos Pulse application");
            } finally {
                Log.d(TAG, "closing queryCursor and dbAdapter");
                if (null != queryCursor) {
                    queryCursor.close();
                }
                if(null != dbAdapter) {
                    dbAdapter.close();
                }
            }
        }
    }
}
