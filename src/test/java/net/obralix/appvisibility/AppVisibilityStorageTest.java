package net.obralix.appvisibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.obralix.appvisibility.storage.AppVisibilityDbHelper;
import net.obralix.appvisibility.storage.HostConnectionRecorder;
import net.obralix.appvisibility.storage.dao.HostConnectionDao;
import net.obralix.appvisibility.storage.model.HostConnection;
import net.obralix.appvisiblity.reporting.ReportingUtil;
import net.obralix.appvisiblity.reporting.model.ReportEnvelope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the app-visibility jobs rest on: recorded connections are aggregated per app and host
 * into one stored report per window, the raw rows are then dropped, and an acknowledged batch is
 * removed from the front of the queue only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppVisibilityStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void windowsAreAggregatedPerAppAndHostAndAcknowledgedReportsLeaveTheQueue() {
        assertNull(ReportingUtil.createReport(app));
        PackageInfo mailApp = new PackageInfo();
        mailApp.packageName = "com.example.mail";
        mailApp.versionName = "4.2";
        shadowOf(app.getPackageManager()).installPackage(mailApp);
        HostConnectionRecorder.record(app, 1000, "com.example.mail", "10.1.0.7");
        HostConnectionRecorder.record(app, 1500, "com.example.mail", "10.1.0.7");
        HostConnectionRecorder.record(app, 1700, "com.example.mail", "10.1.0.9");
        HostConnectionRecorder.record(app, 1800, "com.example.chat", "10.2.0.1");
        ReportingUtil.collectAndSaveReportForWindow(app, 1000, 2000);
        ReportingUtil.deleteReportsForWindow(app, 1000, 2000);
        assertEquals(0, new HostConnectionDao(new AppVisibilityDbHelper(app)).getAll().size());

        HostConnectionRecorder.record(app, 2500, "com.example.chat", "10.2.0.1");
        ReportingUtil.collectAndSaveReportForWindow(app, 2001, 3000);

        ReportEnvelope report = ReportingUtil.createReport(app);
        assertEquals(2, report.getItems().size());
        JsonArray apps = JsonParser.parseString(new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .create().toJson(report)).getAsJsonObject().getAsJsonArray("items").get(0)
                .getAsJsonObject().getAsJsonArray("data");
        Map<String, Integer> counts = new HashMap<>();
        for (JsonElement a : apps) {
            for (JsonElement h : a.getAsJsonObject().getAsJsonArray("hosts")) {
                counts.put(a.getAsJsonObject().get("package_name").getAsString() + " "
                        + a.getAsJsonObject().get("version").getAsString() + "@"
                        + h.getAsJsonObject().get("hostname").getAsString(),
                        h.getAsJsonObject().get("request_count").getAsInt());
            }
        }
        assertEquals("{com.example.chat @10.2.0.1=1, com.example.mail 4.2@10.1.0.7=2, com.example.mail 4.2@10.1.0.9=1}",
                new TreeMap<>(counts).toString());

        ReportingUtil.deleteReport(app, 1);
        ReportEnvelope left = ReportingUtil.createReport(app);
        assertEquals(1, left.getItems().size());
        assertEquals("com.example.chat", left.getItems().get(0).getData().get(0).getPackageName());
    }

    @Test
    public void deletingAWindowKeepsRowsRecordedAfterIt() {
        HostConnectionDao dao = new HostConnectionDao(new AppVisibilityDbHelper(app));
        dao.insert(new HostConnection("com.example.mail", "10.1.0.7", 1500));
        dao.insert(new HostConnection("com.example.mail", "10.1.0.9", 2500));
        ReportingUtil.deleteReportsForWindow(app, 1000, 2000);
        assertEquals(1, new HostConnectionDao(new AppVisibilityDbHelper(app)).getAll().size());
    }
}
