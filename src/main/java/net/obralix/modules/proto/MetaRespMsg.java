/*
 * Reply message holding only the server's API URL.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class MetaRespMsg extends Msg
{
    // API URL.
    public String api_url;
}
