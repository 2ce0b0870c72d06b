package net.obralix;

import static net.obralix.ScreensConnectTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.List;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil;
import net.jalnero.junos.pulse.android.vpnservice.ShadowVpnBuilder;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.pws.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GatewayServer;

/**
 * The Home action on the card of an active ZTA (SDP version 3) session: the app fetches the session's one-time
 * password from the gateway (/api/v1/sdpotp) and opens the home URL with it. Sign-in and tunnel as in
 * ScreensConnectTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ScreensHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sdpCardHomeOpensTheHomeUrlWithItsOneTimePassword() throws Exception {
        try (GatewayServer gw = new GatewayServer("zoe", "h0me").mobileParams().start()) {
            // an enrolled ZTA profile of this gateway: the enrollment kept the gateway's CA, its URL made it SDP version 3
            new KeystoreCertUtil().saveSDPServerCACertsInKeystore(app, List.of(gw.getCertificate()));
            JunosDbAdapter db = new JunosDbAdapter(app).open();
            // FLAG_SDP marks the profile as a ZTA one; the other fields are left empty.
            db.createProfile("Zta", gw.getUrl(), null, null, null, null, null, JunosDbAdapter.FLAG_SDP, null, null, null, null, 0, 0, null);
            db.refreshProfileContents();
            db.close();
            // The enroll URL of this gateway is what sets the SDP version.
            ModuleRegistry.getProxy(this, IAndroidWrapper.class, null).setSdpVersionFromUrl(gw.getUrl() + "/login/enroll");
            Activity home = ScreensConnectTest.start(app, gw, null);
            Activity list = ScreensTest.follow(home);
            // the card's Connect, with the certificate the user picked tied to the profile, connects it through the profile manager
            VpnProfileManager profiles = new VpnProfileManager(list);
            // get(0) is the only profile, the one created above.
            profiles.connect(profiles.getProfiles().get(0));
            Activity page = ScreensConnectTest.signIn(app, home, shadowOf(list).getNextStartedActivity(), gw, "zoe", "h0me");

            ScreensTest.click(page, page.getString(R.string.home));
            // Peeking does not consume the intent, so the next line still gets it.
            await(() -> shadowOf(page).peekNextStartedActivity() != null);
            Intent open = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The one-time password is 12 lowercase hex digits in the only query parameter.
            // Pattern.quote keeps the URL's dots and other characters literal.
            assertTrue(open.getDataString(), open.getDataString().matches(Pattern.quote(gw.getUrl()) + "\\?sdpOtp=[0-9a-f]{12}"));
            assertTrue(gw.getRequests().contains("GET /api/v1/sdpotp"));
        }
    }
}
