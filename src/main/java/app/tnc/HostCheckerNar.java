/*
 * Runs the Host Checker's control loop. configure() reads alternating name/value arguments,
 * applies logging, proxy and home settings, creates a TncClientNar session that reports back
 * through this object, and starts the retry thread. start() opens a loopback server socket on a
 * free port and reads one action line per accepted connection, passing it to subclass hooks or to
 * the TncHandshake state handler. stopNar() sends "stop" to that same socket from another thread,
 * and shutdown() terminates the session, cancels pending retries and calls onStop().
 */
package app.tnc;

import android.net.http.CustomHostnameVerifier;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import app.tnc.core.TncClientNar;
import app.nar.tnc.api.NarEventSink;
import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

import static app.tnc.TncUtilsKt.getVersion;
import static app.tnc.TncUtilsKt.isNullOrEmpty;
import static app.tnc.TncUtilsKt.logException;
import static app.tnc.TncUtilsKt.logInfo;
import static app.tnc.TncUtilsKt.logWarning;

/**
 * Base class of the HTTP NAR: accepts control actions on a loopback socket
 * and sets up the IVE session.
 */
public abstract class HostCheckerNar implements NarEventSink
{
	/**
	 * Static, so every instance shares it; set from the ivehost argument in configure().
	 */
	public static String iveHost;
	/**
	 * Static; true only when Parameter0 carries logging=1, and it gates both the configuration
	 * dump in configure() and the log-level hand-back in shutdown().
	 */
	public static boolean debugLogging;
	private ServerSocket serverSocket = null;
	/**
	 * Stays 0 until openServerSocket() binds; stopNar() connects to this port, so it needs the
	 * socket opened first.
	 */
	protected int port = 0;
	protected Vector handlers = new Vector();
	/**
	 * Checked by acceptLoop() before each wait for a connection; set false there after 25 rejected
	 * connections in a row.
	 */
	protected boolean running = true;
	/**
	 * Filled from log_level in configure() only when debug logging is on, and passed to
	 * TncUtilsKt.setState() in shutdown().
	 */
	private int logLevel = 0;
	private int postRetries = 0;
	private String locale = null;

	/**
	 * Comes from process_timeout inside Parameter0; 0 when absent.
	 */
	protected long processTimeout = 0;
	private String homeDir = "";
	private SessionListener sessionListener = null;

	protected IMC session;
	protected String userAgent;
	protected TncHandshake stateHandler = null;
	/**
	 * A Thread, started at the end of configure() and cancelled in shutdown() only when a session
	 * exists.
	 */
	private RetryRequestor retryRequestor = new RetryRequestor();

	private void openServerSocket() throws IOException {
		// Port 0 lets the OS pick any free port, with a backlog of 50; the socket is bound to
		// localhost, and the accept loop also checks each peer address.
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		port = serverSocket.getLocalPort();
		logInfo("HttpNAR: created a socket on port " + port);
		// Runs after the port is known, so subclasses can use it while loading their
		// configuration.
		loadConfig();

		// let the caller know that the socket has been opened
		System.out.println("socket opened");
		// The flush makes the line reach a parent process reading stdout at once, not when the
		// buffer fills.
		System.out.flush();
	}

	protected abstract void loadConfig() throws FileNotFoundException;

