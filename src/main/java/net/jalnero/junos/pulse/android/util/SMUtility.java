package net.jalnero.junos.pulse.android.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** Helpers for the network state, the device state, digests and the app's log files. */
public class SMUtility {
    /** The folder (in the app's external files) where copies of the logs are put for sending. */
    public static final String LOGS_FOLDER = "logs";

    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHexString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Null on any failure, including a null input.
            return null;
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Two lower-case digits per byte; the bytes {1, -1} give "01ff".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** A new random 256-bit key, hex encoded. */
    public static String generateKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return toHexString(key);
    }

    public static boolean isConnectionAvailable() {
        // Without an application context this reports no connection.
        return isConnectionAvailable(PulseUtil.appContext());
    }

    /** True when the active network is connected to the internet. */
    public static boolean isConnectionAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // INTERNET means the network claims internet access, not that the access has been
        // validated.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** As {@link #isConnectionAvailable(Context)}, telling the user when there is no network. */
    public static boolean isConnectionAvailableWithAlert(Context context) {
        boolean available = isConnectionAvailable(context);
        if (!available) {
            // Needs a context that can show a dialog, such as an activity; the application context
            // cannot.
            new AlertDialog.Builder(context)
                    .setMessage("No network connection is available.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        return available;
    }

    public static void showInvalidUrlToast() {
        Context ctx = PulseUtil.appContext();
        if (ctx != null) Toast.makeText(ctx, "The server URL is not valid.", Toast.LENGTH_LONG).show();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0: only whether the package is present is checked.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True while the device is in doze (idle) mode. */
    public static boolean isIdle(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isDeviceIdleMode();
    }

    public static boolean isFlightModeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** The app's external files folder (the app's own files folder when there is no external storage). */
    public static File getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when there is no external storage, so the log copies may
        // land in the app's own files.
        return dir != null ? dir : context.getFilesDir();
    }

    /** Copies the app's log files into the external folder that SendLogs attaches from. */
    public static void saveLogsToTempFile(Context context) {
        // A subfolder named by the app's label; saving and deleting build the same path, so both
        // reach the same folder.
        File target = new File(getExternalFilesDir(context), appName(context));
        // When the folder cannot be made, nothing is copied and the caller is not told.
        if (!target.exists() && !target.mkdirs()) return;
        for (String name : new String[]{Log.LOG_FILE_NAME, Log.LOG_FILE_NAME_OLD}) {
            File src = new File(context.getFilesDir(), name);
            // Existing copies are overwritten; a log file that does not exist is skipped.
            if (src.exists()) copy(src, new File(target, name));
        }
    }

    /** Deletes the copies of the logs in the external folder. */
    public static void deleteExternalStorageLogs(Context context) {
        deleteChildren(new File(getExternalFilesDir(context), appName(context)));
    }

    /** Empties the app's own log files. */
    public static void clearAppStorageLogs(Context context) {
        for (String name : new String[]{Log.LOG_FILE_NAME, Log.LOG_FILE_NAME_OLD}) {
            File file = new File(context.getFilesDir(), name);
            // emptied, not deleted: the log's file appender holds the file open and goes on writing to it
            if (file.exists()) {
                try (OutputStream out = new FileOutputStream(file)) {
                    // opening without append truncates it
                } catch (IOException e) {
                    Log.e("SMUtility", "emptying " + file + " failed", e);
                }
            }
        }
    }

    private static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static void deleteChildren(File dir) {
        File[] files = dir.listFiles();
        // Null when the folder does not exist or is not a folder.
        if (files == null) return;
        for (File f : files) {
            // Contents first, as a folder that is not empty cannot be deleted; the starting folder
            // itself is kept.
            if (f.isDirectory()) deleteChildren(f);
            f.delete();
        }
    }

    private static void copy(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            // A failed copy is logged and may leave a partial target; the other log file is still
            // copied.
            Log.e("SMUtility", "copying " + src + " failed", e);
        }
    }
}
