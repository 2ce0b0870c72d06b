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

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.util.SettingsUtil;

import net.obralix.obralix.work.TunnelTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GatewayServer;
import standin.StandinCa;

/**
 * The retry jobs on NetworkTaskService: gateway recovery (job 110) asks for the gateway retry; a
 * sign-in that lost the network books job 57, which signs in again with the profile's certificate.
 */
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

    @Test
    public void gatewaysStillDownAreRetriedAfterOneRecovers() throws Exception {
        JobScheduler js = (JobScheduler) JunosApplication.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        new GatewayRecoveryScheduler().startRecovery(java.util.Arrays.asList(
                gson.fromJson("{\"gatewayUri\":\"gw1.example.com\"}", SDPGatewayProfile.class),
                gson.fromJson("{\"gatewayUri\":\"gw2.example.com\"}", SDPGatewayProfile.class)),
                new Handler(Looper.getMainLooper()));
        // each round the retry reports every gateway: first gw1 is back and gw2 not, then gw2 alone
        for (String[] round : new String[][] {{"gw1.example.com", "gw2.example.com"}, {"gw2.example.com"}}) {
            js.cancelAll();
            for (String gw : round) {
                SettingsUtil.setStringValueForKey(gw, gw.startsWith("gw1") ? "true" : "false");
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(java.util.Arrays.toString(round), 110, js.getPendingJob(110).getId());
        }
    }

    @Test
    public void signInWithoutNetworkBooksCertificateRetryJob() throws Exception {
        JunosApplication app = JunosApplication.getApplication();
        StandinCa ca = new StandinCa("Device CA");
        KeyPair kp = StandinCa.newKeyPair(2048);
        X509Certificate cert = ca.issue("CN=field-tablet", kp.getPublic(), 30, null);
        File p12 = new File(app.getFilesDir(), "field.p12");
        Files.write(p12.toPath(), java.util.Base64.getDecoder().decode(ca.pkcs12("field", kp.getPrivate(), cert, "t0ken")));

        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        JunosDbAdapter db = new JunosDbAdapter(app);
        db.createProfile("Field", "https://127.0.0.1:" + closed, null, null, null, p12.getPath(), p12.getPath(),
                JunosDbAdapter.FLAG_LOCAL_CERT, "u-1", null, null, "", 0, 0, null);
        SettingsUtil.setStringValueForKey(db.getCertPasswordKey("Field"), "t0ken");
        db.refreshProfileContents();
        app.setAutoReconnect("Field", true);
        app.setActiveProfileName("Field");

        // the session's sync finds no gateway: the retry job is booked for the profile
        Session session = new Session("127.0.0.1:" + closed, "ua", (byte) 1);
        session.setCookieString("DSID=expired");
        session.startSyncWithServer();
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (int i = 0; i < 100 && js.getPendingJob(57) == null; i++) Thread.sleep(50);
        JobInfo job = js.getPendingJob(57);
        assertEquals("Field", job.getExtras().getString("profile_name"));

        // the network is back (the gateway answers now); the job signs in with the certificate
        try (GatewayServer gw = new GatewayServer("nobody", "-").trustClientCertificates(ca.cert).start()) {
            db.updateProfile(db.getProfileId("Field", null), "Field", gw.getUrl(), null, null, null, p12.getPath(),
                    p12.getPath(), JunosDbAdapter.FLAG_LOCAL_CERT, null, null, "", 0, 0, null);
            db.refreshProfileContents();
            NetworkTaskService svc = Robolectric.buildService(NetworkTaskService.class).create().get();
            assertTrue(svc.onStartJob(params(job.getExtras())));
            // the session syncs to its last page, the bookmarks
            for (int i = 0; i < 200 && !gw.getRequests().toString().contains("webbookmarks"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String cookies = app.getCookiePrefs(null).getString("cookies", "");
            String dsid = cookies.split("DSID=")[1].split(";")[0].replace("\"", "");
            assertTrue(cookies, gw.isSessionActive(dsid));
            assertTrue(app.getConnectionStatusManager().isSignedIn());
        }
    }
}
