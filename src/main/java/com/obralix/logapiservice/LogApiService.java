/*
 * Exposes log handling to React Native JavaScript as the native module named LogApiService. The
 * abstract class declares the log operations, and getInstance returns a private subclass with two
 * kinds of method. Its plain overrides forward each call, with a stored reference value, to native
 * methods. Its @ReactMethod overloads take a Promise and do the work in Java through a LogService
 * from the component registry and through LogUploader. Each Promise-taking method settles its
 * promise by resolving or by rejecting with an error enum value turned into a string code plus a
 * message, and most of them resolve with the general success code.
 */
package com.obralix.logapiservice;

import android.content.Intent;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obralix.enummanager.Enums;
import com.obralix.errormanager.Errors;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.obralix.components.ComponentRegistry;
import net.obralix.logging.LogService;
import net.obralix.logging.LogUploader;

public abstract class LogApiService extends ReactContextBaseJavaModule {


    public abstract void clearLogs();
    
    public abstract void clearDiagnosticLogs();

    public abstract Enums getLogLevel();

    public abstract void setLogLevel(Enums level);

    public abstract void uploadLogToZTA();

    public abstract void cancelZTALogUpload();

    public abstract void openMailClient();
    
    public abstract void stopSave();
    
    public abstract void saveLogs(String path);

    public abstract void shareLogs(HashMap<String, String> mailclinetlist);
    
    public abstract void annotateLog(String logInfo);

    public abstract void captureLog(Enums level, String message);

    public abstract String launchPhotoLibrary();

    public abstract boolean isUploadToZTAEnabled();

    public abstract HashMap<String, String> constantsToExport();

    /**
     * Builds a new proxy on every call rather than caching one, so each caller holds its own
     * instance with its own destroyed flag and its own LogService lookup.
     */
    public static LogApiService getInstance(ReactApplicationContext reactContext) {
            return new LogApiService.CppProxy(reactContext);
    }

    private static final class CppProxy extends LogApiService
    {
        /**
         * Passed as the first argument of every native call and of nativeDestroy; it is final and
         * set once in the constructor.
         */
        private final long nativeRef;
        /**
         * Guards native destruction: the first getAndSet(true) returns false and runs
         * nativeDestroy, and any later call, whether explicit or from finalize, sees true and does
         * nothing.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private ReactApplicationContext reactContext;
        /**
         * Fetched from the component registry once at construction; the Promise-taking captureLog,
         * shareLogs, clearLogs, getLogLevel and setLogLevel all go through it, and any exception
         * they raise, a null reference included, lands in their catch blocks as a rejection.
         */
        private LogService logApi;

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet makes the check and the marking one atomic step, so two threads racing
            // here still reach nativeDestroy only once.
            if(!this.destroyed.getAndSet(true)) {
                this.nativeDestroy(this.nativeRef);
            }
        }

        private native void native_annotateLog(long _nativeRef, String logInfo);
        /**
         * These plain overrides do no work in Java; each passes nativeRef and its arguments
         * straight to the matching native method and returns that result unchanged.
         */
        @Override
        public void annotateLog(String logInfo)
        {
            native_annotateLog(this.nativeRef, logInfo);
        }

        private native void native_captureLog(long _nativeRef, Enums level, String message);
        @Override
        public void captureLog(Enums level, String message)
        {
            native_captureLog(this.nativeRef, level, message);
        }

        private native void native_clearDiagnosticLogs(long _nativeRef);
        @Override
        public void clearDiagnosticLogs()
        {
            native_clearDiagnosticLogs(this.nativeRef);
        }

        private native void native_clearLogs(long _nativeRef);
        @Override
        public void clearLogs()
        {
            native_clearLogs(this.nativeRef);
        }

        private native HashMap<String, String> native_constantsToExport(long _nativeRef);
        @Override
        public HashMap<String, String> constantsToExport()
        {
            return native_constantsToExport(this.nativeRef);
        }

        private native Enums native_getLogLevel(long _nativeRef);
        @Override
        public Enums getLogLevel()
        {
            return native_getLogLevel(this.nativeRef);
        }

        private native boolean native_isUploadToZTAEnabled(long _nativeRef);
        @Override
        public boolean isUploadToZTAEnabled()
        {
            return native_isUploadToZTAEnabled(this.nativeRef);
        }

        private native String native_launchPhotoLibrary(long _nativeRef);
        @Override
        public String launchPhotoLibrary()
        {
            return native_launchPhotoLibrary(this.nativeRef);
        }

        private native void native_openMailClient(long _nativeRef);
        @Override
        public void openMailClient()
        {
            native_openMailClient(this.nativeRef);
        }

        private native void native_saveLogs(long _nativeRef, String path);
        @Override
        public void saveLogs(String path)
        {
            native_saveLogs(this.nativeRef, path);
        }

        private native void native_setLogLevel(long _nativeRef, Enums level);
        @Override
        public void setLogLevel(Enums level)
        {
            native_setLogLevel(this.nativeRef, level);
        }

        private native void native_shareLogs(long _nativeRef, HashMap<String, String> mailclinetlist);
        @Override
        public void shareLogs(HashMap<String, String> mailclinetlist)
        {
            native_shareLogs(this.nativeRef, mailclinetlist);
        }

