/*
 * Acts as an IF-IMC IMC that passes the TNC client's calls on to one handshake engine per
 * connection. initialize stores the TNCC, starts logging and reads the tnc_config file, whose
 * java-imc lines install IMCs into a single collection shared by every engine.
 * notifyConnectionChange with state 0 creates a connection's engine, beginHandshake,
 * receiveMessage and batchEnding are routed to it, and state 5 drops it after it has been told.
 * terminate clears the TNCC and the engine map, so retry requests and calls on earlier connections
 * fail afterwards.
 */
package net.jalnero.tnc.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

/**
 * Implements the IMC interface assuming that the loaded NAR support multiple
 * load IMCs and multiple concurrent connections
 */
public class TNCClient implements IMC {

	/**
	 * Indices into the token array that parseLine fills from one config line.
	 */
	private static final int TNC_CONFIG_MODULE_TYPE = 0;
	private static final int TNC_CONFIG_MODULE_NAME = 1;
	private static final int TNC_CONFIG_MODULE_CLASS = 2;
	private static final int TNC_CONFIG_MODULE_URL = 3;
	private static final String cls = "TNCClintNAR: ";

	/**
	 * Maps each IMCConnection to its HandshakeEngine; the synchronized wrapper allows calls on
	 * several connections at once.
	 */
	private Map mHandshakeMap = Collections.synchronizedMap(new HashMap()); // HandshakeEngine
																			// objects
																			// index
																			// on
																			// IMCConnections
	private IMCCollection mIMCs = new IMCCollection(this);
	private TNCC mNAR = null;

	/**
	 * Before initialize or after terminate there is no TNCC, so the request throws instead of
	 * being forwarded.
	 */
	public void requestHandshakeRetry(long reason) throws TNCException {

		if (mNAR != null)
			mNAR.requestHandshakeRetry(this, reason);
		else
			throw new TNCException("Client not initialized.", 1L);
	}

	public void initialize(TNCC tncc) throws TNCException {
		try {
			JuniperTNCC jniTNCC = null;
			// A TNCC that is not a JuniperTNCC only logs the cast failure; startLogging then gets
			// null and initialization carries on.
			try {
				jniTNCC = (JuniperTNCC) tncc;
			} catch (ClassCastException e) {
				TNCCUtil.logException(e);
			}

			TNCCUtil.startLogging(jniTNCC);
			TNCCUtil.logInfo("TNCClintNAR: initializing");

			mNAR = tncc;

			// Enumerate the static IMCs
			load_tnc_config(); // make sure the tnc_config has been processed
		} catch (Exception e) {
			// Any failure here is rethrown as a TNCException with code 9 and the exception's text.
			throw new TNCException(e.toString(), 9L);
		}
	}

	/**
	 * Installs an IMC with the caller's polling interval, whereas config lines always get an
	 * interval of 1.
	 */
	public void loadbundledIMC(String name, String location, String className, int pollingInterval) {
		mIMCs.installIMC(name, location, className, pollingInterval);
	}

	public void terminate() throws TNCException {
		try {
			TNCCUtil.logInfo("TNCClintNAR: terminating");
			mNAR = null;
			mHandshakeMap.clear();
			TNCCUtil.stopLogging();
			mIMCs.terminate();
		} catch (Exception e) {
			throw new TNCException(e.getMessage(), 9L);
		}
	}

	public void beginHandshake(IMCConnection imcConnection) throws TNCException {
		// A connection never announced with state 0, or already removed by state 5, fails with
		// code 6.
		HandshakeEngine hs = (HandshakeEngine) mHandshakeMap.get(imcConnection);
		if (hs != null) {

			hs.beginHandshake(imcConnection);
		} else
			throw new TNCException("Unknown connection.", 6L);
	}

	public void receiveMessage(IMCConnection imcconnection, long messageType, byte message[]) throws TNCException {

		HandshakeEngine hs = (HandshakeEngine) mHandshakeMap.get(imcconnection);
		if (hs != null)
			hs.receiveMessage(imcconnection, messageType, message);
		else
			throw new TNCException("Unknown connection.", 6L);
	}

	public void batchEnding(IMCConnection imcconnection) throws TNCException {

		HandshakeEngine hs = (HandshakeEngine) mHandshakeMap.get(imcconnection);
		if (hs != null) {

			hs.batchEnding(imcconnection);
		} else
			throw new TNCException("Unknown connection.", 6L);
	}

