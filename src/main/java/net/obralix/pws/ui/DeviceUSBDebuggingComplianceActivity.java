package net.obralix.pws.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.R;

/**
 * Compliance detail opened from the compliance list: shows whether USB debugging (ADB) is on, and what the policy asks.
 */
public class DeviceUSBDebuggingComplianceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.compliance_usb_debugging);
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        TextView status = new TextView(this);
        status.setId(R.id.ps_compliance_status);
        status.setPadding(24, 24, 24, 24);
        // While ADB is not disabled, the page shows the non-compliance info. Otherwise it shows
        // only the compliant text.
        status.setText(!wrapper.isAdbDisabled() ? getString(R.string.compliance_disable_usb_debugging_non_compliant_info) : getString(R.string.compliant));
        setContentView(status);
    }
}
