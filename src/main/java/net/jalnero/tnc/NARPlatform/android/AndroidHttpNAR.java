package net.jalnero.tnc.NARPlatform.android;

import android.content.Context;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.tnc.HttpNAR.HttpNAR;
import net.jalnero.tnc.HttpNAR.NARPlatform;
import net.jalnero.tnc.HttpNAR.NARUtil;
import net.jalnero.tnc.HttpNAR.TncHandshake;
import net.jalnero.tnc.client.TNCClient;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;

/**
 * The android specific functionality for HttpNAR.java is implemented here
 * 
 */
public final class AndroidHttpNAR extends HttpNAR
{

	private static final String cls = "AndroidHttpNAR: ";
	public static Context mAppCtx = null;
	private static AndroidHandshake mHandshakeSyncObject = new AndroidHandshake();
	private static AndroidFile mAndroidPortFileAvailable = new AndroidFile();

	static
	{
		try
		{
			// initialize the platform support object
			NARUtil.PlatformUtil = new AndroidNARPlatform();
		}
		catch (Exception e)
		{
			// If an AndroidNARPlatform already exists its constructor throws, so fall back to the
			// platform instance already registered.
			NARUtil.PlatformUtil = NARPlatform.getPlatform();
		}
	}

	/**
	 * This is the entry point for java. The initialize, run and terminate
	 * methods are called from here.
	 * 
	 * @param args
	 *            Command line arguments
	 */
	public static void main(final String[] args)
	{
		try
		{
			final HttpNAR NAR = new AndroidHttpNAR();

			// initialize the NAR

			NAR.initialize(args);
			// run the NAR
			NAR.run();
			// terminate the NAR
			NAR.terminate();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			NARUtil.logException(e);
		}
	}

	@Override
	protected void writePortInfo() throws FileNotFoundException
	{
		/**
		 * Open the port file and write the port number at which the server
		 * socket is created.
		 */
		// There might be race between writing the port information and reading
		// by the client. So noting down the state in the following object.
		FileOutputStream out = mAppCtx.openFileOutput("narport.txt",
				Context.MODE_PRIVATE);
		// The port is written before the available flag is set, so a waiter woken by notify can
		// already read the file.
		PrintWriter sf = new PrintWriter(out);

		sf.println(mSocketPort);
		sf.close();

		// Waiters in isAndroidPortFileAvailable block on this same object, so the flag and notify
		// must be under its monitor.
		synchronized (mAndroidPortFileAvailable)
		{
			mAndroidPortFileAvailable.bFileAvailbale = true;

			// notify anyone who is waiting for the port information.
			mAndroidPortFileAvailable.notify();
		}

		// Recorded so the port file is cleaned up along with the other files the NAR created.
		mFilesToDelete.add("narport.txt");

		NARUtil.logInfo(cls + "wrote port to " + "narport.txt");

	}

	@Override
	protected void deletePortFile()
	{

		if (mAppCtx != null)
		{
			mAppCtx.deleteFile("narport.txt");
		}
		else
		{
			Log.d("AndroidHttpNAR",
					"mAppCtx is null. Cannot delete file");
		}
		
		// Cleared even when mAppCtx is null, so later waiters block again instead of reading a
		// stale port.
		synchronized (mAndroidPortFileAvailable)
		{
			
			// Deleting the file. Set the available valiable to false
			mAndroidPortFileAvailable.bFileAvailbale = false;
		}
	}

