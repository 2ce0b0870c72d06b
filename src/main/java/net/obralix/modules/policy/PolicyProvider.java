/*
 * Narrow view of the policy module: settings, the full-device-wipe flag and pending app rules,
 * plus a listener interface whose single callback is onPolicyChanged.
 */
package net.obralix.modules.policy;

import java.util.List;

import net.obralix.infra.ClientInterface;
import net.obralix.infra.ModuleSubInterface;
import net.obralix.modules.proto.AppRule;
import net.obralix.modules.proto.PolicySettings;

public interface PolicyProvider extends ModuleSubInterface {

    interface PolicyChangeListener extends ClientInterface {
        void onPolicyChanged();
    }
    PolicySettings getSettings();
    boolean isFullDeviceWipeAllowed();
    List<AppRule> getPendingAppRules();
}
