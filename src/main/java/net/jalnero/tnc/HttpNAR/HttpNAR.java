/*
 * Runs a background helper that parses key/value command-line arguments, sets up logging, proxy
 * settings and the HTTPS hostname verifier, creates a client that loads bundled IMC modules, and
 * then serves single-line text commands over a loopback-only TCP socket. initialize must be called
 * before run; run opens the command socket on an OS-chosen port, publishes the port through
 * writePortInfo, and loops in processCommands until mRunning becomes false. Subclasses supply the
 * platform checks, the port file handling and the stop, FinishHS and start actions, while
 * handshake commands go to mHandshake when it is set. stop reaches the loop by connecting to that
 * same port, and terminate tears down the client, retry requestor, logging and port file.
 */
package net.jalnero.tnc.HttpNAR;

import android.net.http.CustomHostnameVerifier;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.tnc.client.TNCClient;
import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

public abstract class HttpNAR implements JuniperTNCC
{
	/**
	 * Bound to loopback on an OS-chosen port in createCommandSocket and read by processCommands.
	 */
	private ServerSocket mSocket         = null;
	
	protected IMC mTncClient                      = null;
	protected String mUserAgent                   = null;
	/**
	 * Stays zero until createCommandSocket stores the real port, so stop only reaches the command
	 * loop after run has started it.
	 */
	protected int mSocketPort	                  = 0;
	protected String mAppSupportDir               = null;
	protected Vector mFilesToDelete               = new Vector();
	/**
	 * Loop flag for processCommands; in this class it is cleared only when rejected connections
	 * reach MAX_SOCKET_RETRIES, and being protected, subclass handlers can also clear it.
	 */
	protected boolean mRunning                    = true;
	/**
	 * Number of consecutive non-loopback connections tolerated while waiting for one command
	 * before the loop shuts down.
	 */
	protected static final int MAX_SOCKET_RETRIES = 25;
	protected static final String CMD_PORT_FILE   = "narport.txt";
	
	private static final String cls	              = "HttpNAR: ";
	/**
	 * Static so other classes can read the host given by the ivehost argument; it is overwritten
	 * on each initialize call.
	 */
	public  static       String  gIveHost         = null;
	public  static       boolean gLoggingEnabled  = false;
	
	private int mPushLogLevel              = 0;
	private int mPostRetries               = 0;
	private String mLocale                 = null;
	protected long mLoginTimeout           = 0;
	private String mHomeDir                = "";
	private IProxyAuth mProxyAuth          = null;
	protected TncHandshake mHandshake      = null;
	
	private HandshakeRetryRequestor mHandshakeRequestor = new HandshakeRetryRequestor();

	@Override
	public abstract ClassLoader getClassloader();
	protected abstract void loadbundledIMC();
	
	@Override
	public void reportMessageTypes(final IMC imc, final long[] supportedTypes) throws TNCException
	{
	}
	
	public void	logError(String msg)
	{
		NARUtil.logError(msg);
	}
	
	/**
	 * Warnings, like normal, detail and debug messages, go to the info level; only logError uses
	 * the error level.
	 */
	public void	logWarning(String msg)
	{
		NARUtil.logInfo(msg);
	}
	
	public void	logNormal(String msg)
	{
		NARUtil.logInfo(msg);
	}
	
	public void	logDetail(String msg)
	{
		NARUtil.logInfo(msg);
	}
	
	public void	logDebug(String msg)
	{
		NARUtil.logInfo(msg);
	}
	
	protected abstract boolean isPlatformSupported();
	protected abstract String getPlatformSupportDir(final String baseDir);
	
	/**
	 * Sends a "stop" line to this instance's own command socket, so the shutdown itself is handled
	 * by the thread running processCommands; any connect or write failure is only logged.
	 */
	public void stop()
	{
		try {
			InetSocketAddress socketAddr = new InetSocketAddress("localhost", mSocketPort);
			
			NARUtil.logInfo(cls + "connecting to " + socketAddr.toString());
			Socket            sock   = new Socket();
			sock.connect(socketAddr);
			NARUtil.logInfo(cls + "writing stop action to connection");
			PrintWriter out  = new PrintWriter(sock.getOutputStream());
			out.println("stop");
			// Closing the writer flushes the buffered line before the socket is closed, so the
			// reader gets the full line followed by end of stream.
			out.close();
			sock.close();
		} catch(Exception ex) {
			NARUtil.logException(ex);
		}
	}
	
