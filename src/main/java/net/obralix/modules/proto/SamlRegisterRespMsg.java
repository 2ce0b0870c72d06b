/*
 * Response to SAML registration, carrying only a bearer token.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

@SuppressWarnings({ "CanBeFinal", "unused" })
public class SamlRegisterRespMsg extends Msg {

    public String bearer_token;
}
