package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import java.util.List;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.provisioning.SettingsStore;
import net.jalnero.junos.pulse.android.room.AppDatabaseProvider;
import net.jalnero.junos.pulse.android.room.Profile2;
import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.obralix.obralix.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.GatewayServer;

/** Onboarding from the gateway's device-registration answer, started as the app starts OnboardActivity. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Test
    public void registrationAnswerProvisionsCertificateVpnAndWifi() throws Exception {
        try (GatewayServer gw = new GatewayServer("dee", "onb0ard").addWifiNetwork("CorpWifi", "wifi-pass-77").start()) {
            String dsid = SessionJobsTest.formSignIn(gw, "dee", "onb0ard");
            JunosApplication.acceptedNewCertDialog = true; // the user accepted the gateway's certificate
            Context app = RuntimeEnvironment.getApplication();
            Intent start = new Intent(app, OnboardActivity.class).putExtra("HOST", gw.getHost())
                    .putExtra("COOKIE", "DSID=" + dsid).putExtra("USER_NAME", "dee");
            OnboardActivity activity = Robolectric.buildActivity(OnboardActivity.class, start).setup().get();

            SessionJobsTest.awaitMain(() -> activity.getFragmentManager().findFragmentByTag("OnboardStart") != null);
            press(activity, "OnboardStart", DialogInterface.BUTTON_POSITIVE);
            // the root certificate of the profile goes to the system's installer
            Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertArrayEquals(gw.getCertificate().getEncoded(), install.getByteArrayExtra("CERT"));
            shadowOf(activity).receiveResult(install, Activity.RESULT_OK, null);

            SessionJobsTest.awaitMain(() -> activity.getFragmentManager().findFragmentByTag("OnboardFinish") != null);
            List<Profile2> vpn = AppDatabaseProvider.getDatabase(app).profileDao()
                    .getByName("Corporate VPN (" + app.getString(R.string.enterprise_vpn_profile_suffix) + ")");
            assertEquals("dee", vpn.get(0).getUsername());
            assertEquals(GatewayServer.REALM, vpn.get(0).getRealm());
            WifiConfiguration wifi = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().get(0);
            assertEquals("\"CorpWifi\"", wifi.SSID);
            assertEquals("\"wifi-pass-77\"", wifi.preSharedKey);
            assertNotNull(((DialogFragment) activity.getFragmentManager().findFragmentByTag("OnboardFinish")).getDialog());
        }
    }

    @Test
    public void aLostSessionIsRecordedAsAFailedOnboarding() throws Exception {
        try (GatewayServer gw = new GatewayServer("dee", "onb0ard").start()) {
            JunosApplication.acceptedNewCertDialog = true; // the user accepted the gateway's certificate
            Intent start = new Intent(RuntimeEnvironment.getApplication(), OnboardActivity.class).putExtra("HOST", gw.getHost())
                    .putExtra("COOKIE", "DSID=0123456789abcdef").putExtra("USER_NAME", "dee"); // a session the gateway has ended
            OnboardActivity activity = Robolectric.buildActivity(OnboardActivity.class, start).setup().get();

            SessionJobsTest.awaitMain(() -> activity.getFragmentManager().findFragmentByTag("OnboardErrorFailed") != null);
            assertNotNull(activity.getFragmentManager().findFragmentByTag("OnboardErrorFailed"));
            assertEquals(4, SettingsStore.getOnBoardingStatus()); // failed, not done (3)
        }
    }

    static void press(Activity activity, String tag, int button) {
        ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog())
                .getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
