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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ControllerServer;

/**
 * ZTA enrollment as the app runs it (MainApplication registers ProtoImpl and SdpPresenter): the
 * controller is named by discovery, the JS side shows the WebEnrollmentView with its enrollment
 * URL, the user signs in on the controller's login page, and the view's EnrollmentController
 * registers the session token and has the SDP presenter enrol the device.
 */
abstract class EnrollmentViewDriver {
    /**
     * Kept for subclasses, which go on using the JS side and prefs after enroll.
     */
    JsSide js;
    IAndroidWrapper wrapper;
    private WebView web;

    /** Fetches a page as the WebView would, asking the view's client before following a redirect. */
    private void browse(String url, String form) throws Exception {
        // The client that the WebEnrollmentView manager set on the view.
        WebViewClient client = shadowOf(web).getWebViewClient();
        while (url != null) {
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand, so the view's client sees each hop as the WebView
            // would show it.
            c.setInstanceFollowRedirects(false);
            if (form != null) {
                c.setDoOutput(true);
                // The form is posted on the first request only; form is cleared below, so later
                // hops are plain GETs.
                try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            // Cookies from every hop, redirects included, go into CookieManager under the URL that
            // set them.
            for (java.util.Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
                for (String set : h.getValue()) CookieManager.getInstance().setCookie(url, set);
            }
            // Location is resolved against the current URL, so relative redirects work. Only 3xx
            // responses have a next hop.
            String next = c.getResponseCode() / 100 == 3 ? new URL(new URL(url), c.getHeaderField("Location")).toString() : null;
            client.onPageFinished(web, url);
            form = null;
            // When the client takes over a redirect, the browse stops there, as the WebView would
            // not load that URL.
            if (next != null && client.shouldOverrideUrlLoading(web, next)) return;
            url = next;
        }
    }

    /** Enrols a new user's device from the enrollment view; returns the events JS received. */
    List<String> enroll(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = ControllerServer.start();
        ControllerServer.addUser(user, password);
        js = new JsSide(app);
        js.attach(null);
        wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

        // discovery named a ZTA controller: its auth type is asked, and the enrol URL it gives kept
        AuthTypeMsg authType = new AuthTypeMsg();
        authType.url = base;
        authType.realm = "https://users.acme.example";
        ModuleRegistry.getProxy(this, IWorkspaceRestProtocol.class, null).getAuthType(authType);
        // Getting the auth type is asynchronous; SDP version 3 marks the controller as a ZTA one.
        SessionJobsTest.awaitMain(() -> wrapper.getSdpVersion() == SDPEnrollmentController.SDPVersion.VERSION_3);
        // Stores the enrol URL under the key that discovery would use.
        wrapper.getPrefs().putString(ZtaManagerImpl.Companion.getEnrollUrlKey(), base + "/login/enroll");

        // JS adds the ZTA connection, then shows the enrollment view with its URL
        JsSide.Result added = js.call(new NativeModulePackage().createNativeModules(js.context), "ConnectionControl.addConnection",
                JavaOnlyMap.of("connectionName", "Acme ZTA", "serverURL", base, "connectionType", "2"));
        // "resolve: 0" is the promise result for a connection that was added.
        assertEquals("resolve: 0", added.get());
        ViewManager manager = null;
        for (ViewManager m : new NativeModulePackage().createViewManagers(js.context)) {
            // Looked up by name; if no manager were registered under it, createView below would
            // fail with a NullPointerException.
            if (m.getName().equals("WebEnrollmentView")) manager = m;
        }
        web = (WebView) manager.createView(1, new ThemedReactContext(js.context, app), null, null, null);
        manager.updateProperties(web, new ReactStylesDiffMap(JavaOnlyMap.of("enrollmentURL", base + "/login/enroll")));
        // Setting enrollmentURL makes the view load that URL.
        String loginPage = shadowOf(web).getLastLoadedUrl();
        assertEquals(base + "/login/enroll", loginPage);

        // the user signs in on the controller's login page
        browse(loginPage, "username=" + user + "&password=" + password);
        // Completion is signalled to JS as an event, asynchronously.
        SessionJobsTest.awaitMain(() -> js.events.stream().anyMatch(e -> e.startsWith("ztaEventEnrollmentCompleted")));
        System.out.println("requests " + ControllerServer.REQUESTS + "\nevents to JS " + js.events);
        return js.events;
    }

}
