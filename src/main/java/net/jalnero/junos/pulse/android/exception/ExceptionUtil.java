/*
 * Stores log entries in the local database and picks a readable message for a throwable. logEvent
 * fills the application's shared JunosLog, then opens a JunosDbAdapter, writes the entry and
 * closes the adapter. logException uses the throwable's own message, falls back to the string
 * resource messageId, and falls back to the class name if that lookup throws.
 */
package net.jalnero.junos.pulse.android.exception;

import android.content.Context;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.JunosLog;
import net.jalnero.junos.pulse.android.util.Log;

public class ExceptionUtil {

	/**
	 * Values passed as logType to logEvent, which hands them on unchanged to fillLog.
	 */
	public static final int USER_LOG= 0;
	public static final int EXCEPTION_LOG=1;
	
	public static void logEvent(String message, int logType, Context context,IJunosApplication application) {
		JunosLog log = application.getJunosLog();
		log.fillLog(message, logType, context);	
		JunosDbAdapter dbAdapter = new JunosDbAdapter(context);
		try {
			dbAdapter.open();
			dbAdapter.createLog(log);
			dbAdapter.close();
		} catch(Exception e) {
			// If opening or writing fails, the adapter is closed here as well; a failure while
			// closing is only logged.
			try {
				dbAdapter.close();
			}catch(Exception e2){
				Log.d("ExceptionUtil", e2.getMessage(),e2);
			}
		}
	}
	
	public static String logException(Throwable e, int messageId, Context context) { 
		String message = e.getMessage();
		if(message == null) {
			try {
				message = context.getResources().getString(messageId);
			} catch(Exception e2) {
				message = e.getClass().getName();
			}
		}
		return message;
	}
}
