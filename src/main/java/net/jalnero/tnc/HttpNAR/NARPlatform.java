/*
 * Abstract base for operating-system specific services: logging, command execution, proxy
 * authentication and OS identity. Subclasses must supply the abstract members. The defaults report
 * a host that is not macOS, Solaris or Linux, leave connect timeouts unset and name the protocol
 * "SSL".
 */
package net.jalnero.tnc.HttpNAR;

import javax.net.ssl.HttpsURLConnection;

public abstract class NARPlatform
{
	protected static NARPlatform thePlatform = null;
	public    static NARPlatform getPlatform()	{ return thePlatform; }
	
	public    abstract String	  getOSName();
	public    abstract int		  startLogging(String logger);
	public    abstract void		  stopLogging(int outBoundLogLevel);
	public    abstract void		  logError(String msg);
	public    abstract void		  logInfo(String msg);
	public    abstract void		  logException(Exception ex);
	public    abstract String 	  execCommand(String cmd);
	public    abstract IProxyAuth getProxyAuth();
	
	public    boolean isMacOSX()	 { return false; }
	public    boolean isSolaris()	 { return false; }
	public    boolean isLinux()		 { return false; }
	public    void setConnectTimeout(HttpsURLConnection conn, int timeout)	 {  }
	public    String getSSLProtocol() { return "SSL"; }
}
