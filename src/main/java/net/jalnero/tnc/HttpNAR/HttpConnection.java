/*
 * Carries health-check messages between the local adapter and a remote server over HTTPS.
 * sendUpdate base64-encodes the adapter's bytes and posts them with the current connection ID and
 * the preauth cookie. It takes any refreshed preauth cookie from the response headers and, on HTTP
 * 200, passes the body to parseHttpResponse. The parser updates the state that the getters read
 * (connection ID, check interval, last session status) and writes the decoded reply into the
 * caller's stream.
 */
package net.jalnero.tnc.HttpNAR;

import android.net.http.SSLUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;

public class HttpConnection {
	
    private String mIveHost = null;
    private String mPreauthCookie = null;
    private String mSignIn = null;
    private String mPreauthOpts = null;
    /**
     * Zero means no handshake is in progress; it is set from each accepted reply, including a
     * reply of 0 that ends the handshake.
     */
    private int mConnId = 0;
    /**
     * In minutes, taken from the interval line of the last reply that had one; zero until such a
     * reply arrives.
     */
    private long mCheckInterval = 0;
    private boolean mLastSessionStatus = false;
    /**
     * Connect timeout in milliseconds, i.e. 60 seconds.
     */
    private static final int HC_CONNECT_TIMEOUT = 60*1000;

    private static final String cls = "TNCoHTTP: ";
    private String mUserAgent;
    
    public HttpConnection(String iveHost, String cookieValue, 
    		String user_agent, String signIn)
    {
    	mIveHost = iveHost;
        mPreauthCookie = cookieValue;
        mUserAgent = user_agent;
        mSignIn = signIn;
    }
   
    public String getCookie()
    {
    	return mPreauthCookie;
    }
    
    public boolean isHandshakeInProgress()
    {
    	return (mConnId != 0);
    }
    
    public boolean getLastSessionStatus()
    {
    	return mLastSessionStatus;
    }
    
    public long getCheckInterval()
    {
    	return mCheckInterval;
    }
    
    public int sendUpdate(byte[] data, ByteArrayOutputStream msgToAdapter,
    		        boolean firstTime) throws Exception
    {
    	NARUtil.logInfo(cls+"sending update = ");
    	NARUtil.logData(data);
    	
    	String b64data = Base64.byteArrayToBase64(data);
    	
    	HttpsURLConnection conn;
    	
    	String hcHttpsURL = "https://"+mIveHost + "/dana-na/hc/tnchcupdate.cgi";
    	NARUtil.logInfo(cls+"opening connection to "+hcHttpsURL);
    	
    	URL url = new URL(hcHttpsURL);
    	
    	conn = (HttpsURLConnection )url.openConnection();
    	conn.setDoOutput(true);
    	conn.setDoInput(true);
    	
    	Log.d("HC: Set the Trust Manager and Socketfactory");
    	VpnProfile activeProfile = JunosApplication.getApplication().getActiveProfile();
		// Key managers come from the active profile when there is one; otherwise null is passed
		// on.
		KeyManager [] keyManagers = (activeProfile != null) ?                 
			SSLUtilities.getKeyManagers(activeProfile) : null;
		SSLUtilities.trustUserAllowedHttpsCertificates(keyManagers, (byte)1, conn, true);
    	
    	// Both cookies go in a single header, and mPreauthCookie may already have been replaced by
    	// an earlier response.
    	conn.setRequestProperty("Cookie", "DSPREAUTH="+mPreauthCookie+";DSSIGNIN="+mSignIn);
    	// An empty user agent string is not set as a request property.
    	if (mUserAgent.length() > 0) {
        	conn.setRequestProperty("User-Agent",mUserAgent);
    	}

    	NARUtil.setConnectTimeout(conn, HC_CONNECT_TIMEOUT);
    	conn.connect();
    	
        OutputStream os = conn.getOutputStream();
        PrintWriter pw = new PrintWriter(os);

        NARUtil.logInfo(cls+"sending update...");
        
        // The body is a run of semicolon-terminated fields, e.g.
        // connId=0;msg=<base64>;firsttime=1; on a first call.
        pw.print("connId="+mConnId+";");
        pw.print("msg="+b64data+';');
        if (firstTime)
           pw.print("firsttime=1;");
        // Closing the writer flushes the body; the header reads below then make the connection
        // fetch the response.
        pw.close();
        
        // Index 0 is the status line, whose key is null, so starting there would end the loop at
        // once.
        int index = 1; 
        while (true)
        {
        	String headerKey = conn.getHeaderFieldKey(index);
        	
        	if (headerKey == null)
        	{
        		break;
        	}
        	
        	String headerValue = conn.getHeaderField(index);
        	
        	if (headerKey.equalsIgnoreCase("Set-Cookie"))
        	{
        		if ( headerValue.startsWith("DSPREAUTH=") ) 
        		{
        			// For DSPREAUTH=abc; path=/ the cookie becomes abc (skipping the 10-character
        			// prefix) and the options become "; path=/".
        			int end_index = headerValue.indexOf(';');
        			mPreauthCookie = headerValue.substring(10, end_index);
        			mPreauthOpts = headerValue.substring(end_index);
        			NARUtil.logInfo(cls+"received response DSPREAUTH cookie"+
        					mPreauthOpts);
        		}
        	}
        	
        	index++;
        }
         
        int code = conn.getResponseCode();
        NARUtil.logInfo(cls+"received response code = "+code);
        
        // Only a 200 reply is parsed; any other code is returned with msgToAdapter left untouched.
        if (code == HttpURLConnection.HTTP_OK )
        {
        	// parse & check message
        	parseHttpResponse(
        			new BufferedReader(new InputStreamReader(conn.getInputStream())),
        			msgToAdapter);
        }

        os.close();
        
        conn.disconnect();
        
        return code;
    }
    
