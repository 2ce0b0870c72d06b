/*
 * Supplies the Android versions of the platform hooks: log messages go to the system log under one
 * tag, proxy authentication gets an object that does nothing, and file logging and command
 * execution do nothing. The constructor registers the new object as the shared platform instance,
 * so building a second one throws.
 */
package net.jalnero.tnc.NARPlatform.android;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.tnc.HttpNAR.IProxyAuth;
import net.jalnero.tnc.HttpNAR.NARPlatform;

public class AndroidNARPlatform extends NARPlatform {

	static final String TAG = "AndroidHC"; 
	/**
	 * The null check and the assignment share one lock, so two constructors running here at once
	 * cannot both see null and both register.
	 */
	public AndroidNARPlatform() throws Exception
	{
		// Note thePlatform is static member in the base class.
		synchronized (AndroidNARPlatform.class)
		{
			if (thePlatform != null)
				throw new Exception("Only one NARPlatform instance allowed");

			thePlatform = this;
		}
	}
	
	@Override
	public IProxyAuth getProxyAuth()
	{
		return new AndroidProxyAuth();
	}

	
	/**
	 * Returns handle 0 without opening anything, and stopLogging ignores whatever handle it is
	 * given.
	 */
	@Override
	public int startLogging(String dirName)
	{
		return 0;
	}

	@Override
	public void stopLogging(int loggerHandle)
	{
	}

	@Override
	public void logInfo(String msg)
	{
		Log.i(TAG, msg);
	}

	@Override
	public void logError(String msg)
	{
		Log.e(TAG, msg);
	}

	@Override
	public void logException(Exception e)
	{
		// Writes the stack trace into memory so the whole trace reaches the log as one message.
		final ByteArrayOutputStream bao = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(bao);
		e.printStackTrace(ps);
		Log.e(TAG, "*** EXCEPTION ***\n" + bao.toString());
	}

	/**
	 * A null connection is skipped without error.
	 */
	@Override
	public void setConnectTimeout(HttpsURLConnection con, int timeout) {
		if(con != null) {
			con.setConnectTimeout(timeout);
		}
	}
	
	
	@Override
	public String execCommand(String command)
	{
		// Runs nothing and returns null, so callers get no command output.
		return null;
	}

	@Override
	public String getOSName()
	{
		return "android";
	}

	@Override
	public String getSSLProtocol()
	{
		return "TLS";
	}

}
