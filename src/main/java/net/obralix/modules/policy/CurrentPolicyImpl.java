/*
 * Holds the current workspace policy and answers queries about it: properties, settings, app
 * rules, expiration and staleness, and password requirements for the device and the work profile.
 * The policy lives in a Policy wrapper that indexes the PolicyMsg's app rules by package name.
 * setPolicy replaces it and writes the message string to preferences under WORKSPACE_POLICY;
 * reloadPolicy reads that string back whenever the in-memory policy has no app rules. Several
 * getters call reloadPolicy first, so a stored policy is picked up without an explicit load.
 * Pending apps come from a separately supplied array of calculated install states.
 */
package net.obralix.modules.policy;

import androidx.annotation.NonNull;

import com.dorbeno.api.JsonWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;
import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.AppRule;
import net.obralix.modules.proto.InstallState;
import net.obralix.modules.proto.AppStateItem;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.PolicySettings;
import net.obralix.modules.system.IAndroidWrapper;

import org.slf4j.Logger;

public class CurrentPolicyImpl extends BaseModuleImpl<ICurrentPolicy.Client>
    implements
    ICurrentPolicy {

    /**
     * Upper bound on passcode length when the quality is pattern; larger policy values are clamped
     * to 9.
     */
    private static final int MAX_PATTERN_PASSWORD_LENGTH = 9;

    private static Logger logger = PSUtils.getClassLogger();
    private final IAndroidWrapper mAndroidWrapper;

    /**
     * Starts as an empty PolicyMsg with no app rules, which makes the first reloadPolicy read from
     * preferences.
     */
    @NonNull
    private Policy policy = new Policy(new PolicyMsg());
    /**
     * Null until setCalculatedAppState runs; getPendingAppsRules returns an empty list in that
     * case.
     */
    private AppStateItem[] mCalculatedAppsState = null;

    /**
     * 86,400,000 ms; it is computed in int, which holds it since it is below Integer.MAX_VALUE.
     */
    static final long MSEC_IN_DAY = 24 * 60 * 60 * 1000;
    public static final String WORKSPACE_POLICY = "workspacePolicy";

    public CurrentPolicyImpl() {
        super();
        mAndroidWrapper = getProxy(IAndroidWrapper.class, null);
    }

    @Override
    public PolicyProperties getProperties() {
        // Reloads from preferences first if no app rules are loaded, then reads the properties.
        reloadPolicy();
        return policy.getProperties();
    }

    @Override
    public PolicySettings getSettings() {
        reloadPolicy();
        return policy.getSettings();
    }

    @Override
    public AppVisibilityConfigurationEntity getAppVisibilityConfigurationEntity() {
        reloadPolicy();
        return policy.getAppVisibilityConfigurationEntity();
    }

    @Override
    public Set<String> getApps() {
        return policy.apps.keySet();
    }

    @Override
    public boolean isInPolicy(String packagename) {
        reloadPolicy();
        return policy.apps.containsKey(packagename);
    }

    @Override
    public long getMillisToPolicyExpiration() {
        // Last refresh plus the expiration window, minus now. For example, 7 days adds 604,800,000
        // ms; a refresh exactly 8 days ago then gives -86,400,000, and isPolicyExpired returns
        // true. With no refresh time the base is -1.
        return getLastRefreshTime() + (long) (policy.getProperties().policy_expiration_days * MSEC_IN_DAY) - System.currentTimeMillis();
    }

    @Override
    public boolean isPolicyExpired() {
        return getMillisToPolicyExpiration() < 0;
    }

    public long getMillisToPolicyStale() {
        // the policy is stale after 2 x policy_refresh_time_hours
        double mTime = 2 * policy.getProperties().policy_refresh_time_hours * 60.0 * 60.0 * 1000.0;
        return (long) (policy.msg.refresh_time.getTime() + mTime - System.currentTimeMillis());
    }

    public boolean isPolicyStale() {
        return getMillisToPolicyStale() < 0;
    }

    @Override
    public AppRule getAppRule(String mPackageName) {
        return policy.get(mPackageName);
    }

    @Override
    public long getLastRefreshTime() {
        Date refresh_time = policy.msg.refresh_time;
        if (refresh_time == null) {
            // -1 marks a policy message with no refresh time.
            return -1;
        } else {
            return refresh_time.getTime();
        }
    }

    void setPolicy(@NonNull Policy policy) {
        this.policy = policy;
        // Persists the message's string form so reloadPolicy can rebuild the policy from it with
        // JsonWrapper.fromJson.
        mAndroidWrapper.getPrefs().putString(WORKSPACE_POLICY, policy.msg.toString());
    }

    void reloadPolicy() {
        // Runs only while the in-memory policy has no app rules, so a policy with rules is never
        // replaced from preferences here. A stored policy whose message has no app rules is parsed
        // again on each call.
        if (policy == null || policy.apps == null || policy.apps.isEmpty()) {
            String policyString = mAndroidWrapper.getPrefs().getString(WORKSPACE_POLICY, null);
            PolicyMsg newPolicy = JsonWrapper.fromJson(policyString, PolicyMsg.class);
            // When fromJson returns null, the current policy is left as it is.
            if (newPolicy == null) {
                logger.debug("reloadPolicy: no policy yet.");
                return;
            }
            logger.debug("reloadPolicy: {}", newPolicy);
            Policy policy = new Policy(newPolicy);
            // setPolicy also writes the same message back to preferences.
            setPolicy(policy);
        }
    }

    @NonNull
    PolicyMsg getPolicyMsg() {
        return this.policy.msg;
    }

    @Override public Iterable<AppRule> getAllRules() {
        return policy.getAll();
    }

    @Override
    public String getPolicyVersion() {
        return policy.msg.policy_version;
    }

    public void setCalculatedAppState(AppStateItem[] calculated) {
        mCalculatedAppsState = calculated;
    }

    @Override
    public ArrayList<AppRule> getPendingAppsRules() {
        ArrayList<AppRule> list = new ArrayList<>();
        if (mCalculatedAppsState == null) {
            logger.error("getPendingAppsRules::mCalculatedAppsState is null");
            return list;
        }
        for (AppStateItem appState : mCalculatedAppsState) {
            // Only apps whose calculated state is missing and that have a rule in the current
            // policy are returned; other states and unknown packages are skipped.
            if (appState.state == InstallState.missing) {
                if (policy.get(appState.package_name) != null) {
                    list.add(policy.get(appState.package_name));
                }
            }
        }
        return list;
    }

    @Override
    public IAndroidWrapper.PasswordComplexityMsg getPasswordProps() {
        IAndroidWrapper.PasswordComplexityMsg ans = new IAndroidWrapper.PasswordComplexityMsg();
        PolicyProperties p = getProperties();
        logger.debug("quality={} auto={}", p.password_quality, p.passcode_auto_enter);
        ans.quality = p.password_quality;
        // With no explicit quality and auto-enter off, quality defaults to pin for numeric-only
        // policies and alpha otherwise.
        if (ans.quality == null && !p.passcode_auto_enter) {
            ans.quality = IAndroidWrapper.PasswordQuality.pin;
            if (!p.numeric_only) {
                ans.quality = IAndroidWrapper.PasswordQuality.alpha;
            }
        }
        // Still null here means auto-enter was on with no explicit quality, which maps to none.
        if (ans.quality == null) {
            ans.quality = IAndroidWrapper.PasswordQuality.none;
        }
        // Example: pattern quality with passcode_length 12 yields 9; any other quality keeps 12.
        if (ans.quality == IAndroidWrapper.PasswordQuality.pattern && p.passcode_length > MAX_PATTERN_PASSWORD_LENGTH) {
            ans.passcode_length = MAX_PATTERN_PASSWORD_LENGTH;
        } else {
            ans.passcode_length = p.passcode_length;
        }
        ans.require_special = p.require_special;
        ans.require_number = p.require_number;
        ans.require_letters = p.require_letters;
        ans.require_non_letter = p.require_non_letter;
        ans.require_upper = p.require_uppercase;
        ans.require_lower = p.require_lowercase;
        ans.passcode_history = p.passcode_history;
        ans.password_expiration_days = p.expiration_days;
        ans.lock_timeout = p.lock_timeout;
        ans.password_max_tries = p.max_tries;
        return ans;
    }

    /**
     * Same derivation as getPasswordProps, but from the afw_work_profile_ properties.
     */
    @Override public IAndroidWrapper.PasswordComplexityMsg getWorkProfilePasswordProps() {
        IAndroidWrapper.PasswordComplexityMsg ans = new IAndroidWrapper.PasswordComplexityMsg();
        PolicyProperties p = getProperties();
        logger.debug("quality={} auto={}", p.afw_work_profile_password_quality, p.afw_work_profile_auto_enter);
        ans.quality = p.afw_work_profile_password_quality;
        if (ans.quality == null && !p.afw_work_profile_auto_enter) {
            ans.quality = IAndroidWrapper.PasswordQuality.pin;
            if (!p.afw_work_profile_numeric_only) {
                ans.quality = IAndroidWrapper.PasswordQuality.alpha;
            }
        }
        if (ans.quality == null) {
            ans.quality = IAndroidWrapper.PasswordQuality.none;
        }
        if (ans.quality == IAndroidWrapper.PasswordQuality.pattern && p.afw_work_profile_passcode_length > MAX_PATTERN_PASSWORD_LENGTH) {
            ans.passcode_length = MAX_PATTERN_PASSWORD_LENGTH;
        } else {
            ans.passcode_length = p.afw_work_profile_passcode_length;
        }
        ans.require_special = p.afw_work_profile_require_special;
        ans.require_number = p.afw_work_profile_require_number;
        ans.require_letters = p.afw_work_profile_require_letters;
        ans.require_non_letter = p.afw_work_profile_require_non_letter;
        ans.require_upper = p.afw_work_profile_require_uppercase;
        ans.require_lower = p.afw_work_profile_require_lowercase;
        ans.passcode_history = p.afw_work_profile_passcode_history;
        ans.password_expiration_days = p.afw_work_profile_expiration_days;
        ans.lock_timeout = p.afw_work_profile_lock_timeout;
        ans.password_max_tries = p.afw_work_profile_max_tries;
        return ans;
    }

    @Override
    public boolean isFullDeviceWipeFeatureEnabledInPolicy() {
        // Reads the message directly, without calling reloadPolicy.
        return getPolicyMsg().settings.full_device_wipe_allowed;
    }

    public static class Policy {

        /**
         * A LinkedHashMap keeps app_rules order; a repeated package_name keeps its first position,
         * but the later rule replaces the value.
         */
        final HashMap<String, AppRule> apps = new LinkedHashMap<>();
        final PolicyMsg msg;

        public Policy(PolicyMsg msg) {
            this.msg = msg;
            // A null message or null app_rules leaves apps empty, which is what makes reloadPolicy
            // try preferences.
            List<AppRule> app_rules = msg != null ? msg.app_rules : null;
            if (app_rules != null) {
                for (AppRule rule : app_rules) {
                    apps.put(rule.package_name, rule);
                }
            }
        }

        public PolicySettings getSettings() {
            return msg.settings;
        }

        public PolicyProperties getProperties() {
            return msg.properties;
        }

        public AppVisibilityConfigurationEntity getAppVisibilityConfigurationEntity() {
            return msg.app_vis_configuration;
        }

        public AppRule get(String mPackageName) {
            return apps.get(mPackageName);
        }

        /** Returns all rules */
        Collection<AppRule> getAll() {
            return apps.values();
        }

        CertificateResponseMsg getCertificate() {
            return msg.vpn_cert_msg;
        }

        @Override public String toString() {
            return msg.toString();
        }
    }
}
