/*
 * Downloads the access-manager parameter page and, on success, marks VPN as enabled and copies the
 * cert_md5 value from its param tags into the session parameters. A failed or empty download, or a
 * redirect to index.cgi, marks VPN as disabled.
 */
package net.jalnero.junos.pulse.android.session;

public class SessionAMParamsConnection extends SessionConnection {

	public SessionAMParamsConnection(Session aSession) {
		super(aSession, "/dana/home/am_params.cgi?am=nc");
	}

	@Override
	public void handleDownloadResults(int code, byte[] data) {
        // A failure disables VPN and ends the whole operation through connectionFailed with
        // kErrorDownload.
        if (code != 200 || data.length == 0) {
            m_session.params().setVPNEnabled(false);
            m_session.connectionFailed(Session.kErrorDownload);
            return;
        }

        m_session.params().setVPNEnabled(true);
		// Lower-casing makes tag matching ignore case; stored values such as the hash come out
		// lower-case too.
		String sData = new String(data).toLowerCase();

        int nParamEnd = 0;
        int nValueStart = 0, nValueEnd = 0;

        String paramName = null;
        String value = null;

        do {
		    value = null;

            nValueStart = sData.indexOf("param name=\"", nParamEnd);

            if (nValueStart >= 0) {
                // 12 and 7 are the lengths of param name=" and value=", moving the index to the
                // first character inside each set of quotes.
                nValueStart += 12;
                nParamEnd = sData.indexOf('\"', nValueStart);
                if (nParamEnd > nValueStart) {
                    paramName = sData.substring(nValueStart, nParamEnd).trim();
                }
                else {
                    paramName = null;
                }
            }
            else {
                paramName = null;
            }

            nValueStart = sData.indexOf("value=\"", nParamEnd);

            if (nValueStart >= 0) {
                nValueStart += 7;
                nParamEnd = sData.indexOf('\"', nValueStart);
                if (nParamEnd == nValueStart) {
                    value = "";
                }
                else if (nParamEnd > nValueStart) {
                    value = sData.substring(nValueStart, nParamEnd).trim();
                }
            }

            // continue jumps to the loop test, which fails for a null name or value, so the scan
            // stops at the first incomplete pair.
            if (paramName == null || value == null)
                continue;

            // Example: param name="parameters" with value="a=1;cert_md5=ab12" yields the pieces
            // "a=1" and "cert_md5=ab12", and the second stores "ab12" as the certificate hash.
            if (paramName.startsWith("parameter")) {
                String[] params = value.split(";");
                for (String param:params) {
                    String[] kv = param.split("=");
                    if (kv == null || kv.length != 2)
                        continue;

                    if (kv[0].equals("cert_md5")) {
                        m_session.params().setCertHashStr(kv[1]);
                    }
                }
            }

        } while (nParamEnd > 0 && paramName != null && value != null);
    }

	@Override
	protected void handleRedirect(String loc) {
        // A redirect to index.cgi means VPN is off and is not passed on to the base handling.
        if (loc.contains("index.cgi")) {
            m_session.params().setVPNEnabled(false);
        }
        else {
            super.handleRedirect(loc);
        }
    }
}
