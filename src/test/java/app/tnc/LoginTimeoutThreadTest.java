package app.tnc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.android.nar.AndroidHttpNar;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.obralix.work.TunnelTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GatewayServer;
import standin.StandinCa;

/**
 * The check after the login time-out: the NAR asks the gateway (hcupdate.cgi?query=checkusersession)
 * whether a user signed in with the checked device; without a user session the host checker stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TunnelTestApp.class)
public class LoginTimeoutThreadTest {
    /** A gateway page as a browser gets it: the DSPREAUTH cookie it sets (or the login's redirect). */
    private static String request(GatewayServer gw, String path, String preauth, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(gw.getUrl() + path).openConnection();
        // Redirects are not followed, so the login's Location header comes back instead of the
        // page it points to.
        c.setInstanceFollowRedirects(false);
        if (preauth != null) {
            c.setRequestProperty("Cookie", "DSPREAUTH=" + preauth);
        }
        if (form != null) {
            // setDoOutput makes the connection a POST that carries the form.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading a header sends the request. A DSPREAUTH cookie, when one is set, replaces the
        // Location as the answer.
        String answer = c.getHeaderField("Location");
        for (String cookie : c.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList())) {
            if (cookie.startsWith("DSPREAUTH=")) {
                answer = cookie.substring("DSPREAUTH=".length(), cookie.indexOf(';'));
            }
        }
        c.disconnect();
        return answer;
    }

    /** A host check of the device run for this DSPREAUTH, as the NAR runs it for HCService. */
    private static TncHandshake checked(AndroidHttpNar nar, GatewayServer gw, String preauth) {
        TncHandshake handshake = new TncHandshake(nar, nar.session, "test", 0);
        // The gateway's command is given as lines; the NAR's answer goes to a buffer the test does
        // not read.
        handshake.handleCommand(new BufferedReader(new StringReader("IC=" + gw.getHost() + "\nCookie=" + preauth
                + "\nDSSIGNIN=url_default\n")), new ByteArrayOutputStream());
        return handshake;
    }

    @Test
    public void loginTimeoutStopsTheCheckerUnlessTheUserSignedIn() throws Exception {
        try (GatewayServer gw = new GatewayServer("bo", "pa55").requireHostCheck(21).start()) {
            StandinCa.trustInDefaults(gw.getCertificate());
            JunosApplication.acceptedNewCertDialog = true;
            AndroidHttpNar.mAppCtx = RuntimeEnvironment.getApplication();
            AndroidHttpNar nar = new AndroidHttpNar();
            nar.configure(new String[] {"home_dir", ".", "user_agent", "test", "Parameter0", "process_timeout=0"});
            Thread running = new Thread(nar::start);
            running.start();
            // Waits up to 50 × 100 ms = 5 s for the NAR to get a port; the test goes on either
            // way.
            for (int i = 0; i < 50 && nar.port == 0; i++) {
                Thread.sleep(100);
            }

            // the user signed in after the device passed: the checker goes on
            String signedIn = request(gw, "/dana-na/auth/url_default/welcome.cgi", null, null);
            TncHandshake handshake = checked(nar, gw, signedIn);
            assertTrue(request(gw, "/dana-na/auth/url_default/login.cgi", signedIn,
                    "username=bo&password=pa55&realm=Users").contains("/dana/home/starter0.cgi"));
            // run() on the test thread, not start(), so the check has finished when the asserts
            // follow.
            new LoginTimeoutThread(handshake, 0).run();
            assertTrue(handshake.isRemediationRequired());
            assertTrue(running.isAlive());

            // no user signed in before the time-out: the checker stops
            handshake = checked(nar, gw, request(gw, "/dana-na/auth/url_default/welcome.cgi", null, null));
            new LoginTimeoutThread(handshake, 0).run();
            assertFalse(handshake.isRemediationRequired());
            // Once the checker stops, the NAR thread must end by itself within 5 s.
            running.join(5000);
            assertFalse(running.isAlive());
            nar.shutdown();
        }
    }
}
