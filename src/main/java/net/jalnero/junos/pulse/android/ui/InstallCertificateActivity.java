/*
 * Reads a chosen certificate file into memory and passes the bytes to the system KeyChain install
 * screen as PKCS#12 data. The file path is typed in, or picked through PickFileActivity with
 * request code 3. The activity finishes when the install screen returns RESULT_OK, or when Close
 * is pressed.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.security.KeyChain;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

public class InstallCertificateActivity extends BaseActivity {

  private EditText certificatePath;
  private Button   installButton;
  private Button   cancelButton;
  private Button   pickCertPath;
  private String   certPath;
  /**
   * Request code for the KeyChain install result, kept separate from the picker's request code 3.
   */
  private static final int  INSTALL_CERT_REQ = 1059128;
  private  Context m_context;
  
  private void initializeUIComponents(){
    TextView headerTitle = findViewById(R.id.header_title);
    headerTitle.setText(getString(R.string.installCertificate));
    certificatePath = findViewById(R.id.certificate_path);
    installButton = findViewById(R.id.install_certificate);
    installButton.setText(R.string.install);
    installButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        certPath = certificatePath.getText().toString().trim();
        
        if(TextUtils.isEmpty(certPath)){
           Toast.makeText(m_context,
                          getResources().getString(R.string.profile_create_required_toast),
                          Toast.LENGTH_LONG).show();
           certificatePath.setError(getString(R.string.profile_auth_detail_certificate)+" "+getString(R.string.profile_create_required_field));
        } else {
	         File file = new File(certPath);
	         // A missing or unreadable file only marks the field as invalid and stops, with no
	         // toast.
	         if (!file.exists() || !file.canRead()) {
	    	    certificatePath.setError(getString(R.string.profile_auth_detail_certificate)+" "+getString(R.string.profile_create_invalid_field));
	    	    return;
	         }
	         // The file length, cast to int, sizes a buffer that holds the whole file in one
	         // array.
	         int size = (int) file.length();
	         byte[] bytes = new byte[size];
	         FileInputStream inputStream = null;
	         try {
                  inputStream = new FileInputStream(file);
                  inputStream.read(bytes);
	         } catch (IOException e) {
	             Log.d("InstallCert", "Read file exception: " + e);
                  bytes = null;
	         } finally {
                  if(inputStream != null) {
                  try {
	              inputStream.close();
	          } catch (IOException e1) {
	              Log.d("InstallCert", "Close file exception: " + e1);
	              bytes = null;
	          }
	      }
	    }

	    // Only a successful read starts the install intent; otherwise a toast and a field error
	    // ask for a certificate file.
	    if(bytes != null) {
               Intent intent = KeyChain.createInstallIntent();
               intent.putExtra(KeyChain.EXTRA_PKCS12, bytes);
               startActivityForResult(intent, INSTALL_CERT_REQ);
           } else {
               Toast.makeText(m_context,
                              getResources().getString(R.string.cert_file_is_required),
                              Toast.LENGTH_LONG).show();
    	       certificatePath.setError(getString(R.string.cert_file_is_required));
           }
      }
      }
    });
    cancelButton = findViewById(R.id.cancel_certificate);
    cancelButton.setText(R.string.close);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         finish();
      }
    });
    pickCertPath = findViewById(R.id.pick_cert_path);
    pickCertPath.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

	String state = Environment.getExternalStorageState();

	if (state.equals(Environment.MEDIA_MOUNTED)) {
	   // Clears any earlier error before the picker opens, because the result handler does not
	   // clear it.
	   certificatePath.setError(null);
            Intent i = new Intent(m_context, PickFileActivity.class);
            i.putExtra("extension", 3);
	    startActivityForResult(i, 3);
         } else {
           Toast.makeText(m_context, getString(R.string.no_card),
            Toast.LENGTH_LONG).show();
         }
      }
    });
  }
  
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    if (resultCode == RESULT_OK)
    {
      switch (requestCode)
      {
        case 3:
	{
          // The trimmed name from the picker replaces whatever path was typed in before.
          String fileName = data.getStringExtra("file_name").trim();
          EditText certificatePath = findViewById(R.id.certificate_path);
          certificatePath.setText(fileName);
	  break;
        }
        // Finishes only after a successful install; if the install is cancelled, the activity
        // stays open so the user can retry.
        case INSTALL_CERT_REQ:
        {
           finish();
           break;
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {        
    m_context = this;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.install_certificate_layout_old);
    initializeUIComponents();
  }

}
