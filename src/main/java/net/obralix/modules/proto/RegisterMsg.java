/*
 * Registration request carrying a registration key, container type, device make, model, OS version
 * and user email.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

@SuppressWarnings({ "CanBeFinal", "unused" })
public class RegisterMsg extends Msg {

    public String reg_key;
    public ContainerType client_type;
    public String manufacturer;
    public String model;
    public String os_version;
    public String user_email;
}
