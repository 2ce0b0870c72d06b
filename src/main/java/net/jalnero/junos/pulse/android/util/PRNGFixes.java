package net.jalnero.junos.pulse.android.util;

import android.os.Build;

import java.security.SecureRandom;

/**
 * Guards against the weak SecureRandom seeding of Android 4.1-4.3 (API 16-18). From API 19 the
 * platform seeds its PRNG itself, so there is nothing to do; on the old releases the default
 * SecureRandom is seeded once more from the kernel's /dev/urandom.
 */
public final class PRNGFixes {
    private static boolean applied;

    private PRNGFixes() {
    }

    public static synchronized void apply() {
        // Set before the version check and before the read, so every later call returns at once,
        // and a seeding that threw is not tried again.
        if (applied) return;
        applied = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        byte[] seed = new byte[32];
        try (java.io.FileInputStream in = new java.io.FileInputStream("/dev/urandom")) {
            // A read of fewer than 32 bytes counts as a failure rather than seeding with a partly
            // filled buffer.
            if (in.read(seed) != seed.length) throw new SecurityException("short read from /dev/urandom");
        } catch (java.io.IOException e) {
            throw new SecurityException("failed to seed the PRNG", e);
        }
        new SecureRandom().setSeed(seed);
    }
}
