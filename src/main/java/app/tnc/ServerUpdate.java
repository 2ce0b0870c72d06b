/*
 * Exchanges one TNC message per call with the tnchcupdate.cgi endpoint on the given host over
 * HTTPS. sendUpdate() base64-encodes the payload and sends it as a connId/msg body with DSPREAUTH
 * and DSSIGNIN cookies. When the application reports HMAC support, it also adds an HMAC-SHA256
 * over the time, payload and nonce. A DSPREAUTH cookie in the response replaces the stored one,
 * and a 200 body is parsed into the caller's stream plus the connection id and check interval that
 * later calls reuse.
 */
package app.tnc;

import android.net.http.SSLUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.ift.CorrelateLogger;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;

import static app.tnc.TncUtilsKt.dumpHex;
import static app.tnc.TncUtilsKt.logInfo;

public class ServerUpdate
{
	private String host = null;
	private String cookie = null;
	private String signinCookie = null;
	private String preauthCookie = null;
	/**
	 * Stays 0 until the server assigns one; it is sent with every update and compared against each
	 * reply.
	 */
	private int connId = 0;
	/**
	 * Periodic check interval in minutes, taken from the interval= line; stays 0 if the server
	 * never sends one.
	 */
	private long interval = 0;
	private String userAgent;

	/**
	 * Constructor
	 */
	public ServerUpdate(String host, String cookie, String userAgent, String SignInCookie)
	{
		this.host = host;
		this.cookie = cookie;
		this.userAgent = userAgent;
		this.signinCookie = SignInCookie;
	}

	public long getInterval()
	{
		return interval;
	}

	public String getCookie()
	{
		return cookie;
	}

	public boolean isConnected()
	{
		return connId != 0;
	}

	/**
	 * Sends a message to a tnchcupdate servlet.
	 *
	 * @param payload       Payload bytes to send in the message
	 * @param rsp           Byte stream for writing the received payload to
	 * @param isFirstUpdate Whether this is the first update of the session
	 * @return HTTP response code
	 */
	public int sendUpdate(byte[] payload, ByteArrayOutputStream rsp, boolean isFirstUpdate) throws Exception
	{
		String base64Msg = "";
		String updateUrl = "https://" + host + "/dana-na/hc/tnchcupdate.cgi";
		String hmacEncoded = "";
		String encodedTime = "";
		String encodedNonce = null;
		String encodedCryptoAlgo = null;

		logInfo("TNCoHTTP: sending update = ");
		dumpHex(payload);

		logInfo("TNCoHTTP: opening connection to " + updateUrl);

		boolean isServerSupportHamcVer = false;
		// In HMAC mode the base64 text is also URL-encoded, and hmac, hmacTime, nonce and
		// cryptoAlgo fields are added; without it, a first update carries firsttime=1 instead.
		if(JunosApplication.getIsServerSupportHmacVersion()==true) {
			isServerSupportHamcVer = true;
		}

		if(!isServerSupportHamcVer)
			base64Msg = PayloadEncoder.encode(payload);
		else
			base64Msg = java.net.URLEncoder.encode(PayloadEncoder.encode(payload),"UTF-8");

		URL url = new URL(updateUrl);

		HttpsURLConnection hc = (HttpsURLConnection) url.openConnection();
		hc.setDoOutput(true);
		hc.setDoInput(true);

		Log.d("HC: Set the Trust Manager and Socketfactory");
		VpnProfile profile = JunosApplication.getApplication().getActiveProfile();
		// A profile that is UI-less, not MDM-managed or not always-on has its key managers
		// installed; with no profile, null key managers are used; in any other case the connection
		// keeps its default socket settings.
		if (profile != null && (profile.isUILessVPNAuth() || !profile.isMdmProfile() || !profile.isAlwaysOnProfile())) {
			Log.d(" sendUpdate, go ahead trustUserAllowedHttpsCertificates mActiveProfile mgr");
			SSLUtilities.trustUserAllowedHttpsCertificates(SSLUtilities.getKeyManagers(profile),
			                                               (byte) 1,
			                                               hc, true);
		} else if (profile == null) {
			Log.d(" sendUpdate, trustUserAllowedHttpsCertificates with null mgr");
			SSLUtilities.trustUserAllowedHttpsCertificates(null,
			                                               (byte) 1,
			                                               hc, true);
		}

		if (!isServerSupportHamcVer) {
			String cookieStr = "DSPREAUTH=" + cookie + ";" + "DSSIGNIN" + "=" + signinCookie;
			hc.setRequestProperty("Cookie", cookieStr);
		} else {
			String cookieStr = "DSPREAUTH=" + cookie + ";" + "DSSIGNIN" + "=" + signinCookie;
			hc.setRequestProperty("Cookie", cookieStr);
		}
		if (userAgent.length() > 0)
			hc.setRequestProperty("User-Agent", userAgent);
		// 60 * 1000 gives a 60000 ms timeout to configureConnection.
		TncUtilsKt.configureConnection(hc, 60 * 1000);
		hc.setRequestProperty("X-Log-ID", CorrelateLogger.getCorrelateLog());
		hc.connect();

		if (isServerSupportHamcVer) {

			// Seconds since the epoch; Math.toIntExact throws ArithmeticException once the value
			// no longer fits in an int.
			Integer Hmactime = Math.toIntExact(System.currentTimeMillis() / 1000);
			Log.d("hmactime" + Hmactime);
			byte[] HmatimeByteArray = PulseUtil.bigIntToByteArray(Hmactime);
			Log.d("hmatimeByteArray :" + HmatimeByteArray.length);
			String Time = String.valueOf(Hmactime);
			Log.d("Time Info :" + Time);
			encodedTime = java.net.URLEncoder.encode(Time, "UTF-8");
			Log.d("Generated Hmac time :" + encodedTime);
			String Nonce = PulseUtil.generateCryptoNounceRandomBytes(16);
			Log.d("nounce " + Nonce);

			encodedNonce = java.net.URLEncoder.encode(PayloadEncoder.encode(Nonce.getBytes("US-ASCII")), "UTF-8");
			Log.d("url encoded Nonce :" + encodedNonce);
			encodedCryptoAlgo = java.net.URLEncoder.encode(PayloadEncoder.encode("HmacSHA256".getBytes(StandardCharsets.US_ASCII)), "UTF-8");
			Log.d("Encoded crypto algo :" + encodedCryptoAlgo);

			String hmac = PulseUtil.hmacGenerator(HmatimeByteArray, payload, Nonce.getBytes("US-ASCII"), "HmacSHA256");
			Log.d("Generated Hmac :" + hmac);

			hmacEncoded = hmac;
		}

		int respCode = 0;
		try (OutputStream cs = hc.getOutputStream()) {
			PrintWriter ps = new PrintWriter(cs);
			logInfo("TNCoHTTP: sending update...");
			// On the first call the body starts connId=0;msg=<base64>; and every field ends with
			// ';'.
			ps.print("connId=");
			ps.print(connId);
			ps.print(";");
			ps.print("msg=");
			ps.print(base64Msg);
			ps.print(";");

			if (JunosApplication.getIsServerSupportHmacVersion() == true) {
				ps.print("hmac=");
				ps.print(hmacEncoded);
				ps.print(";");
				ps.print("hmacTime=");
				ps.print(encodedTime);
				ps.print(";");
				ps.print("nonce=");
				ps.print(encodedNonce);
				ps.print(";");
				ps.print("cryptoAlgo=");
				ps.print(encodedCryptoAlgo);
				ps.print(";");
			}

			if (!JunosApplication.getIsServerSupportHmacVersion() && isFirstUpdate) {
				// tell the server that this is the first update request of the session
				ps.print("firsttime=1;");		// key-only parameter
			}

			// Closing the writer flushes the body; the header reads below then finish the request
			// and fetch the response.
			ps.close();

			// Pick up a new DSPREAUTH cookie from the response headers
			{
				// Index 0 is the HTTP status line, which has no key, so the scan starts at 1 and
				// stops at the first missing key.
				int hdrInd = 1;
				String hdrKey;
				String hdrVal;

				for (; (hdrKey = hc.getHeaderFieldKey(hdrInd)) != null; hdrInd++) {
					hdrVal = hc.getHeaderField(hdrInd);
					if (hdrKey.equalsIgnoreCase("Set-Cookie") && hdrVal.startsWith("DSPREAUTH=")) {
						int cut = hdrVal.indexOf(';');
						// Drops the 10 characters of "DSPREAUTH=": "DSPREAUTH=abc; path=/" stores
						// abc as cookie and "; path=/" in preauthCookie. With several such
						// headers, the last one wins.
						cookie = hdrVal.substring(10, cut);
						preauthCookie = hdrVal.substring(cut);
						logInfo("TNCoHTTP: received response DSPREAUTH cookie");
					}
				}
			}

			// A non-200 code is returned without reading the body, so rsp and connId stay as they
			// were.
			respCode = hc.getResponseCode();
			logInfo("TNCoHTTP: received response code = " + respCode);

			if (respCode== HttpURLConnection.HTTP_OK) {

				try (InputStream is = hc.getInputStream()) {
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					parseResponse(br, rsp);
				}
			}
		}

		hc.disconnect();
		return respCode;
	}

