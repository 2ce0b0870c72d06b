/*
 * Holds the fixed strings used for analytics: screen titles, two event parameter keys, and names
 * grouped by prefix into categories, actions and labels. AnalyticsManager.sendEvent reads
 * param_action and param_label as Bundle keys; the other values are plain text whose role rests on
 * their names.
 */
package net.obralix.analytics;

/**
 * Only static String constants; being compile-time constants, their values are copied into the
 * classes that use them, so those must be rebuilt after a value changes.
 */
public class AnalyticConstants {

    /**
     * "Settings" here is the same string as analytics_label_setting and
     * analytics_VPN_label_settings, so the logged value alone cannot tell them apart.
     */
    static public final String screen_Home="Home";
    static public final String screen_Connections="Connections";
    static public final String screen_Settings="Settings";
    static public final String screen_Support="Support";
    static public final String screen_workspace_Apps = "Workspace Apps";
    static public final String screen_Manage_Softtoken = "Manage Soft Tokens";

    /**
     * Used as keys next to Firebase's own category and value keys; changing either renames that
     * parameter in every event sent afterwards.
     */
    static public final String param_action = "action";
    static public final String param_label = "label";

    static public final String analytics_label_setting = "Settings";
    /**
     * Begins with a space so it can follow a number directly, e.g. "30" + analytics_label_seconds
     * gives "30 Seconds".
     */
    static public final String analytics_label_seconds = " Seconds";
    static public final String analytics_alwaysOn_connections = "AlwaysOn VPN Connection";
    static public final String analytics_action_deviceVPN = "Device VPN";
    static public final String analytics_action_ondemandvpn = "VPN On Demand";
    static public final String analytics_action_perappvpn = "Per App VPN";
    static public final String analytics_action_alwaysOnVPN = "AlwaysOn VPN";
    /**
     * Same value as analytics_VPN_label_email.
     */
    static public final String analytics_action_email = "Email";
    static public final String analytics_action_knox = "Knox";
    static public final String analytics_action_clientCertificate = "Client Certificate";
    static public final String analytics_action_dpcCommand = "DPC Command";
    static public final String analytics_action_aidl = "AIDL";
    static public final String analytics_label_enable = "Enabled";
    static public final String analytics_action_on = "On";
    static public final String analytics_action_off = "Off";
    static public final String analytics_action_google = "Google";
    static public final String analytics_action_intranet = "Intranet";
    static public final String analytics_action_sendlog = "Send Logs";
    static public final String analytics_action_wificonfiguration = "Wifi Configuration";
    static public final String analytics_workspace_label_wipe = "Wipe";
    static public final String analytics_workspace_label_checkin = "Check In";
    static public final String analytics_workspace_label_lock = "Lock";
    static public final String analytics_workspace_label_gcm = "Gcm";
    static public final String analytics_workspace_label_device_wipe = "Device Wipe";


    static public final String analytics_cat_enterprise_onboarding = "Enterprise Onboard";
    /**
     * Same "Configure VPN" string as analytics_cat_vpn_configure below, so events using either
     * share one category value.
     */
    static public final String analytics_cat_configurevpn = "Configure VPN";
    static public final String analytics_cat_FIPS = "FIPS";
    static public final String analytics_cat_vpn="VPN";
    static public final String analytics_cat_vpn_connnection="VPN Connection";
    static public final String analytics_cat_pcs="PCS";
    static public final String analytics_cat_pcs_authmode="PCS Auth Mode";
    static public final String analytics_cat_pws_authmode="PWS Auth Mode";
    static public final String analytics_cat_pws="PWS";
    static public final String analytics_cat_vpn_pcs_timeout="PCS Session Timeout";
    static public final String analytics_label_uploadtoserver="Upload To PWS Server";
    static public final String analytics_cat_vpn_configure="Configure VPN";
    static public final String analytics_cat_vpnroute="VPN Route Type";
    static public final String analytics_cat_emaildiscovery="Email Discovery Enabled";
    static public final String analytics_cat_afwConfiguration="AFW Configuration";

    /**
     * Action names for the session timeout and sign-in methods.
     */
    static public final String analytics_action_timeout="Session Timeout";
    static public final String analytics_action_SAML = "SAML";
    static public final String analytics_action_PIN = "Pin";

    static public final String anlytics_cat_accounts="Accounts";

    static public final String analytics_cat_bookmarks ="Bookmarks";

    static public final String analytics_VPN_label_email ="Email";
    static public final String analytics_VPN_label_feature ="Feature";
    static public final String analytics_VPN_label_settings ="Settings";

    /**
     * Names in the analytics_VPN_action_ group; each is a short plain string, "3rd Party" and
     * "ManagedClient" included as written.
     */
    static public final String analytics_VPN_action_addVPN3rdParty ="3rd Party";
    static public final String analytics_VPN_action_addVPNAFW ="AFW";
    static public final String analytics_VPN_action_addVPNManagedClient ="ManagedClient";
    static public final String analytics_VPN_action_addVPNManual ="Manual";
    static public final String analytics_VPN_action_addBrowser ="Browser";
    static public final String analytics_VPN_action_statusscreen ="Status Screen";
    static public final String analytics_VPN_action_session ="Session";
    static public final String analytics_VPN_action_softtoken ="Softtoken";
    static public final String analytics_VPN_action_twofactor ="Two Factor";
    static public final String analytics_VPN_action_password ="Password";
    static public final String analytics_VPN_action_certificate ="Certificate";

}
