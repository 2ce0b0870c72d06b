package net.jalnero.junos.pulse.android.ift;

import java.util.UUID;

/**
 * Correlation id sent as X-Log-ID with the requests to the gateway and controller, so the client's
 * and the server's logs of one session can be matched. The id stays until it is reset (on
 * unenrollment). Also holds whether IF-T/TLS is enabled for classic connections.
 */
public class CorrelateLogger {
    /**
     * Both statics are touched only through the synchronized methods, so they share the class
     * lock.
     */
    private static String correlateLog = null;
    private static boolean iftTlsEnableClassic = false;

    public static synchronized String getCorrelateLog() {
        // Created on first use as a random UUID without dashes (32 hex characters). After a reset
        // the next call makes a new id.
        if (correlateLog == null) {
            correlateLog = UUID.randomUUID().toString().replace("-", "");
        }
        return correlateLog;
    }

    public static synchronized void resetCorrelateLog() {
        correlateLog = null;
    }

    public static synchronized void setIftTlsEnableClassic(boolean enable) {
        iftTlsEnableClassic = enable;
    }

    public static synchronized boolean isIftTlsEnableClassic() {
        return iftTlsEnableClassic;
    }
}
