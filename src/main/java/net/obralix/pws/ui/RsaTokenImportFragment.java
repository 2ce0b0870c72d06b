/*
 * Imports an RSA SecurID token through RSASecurIDLibHelper in one of three modes chosen by radio
 * buttons: CTKIP, CTF string or token file. onCreateView sets the host activity's result to
 * cancelled, gets the helper from VpnProfileManager, wires the views and copies a bundled token
 * file into app storage. The import button checks the nickname and then runs importToken on a new
 * thread. importToken posts any error dialog back to the UI thread; on success it returns
 * RESULT_OK with the token name and finishes the activity. The picker action asks for storage
 * permission with this fragment as the callback, which opens the file browser with request code 2;
 * the browser's result fills the picker.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.permissions.PermissionRequester;
import net.obralix.modules.vpn.VpnProfileManager;

/**
 * The fragment implements the permission callback itself, so requestStoragePermission can pass
 * this and onPermissionsGranted opens the browser.
 */
public class RsaTokenImportFragment extends TitledFragment implements PermissionRequester.Callback {
	
	
	TitledEditText nameField;
	TitledEditText secretField;
	FilePicker filePicker;
	
	private RadioButton ctkipRadio;
	private RadioButton ctfRadio;
	private RadioButton fileRadio;
	private CheckBox overwriteCheck;
	
	private Context context;
	
	/**
	 * Created in onCreateView and used by the import button, importToken and the nickname lookup.
	 */
	private RSASecurIDLibHelper rsaHelper;
	View rootView;
	
	private final String logTag = RsaTokenImportFragment.class.getName();
	
	/**
	 * The picker action that calls this is made visible by updateModeFields only in file mode.
	 * Unlike a plain request, setShowRationale(true) asks the requester to show the rationale
	 * title and message.
	 */
	private void requestStoragePermission() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			listener = new PermissionRequester.Builder()
			.setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
			.setSupportFragment(this)
			.setTitle(getString(R.string.ds_perm_dialog_title_storage))
			.setRationaleTitle(getString(R.string.ds_perm_dialog_rationale_storage_title))
			.setMessage(getString(R.string.ds_perm_dialog_rationale_storage_msg))
			.setShowRationale(true)
			.build();
			
