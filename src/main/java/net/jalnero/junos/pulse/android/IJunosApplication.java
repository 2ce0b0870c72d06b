/*
 * Declares the application-wide contract used across the client: starting and stopping the VPN,
 * holding auth credentials, managing profiles and sessions, keeping a browsing history, and
 * exposing many feature and policy flags. Callers reach shared state through these methods instead
 * of through fields. The connection status object returned here is the IConnectionStatus type that
 * ConnectionStatusManager implements. Three constants are declared alongside the methods and are
 * shared by every implementer.
 */
package net.jalnero.junos.pulse.android;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.KeyManager;

import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.sql.JunosLog;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.vpn.SslVpnStats;
import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.obralix.obralix.vpnprofile.IVpnProfileState;

public interface IJunosApplication {
    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant that
     * code can branch on.
     */
    boolean DEBUG = false;
    /**
     * Declared size limit for history entries; nothing in this interface applies it, so
     * addHistoryUrl and setHistory implementations decide whether it is enforced.
     */
    int MAX_HISTORY_SIZE = 30;
    /**
     * The reference is final, but the map is a single mutable HashMap shared process-wide by every
     * user of the interface; HashMap is not synchronized, so concurrent writers need their own
     * locking.
     */
    Map<String, Boolean> resumeGatwayStatus = new HashMap<>();

    void startVpn();

    void stopVpn();

    void stopConnection(String vpnName);

    /**
     * The transient credential is a single value held apart from the per-server secured
     * credentials returned by getSecuredVpnAuthCredential.
     */
    VpnAuthCredentials getTransientVpnAuthCredential();

    void clearTransientVpnAuthCredential();

    void setTransientVpnAuthCredential(VpnAuthCredentials vpnAuthCredential);

    VpnAuthCredentials getSecuredVpnAuthCredential(String serverName);

    boolean isSaveVpnAuthEnabled();

    String getUserAgent();

    void setUserAgent(String userAgent);

    void onSessionTimedout();

    void onSessionReconnectAttemptsFailed(String vpnName);

    boolean isRealUrlProcessed();

    boolean getTls12ForCertAuth();

    boolean isSmartConnectionSetUrl(String curPage);

    void checkSDPEnrollStatus();

    /**
     * Takes the same leading values as updateProfile, plus FQDN URLs, an auth scheme bit mask, a
     * maximum skew, a cookie host time and an SPN name.
     */
    void updateProfileEx(long id, String originalUrl, String hostChecker, String userName, String connectionName,
                         String currentRole, String currentRealm, String clientCert, int authSchemeMask,
                         String primaryFQDNUrl, String secondaryFQDNUrl, String long_name, int maxSkew, int cookieHostTime,
                         String spnName);

    URL getCustomConnection();

    boolean isVpnReConnecting();

    boolean isHostNameVerificationEnabled();

    String getTempCredentials();

    String getFQDNJunosLink(String FQDNUrl);

    boolean isActionableInsightsEnable();

    void refreshPZTCookies(boolean startSignIn);

    JunosLog getJunosLog();

    String getJunosLink(String url);

    boolean validateUrl(String url);

    void forceVPNCertInstall();

    boolean isServerHasHostChecker();

    void setServerHasHostChecker(boolean value);

    KeyManager[] getManagers();

    void setManagers(KeyManager[] managers);

    Session getSession();

    /**
     * The byte sessionType selects the kind of session created; getSessionForConnectionType takes
     * a byte of the same kind to look one up.
     */
    Session createSession(String url, byte sessionType);

    /**
     * Profiles can be fetched by numeric id or by string through the overload below.
     */
    VpnProfile getProfile(long id);

    VpnProfile getProfile(String url);

    List<SDPGatewayProfile> getSdpGatewayData();

    boolean isProfileAvailable(String url);

    boolean EmailAllowed();

    boolean intranetAllowed();

