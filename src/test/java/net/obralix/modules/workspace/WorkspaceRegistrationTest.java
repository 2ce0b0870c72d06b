package net.obralix.modules.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import com.google.gson.JsonObject;

import net.obralix.fcm.ShadowFirebaseInstanceId;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.ShadowFirebaseCrashlytics;
import net.obralix.modules.policy.PolicyProvider;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.ICheckProvisioningMode.ApplicationMode;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.proto.SessionTokenRegisterMsg;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.ui.DpcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.ControllerServer;

/**
 * Workspace registration past the work profile's creation, from the app's start (MainApplication
 * registers the modules, the first activity's initDpcIfNeeded the workspace service): the work
 * account through the DPC support library (or the user's Google account), the push registration,
 * the device info with the push token, and the profile enabled; and the session-token registration.
 * Each test has a sandbox of its own (the instrumented packages set it apart), so the app starts
 * fresh for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WorkspaceRegistrationTest.ShadowProfileDpm.class, WorkspaceRegistrationTest.ShadowWorkAuthenticator.class,
        ShadowFirebaseInstanceId.class, ShadowFirebaseCrashlytics.class})
public class WorkspaceRegistrationTest {
    @ForType(DevicePolicyManager.class)
    interface DpmReflector {
        @Direct DevicePolicyManager getParentProfileInstance(ComponentName admin);
    }

    /**
     * The platform's answers that Robolectric lacks: the profile owner's user is a managed profile,
     * it can be enabled, and its owner administers the parent profile's policies too.
     */
    @Implements(DevicePolicyManager.class)
    public static class ShadowProfileDpm extends ShadowDevicePolicyManager {
        static volatile boolean profileEnabled;
        @RealObject private DevicePolicyManager real;

        @Implementation
        protected DevicePolicyManager getParentProfileInstance(ComponentName admin) {
            DevicePolicyManager parent = reflector(DpmReflector.class, real).getParentProfileInstance(admin);
            ((ShadowDevicePolicyManager) Shadow.extract(parent)).setActiveAdmin(admin);
            return parent;
        }

        @Implementation
        protected boolean isManagedProfile(ComponentName admin) {
            return admin.equals(getProfileOwner());
        }

        @Implementation
        protected void setProfileEnabled(ComponentName admin) {
            profileEnabled = admin.equals(getProfileOwner());
        }
    }

    /**
     * Plays Google's work-account authenticator (Play services): adding a work account with the
     * token the enterprise's server issued gives the managed account.
     */
    @Implements(AccountManager.class)
    public static class ShadowWorkAuthenticator extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String type, String authTokenType, String[] features,
                Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            String token = options == null ? null : options.getString("token");
            if (!"com.google.work".equals(type) || token == null)
                return super.addAccount(type, authTokenType, features, options, activity, callback, handler);
            Account account = new Account("work-" + token + "@managed.example", type);
            addAccount(account);
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, type);
            AccountManagerFuture<Bundle> done = new AccountManagerFuture<Bundle>() {
                @Override public boolean cancel(boolean b) { return false; }
                @Override public boolean isCancelled() { return false; }
                @Override public boolean isDone() { return true; }
                @Override public Bundle getResult() { return result; }
                @Override public Bundle getResult(long timeout, TimeUnit unit) { return result; }
            };
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(done));
            return done;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final net.obralix.ServicePump services = new net.obralix.ServicePump(app);
    private final List<IWorkspace.State> states = Collections.synchronizedList(new ArrayList<>());
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    private void pump(BooleanSupplier done) throws Exception {
        boolean ok = services.until(done, 1500);
        if (!ok) net.obralix.TestEnrollment.dumpAppLog();
        assertTrue("states " + states + " errors " + errors, ok);
    }

    private IAndroidWrapper wrapper() {
        return ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
    }

    /** The workspace module as the provisioning screen reaches it, its state changes recorded. */
    private IWorkspace workspace() {
        ((DpcApplication) app).initDpcIfNeeded();
        IWorkspace ws = ModuleRegistry.getProxy(this, IWorkspace.class, new IWorkspace.Client() {
            @Override public void onStateChanged(IWorkspace.DpcStateMsg msg) { states.add(msg.newState); }
            @Override public void onDpcError(IWorkspace.DpcErrorMsg msg) { errors.add(msg.userMessage); }
        });
        ws.initWorkspace();
        return ws;
    }

    private static void install(Context context, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * A managed device's registration (registration key, EULA, policy) up to its work profile,
     * created by the system with this app its owner.
     */
    private IWorkspace registerUpToProfileCreated(String email) throws Exception {
        ControllerServer.setPolicy("{\"properties\":{\"afw_allow_use_camera\":false},\"settings\":{\"location_enabled\":false}}");
        AuthTypeMsg auth = new AuthTypeMsg();
        auth.url = ControllerServer.start();
        auth.realm = "https://pin.corp.example";
        IWorkspace ws = workspace();
        ws.getAuthType(auth);
        pump(() -> states.contains(IWorkspace.State.GotAuthTypePin));
        RegisterMsg reg = new RegisterMsg();
        reg.reg_key = "1234561";
        reg.user_email = email;
        ws.register(reg);
        pump(() -> states.contains(IWorkspace.State.AcceptingEula));
        ws.eulaConfirmed();
        pump(() -> states.contains(IWorkspace.State.ProfileCreating));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = AdminReceiver.getComponentName(app);
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        new AdminReceiver().onProfileProvisioningComplete(app,
                new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));
        pump(() -> states.contains(IWorkspace.State.ProfileCreatedDisabled));
        ShadowFirebaseInstanceId.token = "fcm-token-42";
        return ws;
    }

    /**
     * After the work profile is created, for an "afw" enterprise: the screen adds the work account,
     * the support library checks the device and adds it with the controller's token, the app
     * registers for push and sends the token with the device info; the user confirms, and the
     * profile is enabled and its policy applied.
     */
    @Test
    @Config(instrumentedPackages = {"net.obralix.modules.workspace", "com.google.firebase.iid", "com.google.firebase.crashlytics"})
    public void workAccountPushAndProfileEnabled() throws Exception {
        IWorkspace ws = registerUpToProfileCreated("kim@corp.example");
        assertEquals("afw", wrapper().getPrefs().getString("enterpriseType", null));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = AdminReceiver.getComponentName(app);

        // the device: set up, its screen lock as the policy asks, Play Store and Play services installed, the work-account authenticator there
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(dpm).setActivePasswordSufficient(true);
        install(app, "com.android.vending", 80711100);
        install(app, "com.google.android.gms", com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google.work");

        // the screen in ProfileCreatedDisabled of an "afw" enterprise adds the work account
        ws.createAfwAccount();
        pump(() -> states.contains(IWorkspace.State.ProvisioningCompleted));
        assertEquals(List.of(IWorkspace.State.FetchingAfwAuthToken, IWorkspace.State.CreatingAfwAccountProfile,
                IWorkspace.State.AccountCreated, IWorkspace.State.GcmRegistering, IWorkspace.State.GcmRegistered,
                IWorkspace.State.SendingDeviceInfo, IWorkspace.State.ManagedDeviceSDPEnrollment,
                IWorkspace.State.ProvisioningCompleted),
                states.subList(states.indexOf(IWorkspace.State.FetchingAfwAuthToken), states.size()));
        Account[] work = AccountManager.get(app).getAccountsByType("com.google.work");
        assertEquals(1, work.length);
        // the account the controller's token was for, and the push token with the device info
        String id = wrapper().getPrefs().getString("workspaceId", null);
        Map<String, Object> device = ControllerServer.DEVICES.get(id);
        assertTrue(work[0].name, work[0].name.contains("tok-"));
        assertEquals("fcm-token-42", ((JsonObject) device.get("device")).get("gcm_id").getAsString());

        // the user confirms the end of provisioning: the profile is enabled, its policy applied
        ws.completionConfirmed();
        pump(() -> states.contains(IWorkspace.State.ProfileEnabled) && dpm.getCameraDisabled(admin));
        assertTrue(ShadowProfileDpm.profileEnabled);
        assertEquals("ProfileEnabling", wrapper().getPrefs().getString(WorkspaceImpl.WORKSPACE_STATE, null));
    }

    /**
     * After the work profile is created, for a "google" enterprise whose user has a Google account:
     * the screen asks the controller about the policy's account, the user goes on with it, the
     * account is added through Google's authenticator, and the app registers for push (a failed
     * registration is retried from the screen) and sends the token with the device info.
     */
    @Test
    @Config(instrumentedPackages = {"net.obralix.modules.workspace", "com.google.firebase.iid", "com.google.firebase.crashlytics", "net.obralix.modules.account"})
    public void googleAccountThenPush() throws Exception {
        ControllerServer.setGoogleDomain("gsuite.example");
        IWorkspace ws = registerUpToProfileCreated("ada@gsuite.example");
        assertEquals("google", wrapper().getPrefs().getString("enterpriseType", null));
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");

        // the screen of a "google" enterprise asks for the accounts permission (granted), then about the policy's account
        ws.requestUserPermission();
        pump(() -> states.contains(IWorkspace.State.RequestingUserPermission));
        IWorkspaceRestProtocol.QueryGoogleAccountMsg query = new IWorkspaceRestProtocol.QueryGoogleAccountMsg();
        query.google_account = ModuleRegistry.getProxy(this, PolicyProvider.class, null).getSettings().google_account;
        assertEquals("ada@gsuite.example", query.google_account);
        ws.queryGoogleAccount(query);
        pump(() -> states.contains(IWorkspace.State.QueryGoogleAccountExists));
        // the user goes on with the existing account; push registration fails (no token issued) at first
        ShadowFirebaseInstanceId.token = null;
        ws.googleAccountExists();
        // the user signs in on Google's screen: its authenticator adds the account
        pump(() -> !shadowOf(AccountManager.get(app)).getListeners().isEmpty());
        shadowOf(AccountManager.get(app)).addAccount(new Account("ada@gsuite.example", "com.google"));
        pump(() -> states.contains(IWorkspace.State.GcmRegistrationFailed));
        // the screen's retry
        ShadowFirebaseInstanceId.token = "fcm-token-7";
        ws.registerGcm();
        pump(() -> states.contains(IWorkspace.State.ProvisioningCompleted));
        assertEquals(List.of(IWorkspace.State.GoogleAccountCreated, IWorkspace.State.CreatingAccount,
                IWorkspace.State.AccountCreated, IWorkspace.State.GcmRegistering, IWorkspace.State.GcmRegistrationFailed,
                IWorkspace.State.GcmRegistering, IWorkspace.State.GcmRegistered, IWorkspace.State.SendingDeviceInfo),
                states.subList(states.indexOf(IWorkspace.State.GoogleAccountCreated), states.indexOf(IWorkspace.State.SendingDeviceInfo) + 1));
        Map<String, Object> device = ControllerServer.DEVICES.get(wrapper().getPrefs().getString("workspaceId", null));
        assertEquals("fcm-token-7", ((JsonObject) device.get("device")).get("gcm_id").getAsString());
        // Google's sign-in for the account, as its authenticator asks
        Bundle added = shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
        assertEquals("ada@gsuite.example", added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /** The controller's login page, as the AAA sign-in page's WebView posts it: the session cookie it sets. */
    private static String signIn(String loginUrl, String user, String password) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(loginUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    /**
     * The session-token registration (a ZTA realm): the user signs in on the controller's page, the
     * provisioning screen registers with the session cookie, and the state machine goes straight to
     * the SDP enrollment; the enrolled device is a managed client.
     */
    @Test
    @Config(instrumentedPackages = {"net.obralix.modules.workspace", "net.obralix.modules.sdp"})
    public void sessionTokenRegistrationEnrollsAManagedClient() throws Exception {
        String base = ControllerServer.start();
        ControllerServer.addUser("lee@corp.example", "s3cret");
        ControllerServer.setRealmAuthType("zta.corp.example", "session_token");
        IWorkspace ws = workspace();
        AuthTypeMsg auth = new AuthTypeMsg();
        auth.url = base;
        auth.realm = "https://zta.corp.example";
        ws.getAuthType(auth);
        pump(() -> states.contains(IWorkspace.State.GotAuthTypeSessionToken));
        assertEquals(SDPEnrollmentController.SDPVersion.VERSION_3, wrapper().getSdpVersion());

        // a session that has ended meanwhile: the controller refuses it, the user is told, and starts over
        SessionTokenRegisterMsg stale = new SessionTokenRegisterMsg();
        stale.dsidCookie = "DSID=0badc0ffee";
        int mark = states.size();
        ws.sessionTokenRegister(stale);
        pump(() -> states.subList(mark, states.size()).contains(IWorkspace.State.Unset) && !errors.isEmpty());
        assertEquals(List.of(app.getString(net.jalnero.junos.pulse.android.R.string.access_denied_pin_invalid)), errors);
        ws.getAuthType(auth);
        pump(() -> states.subList(mark, states.size()).contains(IWorkspace.State.GotAuthTypeSessionToken));

        // the AAA sign-in page: the user signs in, the page keeps the session cookie and hands it back
        String dsid = signIn(base + "/login/enroll", "lee@corp.example", "s3cret");
        wrapper().getPrefs().putString("PREF_DSID", dsid);
        SessionTokenRegisterMsg msg = new SessionTokenRegisterMsg();
        msg.dsidCookie = dsid;
        ws.sessionTokenRegister(msg);
        pump(() -> states.contains(IWorkspace.State.ManagedClientEnrolmentCompleted)
                && DpcApplication.getAppMode() == ApplicationMode.MANAGED_CLIENT);
        assertEquals(List.of(IWorkspace.State.SessionTokenRegistering, IWorkspace.State.ManagedClientSDPEnrollment,
                IWorkspace.State.ManagedClientEnrolmentCompleted),
                states.subList(states.lastIndexOf(IWorkspace.State.SessionTokenRegistering), states.indexOf(IWorkspace.State.ManagedClientEnrolmentCompleted) + 1));
        assertTrue(wrapper().isMcEnrolled());
        // the controller enrolled this user's device and issued its certificate
        boolean enrolled = false;
        for (Map<String, Object> d : ControllerServer.DEVICES.values())
            enrolled |= "lee@corp.example".equals(d.get("user_email")) && d.containsKey("sdp_cert");
        assertTrue(ControllerServer.REQUESTS.toString(), enrolled);
    }
}
