/*
 * Lets a React Native screen pick a certificate or token file through the system document picker,
 * check its extension against certType, and copy it into an app folder, returning the copy's path.
 * The constructor registers the picker for activity results. openFilePicker launches the chooser
 * with MIME types built for certType. onActivityResult checks the chosen file's display name and
 * starts CopyFileTask. The copy runs off the main thread, and the result is reported through the
 * Callback on the main thread. certType is fixed at construction and controls both the MIME filter
 * and the extension check.
 */
package net.obralix.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;

public class FilePicker implements ActivityEventListener {

    private final Activity activity;
    /**
     * A picker result carrying the matching request code ends in exactly one onSuccess or
     * onFailure call.
     */
    private Callback callback;
    private final ReactApplicationContext reactContext;

    /**
     * Each extension keeps its leading dot. getMimeType strips the dot, and hasAllowedExtension
     * matches with a case-sensitive endsWith, so "cert.PEM" is rejected for type 0.
     */
    public static String EXT_P12 = ".p12";
    public static String EXT_PFX = ".pfx";
    public static String EXT_PEM = ".pem";
    public static String EXT_DER = ".der";
    public static String EXT_SDTID = ".sdtid";
    public static String EXT_CER = ".cer";
    public static String EXT_CERT = ".cert";
    public static String EXT_CRT = ".crt";

    /**
     * Selects what is accepted: 2 allows .sdtid; 3 allows .pfx and .p12; 0 and 1 allow .der, .pem,
     * .cer, .crt and .cert; any other value allows everything. Passing a null Integer to the
     * constructor throws NullPointerException when it is unboxed.
     */
    private int certType = -1;

    /**
     * onFailure receives "usercancel" when the picker is dismissed, and an empty string for every
     * other failure.
     */
    public interface Callback {
        void onSuccess(String filePath);
        void onFailure(String errorMsg);
    }

    /**
     * Registers with the React context right away, so this object receives the activity results of
     * every request made through that context.
     */
    public FilePicker(ReactApplicationContext reactContext, Activity activity, Integer certType, Callback callback) {

        this.activity = activity;
        this.certType = certType;
        this.reactContext = reactContext;
        this.callback = callback;
        this.reactContext.addActivityEventListener(this);
    }

