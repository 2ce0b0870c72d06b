package net.obralix.modules.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Base64;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpn.UILessConnection;
import net.obralix.modules.vpn.OnDemandVPN;
import net.obralix.pws.ui.OnDemandInfoActivity;
import net.obralix.pws.ui.TransparentPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayServer;
import standin.StandinCa;

/**
 * On-demand: signed in to a gateway that allows VPN, a managed configuration with an on-demand
 * trigger arrives; the app creates the on-demand profile, shows the on-demand info, and once the user
 * accepts it and gives VPN consent, the presenter asks for a new sign-in by notification.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDemandStartTest {
    /**
     * Any broadcast so far that carried SESSION_SYNC_COMPLETE counts, including ones sent before
     * the wait began.
     */
    private static boolean syncCompleted() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Session.Listener.SESSION_SYNC_COMPLETE.equals(i.getStringExtra(Session.Listener.SESSION_STATE))) return true;
        }
        return false;
    }

    @Test
    public void managedOnDemandProfileStartsAfterSignIn() throws Exception {
        java.security.Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        Application app = RuntimeEnvironment.getApplication();
        StandinCa ca = new StandinCa("Device CA");
        try (GatewayServer gw = new GatewayServer("nobody", "-").mobileParams().trustClientCertificates(ca.cert).start()) {
            JunosApplication.acceptedNewCertDialog = true;
            // certificate sign-in, as UILessConnectionTest does it
            KeyPair kp = StandinCa.newKeyPair(2048);
            File p12 = new File(app.getFilesDir(), "cert.p12");
            Files.write(p12.toPath(), Base64.getDecoder().decode(
                    ca.pkcs12("device", kp.getPrivate(), ca.issue("CN=cert", kp.getPublic(), 30, null), "p12pass")));
            JunosDbAdapter db = new JunosDbAdapter(app).open();
            db.createProfile("cert", gw.getUrl(), "", "", "", p12.getPath(), "", 0, "uuid-cert", null, "", "", 0, 0, null);
            SettingsUtil.setStringValueForKey(db.getCertPasswordKey("cert"), "p12pass");
            db.refreshProfileContents();
            db.close();
            new UILessConnection(app, JunosApplication.getApplication().getProfile("cert")).certificateLogin();
            // Waits for the session sync, after which the gateway's VPN permission is known.
            SessionJobsTest.awaitMain(OnDemandStartTest::syncCompleted);
            // The gateway must allow VPN, which is this scenario's precondition for the on-demand
            // start.
            assertTrue(JunosApplication.getApplication().isVpnEnabled());

            Bundle b = new Bundle();
            b.putString("profile_name", "Corp");
            b.putString("url", gw.getUrl());
            b.putString("vpn_trigger_type", "1"); // VpnProfile.Trigger.OnDemand
            shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE))
                    .setApplicationRestrictions(app.getPackageName(), b);
            // This broadcast is what makes the app read the new managed configuration.
            app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            // A one-element array lets the lambda hand out the match; each poll consumes a started
            // activity, so non-matching ones are skipped.
            Intent[] started = {null};
            SessionJobsTest.awaitMain(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                    && OnDemandInfoActivity.class.getName().equals(started[0].getComponent().getClassName()));

            VpnProfile corp = JunosApplication.getApplication().getProfile("Corp");
            assertNotNull(corp);
            assertEquals(VpnProfile.Trigger.OnDemand, corp.getTrigger());
            assertEquals(OnDemandInfoActivity.class.getName(), started[0].getComponent().getClassName());

            // the user accepts the info dialog
            Robolectric.buildActivity(OnDemandInfoActivity.class, started[0]).setup();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the accept click, which starts the permission screen.
            shadowOf(Looper.getMainLooper()).idle();
            // the permission screen asks the system for VPN consent, and the user gives it
            Intent permission = shadowOf(app).getNextStartedActivity();
            assertEquals(TransparentPermissionActivity.class.getName(), permission.getComponent().getClassName());
            TransparentPermissionActivity screen = Robolectric.buildActivity(TransparentPermissionActivity.class, permission).setup().get();
            // The consent request is started by the screen, not the application, so it is read
            // from the activity's shadow.
            Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
            // Idling for 200 ms runs tasks posted with short delays as well as immediate ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // the new on-demand profile ended the other profile's session (VpnProfileManager), so the
            // presenter does not resume it: it stays Initialized and posts its notification
            assertEquals(OnDemandVPN.State.Initialized, OnDemandPresenter.getInstance(app).getOnDemandVPNState());
            // The notification is looked up by the id the presenter posts it under.
            assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(574136));
        }
    }
}
