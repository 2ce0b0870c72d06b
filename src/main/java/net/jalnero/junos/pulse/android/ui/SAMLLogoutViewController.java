/*
 * Hosts SAMLLogoutFragment to perform a SAML single logout and passes its result on as a
 * broadcast. onCreate takes the logout URL from the Intent and the application's user agent and
 * hands both to a new fragment through its arguments. When the fragment calls onSamlLogOutDone,
 * the activity broadcasts the status and finishes.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

/**
 * Single logout processing class.
 */
public class SAMLLogoutViewController extends BaseActivity implements SAMLLogoutFragment.SamlLogoutListener {

	public static final String SAMLurl = "SAMLURL";
	public static final String useragent = "useragent";

	private String murl;
	private String muserAgent;
    private SamlLogoutSessionListener SamlLogoutCompleteforSession;

	
	public  interface SamlLogoutSessionListener{
		void onSamlLogoutComplete(boolean completed);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreate");
		setContentView(R.layout.samllogoutviewcontroller);

		/*
		 * Set status bar color to transparent for Android Lollipop or higher versions
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = SAMLLogoutViewController.this.getWindow();
			window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
		}

		// The fragment is added only when the layout has its container and the activity is not
		// being recreated; on recreation the fragment manager restores the existing fragment, so
		// adding another would run the logout twice.
		if (findView(R.id.SAMLfragment_container) != null) {
			if (savedInstanceState != null) {
				return;
			}

			SAMLLogoutFragment sFragment = new SAMLLogoutFragment();

			Intent intent = this.getIntent();
			// Reads the extra "SAMLLogoutURL" and passes it on under the key "SAMLURL", which the
			// fragment reads.
			murl = intent.getStringExtra("SAMLLogoutURL");
			muserAgent= JunosApplication.getApplication().getUserAgent();
			Bundle bundle = new Bundle();
			bundle.putString(SAMLurl, murl);
			bundle.putString(useragent, muserAgent);
			sFragment.setArguments(bundle);
			getFragmentManager().beginTransaction().add(R.id.SAMLfragment_container, sFragment).commit();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/*
	 * single logout done 
	 */
	@Override
	public void onSamlLogOutDone(String url,boolean status) {

		// Any receiver registered for this action gets the logout status as the boolean extra
		// "SAMLLogoutResponse", then the activity closes whether the logout succeeded or timed
		// out.
		Intent signoutIntent = new Intent();
		String action = "net.SAMLSingleLogout.notifier";
		Log.d("Send local broadcast to with Action"+ action);
		signoutIntent.setAction(action);
		signoutIntent.putExtra("SAMLLogoutResponse",status);
		
        sendBroadcast(signoutIntent);
        
		finish();	
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
