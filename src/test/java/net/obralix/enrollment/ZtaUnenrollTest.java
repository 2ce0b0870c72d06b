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

/** The revocation and unenroll in a sandbox of its own (the app's singletons outlive a test); Google's instance-id service played. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.obralix.modules.sdp", shadows = net.obralix.fcm.ShadowFirebaseInstanceId.class)
public class ZtaUnenrollTest extends EnrollmentViewDriver {
    /** A revoked device learns it at the status check; removing the connection unenrols it. */
    @Test
    public void revokedAtStatusCheckThenUnenrolled() throws Exception {
        enroll("yan", "Yan-pass-2");
        String device = wrapper.getPrefs().getString("workspaceId", "");
        assertTrue(ControllerServer.DEVICES.containsKey(device));

        ControllerServer.revoke(device);
        JunosApplication.getApplication().checkSDPEnrollStatus();
        SessionJobsTest.awaitMain(() -> js.events.stream().anyMatch(e -> e.startsWith("connectionStatusEventCertRevoked")));
        assertTrue(js.events.toString(), js.events.contains("connectionStatusEventCertRevoked {connectionIsZta=true}"));

        // the user deletes the ZTA connection
        js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        JsSide.Result deleted = js.call(new NativeModulePackage().createNativeModules(js.context),
                "ZTAManager.deleteZTAConnection", "Acme ZTA");
        SessionJobsTest.awaitMain(deleted::settled);
        assertEquals("resolve: 0", deleted.get());
        assertTrue(ControllerServer.REQUESTS.contains("POST /api/v1/sdp/devices/" + device + "/unenroll"));
        assertEquals(-1, wrapper.getPrefs().getLong("sdpProfileId", -1));
        assertTrue(JunosApplication.getApplication().getProfiles().isEmpty());
        assertNull(new KeystoreCertUtil().getCertificate(RuntimeEnvironment.getApplication(), "PULSE_SDP_CERTIFICATE", null));
    }
}
