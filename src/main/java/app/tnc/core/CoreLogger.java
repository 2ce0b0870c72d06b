/*
 * Process-wide logging front for the core: one static sink, set by TncClientNar.initialize and
 * cleared by terminate, receives messages through its logError and logDebug methods and supplies a
 * class loader. Until a sink is set, or after it is cleared, every log call is dropped and
 * getClassLoader returns null.
 */
package app.tnc.core;

import app.nar.tnc.api.NarEventSink;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class CoreLogger
{
    static private NarEventSink sink = null;
    
    public CoreLogger()
    {
        
    }
    
    /**
     * Replaces any earlier sink; all threads share the same one.
     */
    public static void setSink(NarEventSink provider)
    {
        sink = provider;
    }
    
    public static void clearSink()
    {
        sink = null;
    }
    
    public static void logInfo(String message)
    {
        if (sink != null)
        {
            sink.logError(message);
        }
    }
    
    public static void logDebug(String message)
    {
        if (sink != null)
        {
            sink.logDebug(message);
        }
    }
    
    public static void logException(Exception e)
    {
        if (sink != null)
        {
            // Renders the stack trace in memory so it is sent as one message.
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            PrintStream pStream = new PrintStream(baStream);
            e.printStackTrace(pStream);
            sink.logError("TNCCUtil: *** EXCEPTION ***\n" + baStream.toString());
        }
    }
    
    public static ClassLoader getClassLoader() {
        if (null != sink) {
            return sink.getClassLoader();
        }
        return null;
    }
}
