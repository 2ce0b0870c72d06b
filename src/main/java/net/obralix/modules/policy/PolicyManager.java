/*
 * Holds the current workspace policy in memory, persists it to Android preferences, and derives
 * values from it: app rules by package, visibility config, refresh and expiry timing, and password
 * requirements for the device and the work profile. A PolicyHolder wraps each PolicyMsg with a
 * rule map keyed by package. setHolder swaps the holder in and stores the message text, and
 * reloadPolicy reads it back while the held policy has no app rules. Many getters call
 * reloadPolicy first, so the first such query loads the saved policy. App states passed to
 * setAppStates feed getPendingAppRules.
 */
package net.obralix.modules.policy;

import com.dorbeno.api.JsonWrapper;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;
import net.obralix.infra.BaseModule;
import net.obralix.infra.CommonUtils;
import net.obralix.modules.proto.AppRule;
import net.obralix.modules.proto.AppStateItem;
import net.obralix.modules.proto.InstallState;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.PolicySettings;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.IAndroidWrapper.PasswordComplexityMsg;
import net.obralix.modules.system.IAndroidWrapper.PasswordQuality;

public class PolicyManager extends BaseModule<PolicyProvider.PolicyChangeListener> implements PolicyProvider {

    public static class PolicyHolder {

        /**
         * LinkedHashMap keeps rules in policy order; a repeated package name replaces the earlier
         * rule but keeps its first position.
         */
        final HashMap<String, AppRule> rulesByPackage = new LinkedHashMap<>();
        final PolicyMsg msg;

        public PolicyHolder(PolicyMsg policyMsg) {
            this.msg = policyMsg;
            // A null message leaves the rule map empty.
            if (policyMsg != null) {
                final List<AppRule> policyAppRules = policyMsg.app_rules;
                if (policyAppRules != null) {
                    for (AppRule rule : policyAppRules)
                        rulesByPackage.put(rule.package_name, rule);
                }
            }
        }

        public AppRule getRule(String packageName) {
            return rulesByPackage.get(packageName);
        }

        @Override
        public String toString() {
            return msg.toString();
        }

        Collection<AppRule> getRules() {
            return rulesByPackage.values();
        }

        public AppVisibilityConfigurationEntity getVisibilityConfig() {
            return msg.app_vis_configuration;
        }

        public PolicyProperties getProperties() {
            return msg.properties;
        }
        public PolicySettings getSettings() {
            return msg.settings;
        }
    }

    private static Logger log = CommonUtils.getCallerLogger();

    /**
     * Starts with an empty policy, so the holder is never null and reloadPolicy treats it as not
     * yet loaded.
     */
    private PolicyHolder holder = new PolicyHolder(new PolicyMsg());

    /**
     * Null until setAppStates is called; until then getPendingAppRules returns an empty list.
     */
    private AppStateItem [] appStates = null;

    private final IAndroidWrapper androidWrapper;

    public PolicyManager() {
        // Gets the Android wrapper through the base module's proxy lookup; it supplies the
        // preferences used to persist the policy.
        androidWrapper = getProxy(IAndroidWrapper.class, null);
    }

    /**
     * Reads the held rules without reloading, so the result is empty until a reloading getter or
     * setHolder has run.
     */
    public Iterable<AppRule> getAppRules() {
        return holder.getRules();
    }

    public AppVisibilityConfigurationEntity getAppVisibilityConfig() {
        reloadPolicy();
        return holder.getVisibilityConfig();
    }

    public Set<String> getRulePackageNames() {
        return holder.rulesByPackage.keySet();
    }

    /**
     * Refresh time in epoch milliseconds, or -1 when the policy has none.
     */
    public long getRefreshTime() {
        Date date = holder.msg.refresh_time;
        return date==null?-1:date.getTime();
    }

    /**
     * @return the number of milliseconds (negative if expired)
     */
    public long getTimeUntilExpiry() {
        // Days times 86,400,000 ms, counted from the refresh time; for example, 30 days gives
        // 2,592,000,000 ms minus the time since the refresh. A missing refresh_time counts as -1,
        // so expiry is counted from the epoch. Unlike getTimeUntilRefresh, this method does not
        // call reloadPolicy.
        return getRefreshTime() + ((long)(holder.getProperties().policy_expiration_days * 8.64E07)) - System.currentTimeMillis();
    }

    /**
     * @return the number of milliseconds (negative if overdue)
     */
    public long getTimeUntilRefresh() {
        reloadPolicy();
        // Hours times 3,600,000 ms; for example 12 hours gives 43,200,000 ms. A missing
        // refresh_time counts as -1, so the refresh is due.
        return (long) (getRefreshTime() +
                holder.getProperties().policy_refresh_time_hours * 60.0 * 60.0 * 1000.0
                - System.currentTimeMillis());
    }

