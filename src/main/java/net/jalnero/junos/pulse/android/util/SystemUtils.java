package net.jalnero.junos.pulse.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SystemUtils {

	public static String getProcName (int pid) {
		// Method: get the /proc/PID/cmdline
		// Only the first 128 character will be take into account
		String procName = null;
		final int MAX_PNAME_LEN = 128;
		
		try {
			// A pid with no /proc entry yields null without opening the file.
			if (!isProcessAlive(pid))
				return null;
			
			String sPid = String.valueOf(pid);
			FileInputStream fIS = new FileInputStream("/proc/" + sPid + "/cmdline");
			// Names longer than 128 bytes are cut at 128, since only one read is made.
			byte[] b = new byte[MAX_PNAME_LEN];
			try {
				int rLen = fIS.read(b);
				int i;
				// Scans up to the first NUL, which separates argv entries in cmdline, so only the
				// program name is kept; if read returns -1 the loop does not run and the name is
				// empty.
				for (i = 0; i < rLen && b[i] != 0; ++i)
					; // Empty loop, just do the increment
				procName = new String(b, 0, i);
			} finally {
				fIS.close();
			}
		} catch (IOException e) {
			procName = null;
		}

		return procName;
    }
	
	public static boolean isProcessAlive(int pid) {
		// Simple check on the existence of the directory /proc/pid/
		boolean isAlive = false;
		
		if ((new File("/proc/" + pid)).exists())
			isAlive = true;
		
		return isAlive;
	}
	
	public static String getProcName () {
		// Just calling the above function
		String procName = null;;
		
		try {
			// Any failure, including an Error from the platform call, becomes a null name.
			int pid = android.os.Process.myPid();
			procName = getProcName(pid);
		} catch (Throwable e) {
			procName = null;
		}

		return procName;
	}
	
	// Simple check to see whether or not the procName is of the main app
	public static boolean isMainProcess (String procName) {
		// Return true iff procName is non-empty and does not end with :remote
		boolean isMainApp = false;
		
		// Null or empty names count as not the main process.
		if ((procName != null) && !procName.isEmpty())
			isMainApp = !procName.endsWith(":remote");
		
		return isMainApp;
	}
	
} // end of SystemUtils
