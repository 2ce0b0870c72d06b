/*
 * Lets the user import a soft token in one of three modes, chosen by radio buttons: CTKIP (URL
 * plus activation code), CTF (string plus password) or file (path plus password). It then hands
 * the token name back to the calling activity. onCreateView marks the result as cancelled, gets
 * the library helper from VpnProfileManager, wires up the UI and copies a bundled asset into app
 * storage. Submit checks the nickname on the UI thread, then runs performImport on a new thread,
 * which either posts an error dialog through runOnUiThread or sets RESULT_OK and finishes.
 * Browsing first asks for storage permission; onPermissionsGranted opens FileBrowserActivity with
 * request code 2, and onActivityResult puts the chosen path into the picker.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.permission.PermissionPresenter;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.pws.R;

/**
 * This class enables the user to import soft tokens.
 */

public class ImportTokenFragment extends BaseFragment implements PermissionPresenter.Handler {

    /**
     * These three buttons select the mode. performImport tests CTKIP first, then CTF, and treats
     * anything else as file import.
     */
    private RadioButton m_importFile;
    private RadioButton m_importCTF;
    private RadioButton m_importCTKIP;
    /**
     * Shown only in CTKIP mode. Its checked state is passed to the helper as the
     * allow-untrusted-certificate argument.
     */
    private CheckBox m_allowUntrustedCertCB;

    /**
     * Optional nickname. It is validated before the import starts and, when non-empty, applied
     * with renameToken afterwards.
     */
    TitledEditText mImportName;
    /**
     * The second input changes meaning by mode: activation code for CTKIP, password for CTF and
     * file.
     */
    TitledEditText mImportText;
    /**
     * The first input is the URL for CTKIP, the CTF string, or the file path. Its text length also
     * decides whether the submit button is visible.
     */
    FilePicker mFilePicker;
    View view;

    private RSASecurIDLibHelper m_libHelper;
    private Context m_context;
    /**
     * The same asset name is used both as the source in the assets folder and as the destination
     * file name in app-private storage.
     */
    private static final String SDTIDFILE_NAME = "user_000119076712.sdtid";

