package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.view.Window;

/**
 * Base for popup activities that show a left icon next to their title; subclasses give the layout
 * and icon.
 */
public abstract class PopupBaseActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or the request throws.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                
		setContentView(getContentView());
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, this.getIcon());
	}

	/**
	 * @return The layout ID of the content view
	 */
	protected abstract int getContentView();

	/**
	 * @return The resource ID of the icon to display
	 */
	protected abstract int getIcon();
}
