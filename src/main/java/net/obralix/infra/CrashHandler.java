/*
 * Installs a process-wide uncaught-exception handler that records the throwable to Crashlytics,
 * slf4j and logcat. On the first crash it asks the workspace protocol to send files, then passes
 * the exception on to the handler that was installed before. The static crashing flag limits the
 * send to one attempt per process, and the Context constructor keeps the application context in
 * the static ctx.
 */
package net.obralix.infra;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import net.obralix.modules.proto.IWorkspaceRestProtocol;

import org.slf4j.Logger;

public class CrashHandler {
  public CrashHandler(Context context) {
    crashing = false;
    if (context != null) {
      ctx = context.getApplicationContext();
    }
  }

  public CrashHandler() {
    crashing = false;
  }

  public static Context ctx;
  public static boolean crashing;

  /**
   * Returns early only when the current default handler's class has exactly CrashHandler's package
   * and class name; otherwise it wraps whatever handler was there.
   */
  public static void setDefaultExceptionHandler() {
    final Thread.UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();
    if (prevHandler != null) {
      Class<? extends Thread.UncaughtExceptionHandler> cl = prevHandler.getClass();
      if (cl.getPackage().getName().equals(CrashHandler.class.getPackage().getName())
          && cl.getName().equals(CrashHandler.class.getName()))
        return;
    }

    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, final Throwable ex) {
        Logger logger = PSUtils.getClassLogger();
        try {
          // storing crashlytics log message and exception
          FirebaseCrashlytics.getInstance().log("Crash might be due wrong config : mutiple AlwaysOn profile present");
          FirebaseCrashlytics.getInstance().recordException(ex);

          logger.error("UnHandled Exception - Crash detected : might be due to multiple AlwaysOn profiles", ex);

          Log.e("CrashHandler", "Crash detected : might be due to multiple AlwaysOn profiles", ex);


          // This is checked after logging, so every crash is still recorded, but only the first
          // one reaches the send.
          if (crashing) {
            return;
          }

          crashing = true;

          IWorkspaceRestProtocol protocol = ModuleRegistry.getProxy("CrashHandler", IWorkspaceRestProtocol.class, null);
          // The send is requested with an empty list of file URIs.
          protocol.sendFileUris(new ArrayList<>());

        } catch (Exception e) {
          logger.error("UncaughtException", "failed to log and send logs on application crash", e);
        }
        // Runs after logging even when the try block threw, so the previous handler's behavior
        // still follows.
        prevHandler.uncaughtException(thread, ex);
      }
    });
  }
}
