/*
 * Declares the contract for stored VPN profiles and the live VPN session: listing, fetching,
 * saving and deleting profiles, picking profiles for special roles, starting and ending
 * connections, copying profiles to and from a PersistableBundle, and querying session state.
 * SmartConnectionSetVpnProfileManager implements it through ISmartConnectionSetVpnProfileManager.
 */
package net.obralix.modules.vpn;

import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;

public interface IVpnProfileManager {
    List<VpnProfile> getProfiles();

    /**
     * There are two lookups by id: this one takes a String, the next a long.
     */
    VpnProfile getProfile(String id);

    VpnProfile getProfile(long id);

    /**
     * This overload carries a certificate password; the next one lacks it. Both return a long id for the
     * saved connection.
     */
    long saveConnection(long connectionID, String connectionName, String server,
                        String username, int flags, String realm,
                        String role, String certPath, String keyPath,
                        String certAlias, String certPassword, boolean persistent,
                        ArrayList<String> allowedPackages,
                        int trigger, int idleTimeout, String connectionSet);

    long saveConnection(long connectionID, String connectionName, String server,
                        String username, int flags, String realm,
                        String role, String certPath, String keyPath,
                        String certAlias, boolean persistent,
                        ArrayList<String> allowedPackages,
                        int trigger, int idleTimeout, String connectionSet);

    /**
     * Each of these getters returns the one profile held for a role: default, SDP, on demand,
     * always on or MDM. getDefaultProfileId gives the default as a long id.
     */
    VpnProfile getDefaultProfile();

    VpnProfile getSDPProfile();

    VpnProfile getOnDemandProfile();

    VpnProfile getAlwaysOnProfile();

    VpnProfile getMdmProfile();

    long getDefaultProfileId();

    void makeDefaultConnection(VpnProfile profile);

    void deleteConnection(VpnProfile profile);

    /**
     * This method and restoreProfilesFromBundle form a pair: profiles written into a
     * PersistableBundle here are meant to be read back by the restore call.
     */
    void persistProfilesToBundle(PersistableBundle bundle);

    void restoreProfilesFromBundle(PersistableBundle bundle);

    boolean isConnectionLimited();

    void saveProfile(VpnProfile profile);

    void updateProfile(VpnProfile profile);

    void deleteCertificateFiles();

    /**
     * These members deal with the live session rather than stored profiles: sign-in and connection
     * checks, starting a connection for a profile, and ending the active one.
     */
    boolean isSignedIn();

    boolean isConnected();

    void connect(VpnProfile vpnProfile);

    void disconnectActiveSession();

    String getPrimaryUrl(String mVpnAccessUrl);

    VpnProfile getActiveSession();

    String getActiveSessionHomeUrl();

    String getActiveConnectionUsername();

    boolean isReconnecting();

    /**
     * Both URL checks take a candidate URL string and return a boolean; isSmartConnectionSetUrl is
     * declared separately below.
     */
    boolean validateUrl(String newUrl);

    boolean isKNOXProfile(VpnProfile vpnProfile);

    String getTokenSerialNumber(String alias);

    RSASecurIDLibHelper getRSASecureIdLibraryHelper();

    /**
     * The returned VpnState counts Initializing and Reconnecting as active, because its isActive
     * is false only for Disconnected.
     */
    VpnState getVpnState();

    boolean isSDPProfileExist();

    boolean isSmartConnectionSetUrl(String newUrl);
}
