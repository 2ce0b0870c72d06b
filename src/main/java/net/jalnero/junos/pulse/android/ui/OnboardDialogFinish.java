/*
 * Final onboarding dialog whose body and buttons depend on the outcome set by setError: retry
 * possible, retry not possible, or none (the default). On success it lists only the categories
 * whose counts from setProvisionStats are above zero, and it sends one analytics event for each
 * category it lists. Both setters must run before onCreateDialog, because the view and button
 * hooks read the fields at that point.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.obralix.analytics.AnalyticsManager;
import net.obralix.obralix.R;

public class OnboardDialogFinish extends OnboardDialog {

    public static final int ERROR_NONE = 0;

    public static final int ERROR_RETRY_POSSIBLE = 1;

    public static final int ERROR_RETRY_NOT_POSSIBLE = 2;

    private final String TAG = OnboardDialogFinish.class.getName();

    /**
     * Outcome code compared against the three ERROR_ constants. Any other value falls through to
     * the success view and the finish button.
     */
    private int mError = 0;

    private int mNumCertsProvisioned = 0;

    private int mNumVpnProvisioned = 0;

    private int mNumWifiProvisioned = 0;

    public void setError(int error) {
        mError = error;
    }

    public void setProvisionStats(int numCertsProvisioned, int numVpnProvisioned, int numWifiProvisioned) {
        mNumCertsProvisioned = numCertsProvisioned;
        mNumVpnProvisioned = numVpnProvisioned;
        mNumWifiProvisioned = numWifiProvisioned;
    }

    @Override
    protected String getTitle() {
        return this.getResources().getString(R.string.enterprise_onboarding_dialog_title);
    }

    @Override
    protected View getContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.onboard_finish, null);
        // Both failure branches return early, so no success text, counts or analytics events are
        // added.
        if (mError == ERROR_RETRY_POSSIBLE) {
            view.findViewById(R.id.fail_message).setVisibility(View.VISIBLE);
            view.findViewById(R.id.retry_message).setVisibility(View.VISIBLE);
            return view;
        } else if (mError == ERROR_RETRY_NOT_POSSIBLE) {
            view.findViewById(R.id.fail_message).setVisibility(View.VISIBLE);
            view.findViewById(R.id.retry_not_possible_message).setVisibility(View.VISIBLE);
            return view;
        } 

        view.findViewById(R.id.success_message).setVisibility(View.VISIBLE);
        view.findViewById(R.id.provision_list_label).setVisibility(View.VISIBLE);
        TextView tv;
        String formatString;
        // Each count line takes its format from the TextView's layout text and fills it with the
        // count. With 3 certificates, the line becomes the bullet string, a space, and that format
        // filled with 3.
        if (mNumCertsProvisioned > 0) {
            tv = (TextView) view.findViewById(R.id.provision_certificate);
            tv.setVisibility(View.VISIBLE);
            formatString = (String) tv.getText();
            tv.setText(
                getString(R.string.bullet_point) + " " + String.format(formatString, mNumCertsProvisioned));

            // Track each profile type in analytics
            if ((AnalyticsManager.getInstance() != null)) {
                AnalyticsManager.getInstance().sendEvent("Enterprise Onboard", "Certificate", "Settings", 1L);
            }
        }
        if (mNumVpnProvisioned > 0) {
            tv = (TextView) view.findViewById(R.id.provision_vpn);
            tv.setVisibility(View.VISIBLE);
            formatString = (String) tv.getText();
            tv.setText(getString(R.string.bullet_point) + " " + String.format(formatString, mNumVpnProvisioned));

            // Track each profile type in analytics
            if ((AnalyticsManager.getInstance() != null)) {
                AnalyticsManager.getInstance().sendEvent("Enterprise Onboard", "VPN", "Settings", 1L);
            }
        }
        if (mNumWifiProvisioned > 0) {
            tv = (TextView) view.findViewById(R.id.provision_wifi);
            tv.setVisibility(View.VISIBLE);
            formatString = (String) tv.getText();
            tv.setText(getString(R.string.bullet_point) + " " + String.format(formatString, mNumWifiProvisioned));

            // Track each profile type in analytics
            if ((AnalyticsManager.getInstance() != null)) {
                AnalyticsManager.getInstance().sendEvent("Enterprise Onboard", "Wifi Configuration", "Settings", 1L);
            }
        }

        // Shown on the success path even when all three counts are 0, which leaves the list label
        // with no entries below it.
        view.findViewById(R.id.done_message).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected int getPositiveButtonResource() {
        // Retry possible gives Retry as the neutral button and Cancel as the negative one, with no
        // positive button. Retry not possible gives only OK, and success gives only the finish
        // button.
        if (mError == ERROR_RETRY_POSSIBLE) {
            return 0;
        } else if (mError == ERROR_RETRY_NOT_POSSIBLE) {
            return R.string.ok;
        } else {
            return R.string.enterprise_onboard_dialog_finish;
        }
    }

    @Override
    protected int getNeutralButtonResource() {
        if (mError == ERROR_RETRY_POSSIBLE) {
            return R.string.enterprise_onboard_dialog_retry;
        } else {
            return 0;
        }
    }

    @Override
    protected int getNegativeButtonResource() {
        if (mError == ERROR_RETRY_POSSIBLE) {
            return R.string.cancel;
        } else {
            return 0;
        }
    }

    @Override
    protected int getRequestCode() {
        return EnterpriseUtil.REQUEST_CODE_ONBOARD_FINISH;
    }
}
