package net.obralix.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The "AppManager" and "LogApiService" modules as the JS settings and about screens call them. */
@RunWith(RobolectricTestRunner.class)
public class AppAndLogsTest {

    @Test
    public void appManagerUiChoiceDeviceInfoAndEula() throws Exception {
        Bridge ui = new Bridge();
        assertEquals("resolve: 0", ui.call("AppManager.setLegacyUI", true));
        assertEquals("resolve: true", ui.call("AppManager.getLegacyUI"));
        assertEquals("resolve: 0", ui.call("AppManager.setUISelection", 71));
        assertEquals("resolve: 71", ui.call("AppManager.getUISelection"));
        assertTrue(ui.js.events.contains("eventUiPreferenceChanged {}"));
        String info = ui.call("AppManager.deviceInfo");
        assertTrue(info, info.contains("deviceInfoOSVersion=") && info.contains("deviceInfoModel="));
        assertEquals("resolve: https://legal.vendor.example/eula", ui.call("AppManager.getEULAContentsURL"));
    }

    @Test
    public void logsLevelCaptureShareClearAndUpload() throws Exception {
        Bridge ui = new Bridge();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        assertEquals("resolve: 0", ui.call("LogApiService.setLogLevel", 2));
        assertEquals("resolve: 2", ui.call("LogApiService.getLogLevel"));
        assertEquals("resolve: 0", ui.call("LogApiService.captureLog", 3, "from the JS side"));
        // a mail app that takes the logs
        Shadows.shadowOf(ui.screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), new android.content.pm.ResolveInfo());
        assertEquals("resolve: 0", ui.call("LogApiService.shareLogs", "help@example.test"));
        Intent sent = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent == null ? null : sent.getAction());
        assertEquals("resolve: 0", ui.call("LogApiService.clearLogs"));
        // the lines logged after the clear reach the log file and the next share, the earlier ones are gone
        assertEquals("resolve: 0", ui.call("LogApiService.captureLog", 3, "after the clear"));
        assertEquals("resolve: 0", ui.call("LogApiService.shareLogs", "help@example.test"));
        sent = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String log = "";
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(ui.screen.getContentResolver()
                .openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("obralix.txt")) log = new String(zip.readAllBytes());
            }
        }
        assertTrue(log, log.contains("after the clear") && !log.contains("from the JS side"));
        // the upload to the ZTA controller starts and tells JS; JS cancels it
        JsSide.Result upload = ui.js.call(ui.modules, "LogApiService.uploadLogToZTA");
        assertTrue(ui.js.events.toString(), ui.js.events.toString().contains("logUploadZtaEvent {logUploadZtaEventProgressStatus="));
        assertEquals("resolve: 0", ui.call("LogApiService.cancelZTALogUpload"));
        assertEquals("reject: 1 Cancel", upload.get());
    }

    @Test
    public void connectionTypeOfAServerUrlAndTheEnrollmentView() throws Exception {
        Bridge ui = new Bridge();
        String controller = standin.ControllerServer.start();
        assertEquals("resolve: {connectionEnrollURL=" + controller + "/login/enroll, connectionType=2.0, serverURL=" + controller + "}",
                ui.call("AppManager.checkConnectionType", controller));
        // JS then shows the enrollment view on that URL: it opens the controller's login page
        android.webkit.WebView web = (android.webkit.WebView) ui.viewManagers.get(1).createView(2,
                new com.facebook.react.uimanager.ThemedReactContext(ui.js.context, ui.screen),
                new com.facebook.react.uimanager.ReactStylesDiffMap(com.facebook.react.bridge.JavaOnlyMap.of(
                        "enrollmentURL", controller + "/login/enroll")), null, null);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(controller + "/login/enroll", Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue(ui.js.events.toString(), ui.js.events.get(0).startsWith("LoginEventShowOrHideLoaderView {localizedMessage="));
        // a gateway, as the discovery service names one
        String found;
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(controller
                + "/api/v1/domains/search?domain=vpn.example.test").openStream()).useDelimiter("\\A")) {
            found = in.next().replaceAll("(?s).*\"registrationUrl\":\"([^\"]+)/\".*", "$1");
        }
        assertEquals("resolve: {connectionEnrollURL=, connectionType=1.0, serverURL=" + found + "}",
                ui.call("AppManager.checkConnectionType", found));
        assertEquals("reject: 103 The name or IDN is incorrect.", ui.call("AppManager.checkConnectionType", "not a url"));
    }

    @Test
    public void connectionTypeOfTheGatewayUrl() throws Exception {
        Bridge ui = new Bridge();
        try (standin.GatewayServer gw = new standin.GatewayServer("gus", "-").start()) {
            standin.StandinCa.trustInDefaults(gw.getCertificate()); // a gateway with a certificate the device trusts
            assertEquals("resolve: {connectionEnrollURL=, connectionType=1.0, serverURL=" + gw.getUrl() + "}",
                    ui.call("AppManager.checkConnectionType", gw.getUrl()));
        }
    }

    /** The server is looked up again, now to add it, with no release between: the second listener gets its own result. */
    @Test
    public void aSecondLookupReportsToItsOwnListener() throws Exception {
        Bridge ui = new Bridge();
        String controller = standin.ControllerServer.start();
        net.obralix.connection.ZtaManagerImpl zta = new net.obralix.connection.ZtaManagerImpl(
                net.obralix.infra.ModuleRegistry.getProxy(this, net.obralix.modules.system.IAndroidWrapper.class, null),
                net.obralix.components.ComponentRegistry.getInstance().createConnectionProfileStore());
        java.util.List<String> first = new java.util.ArrayList<>(), second = new java.util.ArrayList<>();
        zta.enroll(ui.screen, controller, results(first), true);
        net.jalnero.junos.pulse.android.session.SessionJobsTest.awaitMain(() -> !first.isEmpty());
        zta.enroll(ui.screen, controller, results(second), false);
        net.jalnero.junos.pulse.android.session.SessionJobsTest.awaitMain(() -> !second.isEmpty());
        assertEquals("[success 2 ]", first.toString());
        assertEquals("[success 2 " + controller + "/login/enroll]", second.toString());
    }

    private static net.obralix.connection.ZtaManagerImpl.EnrollListener results(java.util.List<String> into) {
        return new net.obralix.connection.ZtaManagerImpl.EnrollListener() {
            @Override public void onUserCancelled() { into.add("cancelled"); }
            @Override public void onInvalidUrl() { into.add("invalid"); }
            @Override public void onServerDown() { into.add("down"); }
            @Override public void onSuccess(int connectionType, String enrollUrl) { into.add("success " + connectionType + " " + enrollUrl); }
            @Override public void onUnknown() { into.add("unknown"); }
        };
    }

    @Test
    public void aRolledOverLogIsInTheArchive() throws Exception {
        java.io.File rolled = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "obralix.1.txt");
        java.nio.file.Files.writeString(rolled.toPath(), "before the rollover\n");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        net.obralix.infra.LogSupport.archiveLogs(out, null, null, false);
        String log;
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(out.toByteArray()))) {
            zip.getNextEntry();
            log = new String(zip.readAllBytes());
        }
        assertTrue(log, log.contains("before the rollover"));
    }
}
