package net.jalnero.junos.pulse.android.credentials;

import net.jalnero.junos.pulse.android.provisioning.CertEntry;

/**
 * One credential of an onboarding profile: the user's sign-in values and, by alias, the client
 * certificate and CA certificate it uses (for Wi-Fi EAP, the entries themselves are attached).
 */
public class Credential {
    /**
     * Plain fields with no checks; any of them may be null when read.
     */
    public String name;
    public String userName;
    public String realm;
    public String role;
    public String password;
    public String certAlias;
    public String caAlias;
    public CertEntry certEntry;
    public CertEntry caCertEntry;
}
