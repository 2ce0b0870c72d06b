/*
 * Registration response from the server: container and client types, a credentials object, the
 * server-assigned id, enterprise type, sender ID, key and API URL.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

/**
 * Registration request response
 */
@SuppressWarnings({ "CanBeFinal", "unused" })
public class RegisterRespMsg extends Msg {
    public enum EnterpriseType {afw, google}
    public enum ClientType {managed_client, managed_device}

    public ContainerType type;
    // Starts as an empty CredentialsInfo, so readers see a non-null object unless it is set to
    // null.
    public CredentialsInfo credentials = new CredentialsInfo();
    public String acc;
    public String id;  // Server assigned Id of the client
    public EnterpriseType afw_enterprise_type;
    public String google_sender_id; // Google sender ID
    public String key;
    public String api_url;

    public ClientType client_type;

}
