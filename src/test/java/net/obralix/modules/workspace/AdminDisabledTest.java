package net.obralix.modules.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.obralix.TestEnrollment;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.system.AndroidWrapper;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.obralix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ControllerServer;

/**
 * "Admin disabled": the user turns the app off as device admin in the personal profile
 * of a device whose work profile the app owns. The personal side is warned that the workspace is
 * protected, then tells the work profile through the cross-profile activity, where the policy module
 * fetches the policy again and reports remote wipe as no longer allowed. One Robolectric device plays
 * both profiles in turn; the controller is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the registry's modules outlive a test)
@Config(shadows = WorkspaceJobsTest.ShadowProfileDpm.class, instrumentedPackages = "net.obralix.modules.system")
public class AdminDisabledTest {
    private static long policyFetches() {
        synchronized (ControllerServer.REQUESTS) {
            return ControllerServer.REQUESTS.stream().filter(r -> r.startsWith("GET ") && r.endsWith("/policy")).count();
        }
    }

    @Test
    public void disabledAdminReachesTheWorkProfilePolicy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ControllerServer.start();
        ControllerServer.setPolicy("{\"properties\":{},\"settings\":{\"full_device_wipe_allowed\":true}}");
        TestEnrollment.enroll(app);
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = AdminReceiver.getComponentName(app);

        // the work profile, as its creation left it: owned by the app, reachable from the personal side
        shadowOf(dpm).setProfileOwner(admin);
        wrapper.savePreinstalledPackages();
        wrapper.getPrefs().setBoolean("DEVICE_ADMIN_ENABLED", true);

        // the personal profile, where the app is a device admin: disabling it is warned against, then done
        dpm.clearProfileOwner(admin);
        shadowOf(dpm).setActiveAdmin(admin);
        AdminReceiver receiver = new AdminReceiver();
        assertEquals(app.getString(R.string.pws_workspace_protected),
                receiver.onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)));
        dpm.removeActiveAdmin(admin);
        receiver.onDisabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        Intent crossProfile = shadowOf(app).getNextStartedActivity();
        assertNotNull(crossProfile);
        assertEquals(AndroidWrapper.ParentToManagedActivity.ACTION_ADMIN_ENABLED, crossProfile.getAction());

        // the work profile receives it: the policy is fetched again and remote wipe is found disabled
        shadowOf(dpm).setProfileOwner(admin);
        List<PolicyMsg> received = new CopyOnWriteArrayList<>();
        List<ComplianceData> issues = new CopyOnWriteArrayList<>();
        IPolicy policy = ModuleRegistry.getProxy(this, IPolicy.class, new IPolicy.PolicyListenerAdapter() {
            @Override public void onPolicyReceived(PolicyMsg msg) { received.add(msg); }
            @Override public void onComplianceIssues(IPolicy.ComplianceFailureMsg msg) { issues.addAll(msg.issues); }
        });
        long fetched = policyFetches();
        Robolectric.buildActivity(AndroidWrapper.ParentToManagedActivity.class, crossProfile).setup();
        SessionJobsTest.awaitMain(() -> !received.isEmpty());
        assertEquals(fetched + 1, policyFetches());
        assertFalse(wrapper.getPrefs().getBoolean("DEVICE_ADMIN_ENABLED", true));
        // the compliance page's list (the policy's own checks send their lists to the listener too)
        policy.requestComplianceIssues();
        String disabled = app.getString(R.string.config_allow_remote_wipe_disabled);
        SessionJobsTest.awaitMain(() -> issues.stream().anyMatch(i -> i.getComplianceStatus().startsWith(disabled)));
        ComplianceData wipe = issues.stream().filter(i -> i.getComplianceStatus().startsWith(disabled)).findFirst().orElse(null);
        assertNotNull(String.valueOf(issues), wipe);
        assertFalse(wipe.isCompliant());
    }

    /** As the platform does it: the admin is still listed while its disabled broadcast is handled. */
    @Test
    @Config(instrumentedPackages = {"net.obralix.modules.system", "net.obralix.modules.workspace"}) // a sandbox of its own
    public void adminStillListedWhileDisabledIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(AdminReceiver.getComponentName(app));
        // the work profile's creation enabled the cross-profile activity
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, AndroidWrapper.ParentToManagedActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        new AdminReceiver().onDisabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        Intent crossProfile = shadowOf(app).getNextStartedActivity();
        assertNotNull(crossProfile);
        assertFalse(crossProfile.getBooleanExtra("DEVICE_ADMIN_ENABLED", true));
    }
}
