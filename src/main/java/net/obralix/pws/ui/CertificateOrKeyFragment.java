/*
 * Collects a certificate file path and a private-key file path, lets the user fill either one by
 * browsing files, and returns both to the hosting activity. Each picker's action asks for
 * external-storage permission, then starts FileBrowserActivity with request code 0 for the
 * certificate or 1 for the key. onActivityResult uses that same code to decide which picker
 * receives the chosen file name. The import button validates the two paths, letting one combined
 * certificate-and-key file fill both. On success it sets RESULT_OK with "auth_cert_path" and
 * "auth_key_path" extras and finishes the activity.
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

import net.jalnero.junos.pulse.android.util.CertUtil;
import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.permission.PermissionPresenter;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.R;

public class CertificateOrKeyFragment extends BaseFragment {

    View view;
    private Context m_context;
    /**
     * Both paths are kept as fields so that a rebuilt view gets the last entered values back in
     * initializeUIComponents.
     */
    String mKeyPathStr;
    String mCertPath;
    private IAndroidWrapper mAndroidWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        m_context = getContext();
        view =inflater.inflate(R.layout.fragment_certificateor_key_pick,container,false);
        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        initializeUIComponents();
        return view;
    }

    private void initializeUIComponents()
    {
        final FilePicker file_picker_cert = (FilePicker)view.findViewById(R.id.file_picker_cert);
        final FilePicker file_picker_key = (FilePicker)view.findViewById(R.id.file_picker_key);

        final  Button button = (Button)view.findViewById(R.id.importButton);

        file_picker_cert.setTitle(getString(R.string.profile_certificate_path) + ":");
        file_picker_key.setTitle(getString(R.string.profile_key_path) + ":");

        file_picker_cert.setText(mCertPath);
        file_picker_key.setText(mKeyPathStr);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCertPath = file_picker_cert.getText().trim();
                mKeyPathStr = file_picker_key.getText().trim();

                // When only one field is filled and CertUtil reports that file as a combined
                // certificate and key pair, the same path is used for both; e.g. certificate
                // "a.pem" with an empty key field gives key "a.pem".
                if (!TextUtils.isEmpty(mCertPath) && TextUtils.isEmpty(mKeyPathStr)) {
                    if (CertUtil.checkForCombinedCertKeyPair(mCertPath))
                        mKeyPathStr = mCertPath;
                } else if (TextUtils.isEmpty(mCertPath) && !TextUtils.isEmpty(mKeyPathStr)) {
                    if (CertUtil.checkForCombinedCertKeyPair(mKeyPathStr))
                        mCertPath = mKeyPathStr;
                }
                // If either path is still empty, the import is blocked: a snackbar is shown and
                // each empty picker gets its own required-field error, so both can be flagged at
                // once.
                if (TextUtils.isEmpty(mCertPath) || TextUtils.isEmpty(mKeyPathStr)) {
                    PSSnackBar.show(getActivity(), getString(R.string.profile_create_required_toast), PSSnackBar.LENGTH_LONG);
                    if (TextUtils.isEmpty(mCertPath))
                        file_picker_cert.setErrorWithIcon(getString(R.string.profile_auth_detail_certificate) + " " + getString(R.string.profile_create_required_field),null);
                    if (TextUtils.isEmpty(mKeyPathStr))
                        file_picker_key.setErrorWithIcon(getString(R.string.profile_key_path) + " "+ getString(R.string.profile_create_required_field),null);
                } else {
                    Intent result = new Intent();
                    result.putExtra("auth_cert_path", mCertPath);
                    result.putExtra("auth_key_path", mKeyPathStr);
                    getActivity().setResult(Activity.RESULT_OK, result);
                    getActivity().finish();
                }
            }
        });

        // The identifier passed here travels as both the "extension" extra and the request code,
        // which ties the browser's answer back to the right picker.
        file_picker_cert.setAction(new View.OnClickListener() {
            @Override public void onClick(View v) {
                askForPermissionWithIdentifier(0);
            }
        });
        file_picker_key.setAction(new View.OnClickListener() {
            @Override public void onClick(View v) {
                askForPermissionWithIdentifier(1);
            }
        });

    }

        private void askForPermissionWithIdentifier(final int identifier) {
        // File browsing is offered only when external storage reports MEDIA_MOUNTED; any other
        // state shows the no-card snackbar and requests no permission.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            // A new presenter is built on every request and kept in mPermissionPresenter;
            // rationale display is on, with dialog texts for allowing the permission and for
            // opening settings.
            mPermissionPresenter = new PermissionPresenter.Builder()
                    .setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .setView(this)
                    .setAllowPermissionsDlgTitle(getString(R.string.import_permission_title))
                    .setAllowPermissionsDlgMessageTop(getString(R.string.import_permission_grant))
                    .setOpenSettingsMessage(getString(R.string.import_permission_open_settings))
                    .showRationale(true)
                    .build();
            mPermissionPresenter.handlePermissions(new PermissionPresenter.Handler() {
                @Override
                public void onPermissionsGranted() {
                    Intent intent = new Intent(m_context, FileBrowserActivity.class);
                    intent.putExtra("extension", identifier);
                    startActivityForResult(intent,identifier);
                }

                // A denial, even a permanent one, leaves the pickers unchanged and shows nothing
                // further.
                public void onPermissionsDenied(boolean willNotAskAgain) {
                }
            });
        }
        else
        {
            PSSnackBar.show(getActivity(), getString(R.string.no_card), PSSnackBar.LENGTH_LONG);
        }

    }

    /**
     * Only RESULT_OK answers are applied. The file name is trimmed and written to the picker
     * matching the request code, and a non-empty name clears that picker's earlier required-field
     * error. Other request codes fall through the switch, and every result is still passed to the
     * superclass.
     */
    public void onActivityResult(int identifier, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            final FilePicker file_picker_cert = (FilePicker) view.findViewById(R.id.file_picker_cert);
            final FilePicker file_picker_key = (FilePicker) view.findViewById(R.id.file_picker_key);
            String fileName = data.getStringExtra("file_name").trim();
            switch (identifier) {
                case 0:
                    file_picker_cert.setText(fileName);
                    if (!TextUtils.isEmpty(fileName))
                        file_picker_cert.setErrorWithIcon(null, null);
                    break;
                case 1:
                    file_picker_key.setText(fileName);
                    if (!TextUtils.isEmpty(fileName))
                        file_picker_key.setErrorWithIcon(null, null);
                    break;
            }
        }
        super.onActivityResult(identifier, resultCode, data);
    }
}
