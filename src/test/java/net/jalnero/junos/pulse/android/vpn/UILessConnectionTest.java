package net.jalnero.junos.pulse.android.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpnservice.ShadowVpnBuilder;
import net.jalnero.junos.pulse.android.vpnservice.VpnService;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;
import net.obralix.ScreensConnectTest;
import net.obralix.pws.ui.TransparentPermissionActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import standin.GatewayServer;
import standin.StandinCa;

/** Certificate sign-in without UI: client-certificate TLS to the gateway, then the session. */
@RunWith(RobolectricTestRunner.class)
public class UILessConnectionTest {
    private static VpnProfile certProfile(GatewayServer gw, StandinCa ca, String name, int flags) throws Exception {
        KeyPair kp = StandinCa.newKeyPair(2048);
        File p12 = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".p12");
        Files.write(p12.toPath(), Base64.getDecoder().decode(
                ca.pkcs12("device", kp.getPrivate(), ca.issue("CN=" + name, kp.getPublic(), 30, null), "p12pass")));
        // saved as the app saves a profile (database row, certificate password in the settings)
        JunosDbAdapter db = new JunosDbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createProfile(name, gw.getUrl(), "", "", "", p12.getPath(), "", flags, "uuid-" + name, null, "", "", 0, 0, null);
        SettingsUtil.setStringValueForKey(db.getCertPasswordKey(name), "p12pass");
        db.refreshProfileContents();
        db.close();
        VpnProfile profile = JunosApplication.getApplication().getProfile(name);
        return profile;
    }

    /** The session's sync-complete broadcast went out. */
    private static boolean syncCompleted() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Session.Listener.SESSION_SYNC_COMPLETE.equals(i.getStringExtra(Session.Listener.SESSION_STATE))) return true;
        }
        return false;
    }

    @Test
    public void certificateLoginStartsTheSession() throws Exception {
        // Android has BouncyCastle's BKS key store, the JVM doesn't: spongycastle stands for it
        java.security.Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        StandinCa ca = new StandinCa("Device CA");
        try (GatewayServer gw = new GatewayServer("nobody", "-").trustClientCertificates(ca.cert).start()) {
            JunosApplication.acceptedNewCertDialog = true; // the user accepted the gateway's certificate
            VpnProfile profile = certProfile(gw, ca, "cert-vpn", 0);
            String[] failure = {null};
            UILessConnection connection = new UILessConnection(RuntimeEnvironment.getApplication(), profile);
            connection.setListener(new UILessConnection.Listener() {
                public void onConnectionFailure(String errorInfo) { failure[0] = errorInfo; }
                public void onConnectionSuccess() { }
                public void onHCRemediationGotoMonitoring() { }
            });
            connection.certificateLogin();
            SessionJobsTest.awaitMain(() -> failure[0] != null || syncCompleted());
            assertNull(failure[0]);
            assertTrue(syncCompleted());
            assertTrue(JunosApplication.getApplication().getConnectionStatusManager().isSignedIn());
            assertEquals(VpnServiceIcs.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
            String cookies = JunosApplication.getApplication().getCookiePrefs(profile).getString("cookies", "");
            String dsid = cookies.replaceAll(".*DSID=\"?([0-9a-f]+).*", "$1");
            assertTrue(gw.isSessionActive(dsid));
            assertEquals(gw.getHost(), JunosApplication.getApplication().getCookiePrefs(profile).getString("connection", ""));
        }
    }

    @Test
    public void resumeSignInResyncsTheSavedSession() throws Exception {
        StandinCa ca = new StandinCa("Device CA");
        try (GatewayServer gw = new GatewayServer("nobody", "-").mobileParams().trustClientCertificates(ca.cert).start()) {
            JunosApplication.acceptedNewCertDialog = true;
            JunosApplication app = JunosApplication.getApplication();
            new UILessConnection(app, certProfile(gw, ca, "ui-less", 0x200)).certificateLogin(); // a UI-less profile
            SessionJobsTest.awaitMain(UILessConnectionTest::syncCompleted);
            shadowOf(app).clearBroadcastIntents();

            new VPNManager(app, "", app).resumeSignIn((cookies, connection, knox, id) -> { });
            SessionJobsTest.awaitMain(UILessConnectionTest::syncCompleted);
            assertTrue(syncCompleted());
            List<String> requests = gw.getRequests();
            assertEquals(1, requests.stream().filter(r -> r.contains("login.cgi")).count()); // no new sign-in
            assertEquals(2, requests.stream().filter(r -> r.equals("GET /dana/home/mobile_params.cgi")).count()); // synced again
        }
    }

    @Test
    @Config(shadows = ShadowVpnBuilder.class)
    public void permissionScreenStartsTheTunnelWhenConsentIsHeld() throws Exception {
        java.security.Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        StandinCa ca = new StandinCa("Device CA");
        try (GatewayServer gw = new GatewayServer("nobody", "-").mobileParams().trustClientCertificates(ca.cert).start()) {
            JunosApplication.acceptedNewCertDialog = true;
            JunosApplication app = JunosApplication.getApplication();
            VpnServiceIcs service = Robolectric.buildService(VpnServiceIcs.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, VpnServiceIcs.class), service.onBind(new Intent()));
            new UILessConnection(app, certProfile(gw, ca, "consent", 0)).certificateLogin();
            // no VPN consent yet: the permission screen is started to ask for it
            Intent[] permission = {null};
            SessionJobsTest.awaitMain(() -> (permission[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(TransparentPermissionActivity.class.getName(), permission[0].getComponent().getClassName());

            // the consent is given before the screen runs (as by an earlier permission screen)
            ShadowVpnService.setPrepareResult(null);
            TransparentPermissionActivity screen = Robolectric.buildActivity(TransparentPermissionActivity.class, permission[0]).setup().get();
            assertTrue(screen.isFinishing());
            ScreensConnectTest.await(() -> app.getVpnConn().getStateInt() == VpnService.NCUI_STATUS_CONNECTED);
        }
    }
}
