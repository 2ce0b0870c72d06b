/*
 * Credential record: id, secret, renewal and expiry times; type defaults to "hawk" and algorithm
 * to "HS256".
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class CredentialsInfo extends Msg
{
    public String id;

    public String type = "hawk";

    public String algorithm = "HS256";

    public String secret;

    public long renew;

    public long expires;
}
