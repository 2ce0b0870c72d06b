/*
 * Wraps one IMC. The constructor loads the named class, either from a file path or URI through a
 * new URLClassLoader or, when no path is given, through the class loader from TNCCUtil. It then
 * calls the IMC's initialize with this object as its callback. A load failure is logged and marks
 * the module bad instead of being thrown. The IMC later reports the message types it wants, and
 * isRegisteredMessageType matches incoming types against that list, allowing wildcards.
 */
package net.jalnero.tnc.client;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;

public class IMCModule implements JuniperTNCC
{
	private static final String cls = "IMCModule: ";
	public static final long IMC_STATUS_GOOD = 0;
	public static final long IMC_STATUS_BAD  = 1;
	private TNCClient mClient;
	private String mName;
	private String mClassName;
	private long mVersion;
	private long mStatus;
	private IMC mImcInterface;
	/**
	 * Stays empty until the IMC reports its types, so no message matches before then.
	 */
	private long[] mMessageTypes = new long[0];
            
  private void instantiateIMC(final String sIMCfilename) throws Exception
  {
  	ClassLoader cl;
  	// A null or empty path means the class is loaded from the shared class loader.
  	if (sIMCfilename != null && sIMCfilename.length() > 0)
  	{
  		URI uri = new URI(sIMCfilename);
  		if (!uri.isAbsolute())
  		{
  			// A relative path is resolved against the root file URI, so imc/a.jar becomes
  			// file:/imc/a.jar.
  			uri = new URI("file:///").resolve(uri);
  		}
  		final URL url = uri.toURL();
  		TNCCUtil.logInfo(cls + "instantinating `" + mName + "' @ " + url);
  		final URL[] aURLs = new URL[]{ url };
  		cl = new URLClassLoader(aURLs);
  	}
  	else
  	{
  		TNCCUtil.logInfo(cls + "loading `" + mName + "' from classpath.");
  		// Use the class loader provided through the NAR interface
  		cl = getClassloader();
  	}

  	TNCCUtil.logInfo(cls + "loading `" + mClassName + "'");
  	// If loading, instantiation or initialize throws, the status is never set here and the
  	// constructor's catch marks the module bad.
  	mImcInterface = (IMC) cl.loadClass(mClassName).newInstance();
  	mImcInterface.initialize(this);
  	mStatus = IMC_STATUS_GOOD;
  }

	public IMCModule(final TNCClient client, final String sIMCname,
			final String sIMCpath, final String sIMCclass, final int iVersion)
	{
		mClient = client;
		mClassName = sIMCclass;
		mVersion = iVersion;
		mName = sIMCname;
		
		try
		{
	  	instantiateIMC(sIMCpath);
		}
		catch (Exception e)
		{
			TNCCUtil.logException(e);
			mStatus = IMC_STATUS_BAD;
		}
	}
	
	public synchronized void reportMessageTypes(IMC imc, long[] msgtypes)
		throws TNCException
	{
		// Stores a copy, so later changes to the caller's array do not change the registered
		// types.
		mMessageTypes = (long[])msgtypes.clone();
	}
            
	public void requestHandshakeRetry(IMC imc, long retry)
		throws TNCException
	{
		mClient.requestHandshakeRetry(retry);
	}

	public void unload()
	{
		mStatus = IMC_STATUS_BAD;
	}
		
	public void terminate() throws TNCException
	{
		// the IMC may have failed to load
		if (mImcInterface != null)
		{
			mImcInterface.terminate();
		}
	}

	public void logError(String msg)
  {
  	TNCCUtil.logError(msg);
  }
    
  public void logWarning(String msg)
  {
  	TNCCUtil.logInfo(msg);
  }
    
	public void logNormal(String msg)
  {
  	TNCCUtil.logInfo(msg);
  }

	public void logDetail(String msg)
  {
  	TNCCUtil.logInfo(msg);
  }
    
	public void logDebug(String msg)
  {
  	TNCCUtil.logInfo(msg);
  }

	public synchronized boolean isRegisteredMessageType(long msg_type)
	{
		// The low 8 bits are the subtype and the next 24 bits are the vendor ID, so 0x00055701
		// gives vendor 0x557 and subtype 0x01.
		long msgvid = getMessageVendorID(msg_type);
		long msgsub = getMessageSubtype(msg_type);
			
		for (int i = 0; i < mMessageTypes.length; ++i)
		{
			long imcmsg = mMessageTypes[i];
			long imcsub = getMessageSubtype(imcmsg);
			long imcvid = getMessageVendorID(imcmsg);
				
			// Matches an exact type, or any vendor (0xFFFFFF as the vendor part) with the same subtype,
			// or subtype 255 as any subtype for the vendor or for every vendor.
			if (imcmsg == msg_type ||
					(0xFFFFFF == imcvid && imcsub == msgsub) ||
					(255 == imcsub && imcvid == msgvid) ||
					(255 == imcsub && 0xFFFFFF == imcvid))
			{
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * Returns the class name, not the display name given to the constructor; IMCCollection
	 * compares this value with class names.
	 */
	public String getName()
	{
		return mClassName;
	}
            
	public long getStatus()
	{
		return mStatus;
	}

	public boolean isGood()
	{
		return IMC_STATUS_GOOD == mStatus;
	}
            
	public long getVersion()
	{
		return mVersion;
	}
            
	public IMC getInterface()
	{
		return mImcInterface;
	}
	
	public ClassLoader getClassloader()
	{
		// Returns null when TNCCUtil has no interface set; loadClass then throws, and the module
		// ends up marked bad.
		return TNCCUtil.getClassLoader();			
	}

	private long getMessageSubtype(long message_type)
	{
		return (message_type & 0x000000FF);
	}

	private long getMessageVendorID(long message_type)
	{
		return ((message_type >> 8) & 0xFFFFFF);
	}
};
