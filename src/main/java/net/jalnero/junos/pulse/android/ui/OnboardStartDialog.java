/*
 * Builds the first prompt of enterprise onboarding with Cancel and Next buttons, and a tap outside
 * it cannot dismiss it. When setCertCount has stored a nonzero count before the content is built,
 * certificate instructions are revealed, with a fixed message for one certificate and a formatted
 * plural message for any other count.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.obralix.obralix.R;

/**
 * Dialog to prompt during enterprise onboarding
 */
public class OnboardStartDialog extends OnboardDialog {

	private int certCount = 0;
	private boolean useSamsungInstructions = false;

	public OnboardStartDialog() {
	}

	public void setCertCount(int theCount) {
		certCount = theCount;
	}

	@Override
	protected int getNegativeButtonResource() {
		return R.string.cancel;
	}

	@Override
	protected int getPositiveButtonResource() {
		return R.string.enterprise_onboard_dialog_next;
	}

	@Override
	protected String getTitle() {
		return getResources().getString(R.string.enterprise_onboarding_dialog_title);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Keeps a touch outside the dialog from cancelling it, so the user has to pick a button.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	protected int getRequestCode() {
		return EnterpriseUtil.REQUEST_CODE_ONBOARD_START;
	}

	@Override
	protected View getContentView() {

		View content = getActivity().getLayoutInflater().inflate(R.layout.onboard_start, null);
		// With no certificates, the layout is returned with its default visibility and no
		// certificate text is revealed.
		if (certCount == 0) {
			return content;
		}

		if (useSamsungInstructions) {
			content.findViewById(R.id.cert_message_instructions_samsung).setVisibility(View.VISIBLE);

		} else {
			content.findViewById(R.id.cert_message_instructions).setVisibility(View.VISIBLE);

			// Update the text for our certificate message
			if (certCount == 1) {
				content.findViewById(R.id.cert_message).setVisibility(View.VISIBLE);

			} else {
				// Any count other than 1, including a negative one, lands here; the layout text is
				// a format string, so a count of 4 fills its placeholder with 4.
				TextView message2 = (TextView) content.findViewById(R.id.cert_message_plural);
				message2.setVisibility(View.VISIBLE);
				String plural = (String) message2.getText();
				message2.setText(String.format(plural, certCount));
			}
		}

		return content;
	}
}
