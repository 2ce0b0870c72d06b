/*
 * Prompts the user to uninstall the legacy installer package and closes itself once no installer
 * package is reported. The view setup in onCreate comes first, then refreshUi runs there and again
 * on every resume, so coming back from the system uninstall dialog re-checks the package and
 * finishes the activity when it is gone.
 */
package net.obralix.pws.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.ui.BaseActivity;
import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.SandboxUtils;
import net.obralix.modules.proto.RegisterType;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.R;

public class UninstallLegacyActivity extends BaseActivity {

	private TextView mUninstallText;
	private IAndroidWrapper mAndroidWrapper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.uninstall_legacy);

		// The proxy must be set before refreshUi, which calls it.
		mAndroidWrapper = ModuleRegistry.getProxy("uninstall.legacy", IAndroidWrapper.class, null);
		
		bindViews();
		// bindViews has to run first because refreshUi writes to mUninstallText.
		refreshUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUi();
	}

	private void bindViews() {
 		Button uninstallBtn = (Button) findViewById(R.id.uninstall_btn);
 		uninstallBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ask the system to uninstall the legacy installer package
				String installerPackage = SandboxUtils.getInstallerPackage(UninstallLegacyActivity.this);
				// The uninstall action expects a data URI of the form package:<name>.
				Intent promptInstall =  new Intent(Intent.ACTION_UNINSTALL_PACKAGE).setData(Uri.parse("package:" + installerPackage));
				startActivity(promptInstall);
			}
		});
 		
 		mUninstallText = (TextView) findViewById(R.id.uninstall_text);
	}

	private void refreshUi() {
		// Only the afw client type replaces the text; other types keep the layout's text.
		if (mAndroidWrapper.getClientType() == RegisterType.afw) {
			mUninstallText.setText(R.string.uninstall_legacy_before_re_provision);
		} 
		
		String installerPackage = SandboxUtils.getInstallerPackage(UninstallLegacyActivity.this);
		// no installer package left to uninstall, so the activity can close
		if (installerPackage == null) {
			finish();
		}
	}
}