	private void acceptLoop() throws IOException {
		while(running) {

			logInfo("HttpNAR: wait for connection to port " + port);
			Socket s = null;
			InetSocketAddress remAddr = null;
			// Reset on every outer pass, so the limit counts consecutive rejections, not a
			// lifetime total.
			int retries = 25;

			// Post-decrement trace: accepting on the first try leaves retries at 24 and on the
			// 25th try at 0. Twenty-five rejections leave it at -1, which is how the check after
			// the loop tells the two cases apart.
			while(retries-- > 0){
				s = serverSocket.accept();
				remAddr = (InetSocketAddress) s.getRemoteSocketAddress();

				// check that the remote address is for loopback (all else are rejected)
				if (remAddr != null && remAddr.getAddress().isLoopbackAddress()) {
					break;
				}

				s.close();
				if(remAddr != null)
					logWarning("HttpNAR: incoming non-loopback connection from " + remAddr.toString() + "; rejected");
				else
					logWarning("HttpNAR: incoming non-loopback connection rejected(remAddr is NULL)");
			}

			// a loopback connection was accepted within the retry limit
			if (retries >= 0) {

				InputStream is = s.getInputStream();
				InputStreamReader isReader = new InputStreamReader(is);

				// Closing the reader at the end of this block also closes the socket's input
				// stream and with it the socket, so every handler must finish with s before it
				// returns.
				try (BufferedReader bReader = new BufferedReader(isReader);) {

					// Only the first line picks the action; the start and setcookie handlers read
					// any further lines from this same reader.
					String action = bReader.readLine();

					if (action != null) {
						action = action.trim();
						logInfo("HttpNAR: read action `" + action + "' from " + remAddr);

						switch (action) {
							case "start":
								handleAction(s, bReader);
								break;
							case "stop":
								onStopAction();
								break;
							case "FinishHS":
								onFinishHandshake();
								break;
							case "setcookie":
								logInfo("HttpNAR: read DSPREAUTH cookie from " + remAddr);
								// stateHandler may still be null here, and then the cookie, retry
								// and remediation actions are skipped without any reply.
								if (stateHandler != null)
									stateHandler.refreshCookie(bReader);
								break;
							case "tryagain":
								if (stateHandler != null)
									stateHandler.sendRetryResponse(s.getOutputStream());
								break;
							case "hideremedpage":
								if (stateHandler != null)
									stateHandler.setRemediationEnabled(false);
								break;
							case "showremedpage":
								if (stateHandler != null)
									stateHandler.setRemediationEnabled(true);
								break;
							default:
								logWarning("HttpNAR: read unknown action " + action + " from " + remAddr + "; ignored");
								break;		// unknown action; ignore
						}
					}
				}
			} else {
				logWarning("HttpNAR: exceeded max socket retries (25; shutting down");
				// Ends the outer loop, so acceptLoop() and then start() return.
				running = false;
			}
		}
	}

	@Override
	public void logError(String message) {
		logWarning(message);
	}

	@Override
	public void logDebug(String message) {
		logInfo(message);
	}

	public void start() {
		try {
			// Any failure here, including a bind error, is logged and start() returns; nothing is
			// rethrown to the caller.
			openServerSocket();
			acceptLoop();
		} catch (Exception e) {
			e.printStackTrace();
			logException(e);
		}
	}

	protected abstract String resolveHome(String prm);

	public void stopNar() {
		Socket scout = null;
		try {
			// Connects to this object's own listener so acceptLoop() reads "stop" and calls
			// onStopAction(); any connection error is only logged.
			InetSocketAddress isa = new InetSocketAddress("localhost", port);
			logInfo("HttpNAR: connecting to " + isa.toString());
			scout = new Socket();
			scout.connect(isa);

			logInfo("HttpNAR: writing stop action to connection");
			PrintWriter pwOut = new PrintWriter(scout.getOutputStream());
			pwOut.println("stop");
			// Closing the writer flushes the line before the finally block closes the socket.
			pwOut.close();
		} catch (Exception e) {
			logException(e);
		} finally {
			if (scout != null) {
				try {
					scout.close();
				} catch (IOException ioex) {
				}
			}
		}
	}

