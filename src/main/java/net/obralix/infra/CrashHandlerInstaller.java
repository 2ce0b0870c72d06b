/*
 * Installs a process-wide uncaught-exception handler. It records the crash to Firebase Crashlytics
 * and the logs, and starts a log upload through the workspace protocol proxy while crashReportSent
 * is still false. It then passes the exception on to the handler that was installed before.
 */
package net.obralix.infra;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import net.obralix.modules.proto.IWorkspaceRestProtocol;

public class CrashHandlerInstaller {
  public static boolean crashReportSent;

  public CrashHandlerInstaller() {
    // Creating an instance resets crashReportSent, which allows another upload.
    crashReportSent = false;
  }

  public static void install() {
    Thread.UncaughtExceptionHandler defaultHandler =
        Thread.getDefaultUncaughtExceptionHandler();
    if (defaultHandler != null) {
      Class defaultHandlerType = defaultHandler.getClass();
      Package pkg = defaultHandlerType.getPackage();
      if ((pkg.getName().equals(CrashHandlerInstaller.class.getPackage().getName()))
          &&
          defaultHandlerType.getName().equals(CrashHandlerInstaller.class.getName())) {
        return; // already installed
      }
    }
    // The new handler captures defaultHandler, so the previous handler still receives the crash
    // after reporting.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable ex) {
        org.slf4j.Logger log = CommonUtils.getCallerLogger();
        try {
          FirebaseCrashlytics.getInstance().log("Crash might be due " +
                  "wrong config : mutiple AlwaysOn profile present");
          FirebaseCrashlytics.getInstance().recordException(ex);
          log.error("UnHandled Exception - Crash detected : might be due to multiple AlwaysOn profiles",  ex);
          Log.e("CrashHandler", "Crash detected : might be due to multiple AlwaysOn profiles", ex);
          // The flag is set before the upload call, so a second crash during the upload does not
          // start another one.
          if (crashReportSent == false) {
            crashReportSent = true;
            IWorkspaceRestProtocol proto = ModuleRegistry.getProxy("CrashHandler",
                IWorkspaceRestProtocol.class, null);
            proto.sendFileUris(new ArrayList<>());
          }
        } catch (Exception e1) {
          // Failures while reporting are caught, so the hand-off to the previous handler below
          // still happens.
          log.error("UncaughtException", "failed to log and send logs on application crash", e1);
        }
        defaultHandler.uncaughtException(thread, ex);
      }
    });
  }
}
