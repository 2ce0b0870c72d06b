/*
 * Certificate delivery message: alias, CA PEM, certificate, format, version, serial, validity
 * bounds, password and login URL. Unless set, the alias is the wifi constant, the format is
 * "pkcs12" and both validity bounds are 0.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

import java.math.BigInteger;

public class CertificateResponseMsg extends Msg
{
    public static final String PULSE_CERTIFICATE = "PULSE_CERTIFICATE";

    public static final String PULSE_WIFI_CERTIFICATE = "PULSE_WIFI_CERTIFICATE";

    public String cert_alias = PULSE_WIFI_CERTIFICATE;

    public String ca_cert_pem;

    public String format = "pkcs12";

    public String id;

    public String certificate;

    public String version;

    public BigInteger serialNumber;

    public long validFrom;

    public long validTo;

    public String password;

    public String login_url;
}
