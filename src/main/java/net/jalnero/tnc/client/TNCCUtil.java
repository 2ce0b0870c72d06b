/*
 * Holds one static callback interface, set by startLogging and cleared by stopLogging, and sends
 * all client logging and class-loader lookups through it. While it is null, log calls are dropped
 * and getClassLoader returns null. It also prints byte arrays as hex dumps and parses integer
 * settings with a fallback value.
 */
package net.jalnero.tnc.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.jalnero.tnc.interfaces.JuniperTNCC;

/**
 * TNCCUtil provides all logging functionality to TNCClient classes. It takes a
 * JuniperTNCC instance which is used to report warning, error and info
 * messages. It also provides getInt - to parse an integer value with a
 * default
 */
public class TNCCUtil
{
	private static JuniperTNCC mNARItf;

	public static void startLogging(JuniperTNCC itf)
	{
		mNARItf = itf;
	}

	public static void stopLogging()
	{
		mNARItf = null;
	}

	public static void logError(String msg)
	{
		if (mNARItf != null)
		{
			mNARItf.logError(msg);
		}
	}

	public static void logInfo(String msg)
	{
		if (mNARItf != null)
		{
			mNARItf.logNormal(msg);
		}
	}

	public static void logException(Exception e)
	{
		if (mNARItf != null)
		{
			final ByteArrayOutputStream bao = new ByteArrayOutputStream();
			final PrintStream ps = new PrintStream(bao);
			e.printStackTrace(ps);
			mNARItf.logError("TNCCUtil: *** EXCEPTION ***\n" + bao.toString());
		}
	}

	public static void logData(byte[] data)
	{
		// An empty array logs nothing.
		int len = data.length;
		int done = 0;
		// Each row holds 16 hex pairs with spaces (48 chars), a two-space gap, and 16 printable
		// characters starting at index 50, for 66 in all.
		char[] line = new char[16 * 3 + 2 + 16];

		while (0 != len)
		{
			// The row is blanked on each pass so a short last row does not keep characters from
			// the row before it.
			for (int i = 0; i < line.length; ++i)
			{
				line[i] = ' ';
			}
			int ldone = 0;
			int rem = len;
			// Rows hold at most 16 bytes, so a 20-byte array prints one full row and then a row of
			// 4.
			if (rem > 16)
			{
				rem = 16;
			}
			while (ldone < rem)
			{
				// hex
				byte val = data[ldone + done];
				int i = (ldone * 3);
				// Bytes are signed, so the mask keeps the shifted value in 0–15; byte -1 prints as
				// "ff" and, being negative, shows '.' in the printable column.
				line[i] = Character
						.forDigit((val & 0x000000F0) >>> 4, 16);
				line[i + 1] = Character.forDigit((val & 0x0000000F), 16);
				// printable
				line[ldone + 16 * 3 + 2] = ((val >= 32) && (val <= 127)) ? (char) val
						: '.';
				++ldone;
			}
			done += ldone;
			len -= ldone;

			logInfo(String.valueOf(line));
		}
	}

	static int getInt(final String sValue, final String sMsg, final int iDefault)
	{
		int ret;
	
		// A null or empty value takes the default with an info message, and a non-number such as
		// "abc" logs an error and also takes the default.
		if (!isEmpty(sValue))
		{
			try
			{
				ret = Integer.parseInt(sValue);
			}
			catch (NumberFormatException e)
			{
				logError("Invalid value for " + sMsg + "=" + sValue
						+ "; expected integer; using default = " + iDefault);
				ret = iDefault;
			}
		}
		else
		{
			logInfo("Using default for " + sMsg + "=" + iDefault);
			ret = iDefault;
		}
		return ret;
	}
	
	public static boolean isEmpty(String sValue)
	{
		return sValue == null || sValue.length() == 0;
	}

	public static ClassLoader getClassLoader()
	{
		if(mNARItf != null)
			return mNARItf.getClassloader();
		return null;
	}
}
