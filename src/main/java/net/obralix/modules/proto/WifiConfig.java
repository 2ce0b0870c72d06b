/*
 * Holds one Wi-Fi network's SSID, protocol, credentials and EAP details as public mutable fields
 * that the constructor fills.
 */
package net.obralix.modules.proto;

import java.math.BigInteger;

public class WifiConfig {
    public String wifi_ssid;
    public String wifi_protocol;
    public String wifi_identity;
    public String wifi_password;
    public BigInteger wifi_cert_serialNumber;
    public String wifi_anonymous_identity;
    public String wifi_eap_inner_authentication;

    /**
     * Parameter order differs from field order: the certificate serial number comes last, after
     * the anonymous identity and the inner authentication, so positional callers must match this
     * order.
     */
    public WifiConfig(String wifi_ssid, String wifi_protocol, String wifi_identity, String wifi_password, String wifi_anonymous_identity, String wifi_eap_inner_authentication, BigInteger wifi_cert_serialNumber) {
        super();
        this.wifi_ssid = wifi_ssid;
        this.wifi_protocol = wifi_protocol;
        this.wifi_identity = wifi_identity;
        this.wifi_password = wifi_password;
        this.wifi_cert_serialNumber = wifi_cert_serialNumber;
        this.wifi_anonymous_identity = wifi_anonymous_identity;
        this.wifi_eap_inner_authentication = wifi_eap_inner_authentication;
    }
}
