package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.jalnero.junos.pulse.android.controller.SessionUtil;
import net.obralix.obralix.work.TunnelTestApp;

import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.util.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The pop-ups: the key store pop-up (shows the caller's message, sends the user to the system certificate chooser with
 * the connection's alias, returns the chosen alias), the notifications screen, the host checker's remediation page,
 * the risk-score violation page opened from its notification, and the SAML single logout page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopupsTest {

    private Intent popup(String alias) {
        return new Intent(RuntimeEnvironment.getApplication(), KeyStorePopupActivity.class)
                .putExtra("profileCertificateAlias", alias)
                .putExtra("profileUrl", "https://vpn.corp.example")
                .putExtra(KeyStorePopupActivity.TITLE, "Certificate")
                .putExtra(KeyStorePopupActivity.MESSAGE, "Pick the certificate for corp");
    }

    @Test
    public void keyStorePopupReturnsTheAliasPickedInTheSystemChooser() {
        KeyStorePopupActivity activity = Robolectric.buildActivity(KeyStorePopupActivity.class, popup("corp-cert")).setup().get();
        assertEquals("Pick the certificate for corp", ((TextView) activity.findViewById(R.id.message)).getText().toString());

        activity.findViewById(R.id.ok).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        assertEquals("corp-cert", chooser.getStringExtra("alias"));

        // the system chooser answers through the KeyChain callback
        activity.alias("corp-cert");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("corp-cert", shadowOf(activity).getResultIntent().getStringExtra(KeyStorePopupActivity.SELECTED_CERTIFICATE_ALIAS));
    }

    @Test
    public void keyStorePopupWithoutAliasOrChoiceReturnsNothing() {
        KeyStorePopupActivity noAlias = Robolectric.buildActivity(KeyStorePopupActivity.class, popup("")).setup().get();
        assertTrue(noAlias.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noAlias).getResultCode());

        KeyStorePopupActivity cancelled = Robolectric.buildActivity(KeyStorePopupActivity.class, popup("corp-cert")).setup().get();
        cancelled.alias(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void notificationsScreenCountsTheActiveNotificationsAndClosesWhenNoneIsLeft() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationUtil.addPulseNotification(app, NotificationUtil.VPN_STATUS_NOTIFICATION_ID, 0);
        ActivityController<PulseNotificationActivity> controller = Robolectric.buildActivity(PulseNotificationActivity.class).setup();
        PulseNotificationActivity screen = controller.get();
        TextView count = screen.findViewById(R.id.notification_section2).findViewById(R.id.subheader_title);
        assertEquals(app.getString(R.string.active_notifications, 1), count.getText().toString());
        assertEquals(app.getString(R.string.alerts_and_notifications, app.getString(R.string.app_name)),
                ((TextView) screen.findViewById(R.id.header_title)).getText().toString());

        // the VPN went down: with nothing left to show, the screen closes when it comes back
        NotificationUtil.removePulseNotification(app, NotificationUtil.VPN_STATUS_NOTIFICATION_ID);
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }

    /** The page a pop-up's web view was given (base64, as the pop-ups load it). */
    private static String page(Activity popup) {
        WebView web = popup.findViewById(R.id.webview);
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void remediationAndRiskScorePopupsShowTheGatewaysPage() {
        Application app = RuntimeEnvironment.getApplication();
        SessionUtil.startRemediationActivity(app, "<h1>Turn the firewall on</h1>");
        Intent remediation = shadowOf(app).getNextStartedActivity();
        assertEquals("<h1>Turn the firewall on</h1>", page(Robolectric.buildActivity(RemediationHCUiLess.class, remediation).setup().get()));

        NotificationUtil.showRiskScoreViolationNotification(app, "<p>Risk score 85 is over 60</p>");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getNotification(NotificationUtil.RISK_SCORE_NOTIFICATION_ID);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("<p>Risk score 85 is over 60</p>", page(Robolectric.buildActivity(RiskScoreViolationActivity.class, tap).setup().get()));
        assertNull(shadowOf(nm).getNotification(NotificationUtil.RISK_SCORE_NOTIFICATION_ID));
    }

    @Test
    public void remediationPopupWithoutAPageCloses() {
        Application app = RuntimeEnvironment.getApplication();
        SessionUtil.startRemediationActivity(app, null);
        Intent remediation = shadowOf(app).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(RemediationHCUiLess.class, remediation).setup().get().isFinishing());
    }

    @Test
    @Config(application = TunnelTestApp.class)
    public void samlLogoutPopupLoadsTheLogoutPageAndReportsTheGatewaysAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = new Intent(app, SAMLLogoutViewController.class).putExtra("SAMLLogoutURL", "https://idp.corp.example/slo?req=7");
        SAMLLogoutViewController popup = Robolectric.buildActivity(SAMLLogoutViewController.class, open).setup().get();
        WebView web = ((SAMLLogoutFragment) popup.getFragmentManager().findFragmentById(R.id.SAMLfragment_container)).getWebView();
        assertEquals("https://idp.corp.example/slo?req=7", shadowOf(web).getLastLoadedUrl());

        // the identity provider sends the browser back to the gateway's logout page
        WebViewClient client = shadowOf(web).getWebViewClient();
        String back = "https://vpn.corp.example/dana-na/auth/saml-logout.cgi?id=7";
        client.shouldOverrideUrlLoading(web, back);
        client.onPageFinished(web, back);
        assertTrue(popup.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals("net.SAMLSingleLogout.notifier", done.getAction());
        assertTrue(done.getBooleanExtra("SAMLLogoutResponse", false));
    }
}
