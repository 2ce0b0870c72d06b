/*
 * Registration request carrying a URL and a SAML response.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

@SuppressWarnings({ "CanBeFinal", "unused" })
public class SamlRegisterMsg extends Msg {

    public String url;
    public String saml_response;
}
