/*
 * Manages VPN profiles for one third-party package. It creates, updates and removes profile rows
 * through JunosDbAdapter. It stores per-profile credentials and commands in SettingsUtil under an
 * MD5 key built from the package name and profile name. It stops or resumes the active connection
 * through JunosApplication. Each database access takes JunosDbAdapter.VpnProfileDbLock and opens
 * the shared adapter inside it. Lookups and the stop and remove paths record a failure reason in
 * mErrorString, and profile changes are reported back through the Listener callbacks.
 */
package net.jalnero.junos.pulse.android.vpn;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpnservice.ResumeListener;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;

public class VPNManager {
    
    /**
     * Messages stored in mErrorString by the methods below; ERR_NO_ERROR marks a successful stop
     * or remove.
     */
    public static final String ERR_NO_ACTIVE_VPN_SESSION = "An active VPN session with the profile name does not exist";
    public static final String ERR_PROFILE_NAME_EMPTY = "Profile name is empty";
    public static final String ERR_PROFILE_NOT_FOUND = "VPN profile not found";
    public static final String ERR_NO_NETWORK = "There is no network connectivity to perform the requested action";
    public static final String ERR_DATABASE_EXCEPTION = "Exception accessing profile DB";
    public static final String ERR_DELETE_PROFILE_FAILED = "Failed to delete the profile from DB";
    public static final String ERR_NO_ERROR = "No Error";

	
    // Event Listener
    private Listener listener;
    
    // VPN Device Status
    private static volatile VpnSamsungKnoxService.PulseVpnStatus sVpnStatus = VpnSamsungKnoxService.PulseVpnStatus.UNKNOWN;

    /**
     * Package name that scopes profile lookups and the credential keys; setThirdPartyPkg can
     * replace it after construction, which changes the keys used from then on.
     */
    private String mThirdPartyPkgName;
    private Context mContext;
    private JunosApplication mApplicationRef;
    private JunosDbAdapter mDbAdapter;
    /**
     * Reason for the last failure, overwritten by later calls; ERR_NO_ERROR is set only by
     * stopConnection and removeConnection on success.
     */
    private String mErrorString;

    /**
     * Authentication method codes, numbered 0 to 4.
     */
    public static final int AUTH_PASSWORD      = 0;
    public static final int AUTH_CERTIFICATE_FILES = 1;
    public static final int AUTH_CERTIFICATE_KEYCHAIN = 2;
    public static final int AUTH_RSA_TOKEN       = 3;
    public static final int AUTH_SAFENET_TOKEN   = 4;   

    public static final String AUTH_CERT_PATH = "auth_cert_path";
    public static final String AUTH_KEY_PATH = "auth_key_path";
    public static final String AUTH_CERT_ALIAS = "auth_cert_alias";
    public static final String AUTH_RSA_TOKEN_NAME = "auth_rsa_token_name";
    public static final String AUTH_SAFENET_TOKEN_NAME = "auth_safenet_token_name";
    
    private static final String TAG = "VPNManager";
    
    /**
     * The application doubles as the Listener, so create, update and remove events go back to it;
     * the adapter is created here but opened only while a method holds VpnProfileDbLock.
     */
    public VPNManager(JunosApplication application, String pkgName, Context context) {
        mApplicationRef = application;
        listener = application;
        mThirdPartyPkgName = pkgName;
        mContext = context;
        mDbAdapter = new JunosDbAdapter(mContext);
    }    
    
    
    private void setVpnCredentialSettings(VpnProfile profile) {
        // For package "com.a" and profile "work", the string "com.a:work" is hashed, and each
        // value is stored under that hash plus a suffix such as ":pass". Null fields are skipped,
        // so a value stored earlier under the same key is left in place.
        String key = SMUtility.md5(mThirdPartyPkgName + ":" + profile.getName());

        if (profile.getPassword() != null) {
            SettingsUtil.setStringValueForKey(key + ":pass", profile.getPassword());
        }
        if (profile.getUsername2() != null) {
            SettingsUtil.setStringValueForKey(key + ":user2", profile.getUsername2());
        }
        if (profile.getPassword2() != null) {
            SettingsUtil.setStringValueForKey(key + ":pass2", profile.getPassword2());
        }
    }

