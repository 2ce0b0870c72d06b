/*
 * Mutable holder for one VPN profile: server URL, certificate and key paths, certificate alias and
 * password, realm, primary and secondary credentials, and a default flag. Equality and hashing
 * cover every field except the certificate password, and TextUtils.equals counts two null strings
 * as equal. isSoftToken always returns false here. Changing any compared field changes the hash
 * code. A Profile already stored in a hash-based collection should therefore not be changed
 * through those setters.
 */
package net.jalnero.junos.pulse.android.vpn;

import android.text.TextUtils;

import java.util.Arrays;

public class Profile {

    /**
     *Server url
     */
    private String  url;
    /**
     * User certificate path
     */
    private String  certPath;
    /**
     * User private key path
     */
    private String  keyPath;
    /**
     * Certificate password
     */
    private String  certPassword;
    /**
     * User certificate alias
     */
    private String  certAlias;
    /**
     * Authentication realm
     */
    private String  realm;
    /**
     * Primary user name
     */
    private String  username;
    /**
     * Primary user password
     */
    private String  password;
    /**
     * Secondary user name
     */
    private String  username2;
    /**
     * Secondary user password
     */
    private String  password2;
    /**
     * Default Profile
     */
    private boolean isDefault;


    @Override
    public boolean equals(Object o) {
        // Returns false when o is null; subclasses never equal a Profile because
        // classes must match exactly.
        if (o != null && this.getClass() == o.getClass()) {
            Profile p = (Profile)o;
            // certPassword is left out of the comparison, so profiles differing only by it are
            // equal. hashCode uses the same fields as this comparison.
            return (TextUtils.equals(p.url,url) && TextUtils.equals(p.certPath,certPath)
                    && TextUtils.equals(p.keyPath,keyPath)
                    && TextUtils.equals(p.realm,realm)
             && TextUtils.equals(p.username, username)
             && TextUtils.equals(p.username2, username2)
             && TextUtils.equals(p.certAlias, certAlias)
             && TextUtils.equals(p.password, password)
             && TextUtils.equals(p.password2, password2)
             && p.isDefault == isDefault );
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The boolean is boxed into the array; each null field hashes as 0, so two profiles that
        // equals() matches with nulls in the same places get the same hash.
        return Arrays.hashCode(new Object[] {url, certPath, keyPath, realm, username,
                username2, certAlias, password, password2, isDefault});
    }

    public String getCertAlias() {
        return certAlias;
    }

    /**
     * Not part of equals or hashCode.
     */
    public String getCertPassword() {
        return certPassword;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public String getPassword() {
        return password;
    }

    public String getPassword2() {
        return password2;
    }

    public String getRealm() {
        return realm;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getUsername2() {
        return username2;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    /**
     * Changing only this field keeps equals and hashCode as they were.
     */
    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }
    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    /**
     * Like the other compared fields, changing this changes the hash code.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUsername2(String username2) {
        this.username2 = username2;
    }

    /**
     * Returns a constant false for every Profile.
     */
    public boolean isSoftToken() {
        return false;
    }
}
