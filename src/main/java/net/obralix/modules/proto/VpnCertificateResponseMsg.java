/*
 * Message that carries a certificate with its password and version, and a format that defaults to
 * pkcs12.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class VpnCertificateResponseMsg extends Msg{
	
	public static final String PULSE_CERTIFICATE="PULSE_CERTIFICATE";
	
	public String password;
    public String format="pkcs12";
    public String version;
    public String certificate;
}
