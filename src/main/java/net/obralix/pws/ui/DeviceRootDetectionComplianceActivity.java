package net.obralix.pws.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.R;

/**
 * Compliance detail opened from the compliance list: shows the root check's result that the policy module stored (SafetyNet), and what the policy asks.
 */
public class DeviceRootDetectionComplianceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.compliance_rooted_detection);
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        TextView status = new TextView(this);
        status.setId(R.id.ps_compliance_status);
        status.setPadding(24, 24, 24, 24);
        // If isRooted was never stored, the device counts as not rooted. A rooted device shows its
        // state with the non-compliance info on a second line.
        status.setText(wrapper.getPrefs().getBoolean("isRooted", false) ? getString(R.string.compliance_value_rooted) + "\n" + getString(R.string.compliance_device_root_detection_non_compliant_info) : getString(R.string.compliance_value_nonrooted));
        setContentView(status);
    }
}
