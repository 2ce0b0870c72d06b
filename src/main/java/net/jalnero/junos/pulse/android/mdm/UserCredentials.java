package net.jalnero.junos.pulse.android.mdm;

import net.jalnero.junos.pulse.android.enterprise.CertificateElement;

/**
 * This class stores the credentials specific to a user in the
 * user policy definitions
 */
public class UserCredentials {
    /**
     * Plain holder with no validation; any field may be null.
     */
    public String         name;
    // VPN specific.
    public String         realm;
    public String         role;
    public String         username;
    public String         password;
    public String         caCertAlias;
    public CertificateElement caCertElem;
    // WiFi & VPN
    public String         clientCertAlias;
    /**
     * Shared by WiFi and VPN profiles, unlike the fields grouped above and below.
     */
    public String         clientCertPrivateKey;
    //WiFi specific.
    public CertificateElement   wifiCertElem;
}
