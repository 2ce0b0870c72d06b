package net.jalnero.junos.pulse.android.network.schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;

import net.obralix.obralix.work.TunnelTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Gateway recovery: the scheduler books job 110 on NetworkTaskService, which asks for the retry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TunnelTestApp.class)
public class GatewayRecoveryJobTest {
    /** The parameters the system hands the job: only its extras matter here. */
    private static JobParameters params(PersistableBundle extras) throws Exception {
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] t = c.getParameterTypes();
            if (!java.util.Arrays.asList(t).contains(PersistableBundle.class)) continue;
            Object[] a = new Object[t.length];
            for (int i = 0; i < t.length; i++) {
                if (t[i] == PersistableBundle.class) a[i] = extras;
                else if (t[i] == boolean.class) a[i] = false;
                else if (t[i] == int.class) a[i] = 0;
                else if (t[i] == long.class) a[i] = 0L;
            }
            c.setAccessible(true);
            return (JobParameters) c.newInstance(a);
        }
        throw new AssertionError("no JobParameters constructor");
    }

    @Test
    public void recoveryJobAsksForGatewayRetry() throws Exception {
        JunosApplication app = JunosApplication.getApplication();
        // a gateway of the session, as the controller's JSON gives it
        SDPGatewayProfile gw = new com.google.gson.Gson().fromJson("{\"gatewayUri\":\"gw1.example.com\"}", SDPGatewayProfile.class);
        new GatewayRecoveryScheduler().startRecovery(Collections.singletonList(gw), new Handler(Looper.getMainLooper()));

        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(110, job.getId());
        assertEquals(NetworkTaskService.class.getName(), job.getService().getClassName());

        NetworkTaskService svc = Robolectric.buildService(NetworkTaskService.class).create().get();
        assertTrue(svc.onStartJob(params(job.getExtras())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("net.obralix.modules.receiver.GATEWAY_SESSION_RETRY", sent.getAction());
        assertEquals("net.obralix.modules.receiver.SdpGatewayRetryReceiver", sent.getComponent().getClassName());
    }
}
