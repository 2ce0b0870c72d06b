/*
 * Collects a certificate path and a key path and returns them to the caller under the extras
 * "auth_cert_path" and "auth_key_path" with RESULT_OK. Values passed in under the same keys
 * prefill the fields. The user can type each path or pick it through PickFileActivity, using
 * request code 0 for the certificate and 1 for the key. If only one path is given and that file is
 * a combined cert/key pair, it fills both fields.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.util.CertUtil;
import net.obralix.obralix.R;

public class CertificateActivity extends BaseActivity {
	EditText certificatePath;
	EditText keyPath;
	Button createProfile;
    Button pickCertPath;
    Button pickKeyPath;
    String mCertPath;
    String mKeyPathStr;

    /**
     * Set to this activity in onCreate; the listeners use it for toasts and cast it back to this
     * activity to call setResult and finish.
     */
    private Context m_context;

	private void initializeUIComponents(){
	    TextView headerTitle = findViewById(R.id.header_title);
	    headerTitle.setText(getString(R.string.profile_uses_certificate));
		certificatePath = findViewById(R.id.certificate_path);
		keyPath = findViewById(R.id.key_path);
		createProfile = findViewById(R.id.create_profile);
        pickCertPath = findViewById(R.id.pick_cert_path);
        pickKeyPath = findViewById(R.id.pick_key_path);
		
		// Shows any paths that parseIntentExtras read from the launching intent.
		certificatePath.setText(mCertPath);
		keyPath.setText(mKeyPathStr);
		
		createProfile.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    mCertPath = certificatePath.getText().toString().trim();
		    mKeyPathStr = keyPath.getText().toString().trim();
	    
	    // When exactly one field is filled and CertUtil reports that file as a combined pair, the
	    // same path is used for both. Example: cert "/sdcard/c.pem" with an empty key gives key
	    // "/sdcard/c.pem"; if the file is not combined, the key stays empty and the check below
	    // rejects it.
	    if(!TextUtils.isEmpty(mCertPath) && 
		        (TextUtils.isEmpty(mKeyPathStr)) ) {
		    if (CertUtil.checkForCombinedCertKeyPair(mCertPath)) {
		        mKeyPathStr = mCertPath;
		    }
        } else if (TextUtils.isEmpty(mCertPath) &&
                !TextUtils.isEmpty(mKeyPathStr) ) {
            if (CertUtil.checkForCombinedCertKeyPair(mKeyPathStr)) {
                mCertPath = mKeyPathStr;
            }
		        }
		    

		    
		    // Both paths are required; one toast is shown, and each empty field gets its own
		    // error.
		    if(TextUtils.isEmpty(mCertPath) || TextUtils.isEmpty(mKeyPathStr)){
  		Toast.makeText(m_context,
                  getResources().getString(R.string.profile_create_required_toast),
                  Toast.LENGTH_LONG).show();
		        
	      if(TextUtils.isEmpty(mCertPath))
		    	certificatePath.setError(getString(R.string.profile_auth_detail_certificate)+" "+getString(R.string.profile_create_required_field));
		      if(TextUtils.isEmpty(mKeyPathStr))
		    	keyPath.setError(getString(R.string.profile_key_path)+" "+getString(R.string.profile_create_required_field));
		
		}else{
		
          // The result uses the same extra keys that parseIntentExtras reads, so the caller can
          // pass a returned result back in to prefill the form.
          Intent intent = new Intent();
          intent.putExtra("auth_cert_path", mCertPath);
          intent.putExtra("auth_key_path", mKeyPathStr);
          ((CertificateActivity)m_context).setResult(RESULT_OK,
                                                     intent);                     
          ((CertificateActivity)m_context).finish();
		}

		}
	});
		
		pickCertPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String state = Environment.getExternalStorageState();

		    // The picker opens only when external storage is mounted; otherwise a toast reports
		    // that no card is available.
		    if(state.equals(Environment.MEDIA_MOUNTED)){
		      // Pick the certificate file only when external storage is mounted
		      Intent i = new Intent(m_context, PickFileActivity.class);
                      // Request code 0 routes the picked name to the certificate field in
                      // onActivityResult; request code 1 does the same for the key field.
                      i.putExtra("extension", 0);
			startActivityForResult(i, 0);
		    }else{
			    Toast.makeText(m_context, getString(R.string.no_card),
			    Toast.LENGTH_LONG).show();
		  }
			}
		});
		
    pickKeyPath.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         String state = Environment.getExternalStorageState();

      if(state.equals(Environment.MEDIA_MOUNTED)){
			  // Pick the key file only when external storage is mounted
        Intent i = new Intent(m_context, PickFileActivity.class);
        i.putExtra("extension", 1);
	      startActivityForResult(i, 1);
            }else{
            	Toast.makeText(m_context, getString(R.string.no_card),
            			   Toast.LENGTH_LONG).show();
            }
         }
   });
		
  }
	
	
	/**
	 * Without extras both fields stay null and the form starts empty.
	 */
	private void parseIntentExtras(Intent intent){
		Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			mCertPath = extras.getString("auth_cert_path");
			mKeyPathStr = extras.getString("auth_key_path");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
        
                	// Results that are not RESULT_OK skip this block, so cancelled picks leave the
                	// fields unchanged; a successful pick is expected to carry "file_name".
                	String fileName = data.getStringExtra("file_name").trim();
			switch (requestCode) {
			case 0:
                  
				EditText certificatePath = (EditText) findViewById(R.id.certificate_path);
				certificatePath.setText(fileName);
		    // Clears the required-field error that validation may have set, but only when a
		    // non-empty path was picked.
		    if(!TextUtils.isEmpty(fileName))
			    certificatePath.setError(null);
				break;
			case 1:
				EditText keyPathStr = (EditText) findViewById(R.id.key_path);
				keyPathStr.setText(fileName);
				if(!TextUtils.isEmpty(fileName))
					keyPathStr.setError(null);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    // Assigned before the listeners are created, so their toasts and casts always have a context.
    m_context = this;
    super.onCreate(savedInstanceState);
		setContentView(R.layout.certificate_layout);	
		// Must run before initializeUIComponents, which copies the parsed paths into the fields.
		parseIntentExtras(getIntent());
		initializeUIComponents();
 }

}
