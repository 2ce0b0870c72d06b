package net.obralix.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil;
import net.obralix.connection.ZtaManagerImpl;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.react.JsSide;
import net.obralix.react.NativeModulePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import standin.ControllerServer;

/** The enrollment in a sandbox of its own (the app's singletons outlive a test). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.obralix.enrollment")
public class ZtaEnrollmentTest extends EnrollmentViewDriver {
    /** The device is enrolled, its certificate installed and the ZTA profile written; JS is told. */
    @Test
    public void enrollmentFromTheEnrollmentView() throws Exception {
        List<String> events = enroll("zoe", "Zt4-pass");
        String done = events.stream().filter(e -> e.startsWith("ztaEventEnrollmentCompleted")).findFirst().get();
        assertTrue(done, done.contains("status=0") && done.contains("connectionName=Acme ZTA"));

        long id = wrapper.getPrefs().getLong("sdpProfileId", -1);
        VpnProfile profile = JunosApplication.getApplication().getProfile(id);
        assertEquals("Acme ZTA", profile.getName());
        // the placeholder that adding the connection wrote is replaced by the enrolled profile
        assertEquals(1, JunosApplication.getApplication().getProfiles().size());
        assertTrue(profile.isSDPProfile());
        assertEquals("PULSE_SDP_CERTIFICATE", profile.getCertAlias());
        // the installed certificate is the one the controller's CA issued for this user
        X509Certificate cert = new KeystoreCertUtil().getCertificate(RuntimeEnvironment.getApplication(),
                "PULSE_SDP_CERTIFICATE", null).getCertArray()[0];
        cert.verify(ControllerServer.CA.cert.getPublicKey());
        assertTrue(cert.getSubjectX500Principal().getName().contains("zoe"));
    }
}