	public void notifyConnectionChange(IMCConnection imcconnection, long newState) throws TNCException {
		HandshakeEngine hs = null;
		if (0L == newState) {
			// a new connection gets its own handshake engine
			try {
				// A repeated state 0 keeps the existing engine rather than replacing it.
				if (mHandshakeMap.containsKey(imcconnection))
					hs = (HandshakeEngine) mHandshakeMap.get(imcconnection);
				else {
					hs = new HandshakeEngine(imcconnection, mIMCs);
					mHandshakeMap.put(imcconnection, hs);
				}
			} catch (Exception e) {
				throw new TNCException(e.getMessage(), 9L);
			}
		} else {
			hs = (HandshakeEngine) mHandshakeMap.get(imcconnection);
		}
		if (hs != null) {
			hs.notifyConnectionChange(imcconnection, newState);
			// Removal comes after notifying, so the engine sees the state-5 change before it is
			// discarded.
			if (5L == newState)
				mHandshakeMap.remove(imcconnection);
		} else {
			throw new TNCException("Unknown connection.", 6L);
		}
	}

	private void load_tnc_config() {
		// Compares the first seven characters of os.name with "windows" ignoring case, e.g.
		// "Windows 10" gives c:\windows\tnc_config and "Linux" gives /etc/tnc_config.
		String sTempFileName = System.getProperty("os.name").regionMatches(true, 0, "windows", 0, 7) ? "c:\\windows\\"
				: "/etc/";

		sTempFileName += "tnc_config";
		process_tnc_config(sTempFileName);
	}

	private void process_tnc_config(String file) {

		BufferedReader fin = null;
		StreamTokenizer st = null;
		try {

			java.io.File input = new File(file);

			// A missing or unreadable file is only logged, and no IMCs come from config.
			if (!input.canRead()) {
				TNCCUtil.logInfo(cls + "Unable to read " + file);
				return;
			}
			fin = new BufferedReader(new FileReader(input));
			st = new StreamTokenizer(fin);

			// Later calls override earlier ones: codes 1–9 and 11 upward start as word characters,
			// then the quote, space, carriage return and '#' are reassigned, so a newline comes
			// back as its own end-of-line token.
			st.resetSyntax();
			st.wordChars(1, '\t');
			st.wordChars('\013', 65535);
			st.quoteChar('"');
			st.whitespaceChars(' ', ' ');
			st.whitespaceChars('\r', '\r');
			st.commentChar('#');
			st.eolIsSignificant(true);
			while (parseLine(st) != StreamTokenizer.TT_EOF)
				;
		} catch (Exception e) {
			// Errors are logged, not thrown; IMCs from lines already read stay installed.
			TNCCUtil.logException(e);
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
				}
		}

	}

	private int parseLine(StreamTokenizer st) throws IOException {

		// Expected token type per field: a word (-3), a quoted name, a word class, a word URL,
		// then end of line.
		int var[] = { -3, '"', -3, -3, '\n' };
		int i = 0;
		String tokens[] = new String[var.length];
		// Stops at the first token of another type; e.g. java-imc "Host Check" org.example.Check
		// /opt/imc/check.jar fills all four fields, then matches the newline, giving i = 5.
		while (i < tokens.length && var[i] == st.nextToken()) {
			tokens[i] = st.sval;

			if (TNC_CONFIG_MODULE_CLASS == i) {
				// From here on a space belongs to a word, so the URL runs to the end of the line
				// even if it has spaces.
				st.wordChars(32, 32);
			}
			i++;
		}
		if (i == tokens.length) {
			// Lines of another module type are parsed but ignored; the type test ignores case.
			if (tokens[TNC_CONFIG_MODULE_TYPE].compareToIgnoreCase("java-imc") == 0) {
				mIMCs.installIMC(tokens[TNC_CONFIG_MODULE_NAME], tokens[TNC_CONFIG_MODULE_URL],
						tokens[TNC_CONFIG_MODULE_CLASS], 1);
			}
		}
		// Space separates tokens again for the next line, whether or not this one matched.
		st.whitespaceChars(' ', ' ');
		// If every field matched or matching stopped at a newline, the line is already consumed;
		// otherwise its rest is skipped so the next line starts clean.
		return i >= var.length || '\n' == st.ttype ? st.ttype : skipLine(st);

	}

	private int skipLine(StreamTokenizer st) throws IOException {

		int tok;
		// Returns end of line or end of file (-1), whichever ended the line, so the caller's loop
		// stops at EOF.
		while ((tok = st.nextToken()) != -1 && tok != '\n')
			;
		return tok;
	}
}
