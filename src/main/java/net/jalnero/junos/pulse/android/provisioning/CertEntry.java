/*
 * Plain holder for one certificate to provision: its Base64 data, its alias, an optional PKCS12
 * password and a type code.
 */
package net.jalnero.junos.pulse.android.provisioning;

public class CertEntry {
    
    public int type;            // 1 = root certificate, otherwise PKCS12
    
    public String certData = null;
    
    public String alias = null;
    
    public String password = null;
    
    public CertEntry(String certData, String alias, String password, int type) {
        this.certData = certData;
        this.alias = alias;
        this.password = password;
        this.type = type;
    }
    
    /**
     * Leaves type at its default of 0.
     */
    public CertEntry(String certData, String alias, String password) {
        this.certData = certData;
        this.alias = alias;
        this.password = password;
    }
}