    /**
     * Returns true when a profile with this name already exists or a new row was created, and
     * false when createProfile returns a negative id.
     */
    public boolean createVpnProfile (VpnProfile profile)
    {
        boolean retVal = false;
 
        synchronized(JunosDbAdapter.VpnProfileDbLock)
        {
            mDbAdapter.open();
            
            // The lookup here passes null for the package argument, while getProfileId passes
            // mThirdPartyPkgName.
            long profId = mDbAdapter.getProfileId(profile.getName(), null);
            if (profId < 0)
            {
                // The trigger is stored as its enum ordinal, so reordering that enum changes how
                // stored rows read back; only a SmartConnectionSetVpnProfile supplies a connection
                // set, and other profiles store null.
                profId = mDbAdapter.createProfile(profile.getName(), profile.getUrl(), profile.getUsername(), 
                        profile.getRealm(), profile.getRole(), null, null, profile.getFlags(),
                        null, null, mThirdPartyPkgName, profile.getCertAlias(), profile.getTrigger().ordinal(), 
                        0, (profile instanceof SmartConnectionSetVpnProfile)?((SmartConnectionSetVpnProfile)profile).getConnectionSet():null);
                Log.d("profile id returned by createProfile is " + profId);
                if (profId >= 0)
                {
                    // profile created
                    mDbAdapter.refreshProfileContents();
                    // The new profile becomes the default when no default exists yet (id -1) or it
                    // is flagged default or on-demand; otherwise the current default stays.
                    if (mApplicationRef.getDefaultProfileID() == -1 || profile.isDefault() || profile.isOnDemandProfile())
                    {
                        mApplicationRef.setDefaultProfileID(profId);
                    }
                    retVal = true;
                    listener.notifyProfileCreated();
                }
                else
                {
                    Log.e("Profile addition failed");
                }    
            }
            else
            {
                // profile already exists
                Log.d ("profile with name " + profile.getName() + " found in db");
                // An existing row is not updated. It can still become the default, but the
                // on-demand flag is not considered here, and credentials are not written because
                // the method returns before setVpnCredentialSettings.
                mDbAdapter.refreshProfileContents();
                if (mApplicationRef.getDefaultProfileID() == -1 || profile.isDefault())
                {
                    mApplicationRef.setDefaultProfileID(profId);
                }
                return true;
            }
            
            // Reached after both a successful and a failed insert, so the credentials below are
            // stored in either case, still inside the lock.
            mDbAdapter.close();
     
            // Set the VPN Credentials that we got in this request
            setVpnCredentialSettings (profile);
       }
        
        return retVal;
    }

    /**
     * Stops any connection for the profile first, then writes only if the profile differs from the
     * copy the application holds; an unchanged profile returns true without touching the database.
     */
    public boolean updateVpnProfile (VpnProfile profile)
    {
        long profId;
        boolean retVal = false;
       
        // The stop happens even when nothing in the profile changed.
        JunosApplication.getApplication().stopConnection(profile.getName());

        if (!profile.equals(mApplicationRef.getProfile(profile.getName()))) {
            Log.d("Profile changed. Updating Db.");
            
            synchronized(JunosDbAdapter.VpnProfileDbLock)
            {
                mDbAdapter.open();
                
                
                // Returns false when no row with this name exists; an update never creates a
                // profile.
                if ((profId = mDbAdapter.getProfileId(profile.getName(), null)) < 0)
                {
                    // profile doesnt exist
                    Log.d ("profile with name " + profile.getName() + " doesn't exist in db");
                    return false;
                }
                else
                {
                    // profile exists -> update
                    retVal = mDbAdapter.updateProfile(profId, 
                                                profile.getName(), 
                                                profile.getUrl(),
                                                profile.getUsername(), 
                                                profile.getRealm(), 
                                                profile.getRole(),
                                                null,
                                                null, 
                                                profile.getFlags(),
                                                null, 
                                                mThirdPartyPkgName,
                                                profile.getCertAlias(),
                                                profile.getTrigger().ordinal(),
                                                0,
                                                (profile instanceof SmartConnectionSetVpnProfile)?((SmartConnectionSetVpnProfile)profile).getConnectionSet():null);
                    // Listeners are notified before the result is checked, so they also hear about
                    // failed updates.
                    listener.notifyProfileUpdated();
                    if (retVal)
                    {
                        mDbAdapter.refreshProfileContents();
                        // With a default already set and the profile neither default nor
                        // on-demand, it is marked not default; otherwise (no default yet, or
                        // flagged default or on-demand) it becomes the default.
                        if ( (mApplicationRef.getDefaultProfileID() != -1) && (!profile.isDefault()) && (!profile.isOnDemandProfile()))
                        {
                            // Profile is not the default profile, mark it as non default.
                            mApplicationRef.setProfileAsNotDefault(profId);
                        }
                        else
                        {
                            mApplicationRef.setDefaultProfileID(profId);
                        }
                        // Set the VPN credentials now
                        setVpnCredentialSettings(profile);
                    }
                    else
                    {
                        Log.e("Profile update failed");
                    }
                }
     
                mDbAdapter.close();
            }
        }
        else
        {
            Log.d("No change in profile detected");
            // No change detected so return success
            retVal = true;
        }
        return retVal;
    }
    
