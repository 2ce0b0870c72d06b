/*
 * Abstract platform hook that supplies logging, parameters, the session and HTTPS connection
 * setup. Subclasses fill the static instance, which getInstance returns. The OS and browser checks
 * return false unless a subclass overrides them.
 */
package app.tnc;

import javax.net.ssl.HttpsURLConnection;

public abstract class TncHost {
	abstract public SessionListener getSession();
	abstract public int getIntParameter(String key);
	
	abstract public void configureConnection(HttpsURLConnection conn, int timeout);
	abstract public String getParameter(String key);
	abstract public String getVersion();
	
	abstract public void logException(Exception e);
	abstract public void logInfo(String msg);
	abstract public void logWarning(String msg);

	abstract public void setState(int state);
	public boolean isMacOs() {
		return false;
	}
	public boolean isLinux() {
		return false;
	}
	public boolean isFirefox() {
		return false;
	}
	
	public static TncHost getInstance() {
		return instance;
	}
	
	protected static TncHost instance;
}
