package net.obralix.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.google.gson.JsonObject;

import net.obralix.TestEnrollment;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.ShadowFirebaseCrashlytics;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.SamlRegisterMsg;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.modules.workspace.WorkspaceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ControllerServer;

/**
 * The push token: a managed client's enrollment (SAML, through the workspace module as the
 * provisioning screen drives it) registers for push, and the token FCM issues reaches the
 * controller with the device info.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the distinct instrumentation config): a fresh start of the app
@Config(shadows = {ShadowFirebaseInstanceId.class, ShadowFirebaseCrashlytics.class},
        instrumentedPackages = {"com.google.firebase.iid", "com.google.firebase.crashlytics", "net.obralix.util"})
public class PushTokenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The workspace module runs in its service: the module calls start it, as the system would. */
    private void deliverServiceStarts() {
        // Robolectric records service starts without running them; this runs each queued start, as
        // the system would.
        for (Intent call; (call = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // startCommand(flags 0, startId 1).
                Robolectric.buildService(Class.forName(call.getComponent().getClassName()).asSubclass(Service.class), call)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A start naming a class missing from the classpath fails the test.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void theTokenReachesTheControllerWithTheDeviceInfo() throws Exception {
        // Set before anything registers for push, so the first token read is this one.
        ShadowFirebaseInstanceId.token = "fcm-token-7";
        // the first screen starts the workspace module
        Robolectric.buildActivity(Activity.class).create();
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        IWorkspace workspace = ModuleRegistry.getProxy(this, IWorkspace.class, null);
        AuthTypeMsg auth = new AuthTypeMsg();
        auth.url = ControllerServer.start();
        auth.realm = "https://saml.corp.example.test";
        workspace.getAuthType(auth);
        // The module call only queues a service start; without running it, nothing happens.
        deliverServiceStarts();
        // the screen offers the SAML sign-in once the auth type is in
        TestEnrollment.await(() -> WorkspaceImpl.getInstance(app).getState() == IWorkspace.State.GotAuthTypeSaml);
        // what the SAML sign-in screen hands back: the identity provider's assertion and its post URL
        SamlRegisterMsg saml = new SamlRegisterMsg();
        saml.url = auth.url + "/saml/acs";
        saml.saml_response = "PHNhbWxwOlJlc3BvbnNlPmFsaWNlPC9zYW1scDpSZXNwb25zZT4=";
        workspace.samlRegister(saml);
        // The registration also runs in a started service.
        deliverServiceStarts();

        // The id is stored once the controller has registered the device.
        TestEnrollment.await(() -> wrapper.getPrefs().getString("workspaceId", null) != null);
        String deviceId = wrapper.getPrefs().getString("workspaceId", null);
        // The device info arrives separately after the id is stored, so it is awaited again.
        TestEnrollment.await(() -> ControllerServer.DEVICES.get(deviceId).containsKey("device"));
        // The token is sent as gcm_id.
        assertEquals("fcm-token-7", ((JsonObject) ControllerServer.DEVICES.get(deviceId).get("device")).get("gcm_id").getAsString());
    }
}