    public void setThirdPartyPkg(String pkgName) {
      mThirdPartyPkgName = pkgName;
    }
    
    /**
     * True only for a non-null third-party profile whose package name equals the fixed string
     * below; null or non-third-party profiles give false.
     */
    public boolean isKNOXProfile(VpnProfile p)
    {
        boolean ret = false;
        if (p != null)
        {
            if (p.isThirdParty() == true)
            {
                String testPackage = p.getThirdPartyPkgName();
                
                if ((testPackage != null) && testPackage.equals("KnoxFramework"))
                {
                    ret = true;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Returns -1 on failure, 1 when no profile with this name exists for the package, and 0 once a
     * stop was issued.
     */
    public int stopConnection(String profileName) {
        
        String vpnProfileName = checkProfileName(profileName);
        int retVal = -1;
        int delay = -1;

        if (vpnProfileName == null)
        {
            // profile name is either NULL or Empty
            Log.d("stopConnection: " + mErrorString);
            return retVal;
        }

        // When getProfileId returns -1, it has already set ERR_PROFILE_NOT_FOUND or
        // ERR_DATABASE_EXCEPTION.
        long profileId = getProfileId(vpnProfileName);
        if (profileId < 0)
        {
            // profile doesn't exist in db
            retVal = 1;
        }
        else if (!mApplicationRef.getConnectionStatusManager().isSignedIn())
        {
            retVal = -1;
            mErrorString = ERR_NO_ACTIVE_VPN_SESSION;
        }
        else
        {
            String activeProfile = mApplicationRef.getActiveProfileName();
            // Only the currently active profile can be stopped; a different, empty or missing
            // active name is reported as having no active session.
            if ( (activeProfile == null) || (activeProfile.isEmpty()) || (!activeProfile.equals(vpnProfileName)))
            {
                // the profile is not the active one
                retVal = -1;
                mErrorString = ERR_NO_ACTIVE_VPN_SESSION;
            }
            else
            {
                // stop the connection
                Session session = mApplicationRef.getSession();
                
                if (session != null)
                {
                    boolean isNetAvailable = SMUtility.isConnectionAvailable();
                    
                    // In flight mode the code waits for connectivity to drop. It sleeps 100, 200,
                    // and so on up to 1000 ms (about 5.5 s in total), rechecking after each sleep,
                    // and ends early once the network is gone, in which case the stop is refused
                    // with ERR_NO_NETWORK.
                    if (SMUtility.isFlightModeEnabled(mApplicationRef) == true)
                    {
                        int iTimeout = 100;
                        
                        while (iTimeout <= 1000 && isNetAvailable)
                        {
                            try
                            {
                                Thread.sleep(iTimeout);
                            }
                            catch (InterruptedException e)
                            {
                                Log.d("InterruptedException: " + e);
                            }
                            isNetAvailable = SMUtility.isConnectionAvailable();
                            iTimeout += 100;
                        }
                    }
                    
                    if (isNetAvailable == true)
                    {
                        // The ":cmd" entry under the package-and-profile hash records the stop
                        // request; removeConnection deletes the same entry.
                        String key = SMUtility.md5(mThirdPartyPkgName + ":" + vpnProfileName);                        
                        SettingsUtil.setStringValueForKey(key + ":cmd", "stop");                        
                       
                        Log.d (TAG, "stopVpn called");
                        // The VPN is stopped before the session logout begins.
                        mApplicationRef.stopVpn();
                        session.startLogout();
                        
                        // Wait up to 3.5 seconds for the sign out to complete
                        int time = 0;
                        // Polls sVpnStatus every 10 ms for up to 3500 ms. delay records the
                        // elapsed time, for example 3500 when SIGNED_OUT never arrives, and the
                        // call still returns 0 in that case.
                        while (time < 3500)
                        {
                           try
                              {
                               Thread.sleep(10);
                              }
                              catch(InterruptedException e)
                              {
                                 Log.d("InterruptedException: " + e);
                              }
                           if (sVpnStatus == VpnSamsungKnoxService.PulseVpnStatus.SIGNED_OUT)
                           {
                               break;
                           }
                           time += 10;
                        }
                        delay = time;
                        mErrorString = ERR_NO_ERROR;                       
                        retVal = 0;
                    }
                    else
                    {
                        retVal = -1;
                        mErrorString = ERR_NO_NETWORK;
                    }
                }
            }
        }
        Log.d("stopConnection: profileName=" + vpnProfileName + " delay=" + delay + " Error=" + mErrorString);
     
        return retVal;
    }
    
    /**
     * Returns the row id for the name within mThirdPartyPkgName, or -1 when it is missing or the
     * query throws SQLException; the finally block closes the adapter on every path.
     */
    public long getProfileId(String vpnProfileName)
    {
        long profId = -1;
        
        synchronized(JunosDbAdapter.VpnProfileDbLock)
        {
            mDbAdapter.open();

            try
            {
                if ((profId = mDbAdapter.getProfileId(vpnProfileName, mThirdPartyPkgName)) < 0)
                {
                    // profile doesn't exist in db
                    mErrorString = ERR_PROFILE_NOT_FOUND;
                }                
            }
            catch (SQLException e)
            {
                Log.d("stopConnection SQL exception " + e);
                mErrorString = ERR_DATABASE_EXCEPTION;
            }
            finally
            {
                mDbAdapter.close();
            }
        }

        return profId;
    }
    
    /**
     * Returns 0 after deleting, 1 when no such profile exists for the package, and -1 for an empty
     * name, a failed delete or a database error.
     */
    public int removeConnection(String profileName) 
    {
        String vpnProfileName = checkProfileName(profileName);
        int retVal = -1;
        
        if (vpnProfileName == null)
        {
            // profile name is either NULL or Empty
            Log.d("removeConnection: " + mErrorString);
            return retVal;
        }

        // Stop the connection first
        stopConnection (vpnProfileName);

        // The result of the preceding stopConnection is not checked, so removal continues even
        // when nothing was connected.
        synchronized(JunosDbAdapter.VpnProfileDbLock)
        {
            mDbAdapter.open();

            try
            {
                long profId;
                if ((profId = mDbAdapter.getProfileId(vpnProfileName, mThirdPartyPkgName)) < 0)
                {
                    // profile doesn't exist in db
                    retVal = 1;
                }
                else
                {
                    boolean defaultProfileDeleted = false;
                    
                    // profile exists -> delete
                    if (mApplicationRef.getDefaultProfileID() == profId)
                        defaultProfileDeleted = true;
                    
                    // Same hash as setVpnCredentialSettings and stopConnection, so the entries
                    // cleared below are the ones written under this package and profile name.
                    String key = SMUtility.md5(mThirdPartyPkgName + ":" + vpnProfileName);
                    
                    if (mDbAdapter.deleteProfile(profId))
                    {
                        mApplicationRef.removeProfile(profId);
                        
                        if (defaultProfileDeleted == true)
                        {
                            // When the default profile is removed while a sign-in is in progress
                            // (SignInStarted is "true"), SignInActivity is started with Refresh
                            // set; FLAG_ACTIVITY_NEW_TASK is needed because the start goes through
                            // the application, not an activity.
                            String connStarted = SettingsUtil.getStringValueForKey("SignInStarted");
                            if (!TextUtils.isEmpty(connStarted) && connStarted.equals("true"))
                            {
                                Intent signOutIntent = new Intent(mContext, SignInActivity.class);
                                signOutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                signOutIntent.putExtra("Refresh", true);
                                mApplicationRef.startActivity(signOutIntent);
                            }
                        }
                       
                        // Cleanup shared prefs

                        SettingsUtil.deleteEntryForKey(key + ":prof");
                        SettingsUtil.deleteEntryForKey(key + ":cert");
                        SettingsUtil.deleteEntryForKey(key + ":key");
                        SettingsUtil.deleteEntryForKey(key + ":pass");
                        SettingsUtil.deleteEntryForKey(key + ":user2");
                        SettingsUtil.deleteEntryForKey(key + ":pass2");
                        SettingsUtil.deleteEntryForKey(key + ":cmd");

                        mErrorString = ERR_NO_ERROR;
                        retVal = 0;
                        listener.notifyProfileRemoved();
                    }
                    else
                    {
                        mErrorString = ERR_DELETE_PROFILE_FAILED;
                    }
                }
            }
            catch (SQLException e)
            {
                Log.d("removeConnection SQL exception " + e);
                mErrorString = ERR_DATABASE_EXCEPTION;
            }
            finally
            {
                mDbAdapter.close();
            }
        }
        
        Log.d("removeConnection: profileName=" + vpnProfileName + " retval=" + retVal + " Error=" + mErrorString);

        return retVal;
    }
    
    /**
     * Rejects null, empty or whitespace-only names by returning null and setting
     * ERR_PROFILE_NAME_EMPTY; a valid name is returned untrimmed, so " work " stays " work ".
     */
    public String checkProfileName(String profileName)
    {
        String vpnProfileName = null;
        if (profileName == null || TextUtils.isEmpty(profileName.trim())) {
            mErrorString = ERR_PROFILE_NAME_EMPTY;
        } else {
            vpnProfileName = profileName;
        }
        return vpnProfileName;
    }
    
    /**
     * Resumes sign-in for the profile saved as active in preferences. On-demand profiles return
     * without calling back, and UI-less profiles start a certificate login and also return without
     * calling back. In every other case the stored cookies and connection are passed to
     * callback.onResumeStarted.
     */
    public void resumeSignIn(ResumeListener callback)
    {
        Log.d(TAG, "resumeSignIn");
        Prefs prefs = Prefs.create(mContext, "profile_pref_name");
        String activeProfileName = prefs.getString("active_profile_name",
                null);

        VpnProfile profile = JunosApplication.getApplication().getProfile(
                activeProfileName);
        Prefs cookiePrefs = JunosApplication.getApplication().getCookiePrefs(profile);

        if (!TextUtils.isEmpty(activeProfileName))
        {
            long databaseId = getProfileId(activeProfileName);
            // Requires an id above 0, so an id of 0 or a failed lookup skips the on-demand and
            // UI-less handling and falls through to the cookie resume.
            if (databaseId > 0)
            {
                VpnProfile myProfile = JunosApplication.getApplication().getProfile(databaseId);
                if(myProfile != null)
                {
                    if (myProfile.isOnDemandProfile())
                    {
                        return;
                    }
                    
                    if(myProfile.isUILessVPNAuth() &&
                            !myProfile.isOnDemandProfile() ) {
                        Log.d(TAG, "Starting UILess Session with profile: " + activeProfileName);
                        UILessConnection connection = new UILessConnection(mContext, myProfile);
                        connection.certificateLogin();
                        return;
                    }
                }
            }
        }

        // Missing cookie entries become empty strings.
        String cookies    = cookiePrefs.getString("cookies", "");
        String connection = cookiePrefs.getString("connection", "");
        
        boolean isKnoxProfile = false;
        // With no stored profile, the callback gets isKnoxProfile false and a profile id of -1.
        long profileId = -1;
        if (profile != null)
        {
            isKnoxProfile = isKNOXProfile(profile);
            profileId = profile.getDatabaseId();
        }
        
        callback.onResumeStarted(cookies, connection, isKnoxProfile, profileId);
    }
    
    
    /**
     * Implemented by JunosApplication, which the constructor installs as the listener.
     */
    public interface Listener{
		public void notifyProfileCreated();
		public void notifyProfileUpdated();
		public void notifyProfileRemoved();
	}  
}
