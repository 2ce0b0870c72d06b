package net.obralix.modules.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.obralix.modules.workspace.AdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Set;

/** The device rules the workspace's jobs rest on, answered by the wrapper as the application builds it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidWrapperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

    @Test
    public void expiringPasswordOpensTheSetPasswordScreenOnceExpired() {
        ComponentName admin = AdminReceiver.getComponentName(app);
        shadowOf(dpm).setActiveAdmin(admin);
        // The expiry is one day (86,400,000 ms) ahead, so the warning must not open any screen
        // yet.
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() + 86_400_000L);
        new AdminReceiver().onPasswordExpiring(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The expiry is now one minute (60,000 ms) past, so the password screens open.
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() - 60_000L);
        // The two started actions are compared as a set, so the order they start in is not
        // checked.
        new AdminReceiver().onPasswordExpiring(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING));
        // Outside a managed profile the parent password is the same one, so both screens open.
        assertEquals(Set.of(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD),
                Set.of(shadowOf(app).getNextStartedActivity().getAction(), shadowOf(app).getNextStartedActivity().getAction()));
    }

    @Test
    public void dataSaverRestrictsOnlyAMeteredNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(true);
        // A connected mobile network with data saver enabled is the restricted case.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        AndroidWrapper wrapper = new AndroidWrapper(app, dpm);
        assertTrue(wrapper.isNetworkRestricted());
        // A whitelisted status exempts the app from data saver, so nothing is restricted.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        assertFalse(wrapper.isNetworkRestricted());
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // Wi-Fi under the same enabled status is not restricted, so the answer depends on the
        // network type as well as the status.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(wrapper.isNetworkRestricted());
    }

    @Test
    public void failedPushRegistrationIsShownToTheUser() {
        AndroidWrapper wrapper = new AndroidWrapper(app, dpm);
        wrapper.setMainActivityClass("net.obralix.pws.ui.LaunchActivity");
        wrapper.onGcmRegistrationFailed();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is shown, and its text is the registration-failure string.
        assertEquals(1, shown.size());
        assertEquals(app.getString(net.obralix.obralix.R.string.error_register_failed),
                String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
