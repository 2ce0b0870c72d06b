package net.obralix.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;

import java.util.Collections;

import net.obralix.TestEnrollment;
import net.obralix.fcm.FCMMessageRecieverService;
import net.obralix.fcm.ShadowFirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ControllerServer;

/**
 * An update_location push schedules the location job; the job's service takes the fix the fused
 * provider delivers (through LocationUpdatesBroadcastReceiver) and reports it to the controller.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the distinct instrumentation config): a fresh start of the app
@Config(shadows = ShadowFirebaseInstanceId.class, instrumentedPackages = {"com.google.firebase.iid", "net.obralix.logging"})
public class LocationJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateLocationPushSchedulesTheJobWhichReportsTheFix() throws Exception {
        String deviceId = TestEnrollment.enroll(app);
        // Location is present, permitted and switched on; the report at the end has the status
        // "enabled".
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the push arrives while the app is in the background
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        // Importance of a service, not a foreground app: the push arrives in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        Robolectric.setupService(FCMMessageRecieverService.class).onMessageReceived(
                new com.google.firebase.messaging.RemoteMessage.Builder("controller@fcm")
                        .addData("message", "{\"action\":\"update_location\"}").build());
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The job is awaited under retryJobId, the id the push scheduled it with.
        TestEnrollment.await(() -> scheduler.getPendingJob(LocationJobInfo.retryJobId) != null);
        JobInfo job = scheduler.getPendingJob(LocationJobInfo.retryJobId);
        assertEquals(LocationService.class.getName(), job.getService().getClassName());

        // The scheduler here does not run the job, so its service is created directly.
        Robolectric.buildService(LocationService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1374);
        fix.setLongitude(11.5755);
        fix.setAccuracy(12f);
        // The receiver gets the action and extra key under which the fused provider delivers a
        // LocationResult.
        Intent update = new Intent(app, LocationUpdatesBroadcastReceiver.class)
                .setAction("net.obralix.location.LocationUpdatesBroadcastReceiver.ACTION_LOCATION_UPDATE")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(fix)));
        // Called directly, not broadcast, so the fix is handed over at once.
        new LocationUpdatesBroadcastReceiver().onReceive(app, update);
        TestEnrollment.await(() -> ControllerServer.DEVICES.get(deviceId).containsKey("location"));

        JsonObject reported = (JsonObject) ControllerServer.DEVICES.get(deviceId).get("location");
        // Compared as strings, so the reported digits are the fix's own.
        assertEquals("48.1374", reported.get("latitude").getAsString());
        assertEquals("11.5755", reported.get("longitude").getAsString());
        // Delta 0: the accuracy is reported unchanged.
        assertEquals(12f, reported.get("horizontal_accuracy").getAsFloat(), 0f);
        assertEquals("enabled", reported.get("status").getAsString());
    }
}
