package net.jalnero.junos.pulse.android.session;

import net.jalnero.junos.pulse.android.JunosApplication;

/** The app's own JunosApplication, registered as the instance, until the real Application starts. */
public class SignInTestApp extends JunosApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        m_impl = this;
        initVpn(); // as the real Application's start does
    }

    @Override
    public String getProtocolForSslContext() {
        return "TLS";
    }

    // The rest of the app's settings: off or empty, as in a fresh install.
    @Override public void stopConnection(java.lang.String a0) { }
    @Override public net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials getTransientVpnAuthCredential() { return null; }
    @Override public void clearTransientVpnAuthCredential() { }
    @Override public void setTransientVpnAuthCredential(net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials a0) { }
    @Override public net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials getSecuredVpnAuthCredential(java.lang.String a0) { return null; }
    @Override public boolean isSaveVpnAuthEnabled() { return false; }
    @Override public boolean getTls12ForCertAuth() { return false; }
    @Override public void checkSDPEnrollStatus() { }
    @Override public boolean isHostNameVerificationEnabled() { return false; }
    @Override public java.lang.String getTempCredentials() { return null; }
    @Override public boolean isActionableInsightsEnable() { return false; }
    @Override public void forceVPNCertInstall() { }
    @Override public boolean getAndroidChromeOSStatus() { return false; }
    @Override public void applyAppConfiguration() { }
    @Override public java.lang.String[] getSupportedTlsProtocols() { return new String[] {"TLSv1.2", "TLSv1.3"}; }
    @Override public boolean getUDIDStatus() { return false; }
    @Override public boolean getHostCheckerVODStatus() { return false; }
    @Override public boolean getCorelateLogStatus() { return false; }
    @Override public boolean getIftTlsForZTAStatus() { return false; }
    @Override public void sendProfileChangeEventToRN() { }
    @Override public void saveCredentialsTemporarily(java.lang.String a0) { }
    @Override public boolean getTransitionZTAClassicReassert() { return false; }
    @Override public boolean isSDPVersion3() { return false; }
    @Override public boolean getIftTlsForClassic() { return false; }
    @Override public void onConnectionFailedWithError(net.jalnero.junos.pulse.android.sql.VpnProfile a0, java.lang.String a1) { }
    @Override public boolean getChromeBookMtuSupport() { return false; }
    @Override public void notifyProfileCreated() { }
    @Override public void notifyProfileUpdated() { }
    @Override public void notifyProfileRemoved() { }
    @Override public void onResumeStarted(String a0, String a1, boolean a2, long a3) { }
}
