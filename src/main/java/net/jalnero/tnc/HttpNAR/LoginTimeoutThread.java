/*
 * Waits out a login grace period on its own thread, then decides whether the host-check session
 * may continue. After sleeping for the configured minutes it asks the shared handshake whether a
 * login was already seen. If not, it queries the server's session-check endpoint with the
 * handshake's cookie, and it either marks the handshake logged in or stops it.
 */
package net.jalnero.tnc.HttpNAR;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LoginTimeoutThread extends Thread {
	
	public static final String cls = "LoginTimeoutThread: ";
	
	/**
	 * Shared with the creator; it is read for login state, URL and cookie, and is updated or
	 * stopped once the timeout expires.
	 */
	private TncHandshake mHandshake = null;
	private long mLoginTimeout = 0;
	public boolean mRunning = false;
	
	LoginTimeoutThread(TncHandshake handshake, 
			long loginTimeout) {
		this.mHandshake = handshake; 
		this.mLoginTimeout = loginTimeout;
	}
	
	public long getLoginTimeout() {
		return mLoginTimeout;
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	public void run() {
		try {
			NARUtil.logInfo(cls + "sleeping for " + mLoginTimeout + " minute(s)");
			mRunning = true;
			
			// The timeout is in minutes, so 5 becomes 300000 ms. A negative value makes sleep
			// throw, and the generic catch below logs it.
			Thread.sleep(mLoginTimeout * 60 * 1000);
			
			if (!this.mHandshake.isLoggedIn()) {
                NARUtil.logInfo(cls + "login timeout expired; check IVE for a user session");
                
                // We need to find out whether a user is actually logged in.
                // The problem is that we have been told whether a user has 
                // logged in only during handshake; what we want to know at 
                // this point is whether the user really has *stayed* logged in.
                
              String urlStr = "https://" + this.mHandshake.getIcURL() +
              "/dana-na/hc/hcupdate.cgi?query=checkusersession";
              
              NARUtil.logInfo(cls + "opening connection to " + urlStr);

              URL url = new URL(urlStr);
              HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
              // Identifies the session to the server by sending the handshake's cookie under the
              // name DSPREAUTH.
              conn.setRequestProperty("Cookie", "DSPREAUTH" + 
            		                              "=" + this.mHandshake.getCookie());
              
              conn.connect();
              int respCode = conn.getResponseCode();
              
              // Only HTTP 200 counts as a live session; every other status stops the handshake.
              if (respCode == HttpURLConnection.HTTP_OK) {
                  NARUtil.logInfo(cls + "response from IVE = " + respCode + ": user has logged in");
                  this.mHandshake.setLoggedIn(true);
              }
              else {
            	  NARUtil.logInfo(cls + "response from IVE = " + respCode +
            		   "; user has not logged in; stopping Host Checker");
            	  this.mHandshake.stop();
              }
			} else {
				NARUtil.logInfo(cls + "login timeout expired; SESSION:OK previously returned by hcupdate.cgi");
			}
		} catch (InterruptedException e) {
			NARUtil.logInfo(cls + "interrupted");
		} catch (Exception e) {
			NARUtil.logException(e);
		}
		
		// Reached after normal completion, interruption or a caught exception, so isRunning turns
		// false once the check ends.
		mRunning = false;
	}
}