    private final String TAG = ImportTokenFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_import_soft_token, container, false) ;
        m_context = getContext();
        // Reports cancellation up front, so leaving the screen without a successful import returns
        // RESULT_CANCELED. Only performImport replaces it with RESULT_OK.
        getActivity().setResult(Activity.RESULT_CANCELED);
        // When the helper comes back null, the activity is told to finish.
        m_libHelper = (new VpnProfileManager(getContext())).getRSASecureIdLibraryHelper();
        if (m_libHelper == null) {
         //RSA library not initialized, cant proceed further
         getActivity().finish();
        }
        initializeUI();
        copySDTIDFile();
        return view;
    }

    private void initializeUI() {
        mFilePicker = (FilePicker)view.findViewById(R.id.picker);
        mImportName = (TitledEditText) view.findViewById(R.id.tokenName);
        mImportText = (TitledEditText) view.findViewById(R.id.importText);
        // Starts masked; the show_password checkbox switches between the masked and visible
        // password variations.
        mImportText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        m_importCTKIP = (RadioButton) view.findViewById(R.id.ctkipImport);
        // All three radio buttons share one listener, which rewrites titles, hints and visibility
        // for the selected mode.
        m_importCTKIP.setOnClickListener(importRadioButtonListener);
        m_importCTF = (RadioButton) view.findViewById(R.id.ctfImport);
        m_importCTF.setOnClickListener(importRadioButtonListener);
        m_importFile = (RadioButton) view.findViewById(R.id.fileImport);
        m_importFile.setOnClickListener(importRadioButtonListener);

        m_allowUntrustedCertCB = (CheckBox) view.findViewById(R.id.allowUntrustedCertCB);

        // The picker starts with the CTF hint. Hints for other modes are applied only after a
        // radio button is clicked and updateImportUI runs.
        mFilePicker.setHint(R.string.ctfHint);
        final Button submitButton = (Button) view.findViewById(R.id.importTokenButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mImportName.getText().trim();
                // The nickname is checked before any work starts. If the check fails, only a
                // snackbar is shown and no import thread is created.
                if (m_libHelper.isNicknameOK(name,
                        false)) {
                    // performImport runs on a plain background thread, so every UI change it
                    // makes, such as its dialogs, must be posted back with runOnUiThread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            performImport();
                        }
                    };

                    thread.start();
                } else {
                    PSSnackBar.show(getActivity(), getString(R.string.invalid_nickname), PSSnackBar.LENGTH_LONG);
                }
            }
        });

        mFilePicker.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int textLength = mFilePicker.getText().length();

                // Submit is visible only while the picker holds text; clearing the field hides it
                // again. INVISIBLE keeps the button's layout space.
                submitButton.setVisibility(textLength > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mFilePicker.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForPermission();
            }
        });

        final CheckBox showPassword = (CheckBox) view.findViewById(R.id.show_password);
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showPassword.isChecked()) {
                    mImportText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mImportText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

    }

    private void askForPermission() {
        // Permission is requested only when external storage is mounted; otherwise a no-card
        // snackbar is shown. This fragment is passed as the handler, so results arrive in
        // onPermissionsGranted or onPermissionsDenied.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mPermissionPresenter = new PermissionPresenter.Builder()
                    .setPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .setView(this)
                    .setAllowPermissionsDlgTitle(getString(R.string.import_permission_title))
                    .setAllowPermissionsDlgMessageTop(getString(R.string.import_permission_grant))
                    .setOpenSettingsMessage(getString(R.string.import_permission_open_settings))
                    .showRationale(true)
                    .build();
            mPermissionPresenter.handlePermissions(this);
        } else {
            PSSnackBar.show(getActivity(), getString(R.string.no_card), PSSnackBar.LENGTH_LONG);
        }
    }

    private void performImport() {
        String result = null;
        // Exactly one branch calls the helper. Each branch returns a non-null string on success
        // and null on failure.
        if (m_importCTKIP.isChecked()) {
            String url = mFilePicker.getText().trim();
            String activationCode = mImportText.getText().trim();
            boolean allowUntrustCert = m_allowUntrustedCertCB.isChecked();
            result = m_libHelper.importTokenFromCTKIP(url, activationCode, allowUntrustCert);
        } else if (m_importCTF.isChecked()) {
            String ctfString = mFilePicker.getText().trim();
            String ctfStringPassword;
            // A CTF string must be exactly 81 characters after trimming. Any other length posts an
            // error dialog and returns before the helper is called.
            if (ctfString.length() != 81) {
                Log.d(TAG, getString(R.string.ctfstringerrormessage));
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        final AlertDialog alert = new AlertDialog.Builder(m_context).create();
                        alert.setTitle(getString(R.string.importerrortitle));
                        alert.setMessage(getString(R.string.ctfstringerrormessage));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.show();

                    }
                });
                return;
            }
            ctfStringPassword = mImportText.getText().trim();
            result = m_libHelper.importTokenFromCTF(ctfString, ctfStringPassword);
        } else {
            // Unlike the other inputs, the file path is passed on without trimming.
            String filePath = mFilePicker.getText();
            String filePassword = mImportText.getText().trim();
            result = m_libHelper.importTokenFromFile(filePath, filePassword);
        }

        // A null result ends in a generic failure dialog. A non-null result is treated below as
        // the token's serial number and is the naming fallback.
        if (result == null) {
            Log.d(TAG, "import failed");
            final Activity activity = getActivity();
            // The fragment may have been detached while the background thread ran. With no
            // activity, the failure is only logged.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    final AlertDialog alert = new AlertDialog.Builder(m_context).create();
                    alert.setTitle(getString(R.string.softTokenErrorDialogTitle));
                    alert.setMessage(getString(R.string.softTokenImportFailed));
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();

                }
            });
            return;
        }

        Intent intent = new Intent();
        String tokenName;
        String userEnteredName = mImportName.getText().trim();
        Log.d(TAG, "import succeeded.");
        // A non-empty nickname is applied through renameToken. If renaming fails, or no nickname
        // was given, tokenName falls back to result. For example, "work" renamed successfully
        // yields "work", while an empty nickname yields result.
        if (!TextUtils.isEmpty(userEnteredName)) {
            Log.d(TAG, "use user defined token name" + userEnteredName);
            tokenName = userEnteredName;
            if (!m_libHelper.renameToken(result, tokenName)) {
                Log.d(TAG, "failed to set token name. use serail number instead.");
                tokenName = result;
            }
        } else {
            Log.d(TAG, "no user defined token name.");
            tokenName = result;
        }
        // Whenever tokenName still equals result, the helper's stored nickname for that token
        // replaces it. This also happens when the user typed a name identical to the serial.
        if (tokenName.equals(result)) { //result is serial number.
            tokenName = m_libHelper.getTokenNickname(result);
            Log.d(TAG, "use admin defined token name" + tokenName);
        }
        // The caller reads the chosen name from this extra after RESULT_OK.
        intent.putExtra("auth_rsa_token_name", tokenName);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * A single shared listener for the three mode buttons; it only refreshes the mode-dependent
     * UI.
     */
    View.OnClickListener importRadioButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateImportUI();
        }
    };

    private void updateImportUI() {
        // Clears the second input on every mode switch, so text typed for one mode is not
        // submitted under another.
        mImportText.setText("");
        if (m_importCTF.isChecked()) {
            mFilePicker.setTitle(getString(R.string.ctfLabel));
            mFilePicker.setHint(R.string.ctfHint);
            mImportText.setTitle(getString(R.string.passwordLabel));
            mImportText.setHint(getString(R.string.ctfPasswrodHint));
            // The browse action appears only in file mode, and the certificate checkbox only in
            // CTKIP mode.
            mFilePicker.setActionVisibility(View.GONE);
            m_allowUntrustedCertCB.setVisibility(View.GONE);
        } else if (m_importCTKIP.isChecked()) {
            mFilePicker.setTitle(getString(R.string.ctkipURL));
            mFilePicker.setHint(R.string.ctkipURLHint);
            mImportText.setTitle(getString(R.string.ctkipActivationCode));
            mImportText.setHint(getString(R.string.ctkipActivationCodeHint));
            mFilePicker.setActionVisibility(View.GONE);
            m_allowUntrustedCertCB.setVisibility(View.VISIBLE);
        } else {
            mFilePicker.setTitle(getString(R.string.fileLabel));
            mFilePicker.setHint(R.string.fileHint);
            mImportText.setTitle(getString(R.string.passwordLabel));
            mImportText.setHint(getString(R.string.filePasswordHint));
            mFilePicker.setActionVisibility(View.VISIBLE);
            m_allowUntrustedCertCB.setVisibility(View.GONE);
        }
    }

    /* copy the sdtid file out of asset folder.
     */
    private void copySDTIDFile()
    {
        // Called on every onCreateView, but it copies only when the target file does not exist
        // yet.
        File rsaFile;
        int nBytes = 1024;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte buffer[] = null;
        buffer = new byte[nBytes];
        // getFileStreamPath resolves the name inside the app's private files directory, and this
        // becomes the copy target.
        rsaFile = m_context.getFileStreamPath(SDTIDFILE_NAME);

        try {
            int bytesRead;
            String outputFile;
            // A null path or an existing file means there is nothing to copy, so the method
            // returns before any stream is opened.
            if (rsaFile == null || rsaFile.exists()) {
                //File already exists
                return;
            }
            inputStream = m_context.getAssets().open(SDTIDFILE_NAME);
            outputFile = rsaFile.getAbsolutePath();
            outputStream = new FileOutputStream(outputFile);
            // Copies in 1024-byte chunks until read stops returning a positive count, which
            // happens at end of stream.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0 , bytesRead);
            }
            outputStream.flush();
        }
        catch(Exception e) {
            // Any failure while opening, reading or writing is only logged, and the fragment
            // carries on.
            Log.e("RSAImportToken", "Error copying file");
        }
        finally {
            // Each stream is closed separately in its own try, so a failure closing one does not
            // skip closing the other.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception exp) {
                    Log.e("RSAImportToken", "Error closing output file");
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exp) {
                    Log.e("RSAImportToken", "Error closing input file");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String filename;
        if (resultCode == Activity.RESULT_OK) {
            filename = data.getStringExtra("file_name").trim();
            // Request code 2 matches the file browser started in onPermissionsGranted. The browser
            // returns the chosen path in the file_name extra.
            if (requestCode == 2) {
                mFilePicker.setText(filename);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.import_soft_token);
    }

    @Override
    public void onPermissionsGranted() {
        Intent fileBrowser = new Intent(m_context, net.obralix.pws.ui.FileBrowserActivity.class);
        // Sends the value 2 as the browser's extension extra; the same number is used as the
        // request code below.
        fileBrowser.putExtra("extension", 2);
        startActivityForResult(fileBrowser, 2);
    }

    /**
     * Denial is ignored, and the picker keeps its current text.
     */
    @Override
    public void onPermissionsDenied(boolean permanentlyDenied) {

    }
}