	@Override
	public void requestHandshakeRetry(IMC imcInstance, long timeInSeconds) throws TNCException
	{
	}

	/**
	 * Converts minutes to an absolute epoch-millisecond deadline using long arithmetic, e.g. 5
	 * minutes from a now of 1,000,000 ms gives 1,000,000 + 300,000 = 1,300,000; the constant 3 is
	 * passed through to the requestor unchanged.
	 */
	public void scheduleHandshakeRetry(long retryInMinute, IMCConnection imcInstance) {
		java.util.Date now = new java.util.Date();
		long ms = retryInMinute * 60 * 1000;
		long time = now.getTime() + ms;
		mHandshakeRequestor.requestHandshakeRetry(time, imcInstance, 3);
	}
	
	public void	initialize(String[] argv) throws Exception
	{
		// Arguments are expected as alternating keys and values, for example "ivehost" followed by
		// the host name.
		Properties	programArgs     = getProgramArguments(argv);
		String		iveHost         = programArgs.getProperty("ivehost");
		String		logLevelStr     = programArgs.getProperty("log_level");
		Properties	defaultParams   = null;
		String		parametersStr   = null;
		String		dsProxyHost     = programArgs.getProperty("dsProxyHost");
		String		dsProxyPort     = programArgs.getProperty("dsProxyPort");
		String		sysProxyHost    = null;
		String		sysProxyPort    = null;
		
		gIveHost		            = iveHost;
		mLocale		                = programArgs.getProperty("locale");
		mUserAgent		            = programArgs.getProperty("user_agent");
		mPostRetries                = NARUtil.getInt(programArgs.getProperty("postRetries"),
		                                "postRetries", 1);
		parametersStr               = programArgs.getProperty("Parameter0");
		mHomeDir                    = programArgs.getProperty("home_dir");
		// Parameter0 holds a semicolon-separated parameter list from which process_timeout and
		// logging are read; logging is enabled only when its value parses to exactly 1.
		defaultParams               = NARUtil.parseParameters(parametersStr, ';');
		mLoginTimeout               = NARUtil.getLong(defaultParams.getProperty("process_timeout"),
		                                "process_timeout", 0);
		gLoggingEnabled	            = (NARUtil.getInt(defaultParams.getProperty("logging"),
		                                "logging", 0) == 1);
		
		// A missing or empty home_dir falls back to the JVM user.home property, and the platform
		// support dir is derived from whichever value results.
		if (mHomeDir == null || mHomeDir.length() == 0) {
			mHomeDir = System.getProperty("user.home");
		}
		
		if (gLoggingEnabled)
		{
			mPushLogLevel       = NARUtil.startLogging(logLevelStr);
			
			NARUtil.logInfo("=====================================================");
			NARUtil.logInfo(cls + "starting");
			NARUtil.logInfo(cls + "ivehost     = " + iveHost);
			NARUtil.logInfo(cls + "locale      = " + mLocale);
			NARUtil.logInfo(cls + "home_dir    = " + mHomeDir);
			NARUtil.logInfo(cls + "user_agent  = " + mUserAgent);
			NARUtil.logInfo(cls + "log_level   = " + logLevelStr);
			NARUtil.logInfo(cls + "postRetries = " + mPostRetries);
			NARUtil.logInfo(cls + "Proxy = " + dsProxyHost + ":" + dsProxyPort);
			NARUtil.logInfo(cls + "Parameter0  = " + parametersStr);
		}
		
		NARUtil.logInfo(cls + "Running as `" + System.getProperty("user.name") + "', home dir `" + 
		        System.getProperty("user.home") + "'");
		NARUtil.logInfo(cls + "running on " + NARUtil.getOSName());
		
		// Unsupported platforms abort initialization with an exception before any proxy, client or
		// socket state is created.
		if (!isPlatformSupported())
		{
			NARUtil.logError(cls + "unsupported operating system " + NARUtil.getOSName() + "; stopping...");
			throw new Exception("Unsupported operating system");
		}
		
		mAppSupportDir = getPlatformSupportDir(mHomeDir);
		
		sysProxyHost    = System.getProperty("https.proxyHost");
		sysProxyPort    = System.getProperty("https.proxyPort");
		mProxyAuth      = NARUtil.getProxyAuth();
		
		if (mProxyAuth != null)
			mProxyAuth.Initialize(null, null, mLocale);
		
		// Existing JVM https proxy properties take precedence; the dsProxy arguments are copied
		// into them only when both system values are empty and at least one dsProxy value was
		// given.
		if (NARUtil.isEmpty(sysProxyHost) && NARUtil.isEmpty(sysProxyPort))
		{
			if (NARUtil.isEmpty(dsProxyHost) && NARUtil.isEmpty(dsProxyPort)) {
				NARUtil.logInfo(cls + "will connect to IVE directly");
			} else {
				NARUtil.logInfo("dsProxyHost=" + dsProxyHost + ", dsProxyPort=" + dsProxyPort);
				System.setProperty("https.proxyHost", dsProxyHost);
				System.setProperty("https.proxyPort", dsProxyPort);
			}
		} else {
			NARUtil.logInfo(cls + "will connect to IVE through a proxy at " + sysProxyHost + ":" + sysProxyPort);
		}

		// The client gets this object as its callback before the bundled IMCs are loaded, and the
		// retry thread starts only after both.
		mTncClient = new TNCClient();
		mTncClient.initialize((JuniperTNCC) this);
		
		loadbundledIMC();
		mHandshakeRequestor.start();
		
		// Replaces the process-wide default verifier, so it applies to every HttpsURLConnection
		// opened afterwards, not only this class's.
		allowHostnameMismatch();
	}
	
