package net.obralix.appvisiblity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageInfo;

import com.dorbeno.api.JsonWrapper;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.AppVisibilityUtil;
import net.obralix.TestEnrollment;
import net.obralix.appvisibility.manager.AppVisibilityManager;
import net.obralix.appvisibility.storage.AppVisibilityDbHelper;
import net.obralix.appvisibility.storage.dao.HostConnectionDao;
import net.obralix.appvisiblity.config.model.AppVisibilityConfigurationEntity;
import net.obralix.appvisiblity.reporting.AggregatorJobService;
import net.obralix.appvisiblity.reporting.ReportingJobService;
import net.obralix.appvisiblity.reporting.ReportingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ControllerServer;

/**
 * App visibility from the policy's configuration to the controller: the configuration schedules
 * the aggregator and reporting jobs, the tunnel's new flows are tagged with the app that opened
 * them and stored, the aggregator job folds the window into a report, and the reporting job sends
 * it to the controller, which acknowledges it (the report leaves the queue).
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the distinct instrumentation config): a fresh start of the app
@Config(shadows = ShadowConnectionOwners.class, instrumentedPackages = "net.obralix.analytics")
public class AppVisibilityJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void taggedFlowsAreStoredAggregatedAndReported() throws Exception {
        String deviceId = TestEnrollment.enroll(app);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.versionName = "4.2";
        shadowOf(app.getPackageManager()).installPackage(mail);
        shadowOf(app.getPackageManager()).setNameForUid(10123, "com.example.mail");
        ShadowConnectionOwners.UID_BY_SOURCE_PORT.put(40001, 10123);

        // as the policy's apply step gives it
        AppVisibilityManager.getInstance().setConfiguration(JsonWrapper.fromJson(
                "{\"enabled\":true,\"aggregate_duration_hours\":1,\"report_frequency_hours\":6,"
                        + "\"network_access\":\"Wifi And Cellular\",\"apps\":[{\"package_name\":\"com.example.mail\",\"config\":{\"request_count\":true}}]}",
                AppVisibilityConfigurationEntity.class));
        List<String> jobs = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            jobs.add(job.getService().getClassName());
        }
        assertTrue(jobs.toString(), jobs.contains(AggregatorJobService.class.getName()));
        assertTrue(jobs.toString(), jobs.contains(ReportingJobService.class.getName()));

        // two flows of the mail app and one nobody configured, as the tunnel reports them
        AppVisibilityUtil.notifyConnectionFromSourcePort(app, "mail.corp.example", 40001, "10.1.0.7", 443);
        AppVisibilityUtil.notifyConnectionFromSourcePort(app, "mail.corp.example", 40001, "10.1.0.7", 443);
        AppVisibilityUtil.notifyConnectionFromSourcePort(app, "chat.corp.example", 40002, "10.1.0.9", 443);
        HostConnectionDao connections = new HostConnectionDao(new AppVisibilityDbHelper(app));
        TestEnrollment.await(() -> connections.getAll().size() == 2);

        Robolectric.setupService(AggregatorJobService.class).onStartJob(null);
        TestEnrollment.await(() -> ReportingUtil.createReport(app) != null);
        Robolectric.setupService(ReportingJobService.class).onStartJob(null);
        TestEnrollment.await(() -> ControllerServer.DEVICES.get(deviceId).containsKey("app-visibility"));

        JsonObject sent = (JsonObject) ControllerServer.DEVICES.get(deviceId).get("app-visibility");
        JsonObject host = sent.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("data").get(0)
                .getAsJsonObject().getAsJsonArray("hosts").get(0).getAsJsonObject();
        assertEquals("mail.corp.example", host.get("hostname").getAsString());
        assertEquals(2, host.get("request_count").getAsInt());
        TestEnrollment.await(() -> ReportingUtil.createReport(app) == null);
        assertNull(ReportingUtil.createReport(app));
    }

    @Test
    public void aggregatorJobStaysOpenUntilItsWorkIsDone() throws Exception {
        AggregatorJobService service = Robolectric.setupService(AggregatorJobService.class);
        assertTrue(service.onStartJob(null));
        TestEnrollment.await(() -> shadowOf(service).getIsJobFinished());
    }
}
