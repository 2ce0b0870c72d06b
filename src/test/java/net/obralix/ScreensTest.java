package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.pws.R;
import net.obralix.pws.ui.ActivityEditConnection;
import net.obralix.pws.ui.DpcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ControllerServer;

/**
 * The native screens (-Dstart.ui=legacy), opened from the program's start and used as a user would:
 * entries typed into their fields, rows and buttons clicked, the screens they start followed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Job 1: the first-run screen refuses a malformed entry and takes a gateway's URL to the new-connection form. */
    @Test
    public void loginTakesAGatewayUrlToTheNewConnectionForm() throws Exception {
        ControllerServer.start();
        String gateway = ControllerServer.gatewayFront();
        Activity login = StartTest.launch("legacy", null, null).activity;
        EditText field = login.findViewById(R.id.domain_edit_text);
        TextView error = login.findViewById(R.id.error_url);

        for (String refused : new String[] {"", "corp portal"}) {
            field.setText(refused);
            click(login, "Next");
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(login).peekNextStartedActivity());
        }
        assertEquals(View.VISIBLE, error.getVisibility());

        field.setText(gateway);
        assertEquals(View.GONE, error.getVisibility());
        click(login, "Next");
        SessionJobsTest.awaitMain(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity form = follow(login);
        assertEquals(ICheckProvisioningMode.ApplicationMode.VPN, DpcApplication.getAppMode());
        assertEquals(ActivityEditConnection.class, form.getClass());
        assertEquals(gateway, ((EditText) form.findViewById(R.id.edit_connection_url)).getText().toString());
    }

    /** Follows the activities started from the given one, as the system would, to the screen that stays. */
    static Activity follow(Activity activity) throws Exception {
        for (int hops = 0; hops < 6; hops++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = Robolectric.buildActivity(StartTest.activityClass(RuntimeEnvironment.getApplication(), next), next)
                    .setup().get();
        }
        return activity;
    }

    /** Clicks the visible view that shows the given text. */
    static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, v != null);
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
