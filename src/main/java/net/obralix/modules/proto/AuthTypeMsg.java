/*
 * Request message carrying a URL and a realm for getAuthType.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class AuthTypeMsg extends Msg
{
    public String url;

    public String realm;
}
