package net.obralix.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import net.obralix.TestEnrollment;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.ICheckProvisioningMode.ApplicationMode;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.AdminReceiver;
import net.obralix.pws.ui.DpcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ControllerServer;

/**
 * Push messages as FCM delivers them to the manifest's FCMMessageRecieverService, on a workspace
 * (profile owner) enrolled with the controller stand-in: each command reaches its handler and does
 * what it says.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the distinct instrumentation config): a fresh start of the app
@Config(shadows = ShadowFirebaseInstanceId.class, instrumentedPackages = {"com.google.firebase.iid", "net.obralix.gcm"})
public class PushCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Started activities are consumed as they are read, so their actions are kept here across
    // polls.
    private final List<String> started = new ArrayList<>();

    private String enrolledWorkspace() throws Exception {
        String deviceId = TestEnrollment.enroll(app);
        // Makes the app profile owner, as in a workspace; the lock and wipe commands are checked
        // through DevicePolicyManager.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setProfileOwner(new ComponentName(app, AdminReceiver.class));
        DpcApplication.setAppMode(ApplicationMode.PWS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // provisioning (which the registration started) is over
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        // Waiting until the flag is raised first keeps the registration from setting it again
        // after it is cleared here.
        TestEnrollment.await(wrapper::isMdEnrolmentProgress);
        wrapper.setMdEnrolmentProgress(false);
        return deviceId;
    }

    // Delivers a message as FCM would: a fresh service, with the action inside the JSON "message"
    // field. The action is spliced in unescaped, so it must hold no quote.
    private static void push(String action) {
        Robolectric.setupService(FCMMessageRecieverService.class).onMessageReceived(
                new RemoteMessage.Builder("controller@fcm")
                        .addData("message", "{\"action\":\"" + action + "\"}").build());
    }

    private boolean startedActivity(String action) {
        // Drains every activity started since the last poll.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(i.getAction());
        }
        return started.contains(action);
    }

    @Test
    public void commandsReachTheirHandlers() throws Exception {
        String deviceId = enrolledWorkspace();
        String space = "/api/v1/afw/spaces/" + deviceId;

        // Each command is awaited before the next is sent, so each effect belongs to its own
        // command.
        push("lock_space");
        TestEnrollment.await(() -> app.getSystemService(KeyguardManager.class).isDeviceLocked());

        push("check_in");
        // check_in shows as a fetch of the space's policy.
        TestEnrollment.await(() -> ControllerServer.REQUESTS.contains("GET " + space + "/policy"));

        push("send_logs");
        TestEnrollment.await(() -> ControllerServer.REQUESTS.contains("POST " + space + "/debug-data"));

        push("erase_device");
        // erase_device starts the wipe screen rather than wiping directly.
        TestEnrollment.await(() -> startedActivity("net.obralix.pws.DEVICE_WIPE"));

        push("wipe_space");
        // Exactly 1: only wipe_space wiped, so erase_device did not call wipe.
        TestEnrollment.await(() -> shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes() == 1);
    }
}
