/*
 * Lets the user choose a certificate file and passes its bytes to the system KeyChain installer.
 * Both the picker's browse action and the install button first check that external storage is
 * mounted, then request storage permission through a PermissionPresenter. Each continues in its
 * own anonymous handler once permission is granted. Browsing starts FileBrowserActivity with
 * request code 3, and its result fills the picker. Installing reads the whole file into memory and
 * starts KeyChain's install intent with INSTALL_CERT_REQ; an OK result from it finishes the
 * activity. Cancel switches to the settings page.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.obralix.infra.PSUtils;
import net.obralix.infra.permission.PermissionPresenter;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

import org.slf4j.Logger;

public class InstallCertificateFragment extends BaseFragment {

    /**
     * Request code for the KeyChain install intent. It must differ from 3, the code used by the
     * file browser, because onActivityResult switches on it.
     */
    private static final int INSTALL_CERT_REQ = 1234;
    Logger logger = PSUtils.getClassLogger();
    private View mView;
    private Context m_context;
    /**
     * Refreshed from the picker on each install click and read later inside the permission
     * callback.
     */
    private String certPath;
    private Button installButton;
    private Button cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        m_context = getContext();
        mView = inflater.inflate(R.layout.install_certificate_layout, container, false);

        // initialize components
        initializeFilePicker();
        // The install and cancel buttons are wired after the picker. The install listener looks up
        // the same picker id again when clicked.
        initializeInstallButton();
        initializeCancelButton();

        return mView;
    }

    private void initializeFilePicker() {
        // A local reference is used here; the install listener and onActivityResult find the same
        // view again by id.
        final FilePicker mCertPicker = (FilePicker) mView.findViewById(R.id.picker);
        mCertPicker.setTitle(getString(R.string.profile_certificate_path) + ":");
        mCertPicker.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    mPermissionPresenter = new PermissionPresenter.Builder()
                            .setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                            .setView(InstallCertificateFragment.this)
                            .setAllowPermissionsDlgTitle(getString(R.string.import_permission_title))
                            .setAllowPermissionsDlgMessageTop(getString(R.string.import_permission_grant))
                            .setOpenSettingsMessage(getString(R.string.import_permission_open_settings))
                            .build();
                    mPermissionPresenter.handlePermissions(new PermissionPresenter.Handler() {
                        @Override
                        public void onPermissionsGranted() {
                            Intent fileBrowser = new Intent(m_context, net.obralix.pws.ui.FileBrowserActivity.class);
                            // Both the extension extra and the request code are 3. Case 3 in
                            // onActivityResult reads file_name and puts it into the picker.
                            fileBrowser.putExtra("extension", 3);
                            startActivityForResult(fileBrowser, 3);
                        }

                        @Override
                        public void onPermissionsDenied(boolean permanentlyDenied) {

                        }
                    });
                } else {
                    PSSnackBar.show(getActivity(), getString(R.string.no_card), PSSnackBar.LENGTH_LONG);
                }
            }
        });
    }

    private void initializeInstallButton() {
        installButton = (Button) mView.findViewById(R.id.button_install);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FilePicker filePicker = (FilePicker) mView.findViewById(R.id.picker);
                certPath = filePicker.getText();
                // An empty path shows a required-field snackbar and an error icon on the picker,
                // and no permission request is made.
                if (TextUtils.isEmpty(certPath)) {
                    PSSnackBar.show(getActivity(), getString(R.string.profile_create_required_toast), PSSnackBar.LENGTH_LONG);
                    filePicker.setErrorWithIcon(getString(R.string.profile_auth_detail_certificate) + " " +
                            getString(R.string.profile_create_required_field), null);
                } else {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        mPermissionPresenter = new PermissionPresenter.Builder()
                                .setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                .setView(InstallCertificateFragment.this)
                                .setAllowPermissionsDlgTitle(getString(R.string.import_permission_title))
                                .setAllowPermissionsDlgMessageTop(getString(R.string.import_permission_grant))
                                .setOpenSettingsMessage(getString(R.string.import_permission_open_settings))
                                .build();
                        mPermissionPresenter.handlePermissions(new PermissionPresenter.Handler() {
                            @Override
                            public void onPermissionsGranted() {
                                // Runs only after permission is granted. A missing or unreadable
                                // file marks the picker's certificate field as invalid.
                                File f = new File(certPath);
                                if (f.exists() && f.canRead()) {
                                    // The buffer is sized to the file length cast to int, and the
                                    // file is read into it with a single read call.
                                    byte[] b = new byte[(int) f.length()];
                                    FileInputStream fis = null;
                                    try {
                                        fis = new FileInputStream(f);
                                        //read file into bytes[]
                                        fis.read(b);
                                    } catch (IOException e) {
                                        logger.debug("Read file exception: {}", e);
                                        // Setting b to null after a read or close failure sends
                                        // control to the cert-required error below instead of
                                        // installing.
                                        b = null;
                                    } finally {
                                        if (fis != null) {
                                            try {
                                                fis.close();
                                            } catch (IOException e) {
                                                logger.debug("Close file exception: {}", e);
                                                b = null;
                                            }
                                        }
                                    }

                                    if (b != null) {
                                        Intent iinst = KeyChain.createInstallIntent();
                                        // The bytes are stored under the PKCS12 extra, so the
                                        // system installer receives them as a PKCS#12 bundle.
                                        iinst.putExtra("PKCS12", b);
                                        startActivityForResult(iinst, INSTALL_CERT_REQ);
                                    } else {
                                        // Shown when the file exists but its bytes could not be
                                        // read or the stream failed to close.
                                        PSSnackBar.show(getActivity(), getString(R.string.cert_file_is_required),
                                                0);
                                        filePicker.setErrorWithIcon(getString(R.string.cert_file_is_required), null);
                                    }
                                } else {
                                    filePicker.setErrorWithIcon(getString(R.string.profile_auth_detail_certificate) + " " +
                                            getString(R.string.profile_create_invalid_field), null);
                                }
                            }

                            @Override
                            public void onPermissionsDenied(boolean permanentlyDenied) {

                            }
                        });
                    } else {
                        PSSnackBar.show(getActivity(), getString(R.string.no_card), PSSnackBar.LENGTH_LONG);
                    }
                }
            }
        });
    }

    private void initializeCancelButton() {
        cancelButton = (Button) mView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does not finish the activity; it navigates to the settings menu page.
                PSPage.switchTo(getContext(), R.id.menu_settings);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String filename;
        Activity activity = getActivity();
        // Results are ignored when the fragment is detached or the result is not RESULT_OK. A
        // cancelled install therefore leaves this screen open.
        if (activity != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    filename = data.getStringExtra("file_name").trim();
                    final FilePicker filePicker = (FilePicker) mView.findViewById(R.id.picker);
                    filePicker.setText(filename);
                    break;
                case INSTALL_CERT_REQ:
                    // A successful install closes the hosting activity.
                    activity.finish();
                    break;
            }
        }
    }
}
