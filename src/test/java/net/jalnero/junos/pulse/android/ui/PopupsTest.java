package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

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
 * The notifications screen and the key store pop-up: shows the caller's message, sends the user to the system certificate
 * chooser with the connection's alias, and returns the chosen alias.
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
}
