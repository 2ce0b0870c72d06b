/*
 * Reply carrying an authentication method and a URL; the no-argument constructor leaves both null.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class AuthTypeRespMsg extends Msg
{
    public AuthTypeRespMsg() {
    }

    public AuthTypeRespMsg(AuthMethod authType, String url) {
        this.auth_type = authType;
        this.url = url;
    }

    public AuthMethod auth_type;

    public String url;
    
}
