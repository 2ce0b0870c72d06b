/*
 * Reacts to the session-disconnected broadcast in two steps: it maps the reason text to a code,
 * then maps the code to one application action. The actions are session timeout, invalid
 * certificate, sign-out with a risk notice, an enrollment check, or a plain sign-out. Intents with
 * any other action, with no reason text or with an unknown reason do nothing.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;

public class VpnDisconnectReceiver extends BroadcastReceiver {

	private IJunosApplication getJunosApplication(Context context) {
		return (IJunosApplication)context.getApplicationContext();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null && intent.getAction() != null) {
			if ( intent.getAction().equals("net.jalnero.junos.pulse.android.vpn.SESSION_DISCONNECTED")) {
				String disconnectReason = intent.getStringExtra("vpn_disconnect_reason_text");
				// Disconnect reason text can be null in some cases.
				int reason = -1;
				if(disconnectReason != null) {
					Log.d("VpnDisconnectReceiver", "disconnectReason = " + disconnectReason);
					// The text first becomes a code from 0 to 4. An unmatched value keeps -1,
					// which no case in the second switch handles.
					switch(disconnectReason) {
						case "NC_SESSION_TIMEOUT":
							reason = 0;
							break;

						case "NC_INVALID_CERT":
							reason = 1;
							break;

						case "NC_RISK_SCORE_VIOLATED":
							reason = 2;
							break;

						case "NC_CLIENT_CERT_REVOKED":
							reason = 3;
							break;

						case "NC_SESSION_TERMINATED":
							reason = 4;
							break;

						default:
				}

					switch(reason) {
						case 0:
							getJunosApplication(context).onSessionTimedout();
							break;

						case 1:
							getJunosApplication(context).onInvalidCertificate();
							break;

						// Example: "NC_RISK_SCORE_VIOLATED" maps to 2, so the app enters the
						// LOGOUT sign-out state and shows a notification built from the
						// risk-violation HTML extra. That extra is null if the intent lacks it.
						case 2:
							JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
							NotificationUtil.showRiskScoreViolationNotification(context, intent.getStringExtra("vpn_risk_violation_html_content"));
							break;

						case 3:
							getJunosApplication(context).checkSDPEnrollStatus();
							break;

						case 4:
							JunosApplication.getApplication().setInSignOutState(JunosApplication.SessionEndReason.LOGOUT);
							break;
					}
				}
			}
		}
	}
}
