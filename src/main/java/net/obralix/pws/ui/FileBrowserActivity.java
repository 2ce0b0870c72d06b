/*
 * Lets the user pick a file whose name fits a filter code from the launching intent's "extension"
 * extra, and returns its path to the caller in the "file_name" result extra. Below Android Q,
 * onCreate lists external storage through filterFiles and the adapter. List clicks move down into
 * folders and the up button moves back toward the root. From Q on, the list views are hidden and a
 * confirm dialog opens the system document picker instead. onActivityResult then checks the picked
 * name with matchesFilter, and CopyFileTask copies the content into an app cache folder and
 * returns the copy's path.
 */
package net.obralix.pws.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;

import net.obralix.infra.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.adapter.EfficientFileAdapter;
import net.jalnero.junos.pulse.android.ui.BaseListActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;

/**
 * Show file browser screen for browsing local file system.
 */
public class FileBrowserActivity extends BaseListActivity {
    /**
     * Suffixes used by matchesFilter, filterFiles and getMimeTypes. Filter codes 0 and 1 accept
     * the five certificate suffixes, code 2 accepts .sdtid, and code 3 accepts .pfx and .p12.
     */
    public static String SDTID_EXTENSION = ".sdtid";
    public static String CER_EXTENSION = ".cer";
    public static String CERT_EXTENSION = ".cert";
    public static String CRT_EXTENSION = ".crt";
    public static String P12_EXTENSION = ".p12";
    public static String PFX_EXTENSION = ".pfx";
    public static String PEM_EXTENSION = ".pem";
    public static String DER_EXTENSION = ".der";

    /**
     * Request code for the document chooser; onActivityResult ignores results that arrive with any
     * other code.
     */
    private static final int REQUEST_CODE_COMMONUI = 4;

    private TextView titleView;
    private TextView pathView;
    private Button upButton;
    private Button cancelButton;
    private File currentDir;
    private File rootDir;
    /**
     * Entries shown in the list right now. onListItemClick indexes this array by position, so it
     * is replaced together with adapter.setDirectoryEntries whenever the folder changes.
     */
    private File[] files;
    private EfficientFileAdapter adapter;
    Logger Logger = CommonUtils.getCallerLogger();
    /**
     * Stays -1 when the intent has no extras, so matchesFilter accepts every name and filterFiles
     * keeps only folders.
     */
    private int extensionFilter = -1;

    /**
     * Handles only the document chooser's result. A picked item whose display name passes
     * matchesFilter is copied in the background; a wrong type shows a toast and finishes; a
     * missing URI or a cancel also finishes the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_COMMONUI) {
            if (resultCode == RESULT_OK) {
                // A result with no intent and a result with no URI are both treated as an error.
                if (data == null || data.getData() == null) {
                    Log.d("File uri not found {}");
                    showErrorAndFinish();
                } else {
                    // matchesFilter checks the suffix itself, and a null name never matches.
                    String displayName = getDisplayName(data.getData());
                    if (matchesFilter(displayName)) {
                        new CopyFileTask().execute(data.getData());
                    } else {
                        Toast.makeText(this, R.string.error_invalid_file, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } else {
                Log.d("User cancelled file browsing {}");
                finish();
            }
        }
    }

    /**
     * Handle Back button from UI
     *
     * @param view View
     */
    public void onBackPressed(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any UI mode other than 0 closes the screen; finish only requests closing, so the setup
        // below still runs.
        if(SettingsUtil.getUiMode()!= 0) {
            finish();
        }
        // requestWindowFeature must run before setContentView. Its return value later decides in
        // setupViews whether the custom ScreenTitle stays visible.
        boolean isTitleNeeded = requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_picker);
        Bundle extras = getIntent().getExtras();
        String labelText = getString(R.string.fb_select_a_file);
        if (extras != null) {
            // The filter code also picks the label text through getFilterLabel; unknown codes keep
            // the default "select a file" label.
            extensionFilter = extras.getInt("extension", -1);
            Logger.debug("{}", extensionFilter);
            labelText = getFilterLabel(labelText);
        }
        // The root listing is built even from Q on, where the list is hidden, because setupViews
        // needs rootDir, the adapter and the views.
        rootDir = new File(Environment.getExternalStorageDirectory().toString());
        files = filterFiles(rootDir.listFiles());
        currentDir = rootDir;
        adapter = new EfficientFileAdapter(this, files);
        setupViews(isTitleNeeded, labelText);
        // From Q on the user picks through the system document picker rather than browsing storage
        // directly. The confirm dialog shows the filter label and starts openFileChooser on OK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            titleView.setVisibility(View.GONE);
            pathView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            showConfirmDialog(labelText);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.trace("onDestroy()");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Logger.info("onListItemClick position={}, length={}", position, files.length);