	/**
	 * Blocks the calling thread until the command loop ends; exceptions from socket creation or
	 * accept end the loop and are logged, not rethrown.
	 */
	public void	run()
	{
		try {
			createCommandSocket();
			processCommands();
		} catch(Exception ex	) {
			ex.printStackTrace();
			NARUtil.logException(ex);
		}
	}	
	
	protected void terminate() throws TNCException
	{
		// The null check keeps a repeated call from terminating the client and retry requestor
		// twice; the rest of the teardown runs every time.
		if (mTncClient != null)
		{
			mTncClient.terminate();
			mTncClient = null;
			mHandshakeRequestor.terminate();
		}
		
		try {
			Thread.sleep(1000);
		} catch(InterruptedException ex) {
		}
		NARUtil.logInfo(cls + "stopped");
		
		if (gLoggingEnabled) {
			NARUtil.stopLogging(mPushLogLevel);
		}
		
		try {
			deletePortFile();
		} catch(Exception ex) {
			ex.printStackTrace();
			NARUtil.logException(ex);
		}
	}
	
	private void createCommandSocket() throws Exception
	{
		// Port 0 lets the OS pick a free port and 50 is the backlog; binding to localhost keeps
		// the socket off external interfaces, and accepted peers are still checked below.
		mSocket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		mSocketPort	= mSocket.getLocalPort();
		NARUtil.logInfo(cls + "created a socket on port " + mSocketPort);
		
		// The port is published before "socket opened" is printed on standard output, so by the
		// time that line appears the port is already written.
		writePortInfo();
		
		System.out.println("socket opened");
		System.out.flush();
	}
	
	protected abstract void writePortInfo() throws FileNotFoundException;
	protected abstract void deletePortFile();
	
