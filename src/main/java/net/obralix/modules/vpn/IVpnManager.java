/*
 * Contract for managing VPN profiles and sessions. It covers saving, looking up, updating and
 * deleting profiles, and choosing a default one. It also covers connecting and disconnecting, and
 * queries for state, sign-in, the active session and statistics. Profiles can additionally be
 * written to a PersistableBundle and restored from one.
 */
package net.obralix.modules.vpn;

import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.jalnero.junos.pulse.android.vpn.SslVpnStats;

public interface IVpnManager {
    VpnProfile getDefaultProfile();
    void connect(VpnProfile profile);
    void disconnectActiveSession();
    boolean isReconnecting();
    VpnProfile getActiveSession();
    long getDefaultProfileId();
    /**
     * Takes the listener that receives IVpnCallbacks events. removeVpnListener takes no argument.
     */
    void setVpnListener(IVpnCallbacks vpnListener);
    void saveProfile(VpnProfile profile);
    void startVpnService();
    List<VpnProfile> getProfiles();
    void persistProfilesToBundle(PersistableBundle bundle);
    void removeVpnListener();
    void restoreProfilesFromBundle(PersistableBundle bundle);
    void deleteConnection(VpnProfile profile);
    void updateProfile(VpnProfile profile);
    boolean isSignedIn();
    /**
     * Stores a connection from its separate fields instead of from a VpnProfile. makeDefault sets
     * whether it becomes the default, and apps is a list of strings.
     */
    long saveConnection(long profileId,final String profileName, final String url, final String userName,final int auth_type,
                        final String realm, final String role,
                        final String certPath, final String keyPath, final String alias,
                        final boolean makeDefault, ArrayList<String> apps);
    /**
     * Profiles can be looked up either by connection name or by numeric id.
     */
    VpnProfile getProfile(String connectionName);

    VpnProfile getProfile(long id);


    void makeDefaultConnection(final VpnProfile profile);
    VpnState getVpnState();

    String getActiveConnectionUsername();
    String getTokenSerialNumber(String nickname);
    RSASecurIDLibHelper getRSASecureIdLibraryHelper();
    void deleteCertificateFiles();

    boolean isKNOXProfile(VpnProfile vpnProfile);

    boolean isConnected();
    boolean validateProfile(String persistedProfileName);
    SslVpnStats getVpnStats();
    boolean isConnectionLimited();
}