	private void parseResponse(BufferedReader br, ByteArrayOutputStream rsp) throws Exception
	{
		// the first line of the response is skipped
		br.readLine();
		// After the skipped line, the layout is connId=, then msg= (which may span several lines
		// and ends at a blank line), then interval=, then SESSION=. A mismatch up to the msg line
		// ends in the exception below.
		String s = br.readLine();

		if (s != null && s.startsWith("connId="))
		{
			// connId=42 gives 42; a non-numeric value throws NumberFormatException.
			int connIdNew = Integer.parseInt(s.substring(7));

			// A reply is rejected only when both ids are non-zero and differ; a 0 on either side
			// is accepted and overwrites connId.
			if (connId != 0 && connIdNew != 0 && connIdNew != connId)
			{
				// stale connection id: reported as an invalid response below
			}
			else
			{
				connId = connIdNew;

				s = br.readLine();

				if (s != null && s.startsWith("msg="))
				{
					String line = s.substring(4);
					String msg = "";

					// Joins message lines until a blank line or the end of the stream.
					while(line != null && line.length() > 0)
					{
						msg += line;
						line = br.readLine();
					}

					// An empty msg writes nothing, so the caller gets an empty rsp.
					if(msg.length() > 0)
					{
						rsp.write(PayloadEncoder.decode(msg));
						dumpHex(rsp.toByteArray());
					}

					s = br.readLine();

					if (s != null && s.startsWith("interval="))
					{
						// The lines after msg are matched by position: when interval= is missing,
						// the next line is still consumed, so a SESSION= line in its place goes
						// unrecognised. Neither missing line raises an error.
						interval = Long.parseLong(s.substring(9));
						logInfo("TNCoHTTP: periodic check interval " + interval + " min.");
					}

					s = br.readLine();

					if (s != null && s.startsWith("SESSION="))
					{
						boolean bSession = s.substring(8).equals("OK");
						logInfo("TNCoHTTP: last session status `" + s.substring(8) + "'");
					}

					return;
				}
			}
		}

		logInfo("TNCoHTTP: invalid response from tnchcupdate.cgi: " + s);
		throw new Exception("Invalid response from TNCS");
	}
}