    boolean isRedirectPageLoaded();

    void setVpnAllowed(boolean bSet);

    boolean isFipsEnabled();

    boolean getAndroidChromeOSStatus();

    void applyAppConfiguration();

    String getProtocolForSslContext();

    List<VpnProfile> getProfiles();

    SslVpnStats getVpnStats();

    VpnServiceConnection getVpnConn();

    String getVpnState(int state);

    void setHomeFragmentResumed(boolean value);

    void setConnectionFragmentResumed(boolean value);

    String getConnectionHost();

    String getRealSignInUrl();

    boolean checkIsRedirectPageLoaded(String url);

    void setInSignOutState(JunosApplication.SessionEndReason sessionEndReason);

    void registerVpnProfileState(IVpnProfileState proxy);

    long getStartTime();

    void setRealSignInUrl(String realSignInUrl);

    long getDefaultProfileID();

    void setDefaultProfileID(long id);

    boolean isPerAppVpn();

    Session getSessionForConnectionType(byte connection_type);

    long getDSmaxTimeout();

    String[] getSupportedTlsProtocols();

    /**
     * History is held as a Vector, whose methods are synchronized, so individual add and get calls
     * are thread-safe.
     */
    void setHistory(Vector<ViewHolderInfo> tempList);

    Vector<ViewHolderInfo> getHistory();

    void addHistoryUrl(ViewHolderInfo temp);

    String getActiveProfileName();

    void setActiveProfileName(String profileName);

    String getActiveVpnUrl();

    /**
     * This overload takes a raw URL and profile name, whereas the one above takes a prebuilt
     * ViewHolderInfo entry.
     */
    void addHistoryUrl(String url, String profileName);

    boolean getUDIDStatus();

    boolean isVpnEnabled();

    boolean isVpnConnected();

    boolean getHostCheckerVODStatus();

    void clearHistory();

    void setAutoReconnect(String serverName, boolean autoConnect);

    void updateProfile(long id, String originalUrl, String hostChecker, String userName, String connectionName,
                       String currentRole, String currentRealm, String clientCert, boolean isDynamicProfile,
                       String long_name);

    void removeProfile(long id);

    void setProfileAsNotDefault(long id);

    boolean isAutoReconnect(String name);

    /**
     * Paired with shouldReadFromDB: one method marks that a database read happened, the other
     * reports whether a read is still due.
     */
    void markReadFromDB();

    boolean shouldReadFromDB();

    boolean getCorelateLogStatus();

    boolean isConnectionFragmentResumed();
    boolean isHomeFragmentResumed();

    void refreshProfiles();

    void setProfiles(List<VpnProfile> profiles);

    boolean isThirdPartyVpn();

    String getCallerPkgName();

    void setCallerPkgName(String callerPkgName);

    boolean getIftTlsForZTAStatus();

    void sendProfileChangeEventToRN();

    void saveCredentialsTemporarily(String credentialsJson);

    boolean isActiveProfileName(String lastProfileName, String profileName);

    int getDefaultProfilePosition();

    void onInvalidCertificate();

    String getVersionName();

    boolean isDeviceRebooted();

    void setDeviceRebooted(boolean isDeviceRebooted);

    void setThirdPartyVpn(boolean isThirdPartyVpn);

    void setDozeMode(boolean dozemode);

    boolean getTransitionZTAClassicReassert();

    String getDisplayName();

    void setPerAppVpn(boolean isPerAppVpn);

    /**
     * The returned object holds the sign-in and limited-connectivity state.
     */
    IConnectionStatus getConnectionStatusManager();

    boolean isSDPVersion3();

    void killRemoteProcess();

    boolean getIftTlsForClassic();

    boolean isForceFips();

    void setForceFips(boolean value);
    String getPrimaryUrl(String profileName);

    void onConnectionFailedWithError(VpnProfile profile, String errMsg);

    boolean getChromeBookMtuSupport();
}
