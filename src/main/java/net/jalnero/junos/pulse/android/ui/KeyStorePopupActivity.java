/*
 * Shows a popup whose title, message and icon come from intent extras, and when OK is tapped opens
 * the system KeyChain chooser with the alias from the "profileCertificateAlias" extra preselected.
 * The chooser reports back through alias(), which returns the chosen alias to the caller as the
 * activity result and closes the popup. If no alias extra is supplied, the activity closes
 * straight away without building its UI.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

public class KeyStorePopupActivity extends PopupBaseActivity implements
		KeyChainAliasCallback {
	public static final String SELECTED_CERTIFICATE_ALIAS = "aliasSelected";
	public static final String TITLE = "title";
	public static final String ICON = "icon";
	public static final String MESSAGE = "message";
	private static final int OK_BUTTON = 1;
	private String aliasName = null;
	private String url = null;
	private final String TAG = KeyStorePopupActivity.class.getSimpleName();

	@Override
	protected int getContentView() {
		return R.layout.generic_popup;
	}

	@Override
	protected int getIcon() {
		return R.drawable.alert_icon_popup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aliasName = getIntent().getStringExtra("profileCertificateAlias");
		url = getIntent().getStringExtra("profileUrl");
		// finish() here comes before any setResult call, so the caller gets Android's default
		// cancelled result.
		if (TextUtils.isEmpty(aliasName)) {
			Log.e(TAG, "alias name empty, finishing activity");
			this.finish();
			return;
		}
		// Replaces the icon that the base onCreate set with the one in the ICON extra, falling
		// back to the same default drawable.
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, this.getIntent().getIntExtra(ICON, R.drawable.alert_icon_popup));
		initializeUiComponents();
	}

	private void initializeUiComponents() {
		Button b = (Button) findViewById(R.id.ok);
		// The shared click listener switches on this tag to tell which button was pressed.
		b.setTag(OK_BUTTON);
		b.setOnClickListener(clickListener);
		String title = getIntent().getStringExtra(TITLE);
		setTitle(title);
		String message = getIntent().getStringExtra(MESSAGE);
		if(message != null) {
			TextView textView = (TextView) findViewById(R.id.message);
			textView.setText(message);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			switch (id) {
			case OK_BUTTON:
				// An empty key-type array and null issuers leave the chooser unfiltered; the
				// profile URL goes in the host argument and -1 gives no port.
				KeyChain.choosePrivateKeyAlias(KeyStorePopupActivity.this,
						KeyStorePopupActivity.this, new String[0], null,
						KeyStorePopupActivity.this.url, -1, KeyStorePopupActivity.this.aliasName);
				break;
			}
		}
	};

	@Override
	public void alias(String aliasSelected) {
		Log.d(TAG, "KeyChain callback" + " aliasSelected=" + aliasSelected);
		Intent data = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		// A null alias means nothing was chosen, so an empty intent goes back with
		// RESULT_CANCELED.
		if (aliasSelected != null) {
			data.putExtra(SELECTED_CERTIFICATE_ALIAS, aliasSelected);
			resultCode = Activity.RESULT_OK;
		}
		setResult(resultCode, data);
		finish();
	}
}