			listener.request(this);
		}else {
			SnackbarHelper.showSnackbar(getActivity(), getString(R.string.ds_storage_access_fail_msg), Snackbar.LENGTH_LONG);
		}
	}
	
	private void copyTokenFromAssets() {
		// getFileStreamPath resolves the name inside the app's private files directory. The asset
		// is copied only when that file does not exist yet, so recreating the view never rewrites
		// it.
		File rsaFile = context.getFileStreamPath("sampleuser_000119076712.sdtid");
		
		if(rsaFile!=null) {
			if(!rsaFile.exists()) {
				 InputStream in = null;
				 OutputStream out = null;
				 try {
			            in = context.getAssets().open("sampleuser_000119076712.sdtid");
			            out = new FileOutputStream(rsaFile);
			            // Copies in 1024-byte chunks until read returns 0 or -1.
			            byte[] buffer = new byte[1024];
			            int read;
			            while((read = in.read(buffer)) > 0){
			                out.write(buffer, 0, read);
			            }
			            out.flush();
			    }catch(Exception e){
			            // Copy failures are only logged, and the fragment carries on building its
			            // screen.
			            Log.e("RSAImportToken", "Error copying file");
			    }finally {
			            //Close the streams
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
								Log.e("RSAImportToken",
										"Error closing output file");
							}
						}
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
								Log.e("RSAImportToken",
										"Error closing input file");
							}
						}
			    }
			}
			
		}
	}
	
	private void initViews() {
		filePicker = (FilePicker) rootView.findViewById(R.id.pwsFilePicker);
		nameField = (TitledEditText) rootView.findViewById(R.id.pwsNameEditText);
		secretField = (TitledEditText) rootView.findViewById(R.id.pwsPasswordField);
		// The secret starts masked; the show-password checkbox listener below switches between the
		// masked and visible variants.
		secretField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
							InputType.TYPE_CLASS_TEXT);
		ctkipRadio = (RadioButton) rootView.findViewById(R.id.pwsUsernameEditText);
		ctkipRadio.setOnClickListener(radioClickListener);
		ctfRadio = (RadioButton) rootView.findViewById(R.id.pws2ErrorMessageTextView);
		ctfRadio.setOnClickListener(radioClickListener);
		fileRadio = (RadioButton) rootView.findViewById(R.id.pwsErrorMessageTextView);
		fileRadio.setOnClickListener(radioClickListener);
		overwriteCheck = (CheckBox) rootView.findViewById(R.id.pwsAppOverwriteCheckbox);
		
		// The CTF hint is shown until a radio is clicked; updateModeFields replaces it on each
		// click.
		filePicker.setHint(R.string.ps_rsa_ctf_hint);
		
		final Button importButton = (Button) rootView.findViewById(R.id.pwsLoginButton);
		importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The nickname is trimmed and checked by the helper before any thread starts; a
				// rejected name shows a snackbar and nothing is imported.
				String name = nameField.getText().trim();
		        if(rsaHelper.isNicknameOK(name, false)) {
		        	// importToken runs on a new plain thread, so every UI change inside it has to
		        	// go through runOnUiThread.
		        	new Thread() {
						public void run() {
							importToken();
						}
		        	}.start();
		        }else {
		        	SnackbarHelper.showSnackbar(getActivity(), getString(R.string.ps_rsa_login_error_renaming_token), Snackbar.LENGTH_LONG);
		        }
			}});
		
		filePicker.addTextWatcher(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The import button is visible only while the picker has text. INVISIBLE, rather
				// than GONE, keeps its space in the layout.
				boolean enableButton = filePicker.getText().length()>0;
				
				importButton.setVisibility(enableButton?View.VISIBLE:View.INVISIBLE);
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
			});
		
		filePicker.setAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestStoragePermission();
				}
		});
		
		final CheckBox box = (CheckBox) rootView.findViewById(R.id.pwsRequestCheckbox);
		box.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checked shows the secret as plain text; unchecked masks it again. Both keep
				// TYPE_CLASS_TEXT.
				if(box.isChecked()) {
					secretField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
							InputType.TYPE_CLASS_TEXT);
				}else {
					secretField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
							InputType.TYPE_CLASS_TEXT);
				}
			}
		});
	}
	
	private void importToken() {
		String tokenSerial = null;
		
        // The mode comes from which radio is checked. When neither CTKIP nor CTF is checked, the
        // code falls through to file mode.
        if (ctkipRadio.isChecked()){

            String CTKIP = filePicker.getText().trim();
            String secret = secretField.getText().trim();
            boolean overwrite = overwriteCheck.isChecked();
            tokenSerial =  rsaHelper.importTokenFromCTKIP(CTKIP, secret, overwrite);
            
        }else if(ctfRadio.isChecked()){
            String CTF = filePicker.getText().trim();
            // The trimmed CTF input must be exactly 81 characters. For example, an 80-character
            // entry shows a validation dialog and returns without calling the helper, leaving the
            // activity open.
            if (CTF.length() != 81){
            	Log.d(logTag, getString(R.string.ps_rsa_ctf_invalid));
            	getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle(getString(R.string.ds_validation_title));
                        dialog.setMessage(getString(R.string.ps_rsa_ctf_invalid));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ds_cont_btn), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                              }});
                        dialog.show();
                    }});
            	return;
            }
            
            String secret = secretField.getText().trim();
            tokenSerial = rsaHelper.importTokenFromCTF(CTF, secret);
            
        }else{
            // The file name is passed untrimmed, while the CTKIP and CTF inputs are trimmed.
            String filename = filePicker.getText();
            String secret = secretField.getText().trim();
            tokenSerial = rsaHelper.importTokenFromFile(filename, secret);
                    
        }
        // A null serial means the helper's import failed, whatever the mode. If the fragment has
        // been detached while the thread ran, it returns without showing anything.
        if(tokenSerial==null){
            Log.d(logTag, "import failed");
            final Activity activity = getActivity();
            if(activity==null){
            	return;
            }
        	activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle(activity.getString(R.string.ps_rsa_import_failed));
                    dialog.setMessage(activity.getString(R.string.ps_rsa_import_failed_msg));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ds_cont_btn), new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                          }});
                    dialog.show();
                }});
        	return;
        }
        Intent intent = new Intent();
		String nickname = nameField.getText().trim();
		Log.d(logTag, "import succeeded.");
		// The name typed by the user is used only if renameToken succeeds; otherwise the serial
		// stands in. Whenever the nickname equals the serial, the helper's stored nickname
		// replaces it. For example, an empty name with serial "123" gives "123", which then
		// becomes getTokenNickname("123").
		if(!TextUtils.isEmpty(nickname)){
			Log.d(logTag, "use user defined token name" + nickname);
			if(!rsaHelper.renameToken(tokenSerial, nickname)){
				Log.d(logTag, "failed to set token name. use serail number instead.");
				nickname = tokenSerial;
			}
		}else{
			Log.d(logTag, "no user defined token name.");
			nickname = tokenSerial;
		}
		if(nickname.equals(tokenSerial)){
			nickname = rsaHelper.getTokenNickname(tokenSerial);
			Log.d(logTag, "use admin defined token name" + nickname);
		}
		
		// The caller reads the final name from the "auth_rsa_token_name" extra.
		intent.putExtra("auth_rsa_token_name",  nickname);
		Activity activity = getActivity();
		if(activity==null){
			return;
		}
		// This replaces the RESULT_CANCELED set in onCreateView, so only a completed import
		// reports success.
		activity.setResult(Activity.RESULT_OK,intent);
		activity.finish();
	}
	
	/**
	 * One listener shared by all three radios; any mode change reconfigures the fields.
	 */
	View.OnClickListener radioClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			updateModeFields();
		}
	};
	
	private void updateModeFields() {
		// The secret is cleared on every mode switch, so a secret typed for one mode is not
		// submitted in another.
		secretField.setText("");
		if(ctfRadio.isChecked()) {
			filePicker.setTitle(getString(R.string.ps_rsa_ctf_title));
			filePicker.setHint(R.string.ps_rsa_ctf_hint);
			secretField.setTitle(getString(R.string.ds_password));
			secretField.setHint(getString(R.string.ps_rsa_ctf_secret_hint));
			// CTF and CTKIP values are typed, so the browse action is hidden. The overwrite box is
			// shown only for CTKIP, since only importTokenFromCTKIP takes an overwrite flag.
			filePicker.setActionVisibility(View.GONE);
			overwriteCheck.setVisibility(View.GONE);
		}else if(ctkipRadio.isChecked()) {
			filePicker.setTitle(getString(R.string.ps_rsa_ctkip_title));
			filePicker.setHint(R.string.ps_rsa_ctkip_hint);
			secretField.setTitle(getString(R.string.ps_rsa_secret_title));
			secretField.setHint(getString(R.string.ps_rsa_secret_hint));
			filePicker.setActionVisibility(View.GONE);
			overwriteCheck.setVisibility(View.VISIBLE);
		}else {
			filePicker.setTitle(getString(R.string.ps_rsa_token_file));
			filePicker.setHint(R.string.ps_rsa_token_file_hint);
			secretField.setTitle(getString(R.string.ds_password));
			secretField.setHint(getString(R.string.ps_rsa_import_file_secret_hint));
			filePicker.setActionVisibility(View.VISIBLE);
			overwriteCheck.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPermissionsGranted() {
		
		// Request code 2 is the value handled in onActivityResult.
		Intent intent = new Intent(context, FileBrowserActivity.class);
		intent.putExtra("extension", 2);
		startActivityForResult(intent, 2);
	}

	@Override
	public void onPermissionsDenied(boolean isFirstTime) { }
	
	@Override
	protected String getTitle() {
		return getString(R.string.ps_rsa_token_import_title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.rsa_token_import, container, false);
		this.context = getContext();
		// The activity reports cancelled by default, so leaving without a successful import
		// returns RESULT_CANCELED.
		getActivity().setResult(Activity.RESULT_CANCELED);
		rsaHelper = new VpnProfileManager(getContext()).getRSASecureIdLibraryHelper();
		if(rsaHelper==null){
			getActivity().finish();
		}
		initViews();
		copyTokenFromAssets();
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==Activity.RESULT_OK) {
			// data is read only for RESULT_OK, and the path is trimmed before the request code is
			// checked.
			String filePath = data.getStringExtra("file_name").trim();
			
			switch (requestCode) {
			// file browser started from onPermissionsGranted
			case 2:
				filePicker.setText(filePath);
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