	private void processCommands() throws IOException
	{
		while(mRunning)
		{
			NARUtil.logInfo(cls + "wait for connection to port " + mSocketPort);
			
			Socket             sock    = null;
			InetSocketAddress  sockAddr= null;
			int                numTries= 0;
			
			// Only loopback connections are accepted
			for(numTries = 0; numTries < MAX_SOCKET_RETRIES; numTries++)
			{
				// numTries starts from zero for each command wait, so the limit counts rejected
				// connections per command, not over the process lifetime.
				sock        = mSocket.accept();
				sockAddr    = (InetSocketAddress) sock.getRemoteSocketAddress();
				
				if ((sockAddr != null) && (sockAddr.getAddress().isLoopbackAddress())) {
					break;
				}
				
				sock.close();
				NARUtil.logError(cls + "incoming non-loopback connection from " + sockAddr.toString() + "; rejected");
			}
			
			// numTries equals MAX_SOCKET_RETRIES only when every connection accepted in the loop
			// above was rejected.
			if (numTries < MAX_SOCKET_RETRIES)
			{
				// Each connection carries one action line; only start, setcookie and tryagain use
				// the socket or reader further.
				BufferedReader	in      = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				String			action  = in.readLine();
				
				if (action != null) {
					NARUtil.logInfo(cls + "read action `" + action + "' from " + sockAddr.toString());
				} else {
					// A peer that closes without sending a line is skipped and the loop waits for
					// the next connection.
					continue;
				}
				
				if (action.equals("stop")) {
					processStop();
				}
				else if (action.equals("FinishHS")) {
					processFinishHS();
				}
				else if (action.equals("start")) {
					processStart(sock, in);
				} 
				else if (action.equals("setcookie")) {
					// Read session cookie
					NARUtil.logInfo(cls + "read DSPREAUTH cookie from " + sockAddr.toString());
					if (this.mHandshake != null) {
						// Cookie data is read from the same reader, after the action line.
						this.mHandshake.updateCookie(in);
					}
				} 
				else if (action.equals("tryagain")) {
					if (this.mHandshake != null) {
						// The handshake gets the connection's output stream and writes its reply
						// there.
						this.mHandshake.tryAgain(sock.getOutputStream());
					}
				} 
				else if (action.equals("hideremedpage")) {
					if (this.mHandshake != null) {
						this.mHandshake.setShowRemediationData(false);
					}
				} 
				else if (action.equals("showremedpage")) {
					if (this.mHandshake != null) {
						this.mHandshake.setShowRemediationData(true);
					}
				} 
				else {
					NARUtil.logError(cls + "read unknown action " + action + " from " + sockAddr.toString() + "; ignored");
				}
			}
			else
			{
				NARUtil.logError(cls + "exceeded max socket retries (" + MAX_SOCKET_RETRIES + "; shutting down");
				mRunning = false;
			}
		}
	}
	
	protected abstract void processStop();
	protected abstract void processFinishHS();
    protected abstract void processStart(final Socket sock, final BufferedReader in) throws IOException;
    
    /**
     * Captures the current default verifier and wraps it: when the "verifier" preference is true,
     * hostnames are checked by CustomHostnameVerifier, otherwise by the captured platform
     * verifier. The preference is queried on each verify call.
     */
    private void allowHostnameMismatch() {
        final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        class AlwaysTrueHostnameVerifier implements HostnameVerifier {
            private Prefs prefs;
            public AlwaysTrueHostnameVerifier() {
                prefs = Prefs.create(
                		JunosApplication.getContext(), "verifier");
            }

            @Override
            public boolean verify(String host, SSLSession session) {
                if (prefs.getBoolean("verifier", false)) {
                    return CustomHostnameVerifier.Companion.getCustomHostnameVerifier().verify(host, session);
                }
                return platformVerifier.verify(host, session);
            }
        }
        
        HttpsURLConnection.setDefaultHostnameVerifier(
                    new AlwaysTrueHostnameVerifier());
    }

	/**
	 * A trailing key without a value is dropped and a repeated key keeps its last value; for
	 * example {"a","1","b"} yields only a=1.
	 */
	private Properties getProgramArguments(String[] argv)
	{
		Properties pgmArgs	= new Properties();
		String	   key		= null;
		
		// Arguments come as alternating key/value pairs
		for(int i = 0; i < argv.length; i++)
		{
			if (key == null) {
				key = argv[i];
			} else {
				pgmArgs.setProperty(key, argv[i]);
				key = null;
			}
		}
		
		return pgmArgs;
	}
}
