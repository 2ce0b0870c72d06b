/*
 * Registration request carrying a single cookie string field.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

@SuppressWarnings({ "CanBeFinal", "unused" })
public class SessionTokenRegisterMsg extends Msg {

    public String dsidCookie;
}