        private native void native_stopSave(long _nativeRef);
        @Override
        public void stopSave()
        {
            native_stopSave(this.nativeRef);
        }

        private native void native_uploadLogToZTA(long _nativeRef);
        @Override
        public void uploadLogToZTA()
        {
            native_uploadLogToZTA(this.nativeRef);
        }

        private native void native_cancelZTALogUpload(long _nativeRef);
        @Override
        public void cancelZTALogUpload()
        {
            native_cancelZTALogUpload(this.nativeRef);
        }

        @Override
        protected void finalize() throws Throwable {
            
            // Runs when the garbage collector reclaims the proxy; because of the destroyed flag,
            // an earlier explicit _djinni_private_destroy call makes this a no-op.
            _djinni_private_destroy();
            super.finalize();
        }

        public CppProxy(ReactApplicationContext context)
            {
                this.nativeRef = 1;
                // The context is kept in its own field; the upload and share methods read it for
                // the current activity, the package manager and startActivity.
                reactContext = context;
                this.logApi = ComponentRegistry.getInstance().getLogService();
            }

        @Override
        public String getName() {
            // JavaScript looks this module up by this name among the native modules, so changing
            // it changes what callers on that side must use.
            return "LogApiService";
        }

        @ReactMethod
        public void uploadLogToZTA(final Promise promise) {
            try {
                // A new LogUploader is made on each call around the activity in the foreground at
                // that moment; the listener settles the promise later, with the general success
                // code or with the retry code and the reason it is given.
                LogUploader uploader = new LogUploader(reactContext.getCurrentActivity());
                uploader.upload(new LogUploader.Listener() {
                    @Override
                    public void onSucess() {
                        promise.resolve(Errors.GENERAL_SUCCESS.getValue());
                    }

                    @Override
                    public void onFailure(String reason) {
                        promise.reject(String.valueOf(Errors.GENERAL_ERROR_RETRY.getValue()),reason);
                    }
                });
            } catch (Exception e) {
                // Catches exceptions thrown synchronously by the constructor or the upload call,
                // and uses the same retry code as onFailure so both reach JavaScript alike.
                promise.reject(String.valueOf(Errors.GENERAL_ERROR_RETRY.getValue()),e.getLocalizedMessage());
            }        
        }

        @ReactMethod
        public void cancelZTALogUpload(final Promise promise) {
            try {
                // Cancels whatever upload LogUploader.getCurrent reports, not one tied to this
                // proxy, since uploadLogToZTA keeps no reference to the uploader it made.
                LogUploader uploader = LogUploader.getCurrent();
                uploader.cancel();
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            } catch (Exception e) {
                // Rejects with the general connection error code, unlike the retry code used on
                // the upload path.
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),e.getLocalizedMessage());
            }      
        }
 
        @ReactMethod
        public void captureLog(int logLevel, String message, final Promise promise) {
            try {
                // The level goes to LogService as a raw int with no range check here, whereas the
                // Enums-typed captureLog overload goes to native code instead.
                this.logApi.log(logLevel, message);
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),e.getLocalizedMessage());
            }      
        }

        @ReactMethod
        public void shareLogs(String mailclinetlist, final Promise promise) {
            try {
                // The zipped log location from LogService is turned into a content URI by
                // FileProvider under the fixed authority; getUriForFile throws if that authority
                // is not a declared provider or if the file lies outside its configured paths, and
                // the catch then rejects.
                String filePath = this.logApi.getZippedLogDir();
                File attachment = new File(filePath);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(reactContext, "net.obralix.fileprovider", attachment));
                intent.putExtra(Intent.EXTRA_SUBJECT, "LOGS");
                // setFlags replaces any earlier flags with the read-URI grant so the receiving app
                // can open the content URI, and addFlags then adds NEW_TASK, which Android
                // requires when an activity is started from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("text/plain");
                // The JavaScript string is appended after a blank line, so an argument of "team
                // list" gives a body ending in "e-mail." followed by an empty line and "team
                // list".
                intent.putExtra(Intent.EXTRA_TEXT, "Find the logs attached to this e-mail.\n\n"+mailclinetlist);
                // When no app can handle ACTION_SEND, no activity is started, yet the promise
                // still resolves with success.
                if (reactContext.getPackageManager().resolveActivity(intent, 0) != null) {
                    reactContext.startActivity(intent);
                }
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),e.getLocalizedMessage());
            }      
        }
 
        @ReactMethod
        public void clearLogs(final Promise promise) {
           try {
               this.logApi.clearLogs();
               promise.resolve(Errors.GENERAL_SUCCESS.getValue());
           } catch (Exception e) {
               promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),e.getLocalizedMessage());
           }      
        }

        @ReactMethod
        public void getLogLevel(final Promise promise) {
            try {
                // Resolves with the level value from LogService itself rather than with a status
                // code.
                promise.resolve(this.logApi.getLogLevel());
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),e.getLocalizedMessage());
            }      
        }
       
        @ReactMethod
        public void setLogLevel(int logLevel, final Promise promise) {
            try {
                // The int passes straight to LogService, while the Enums-typed overload goes to
                // native code.
                this.logApi.setLogLevel(logLevel);
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()),e.getLocalizedMessage());
            }      
        }
    }
}
