package net.obralix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.obralix.TestEnrollment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ControllerServer;

/**
 * The log upload to ZTA (LogApiService.uploadLogToZTA): the logs are collected, the controller
 * hands out a signed URL, the logs go there, and the upload status is reported back.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the distinct instrumentation config): a fresh start of the app
@Config(instrumentedPackages = "net.obralix.featureflags")
public class LogUploadTest {

    @Test
    public void logsGoToTheSignedUrlAndTheStatusIsReported() throws Exception {
        JunosApplication app = JunosApplication.getApplication();
        String controller = ControllerServer.start();
        // what the ZTA enrollment leaves: the SDP connection, whose controller takes certificate-authenticated calls
        JunosDbAdapter db = new JunosDbAdapter(app);
        db.open();
        db.createProfile("ZTA", controller, null, null, null, null, null, 0x800, null, null, null, null, 0, 0, null);
        db.close();
        // The app reads profiles into memory; without a refresh it does not see the new row.
        app.refreshProfiles();
        // the device's storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();

        // The listener may be called off the test thread.
        List<String> outcome = new CopyOnWriteArrayList<>();
        new LogUploader(screen).upload(new LogUploader.Listener() {
            @Override public void onSucess() { outcome.add("success"); }
            @Override public void onFailure(String reason) { outcome.add("failure: " + reason); }
        });
        TestEnrollment.await(() -> !outcome.isEmpty());

        // A failure prints the requests the controller received.
        assertEquals(ControllerServer.REQUESTS.toString(), "[success]", outcome.toString());
        assertTrue(ControllerServer.REQUESTS.toString(), ControllerServer.REQUESTS.contains("PUT /api/clients/self/logs/status"));
        // At least one upload reached the signed URL with content.
        assertTrue(ControllerServer.UPLOADS.toString(), ControllerServer.UPLOADS.values().stream().anyMatch(size -> size > 0));
    }
}
