/*
 * Holds one certificate to provision: its Base64 body, alias, password and a type taken from the
 * bit flags below.
 */
package net.jalnero.junos.pulse.android.enterprise;

public class CertificateElement
{
    /**
     * The flags are distinct bits, but the provisioning manager compares type with == CA. A
     * combined value such as CA|VPN (3) is therefore installed as PKCS12.
     */
    public static final int CA = (1 << 0);
    public static final int VPN = (1 << 1);
    public static final int WIFI = (1 << 2);
    
    public String certificateBase64String = null;
    public String alias = null;
    public String password = null;
    public int type;
    
    /**
     * Leaves type at 0, which matches no flag, so such an element is installed as PKCS12.
     */
    public CertificateElement(String certificateBase64String, String alias, String password)
    {
        this.certificateBase64String = certificateBase64String;
        this.alias = alias;
        this.password = password;
    }
    
    public CertificateElement(String certificateBase64String, String alias, String password, int type)
    {
        this.certificateBase64String = certificateBase64String;
        this.alias = alias;
        this.password = password;
        this.type = type;
    }
}
