/*
 * Holds integer constants that code passes to Android resource lookups to fetch array resources by
 * name. Each value is a resource ID fixed at build time, and the class keeps no state and has no
 * methods.
 */
package net.obralix.obralix;

/** Flat index of all resources in the `array` type. */
public final class R$array {
    public static final int appvpn_action_entries = 2130903040;
    public static final int appvpn_action_values = 2130903041;
    /**
     * Values jump from 2130903041 to 2130903045 here, so callers must refer to entries by field
     * name and never assume consecutive numbers.
     */
    public static final int log_level_names = 2130903045;
    public static final int ui_mode_names = 2130903046;
    public static final int vpn_action_entries = 2130903047;
    public static final int vpn_action_values = 2130903048;
    public static final int vpn_auth_type_entries = 2130903049;
    public static final int vpn_auth_type_values = 2130903050;
    public static final int vpn_disconnect_reasons = 2130903051;
    public static final int vpn_profile_allowed_package_md5 = 2130903052;
    public static final int vpn_profile_allowed_packages = 2130903053;
    public static final int vpn_route_type_entries = 2130903054;
    public static final int vpn_route_type_values = 2130903055;
    public static final int vpn_trigger_names = 2130903056;
    public static final int vpn_trigger_values = 2130903057;
}
