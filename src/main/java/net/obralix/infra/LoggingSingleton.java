/*
 * Keeps at most one LoggingSingleton per class loader: initialize creates it on the first call,
 * and the static synchronized lock stops concurrent first calls from creating two.
 */
package net.obralix.infra;

import android.annotation.SuppressLint;
import android.content.Context;

import org.slf4j.Logger;

@SuppressLint("NewApi")
public class LoggingSingleton {

	private static LoggingSingleton instance;
	private static Logger log = CommonUtils.getCallerLogger();
    private LoggingSingleton(Context ctx) {
	}

    public synchronized static void initialize(Context ctx) {
        if (instance == null) {
            log.trace("creating instance");
            instance = new LoggingSingleton(ctx);
        }
	}
}
