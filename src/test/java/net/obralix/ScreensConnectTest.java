package net.obralix;

import static net.jalnero.junos.pulse.android.controller.SignInViewControllerTest.browse;
import static net.jalnero.junos.pulse.android.controller.SignInViewControllerTest.readBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.vpnservice.ShadowVpnBuilder;
import net.jalnero.junos.pulse.android.vpnservice.VpnService;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;
import net.obralix.navigation.PageRouter;
import net.obralix.pws.R;
import net.obralix.pws.ui.ConnectionsFragment;
import net.obralix.pws.ui.PSSubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.GatewayServer;
import standin.StandinCa;

/**
 * A connection card's Connect opens the sign-in page; the user signs
 * in to the gateway, the app starts its VPN service, the user allows the VPN and the tunnel comes up
 * (the VPN engine stand-in); the card's Disconnect takes the tunnel down and ends the session. The
 * sign-in page's WebView loads no pages here: the test is the page, fetching from the gateway
 * stand-in what the view loads and reporting each page to the view's own WebViewClient, as the
 * sign-in view tests do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ScreensConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cardConnectsTheTunnelAndDisconnectsIt() throws Exception {
        // a gateway that sends the session parameters (with its certificate's hash, which the tunnel checks)
        try (GatewayServer gw = new GatewayServer("eve", "corr3ct").mobileParams().start()) {
            Activity home = start(app, gw, "Office," + gw.getUrl());
            Activity list = ScreensTest.follow(home);
            assertEquals(ConnectionsFragment.class, ((PSSubActivity) list).getCurrentPage().getClass());

            // Connect on the card: the sign-in page, where the user signs in and allows the VPN
            ScreensTest.click(list, list.getString(R.string.button_connect));
            Activity page = signIn(app, home, shadowOf(list).getNextStartedActivity(), gw, "eve", "corr3ct");
            JunosApplication jApp = JunosApplication.getApplication();
            String dsid = jApp.getCookiePrefs(jApp.getProfile("Office")).getString("cookies", "").replaceAll(".*DSID=([0-9a-f]+).*", "$1");
            assertTrue(gw.isSessionActive(dsid));
            assertTrue(ScreensTest.find(page.getWindow().getDecorView(), page.getString(R.string.button_connect)) == null);

            // Disconnect on the card: the tunnel goes down, the gateway session ends, the card offers Connect again
            ScreensTest.click(page, page.getString(R.string.button_disconnect));
            await(() -> jApp.getVpnConn().getStateInt() == VpnService.NCUI_STATUS_DISCONNECTED
                    && !jApp.getConnectionStatusManager().isSignedIn() && !gw.isSessionActive(dsid));
            await(() -> ScreensTest.find(page.getWindow().getDecorView(), page.getString(R.string.button_connect)) != null);
        }
    }

    /** Starts the app on its native screens (with a saved profile "name,url" if given), the device online; asks for the connections page. */
    static Activity start(Application app, GatewayServer gw, String profile) throws Exception {
        StandinCa.trustInDefaults(gw.getCertificate()); // the page's own HTTPS (the test's)
        JunosApplication.acceptedNewCertDialog = true; // the user accepted the gateway's certificate
        Activity home = StartTest.launch("legacy", null, profile).activity;
        // the device is online, and the system binds the app's VPN service when the app asks
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        VpnServiceIcs service = Robolectric.buildService(VpnServiceIcs.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnServiceIcs.class), service.onBind(new Intent()));

        PageRouter.switchTo(home, R.id.menu_user_grid);
        shadowOf(Looper.getMainLooper()).idle();
        ScreensTest.click(home, home.getString(R.string.ps_page_connections));
        return home;
    }

    /** The user signs in on the sign-in page and allows the VPN: the tunnel comes up; returns the connections page then shown. */
    static Activity signIn(Application app, Activity home, Intent signIn, GatewayServer gw, String user, String password) throws Exception {
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        SignInActivity signInPage = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        WebView web = signInPage.findViewById(net.obralix.obralix.R.id.webview);
        readBy(web, browse(web, shadowOf(web).getLastLoadedUrl(), null));
        // the form as the user submits it (its realm is the page's own)
        browse(web, gw.getUrl() + "/dana-na/auth/url_default/login.cgi", "username=" + user + "&password=" + password + "&realm=" + GatewayServer.REALM);

        // the session is open at the gateway; the app binds its VPN service and the system asks the user to allow the VPN
        Intent allow = android.net.VpnService.prepare(app);
        boolean[] asked = new boolean[1];
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(signInPage).getNextStartedActivityForResult();
            asked[0] |= next != null && next.intent.filterEquals(allow);
            return asked[0];
        });
        // the user allows it: the tunnel comes up, and the connections page shows the session's card
        shadowOf(signInPage).receiveResult(allow, Activity.RESULT_OK, null);
        await(() -> JunosApplication.getApplication().getVpnConn().getStateInt() == VpnService.NCUI_STATUS_CONNECTED);
        ScreensTest.click(home, home.getString(R.string.ps_page_connections));
        return ScreensTest.follow(home);
    }

    /** Waits, running the main looper a second at a time (the VPN service polls its engine each second). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(done.getAsBoolean());
    }
}
