package net.obralix;

import android.content.Context;

import java.util.function.BooleanSupplier;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.system.IAndroidWrapper;

import org.robolectric.shadows.ShadowLooper;

import standin.ControllerServer;

/**
 * Registers the device with the controller stand-in through the app's own protocol module, as the
 * enrollment screens do: the auth type for the controller's URL, then a registration key.
 */
public final class TestEnrollment {
    private TestEnrollment() {}

    /** Returns the device id the controller gave (the app stores it as workspaceId). */
    public static String enroll(Context app) throws InterruptedException {
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(TestEnrollment.class, IAndroidWrapper.class, null);
        IWorkspaceRestProtocol proto = ModuleRegistry.getProxy(TestEnrollment.class, IWorkspaceRestProtocol.class, null);
        AuthTypeMsg auth = new AuthTypeMsg();
        // start() returns the controller's URL, which is the URL the auth type is asked for.
        auth.url = ControllerServer.start();
        auth.realm = "https://corp.example.test";
        proto.getAuthType(auth);
        RegisterMsg reg = new RegisterMsg();
        // the controller's key check: the last digit is the digit sum of the others mod 10
        reg.reg_key = "1234561";
        proto.register(reg);
        // register works off the main thread; the workspaceId it stores marks it as done.
        await(() -> wrapper.getPrefs().getString("workspaceId", null) != null);
        return wrapper.getPrefs().getString("workspaceId", null);
    }

    /** Runs the main looper until the condition holds (module calls run on their own threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait is at most 200 rounds of 50 ms, about ten seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle, so work posted during the last sleep still counts.
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            dumpAppLog();
            throw new AssertionError("timed out");
        }
    }

    /** Prints the app's log (its log file), for a failure's cause. */
    public static void dumpAppLog() {
        try {
            for (String l : java.nio.file.Files.readAllLines(new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "obralix.txt").toPath())) {
                // Tab-led lines (stack frames) are kept only when they mention firebase or
                // obralix. Lines with AnrWatchdog or akeLock are always dropped.
                if ((!l.startsWith("\t") || l.contains("firebase") || l.contains("obralix")) && !l.contains("AnrWatchdog") && !l.contains("akeLock")) System.out.println("APPLOG " + l);
            }
        } catch (Exception e) {
            // A failure to read the log, such as the file not existing, is only printed, so it
            // never replaces the timeout's error.
            e.printStackTrace();
        }
    }
}
