package net.obralix.modules.vpn;

import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;

public interface IVpnProfileManager {
    List<VpnProfile> getProfiles();

    VpnProfile getProfile(String id);

    VpnProfile getProfile(long id);

    /**
     * This overload carries a serial number; the next one lacks it. Both return a long id for the
     * saved connection.
     */
    long saveConnection(long vpnId, String uri, String realm,
                        String port, int authType, String username,
                        String password, String certificate, String publicKeyPassword,
                        String privateKeyPassword, String serialNumber, boolean savePassword,
                        ArrayList<String> aMDMSelectedProfilesList,
                        int persistent, int resourceProfileId, String connectionName);

    long saveConnection(long vpnId, String uri, String realm,
                        String port, int authType, String username,
                        String password, String certificate, String publicKeyPassword,
                        String privateKeyPassword, boolean savePassword,
                        ArrayList<String> aMDMSelectedProfilesList,
                        int persistent, int resourceProfileId, String connectionName);

    VpnProfile getDefaultProfile();

    VpnProfile getSDPProfile();

    VpnProfile getOnDemandProfile();

    VpnProfile getAlwaysOnProfile();

    VpnProfile getMdmProfile();

    long getDefaultProfileId();

    void makeDefaultConnection(VpnProfile profile);

    void deleteConnection(VpnProfile profile);

    void persistProfilesToBundle(PersistableBundle bundle);

    void restoreProfilesFromBundle(PersistableBundle bundle);

    boolean isConnectionLimited();

    void saveProfile(VpnProfile profile);

    void updateProfile(VpnProfile profile);

    void deleteCertificateFiles();

    boolean isSignedIn();

    boolean isConnected();

    void connect(VpnProfile vpnProfile);

    void disconnectActiveSession();

    String getPrimaryUrl(String mVpnAccessUrl);

    VpnProfile getActiveSession();

    String getActiveSessionHomeUrl();

    String getActiveConnectionUsername();

    boolean isReconnecting();

    boolean validateUrl(String newUrl);

    boolean isKNOXProfile(VpnProfile vpnProfile);

    String getTokenSerialNumber(String mVpnAccessUrl);

    RSASecurIDLibHelper getRSASecureIdLibraryHelper();

    /**
     * VpnState also gives isActive, which counts Initializing and Reconnecting as active.
     */
    VpnState getVpnState();

    boolean isSDPProfileExist();

    boolean isSmartConnectionSetUrl(String newUrl);
}
