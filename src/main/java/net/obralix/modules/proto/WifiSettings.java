package net.obralix.modules.proto;

import java.math.BigInteger;

/**
 * The Wi-Fi network a policy configures: SSID, protocol ("WEP", "WPA2", "WPA2-Enterprise-EAP-TLS",
 * "-TTLS" or "-PEAP"), credentials, EAP identity and inner authentication, and the serial number of
 * the SCEP certificate it uses (null without one).
 */
public class WifiSettings {
    public final String ssid;
    public final String protocol;
    public final String username;
    public final String password;
    public final String eapIdentity;
    public final String eapInnerAuthentication;
    public final BigInteger serialNumber;

    /**
     * The fields are final and set only here. No argument is checked, so any field may be null.
     */
    public WifiSettings(String ssid, String protocol, String username, String password,
                        String eapIdentity, String eapInnerAuthentication, BigInteger serialNumber) {
        this.ssid = ssid;
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.eapIdentity = eapIdentity;
        this.eapInnerAuthentication = eapInnerAuthentication;
        this.serialNumber = serialNumber;
    }
}
