package net.obralix.modules.proto;

import com.fasterxml.jackson.annotation.JsonProperty;

import net.obralix.modules.system.IAndroidWrapper;

/**
 * Represents properties of client/server policy.
 */
@SuppressWarnings({ "unused", "CanBeFinal" })
public class PolicyProperties extends com.dorbeno.api.Msg {

    // The annotation ties this field to the given key name instead of the field name, so renaming
    // the field does not change how it is read.
    @JsonProperty("android_pulse_client_denied_location_service")
    public ComplianceAction compliance_location_service;
    // Left null when the policy does not set it; callers must handle a missing action.
    public ComplianceAction compliance_usb_debugging;
    public ComplianceAction compliance_rooted_detection;
    // This and usb_debugging hold the same choice as the compliance_* fields, in the other enum;
    // toComplianceAction and toActionType convert between them.
    public ComplianceActionType rooted_detection;
    public ComplianceActionType usb_debugging;
    // The afw_ and disallow/disable flags default to true, so a policy that omits them gets the
    // restrictive setting.
    public boolean afw_block_unknown_sources = true;
    public boolean allow_process_debugging = true;
    // Defaults to prompt when the policy does not name a runtime permission choice.
    public IAndroidWrapper.PermissionChoice advanced_afw_runtime_permission_policy = IAndroidWrapper.PermissionChoice.prompt;
    public boolean disallow_cross_profile_copy_paste = true;
    public boolean disable_mount_physical_media = true;
    public boolean disable_nfc_beaming = true;
    /**
     * Timeout, in minutes, before locking it (requiring passcode after sleeps)
     */
    public int lock_timeout = 240;
    /**
     * Timeout, in minutes for work profile, before locking it (requiring passcode after sleeps)
     */
    public int afw_work_profile_lock_timeout = 240;

    /**
     * Interval, in days, before expiring the policy
     */
    public double policy_expiration_days = 60;
    /**
     * Interval, in days for work profile, before expiring it
     */
    public int afw_work_profile_expiration_days = 60;

    // Defaults to 2 when the policy omits it.
    public int error_reporting_level = 2;
    /**  true:  wifi-auto allows VPN on-demand feature to turn on WIFI if it is off
     *   false: stricter mode user has to turn WIFI on
     *   */
    public boolean vpn_on_demand_wifi_auto_config = false;
    // VPN and full device passcode stay off unless the policy turns them on.
    public boolean vpn_enabled = false;
    public boolean full_device_passcode = false;
    /**
     * Max log file size before rolling over, in KB
     */
    public int log_max_file_size_kb = 1000;
    /**
     * Max log file age, in seconds
     */
    public int log_max_file_age_sec = 3600;
    /**
     * Max log folder size, in KB
     */
    public int log_max_folder_size_kb = 50000;

    /**
     * Auto upload log files after crash
     */
    public boolean log_crash_auto_upload = true;

    /**
     * Compress log files when rolling over
     */
    public boolean log_compress = false;

    /**
     * Set log level
     */
    public int log_level = -1;

    /**
     * Need to force to numeric (dialpad) page for global passcode
     */
    public boolean numeric_only = false;

    /**
     * Global passcode auto enter
     */
    public boolean passcode_auto_enter = false;

    /**
     * Need to force to numeric (dialpad) page for work profile passcode
     */
    public boolean afw_work_profile_numeric_only = false;

    /**
     * work profile passcode auto enter
     */
    public boolean afw_work_profile_auto_enter = false;

    /**
     * Number of times user is allowed to enter passcode.
     */
    public int max_tries;
    /**
     * Action to be performed when user exhausts the passcode attempts.
     */
    public String passcode_max_tries_action;
    /**
     * The allowed length of the passcode.
     */
    public int passcode_length;
    /**
     * Minimum number of non-letter characters the user must enter in passcode.
     */
    public int require_non_letter;
    /**
     * The number of times passcode has to be changed before it can be changed back to old password.
     */
    public int passcode_history;
    /**
     * Passcode quality
     */
    public IAndroidWrapper.PasswordQuality password_quality;
    /**
     * Number of days to wait before passcode is to be changed.
     */
    public int expiration_days;
    /**
     * Minimum number of lower case characters passcode must contain.
     */
    public int require_lowercase;
    /**
     * Minimum number of letters passcode must contain.
     */
    public int require_letters;
    /**
     * Minimum number of upper case characters passcode must contain.
     */
    public int require_uppercase;
    /**
     * Minimum number of numeric characters passcode must contain.
     */
    public int require_number;
    /**
     * Minimum number of special characters passcode must contain.
     */
    public int require_special;
    /**
     * Type of action to be performed after reaching max number of tries for work profile passcode.
     */
    public String afw_work_profile_max_tries_action;
    /**
     * Maximum number of failed tries allowed for work profile passcode attempts.
     */
    public int afw_work_profile_max_tries;
    /**
     * The allowed length of the passcode for work profile
     */
    public int afw_work_profile_passcode_length;
    /**
     * Minimum number of non-letter characters the user must enter in work profile passcode
     */
    public int afw_work_profile_require_non_letter;
    /**
     * The number of times work profile passcode has to be changed before it can be changed back to old password
     */
    public int afw_work_profile_passcode_history;
    /**
     * Minimum number of lower case characters work profile passcode must contain.
     */
    public int afw_work_profile_require_lowercase;
    /**
     * Minimum number of letters work profile passcode must contain
     */
    public int afw_work_profile_require_letters;
    /**
     * Minimum number of upper case characters work profile passcode must contain
     */
    public int afw_work_profile_require_uppercase;
    /**
     * Minimum number of numeric characters work profile passcode must contain.
     */
    public int afw_work_profile_require_number;
    /**
     * Minimum number of special characters work profile passcode must contain.
     */
    public int afw_work_profile_require_special;
    /**
     * Minimum passcode quality for work profile
     */
    public IAndroidWrapper.PasswordQuality afw_work_profile_password_quality;

