package net.obralix.modules.alwaysonvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Always-on: the system starts the VPN service; with an always-on managed configuration the service
 * wakes the app (AlwaysOnVpnReceiver), which creates the profile and opens its sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnStartTest {
    @Test
    public void systemStartOfTheServiceSignsInToTheAlwaysOnProfile() {
        Bundle b = new Bundle();
        b.putString("profile_name", "Corp");
        b.putString("url", "https://corp.example.com");
        b.putString("vpn_trigger_type", "2"); // VpnProfile.Trigger.AlwaysOn
        assertEquals(VpnProfile.Trigger.AlwaysOn, systemStartSignsInTo("Corp", b).getTrigger());
    }

    /** The system starts the service with the configuration {@code b}: the app signs in to the profile {@code name}. */
    static VpnProfile systemStartSignsInTo(String name, Bundle b) {
        Application app = RuntimeEnvironment.getApplication();
        // The configuration is set before the service starts, because that start is what wakes the
        // receiver that reads it.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE))
                .setApplicationRestrictions(app.getPackageName(), b);

        // The system start is modelled as create plus one start command with flags 0 and start id
        // 1; the service is never bound here.
        Robolectric.buildService(VpnServiceIcs.class).create().startCommand(0, 1);
        // Runs what the start posted to the main looper, so the receiver has enqueued its job
        // before the pending-job check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(5741)); // the receiver enqueued the work
        // StartAppService's job, as the job scheduler runs it for the enqueued work
        Robolectric.buildService(StartAppService.class).create().get()
                .onHandleWork(new Intent(AlwaysOnVpnProfileState.ACTION_START_CONNECTION));
        // Lets the work's posted steps, profile creation and the sign-in activity start, run
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        VpnProfile profile = JunosApplication.getApplication().getProfile(name);
        assertNotNull(profile);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertNotNull(signIn);
        assertTrue(signIn.getBooleanExtra("pulse_start_vpn", false));
        // The -1 default makes a missing profileId extra fail against the stored profile's id.
        assertEquals(profile.getDatabaseId(), signIn.getLongExtra("profileId", -1));
        return profile;
    }
}
