package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.pws.R;
import net.obralix.pws.ui.AAAAuthActivity;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.pws.ui.DpcProvisioningActivity;
import net.obralix.pws.ui.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.ControllerServer;

/**
 * The provisioning wizard's AAA (session-token) branch: the admin's realm signs in on the
 * controller's own sign-in page. The wizard opens that page, takes the session cookie the sign-in
 * gives, and registers with it. The WebView loads no pages here: the test is the page, posting the
 * form the user fills in and reporting the redirect to the view, as the sign-in view tests do.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: a fresh start of the app (the registry and the workspace are singletons)
@Config(shadows = DpcWizardTest.ShadowPlayServices.class, instrumentedPackages = "net.obralix.pws.ui")
public class DpcWizardAaaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServicePump services = new ServicePump(app);

    @After
    public void resetRealm() {
        ControllerServer.setRealmAuthType("127.0.0.1", null);
    }

    @Test
    public void aaaSignInRegistersTheDeviceWithTheSession() throws Exception {
        signIn(services, "ann", "s3cret-aaa");
        Map<String, Object> device = null;
        for (Map<String, Object> d : ControllerServer.DEVICES.values()) if ("ann".equals(d.get("user_email"))) device = d;
        assertTrue(ControllerServer.DEVICES.toString(), device != null && device.containsKey("sdp_cert"));
        assertEquals(ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT, DpcApplication.getAppMode());
    }

    /** The wizard's AAA branch for a new user, up to the main screen's intent that it starts. */
    static Intent signIn(ServicePump services, String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = ControllerServer.start();
        ControllerServer.addUser(user, password);
        DpcProvisioningActivity wizard = DpcWizardTest.openWizard(services, "session_token");

        // the wizard opens the realm's sign-in page
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        DpcWizardTest.pump(services, () -> {
            ShadowActivity.IntentForResult next = shadowOf(wizard).getNextStartedActivityForResult();
            if (next != null && AAAAuthActivity.class.getName().equals(next.intent.getComponent().getClassName()))
                opened[0] = next;
            return opened[0] != null;
        });
        String page = base + "/login/enroll";
        assertEquals(page, opened[0].intent.getStringExtra("url"));
        Activity aaa = Robolectric.buildActivity(AAAAuthActivity.class, opened[0].intent).setup().get();
        WebView web = ((android.webkit.WebViewFragment) aaa.getFragmentManager().findFragmentById(R.id.auth_fragment)).getWebView();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // the user fills in the page's form and signs in: the page posts it and follows the redirect
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream o = post.getOutputStream()) {
            o.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        CookieManager.getInstance().setCookie(page, post.getHeaderField("Set-Cookie"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location")));
        assertTrue(aaa.isFinishing());
        while (shadowOf(app).getNextStartedActivity() != null) { /* the screens opened so far */ }
        shadowOf(wizard).receiveResult(opened[0].intent, shadowOf(aaa).getResultCode(), shadowOf(aaa).getResultIntent());

        // the controller takes the session: the device enrolls for zero-trust access (its certificate issued);
        // then the wizard closes and the app's main screen opens, in place of the wizard's task
        Intent[] main = new Intent[1];
        DpcWizardTest.pump(services, () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (LaunchActivity.class.getName().equals(i.getComponent().getClassName())
                        && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) main[0] = i;
            return main[0] != null && wizard.isFinishing();
        });
        return main[0];
    }
}
