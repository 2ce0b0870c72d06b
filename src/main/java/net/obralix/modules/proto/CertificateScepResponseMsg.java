/*
 * SCEP enrolment parameters: server URL, key size, key type (default "RSA") and usage, challenge,
 * subject fields, CA name and UPN.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class CertificateScepResponseMsg extends Msg
{
    public String scep_url;

    public int key_size;

    public String key_type = "RSA";

    public int key_usage;

    public String challenge;

    public String subject_cn;

    public String subject_email;

    public String subject_o;

    public String ca_name;

    public String windows_upn;

}
