/*
 * Fetches a one-time code from the SDP OTP endpoint and keeps it for getSdpOtp. The body is split
 * on colons, and key and value are cut down by fixed offsets. The value is kept only when the key
 * reads sdpotp, and a non-200 status clears it.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

import net.jalnero.junos.pulse.android.util.Log;

public class SessionGetSdpOtp extends SessionConnection {

	private String sdp_otp = null;
	
	/**
	 * Only the connection overload is emptied here; doDownload still applies the inherited
	 * string-based redirect rules.
	 */
	protected void handleRedirect(HttpURLConnection conn) {
	
	}	

	public SessionGetSdpOtp(Session session) {
		super(session, kSdpOtpPath);
	}
	
	public String getSdpOtp() {
		return sdp_otp;
	}

	protected void handleDownloadResults(int statusCode, byte[] body) {
		if (statusCode != 200) {
			sdp_otp = null;
			return;
		}
		String bodyText = new String(body);
		String[] result = bodyText.split(":");
		result[0] = result[0].trim().substring(2 , result[0].length() - 2);
		result[1] = result[1].trim().substring(1 , result[1].length() - 4);
		Log.d("result[0] " + result[0]);
		if (result[0].equals("sdpotp")) {
			sdp_otp = result[1];
		} else {
			sdp_otp = null;
		}
	}

}