    /**
     * Number of failed logins before a delay is imposed, see passerr_delay_sec.
     */
    public int passerr_delay_after = 3;
    /**
     * Number of seconds the delay has to be in effect after failed login (if {@link #passerr_delay_after} reached).
     */
    public int passerr_delay_sec = 30;
    /**
     * Number of failed logins before a long delay is imposed (see {@link #passerr_longdelay_sec}).
     */
    public int passerr_longdelay_after = 9;
    /**
     * Number of seconds the long delay has to be in effect (if {@link #passerr_longdelay_after} reached).
     */
    public int passerr_longdelay_sec = 180;

    /**
     * Number of failed logins before a client is locked.
     */
    public int passerr_lock = 12;

    /**
     * Number of failed logins before a client is wiped.
     */
    public int passerr_wipe = 13;

    /**
     * Regex of log files that should be uploaded over GSM.
     */
    public String upload_gsm_regex = "high|crash";

    /**
     * Whether it is ok to upload logs over GSM
     */
    public boolean upload_allow_while_gsm = true;

    /**
     *  Whether it is ok to upload logs while roaming
     */
    public boolean upload_allow_while_roaming;

    // Wifi setup stays off unless the policy turns it on.
    public boolean wifi_enabled = false;

    /**
     * Server address
     */
    public String vpn_host;
    // Null unless the policy supplies it.
    public String vpn_group;

    /**
     * Display connection name
     */
    public String vpn_connection_name;

    /**
     * Userid used for authentication, if applicable
     */
    public String vpn_userid;

    /**
     * user id field name, if applicable
     */
    public String vpn_userid_field;

    /**
     * SCEP certificate should be uploaded if the version number changes
     */
    public String vpn_cert_version;

    /**
     * SCEP wifi certificate should be uploaded if version changes
     */
    public String wifi_cert_version;

    // Defaults to false, as a plain boolean field.
    public boolean vpn_numeric_password;

    // Null unless the policy supplies it.
    public String vpn_conn_type;

    /**
     * Whether to display VPN connection setup UI
     */
    public boolean vpn_ui_less = false;

    /**
     * Whether SCEP cert should be used for wifi
     */
    public boolean wifi_use_scep_certificate = false;

    /**
     * Whether SCEP cert should be used for vpn
     */
    public boolean vpn_use_scep_certificate;

    /**
     * Whether SCEP cert auth should be used for vpn
     */
    public boolean vpn_certificate_auth = false;
    /**
     * Whether SCEP cert should be used for ActiveSync
     */
    public boolean activesync_use_scep_certificate = false;

    // Defaults to false unless the policy sets it.
    public boolean vpn_verify_certificate = false;

    /**
     * Whether to store password?
     */
    public boolean vpn_juniper_save_password = false;

    /**
     * Role Name
     */
    public String vpn_juniper_role;
    /**
     * Defines the VPN Realm used when login to a secure Gateway
     */
    public String vpn_juniper_realm;

    // Null unless the policy supplies it.
    public String plugin_samsungmdm;

    // The wifi_* strings stay null unless the policy supplies them.
    public String wifi_protocol;
    /**
     * Wifi user id
     */
    public String wifi_eap_identity;
    // Null unless the policy supplies it.
    public String wifi_eap_inner_authentication;

    /**
     * Wifi SSID
     */
    public String wifi_ssid;

    /**
     * Wifi user name
     */
    public String wifi_username;

    /**
     * Wifi password
     */
    public String wifi_password;

    /**
     * Whether SCEP cert should be force updated
     */
    public boolean vpn_force_update_scep_certificate = false;

