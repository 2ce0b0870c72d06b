package net.obralix.modules.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.policy.ManagedPolicyHandler;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.vpn.VpnProfileManager;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.ICheckProvisioningMode.ApplicationMode;
import net.obralix.modules.proto.ICheckProvisioningMode.ProvisioningModeResponseMsg;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.ui.DpcApplication;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ControllerServer;

/**
 * The workspace jobs from the app's start: MainApplication registers the modules (a fresh install is
 * in mode UNKNOWN, so the workspace set), the first activity's initDpcIfNeeded registers the
 * workspace service; the controller and discovery are the stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
// The registry and the workspace are singletons that outlive a test: a sandbox of its own (the extra
// instrumented package sets it apart) gives this class a fresh start, and its jobs run in order.
@Config(shadows = WorkspaceJobsTest.ShadowProfileDpm.class, instrumentedPackages = "net.obralix.modules.workspace")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkspaceJobsTest {
    /** The platform's answer that Robolectric lacks: the profile owner's user is a managed profile. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowProfileDpm extends ShadowDevicePolicyManager {
        @Implementation
        protected boolean isManagedProfile(ComponentName admin) {
            return admin.equals(getProfileOwner());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final net.obralix.ServicePump services = new net.obralix.ServicePump(app);
    private final List<IWorkspace.State> states = Collections.synchronizedList(new ArrayList<>());
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    /** Runs the app's services for the intents they were sent and its main looper, until done. */
    private void pump(BooleanSupplier done) throws Exception {
        assertTrue("states " + states + " errors " + errors, services.until(done, 600));
    }

    private IAndroidWrapper wrapper() {
        return ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
    }

    /** The workspace module as the provisioning screen reaches it, its state changes recorded. */
    private IWorkspace workspace() {
        ((DpcApplication) app).initDpcIfNeeded();
        return ModuleRegistry.getProxy(this, IWorkspace.class, new IWorkspace.Client() {
            @Override public void onStateChanged(IWorkspace.DpcStateMsg msg) { states.add(msg.newState); }
            @Override public void onDpcError(IWorkspace.DpcErrorMsg msg) { errors.add(msg.userMessage); }
        });
    }

    private ProvisioningModeResponseMsg discover(String email) throws Exception {
        List<ProvisioningModeResponseMsg> got = new ArrayList<>();
        ICheckProvisioningMode checker = ModuleRegistry.getProxy(email, ICheckProvisioningMode.class,
                (ICheckProvisioningMode.ProvisioningModeListener) got::add);
        checker.checkMode(new ICheckProvisioningMode.CheckProvisioningModeMsg(null, email, 7));
        pump(() -> !got.isEmpty());
        return got.get(0);
    }

    /** The e-mail's domain tells a workspace controller (and its API) from a classic gateway. */
    @Test
    public void b_discoveryTellsControllerFromGatewayByEmail() throws Exception {
        String base = ControllerServer.start();
        wrapper().getPrefs().putString("discoveryUrl", base);

        ProvisioningModeResponseMsg pws = discover("ann@corp.example");
        assertEquals(ApplicationMode.PWS, pws.getApplicationMode());
        assertEquals(base, pws.getApiUrl());
        assertEquals(7, pws.getRequestNumber());

        ProvisioningModeResponseMsg vpn = discover("bob@vpn.corp.example");
        assertEquals(ApplicationMode.VPN, vpn.getApplicationMode());
        assertEquals(ApplicationMode.VPN, DpcApplication.getAppMode());

        ProvisioningModeResponseMsg none = discover("eve@nobody.invalid");
        assertEquals(ICheckProvisioningMode.ProvisioningError.NOT_FOUND_ERROR, none.getErrorCode());
    }

    /** Auth type, registration key, EULA and policy, up to the work profile's creation. */
    private IWorkspace registerUpToProfileCreation(String email) throws Exception {
        String base = ControllerServer.start();
        IWorkspace ws = workspace();
        // A fresh install has nothing saved (the registry's modules, and their preferences, outlive a
        // test); the saved state is loaded as the app's start does.
        wrapper().getPrefs().clear();
        ws.initWorkspace();
        AuthTypeMsg auth = new AuthTypeMsg();
        auth.url = base;
        auth.realm = "https://pin.corp.example";
        ws.getAuthType(auth);
        pump(() -> states.contains(IWorkspace.State.GotAuthTypePin));

        RegisterMsg reg = new RegisterMsg();
        reg.reg_key = "1234561";
        reg.user_email = email;
        ws.register(reg);
        pump(() -> states.contains(IWorkspace.State.AcceptingEula));
        String eula = wrapper().getPrefs().getString(WorkspaceImpl.EULA_CONTENT, "");
        assertTrue(eula, eula.contains(email));

        ws.eulaConfirmed();
        pump(() -> states.contains(IWorkspace.State.ProfileCreating));
        return ws;
    }

    /**
     * One enrolment, in order. Registration through the state machine; the Hawk credentials it
     * saved sign the policy request. "Profile provisioned", "admin enabled" and "password
     * changed" reach the workspace and policy modules. The admin's policy is applied in the work
     * profile through the DPM, compliance and app state reported, and fetched again at its refresh
     * alarm. The managed client's policy refresh, apply and unenroll.
     */
    @Test
    public void a_registrationThenProfileThenPolicy() throws Exception {
        ControllerServer.setPolicy("{\"properties\":{\"afw_allow_use_camera\":false,"
                + "\"password_quality\":\"alphanumeric\",\"afw_work_profile_password_quality\":\"alphanumeric\"},"
                + "\"settings\":{\"location_enabled\":false}}");
        registerUpToProfileCreation("ann@corp.example");
        assertEquals(List.of(IWorkspace.State.GettingAuthType, IWorkspace.State.GotAuthTypePin,
                IWorkspace.State.PinRegistering, IWorkspace.State.GettingEula, IWorkspace.State.AcceptingEula,
                IWorkspace.State.GettingPolicy, IWorkspace.State.ProfileCreating),
                states.subList(states.lastIndexOf(IWorkspace.State.GettingAuthType), states.size()));
        String id = null;
        for (Map.Entry<String, Map<String, Object>> d : ControllerServer.DEVICES.entrySet())
            if ("ann@corp.example".equals(d.getValue().get("user_email"))) id = d.getKey();
        Map<String, Object> device = ControllerServer.DEVICES.get(id);
        assertNotNull(device.get("policy_version"));
        // the device info the registration sends, as the controller stored it
        pump(() -> device.containsKey("device"));
        com.google.gson.JsonObject info = (com.google.gson.JsonObject) device.get("device");
        assertEquals(android.os.Build.MODEL, info.get("model").getAsString());
        assertEquals("android", info.get("os_type").getAsString().toLowerCase());
        assertEquals("ProfileCreating", wrapper().getPrefs().getString(WorkspaceImpl.WORKSPACE_STATE, null));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = AdminReceiver.getComponentName(app);
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf(dpm).setActiveAdmin(admin);
        new AdminReceiver().onProfileProvisioningComplete(app,
                new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));
        // the workspace goes on in the new profile, and the app is a workspace app from now on
        pump(() -> states.contains(IWorkspace.State.ProfileCreatedDisabled)
                && DpcApplication.getAppMode() == ApplicationMode.PWS);

        List<String> events = Collections.synchronizedList(new ArrayList<>());
        java.util.concurrent.atomic.AtomicInteger issueReports = new java.util.concurrent.atomic.AtomicInteger();
        IPolicy policy = ModuleRegistry.getProxy(this, IPolicy.class, new IPolicy.PolicyListenerAdapter() {
            @Override public void onComplianceStatus(IWorkspaceRestProtocol.ComplianceInfoMsg m) {
                events.add(m.compliance_action_taken);
            }
            @Override public void onComplianceIssues(IPolicy.ComplianceFailureMsg m) {
                issueReports.incrementAndGet();
            }
        });
        // the app enabled as the profile's admin: the policy is applied
        new AdminReceiver().onEnabled(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        pump(() -> !events.isEmpty() && device.containsKey("compliance") && device.containsKey("state")
                && dpm.getCameraDisabled(admin)
                && dpm.getPasswordQuality(admin) == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);

        // the policy's refresh alarm: the credentials are renewed and the policy, changed by the admin
        // meanwhile, is fetched again
        ControllerServer.setPolicy("{\"properties\":{\"afw_allow_use_camera\":true},\"settings\":{}}");
        Object version = device.get("policy_version");
        new net.obralix.modules.system.AndroidWrapper.AlarmBroadcastReceiver().onReceive(app,
                new Intent("net.obralix.pws.ALARM_RECEIVED").putExtra("requestCode", 0));
        pump(() -> !version.equals(device.get("policy_version")) && ControllerServer.REQUESTS.contains("POST /api/v1/auth/renew")
                && !dpm.getCameraDisabled(admin));

        // the user changes the password: the provisioned workspace refreshes its policy
        ControllerServer.setPolicy("{\"properties\":{\"afw_allow_use_camera\":false},\"settings\":{}}");
        Object refreshed = device.get("policy_version");
        new AdminReceiver().onPasswordChanged(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        pump(() -> !refreshed.equals(device.get("policy_version")) && dpm.getCameraDisabled(admin));
        // The policy module has applied it; a call queued behind the apply marks its end. The workspace
        // and the managed client keep their policy under one preference, which an apply still running
        // would write back over the managed client's.
        shadowOf(Looper.getMainLooper()).idle();
        int reports = issueReports.get();
        policy.requestComplianceIssues();
        pump(() -> issueReports.get() > reports);

        // The managed client: its policy refresh saves the policy's VPN connection; unenroll
        // (no SDP profile enrolled here) completes at once
        ControllerServer.setPolicy("{\"properties\":{\"vpn_enabled\":true,\"vpn_host\":\"vpn.corp.example\","
                + "\"vpn_connection_name\":\"Corp VPN\",\"vpn_conn_type\":\"manual\"},\"settings\":{}}");
        List<String> mcEvents = Collections.synchronizedList(new ArrayList<>());
        ManagedPolicyHandler mc = ModuleRegistry.getProxy(this, ManagedPolicyHandler.class, new ManagedPolicyHandler.ManagedPolicyClient() {
            @Override public void onPolicyReceived(PolicyMsg msg) { mcEvents.add("received " + msg.properties.vpn_host); }
            @Override public void onPolicyApplied() { mcEvents.add("applied"); }
            @Override public void onError(IWorkspaceRestProtocol.Client.ErrorMsg msg) { errors.add(msg.reason); }
            @Override public void onUnenroll() { mcEvents.add("unenrolled"); }
            @Override public void onStateChanged(IWorkspace.DpcStateMsg msg) { }
            @Override public void onDpcError(IWorkspace.DpcErrorMsg msg) { }
        });
        mc.refreshPolicy();
        pump(() -> mcEvents.contains("applied"));
        assertEquals(List.of("received vpn.corp.example", "applied"), mcEvents);
        // the app's profile list, read back from its store
        pump(() -> {
            ((net.jalnero.junos.pulse.android.JunosApplication) app).refreshProfiles();
            return new VpnProfileManager(app).getProfile("Corp VPN") != null;
        });
        VpnProfile saved = new VpnProfileManager(app).getProfile("Corp VPN");
        assertEquals("https://vpn.corp.example", saved.getUrl());
        mc.unEnroll(false, null);
        pump(() -> mcEvents.contains("unenrolled"));
    }
}