    /**
     * A null display name always fails. Example: with certType 3, "id.p12" passes and "id.pem"
     * fails.
     */
    private boolean hasAllowedExtension(String fileDispName) {

        boolean result = false;

        if (fileDispName == null) {
            return result;
        }

        if (this.certType == 2) {
            result = fileDispName.endsWith(EXT_SDTID) ? true : false;
        } else if (this.certType == 3) {
            if (fileDispName.endsWith(EXT_PFX) || fileDispName.endsWith(EXT_P12)) {
                result = true;
            }
        } else if (this.certType == 0 || this.certType == 1) {
            if (fileDispName.endsWith(EXT_DER) || fileDispName.endsWith(EXT_PEM) || fileDispName.endsWith(EXT_CER) ||
                    fileDispName.endsWith(EXT_CRT) || fileDispName.endsWith(EXT_CERT))
                result = true;
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results carrying any other request code are ignored, because every activity result in
        // the React context reaches this listener.
        if (requestCode == 41111) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {

                    String displayName = getDisplayName(data.getData());
                    if (hasAllowedExtension(displayName)) {
                        // Passes the URI rather than the name, because copyToCache looks up the
                        // display name again.
                        new CopyFileTask().execute(data.getData());
                    } else {
                        callback.onFailure("");
                    }

                } else {
                    Log.d("File uri not found {}");

                    callback.onFailure("");
                }

            } else {
                Log.d("User cancelled file browsing {}");

                callback.onFailure("usercancel");
            }
        }
    }

    public void openFilePicker() {
        Intent fIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        fIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        fIntent.setType("application/*");

        String [] mimeTypes = this.buildMimeTypes(this.certType);
        if (mimeTypes.length > 0) {
            fIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        //Only request if there is activity which can receive
        if (fIntent.resolveActivity(this.activity.getPackageManager()) != null) {
            // Uses the request code that onActivityResult checks for. If no app can handle the
            // intent, nothing is launched and no callback runs.
            this.activity.startActivityForResult(Intent.createChooser(fIntent, "Pick File"), 41111);
        } else {
            Log.d("Unable to resolve Intent.ACTION_OPEN_DOCUMENT {}");
        }
    }

    /**
     * Returns the copy's absolute path. Returns null if the stream cannot be opened, the folder
     * cannot be created, the name is missing, or the name resolves outside CertCache. An existing
     * file with the same name is overwritten.
     */
    private String copyToCache(Uri uri) throws IOException {
        try (InputStream is = this.activity.getContentResolver().openInputStream(uri)) {
            if (is != null) {

                File pdfCacheFolder = new File(this.activity.getExternalFilesDir(null), "CertCache");
                boolean pdfFolderResult = pdfCacheFolder.exists();
                if (!pdfFolderResult) {
                    // Mkdir the folder
                    pdfFolderResult = pdfCacheFolder.mkdirs();
                }

                // Copy the stream to the temporary file
                if (pdfFolderResult) {
                    String displayName = this.getDisplayName(uri);
                    if (displayName == null) {
                        return null;
                    }
                    // Only the last path element of the display name is used. A name such as ".."
                    // still resolves to a parent other than CertCache, so the check below rejects
                    // it.
                    File pickedFile = new File(pdfCacheFolder, new File(displayName).getName());
                    File pickedParent = pickedFile.getCanonicalFile().getParentFile();
                    if (pickedParent == null || !pickedParent.equals(pdfCacheFolder.getCanonicalFile())) {
                        return null;
                    }
                    String pickedFilePath = pickedFile.getAbsolutePath();
                    OutputStream output = new FileOutputStream(pickedFilePath);
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies in 1024-byte chunks and stops when read returns -1 at the end of the
                    // stream.
                    while ((read = is.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                    output.close();

                    return pickedFilePath;
                }
            }
        }
        return null;
    }

    private String[] buildMimeTypes(int certType) {
        List<String> mimeTypes = new ArrayList<>();

        if (certType == 2) {
            String sdtidMimeType = getMimeType(EXT_SDTID);
            addIfNotNull(mimeTypes, sdtidMimeType);
            addFallbackMimeTypes(mimeTypes);

        } else if (certType == 3) {
            String pfxMimeType = getMimeType(EXT_PFX);
            addIfNotNull(mimeTypes, pfxMimeType);
            String p12MimeType = getMimeType(EXT_P12);
            addIfNotNull(mimeTypes, p12MimeType);

        } else if (certType == 0 || certType == 1) {
            String derMimeType = getMimeType(EXT_DER);
            addIfNotNull(mimeTypes, derMimeType);
            String pemMimeType = getMimeType(EXT_PEM);
            addIfNotNull(mimeTypes, pemMimeType);
            String cerMimeType = getMimeType(EXT_CER);
            addIfNotNull(mimeTypes, cerMimeType);
            String crtMimeType = getMimeType(EXT_CRT);
            addIfNotNull(mimeTypes, crtMimeType);
            String certMimeType = getMimeType(EXT_CERT);
            addIfNotNull(mimeTypes, certMimeType);

            addFallbackMimeTypes(mimeTypes);

        } else {
            mimeTypes.add("application/*");
        }

        return mimeTypes.toArray(new String[0]);
    }

    /**
     * Providers often label these files only as raw binary, so these generic types keep them
     * selectable in the picker.
     */
    private void addFallbackMimeTypes(List<String> mimeTypes) {
        mimeTypes.add("application/octet-stream");
        mimeTypes.add("application/x-binary");
    }

    /**
     * Takes an extension with its dot, for example ".pem" becomes "pem". Returns null when
     * MimeTypeMap has no mapping for it.
     */
    private String getMimeType(String fileExcat) {
        String extWithoutDot = fileExcat.substring(1); //remove 1st dot
        //MimeTypeMap.getSingleton() requires String Parameter with No Dot before Extension: "xml"
        if (MimeTypeMap.getSingleton().hasExtension(extWithoutDot)) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extWithoutDot);
        } else {
            return null;
        }
    }

    private void addIfNotNull(List<String> list, String value) {
        if (value != null) {
            list.add(value);
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row the provider returns. Returns null when the cursor is
     * null or has no rows.
     */
    private String getDisplayName(Uri pickerInitialUri) {
        String displayName = null;

        try (Cursor cursor = activity.getContentResolver().query(
                pickerInitialUri, null, null, null, null, null)) {

            // If the cursor returned is valid, get the display name
            if (cursor != null && cursor.moveToFirst()) {

                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                displayName = cursor.getString(nameIndex);
                Log.i("Display Name {}" + displayName);
            }
        }

        return displayName;
    }

    /**
     * This non-static inner task keeps a reference to the FilePicker and its activity while it
     * runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class CopyFileTask extends AsyncTask<Uri, Void, String> {

        @Override
        protected String doInBackground(Uri... param) {
            String result = null;
            try {
                result = copyToCache(param[0]);
            } catch (IOException e) {
                result = null;
                Log.d("Failed to copy file {}" + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String filePath) {
            if (filePath != null) {
                callback.onSuccess(filePath);
            } else {
                callback.onFailure("");
            }
        }
    }
}
