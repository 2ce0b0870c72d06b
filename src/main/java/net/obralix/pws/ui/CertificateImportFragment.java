/*
 * Lets the user pick a PKCS#12 file on external storage and hands its bytes to the system
 * certificate installer. Clicking the file picker's action asks for storage permission, then opens
 * FileBrowserActivity with request code 3, and onActivityResult writes the returned path into the
 * picker. The import button reads that path back, asks for permission again, loads the whole file
 * into memory and starts the KeyChain install intent with request code 1234. A successful install
 * result finishes the host activity. onCreateView must run before any handler fires, because each
 * handler finds its views through rootView.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.security.KeyChain;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.jalnero.junos.pulse.android.R;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.permissions.PermissionRequester;
import net.obralix.navigation.PageRouter;

public class CertificateImportFragment extends TitledFragment {
	
	private Context context;
	private Button importButton;
	private Button helpButton;
	private View rootView;
	/**
	 * Path captured when import is clicked. It is kept in a field because the permission callback
	 * that reads it may run later, after the permission dialog closes.
	 */
	private String selectedPath;
	Logger logger = CommonUtils.getCallerLogger();
	
	private void bindHelpButton() {
		helpButton = (Button) rootView.findViewById(R.id.ds_cp_help_btn);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageRouter.switchTo(getContext(), R.id.pws_screenP12Info);
				
			}
		});
	}
	
	private void setupFilePicker() {
		FilePicker filePicker = (FilePicker) rootView.findViewById(R.id.pwsFilePicker);
		filePicker.setTitle(getString(R.string.ds_cp_file_picker_title) + ":");
		
		filePicker.setAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When no external media is mounted, only a snackbar is shown and neither a
				// permission request nor the browser starts.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// The built requester is stored in listener before request is called on it.
					listener = new PermissionRequester.Builder()
					.setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
					.setSupportFragment(CertificateImportFragment.this)
					.setTitle(getString(R.string.ds_perm_dialog_title_storage))
					.setRationaleTitle(getString(R.string.ds_perm_dialog_rationale_storage_title))
					.setMessage(getString(R.string.ds_perm_dialog_rationale_storage_msg))
					.build();
					
					listener.request(new PermissionRequester.Callback() {
						
						@Override
						public void onPermissionsGranted() {
							Intent intent = new Intent(context, FileBrowserActivity.class);
							// Request code 3 is the value handled by the file-browser case in
							// onActivityResult.
							intent.putExtra("extension", 3);
							startActivityForResult(intent, 3);
						}
						
						@Override
						public void onPermissionsDenied(boolean isFirstTime) {}
					});
					
				}else {
					SnackbarHelper.showSnackbar(getActivity(), getString(R.string.ds_storage_access_fail_msg), Snackbar.LENGTH_LONG);
				}
			}
		});
	}
	
	private void setupImportButton() {
		importButton = (Button) rootView.findViewById(R.id.ds_cp_import);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FilePicker filePicker = (FilePicker) rootView.findViewById(R.id.pwsFilePicker);
				selectedPath = filePicker.getText();
				// A null or empty path shows both a snackbar and a picker error and never touches
				// storage.
				if(TextUtils.isEmpty(selectedPath)) {
					SnackbarHelper.showSnackbar(getActivity(), getString(R.string.ds_cp_result_import_failed_msg), Snackbar.LENGTH_LONG);
					filePicker.setErrorWithIcon(getString(R.string.ds_cp_field_file_path) + " " + getString(R.string.ds_invalid_entry), null);
				}else {
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						listener = new PermissionRequester.Builder()
						.setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
						.setSupportFragment(CertificateImportFragment.this)
						.setTitle(getString(R.string.ds_perm_dialog_title_storage))
						.setRationaleTitle(getString(R.string.ds_perm_dialog_rationale_storage_title))
						.setMessage(getString(R.string.ds_perm_dialog_rationale_storage_msg))
						.build();
						
						listener.request(new PermissionRequester.Callback() {
							
							@Override
							public void onPermissionsGranted() {
								byte[] buffer = null;
								File file = new File(selectedPath);
								if(file.exists() && file.canRead()) {
									// The buffer is sized from the file length cast to int, so the
									// whole file is held in memory before it is handed over.
									int size = (int) file.length();
									buffer = new byte[size];
									FileInputStream fin = null;
									try {
										fin = new FileInputStream(file);
										fin.read(buffer);
									} catch (IOException e) {
										logger.debug("Read file exception: {}", e);
										// Clearing the buffer makes the later null check show the
										// import-error message instead of starting the installer.
										buffer = null;
									} finally {
										if(fin != null) {
											try {
												fin.close();
											} catch (IOException e) {
												logger.debug("Close file exception: {}", e);
												// A failed close also throws away bytes that were
												// already read, so the import is treated as failed.
												buffer = null;
											}
										}
									}
									
									if(buffer != null) {
										Intent trustIntent = KeyChain.createInstallIntent();
										// The raw bytes go in EXTRA_PKCS12 so the system installer
										// parses them; 1234 is the request code matched in
										// onActivityResult.
										trustIntent.putExtra(KeyChain.EXTRA_PKCS12, buffer);
										startActivityForResult(trustIntent, 1234);
									}else {
										SnackbarHelper.showSnackbar(getActivity(), getString(R.string.ps_certificate_import_error), Snackbar.LENGTH_LONG);
										filePicker.setErrorWithIcon(getString(R.string.ps_certificate_import_error), null);
									}
								}else {
									// A missing or unreadable file only marks the picker with an
									// error and shows no snackbar, unlike the empty-path case.
									filePicker.setErrorWithIcon(getString(R.string.ds_cp_field_file_path) + " " + getString(R.string.ds_invalid_file), null);
								}
								
							}
							
							
							
							@Override
							public void onPermissionsDenied(boolean isFirstTime) {}
						});
						
					}else {
						SnackbarHelper.showSnackbar(getActivity(), getString(R.string.ds_storage_access_fail_msg), Snackbar.LENGTH_LONG);
					}
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// context is cached before the setup methods run because the permission callback uses it
		// to build the browser intent.
		this.context = getContext();
		rootView = inflater.inflate(R.layout.pws_import_certificate, container, false);
		setupFilePicker();
		setupImportButton();
		bindHelpButton();
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		// Cancelled results, and results that arrive after the fragment has left its activity, are
		// ignored.
		if(activity!=null && resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// file browser
			case 3:
				FilePicker filePicker = (FilePicker) rootView.findViewById(R.id.pwsFilePicker);
				// The "file_name" extra is trimmed, so " /sdcard/a.p12 " is stored in the picker
				// as "/sdcard/a.p12".
				String filePath = data.getStringExtra("file_name").trim();
				filePicker.setText(filePath);
				break;
				
			// certificate install intent
			case 1234:
				// A successful install closes the whole host activity, not just this fragment.
				activity.finish();
				break;

			default:
				break;
			}
		}
	}
}
