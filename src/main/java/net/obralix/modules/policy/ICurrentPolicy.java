package net.obralix.modules.policy;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Set;

import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;
import net.obralix.infra.IClient;
import net.obralix.infra.IDirectModule;
import net.obralix.modules.proto.AppRule;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.PolicySettings;
import net.obralix.modules.system.IAndroidWrapper;

/**
 * Policy as obtained from Server. Note that {@link #getAppRule(String)} contains the actual rule, without applying
 * generic system rules.
 * The following operations are done in separate services:
 * <ol>
 *     <li>merging instructions in server policy and instructions from the higher layer</li>
 *     <li>loading system policy</li>
 *     <li>running policy engine to decide on client actions</li>
 * </ol>
 */
public interface ICurrentPolicy extends IDirectModule {
    /**
     * Callback for modules that must act when the policy changes. It carries no payload, so
     * listeners re-read the state through the getters below.
     */
    interface Client extends IClient {
        void onPolicyChanged();
    }

    /**
     * New rule if existing, or null otherwise
     */
    AppRule getAppRule(String pkg);

    /**
     * True if the app is specified in server policy (even with no actions specified)
     */
    boolean isInPolicy(String pkg);

    /**
     * package names for all apps specified in server policy
     */
    @NonNull
    Set<String> getApps();

    /**
     * Pending action app rules
     */
    List<AppRule> getPendingAppsRules();

    @NonNull
    PolicySettings getSettings();

    @NonNull
    PolicyProperties getProperties();

    IAndroidWrapper.PasswordComplexityMsg getPasswordProps();
    IAndroidWrapper.PasswordComplexityMsg getWorkProfilePasswordProps();
    String getPolicyVersion();

    @NonNull
    AppVisibilityConfigurationEntity getAppVisibilityConfigurationEntity();
    @NonNull
    long getLastRefreshTime();

    boolean isPolicyExpired();

    long getMillisToPolicyExpiration();

    boolean isFullDeviceWipeFeatureEnabledInPolicy();

    Iterable<AppRule> getAllRules();
}
