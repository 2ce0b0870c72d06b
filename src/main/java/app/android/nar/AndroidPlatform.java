/*
 * Android implementation of the TncHost callbacks: it sends log output to the Android log under
 * the "AndroidHC" tag, returns a listener that ignores events, and answers parameter queries with
 * fixed defaults. The constructor allows one registered instance per process.
 */
package app.android.nar;

import app.tnc.SessionListener;
import app.tnc.TncHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.util.Log;

public class AndroidPlatform extends TncHost
{
    /* Registers itself as the only platform instance; a second one is refused */
    public AndroidPlatform() throws Exception
    {
        super();
        // Locking the class makes the check and assignment of the shared instance atomic, so two
        // threads cannot both register.
        synchronized (AndroidPlatform.class) {
            if (instance == null)
              instance = this;
            else
              throw new Exception("Only one NARPlatform instance allowed");
        }        
    }
    
    @Override
    public void logException(Exception e) {
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(baStream);
        // The stack trace is rendered in memory so it goes out as one log entry.
        e.printStackTrace(printStream);
        Log.e("AndroidHC","*** EXCEPTION ***\n" + baStream.toString());
    }
    
    @Override
    public SessionListener getSession() {
        // A new listener is created on each call.
        return new NoOpCallback();
    }
    
    @Override
    public void logInfo(String message) {
        Log.i("AndroidHC",message);
    }
    
    @Override
    public void logWarning(String message) {
        Log.e("AndroidHC",message);
    }
    
    @Override
    public void configureConnection(HttpsURLConnection sslConnection, int timeout) {
        if (sslConnection != null) {
            // Only the connect timeout is applied, in milliseconds; a null connection is ignored.
            sslConnection.setConnectTimeout(timeout);
        }
    }
    
    @Override
    public int getIntParameter(String name) {
        // Every name yields 0 here, and getParameter yields null for every name.
        return 0;
    }
    
    @Override
    public String getParameter(String name) {
        return null;
    }
    
    @Override
    public String getVersion() {
        return "android";
    }
    
    @Override
    public void setState(int state) {
        
    }
}