	protected void shutdown() throws TNCException {
		// Retries are cancelled only when a session exists; configure() creates the session before
		// it starts the retry thread.
		if (session != null) {
			session.terminate();
			session = null;
			retryRequestor.cancel();
		}

		try {
			// Fixed one-second pause after terminate() before "stopped" is logged; an interruption
			// is ignored.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		logInfo("HttpNAR: stopped");

		if (debugLogging) {
			// Hands back the log level saved by configure(); without debug logging this is
			// skipped.
			TncUtilsKt.setState(logLevel);
		}

		try {
			// Subclass cleanup runs last, and its failures are only logged, so shutdown() throws
			// only from terminate().
			this.onStop();
		} catch (Exception e) {
			e.printStackTrace();
			logException(e);
		}
	}

	abstract protected void onStop();

	protected abstract void onStopAction();

	protected abstract void handleAction(Socket s, BufferedReader bReader) throws IOException;

	protected abstract boolean isSupportedOs();

	/**
	 * Parses alternating name/value arguments.
	 */
	private Properties parseArgs(String[] args) {
		// Pairs are read in order: ["ivehost","h","locale","en","x"] gives ivehost=h and
		// locale=en, and the unpaired trailing "x" is dropped. A repeated name keeps its last
		// value.
		Properties props = new Properties();
		String name = null;

		for (int i = 0; i < args.length; i++) {
			if (name == null) {
				name = args[i];
			} else {
				props.setProperty(name, args[i]);
				name = null;
			}
		}

		return props;
	}

	public void scheduleRetry(long dueInMinutes, IMCConnection request) {
		// Turns minutes into an absolute epoch time in ms: 5 minutes gives now + 300000. The retry
		// count passed on is always 3.
		long dueTime = dueInMinutes * 60 * 1000 + new Date().getTime();
		retryRequestor.schedule(dueTime, request, 3);
	}

	protected abstract void onStart();	// called at the end of configure()


	/**
	 * Message type reports from the session are ignored.
	 *
	 * @param session        The session
	 * @param supportedTypes The message types the session supports
	 */
	@Override
	public void reportMessageTypes(IMC session, long[] supportedTypes) {
	}

	protected abstract void onFinishHandshake();

	/**
	 * Must run at most once per instance, because it starts the retry thread and a Thread can only
	 * be started once.
	 */
	public void configure(String[] args) throws Exception {
		Properties props = parseArgs(args);
		iveHost = props.getProperty("ivehost");
		locale = props.getProperty("locale");
		userAgent = props.getProperty("user_agent");
		String pLevel = props.getProperty("log_level");
		postRetries = TncUtilsKt.getIntOrDefault(props.getProperty("postRetries"), "postRetries", 1);
		String p0 = props.getProperty("Parameter0");
		homeDir = props.getProperty("home_dir", "");
		// Parameter0 is itself a list of settings split on ';', and it supplies process_timeout
		// and logging.
		Properties parm0 = TncUtilsKt.parseProperties(p0, ';');
		processTimeout = TncUtilsKt.getLongOrDefault(parm0.getProperty("process_timeout"), "process_timeout", 0);
		String dsProxyHost = props.getProperty("dsProxyHost");
		String dsProxyPort = props.getProperty("dsProxyPort");
		debugLogging = TncUtilsKt.getIntOrDefault(parm0.getProperty("logging"), "logging", 0)==1;

		/*
		 * Set default home directory
		 */
		if (homeDir.length() == 0) {
			homeDir = System.getProperty("user.home");
		}

		if (debugLogging) {
			logLevel = TncUtilsKt.getIntParameter(pLevel);
			logInfo("=====================================================");
			logInfo("HttpNAR: starting");
			logInfo("HttpNAR: ivehost     = " + iveHost);
			logInfo("HttpNAR: locale      = " + locale);
			logInfo("HttpNAR: home_dir    = " + homeDir);
			logInfo("HttpNAR: user_agent  = " + userAgent);
			logInfo("HttpNAR: log_level   = " + pLevel);
			logInfo("HttpNAR: postRetries = " + postRetries);
			logInfo("HttpNAR: Proxy = " + dsProxyHost + ":" + dsProxyPort);
			logInfo("HttpNAR: Parameter0  = " + p0);
		}

		logInfo("HttpNAR: Running as `" + System.getProperty("user.name") + "', home dir `" + System.getProperty("user.home") + "'");
		logInfo("HttpNAR: running on " + getVersion());

		// The check comes after the settings are logged, so the unsupported environment still
		// shows in the log; the throw ends configure() before any session is created.
		if (!isSupportedOs()) {
			logWarning("HttpNAR: unsupported operating system " + getVersion() + "; stopping...");
			throw new Exception("Unsupported operating system");
		}

		resolveHome(homeDir);
		String proxy_host = System.getProperty("https.proxyHost");
		String proxy_port = System.getProperty("https.proxyPort");

		sessionListener = TncUtilsKt.getSession();
		if (sessionListener != null) {
			sessionListener.onConfigured(null, null, locale);
		}

		// An HTTPS proxy already set as a system property wins; the dsProxyHost/dsProxyPort
		// arguments are copied into those properties only when neither is set.
		if (isNullOrEmpty(proxy_host) && isNullOrEmpty(proxy_port)) {
			/*
			 * HTTPS system proxy not set. Use the DS proxy from the
			 * arguments if one was given
			 */
			if (isNullOrEmpty(dsProxyHost) && isNullOrEmpty(dsProxyPort)) {
				logInfo("HttpNAR: will connect to IVE directly");
			} else {
				logInfo("dsProxyHost="+dsProxyHost+", dsProxyPort="+dsProxyPort);
				System.setProperty("https.proxyHost", dsProxyHost);
				System.setProperty("https.proxyPort", dsProxyPort);
			}
		} else {
			logInfo("HttpNAR: will connect to IVE through a proxy at " + proxy_host + ":" + proxy_port);
		}

		// The session gets this object as its event sink, so its logError, logDebug and
		// reportMessageTypes calls come back here.
		session = new TncClientNar();
		session.initialize(this);

		this.onStart();
		retryRequestor.start();

		// Replaces the JVM-wide default hostname verifier, which affects every later
		// HttpsURLConnection in the process, including ServerUpdate's.
		installHostnameVerifier();
	}

	private void installHostnameVerifier() {
		HttpsURLConnection.setDefaultHostnameVerifier(CustomHostnameVerifier.Companion.getCustomHostnameVerifier());
	}
}
