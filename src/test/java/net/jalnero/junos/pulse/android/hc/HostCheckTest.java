package net.jalnero.junos.pulse.android.hc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Base64;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.RemediationHCUiLess;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.obralix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.GatewayServer;
import standin.StandinCa;

/**
 * The host check of a sign-in: the gateway's sign-in page asks for it, HCService is bound, its NAR
 * runs the TNC handshake with the Android IMC, and the gateway's verdict decides the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HostCheckTest {
    private ServiceController<HCService> hcService;

    /** A certificate profile saved as the app saves one, UI-less as device management sets it up. */
    private VpnProfile profile(String name, GatewayServer gw, StandinCa ca) throws Exception {
        java.security.Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        Application app = RuntimeEnvironment.getApplication();
        KeyPair kp = StandinCa.newKeyPair(2048);
        File p12 = new File(app.getFilesDir(), name + ".p12");
        Files.write(p12.toPath(), Base64.getDecoder().decode(
                ca.pkcs12("device", kp.getPrivate(), ca.issue("CN=" + name, kp.getPublic(), 30, null), "p12pass")));
        JunosDbAdapter db = new JunosDbAdapter(app).open();
        db.createProfile(name, gw.getUrl(), "", "", "", p12.getPath(), "", JunosDbAdapter.FLAG_UI_LESS_AUTH, "uuid-" + name, null, "", "", 0, 0, null);
        SettingsUtil.setStringValueForKey(db.getCertPasswordKey(name), "p12pass");
        db.refreshProfileContents();
        db.close();
        JunosApplication.acceptedNewCertDialog = true; // the user accepted the gateway's certificate
        // the system's part of bindService: the app's HCService, created, answers the binding
        hcService = Robolectric.buildService(HCService.class).create();
        ComponentName component = new ComponentName(app, HCService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component,
                hcService.get().onBind(new Intent()));
        return JunosApplication.getApplication().getProfile(name);
    }

    /** Connects as the app's connect does (screens, always-on start); waits for the sign-in's end. */
    private static void signIn(VpnProfile profile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        new VpnProfileManager(app).connect(profile);
        SessionJobsTest.awaitMain(() -> syncCompleted() || shadowOf(app).peekNextStartedActivity() != null);
    }

    /** The session's sync-complete broadcast went out: the sign-in is done. */
    private static boolean syncCompleted() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Session.Listener.SESSION_SYNC_COMPLETE.equals(i.getStringExtra(Session.Listener.SESSION_STATE))) return true;
        }
        return false;
    }

    private static long count(GatewayServer gw, String request) {
        return gw.getRequests().stream().filter(r -> r.startsWith(request)).count();
    }

    @After
    public void stopHostChecker() throws InterruptedException {
        if (hcService != null) {
            hcService.destroy(); // stops the NAR, as when the last client unbinds
            File port = new File(RuntimeEnvironment.getApplication().getFilesDir(), "narport.txt");
            SessionJobsTest.awaitMain(() -> !port.exists());
        }
    }

    @Test
    public void passedHostCheckLetsTheSignInGoOn() throws Exception {
        StandinCa ca = new StandinCa("Device CA");
        try (GatewayServer gw = new GatewayServer("nobody", "-").requireHostCheck(21)
                .trustClientCertificates(ca.cert).start()) {
            signIn(profile("hc-passed", gw, ca));
            assertTrue(syncCompleted());
            // the NAR wrote its port, and the IMC's report went to the gateway, which let the sign-in on
            assertTrue(count(gw, "POST /dana-na/hc/tnchcupdate.cgi") >= 1);
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "narport.txt").exists());
        }
    }

    @Test
    public void failedHostCheckShowsTheReasonsAndARetryChecksAgain() throws Exception {
        StandinCa ca = new StandinCa("Device CA");
        try (GatewayServer gw = new GatewayServer("nobody", "-").requireHostCheck(1000)
                .trustClientCertificates(ca.cert).start()) {
            VpnProfile profile = profile("hc-failed", gw, ca);
            signIn(profile);
            Intent remediation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(RemediationHCUiLess.class.getName(), remediation.getComponent().getClassName());
            RemediationHCUiLess page = Robolectric.buildActivity(RemediationHCUiLess.class, remediation).setup().get();
            String shown = new String(android.util.Base64.decode(
                    shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadData().data, 0));
            assertTrue(shown, shown.contains("Android API level " + android.os.Build.VERSION.SDK_INT
                    + " is below the required 1000"));
            assertEquals(0, count(gw, "GET /dana-na/auth/url_default/login.cgi"));

            // the device now meets the policy: connecting again runs the handshake again
            long handshakes = count(gw, "POST /dana-na/hc/tnchcupdate.cgi");
            gw.requireHostCheck(21);
            signIn(profile);
            assertTrue(syncCompleted());
            assertTrue(count(gw, "POST /dana-na/hc/tnchcupdate.cgi") > handshakes);
        }
    }
}
