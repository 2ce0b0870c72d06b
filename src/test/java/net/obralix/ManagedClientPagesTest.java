package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.enrollment.ManagedLogUploadTest;
import net.obralix.fcm.FCMMessageRecieverService;
import net.obralix.fcm.ShadowFirebaseInstanceId;
import net.obralix.navigation.PageRouter;
import net.obralix.pws.R;
import net.obralix.pws.ui.HomeFragment;
import net.obralix.pws.ui.LaunchActivity;
import net.obralix.pws.ui.PSActivity;
import net.obralix.pws.ui.PSSubActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ControllerServer;

/**
 * The managed client's pages (home, settings, connections) on the module that IManagedClientPolicy names: the
 * app in managed-client mode after the wizard's session-token enrollment (the device enrolled for zero-trust
 * access), its pages used as a user would, the controller stand-in's record read back.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: a fresh start of the app (the registry and the workspace are singletons)
// the device has Play services: a push token (the shadows play Google's services)
@Config(shadows = {DpcWizardTest.ShadowPlayServices.class, ShadowFirebaseInstanceId.class},
        instrumentedPackages = {"net.obralix.pws.ui", "com.google.firebase.iid", "net.obralix.modules.policy"})
public class ManagedClientPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServicePump services = new ServicePump(app);

    @After
    public void resetRealm() {
        ControllerServer.setRealmAuthType("127.0.0.1", null);
    }

    @Test
    public void homeRefreshesOnPushedPolicyAndSettingsUploadLogsAndUnenroll() throws Exception {
        // Android's PKCS12 key store, which takes the client chain of the SDP profile (see ManagedLogUploadTest)
        ManagedLogUploadTest.androidPkcs12();
        Intent main = DpcWizardAaaTest.signIn(services, "bea", "B3a-pass-16");
        String id = deviceOf("bea");
        Map<String, Object> device = ControllerServer.DEVICES.get(id);

        // 1. the home page opens on the managed client's policy module; the admin adds a VPN connection to
        // the policy, and 3. the check_in push refreshes the policy: the page shows the connection it made
        PSActivity home = (PSActivity) ScreensTest.follow(Robolectric.buildActivity(LaunchActivity.class, main).setup().get());
        assertEquals(HomeFragment.class, home.getCurrentPage().getClass());
        ControllerServer.setPolicy("{\"properties\":{\"vpn_enabled\":true,\"vpn_host\":\"vpn.corp.example\","
                + "\"vpn_connection_name\":\"Corp VPN\",\"vpn_conn_type\":\"manual\"},\"settings\":{}}");
        Robolectric.setupService(FCMMessageRecieverService.class).onMessageReceived(new RemoteMessage.Builder("controller@fcm")
                .addData("message", "{\"action\":\"check_in\"}").build());
        DpcWizardTest.pump(services, () -> ScreensTest.find(home.getWindow().getDecorView(), "Corp VPN") != null);

        // 2. the settings page uploads the logs to the signed URL that the controller gave, and reports the status
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PSSubActivity settings = Robolectric.buildActivity(PSSubActivity.class,
                PageRouter.createIntent(app, R.id.menu_settings)).setup().get();
        ScreensTest.click(settings, "Upload logs");
        DpcWizardTest.pump(services, () -> device.get("log_status") != null);
        assertTrue(device.toString(), ControllerServer.UPLOADS.get((String) device.get("log_url")) > 0);
        assertEquals("completed", device.get("log_status"));

        // 3. reset app data unenrolls: the device is removed at the controller and the profiles on the phone
        ScreensTest.click(settings, "Reset app data");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DpcWizardTest.pump(services, () -> !ControllerServer.DEVICES.containsKey(id)
                && JunosApplication.getApplication().getProfiles().isEmpty());
    }

    /** 3. from the connections page: the controller revoked the device, and the page's revoked dialog unenrolls it. */
    @Test
    @Config(instrumentedPackages = "net.obralix.modules.sdp") // a sandbox of its own: a fresh start, a new enrollment
    public void connectionsPageUnenrollsTheRevokedDevice() throws Exception {
        ManagedLogUploadTest.androidPkcs12();
        Intent main = DpcWizardAaaTest.signIn(services, "cy", "Cy-pass-16");
        String id = deviceOf("cy");
        Intent open = PageRouter.createIntent(app, PSActivity.CONNECTIONS);
        Activity list = Robolectric.buildActivity(StartTest.activityClass(app, open), open).setup().get();

        // the admin revokes the device; the home page checks its enrollment at the controller
        ControllerServer.revoke(id);
        ScreensTest.follow(Robolectric.buildActivity(LaunchActivity.class, main).setup().get());
        AlertDialog[] revoked = new AlertDialog[1];
        DpcWizardTest.pump(services, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == list) revoked[0] = (AlertDialog) d;
            return revoked[0] != null;
        });
        revoked[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DpcWizardTest.pump(services, () -> ControllerServer.REQUESTS.contains("POST /api/v1/sdp/devices/" + id + "/unenroll")
                && JunosApplication.getApplication().getProfiles().isEmpty());
    }

    private static String deviceOf(String user) {
        for (Map.Entry<String, Map<String, Object>> d : ControllerServer.DEVICES.entrySet())
            if (user.equals(d.getValue().get("user_email"))) return d.getKey();
        return null;
    }
}
