package net.obralix.modules.proto;

/**
 * Per-user settings; the Boolean fields may be null where no default is set.
 */
@SuppressWarnings({ "unused", "CanBeFinal" })
public class PolicySettings extends com.dorbeno.api.Msg {

    public String support_email;
    public String support_phone;
    public String user_name;

    // Boxed Boolean with a false default; it can still be null if set to null.
    public Boolean location_enabled = false;

    /**
     * Enable background location collection
     */
    public boolean background_location_enabled = false;

    /**
     * Full device wipe allowed.
     */
    public Boolean full_device_wipe_allowed = false;

    /**
     * Full device wiped
     */
    public Boolean wiped;

    // Null unless the server supplies it.
    public String server_name;

    /**
     * Google account
     */
    public String google_account;
    /**
     * Work profile forced locked
     */
    public Boolean locked;
}
