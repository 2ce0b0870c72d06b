package net.jalnero.junos.pulse.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewFragment;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.ui.SAMLLogoutViewController;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.obralix.obralix.R;
import org.robolectric.Robolectric;
import standin.StandinCa;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /** A TLS context that takes the stand-in's self-signed certificate, as a test's own client. */
    static SSLContext trustingAll() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
            public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) { }
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
        }}, null);
        return ctx;
    }

    /** Signs in to the stand-in with its form, as the sign-in page would, and returns the DSID. */
    public static String formSignIn(GatewayServer gw, String user, String password) throws Exception {
        SSLContext ctx = trustingAll();
        HttpsURLConnection c = (HttpsURLConnection) new URL(gw.getUrl() + "/dana-na/auth/url_default/login.cgi").openConnection();
        c.setSSLSocketFactory(ctx.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("username=" + user + "&password=" + password + "&realm=" + GatewayServer.REALM).getBytes(StandardCharsets.UTF_8));
        }
        for (String cookie : c.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
            if (cookie.startsWith("DSID=")) return cookie.substring(5, cookie.indexOf(';'));
        }
        return null;
    }

    /** The session as the app makes it after sign-in (connection type 1) with a saved profile of this gateway. */
    static Session signedInSession(GatewayServer gw, String dsid) {
        JunosApplication.acceptedNewCertDialog = true; // the user accepted its certificate
        JunosDbAdapter db = new JunosDbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createProfile("Office", gw.getUrl(), "", GatewayServer.REALM, "", "", "", 0, "uuid-office", null, "", "", 0, 0, null);
        db.refreshProfileContents();
        db.close();
        JunosApplication.getApplication().setActiveProfileName("Office");
        Session session = JunosApplication.getApplication().createSession(gw.getHost(), (byte) 1);
        session.setCookieString("DSID=" + dsid);
        return session;
    }

    public static void awaitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signOutEndsTheGatewaySession() throws Exception {
        try (GatewayServer gw = new GatewayServer("bo", "s3cret").start()) {
            String dsid = formSignIn(gw, "bo", "s3cret");
            Session session = signedInSession(gw, dsid);
            assertTrue(session.startLogout());
            awaitMain(SessionJobsTest::loggedOut);
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i ->
                    Session.Listener.SESSION_LOGOUT_COMPLETE.equals(i.getStringExtra(Session.Listener.SESSION_STATE))).findFirst().get();
            assertEquals(Session.Listener.HANDLE_SESSION_STATE_CHANGE, sent.getAction());
            assertTrue(gw.getRequests().contains("GET /dana-na/auth/logout.cgi"));
            assertFalse(gw.isSessionActive(dsid));
            assertNull(session.getSessionCookies());
        }
    }

    @Test
    public void theSessionsHostNameVerifierRefusesAnotherHost() throws Exception {
        try (GatewayServer gw = new GatewayServer("bo", "s3cret").start()) {
            signedInSession(gw, "none"); // the session sets the app's default host name verifier
            SettingsUtil.setTrustedServerCertRequired(true); // as the gateway's sync gives it
            try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) trustingAll().getSocketFactory().createSocket("127.0.0.1", gw.getPort())) {
                assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("intranet.example", socket.getSession()));
            }
        }
    }

    @Test
    public void theSessionsHostNameVerifierRefusesAHostWithoutDomainForAWildcardCertificate() throws Exception {
        try (GatewayServer gw = new GatewayServer("bo", "s3cret").start()) {
            signedInSession(gw, "none");
            SettingsUtil.setTrustedServerCertRequired(true);
            java.security.KeyPair kp = StandinCa.newKeyPair(2048);
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("s", kp.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] {
                    new StandinCa("Test CA").issue("CN=*.corp.example", kp.getPublic(), 1, null)});
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "pw".toCharArray());
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);
            try (java.net.ServerSocket ss = server.getServerSocketFactory().createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                new Thread(() -> { try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ss.accept()) { s.startHandshake(); } catch (java.io.IOException e) { } }).start();
                try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) trustingAll().getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
                    assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("vpn", socket.getSession()));
                }
            }
        }
    }

    @Test
    public void syncStoresTheTunnelParameters() throws Exception {
        try (GatewayServer gw = new GatewayServer("cy", "pa55").start()) {
            Session session = signedInSession(gw, formSignIn(gw, "cy", "pa55"));
            int[] result = {-1};
            session.addCallback(new Session.Listener() {
                public void sessionSyncCompleted(Session s, int code) { result[0] = code; }
                public void sessionLogoutCompleted(Session s, int code) { }
            });
            assertTrue(session.startSyncWithServer());
            awaitMain(() -> result[0] >= 0);
            assertEquals(Session.kErrorSuccess, result[0]);
            net.jalnero.xplatform.SessionParameters p = session.params();
            assertTrue(p.getVPNEnabled());
            StringBuilder md5 = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(gw.getCertificate().getEncoded())) {
                md5.append(String.format("%02x", b & 0xff));
            }
            assertEquals(md5.toString(), p.getCertHashStr());
            assertEquals(p.getFirstAccess() + 8 * 3600, p.getMaxTimeout());
            assertEquals("Intranet", p.getRoleBookmarks().get(0).getName());

            // the user's role loses VPN: am_params.cgi redirects to index.cgi, and the next sync turns VPN off
            gw.disableVpn();
            result[0] = -1;
            assertTrue(session.startSyncWithServer());
            awaitMain(() -> result[0] >= 0);
            assertEquals(Session.kErrorSuccess, result[0]);
            assertFalse(p.getVPNEnabled());
        }
    }

    @Test
    public void samlSignOutRunsTheIdentityProvidersLogoutPage() throws Exception {
        try (GatewayServer gw = new GatewayServer("di", "sam1").samlSingleLogout().start()) {
            StandinCa.trustInDefaults(gw.getCertificate()); // the page's own HTTPS (the test's)
            JunosApplication app = JunosApplication.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_enable_react_ui", true).commit(); // native screens
            String dsid = formSignIn(gw, "di", "sam1");
            Session session = signedInSession(gw, dsid);
            assertTrue(session.startLogout());

            awaitMain(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent page = shadowOf(app).getNextStartedActivity();
            SAMLLogoutViewController activity = Robolectric.buildActivity(SAMLLogoutViewController.class, page).setup().get();
            WebView web = ((WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.SAMLfragment_container)).getWebView();
            // the page loads the identity provider's logout URL and follows its redirects back to the gateway
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(gw.getUrl() + "/idp/slo?SAMLRequest="));
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            for (HttpsURLConnection c; (c = (HttpsURLConnection) new URL(url).openConnection()) != null; ) {
                c.setInstanceFollowRedirects(false);
                if (c.getResponseCode() / 100 != 3) break;
                url = c.getHeaderField("Location");
                assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            }
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            awaitMain(() -> activity.isFinishing() && loggedOut());
            assertTrue(loggedOut());
            assertTrue(gw.getRequests().stream().anyMatch(r -> r.startsWith("GET /dana-na/auth/saml-logout.cgi?SAMLResponse=")));
            assertFalse(gw.isSessionActive(dsid));
        }
    }

    private static boolean loggedOut() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Session.Listener.SESSION_LOGOUT_COMPLETE.equals(i.getStringExtra(Session.Listener.SESSION_STATE)));
    }
}
