/*
 * Reports which app owns a TCP connection by sending a broadcast, with the work done on one
 * background thread. notifyConnectionFromSourcePort queues a task that builds a
 * CONNECTION_ESTABLISHED intent. On Android Q and later, the task resolves the owning package
 * through ConnectivityManager.getConnectionOwnerUid and adds it. The source port and address are
 * then added before the application sends the intent. A static flag records whether app visibility
 * is enabled, but the notify path shown does not read it.
 */
package net.jalnero.junos.pulse.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppVisibilityUtil {

    public static final String CONNECTION_ESTABLISHED = "connection_established";
    public static final String CONNECTION_OWNER_PACKAGE = "connection_owner_package";
    public static final String CONNECTION_SRC = "connection_src";
    public static final String CONNECTION_HOST = "connection_host";

    private static boolean mAppVisibilityEnabled = false;
    /**
     * A single worker thread runs queued notifications one at a time in submission order, so
     * callers return without waiting for the package lookup or the broadcast.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    @TargetApi(Build.VERSION_CODES.Q)
    private static String getConnectionOwnerPackage(Context context, String source_ip, int source_port, String destination_ip, int destination_port)
    {
        // Starts empty so that a failed lookup or an unknown owner yields an empty extra rather
        // than null.
        String packageName = "";
        InetSocketAddress source = null;
        InetSocketAddress destination = null;
        try {
            source = new InetSocketAddress(source_ip,source_port);
            destination = new InetSocketAddress(destination_ip,destination_port);

            ConnectivityManager connectivityManager;
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getConnectionOwnerUid is looked up by reflection
            Class[] types = new Class[] { int.class, InetSocketAddress.class, InetSocketAddress.class };
            // getMethod is called with the exact parameter types int, InetSocketAddress,
            // InetSocketAddress; if no method matches, a NoSuchMethodException is raised and
            // caught below.
            Method method = ConnectivityManager.class.getMethod("getConnectionOwnerUid", types);
            // The boxed Integer returned by invoke is unboxed by the cast; -1 is the platform's
            // value for no matching connection owner.
            int uid = (int) method.invoke(connectivityManager, OsConstants.IPPROTO_TCP, source,
                    destination);

            if (uid != -1) {
                packageName = context.getPackageManager().getNameForUid(uid);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return packageName;
    }

    public static boolean isAppVisibilityEnabled() {
        return mAppVisibilityEnabled;
    }

    public static void setAppVisilbityEnabled(boolean isEnabled) {
        Log.i(AppVisibilityUtil.class.getSimpleName(),
                "setAppVisibilityEnabled: " + isEnabled);
        mAppVisibilityEnabled = isEnabled;
    }

    public static void notifyConnectionFromSourcePort(Context context, String source_ip, int source_port, String destination_ip, int destination_port) {
        // The arguments are captured by the anonymous task, which may run after this method has
        // returned.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(CONNECTION_ESTABLISHED);
                // On releases before Q the owner-package extra is left out entirely instead of set
                // to an empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String packageName = getConnectionOwnerPackage(context, source_ip, source_port, destination_ip, destination_port);
                    Log.d(AppVisibilityUtil.class.getSimpleName(),"connectionOwnerPackage{}" + packageName);
                    intent.putExtra(CONNECTION_OWNER_PACKAGE, packageName);
                }
                // Only the source side is broadcast; the destination values are used solely for
                // the owner lookup.
                intent.putExtra(CONNECTION_SRC, source_port);
                intent.putExtra(CONNECTION_HOST, source_ip);
                JunosApplication.getApplication().sendBroadcast(intent);
            }
        });
    }
}
