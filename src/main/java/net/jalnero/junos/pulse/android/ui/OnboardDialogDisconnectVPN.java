/*
 * Confirmation dialog with the shared onboarding title, the disconnect layout as its body, and a
 * disconnect and a cancel button. Both clicks reach the hosting activity under the disconnect-VPN
 * request code.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.obralix.obralix.R;

public class OnboardDialogDisconnectVPN extends OnboardDialog {

    @Override
    protected String getTitle() {
        return this.getResources().getString(R.string.enterprise_onboarding_dialog_title);
    }

    @Override
    protected View getContentView() {
        // Inflated with no parent, so the dialog builder attaches the view.
        return getActivity().getLayoutInflater().inflate(R.layout.onboard_disconnect_vpn, null);
    }

    @Override
    protected int getPositiveButtonResource() {
        return R.string.enterprise_onboard_disconnect;
    }

    @Override
    protected int getNegativeButtonResource() {
        return R.string.cancel;
    }

    @Override
    protected int getRequestCode() {
        return EnterpriseUtil.REQUEST_CODE_ONBOARD_DISCONNECT_VPN;
    }
}
