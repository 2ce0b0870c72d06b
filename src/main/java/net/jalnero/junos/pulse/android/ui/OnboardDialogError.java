/*
 * Error dialog with the shared onboarding title and a single OK button. Its body shows the text
 * given to setErrorString, which must be set before the dialog builds its view.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.obralix.obralix.R;

public class OnboardDialogError extends OnboardDialog {

    private String mErrorString = null;

    public void setErrorString(String s) {
        mErrorString = s;
    }

    @Override
    protected String getTitle() {
        return this.getResources().getString(R.string.enterprise_onboarding_dialog_title);
    }

    @Override
    protected View getContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.onboard_error, null);
        TextView message = (TextView) view.findViewById(R.id.error_message);
        // mErrorString is read when the dialog is created, so a later setErrorString call does not
        // change a dialog that is already shown.
        message.setText(mErrorString);
        return view;
    }

    @Override
    protected int getPositiveButtonResource() {
        return R.string.ok;
    }

    @Override
    protected int getRequestCode() {
        return EnterpriseUtil.REQUEST_CODE_ONBOARD_ERROR;
    }
}