    public PasswordComplexityMsg getPasswordComplexity() {
        PasswordComplexityMsg result = new PasswordComplexityMsg();
        PolicyProperties properties = getProperties();
        log.debug("quality={} auto={}", properties.password_quality, properties.passcode_auto_enter);
        result.quality = properties.password_quality;
        // With no explicit quality and no auto-enter, numeric_only picks pin and otherwise alpha;
        // with auto-enter and no quality, the result falls through to none.
        if (null==result.quality && !properties.passcode_auto_enter) {
            result.quality = PasswordQuality.pin;
            if (!properties.numeric_only)
                result.quality = PasswordQuality.alpha;
        }
        if (null==result.quality)
            result.quality = PasswordQuality.none;
        // Pattern lengths are capped at 9, so a policy length of 12 becomes 9; other qualities
        // keep the policy length.
        if (PasswordQuality.pattern==result.quality && properties.passcode_length>9)
            result.passcode_length = 9;
        else
            result.passcode_length = properties.passcode_length;

        result.require_special = properties.require_special;
        result.require_number = properties.require_number;
        result.require_letters = properties.require_letters;
        result.require_non_letter = properties.require_non_letter;
        result.require_upper = properties.require_uppercase;
        result.require_lower = properties.require_lowercase;
        result.passcode_history = properties.passcode_history;
        result.password_expiration_days = properties.expiration_days;
        result.lock_timeout = properties.lock_timeout;
        result.password_max_tries = properties.max_tries;
        return result;
    }

    PolicyMsg getRawPolicy() {
        return holder.msg;
    }

    public PolicyProperties getProperties() {
        reloadPolicy();
        return holder.getProperties();
    }

    /**
     * Same derivation as getPasswordComplexity, using the afw_work_profile fields.
     */
    public PasswordComplexityMsg getWorkProfilePasswordComplexity() {
        PasswordComplexityMsg result = new PasswordComplexityMsg();
        PolicyProperties properties = getProperties();
        log.debug("quality={} auto={}", properties.afw_work_profile_password_quality, properties.afw_work_profile_auto_enter);
        result.quality = properties.afw_work_profile_password_quality;
        if (null==result.quality && !properties.afw_work_profile_auto_enter) {
            result.quality = PasswordQuality.pin;
            if (!properties.afw_work_profile_numeric_only)
                result.quality = PasswordQuality.alpha;
        }
        if (null==result.quality)
            result.quality = PasswordQuality.none;
        if (PasswordQuality.pattern==result.quality && properties.afw_work_profile_passcode_length>9)
            result.passcode_length = 9;
        else
            result.passcode_length = properties.afw_work_profile_passcode_length;

        result.require_special = properties.afw_work_profile_require_special;
        result.require_number = properties.afw_work_profile_require_number;
        result.require_letters = properties.afw_work_profile_require_letters;
        result.require_non_letter = properties.afw_work_profile_require_non_letter;
        result.require_upper = properties.afw_work_profile_require_uppercase;
        result.require_lower = properties.afw_work_profile_require_lowercase;
        result.passcode_history = properties.afw_work_profile_passcode_history;
        result.password_expiration_days = properties.afw_work_profile_expiration_days;
        result.lock_timeout = properties.afw_work_profile_lock_timeout;
        result.password_max_tries = properties.afw_work_profile_max_tries;
        return result;
    }

    public boolean isPolicyExpired() {
        // True once getTimeUntilExpiry drops below zero; it does not check isExpiryEnabled.
        return getTimeUntilExpiry()<0;
    }

    /**
     * A policy that names no expiration (0 days or less) never expires.
     */
    public boolean isExpiryEnabled() {
        return getProperties().policy_expiration_days > 0;
    }

    public boolean isRefreshDue() {
        return getTimeUntilRefresh()<0;
    }

    void reloadPolicy() {
        // A holder with any app rules counts as loaded; a policy without app rules is read again
        // from preferences on each call.
        if (null!=holder && null!=holder.rulesByPackage && !holder.rulesByPackage.isEmpty())
            return;

        PolicyMsg result = JsonWrapper.fromJson(androidWrapper.getPrefs().getString("workspacePolicy", null), PolicyMsg.class);
        // When parsing yields null, the current holder stays.
        if (null==result) {
            log.debug("reloadPolicy: no policy yet.");
            return;
        }

        log.debug("reloadPolicy: {}", result);
        // setHolder also writes the message back to preferences.
        setHolder(new PolicyHolder(result));
    }

    @Override
    public PolicySettings getSettings() {
        reloadPolicy();
        return holder.getSettings();
    }

    @Override
    public boolean isFullDeviceWipeAllowed() {
        // Reads the held message directly, without reloadPolicy.
        return getRawPolicy().settings.full_device_wipe_allowed;
    }

    public AppRule getRule(String packageName) {
        return holder.getRule(packageName);
    }

    @Override
    public ArrayList<AppRule> getPendingAppRules() {
        ArrayList<AppRule> res = new ArrayList<>();
        if(this.appStates == null){
            log.error("getPendingAppsRules::mCalculatedAppsState is null");
            return res;
        }
        for(AppStateItem calculatedItem: this.appStates){
            // Returns only packages reported missing that also have a rule, in app-state order.
            if(calculatedItem.state == InstallState.missing && this.holder.getRule(calculatedItem.package_name) != null){
                res.add(this.holder.getRule(calculatedItem.package_name));
            }
        }
        return res;
    }

    void setHolder(PolicyHolder newHolder) {
        this.holder = newHolder;
        // Stores msg.toString() under workspacePolicy, the key that reloadPolicy parses with
        // JsonWrapper.fromJson.
        androidWrapper.getPrefs().putString("workspacePolicy", newHolder.msg.toString());
    }

    public void setAppStates(AppStateItem[] appStates) {
        this.appStates = appStates;
    }
}