	@Override
	protected void processStart(Socket acceptedSock, BufferedReader hdrReader)
			throws IOException
	{
		String curLine = null;

		try
		{

			// Start of new handshake sequence
			// skip the request line
			curLine = hdrReader.readLine();

			// read the user-agent
			curLine = hdrReader.readLine();
			// Only the second header line is checked; if it is not User-Agent, mUserAgent keeps
			// its previous value.
			if ((curLine != null) && curLine.startsWith("User-Agent:"))
			{
				mUserAgent = curLine.substring("User-Agent:".length());
			}

			// no timeout value
			mLoginTimeout = 0;

			// Cleanup the objectes used during handhshake
			processFinishHS();

			// TNCClient is the IMC
			mTncClient = new TNCClient();
			// The client must be initialized before the bundled IMC is loaded, because loading
			// goes through mTncClient.
			mTncClient.initialize(this);
			loadbundledIMC();

			// Manages the processing of handshake messages
			mHandshake = new TncHandshake(this, mTncClient, mUserAgent,
					mLoginTimeout);

			// Start message processing
			mHandshake.runHandshake(hdrReader, acceptedSock.getOutputStream());

			// Notify that handshake is done
			synchronized (mHandshakeSyncObject)
			{
				// The flag is true only while the monitor is held and is reset right after notify,
				// so only a thread already waiting is woken; a later caller waits out its full
				// timeout.
				mHandshakeSyncObject.bHandshakedone = true;
				mHandshakeSyncObject.notify();
				mHandshakeSyncObject.bHandshakedone = false;
			}
		}
		catch (TNCException e)
		{
			// The handshake is skipped and the socket is left to the caller; no done notification
			// is sent.
			NARUtil.logError("TNCClient could not initlized");
		}
	}

	@Override
	protected void processFinishHS()
	{

		if (mHandshake != null)
		{
			mHandshake.terminate();
			mHandshake = null;
		}
		if (mTncClient != null)
		{
			try
			{
				mTncClient.terminate();
				// Cleared only when terminate succeeds; on failure the old client is kept and
				// terminated again on the next call.
				mTncClient = null;
			}
			catch (TNCException e)
			{
				e.printStackTrace();
				NARUtil.logException(e);
			}
		}
	}

	@Override
	protected void processStop()
	{
		// Cleared before teardown so the run loop stops accepting new handshakes.
		mRunning = false;
		processFinishHS();
	}

	/**
	 * This method waits until the handshake is completed or the timeout
	 * expires.
	 * 
	 * @param timeout
	 * @throws InterruptedException
	 */
	public static void isHandshakeDone(long timeout) throws InterruptedException
	{
		synchronized (mHandshakeSyncObject)
		{
			// A single wait with no loop: a spurious wakeup or the timeout also returns, so the
			// caller cannot tell which happened.
			if (mHandshakeSyncObject.bHandshakedone != true)
			{
				mHandshakeSyncObject.wait(timeout);
			}
		}
	}

	/**
	 * This method waits until the port file is created or the timeout expires.
	 * The timeout value should be taken care by the calling function.
	 * 
	 * @param timeout
	 * @throws InterruptedException
	 */
	public static void isAndroidPortFileAvailable(long timeout)	throws InterruptedException
	{
		synchronized (mAndroidPortFileAvailable)
		{
			if (mAndroidPortFileAvailable.bFileAvailbale != true)
			{
				// Returns on notify, timeout or spurious wakeup; callers should check for the file
				// themselves.
				mAndroidPortFileAvailable.wait(timeout);
			}
		}
	}

	/**
	 * A class which maintains the state of port file creation.
	 * 
	 */
	static class AndroidFile
	{
		private Boolean bFileAvailbale = false;
	}

	/**
	 * Another class which maintains the state of handshake
	 * 
	 */
	static class AndroidHandshake
	{
		private Boolean bHandshakedone = false;
	}

	@Override
	protected
	void loadbundledIMC() {
		if(mTncClient != null) {
			((TNCClient)mTncClient).loadbundledIMC("Pulse Secure LLC - Android IMC",
											null, "net.jalnero.junos.pulse.android.hc.androidimc.MobileIMC", 1);
		}
	}

	@Override
	public ClassLoader getClassloader()
	{
		// Loads classes from this app's own APK, with the app class loader as parent.
		final String sPathToAPK = mAppCtx.getPackageCodePath();
		// Instantiate and return the class loader
		final ClassLoader cl = new PathClassLoader(sPathToAPK,
				mAppCtx.getClassLoader());
		return cl;
	}
	
	@Override
	protected boolean isPlatformSupported()
	{
		return true;
	}

	@Override
	protected String getPlatformSupportDir(String baseDir) 
	{
		// Android keeps no separate support directory; paths resolve relative to the current
		// directory.
		return ".";
	}
}
