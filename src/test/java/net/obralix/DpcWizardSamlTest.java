package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import net.obralix.fcm.ShadowFirebaseInstanceId;
import net.obralix.infra.ShadowFirebaseCrashlytics;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.pws.ui.DpcProvisioningActivity;
import net.obralix.pws.ui.HomeFragment;
import net.obralix.pws.ui.PSBaseActivity;
import net.obralix.pws.ui.LaunchActivity;
import net.obralix.pws.ui.SAMLAuthenticationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import standin.ControllerServer;

/**
 * The provisioning wizard's SAML branch: the admin's realm signs in through an identity
 * provider. The wizard opens the SAML sign-in page, takes the assertion the page posts, and registers
 * with the controller's answer. The WebView loads no pages here: the test plays the identity
 * provider's page that the view reports and reads, as the sign-in view tests do.
 */
@RunWith(RobolectricTestRunner.class)
// the device has Play services: a push token and the crash reports (the shadows play Google's services)
@Config(shadows = {DpcWizardTest.ShadowPlayServices.class, ShadowFirebaseInstanceId.class, ShadowFirebaseCrashlytics.class},
        instrumentedPackages = {"net.obralix.pws.ui", "com.google.firebase.iid", "com.google.firebase.crashlytics"})
public class DpcWizardSamlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServicePump services = new ServicePump(app);

    @After
    public void resetRealm() {
        ControllerServer.setRealmAuthType("127.0.0.1", null);
    }

    @Test
    public void samlSignInRegistersTheDeviceWithTheAssertion() throws Exception {
        String base = ControllerServer.start();
        ShadowFirebaseInstanceId.token = "fcm-token-saml";
        DpcProvisioningActivity wizard = DpcWizardTest.openWizard(services, "saml");

        // the wizard opens the SAML sign-in page of the realm
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        DpcWizardTest.pump(services, () -> {
            ShadowActivity.IntentForResult next = shadowOf(wizard).getNextStartedActivityForResult();
            if (next != null && SAMLAuthenticationActivity.class.getName().equals(next.intent.getComponent().getClassName()))
                opened[0] = next;
            return opened[0] != null;
        });
        assertEquals(base, opened[0].intent.getStringExtra("url"));
        Activity saml = Robolectric.buildActivity(SAMLAuthenticationActivity.class, opened[0].intent).setup().get();
        WebView web = ((android.webkit.WebViewFragment) saml.getFragmentManager().findFragmentById(android.R.id.content)).getWebView();
        assertEquals(base, shadowOf(web).getLastLoadedUrl());

        // the user signed in at the identity provider: its page holds the form that posts the assertion
        String page = base + "/saml/sso?spInitiated=1";
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:console.log") && script.contains("formSAMLSSO"));
        // the page's answer to the script: the form's post URL and the SAML response, as it logs them
        String assertion = "PHNhbWxwOlJlc3BvbnNlIElEPSJhbm4iLz4=";
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "SAML" + base + "/saml/acs" + "SAML" + assertion, page, 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(saml.isFinishing());
        while (shadowOf(app).getNextStartedActivity() != null) { /* the screens opened so far */ }
        shadowOf(wizard).receiveResult(opened[0].intent, shadowOf(saml).getResultCode(), shadowOf(saml).getResultIntent());

        // the controller takes the assertion and enrolls a managed client of the SAML user (push token,
        // policy); then the wizard closes and the app's main screen opens, in place of the wizard's task
        Intent[] main = new Intent[1];
        DpcWizardTest.pump(services, () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (LaunchActivity.class.getName().equals(i.getComponent().getClassName())
                        && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) main[0] = i;
            return main[0] != null && wizard.isFinishing();
        });
        String user = "saml-" + Integer.toHexString(assertion.hashCode()) + "@standin";
        Map<String, Object> device = null;
        for (Map<String, Object> d : ControllerServer.DEVICES.values()) if (user.equals(d.get("user_email"))) device = d;
        assertTrue(ControllerServer.DEVICES.toString(), device != null && device.containsKey("policy_version")
                && device.get("device").toString().contains("fcm-token-saml"));
        assertEquals(ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT, DpcApplication.getAppMode());
        // where the launcher takes a managed client: the home page
        Activity home = ScreensTest.follow(Robolectric.buildActivity(LaunchActivity.class, main[0]).setup().get());
        assertEquals(HomeFragment.class, ((PSBaseActivity) home).getCurrentPage().getClass());
    }
}