        if (position >= 0 && position <= files.length) {
            File file = files[position];
            if (file.isFile()) {
                // The returned path is the path label, which tracks currentDir, plus "/" and the
                // file name.
                returnFilePath(pathView.getText().toString() + "/"
                        + file.getName());
            } else if (file.isDirectory()) {
                // Opening a folder refilters its listing with the same extension filter and shows
                // the up button, since the new folder lies below the root.
                files = filterFiles(file.listFiles());
                currentDir = file;
                upButton.setVisibility(View.VISIBLE);
                pathView.setText(file.getPath());
                adapter.setDirectoryEntries(files);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so a UI mode change made while the screen was paused also
        // closes it.
        if(SettingsUtil.getUiMode()!= 0) {
            finish();
        }
    }

    /**
     * Suffix rules for names coming back from the document picker, mirroring filterFiles. For
     * example, with filter 3, "key.p12" matches and "key.pem" does not.
     */
    private boolean matchesFilter(String fileName) {
        boolean matchesFilter = false;
        if (fileName != null) {
            if (extensionFilter == 2) {
                matchesFilter = fileName.endsWith(SDTID_EXTENSION);
            } else if (extensionFilter == 3) {
                matchesFilter = fileName.endsWith(PFX_EXTENSION) || fileName.endsWith(P12_EXTENSION);
            } else if (extensionFilter == 0
                    || extensionFilter == 1) {
                matchesFilter = fileName.endsWith(DER_EXTENSION) || fileName.endsWith(PEM_EXTENSION) ||
                        fileName.endsWith(CER_EXTENSION) || fileName.endsWith(CRT_EXTENSION) || fileName.endsWith(CERT_EXTENSION);
            } else {
                // no known filter: any file is accepted
                matchesFilter = true;
            }
        }
        return matchesFilter;
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT chooser limited to openable items with the MIME types from
     * getMimeTypes; the result returns through onActivityResult. From Android R the intent is
     * launched directly and a missing handler is caught. Earlier versions check resolveActivity
     * first. Both paths end in showErrorAndFinish when no picker exists.
     */
    private void openFileChooser(String title) {
        Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        openIntent.setType("application/*");
        String[] mimeTypes=getMimeTypes(extensionFilter);
        if(mimeTypes.length>0) {
            openIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes); // put different mime types according to file picker requirement
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startActivityForResult(Intent.createChooser(openIntent, title), REQUEST_CODE_COMMONUI);
            } catch (ActivityNotFoundException e) {
                Log.d("Unable to resolve Intent.ACTION_OPEN_DOCUMENT {}");
                showErrorAndFinish();
            }
        }
        else if (openIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(openIntent, title), REQUEST_CODE_COMMONUI);
        }
        else {
            Log.d("Unable to resolve Intent.ACTION_OPEN_DOCUMENT {}");
            showErrorAndFinish();
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose: OK opens the document picker and
     * Cancel finishes the activity.
     */
    private void showConfirmDialog(String title) {
        AlertDialog.Builder alertDialogBuilder = new ThemedAlertBuilder(this);
        alertDialogBuilder.setCancelable(false).setTitle(R.string.allow).setMessage(title)
                .setPositiveButton(R.string.ok_short, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openFileChooser(title);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Hands the path to the caller under the "file_name" extra and closes the screen.
     */
    private void returnFilePath(String filepath) {
        Intent data = new Intent();
        data.putExtra("file_name", filepath);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Strips the leading dot, so ".pem" is looked up as "pem", and asks MimeTypeMap for the type.
     * Returns null when the platform has no mapping. The argument must start with a dot and have
     * at least one character.
     */
    private String getMimeType(String type) {
        String mimeType = type.substring(1); // remove . dot from extension
        if (MimeTypeMap.getSingleton().hasExtension(mimeType)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
        } else {
            mimeType = null;
        }
        return mimeType;
    }

    /**
     * Picks a label for each filter code, with separate wording from Android Q on; unknown codes
     * return the label passed in.
     */
    private String getFilterLabel(String labelText) {
        boolean isAndroid_Q_OrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (extensionFilter == 0) {
            labelText = getString(isAndroid_Q_OrAbove ? R.string.import_ca_for_ssl_authentication_q : R.string
                    .import_ca_for_ssl_authentication);
        } else if (extensionFilter == 1) {
            labelText = getString(isAndroid_Q_OrAbove ? R.string.import_trusted_ca_q : R.string.import_trusted_ca);
        } else if (extensionFilter == 2) {
            labelText = getString(isAndroid_Q_OrAbove ? R.string.import_sdtid_file_q : R.string.import_sdtid_file);
        } else if(extensionFilter == 3) {
            labelText = getString(isAndroid_Q_OrAbove ? R.string.import_pwk_file_q : R.string.import_pwk_file);
        }
        return labelText;
    }

    /**
     * Copies the content behind uri into the "CertCache" folder under the app's external files
     * directory, named after its display name, and returns the copy's absolute path. Returns null
     * when the stream cannot be opened or the folder cannot be created. A previous copy with the
     * same name is overwritten, because FileOutputStream truncates.
     */
    private String copyToCache(Uri uri) throws IOException {
        String path = null;
        InputStream inputStream = getContentResolver().openInputStream(uri);
        if (inputStream != null) {
            FileOutputStream stream = null;
            try {
                File cacheFile = new File(getExternalFilesDir(null), "CertCache");
                boolean result = cacheFile.exists();
                if (result || cacheFile.mkdirs()) {
                    String displayName = getDisplayName(uri);
                    if (displayName != null) {
                        // keep only the last path segment so the copy stays inside the cache folder
                        displayName = new File(displayName).getName();
                    }
                    path = cacheFile.getAbsolutePath() + "/" + displayName;
                    stream = new FileOutputStream(path);
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns no more bytes.
                    while ((length = inputStream.read(buffer)) > 0) {
                        stream.write(buffer, 0, length);
                    }
                }
            }
            finally {
                // Both streams are closed even when reading or writing throws, and the IOException
                // still reaches CopyFileTask.
                if (stream != null) {
                    stream.flush();
                    stream.close();
                }
                inputStream.close();
            }
        }

        return path;
    }

    /**
     * Keeps every folder, so the user can browse into it, and keeps files only when their name
     * fits extensionFilter. With -1 or an unknown code, only folders remain. A null listing, as
     * listFiles gives for an unreadable folder, yields an empty array. Entry order is kept.
     */
    private File[] filterFiles(File[] entries) {
        final List<File> files = new ArrayList<>();
        if (entries != null) {
            for (File file : entries) {
                if (file.isDirectory()) {
                    Logger.trace(file.getName());
                    files.add(file);
                } else if (extensionFilter == 2 && file.getName().contains(SDTID_EXTENSION)) {
                    files.add(file);
                } else if( extensionFilter == 3 &&
                  (file.getName().endsWith(PFX_EXTENSION) || file.getName().endsWith(P12_EXTENSION)) ){
                    files.add(file);
                } else if( (extensionFilter == 0
                 || extensionFilter == 1)
                 && (file.getName().endsWith(DER_EXTENSION) || file.getName().endsWith(PEM_EXTENSION ) ||
                      file.getName().endsWith(CER_EXTENSION) || file.getName().endsWith(CRT_EXTENSION) ||
                     file.getName().endsWith(CERT_EXTENSION))){
                    files.add(file);
                }
                Logger.trace(file.getName());
            }
        }
        return files.toArray(new File[files.size()]);
    }

    /**
     * Hides the custom ScreenTitle when the no-title window request was refused. The up button
     * starts hidden because the list opens at rootDir.
     */
    private void setupViews(boolean isTitleNeeded, String customMessage) {
        ScreenTitle screenTitle = (ScreenTitle) findViewById(R.id.title);
        if (!isTitleNeeded) {
            screenTitle.setVisibility(View.GONE);
        }

        titleView = (TextView) findViewById(R.id.fb_label);
        titleView.setText(customMessage);
        titleView.setVisibility(View.VISIBLE);
        pathView = (TextView) findViewById(R.id.fb_path);
        pathView.setText(rootDir.getPath());
        upButton = (Button) findViewById(R.id.fb_up_button);
        cancelButton = (Button) findViewById(R.id.fb_cancel);
        upButton.setVisibility(View.GONE);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Climbing stops where getParentFile is null, and the button hides once the parent
                // equals rootDir. From rootDir/a/b, one click shows rootDir/a with the button; a
                // second click shows rootDir without it.
                File parentDir = currentDir.getParentFile();
                if (parentDir != null) {
                    if (parentDir.equals(rootDir)) {
                        upButton.setVisibility(View.GONE);
                    } else {
                        upButton.setVisibility(View.VISIBLE);
                    }
                    files = filterFiles(parentDir.listFiles());
                    currentDir = parentDir;
                    pathView.setText(parentDir.getPath());
                    adapter.setDirectoryEntries(files);
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports an explicit cancel to the caller and closes.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        setListAdapter(adapter);
    }

    /**
     * Copies the picked URI on a background thread while a progress dialog is shown, then returns
     * the copy's path or shows the error toast. It uses the activity for the dialog and for
     * copyToCache, returnFilePath and showErrorAndFinish.
     */
    @SuppressLint("StaticFieldLeak")
    private class CopyFileTask extends AsyncTask<Uri, Void, String> {
        private ProgressDialog progressDialog;
        private CopyFileTask() {
            progressDialog = new ProgressDialog(FileBrowserActivity.this);
        }
        @Override
        protected String doInBackground(Uri... uris) {
            String path = null;
            try {
                // An IOException is logged and yields null, which onPostExecute turns into
                // showErrorAndFinish.
                path = copyToCache(uris[0]);
            } catch (IOException e) {
                Log.d("Failed to copy file {}" + e.getMessage());
            }
            return path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String filePath) {
            // Runs on the UI thread after the copy. The dialog is dismissed before either exit
            // path finishes the activity.
            progressDialog.dismiss();
            if (filePath != null) {
                returnFilePath(filePath);
            } else {
                showErrorAndFinish();
            }
        }
    }

    /**
     * Return an array containing mimeTypes matching the given certificate type.
     */
    private String[] getMimeTypes(int certType) {
        // Certificate and .sdtid filters also add generic binary types, so items a provider labels
        // only as binary stay selectable. The .pfx/.p12 filter adds none.
        List<String> mimeTypes = new ArrayList<>();
        if (certType == 0 ||
              certType == 1) {
            addIfNotNull(mimeTypes, getMimeType(DER_EXTENSION));
            addIfNotNull(mimeTypes, getMimeType(PEM_EXTENSION));
            addIfNotNull(mimeTypes, getMimeType(CER_EXTENSION));
            addIfNotNull(mimeTypes, getMimeType(CRT_EXTENSION));
            addIfNotNull(mimeTypes, getMimeType(CERT_EXTENSION));
            addOctetStreamTypes(mimeTypes);
        }
        else if (certType == 2) {
            addIfNotNull(mimeTypes, getMimeType(SDTID_EXTENSION));
            addOctetStreamTypes(mimeTypes);
        } else if (certType == 3) {
            addIfNotNull(mimeTypes, getMimeType(PFX_EXTENSION));
            addIfNotNull(mimeTypes, getMimeType(P12_EXTENSION));
        } else {
            // Unknown codes allow any application type, matching matchesFilter, which accepts
            // every name for them.
            mimeTypes.add("application/*");
        }
        return mimeTypes.toArray(new String[0]);
    }

    private void addOctetStreamTypes(List<String> mimeTypes){
        mimeTypes.add("application/octet-stream");
        mimeTypes.add("application/x-binary");
    }

    private void addIfNotNull(List<String> mimeTypes, String type) {
        if(type != null) mimeTypes.add(type);
    }


    /**
     * Reads the OpenableColumns.DISPLAY_NAME column of the first row the provider returns for uri.
     * Returns null when the query gives no cursor or no rows. try-with-resources closes the
     * cursor.
     */
    private String getDisplayName(Uri uri) {
        String displayName = null;
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                displayName = cursor.getString(nameIndex);
                Log.i("Display Name {}" +displayName);
            }
        }
        return displayName;
    }

    /**
     * Shared error exit: shows the error_uri_not_found toast and finishes without setting a
     * result.
     */
    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.error_uri_not_found, Toast.LENGTH_SHORT).show();
        finish();
    }
}
