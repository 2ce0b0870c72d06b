package net.obralix.modules.policy;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obralix.modules.proto.AppRule;
import net.obralix.modules.proto.AppStateItem;
import net.obralix.modules.proto.IWorkspaceRestProtocol.AppsStateMsg;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.IAndroidWrapper.AppInstallState;
import net.obralix.modules.system.PSPackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app rules the policy apply sends to the controller: what each package needs, and the workspace state. */
@RunWith(RobolectricTestRunner.class)
public class WorkspacePolicyManagerTest {
    /**
     * Packages on the simulated device, keyed by name; each test gets a fresh, empty map.
     */
    private final Map<String, PSPackageInfo> device = new HashMap<>();

    private void pkg(String name, AppInstallState state, boolean fromMarket) {
        PSPackageInfo info = new PSPackageInfo(name);
        info.installState = state;
        info.from_market = fromMarket;
        device.put(name, info);
    }

    /** The device as the wrapper reports it: package infos, and the workspace's packages for any list asked. */
    private IAndroidWrapper wrapper() {
        // One handler answers every method of the interface, so any method not matched below
        // returns false or null.
        return (IAndroidWrapper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IAndroidWrapper.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("getPackageInfo")) {
                        PSPackageInfo info = device.get((String) args[0]);
                        // An unknown package gets a fresh info rather than null, which the manager
                        // reports as missing, as the mail app's expected state shows.
                        return info != null ? info : new PSPackageInfo((String) args[0]);
                    }
                    if (m.getReturnType() == List.class) {
                        // Every List-returning method gets the same answer: the device packages
                        // whose info says they are in the workspace.
                        return Arrays.asList(device.keySet().stream().filter(p -> device.get(p).isInWorkspace()).toArray(String[]::new));
                    }
                    // A boolean method must not return null, because unboxing it for the proxy's
                    // caller would throw.
                    return m.getReturnType() == boolean.class ? false : null;
                });
    }

    private static Map<String, String> states(AppsStateMsg msg) {
        Map<String, String> out = new HashMap<>();
        // Builds action/state pairs keyed by package, so a duplicated package keeps only its last
        // item.
        for (AppStateItem item : msg.app_states) out.put(item.package_name, item.action + "/" + item.state);
        return out;
    }

    @Test
    public void missingMandatoryAppKeepsWorkspaceInstallingAndExtraAppsAreRemoved() {
        pkg("com.example.game", AppInstallState.AppInstalled, true);
        pkg("com.example.sideload", AppInstallState.AppInstalled, false);
        pkg("com.android.browser", AppInstallState.SystemDisabled, false);
        PolicyMsg policy = new PolicyMsg();
        policy.app_rules.add(new AppRule("com.example.mail", AppRule.AppRuleCommand.add, AppRule.AppRuleSource.market));
        policy.app_rules.add(new AppRule("com.android.browser", AppRule.AppRuleCommand.add, AppRule.AppRuleSource.system));

        AppsStateMsg msg = WorkspacePolicyManager.calculateWorkspaceState(IPolicy.PolicyState.PolicyEnabled, wrapper(), policy);

        // One mandatory market app still missing keeps the whole workspace in policy_installing.
        assertEquals(AppsStateMsg.WorkspaceState.policy_installing, msg.workspace_state);
        Map<String, String> s = states(msg);
        assertEquals("server_install/missing", s.get("com.example.mail"));
        assertEquals("client_enable/system_missing", s.get("com.android.browser"));
        // The market app that is on the device but not in the policy is removed by the server,
        // while the sideloaded one can only be disabled on the client.
        assertEquals("server_remove/installed", s.get("com.example.game"));
        assertEquals("client_disable/system_enabled", s.get("com.example.sideload"));
        // Exactly these four packages get a state and no others.
        assertEquals(4, s.size());
    }

    @Test
    public void optionalAppIsOnlyOfferedWhilePolicyEnabledAndGroupsGetOneApp() {
        PolicyMsg policy = new PolicyMsg();
        policy.app_rules.add(new AppRule("com.example.notes", AppRule.AppRuleCommand.add_optional, AppRule.AppRuleSource.market));
        policy.app_rules.add(new AppRule("com.example.mailA", AppRule.AppRuleCommand.add, AppRule.AppRuleSource.market, "mail"));
        policy.app_rules.add(new AppRule("com.example.mailB", AppRule.AppRuleCommand.add, AppRule.AppRuleSource.market, "mail"));

        AppsStateMsg enabled = WorkspacePolicyManager.calculateWorkspaceState(IPolicy.PolicyState.PolicyEnabled, wrapper(), policy);
        // The optional app is offered for enabling, not installed, while the policy is enabled.
        assertEquals("server_enable/missing", states(enabled).get("com.example.notes"));
        assertEquals("server_install/missing", states(enabled).get("com.example.mailA"));
        // Two states, not three: of the two apps in the "mail" group only the first gets one.
        assertEquals(2, enabled.app_states.length);

        AppsStateMsg disabled = WorkspacePolicyManager.calculateWorkspaceState(IPolicy.PolicyState.PolicyDisabled, wrapper(), policy);
        // With the policy disabled, the optional app is reported as a plain install.
        assertEquals("server_install/missing", states(disabled).get("com.example.notes"));
    }
}