    /**
     * Whether SCEP cert for wifi should be force updated
     */
    public boolean wifi_force_update_scep_certificate = false;

    /**
     * Whether SCEP cert for activesync should be force updated
     */
    public boolean activesync_force_update_scep_certificate = false;

    /**
     * Whether SCEP cert auth should be used for ActiveSync
     */
    public boolean activesync_allow_authentication_via_certificate = false;

    // Compared against DEVICE_OWNERSHIP_BYOD or DEVICE_OWNERSHIP_CORPOWNED below, so the exact
    // text matters.
    public String device_ownership;

    // Null unless the policy supplies it.
    public String debug;

    // Given in seconds; defaults to 60.
    public int crash_grace_time_sec = 60;
    /**
     *
     * The period, in seconds, for checking client crashes
     */
    public int crash_period_sec = 20;

    // Defaults to true, so bug reports stay on unless the policy turns them off.
    public boolean enable_bug_report = true;

    /**
     * How many crashes within period are counted
     */
    public int crash_count = 3;

    // Default location, used only until a policy gives another.
    public String global_props_url = "https://s3.amazonaws.com/assets-example/props/global.props";

    // Defaults to 0 when the policy omits it; no unit is stated here.
    public int on_demand_vpn_timeout;

    // Defaults to false unless the policy sets it.
    public boolean enable_workspace_location = false;

    // Screenshots and camera default to allowed in the work profile.
    public boolean afw_allow_screenshot = true;
    public boolean afw_allow_use_camera = true;
    // Defaults to false, leaving caller ID across profiles on.
    public boolean disable_cross_profile_caller_id = false;

    /**
     * Interval, in hours, to request refresh it
     */
    public double policy_refresh_time_hours = 24;

    // Setter named for the auto_enter key; it writes only the global passcode flag, not
    // afw_work_profile_auto_enter.
    public void setAuto_enter(boolean autoEnter) {
        passcode_auto_enter = autoEnter;
    }

    // Levels rise with severity, from 0 (allow) to 4 (wipe); each constant overrides
    // toComplianceAction to map to the same-level ComplianceAction.
    public enum ComplianceActionType {
        allow(0) {
            @Override
            public ComplianceAction toComplianceAction() {
                return ComplianceAction.Allow;
            }
        },
        /**
         * notify maps to Restrict_VPN, not to a constant of the same name.
         */
        notify(1) {
            @Override
            public ComplianceAction toComplianceAction() {
                return ComplianceAction.Restrict_VPN;
            }
        },
        block(2) {
            @Override
            public ComplianceAction toComplianceAction() {
                return ComplianceAction.Block;
            }
        },
        lock(3) {
            @Override
            public ComplianceAction toComplianceAction() {
                return ComplianceAction.Lock;
            }
        },
        wipe(4) {
            @Override
            public ComplianceAction toComplianceAction() {
                return ComplianceAction.Wipe;
            }
        };

        /**
         * Set only by the constructor; the same number as the matching ComplianceAction.
         */
        private int level;

        ComplianceActionType(int l) {
            level = l;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Fallback only; every constant overrides it.
         */
        public ComplianceAction toComplianceAction() {
            return ComplianceAction.Restrict_VPN;
        }
    }

    /**
     *    allow (0),
     *    notify(Restrict VPN) (1),
     *    block(Block access)(2),
     *   lock(3),
     *   wipe(4)
     */
    public enum ComplianceAction {
        /**
         * Names differ from ComplianceActionType; Restrict_VPN pairs with notify.
         */
        Allow(0) {
            @Override
            public ComplianceActionType toActionType() {
                return ComplianceActionType.allow;
            }
        },
        Restrict_VPN(1) {
            @Override
            public ComplianceActionType toActionType() {
                return ComplianceActionType.notify;
            }
        },
        Block(2) {
            @Override
            public ComplianceActionType toActionType() {
                return ComplianceActionType.block;
            }
        }, Lock(3) {
            @Override
            public ComplianceActionType toActionType() {
                return ComplianceActionType.lock;
            }
        }, Wipe(4) {
            @Override
            public ComplianceActionType toActionType() {
                return ComplianceActionType.wipe;
            }
        };

        /**
         * The level argument is not stored, so this enum has no getLevel; read it through
         * toActionType().getLevel().
         */
        ComplianceAction(int level) {

        }

        /**
         * Fallback only; every constant overrides it.
         */
        public ComplianceActionType toActionType() {
            return ComplianceActionType.notify;
        }
    }


    // Constants

    public static final String CLIENT_ALLOW = "allow";
    // The client and server use different words for the same allow choice.
    public static final String SERVER_ALLOW = "ignore";

    // Exact text expected in device_ownership.
    public static final String DEVICE_OWNERSHIP_BYOD = "BYO";
    public static final String DEVICE_OWNERSHIP_CORPOWNED = "Corporate Owned";

}
