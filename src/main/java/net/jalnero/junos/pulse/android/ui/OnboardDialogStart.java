/*
 * First onboarding dialog, with Next and Cancel buttons, which a touch outside it cannot dismiss.
 * Its body depends on the certificate count and the capability flag set before creation. With no
 * certificates nothing is added, and with the flag set the alternate instructions are shown alone.
 * Otherwise it shows the standard instructions plus either the singular message or the plural
 * message filled with the count.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.obralix.obralix.R;

public class OnboardDialogStart extends OnboardDialog {

    private final String TAG = OnboardDialogStart.class.getName();

    private int mNumCerts = 0;

    private boolean mIsSamsungCapable = false;

    public void setNumberOfCerts(int certs) {
        mNumCerts = certs;
    }

    public void setIsSamsungCapable(boolean isSamsungCapable) {
        mIsSamsungCapable = isSamsungCapable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog through the base class first so the buttons and listener wiring stay
        // shared, then changes only the outside-touch behaviour.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside the dialog does not cancel it
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    protected String getTitle() {
        return this.getResources().getString(R.string.enterprise_onboarding_dialog_title);
    }

    @Override
    protected View getContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.onboard_start, null);
        if (mNumCerts == 0) {
            // Nothing to add
            return view;
        } else if (mIsSamsungCapable) {
            view.findViewById(R.id.cert_message_instructions_samsung).setVisibility(View.VISIBLE);
            return view;
        } else {
            view.findViewById(R.id.cert_message_instructions).setVisibility(View.VISIBLE);
        }

        if (mNumCerts == 1) {
            view.findViewById(R.id.cert_message).setVisibility(View.VISIBLE);
        } else {
            // Any count other than 0 or 1 uses the layout text as a format string; with 4
            // certificates it is filled with 4.
            TextView messageTxt = (TextView) view.findViewById(R.id.cert_message_plural);
            messageTxt.setVisibility(View.VISIBLE);
            String formatText = (String) messageTxt.getText();
            messageTxt.setText(String.format(formatText, mNumCerts));
        }
        return view;
    }

    @Override
    protected int getPositiveButtonResource() {
        return R.string.enterprise_onboard_dialog_next;
    }

    @Override
    protected int getNegativeButtonResource() {
        return R.string.cancel;
    }

    @Override
    protected int getRequestCode() {
        return EnterpriseUtil.REQUEST_CODE_ONBOARD_START;
    }
}
