/*
 * Maps each boolean resource name to the integer ID that code hands to Android lookups such as
 * Resources.getBoolean. The flag's actual true or false value lives in resource files, not in this
 * class, which holds only static final int fields and no methods.
 */
package net.obralix.obralix;

/** Flat index of all resources in the `bool` type. */
public final class R$bool {
    /**
     * The abc_ and mtrl_ entries share one ID sequence with the app's own flags, so every flag
     * here is looked up the same way whatever its prefix.
     */
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_allow_stacked_button_bar = 2131034113;
    public static final int abc_config_actionMenuItemAllCaps = 2131034114;
    public static final int allow_only_pulse_specific_logcat = 2131034115;
    public static final int append_token_for_custom_button_url = 2131034116;
    public static final int broadcast_status = 2131034117;
    public static final int check_install_vpnplugin = 2131034118;
    public static final int enable_access_sdp_gateways = 2131034119;
    public static final int eula_buttons_on_top = 2131034120;
    /**
     * The sequence skips 2131034121 before this entry, so IDs cannot be computed from a
     * neighbour's value.
     */
    public static final int lock_rotation = 2131034122;
    public static final int mtrl_btn_textappearance_all_caps = 2131034123;
    public static final int samsung_signed = 2131034124;
    public static final int showMDMProfile = 2131034125;
    public static final int showUIMode = 2131034126;
    public static final int show_alert_bar = 2131034127;
    public static final int show_enterprise = 2131034128;
    public static final int show_homescreen_title = 2131034129;
    public static final int show_url_button = 2131034130;
    public static final int show_vpn = 2131034131;
    public static final int start_foreground_for_vpn = 2131034132;
    public static final int uninstall = 2131034133;
    public static final int uninstall_warning = 2131034134;
    public static final int use_email = 2131034135;
    public static final int use_eula = 2131034136;
    public static final int use_inapp_updating = 2131034137;
    public static final int use_intranet = 2131034138;
    public static final int use_profiles = 2131034139;
    public static final int use_profiles_spinner = 2131034140;
    public static final int use_samsung_for_grace_period = 2131034141;
    public static final int use_server = 2131034142;
    public static final int use_signin = 2131034143;
    public static final int use_signout = 2131034144;
    /**
     * Being compile-time constants, these values are inlined into code that reads them, so code
     * that uses them must be recompiled whenever the resource table is regenerated.
     */
    public static final int use_status = 2131034145;
}
