/*
 * Policy delivered to the device: version, app rules, properties, settings, three certificate
 * messages, app visibility setup and refresh time. Lists and nested objects start non-null, while
 * the certificates and refresh_time start null.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;

public class PolicyMsg extends Msg
{
    public String policy_version;

    public List<AppRule> app_rules = new ArrayList<AppRule>();

    public PolicyProperties properties = new PolicyProperties();

    public PolicySettings settings = new PolicySettings();

    public CertificateResponseMsg wifi_cert_msg;

    public CertificateResponseMsg vpn_cert_msg;

    public CertificateResponseMsg active_sync_cert_msg;

    public AppVisibilityConfigurationEntity app_vis_configuration = new AppVisibilityConfigurationEntity();

    public Date refresh_time;

    public PolicyMsg()
    {
    }

    /**
     * JsonIgnore keeps getHash from being serialised as a hash property. It returns the raw 16 MD5
     * bytes of toString's text decoded as a String, or null if MD5 is unavailable.
     */
    @JsonIgnore
    public String getHash()
    {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            d.update(toString().getBytes());
            return new String(d.digest());
        } catch (NoSuchAlgorithmException e) {}
        return null;
    }

}
