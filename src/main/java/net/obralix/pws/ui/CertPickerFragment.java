/*
 * Lets the user pick a client certificate file and a private key file, then returns both paths to
 * the host activity as its result. Each picker's action calls pickFile with request code 0
 * (certificate) or 1 (key). pickFile checks that external storage is mounted, asks for storage
 * permission and opens the file browser. onActivityResult writes the chosen path back into the
 * picker matching that code. The import button reads both pickers, lets a combined file fill an
 * empty other field, and finishes the activity with RESULT_OK only when both paths are non-empty;
 * otherwise it marks each missing field.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;

import net.jalnero.junos.pulse.android.util.CertUtil;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.permissions.PermissionRequester;
import net.obralix.modules.system.IAndroidWrapper;

public class CertPickerFragment extends TitledFragment {
    /**
     * Paths are read from the pickers on import, and setupViews copies them into the pickers, so
     * values held before the view is built show as initial text.
     */
    String selectedCertPath;
    String selectedKeyPath;
    View rootView;
    /**
     * Captured in onCreateView and used as the launch context for the file browser intent.
     */
    private Context context;

    /**
     * requestCode is both the startActivityForResult code and the "extension" extra given to the
     * file browser, so 0 and 1 must match the cases in onActivityResult.
     */
    private void pickFile(final int requestCode) {
        // Without mounted external storage the method only shows a snackbar, with no permission
        // request and no browser launch.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            SnackbarHelper.showSnackbar(getActivity(), getString(R.string.sdcard_missing), Snackbar.LENGTH_LONG);
        } else {

            PermissionRequester.Builder builder = new PermissionRequester.Builder();
            builder.setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            builder.setSupportFragment(this);
            builder.setTitle(getString(R.string.enable_sdcard_usage));
            builder.setRationaleTitle(getString(R.string.why_sdcard_usage));
            builder.setMessage(getString(R.string.sdcard_usage_message));
            builder.setShowRationale(true);

            // The built requester is kept in the listener field before request is called on it.
            listener = builder.build();
            listener.request(new PermissionRequester.Callback() {
                @Override
                public void onPermissionsGranted() {
                    // Runs only after the permission is granted, and the chosen file comes back to
                    // onActivityResult with the same requestCode.
                    Intent intent = new Intent(CertPickerFragment.this.context, FileBrowserActivity.class);
                    intent.putExtra("extension", requestCode);
                    CertPickerFragment.this.startActivityForResult(intent, requestCode);
                }

                // A denial does nothing, so the picker keeps its current text.
                @Override
                public void onPermissionsDenied(boolean shouldRetry) {

                }
            });

        }
    }

    private void setupViews() {
        final FilePicker certPicker = rootView.findViewById(R.id.clientCert);
        final FilePicker keyPicker = rootView.findViewById(R.id.privateKey);
        Button importBtn = rootView.findViewById(R.id.importBtn);

        certPicker.setTitle(getString(R.string.clientcert) + ":");
        keyPicker.setTitle(getString(R.string.privatekey) + ":");
        // Pickers start with any previously held paths, which may be null on first creation.
        certPicker.setText(selectedCertPath);
        keyPicker.setText(selectedKeyPath);

        importBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so input made only of spaces counts as empty below.
                selectedCertPath = certPicker.getText().trim();
                selectedKeyPath = keyPicker.getText().trim();

                // a single file may hold both the certificate and the key
                if (!TextUtils.isEmpty(selectedCertPath) && TextUtils.isEmpty(selectedKeyPath))
                {
                    // The combined check runs only when exactly one field is filled. For example,
                    // cert "/sdcard/a.pem" with an empty key becomes key "/sdcard/a.pem" when
                    // CertUtil reports the file holds both parts.
                    if(CertUtil.checkForCombinedCertKeyPair(selectedCertPath))
                        selectedKeyPath = selectedCertPath;
                }
                else if(TextUtils.isEmpty(selectedCertPath) && !TextUtils.isEmpty(selectedKeyPath))
                {
                    if(CertUtil.checkForCombinedCertKeyPair(selectedKeyPath))
                        selectedCertPath = selectedKeyPath;
                }

                // Both paths must be non-empty after the combined fallback, and the two extra
                // names are what the calling activity reads.
                if (!TextUtils.isEmpty(selectedCertPath) && !TextUtils.isEmpty(selectedKeyPath)) {
                    Intent resIntent = new Intent();
                    resIntent.putExtra("auth_cert_path", selectedCertPath);
                    resIntent.putExtra("auth_key_path", selectedKeyPath);
                    CertPickerFragment.this.getActivity().setResult(Activity.RESULT_OK, resIntent);
                    CertPickerFragment.this.getActivity().finish();
                } else {
                    // Each empty field gets its own error, while a filled field keeps whatever
                    // error state it already had.
                    SnackbarHelper.showSnackbar(CertPickerFragment.this.getActivity(), CertPickerFragment.this.getString(R.string.from_device_missing), Snackbar.LENGTH_LONG);
                    if (TextUtils.isEmpty(selectedCertPath)) {
                        certPicker.setErrorWithIcon(CertPickerFragment.this.getString(R.string.client_certificate) + " " + CertPickerFragment.this.getString(R.string.not_selected), null);
                    }
                    if (TextUtils.isEmpty(selectedKeyPath)) {
                        keyPicker.setErrorWithIcon(CertPickerFragment.this.getString(R.string.privatekey) + " " + CertPickerFragment.this.getString(R.string.not_selected), null);
                    }
                }
            }
        });
        certPicker.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 0 routes the returned file into the certificate picker.
                CertPickerFragment.this.pickFile(0);
            }
        });
        keyPicker.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1 routes the returned file into the key picker.
                CertPickerFragment.this.pickFile(1);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stored before setupViews so that intents built in pickFile have a context.
        context = getContext();
        rootView = inflater.inflate(R.layout.fragment_cert_picker, container, false);
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        setupViews();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other results leave the fields untouched.
        if (resultCode == Activity.RESULT_OK) {
            FilePicker certPickerView = rootView.findViewById(R.id.clientCert);
            FilePicker keyPickerView = rootView.findViewById(R.id.privateKey);
            // data is read only for RESULT_OK, and the "file_name" extra is trimmed before use.
            String selectedFile = data.getStringExtra("file_name").trim();

            switch (requestCode) {
                case 0:
                    certPickerView.setText(selectedFile);
                    // An empty result still replaces the text but leaves any earlier error
                    // showing.
                    if (!TextUtils.isEmpty(selectedFile))
                        certPickerView.setErrorWithIcon(null, null);
                    break;
                case 1:
                    keyPickerView.setText(selectedFile);
                    if (!TextUtils.isEmpty(selectedFile))
                        keyPickerView.setErrorWithIcon(null, null);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
