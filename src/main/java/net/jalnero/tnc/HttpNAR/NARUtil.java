/*
 * Static facade over the platform layer, plus small parsing and logging helpers. Each forwarding
 * method checks PlatformUtil first and falls back quietly to no log, 0, false or null when it is
 * unassigned, so it must be set before logging or OS queries have any effect. The option readers
 * turn strings into numbers with a default, and parseParameters splits delimited name=value text
 * into Properties.
 */
package net.jalnero.tnc.HttpNAR;

import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class NARUtil
{
	/**
	 * Separate from NARPlatform.getPlatform(); callers assign this field themselves.
	 */
	public static NARPlatform PlatformUtil = null;
	
	public static int startLogging(String logLevelStr)
	{
		return (PlatformUtil == null) ? 0 : PlatformUtil.startLogging(logLevelStr);
	}
	public static void stopLogging(int logLevel)
	{
		if (PlatformUtil != null)
			PlatformUtil.stopLogging(logLevel);
	}
	public static void logError(String msg)
	{
		if (PlatformUtil != null)
			PlatformUtil.logError(msg);
	}
	public static void logInfo(String msg)
	{
		if (PlatformUtil != null)
			PlatformUtil.logInfo(msg);
	}
	public static void logException(Exception ex)
	{
		if (PlatformUtil != null)
			PlatformUtil.logException(ex);
	}
	
	// Logs the data as hex dump lines of up to 16 bytes, followed by their printable characters
	public static void logData(byte[] data)
	{
		// Each line is 66 characters: three per byte for up to 16 hex pairs in columns 0 to 47,
		// then the printable column from 50.
		final int   MAX_DATA_LEN = 66;
		final int   ITEM_LEN     = 3;
		
		// An empty array logs nothing, and a null array throws NullPointerException here.
		int         dataLen      = data.length;
		char[]      stringBuffer = new char[MAX_DATA_LEN];
		int         dataLoc      = 0;
		
		while(dataLen != 0)
		{
			// Reset to spaces so a short final line doesn't keep characters from the previous
			// line.
			for(int i = 0; i < stringBuffer.length; i++) {
				stringBuffer[i] = ' ';
			}
			
			int numCharsToLog = (dataLen > 16) ? 16 : dataLen;
			
			for(int i = 0; i < numCharsToLog; i++)
			{
				int hnibble = (data[i + dataLoc] & 0xf0) >>> 4;
				int lnibble = data[i + dataLoc] & 0x0f;
				
				stringBuffer[i * ITEM_LEN]     = Character.forDigit(hnibble, 16);
				stringBuffer[(i * ITEM_LEN) + 1] = Character.forDigit(lnibble, 16);
				
				// Java bytes are signed, so 0x80 to 0xFF are negative and print as '.', as do
				// control bytes below 32. For example, 0x41 gives "41" and 'A' in column 50.
				if ((data[i + dataLoc] < 32) || (data[i + dataLoc] > 127)) {
					stringBuffer[(MAX_DATA_LEN - 16) + i] = '.';
				} else {
					stringBuffer[(MAX_DATA_LEN - 16) + i] = (char) data[i + dataLoc];
				}
			}
			
			dataLoc += numCharsToLog;
			dataLen -= numCharsToLog;
			
			logInfo(new String(stringBuffer));
		}
	}
	
	public static boolean isEmpty(final String theStr) {
		return (theStr == null) || (theStr.length() == 0);
	}
	
	public static int getInt(final String strVal, 
			final String optName, int defVal)
	{
		// defVal doubles as the result: an unparsable value such as "abc" logs an error and
		// returns the default unchanged; getLong follows the same rules.
		if (isEmpty(strVal) == false) {
			try {
				defVal = Integer.parseInt(strVal);
			} catch(NumberFormatException nfe) {
				logError("Invalid value for " +
						optName + "=" + strVal + 
						"; expected integer; using default = " + defVal);
			}
		} else {
			logInfo("Using default for " + optName + "=" + defVal);
		}
		
		return defVal;
	}
	
	public static long getLong(final String strVal, final String optName, long defVal) {
		if (isEmpty(strVal) == false) {
			try {
				defVal = Long.parseLong(strVal);
			} catch(NumberFormatException nfe) {
				logError("Invalid value for " + optName + "=" + strVal
						+ "; expected long integer; using default = " + defVal);
			}
		} else {
			logInfo("Using default for " + optName + "=" + defVal);
		}
		
		return defVal;
	}
	
	public static Properties parseParameters(final String theString, final char delimiter)
	{
		// A null string throws NullPointerException, and an empty string returns an empty
		// Properties.
		Properties theProps = new Properties();
		
		// Each pass reads one segment starting at i. For example, "a=1; b=2" with ';' yields a→"1"
		// and b→"2", with names and values trimmed.
		for(int i = 0; i < theString.length();)
		{
			int assignPos = theString.indexOf('=', i);
			int delimPos  = theString.indexOf(delimiter, i); 
			
			// A segment counts only if its first '=' comes before the next delimiter, so "x;a=1"
			// skips x. Later '=' signs stay in the value, so "a=b=c" stores a→"b=c".
			if ((assignPos != -1) && ((delimPos == -1) || (assignPos < delimPos)))
			{
				String name  = theString.substring(i, assignPos).trim();
				String value = null;
				
				if (delimPos != -1)
				{
					value       = theString.substring(assignPos + 1, delimPos).trim();
					i           = (delimPos + 1);
				}
				else
				{
					value       = theString.substring(assignPos + 1).trim();
					i           = theString.length();
				}
				
				// A repeated name overwrites its earlier value, and "=5" stores an empty name.
				theProps.setProperty(name, value);
			}
			else
			{
				if (delimPos != -1)
					i = (delimPos + 1);
				else
					i = theString.length();
			}
		}
		
		return theProps;
	}
	
	public static String execCommand(final String theCommand) 
	{
		return (PlatformUtil != null) ? PlatformUtil.execCommand(theCommand) : null;
	}
	
	public static boolean isMacOSX()  
	{ 
		return (PlatformUtil != null) ? PlatformUtil.isMacOSX() : false;
	}
	public static boolean isSolaris() 
	{ 
		return (PlatformUtil != null) ? PlatformUtil.isSolaris() : false;
	}
	public static boolean isLinux() 
	{ 
		return (PlatformUtil != null) ? PlatformUtil.isLinux() : false;
	}
	
	public static String getOSName() 
	{ 
		return (PlatformUtil != null) ? PlatformUtil.getOSName() : null;
	}
	
	/**
	 * Returns null when no platform is set, unlike the base class default of "SSL".
	 */
	public static String getSSLProtocol() 
	{ 
		return (PlatformUtil != null) ? PlatformUtil.getSSLProtocol() : null;
	}
	
	public static IProxyAuth getProxyAuth()  
	{ 
		return (PlatformUtil != null) ? PlatformUtil.getProxyAuth() : null;
	}
	
	public static void setConnectTimeout(HttpsURLConnection conn, int timeout) 
	{
		if(PlatformUtil != null) {
			PlatformUtil.setConnectTimeout(conn, timeout);
		}
	}
	
}
