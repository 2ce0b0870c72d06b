package net.obralix.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.util.Map;

import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.obralix.react.JsSide;
import net.obralix.react.NativeModulePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ControllerServer;

/**
 * The managed client's log upload (ManagedPolicyHandler.requestLogUploadUrls, which the ZTA log
 * upload starts): after a real SDP enrollment the controller hands the signed upload link to the device
 * whose client certificate asked, the logs go there, and the upload's status is reported under the same
 * certificate. A sandbox of its own (the app's singletons outlive a test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.obralix.modules.policy")
public class ManagedLogUploadTest extends EnrollmentViewDriver {
    /**
     * Android's "PKCS12" key store is Bouncy Castle's, which takes a client chain that repeats a CA (the
     * SDP profile's key managers add the client CAs to a chain that already holds them); the JVM's
     * refuses it. The same store as on Android, from the spongycastle the app builds with.
     */
    @SuppressWarnings("deprecation")
    public static void androidPkcs12() {
        java.security.Provider p = new java.security.Provider("AndroidPkcs12", 1.0, "Android's PKCS12 key store") { };
        p.put("KeyStore.PKCS12", "org.spongycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
        java.security.Security.insertProviderAt(p, 1);
        // the JVM's own CA store (a PKCS#12 file without password) stays with the JVM's reader
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    @Test
    public void logUploadSignsTheUploadLinkWithTheEnrolledCertificate() throws Exception {
        ControllerServer.start();
        androidPkcs12();
        enroll("kai", "K4i-pass");
        String device = wrapper.getPrefs().getString("workspaceId", "");
        Map<String, Object> enrolled = ControllerServer.DEVICES.get(device);
        assertNull(enrolled.get("log_url"));

        // the user sends the logs to the controller from the JS settings screen
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        JsSide.Result upload = js.call(new NativeModulePackage().createNativeModules(js.context), "LogApiService.uploadLogToZTA");
        SessionJobsTest.awaitMain(upload::settled);

        assertEquals(ControllerServer.REQUESTS.toString(), "resolve: 0", upload.get());
        String token = (String) enrolled.get("log_url");
        assertTrue("link not asked with the device's certificate: " + enrolled, token != null);
        assertTrue(ControllerServer.UPLOADS.get(token) > 0);
        assertEquals("completed", enrolled.get("log_status"));
    }
}