    private void parseHttpResponse(BufferedReader response, 
    		ByteArrayOutputStream msgToAdapter) throws Exception
    {
    	// The first body line is skipped; the connId field is expected on the second.
    	String line = response.readLine();
    	
    	// should start with connId=...
    	line = response.readLine();
    	if ( line.startsWith("connId=") )
    	{
    		int anId = Integer.parseInt(line.substring(7));
    		// A reply is accepted when no ID is held yet, when it carries 0, or when it matches
    		// the held ID; any other ID falls through to the exception below.
    		if (mConnId == 0 || anId == 0 || anId == mConnId)
    		{
    			mConnId = anId;
    		
    			line = response.readLine();
    			if ( line.startsWith("msg=") )
    			{
    				// get updates
					String msg_data = line.substring(4);
					String b64data = "";
					
					// The message may span several lines and runs up to the first empty line
					// or the end of the response.
					while (msg_data != null && msg_data.length() > 0)
					{
						// Lines are joined without separators, so base64 split across several
						// lines decodes as one string.
						b64data += msg_data;
						msg_data = response.readLine();
					}
					
					if (b64data.length() > 0)
					{
						msgToAdapter.write(Base64.base64ToByteArray(b64data));
						NARUtil.logData(msgToAdapter.toByteArray());
					}

					// The interval and SESSION lines are optional, but each is only looked for on
					// its fixed line after the message.
					line = response.readLine();
    			
					if (line != null && line.startsWith("interval=") )
					{
						mCheckInterval = Long.parseLong(line.substring(9));
						NARUtil.logInfo(cls+"periodic check interval "+mCheckInterval+" min.");
					}

					// check session
    			
					line = response.readLine();
					if (line != null && line.startsWith("SESSION=") )
					{
						// Anything other than the exact text OK is recorded as a failed session.
						mLastSessionStatus = line.substring(8).equals("OK");
						NARUtil.logInfo(cls+"last session status `"+line.substring(8)+"'");
					}

					// OK
					return;
    			}
    		}
    	}
    	
    	NARUtil.logInfo(cls+"invalid response from tnchcupdate.cgi: "+line);
    	
    	// Reached when the connId line is missing, the ID does not match, or the msg line is
    	// missing.
    	throw new Exception("Invalid response from TNCS");
    }

    int mNextFileIndex = 2; 
    
	// reads the next numbered response file from a local directory
	private byte[] readNextFileData()
	{
		byte[] data = null;
		
    	FileInputStream is = null;

    	try
    	{
			File file = new File("/homes/devuser/eac"+mNextFileIndex);
			
			if (file.exists())
			{
				data = new byte[(int)file.length()];
				is = new FileInputStream(file);
				is.read(data);
				mNextFileIndex++;
			}
			else
			{
				System.out.println("Could not find file");
			}
		}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally 
    	{
    		if (is != null)
    		{
    			try
    			{
    				is.close();
    			}
    			catch (IOException ex)
    			{
    			}
    		}
    	}
	    	
    	if (data != null)
    	{
    		NARUtil.logInfo(cls+"received response = ");
    		NARUtil.logData(data);
    	}
    	
		return ( data!= null) ? data : (new byte[0]);
	}

}
