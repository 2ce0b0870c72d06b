package net.obralix.pws.ui;

import android.os.Bundle;

import net.obralix.pws.R;

/**
 * Opened from the device policy row of the policy status list: shows the compliance page (each
 * policy check and whether the device meets it).
 */
public class DevicePolicyComplianceActivity extends PSBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(getString(R.string.device_policy_compliance));
        // Hosts the same ComplianceFragment that PSActivity falls back to for menu_compliance.
        showRoutePage(R.id.menu_compliance, ComplianceFragment.class);
    }
}
