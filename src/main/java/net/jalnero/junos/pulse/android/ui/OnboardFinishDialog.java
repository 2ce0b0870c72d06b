/*
 * Builds the closing dialog of enterprise onboarding. Its buttons and message depend on an integer
 * mode: 1 is a failure with Cancel and Retry, 2 is a failure with only OK, and any other value is
 * success with a Finish button. setMode and setProvisionCounts only store fields, and the button
 * getters and getContentView read those fields when they run, so both must be called before the
 * dialog builds its buttons and content. In success mode, each provisioned type with a positive
 * count is listed and logged to analytics.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.obralix.R;

/**
 * Dialog to complete enterprise onboarding
 */
public class OnboardFinishDialog extends OnboardDialog {

	/**
	 * Defaults to 0, which, like any value other than 1 or 2, takes the success branch everywhere.
	 */
	private int mode = 0;
	private int certificateCount = 0;
	private int vpnCount = 0;
	private int wifiCount = 0;

	public OnboardFinishDialog() {
	}

	public void setMode(int theMode) {
		mode = theMode;
	}

	@Override
	protected int getNegativeButtonResource() {
		// Only mode 1 gets a Cancel resource; every other mode returns 0 in place of a string
		// resource.
		return mode == 1 ? R.string.cancel : 0;
	}

	@Override
	protected int getNeutralButtonResource() {
		return mode == 1 ? R.string.enterprise_onboard_dialog_retry : 0;
	}

	@Override
	protected int getPositiveButtonResource() {
		// Mode 1 offers Cancel and Retry but no positive resource, mode 2 has OK alone, and all
		// other modes finish.
		if (mode == 1) {
			return 0;
		} else if (mode == 2) {
			return R.string.ok;
		} else {
			return R.string.enterprise_onboard_dialog_finish;
		}
	}

	@Override
	protected String getTitle() {
		return getResources().getString(R.string.enterprise_onboarding_dialog_title);
	}

	@Override
	protected int getRequestCode() {
		return EnterpriseUtil.REQUEST_CODE_ONBOARD_FINISH;
	}
	
	public void setProvisionCounts(int numCerts, int numVpns, int numWifis) {
		certificateCount = numCerts;
		vpnCount = numVpns;
		wifiCount = numWifis;
	}

	@Override
	protected View getContentView() {

		View content = getActivity().getLayoutInflater().inflate(R.layout.onboard_finish, null);
		if (mode == 1) {
			content.findViewById(R.id.fail_message).setVisibility(View.VISIBLE);
			content.findViewById(R.id.retry_message).setVisibility(View.VISIBLE);

		} else if (mode == 2) {
			content.findViewById(R.id.fail_message).setVisibility(View.VISIBLE);
			content.findViewById(R.id.retry_not_possible_message).setVisibility(View.VISIBLE);

		} else {
			content.findViewById(R.id.success_message).setVisibility(View.VISIBLE);
			content.findViewById(R.id.provision_list_label).setVisibility(View.VISIBLE);

			// The layout's own text is used as a format string: if it held %d, a count of 3 would
			// become the bullet string, a space, then the label with 3 in place. Counts of zero or
			// below leave the line hidden.
			if (certificateCount > 0) {
				TextView certificateText = (TextView) content.findViewById(R.id.provision_certificate);
				certificateText.setVisibility(View.VISIBLE);

				String label = (String) certificateText.getText();
				certificateText.setText(getString(R.string.bullet_point) + " " + String.format(label, certificateCount));
				// Analytics is skipped when no tracker instance exists; otherwise one event is
				// logged each time this content view is built.
				if(AnalyticsTracker.getInstance() != null){
                    AnalyticsTracker.getInstance().logSelectContent("Enterprise Onboard" ,"Certificate" , "Settings",1L);
                }
			}

			if (vpnCount > 0) {
				TextView vpnText = (TextView) content.findViewById(R.id.provision_vpn);
				vpnText.setVisibility(View.VISIBLE);

				String label = (String) vpnText.getText();
				vpnText.setText(getString(R.string.bullet_point) + " " + String.format(label, vpnCount));
				if(AnalyticsTracker.getInstance() != null){
                    AnalyticsTracker.getInstance().logSelectContent("Enterprise Onboard" ,"VPN" , "Settings",1L );
                }
			}
			
			if (wifiCount > 0) {
				TextView wifiText = (TextView) content.findViewById(R.id.provision_wifi);
				wifiText.setVisibility(View.VISIBLE);

				String label = (String) wifiText.getText();
				wifiText.setText(getString(R.string.bullet_point) + " " + String.format(label, wifiCount));
				if(AnalyticsTracker.getInstance() != null){
                    AnalyticsTracker.getInstance().logSelectContent("Enterprise Onboard" ,"Wifi Configuration" , "Settings",1L );
                }
			}

			content.findViewById(R.id.done_message).setVisibility(View.VISIBLE);
		}

		return content;
	}
}
