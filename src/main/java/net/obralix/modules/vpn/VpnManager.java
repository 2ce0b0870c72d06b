/*
 * Implements the VPN manager interface as a thin layer over the application object: profile
 * lookups, the default profile, sign-in state and VPN statistics are read from or written through
 * it, while profile inserts and updates go through a ProfileUtility. Connecting checks network
 * reachability, may restart the VPN service according to a stored setting, and then either runs a
 * server-certificate trust check or opens the sign-in screen with the profile id in a Bundle. A
 * session listener is registered again whenever a caller sets its callbacks, and it forwards sync
 * and logout events to that one caller. Profiles and the contents of their certificate files can
 * be written as JSON into a PersistableBundle and restored from it, with restored certificates
 * written under an app-private certs directory.
 */
package net.obralix.modules.vpn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.exception.ExceptionUtil;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.CheckServerCertTrust;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.ProfileUtility;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpn.AppVpn;
import net.jalnero.junos.pulse.android.vpn.SslVpnStats;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.obralix.infra.PSUtils;
import net.obralix.pws.R;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.pws.ui.PSUiUtils;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class VpnManager implements IVpnManager {
    private Logger logger = PSUtils.getClassLogger();

    /**
     * After a session sync, an Ipaddr equal to this value is reported to the listener with the
     * ip_pool_exhausted string resource.
     */
    public static final String EMPTY_IP = "0.0.0.0";
    private Context mContext;
    private ProfileUtility mProfileUtility;
    /**
     * Holds a single listener: setting a new one replaces the old one, and removeVpnListener
     * clears it, so every session event checks it for null.
     */
    private IVpnCallbacks mListener;
    /**
     * Kept so that registerCallbacks can remove the listener it added earlier before adding a new
     * one.
     */
    private Session.Listener mSessionCallbacks;
    /**
     * Created lazily by getTokenSerialNumber on first use and then reused.
     */
    private RSASecurIDLibHelper m_libHelper;
    public static final String ACTION_ONBOARD = "onboard";
    public static final int AUTH_PASSWORD = 0;
    public static final int AUTH_CERTIFICATE_FILES = 1;
    public static final int AUTH_CERTIFICATE_KEYCHAIN = 2;
    public static final int AUTH_RSA_TOKEN = 3;
    public static final int AUTH_SAFENET_TOKEN = 4;
    public static final String INTENT_KEY_ACTION = "ACTION";
    public static final String INTENT_KEY_DSID = "DSID";
    public static final String INTENT_KEY_URL = "URL";
    public static final String INTENT_KEY_PATH = "PATH";
    public static final String INTENT_KEY_HOST   = "HOST";
    public static final String INTENT_KEY_USERNAME = "username";

    public static final String INTENT_KEY_PASSWORD = "password";

    /**
     * Callbacks are registered right away, but only if an active profile and a session already
     * exist; otherwise setVpnListener tries again later.
     */
    public VpnManager(Context context) {
        mContext = context;
        registerCallbacks();
        mProfileUtility = new ProfileUtility(DpcApplication.getApplication());
    }

    private void registerCallbacks() {
        // Both an active profile and a live session are needed. If either is missing, nothing is
        // registered and any earlier listener stays attached.
        if (getActiveSession() != null && DpcApplication.getApplication().getSession() != null) {
            if (mSessionCallbacks != null) {
                // Removing the old listener first means repeated calls, such as one from each
                // setVpnListener, do not stack listeners that would each fire syncCompleted.
                DpcApplication.getApplication().getSession().removeCallback(mSessionCallbacks);
            }
            mSessionCallbacks = new Session.Listener() {
                @Override
                public void sessionSyncCompleted(Session session, int error_code) {
                    if (mListener != null) {
                        mListener.syncCompleted();
                    }
                    // syncCompleted is always sent before the address check, so on an empty
                    // address the listener gets both calls in that order.
                    if (EMPTY_IP.equals(getVpnStats().Ipaddr) && mListener != null) {
                            mListener.onError(R.string.ip_pool_exhausted);
                    }
                }

                @Override
                public void sessionLogoutCompleted(Session session, int error_code) {
                    if (mListener != null) {
                        mListener.sessionEnded();
                    }
                }
            };
            DpcApplication.getApplication().getSession().addCallback(mSessionCallbacks);
        }
    }

    @Override
    public void connect(VpnProfile profile) {

        logger.debug( "connect " + profile.getName() );
        // Without connectivity, no profile is used and a no-network dialog is shown instead.
        if (SMUtility.isConnectionAvailable(mContext)) {

            ExceptionUtil.logEvent("User opened Connect.", 0,mContext, DpcApplication.getApplication());
            final Bundle vpn_params = new Bundle();
            // The bundle carries a start flag and the profile's database id. signIn reads the id
            // back with -1 as the default, and the sign-in activity receives the same extras.
            vpn_params.putString("pulse_start_vpn", "true");
            vpn_params.putLong("profileId", profile.getDatabaseId());
            startLoginActivity(vpn_params);
        } else {
            PSUiUtils.noNetworkDialog(mContext);
        }
    }

    private void startLoginActivity(final Bundle vpn_params) {
        boolean NeedToRestartVPNService = false;
        // The setting is stored as a string. Only the exact value "true" triggers a restart; null
        // or empty values leave the flag false.
        String NeedToRestartService = SettingsUtil.getStringValueForKey("needToRestartVpnService");

        if ((!TextUtils.isEmpty(NeedToRestartService)) && ((NeedToRestartService.equals("true"))))
            NeedToRestartVPNService = true;


        if (NeedToRestartVPNService) {
            // The restart is requested in the same call, before signIn runs.
            DpcApplication.getApplication().getVpnConn().restartVpnService();
        }
        signIn(vpn_params);
    }

    private void signIn(final Bundle vpn_params) {

        // Calling connect again while signed in only logs an error; no activity or trust check
        // starts.
        if (DpcApplication.getApplication().getConnectionStatusManager().isSignedIn()) {
            logger.error("signIn called when already signedIn");
        } else {

            boolean trustedServerCertRequired = SettingsUtil.getTrustedServerCertRequired(
                    DpcApplication.getApplication().getProfile(vpn_params.getLong("profileId", -1)));
            logger.debug("Trusted server cert required "+trustedServerCertRequired);
            // When the profile requires a trusted server certificate, the check task runs instead
            // of the sign-in screen opening directly. The task is also told whether the app is in
            // the background.
            if (trustedServerCertRequired) {
                VpnProfile activeProfile = DpcApplication.getApplication().getProfile(vpn_params.getLong("profileId", -1));
                CheckServerCertTrust task = new CheckServerCertTrust(mContext, activeProfile,
                        NotificationUtil.isApplicationInTheBackground());
                task.execute();
            } else {
                Intent LoginActivity = new Intent(mContext, SignInActivity.class);
                if (vpn_params != null) {
                    LoginActivity.putExtras(vpn_params);
                }
                mContext.startActivity(LoginActivity);
            }
        }
    }

    @Override
    public void disconnectActiveSession() {

        ExceptionUtil.logEvent("User opened Disconnect.", 0,mContext,DpcApplication.getApplication());
        Session session = DpcApplication.getApplication().getSession();
        // With no session nothing happens, and the listener does not get startingDisconnect.
        if (session != null) {
            logger.debug("VPN signing out");
            if (mListener != null) {
                // The listener hears about the disconnect before the VPN stops and logout starts.
                // The logout result arrives later through sessionLogoutCompleted.
                mListener.startingDisconnect();
            }
            // stop the VPN before logging out of the session
            DpcApplication.getApplication().stopVpn();
            session.startLogout();
        }
    }

    @Override
    public VpnProfile getActiveSession() {
        // Returns the profile the application marks as active. registerCallbacks and
        // saveConnection treat null as meaning no active session.
        return DpcApplication.getApplication().getActiveProfile();
    }

    @Override
    public void setVpnListener(IVpnCallbacks listener) {
        // Callbacks are registered again first, so a session created after construction gets a
        // listener. Events read mListener at the time they fire, so storing it afterwards still
        // works.
        registerCallbacks();
        mListener = listener;
    }

    @Override
    public void removeVpnListener( ) {
        mListener = null;
    }

    @Override
    public VpnProfile getProfile( long profileId) {
        return DpcApplication.getApplication().getProfile(profileId);
    }

    /**
     * Get Profiles by String name
     */
    @Override
    public VpnProfile getProfile( String profileName ) {
        // Scans the profiles in list order, and the first one whose name equals profileName wins.
        // Duplicate names therefore resolve to the earliest profile.
        List<VpnProfile> profileList = getProfiles();
        for(VpnProfile tmpProfile : profileList)
        {
            if (tmpProfile.getName().equals(profileName))
            {
                return tmpProfile;
            }
        }
        return null;
    }

    @Override
    public List<VpnProfile> getProfiles() {
        return DpcApplication.getApplication().getProfiles();
    }

    @Override
    public boolean validateProfile( String profileName) {
        // Uses the application's own name lookup rather than the scan in getProfile(String).
        return DpcApplication.getApplication().getProfile(profileName) != null;
    }

    @Override
    public void makeDefaultConnection( VpnProfile profile )
    {
        ExceptionUtil.logEvent("Default connection selected: " + profile.getUrl(), 0,mContext,DpcApplication.getApplication());
        DpcApplication.getApplication().setDefaultProfileID(profile.getDatabaseId());
    }

    @Override
    public void deleteConnection(VpnProfile profile )
    {
        mProfileUtility.deleteProfile(profile.getDatabaseId());
    }

    @Override
    public long getDefaultProfileId() {
        return DpcApplication.getApplication().getDefaultProfileID();
    }

    @Override
    public VpnProfile getDefaultProfile() {
        // Passes on whatever the application returns for the stored default id, including -1,
        // which createConnection treats as no default.
        return getProfile(getDefaultProfileId());
    }

    @Override
    public boolean isSignedIn() {
        return DpcApplication.getApplication().getConnectionStatusManager().isSignedIn();
    }

    @Override
    public VpnState getVpnState() {
        // Maps the state text to an enum by comparing it with localized string resources.
        // Reconnecting is tested first with an exact match, so it wins even if its text contains
        // the connected text. Connected matches on a substring, and any text not recognized falls
        // back to Disconnected.
        SslVpnStats vpnStats = DpcApplication.getApplication().getVpnStats();
        String state = vpnStats.State;
        if (mContext.getString(R.string.vpnreconnecting).equals(state)) {
            return VpnState.Reconnecting;
        } else if (state.contains(mContext.getString(R.string.vpnconnected))) {
            return VpnState.Connected;
        } else if (mContext.getString(R.string.vpn_initializing).equals(state)) {
            return VpnState.Initializing;
        } else if (mContext.getString(R.string.vpndisconnected).equals(state)) {
            return VpnState.Disconnected;
        } else {
            return VpnState.Disconnected;
        }
    }


    @Override
    public long saveConnection(long profileId, String profileName, String url, String userName, int auth_type,
                               String realm,String role, String certPath, String keyPath, String alias,
                               boolean makeDefault, ArrayList<String> apps) {
        // Ends up as the given id for an update, or as the new row id for an insert.
        long updatedDefaultProfileID = -1;
        VpnProfile profile = getProfile(profileId);
        if (profile != null)
        {
            // Editing the active session's profile disconnects it if the URL or name changed, or
            // if a non-null realm, role or user name differs; null values for those three are not
            // compared. For example, changing only the certificate path keeps the session up.
            if (getActiveSession() != null && getActiveSession().getDatabaseId() == profile.getDatabaseId() &&
                    ( !url.equals(profile.getUrl()) || (realm!= null && !realm.equals(profile.getRealm())) || (role != null && !role.equals(profile.getRole()))
                            || !profileName.equals(profile.getName()) || (userName != null && !userName.equals(profile.getUsername())) )) {
                disconnectActiveSession();
            }
            mProfileUtility.updateProfile(profileId, profileName, url, userName, realm, role,
                    certPath, keyPath, auth_type, null, alias);
            // Updating an existing profile never changes the default; makeDefault is honoured only
            // on the create path.
            updatedDefaultProfileID = profileId;
        }
        else {
            updatedDefaultProfileID = createConnection(profileName,url, userName, realm, role, certPath, keyPath, auth_type, alias, makeDefault);
        }

        // A null list leaves per-app VPN data untouched. An empty list still builds an AppVpn and
        // calls storeAppVpnData with no packages added.
        if (apps != null ) {
            logger.debug("profile name [{}]; allowing VPN access to the following packages: {}", profileName, apps);
            AppVpn appVpn = new AppVpn(mContext, profileName, 0);
            for (String app : apps) {
                appVpn.addAppVpnPackage(app);
            }
            appVpn.storeAppVpnData();
        }

        return updatedDefaultProfileID;
    }

    @Override
    public String getTokenSerialNumber(String nickname) {
        // The helper is fetched once and cached. A failure is rethrown unchecked, whereas
        // getRSASecureIdLibraryHelper logs it and returns null.
        if(m_libHelper == null)
        {
            try {
                m_libHelper = RSASecurIDLibHelper.getInstance(mContext);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        TokenMetadata serialNumberMetaData = m_libHelper.getTokenMetadata(nickname);
        // If there is no token metadata for the nickname, the nickname itself is returned in place
        // of a serial number.
        return (serialNumberMetaData != null ? serialNumberMetaData.getSerialNumber() : nickname);
    }

    @Override
    public void saveProfile(VpnProfile profile) {
        // Id -1 takes the create path when getProfile(-1) finds nothing. makeDefault true makes
        // the new profile the default, and the profile's flags serve as the auth type.
        saveConnection(-1, profile.getName(), profile.getUrl(), profile.getUsername(),
                profile.getFlags(), profile.getRealm(), profile.getRole(),
                profile.getCertPath(), profile.getKeyPath(),
                profile.getCertAlias(), true, null);
    }

    @Override
    public void updateProfile(VpnProfile profile) {
        // Uses the profile's own id so that saveConnection updates it in place, which may
        // disconnect the active session as described there.
        saveConnection(profile.getDatabaseId(), profile.getName(), profile.getUrl(), profile.getUsername(),
                profile.getFlags(), profile.getRealm(), profile.getRole(),
                profile.getCertPath(), profile.getKeyPath(),
                profile.getCertAlias(), true, null);
    }

    /**
     * Returns false if any profile with the same name has a different id, or if profileId is -1
     * and the name is taken; otherwise it returns true. With only A(id 3): (3,"A") gives true,
     * (5,"A") false, (-1,"A") false, (-1,"B") true.
     */
    private boolean oldConnection(long profileId, String profileName) {
        List<VpnProfile> profileList = DpcApplication.getApplication().getProfiles();
        for (VpnProfile profile : profileList) {
            if (profile.getName().equals(profileName)) {
                if (profileId == -1 || profileId != profile.getDatabaseId()) {
                    return false;
                }
            }
        }
        return true;
    }
    private long createConnection(String profileName, String url, String userName, String realm, String role, String certPath,
         String keyPath, int authType, String alias, boolean makeDefault)
    {
        // The row id returned by addProfile is narrowed to int, and a new random UUID string is
        // passed in with the profile fields.
        int newDefaultProfileId = (int)mProfileUtility.addProfile( profileName, url, userName, realm, role, certPath, keyPath, authType, UUID.randomUUID().toString(), null, null, alias);
        // The new profile becomes the default when none is set (-1) or when asked. saveProfile
        // always asks, so when several profiles are restored in turn, the last one ends up as the
        // default.
        if (DpcApplication.getApplication().getDefaultProfileID() == -1 || makeDefault) {
            DpcApplication.getApplication().setDefaultProfileID(newDefaultProfileId);
        }
        return newDefaultProfileId;
    }

    @Override
    public SslVpnStats getVpnStats() {
        // Reads stats from the application context cast to the application interface, while
        // getVpnState reads them through DpcApplication.
        return ((IJunosApplication)mContext.getApplicationContext()).getVpnStats();
    }

    @Override
    public boolean isConnected() {
        return getVpnState().isConnected();
    }

    @Override
    public boolean isReconnecting() {
        return getVpnState().isReconnecting();
    }

    @Override
    public String getActiveConnectionUsername() {
        // Returns an empty string, not null, when there is no session.
        Session session = DpcApplication.getApplication().getSession();
        if (session != null) {
            return session.params().getUserName();
        }
        return "";
    }

    @Override
    public void startVpnService() {
        logger.debug("startVpnService");
        // The callback only logs, so callers get no signal when the service connects.
        DpcApplication.getApplication().getVpnConn().startVpnService(new VpnServiceConnection.ServiceConnectedCallback(){
            @Override
            public void onConnected() {
                logger.debug("onConnected");
            }
        });
    }

    @Override
    public boolean isKNOXProfile(VpnProfile profile)
    {
        if (profile != null && profile.isThirdParty()) {
            String callerPkg = profile.getThirdPartyPkgName();
            // A profile counts only when it is third-party and its caller package equals this
            // exact string; a null profile gives false.
            if (callerPkg != null && callerPkg.equals("KnoxFramework")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteCertificateFiles() {
        List<VpnProfile> profiles = getProfiles();
        for (VpnProfile pf : profiles) {
            // Only profiles with a certificate path have files removed. The key file is deleted
            // together with the certificate, and the results of delete are not checked.
            if (!TextUtils.isEmpty(pf.getCertPath())) {
                new File(pf.getCertPath()).delete();
                new File(pf.getKeyPath()).delete();
            }
        }
    }

    private List<VpnProfile> getVpnProfilesForAfwTransfer() {
        // Filters the list from getProfiles in place, so iterator.remove needs that list to
        // support removal.
        List<VpnProfile> profiles = getProfiles();
        for (Iterator<VpnProfile> iterator = profiles.iterator(); iterator.hasNext(); ) {
            VpnProfile profile = iterator.next();
            if (!TextUtils.isEmpty(profile.getCertAlias())) {
                // connections using a keychain certificate are left out of the transfer
                iterator.remove();
            }
        }
        return profiles;
    }

    @Override
    @TargetApi(21)
    public void persistProfilesToBundle(PersistableBundle props) {
        Gson gson = new Gson();
        List<VpnProfile> profiles = getVpnProfilesForAfwTransfer();

        // Both entries are JSON strings. The certificate list covers only the filtered profiles
        // that have a certificate path.
        props.putString(VPN_DATABASE, gson.toJson(profiles));
        props.putString(VPN_CERTS, gson.toJson(getCertificateData(profiles)));
    }

    @Override
    @TargetApi(21)
    public void restoreProfilesFromBundle(PersistableBundle props) {
        // An absent or empty database entry makes the whole restore do nothing, certificates
        // included.
        if (!TextUtils.isEmpty(props.getString(VPN_DATABASE))) {
            Gson gson = new Gson();
            VpnProfile[] profiles = gson.fromJson(props.getString(VPN_DATABASE), VpnProfile[].class);
            for (VpnProfile profile: profiles) {
                // Each profile is saved as a new one through the create path, so it gets a new
                // database id and is made the default.
                saveProfile(profile);
            }
            // Certificates are restored after the profiles because restoreCertificateData looks
            // profiles up by name to point them at the new files.
            restoreCertificateData(props.getString(VPN_CERTS));
            // Removing both keys keeps a second call on the same bundle from creating the profiles
            // again.
            props.remove(VPN_DATABASE);
            props.remove(VPN_CERTS);
        }
    }

    public static final String VPN_DATABASE = "VPN_DATABASE";
    public static final String VPN_CERTS    = "VPN_CERTS";

    private List<CertificateData> getCertificateData(List<VpnProfile> profiles) {
        List<CertificateData> retValue = new ArrayList<>();
        for (VpnProfile profile: profiles) {
            try {
                if (!TextUtils.isEmpty(profile.getCertPath())) {
                    logger.debug("persisting "+profile.getCertPath());
                    File certFile = new File(profile.getCertPath());
                    File keyFile  = new File(profile.getKeyPath());

                    // Both files are read as text with the platform default charset. An
                    // IOException skips only this profile, and the loop goes on with the rest.
                    CertificateData data = new CertificateData(profile.getName(), profile.getCertPath(), FileUtils.readFileToString(certFile), profile.getKeyPath(), FileUtils.readFileToString(keyFile) );
                    retValue.add(data);
                }
            } catch (IOException ex) {
                logger.error("failed persisting certificate", ex);
            }
        }

        return retValue;
    }

    private void restoreCertificateData(String certificateDataJson) {
        Gson gson = new Gson();
        CertificateData[] certs = gson.fromJson(certificateDataJson, CertificateData[].class);
        for (CertificateData data: certs) {
            try {
                logger.debug("restoring "+data.certPath);
                File certFile = new File( data.certPath);
                File keyFile  = new File( data.keyPath);

                // Only the file name is kept, so /x/y/client.pem becomes certs/client.pem under
                // the app files directory.
                certFile = getNewPath(certFile);
                keyFile  = getNewPath(keyFile);

                // The false argument means the file is overwritten, not appended to.
                FileUtils.write(certFile, data.certData, false);
                FileUtils.write(keyFile, data.keyData, false);

                // The first profile with this name, as found by getProfile(String), gets the new
                // paths and is saved in place through updateProfile.
                VpnProfile profile = getProfile(data.profileName);
                profile.setCertPath(certFile.getPath());
                profile.setKeyPath(keyFile.getPath());

                updateProfile(profile);
            } catch (IOException ex) {
                logger.error("failed restoring certificate", ex);
            }
        }
    }

    @Override
    public RSASecurIDLibHelper getRSASecureIdLibraryHelper() {
        RSASecurIDLibHelper libHelper;
        try {
            // Looks the helper up again on every call, without using the cached m_libHelper. A
            // failure is logged and null is returned.
            libHelper = RSASecurIDLibHelper.getInstance(mContext);
        } catch (SecurIDLibException ex) {
            logger.error("failed to get RSASecurIDLibHelper instance ", ex);
            libHelper = null;
        }

        return libHelper;
    }

    public static final String RSA_PATH_STR = "Token_RSA";
    private File getNewPath(File path) {
        File certsDir = new File(mContext.getFilesDir(), "certs");

        // The result of mkdirs is not checked. The test afterwards covers both a directory that
        // already exists and a failed creation, and it throws unchecked if the path is not a
        // directory.
        certsDir.mkdirs();
        if (!certsDir.exists() || !certsDir.isDirectory()) {
            throw new RuntimeException("Failed to create certificate dir");
        }

        return new File(certsDir, path.getName());
    }
    public static final String  VPN_ACTION_ADD = "add";
    public static final String  VPN_ACTION_START = "start";
    public static final String  VPN_ACTION_STOP = "stop";

    @Override
    public boolean isConnectionLimited() {
       JunosApplication app = ((JunosApplication)mContext.getApplicationContext());
        // Reads limited connectivity from the application context cast to the application class.
        return app.getConnectionStatusManager().isLimitedConnectivity();
    }

    /**
     * Gson writes and reads these public fields by name, so renaming one would stop bundles
     * written under the old name from restoring that field.
     */
    public static class CertificateData {
        public String profileName;
        public String certData;
        public String certPath;
        public String keyPath;
        public String keyData;

        public CertificateData(String profileName, String certPath, String certData, String keyPath, String keyData) {
            this.profileName = profileName;
            this.certData = certData;
            this.certPath = certPath;
            this.keyPath  = keyPath;
            this.keyData  = keyData;
        }
    }

}
