package app.nar.tnc.api;

import org.trustedcomputinggroup.tnc.ifimc.TNCC;

/**
 * The NAR as the TNC client sees it: the TNCC of IF-IMC plus the class loader its IMCs come from
 * and the log it writes to.
 */
public interface NarEventSink extends TNCC {
    /**
     * The loader that the IMC classes are resolved through.
     */
    ClassLoader getClassLoader();

    void logError(String message);

    void logDebug(String message);
}
