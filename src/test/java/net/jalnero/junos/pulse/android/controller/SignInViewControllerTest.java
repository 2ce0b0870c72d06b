package net.jalnero.junos.pulse.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.rsa.securidlib.android.SoftTokenTestData;
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.vpn.VPNManager;
import net.obralix.obralix.R;
import standin.GatewayServer;
import standin.StandinCa;

/**
 * Sign-in with user name and password in the sign-in view. The WebView loads no pages here: the
 * test is the page, fetching from the gateway stand-in what the view loads, keeping the cookies in
 * the CookieManager and reporting each page to the view's own WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInViewControllerTest {
    private WebView web;

    /** Loads a page as the WebView would: cookies, redirects, then onPageStarted and onPageFinished. Returns its HTML. */
    public static String browse(WebView web, String url, String form) throws Exception {
        while (true) {
            // Only HTTPS URLs work here: any other connection is not an HttpsURLConnection, and
            // the cast fails.
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand, so every hop's cookies are stored and its Location
            // is resolved.
            c.setInstanceFollowRedirects(false);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) c.setRequestProperty("Cookie", cookies);
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            // Reading headers sends the request. Cookies are stored before the redirect check, so
            // a redirect's Set-Cookie is kept too.
            for (String set : c.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
                CookieManager.getInstance().setCookie(url, set);
            }
            if (c.getResponseCode() / 100 == 3) {
                // Location may be relative; it is resolved against the URL just fetched.
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                // After a redirect the next request is a GET without the form.
                form = null;
                continue;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) { in.transferTo(body); }
            // Only the final page is reported, started then finished; the main looper then runs
            // what the view posted.
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /** The page answers the view's script that reads it, as window.HTMLOUT.parseHtmlPage. */
    private void pageReadBy(String html) throws Exception {
        // By now the view must have answered the page by loading its read script.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.parseHtmlPage"));
        readBy(web, html);
    }

    /** The page answers the view's script that reads it; returns the script the view fills the form with. */
    public static String readBy(WebView web, String html) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method parse = bridge.getClass().getMethod("parseHtmlPage", String.class);
        // The bridge's class may not be public; without setAccessible, invoke could throw
        // IllegalAccessException.
        parse.setAccessible(true);
        parse.invoke(bridge, "<head>" + html + "</head>");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String filled(String script, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(script);
        // A script that does not fill this field fails the test here; group 1 is the filled value.
        assertTrue(m.find());
        return m.group(1);
    }

    /** Starts sign-in for a saved profile of this user (certificate and key paths as saved) up to the filled sign-in page. */
    private void openSignInPage(GatewayServer gw, String user, String certPath, String keyPath, boolean legacy) throws Exception {
        // the device is on a network with internet access
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        StandinCa.trustInDefaults(gw.getCertificate()); // the page's own HTTPS (the test's)
        JunosApplication.acceptedNewCertDialog = true;
        JunosDbAdapter db = new JunosDbAdapter(RuntimeEnvironment.getApplication()).open();
        // certPath and keyPath go into the saved profile as given; the soft-token test passes
        // "Token_RSA" and a serial.
        long id = db.createProfile("Office", gw.getUrl(), user, GatewayServer.REALM, "", certPath, keyPath, 0, "uuid-office", null, "", "", 0, 0, null);
        db.refreshProfileContents();
        db.close();
        Bundle start = new Bundle();
        start.putBoolean("pulse_start_vpn", true);
        start.putLong("profileId", id);
        if (legacy) { // the native screens' sign-in activity, started as VpnManager starts it
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtras(start);
            web = Robolectric.buildActivity(SignInActivity.class, intent).setup().get().findViewById(R.id.webview);
        } else {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            web = new WebView(host);
            host.setContentView(web); // shown in the sign-in screen
            SignInViewController.getInstance(new SignInCallback() {
                public void onStart() { }
                public void onUrlLoaded(String url) { }
                public void onResult(boolean canceled, String url) { }
                public void onCancel() { }
                public void onError(int what, String msg) { }
            }).init(host, web, start);
        }

        // Fetches the first page the view asked for and lets the view read it, which leaves the
        // form-filling script as the last load.
        pageReadBy(browse(web, shadowOf(web).getLastLoadedUrl(), null));
    }

    /** Starts sign-in for a saved profile of this user and signs in with the password the user types. */
    private String signIn(GatewayServer gw, String user, String typedPassword, boolean legacy) throws Exception {
        openSignInPage(gw, user, "", "", legacy);
        // the view fills the form from the profile; the user types the password and submits
        String script = shadowOf(web).getLastLoadedUrl();
        // The user name and realm are taken from what the view filled in; only the password comes
        // from the typed value.
        String form = "username=" + URLEncoder.encode(filled(script, "input.name == 'username'\\) \\{\\s*input.value = '([^']*)'"), "UTF-8")
                + "&password=" + URLEncoder.encode(typedPassword, "UTF-8")
                + "&realm=" + URLEncoder.encode(filled(script, "var realmparam = '([^']*)'"), "UTF-8");
        return browse(web, gw.getUrl() + "/dana-na/auth/url_default/login.cgi", form);
    }

    @Test
    public void passwordSignInSavesTheSessionCookie() throws Exception {
        passwordSignIn(false);
    }

    @Test
    public void passwordSignInInTheLegacySignInActivity() throws Exception {
        passwordSignIn(true);
    }

    private void passwordSignIn(boolean legacy) throws Exception {
        try (GatewayServer gw = new GatewayServer("eve", "corr3ct").start()) {
            signIn(gw, "eve", "corr3ct", legacy);
            JunosApplication app = JunosApplication.getApplication();
            String cookies = app.getCookiePrefs(app.getProfile("Office")).getString("cookies", "");
            // The DSID value is cut from the saved cookie string. Without a DSID, replaceAll
            // returns the whole string and the session check fails.
            assertTrue(gw.isSessionActive(cookies.replaceAll(".*DSID=([0-9a-f]+).*", "$1")));
            assertEquals(gw.getHost(), app.getCookiePrefs(app.getProfile("Office")).getString("connection", ""));
            // Waits until the sign-in has made the gateway serve the bookmarks page.
            SessionJobsTest.awaitMain(() -> gw.getRequests().contains("GET /dana/home/webbookmarks_mobile_webkit.cgi"));
            assertTrue(app.getConnectionStatusManager().isSignedIn());
        }
    }

    @Test
    public void wrongPasswordShowsTheGatewaysRefusal() throws Exception {
        try (GatewayServer gw = new GatewayServer("eve", "corr3ct").start()) {
            String page = signIn(gw, "eve", "wrong", false);
            assertTrue(page.contains("Invalid username or password"));
            // The WebView stays visible after the refusal.
            assertEquals(View.VISIBLE, web.getVisibility());
            assertFalse(JunosApplication.getApplication().getConnectionStatusManager().isSignedIn());
        }
    }

    @Test
    public void softTokenCodeIsFilledInForThePin() throws Exception {
        SoftTokenTestData.newProcess();
        RSASecurIDLibHelper tokens = RSASecurIDLibHelper.getInstance(RuntimeEnvironment.getApplication());
        String serial = tokens.importTokenFromCTF(
                SoftTokenTestData.ctf2("000555666777", 4 | 8 | 16, 13000, SoftTokenTestData.SEED, "", ""), "");
        try (GatewayServer gw = new GatewayServer("eve", "corr3ct").start()) {
            openSignInPage(gw, "eve", "Token_RSA", serial, false); // a profile that signs in with this soft token
            // the page's form now asks for the PIN and posts it to the app
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("form.action = 'junospulse://'"));
            // Codes are read before and after the submit; the token may roll over to its next code
            // in between, so either one is accepted.
            String before = tokens.getTokenCode(serial, "2468").getOtp();
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "junospulse://?tz_offset=&username=eve&password=2468&realm=Users&btnSubmit=Sign+In"));
            String after = tokens.getTokenCode(serial, "2468").getOtp();
            String filled = filled(shadowOf(web).getLastLoadedUrl(), "passwordInput.value = '([0-9]*)'");
            assertTrue(filled, filled.equals(before) || filled.equals(after));
            // The filled form is then submitted to the gateway's login.cgi.
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("form.action = 'login.cgi';form.submit()"));
        }
    }

    @Test
    public void savedSessionIsResumedWithoutSigningInAgain() throws Exception {
        try (GatewayServer gw = new GatewayServer("eve", "corr3ct").start()) {
            signIn(gw, "eve", "corr3ct", true);
            JunosApplication app = JunosApplication.getApplication();
            SessionJobsTest.awaitMain(() -> synced(app));
            // Cleared so that synced() below sees only broadcasts from the resume.
            shadowOf(app).clearBroadcastIntents();
            // resumed as the VPN screens resume it: the saved cookies and gateway open the sign-in activity
            new VPNManager(app, app.getPackageName(), app).resumeSignIn((cookies, host, knox, id) ->
                    SignInActivity.startActivity(app, cookies, host, knox, id));
            Intent resume = shadowOf(app).getNextStartedActivity();
            assertTrue(resume.getBooleanExtra(SignInActivity.PULSE_RESUME_VPN, false));
            Robolectric.buildActivity(SignInActivity.class, resume).setup();
            SessionJobsTest.awaitMain(() -> synced(app));
            assertEquals(2, count(gw, "GET /dana/home/webbookmarks_mobile_webkit.cgi")); // synced again
            // The one POST is the first sign-in's; the resume adds none.
            assertEquals(1, count(gw, "POST /dana-na/auth/url_default/login.cgi")); // with the saved session
            assertTrue(app.getConnectionStatusManager().isSignedIn());
        }
    }

    private static boolean synced(JunosApplication app) {
        // True once a broadcast reports that the session sync is complete.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                Session.Listener.SESSION_SYNC_COMPLETE.equals(i.getStringExtra(Session.Listener.SESSION_STATE)));
    }

    private static long count(GatewayServer gw, String request) {
        return gw.getRequests().stream().filter(request::equals).count();
    }
}
