package net.obralix.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The crash handler the start installs (CrashHandlerInstaller.install, from DpcApplication) records
 * every uncaught exception with Crashlytics, asks for the log upload only on the first one, and
 * always hands the crash on to the handler that was there before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowFirebaseCrashlytics.class,
        instrumentedPackages = "com.google.firebase.crashlytics")
public class CrashHandlerTest {

    @Test
    public void everyCrashIsRecordedAndPassedOnButLogsAreSentOnce() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            CrashHandlerInstaller.install();
            IllegalStateException first = new IllegalStateException("worker crashed");
            crashOnThread(first);
            assertTrue(CrashHandlerInstaller.crashReportSent);
            RuntimeException second = new RuntimeException("second crash");
            crashOnThread(second);

            assertEquals(Arrays.asList(first, second), ShadowFirebaseCrashlytics.RECORDED);
            assertEquals(Arrays.asList(first, second), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aStallSoonAfterAHealthyCheckIsReported() throws Exception {
        AnrWatchdog.start2(RuntimeEnvironment.getApplication());
        long healthyUntil = System.currentTimeMillis() + 7000L; // the check at 5 s finds the main looper running
        while (System.currentTimeMillis() < healthyUntil) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Thread.sleep(6000L); // then the main thread stalls over the check at 10 s
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static void crashOnThread(RuntimeException crash) throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        worker.join();
    }
}
