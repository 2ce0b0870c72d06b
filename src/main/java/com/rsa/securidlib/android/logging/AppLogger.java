package com.rsa.securidlib.android.logging;

import com.rsa.securidlib.ctf.LogFactory;

public class AppLogger {

    /**
     * Provides convenient access to the application logger.
     */
    public static LogFactory getLogger() {
	// The application tag is set again on every call before the logger is fetched.
	LogFactory.setApplicationTag("securidapp");
	return LogFactory.getInstance();
    }
}
