/*
 * Accepts a local HTTP-style connection, reads its request line and the header after it for a
 * User-Agent, and hands the stream to a TncHandshake backed by a new TncClientNar session with one
 * IMC registered. Static setup picks the platform host before any instance exists. Two static
 * signal objects let other threads wait until the listening port has been written to a private
 * file and until a connection has been handled. Each new connection first tears down the handler
 * and session left from the previous one. mAppCtx must be set before loadConfig or getClassLoader
 * run.
 */
package app.android.nar;

import org.trustedcomputinggroup.tnc.TNCException;

import android.content.Context;

import dalvik.system.PathClassLoader;

import app.tnc.HostCheckerNar;
import app.tnc.TncHandshake;
import app.tnc.TncHost;
import app.tnc.TncUtilsKt;
import app.tnc.core.TncClientNar;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import net.jalnero.junos.pulse.android.util.Log;

public final class AndroidHttpNar extends HostCheckerNar
{
    /* Application context, used for the port file and the class loader */
    public static Context mAppCtx = null;
    //signalled once a connection has been handled
    private static ConnectSignal connect_signal;
    //signalled once the port file has been written
    private static PortSignal port_signal;
    
    static
    {
        try
        {
            // The AndroidPlatform constructor throws if a platform instance is already registered;
            // the fallback then uses the host returned by TncHost.getInstance().
            TncUtilsKt.host = new AndroidPlatform();
        }
        catch (Exception e)
        {
            TncUtilsKt.host = TncHost.getInstance();
        }
        // Created here so the static await methods always have a monitor to lock, even before any
        // instance runs.
        connect_signal = new ConnectSignal();
        port_signal = new PortSignal();
    }
    
    public static void main(String[] args)
    {
        AndroidHttpNar client;        
        
        try
        {
            client = new AndroidHttpNar();
            // configure, start and shutdown run in this order on one instance; any exception ends
            // main after being printed and logged.
            client.configure(args);
            client.start();
            client.shutdown();            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            TncUtilsKt.logException(e);
        }
    }
        
    @Override
    protected void handleAction(Socket socket, BufferedReader in) throws IOException
    {
        try
        {
            /* Headers*/
            String Header;
            
            in.readLine(); //skip the request line
            
            do
            {
                Header = in.readLine();
                // "User-Agent:" is 11 characters, so substring(11) keeps the rest of the line,
                // e.g. "User-Agent: x" gives " x".
                if (Header != null && Header.startsWith("User-Agent:")) {
                    /* Extract the User Agent */
                    userAgent = Header.substring(11);
                }
            }
            while (false);
            
            // Clears any timeout left from a previous connection; the value is passed to the new
            // TncHandshake below.
            processTimeout = 0;
            // Closes the previous handler and terminates the previous session before a new one is
            // built.
            onFinishHandshake();
            session = new TncClientNar();
            // initialize makes this object the logging sink and class-loader source for the core,
            // so it must run before onStart registers the IMC.
            session.initialize(this);
            onStart();               
            stateHandler = new TncHandshake(this, session, userAgent, processTimeout);
            // Runs the handshake over this socket's streams; waiters are signalled only if it
            // returns normally.
            stateHandler.handleCommand(in, socket.getOutputStream());
            
            
            // Ready is true only while the lock is held, so a thread already blocked in
            // awaitConnectSignal is woken, while one that calls it later still waits for the next
            // connection.
            synchronized (connect_signal) {
            	connect_signal.Ready = true;
        		connect_signal.notify();
            	connect_signal.Ready = false;
            }
            
        }
        catch (TNCException ex)
        {
            // Initialization failure is only logged; the connect signal is not raised for this
            // connection.
            TncUtilsKt.logWarning("TNCClient could not initlized");
        }
    }
    
    @Override
    protected void onStart()
    {
        // The null location makes IMCModule load the class through the sink's class loader rather
        // than from a URL; priority 1 also takes part in ModuleRegistry's duplicate check.
        if (session != null)
        ((TncClientNar) session).registerModule("Example Corp - Android IMC", null,
                               "net.jalnero.junos.pulse.android.hc.androidimc.MobileIMC", 1);
    }
    
    @Override
    protected void onFinishHandshake()
    {
        if (stateHandler != null)
        {
            stateHandler.close();
            stateHandler = null;
        }
        if (session != null)
        {
            try
            {
                // session is cleared only when terminate succeeds; on a TNCException the old
                // session stays referenced.
                session.terminate();
                session = null;
            }
            catch (TNCException ex)
            {
                ex.printStackTrace();
                TncUtilsKt.logException(ex);
            }
        }
    }
    
    @Override
    protected void onStopAction()
    {
        running = false;
        onFinishHandshake();
    }
    
    @Override
    protected void loadConfig() throws FileNotFoundException
    {
        // openFileOutput throws FileNotFoundException if the file cannot be opened; MODE_PRIVATE
        // keeps the file private to this app.
        PrintWriter out = new PrintWriter(mAppCtx.openFileOutput("narport.txt", Context.MODE_PRIVATE));

        out.println(port);
        
        out.close();
        
        // Ready stays true until onStop, so later awaitPortSignal calls return at once.
        synchronized(port_signal) {
    	    port_signal.Ready = true;
        	port_signal.notify();
        // the port file is kept until onStop() removes it
        }
        handlers.add("narport.txt");
        TncUtilsKt.logInfo("AndroidHttpNAR: wrote port to " + "narport.txt");
    }
    
    
    @Override
    protected void onStop() {
    	if ( mAppCtx != null) mAppCtx.deleteFile("narport.txt");
    	else Log.d("AndroidHttpNAR","mAppCtx is null. Cannot delete file");
    	// Resetting Ready makes a later awaitPortSignal block until the port file is written
    	// again.
    	synchronized(port_signal) {
    		port_signal.Ready = false;
    	}	
    }
    
    public static void awaitConnectSignal(long timeout) throws InterruptedException{
    	synchronized (connect_signal) {
    		// Waits at most timeout milliseconds, with 0 meaning no limit; it returns on notify,
    		// timeout or a spurious wakeup without saying which, so callers must check the outcome
    		// themselves.
    		if (!connect_signal.Ready) {
    		connect_signal.wait(timeout);
    		}
    		
    	}
    }
    
    public static void awaitPortSignal(long timeout) throws InterruptedException {
    	synchronized(port_signal) {
    		// Returns at once when the port file is already written; otherwise the same wait rules
    		// as awaitConnectSignal apply.
    		if (!port_signal.Ready) {
    		port_signal.wait(timeout);		
    		}
    	}    	
    }
    
    /* class loader used when loading IMCs
     * Uses the application package code as the source
     */
    @Override
    public ClassLoader getClassLoader()
    {
        // Loads IMC classes from this app's own package code, with the app class loader as parent.
        String dexPath = mAppCtx.getPackageCodePath();
        return new PathClassLoader(dexPath, mAppCtx.getClassLoader());
    }

    @Override
    protected String resolveHome(String filename)
    {
        return ".";
    }
    
    /* PortSignal signals that the port file has been written */
    static class PortSignal{
    	/**
    	 * Boxed flag, read and written only while holding the owning signal object's monitor.
    	 */
    	private Boolean Ready = false;
    }
    /* ConnectSignal signals that a connection has been handled */
    static class ConnectSignal{
    	private Boolean Ready = false;
    }

    /* Always supported on android */
    @Override
    protected boolean isSupportedOs()
    {
        return true;
    }
}
