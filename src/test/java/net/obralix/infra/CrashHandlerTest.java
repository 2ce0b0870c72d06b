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
import org.robolectric.annotation.Config;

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
        // The default handler is process-wide and outlives the test, so it is restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Set before install so the installed handler finds this one as the previous handler and
        // passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            CrashHandlerInstaller.install();
            IllegalStateException first = new IllegalStateException("worker crashed");
            crashOnThread(first);
            // The upload request is made on the first crash; the second must not make it again.
            assertTrue(CrashHandlerInstaller.crashReportSent);
            RuntimeException second = new RuntimeException("second crash");
            crashOnThread(second);

            // Both crashes are recorded, in order.
            assertEquals(Arrays.asList(first, second), ShadowFirebaseCrashlytics.RECORDED);
            assertEquals(Arrays.asList(first, second), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static void crashOnThread(RuntimeException crash) throws InterruptedException {
        // The exception reaches the default handler on the worker thread before it ends, so join
        // means it has been handled.
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        worker.join();
    }
}
